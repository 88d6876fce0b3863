/*
 * Runs the in-game pause menu: a sliding strip of entries, then party status, skill, equipment,
 * item, save/exit and shared-bag screens, each with its own update and draw methods. updateMenu
 * animates the strip, turns the confirmed entry into phase and state values and builds the first
 * panel. The screen's update and draw methods then read and change those same fields. Button
 * panels report presses back through onCommand, which moves state forward and changes EquipManager
 * and ItemManager contents. Static ItemListScreen fields (selectedIndex, lastValue, keepSelection)
 * carry the selection between a panel and the rebuild that follows a change. Save-slot data and
 * flags go through RecordStorage in one fixed field order.
 */
package game;

import battle.BattleController;
import battle.BattleScene;
import battle.CombatStats;
import battle.EquipItem;
import battle.EquipManager;
import battle.ItemInfo;
import battle.ItemManager;
import battle.SkillInfo;
import battle.SkillManager;
import battle.UiResources;
import RenroNex.GameCanvas;
import RenroNex.GameImage;
import RenroNex.Log;
import RenroNex.RecordStorage;
import RenroNex.ScreenGraphics;
import app.script.GameData;
import app.text.TextLookup;
import ui.ItemListScreen;
import widget.ButtonItem;
import widget.Callback;
import widget.Painter;

import java.io.IOException;
import java.util.Vector;

public final class GameMenu implements Callback {
    /**
     * Party list of CombatStats, indexed by selected, listCursor and transferIndex. Nothing here
     * assigns it, and almost every screen calls members.size() or elementAt, so it has to be set
     * before updateMenu sends input to any screen.
     */
    Vector members;
    /**
     * Instance stores for the instance-level calls (addEquipToList, addItemTo, addToOwned,
     * addToAll, hasItemIn); reads go through the static EquipManager and ItemManager methods.
     */
    EquipManager equipStore;
    ItemManager itemStore;
    /**
     * Reused by several phases: the equipment list, the carried-item list and the four-button
     * layout from menu entry 3 all live here. Each builder replaces the whole object instead of
     * editing it.
     */
    public ItemListScreen mainPanel;
    /**
     * Holds either the skill grid or the small action popup built in onCommand; whichever was
     * built last is what gets drawn and answers input.
     */
    public ItemListScreen skillPanel;
    /**
     * Holds the member/bag target list, the save confirm menu or the two-button bag choice,
     * depending on the menu entry that opened it.
     */
    public ItemListScreen storagePanel;
    /**
     * Shared bag listing, filled from owned equipment (mode 1) or from all items (mode 2) by
     * buildPropPanel.
     */
    public ItemListScreen propPanel;
    private MainGame manager;
    /**
     * Persisted by saveSettings and restored by loadSettings; the shown code changes it in no
     * other place.
     */
    public static boolean firstLaunch;
    /**
     * Gates the bag entry of the main menu and any transfer into the bag; when false those paths
     * call offerPurchase instead.
     */
    public static boolean bagUnlocked;
    /**
     * Written by offerPurchase with the screen to return to once the purchase flow ends.
     */
    public static int pendingIndex;
    /**
     * Number of animation frames in the menu strip sprite; the bound used to wrap cursor in
     * updateMenu.
     */
    private int entryCount;
    /**
     * Index of the highlighted strip entry; also the animation frame drawMenu shows, so each entry
     * has its own frame.
     */
    private int cursor;
    /**
     * Pixels the strip has slid in from the left, moved 5 per frame up to the sprite width and
     * back to 0 on close.
     */
    public int slideOffset;
    /**
     * True once the slide-in has finished; input is only read while this is true and closing is
     * false.
     */
    public boolean opened;
    public boolean closing;
    /**
     * Icon ids for the target list that buildBagPanel builds, in the same order as entryNames.
     */
    private int[] entryIds;
    private String[] entryNames;
    /**
     * Bag list kind chosen in onCommand event 12: 1 lists owned equipment, 2 lists items. It picks
     * the data source, title glyph and message path.
     */
    public int mode;
    /**
     * Step inside the current screen. Update and draw methods compare it and set it to move
     * between list, popup, target pick and result message.
     */
    public int state;
    /**
     * Screen chosen from the strip (1 status, 3 equipment, 4 items, 2 skills, 10, 5 system, 16
     * bag). onCommand event 13 and returnToStore branch on it.
     */
    public int phase;
    private int iconId;
    /**
     * Index of the party member whose data is shown. It wraps over members.size() and goes back to
     * 0 whenever a screen is left with the back key.
     */
    private int selected;
    /**
     * Save slot 0..2 that is highlighted on the save screen and written when the save is
     * confirmed.
     */
    public static int selectedSlot;
    /**
     * Label of the last action button pressed. Draw and update methods compare it with fixed label
     * strings to choose what to show.
     */
    String action;
    private int itemIndex;
    /**
     * Row of the member picker, wrapped over members.size(). It also serves as the receiving
     * member index for bag transfers and item use.
     */
    private int listCursor;
    /**
     * Receiving member for a transfer from a member list. It is found by name in onCommand and
     * reset to 0 when an action starts and after a use message.
     */
    public int transferIndex;
    /**
     * Target, rank and effect fields copied by selectItem from the chosen ItemInfo. updateItemUse,
     * onCommand event 15 and the use drawers branch on them.
     */
    private int itemKind;
    private int itemClass;
    private int itemId;
    /**
     * Seconds of play carried from earlier sessions. saveSlotInfo adds time since
     * MainGame.lastTime to it, and loadGame sets it from the loaded slot.
     */
    private int elapsedBase;
    /**
     * Result of an equip, unequip or transfer step. drawEquipMessage turns it into a message id.
     */
    private int messageCode;
    /**
     * Result of an item transfer: 2 into the bag, 10 delivered, 11 receiver full. It is set to 0
     * before a save or when a higher-rank item is used.
     */
    public int resultCode;
    /**
     * Sub-view of the system screen. drawSystemScreen picks its body from it and adds 5 to it to
     * get the title glyph index.
     */
    int viewMode;
    /**
     * Volume level. drawSystemScreen shifts the clip 21 pixels per step to show the level.
     */
    static int volumeStep;
    /**
     * Slot arrays always have 3 entries, one per save slot, and share an index with selectedSlot.
     */
    private static int[] slotTimes;
    public static String[] slotNames;
    public static int[] slotLevels;
    /**
     * Portrait of the selected member, set by updateSelection and cleared by clearPanels, so
     * drawHeroStatus needs updateSelection to have run first.
     */
    private static GameImage icon;
    /**
     * Type column of the equipment being inspected, kept as a string. While it is non-null,
     * drawEquipStats reuses it and equipId without a new lookup, so it is set to null when the
     * detail view is left.
     */
    public String equipKind;
    private int equipId;

    /**
     * Calls initSlots, so building a new menu throws away any slot data in the static arrays until
     * loadSettings fills them again.
     */
    public GameMenu(MainGame manager) {
        this.manager = manager;
        initSlots();
    }

    /**
     * Fills names with empty strings so that the equals("") tests in the slot drawers never run on
     * null; levels and times start at 0, which those drawers also treat as an empty slot.
     */
    public static void initSlots() {
        slotTimes = new int[3];
        slotNames = new String[3];
        for (int i = 0; i < 3; i++) {
            slotNames[i] = "";
        }
        slotLevels = new int[3];
    }

    /**
     * Reads the frame count afresh so the cursor wrap follows the sprite that is loaded now, and
     * returns to the strip view.
     */
    public final void reset() {
        this.entryCount = UiResources.menuMainSprite.getAnimCount();
        this.state = 0;
    }

    /**
     * Lays out the member's skills of the given type in two columns 110 pixels apart, moving down
     * by fontHeight + 10 after every second button. With a font height of 12: skill 0 at (28,232),
     * skill 1 at (138,232), skill 2 at (28,254). hasSkills tells onCommand event 2 whether there
     * is anything to open.
     */
    public final void buildSkillPanel(int type) {
        ItemListScreen.selectedIndex = 0;
        this.skillPanel = new ItemListScreen();
        ItemListScreen panel = this.skillPanel;
        int actor = this.selected;
        String[] skillNames = SkillManager.getSkillNames(actor, type);
        int[] skillIds = SkillManager.getSkillIds(actor, type);
        if (skillNames.length > 0) {
            ItemListScreen.hasSkills = true;
        } else {
            ItemListScreen.hasSkills = false;
        }
        for (int rowY = 0, column = 0, i = 0; i < skillNames.length; ++i) {
            ButtonItem btn = new ButtonItem();
            btn.setList(panel);
            btn.label = skillNames[i];
            btn.id = skillIds[i];
            btn.setPosition(28 + column * 110, rowY + 232);
            panel.addItem(btn);
            ++column;
            if (column > 1) {
                column = 0;
                rowY += MainGame.fontHeight + 10;
            }
        }
        panel.linkItems();
        panel.selectFirst();
        this.skillPanel.drawMode = 11;
        this.skillPanel.setListener(this);
    }

    /**
     * Gives the panel a fresh item Vector and lets ItemListScreen.buildItems fill it from the
     * selected member's equipment.
     */
    private void buildMainPanel() {
        this.mainPanel = new ItemListScreen();
        this.mainPanel.itemList = new Vector();
        this.mainPanel.buildItems(this.selected);
        this.mainPanel.drawMode = 3;
        this.mainPanel.setListener(this);
    }

    /**
     * Lists the member's carried items as "nameXcount", five rows of 32 pixels per column, moving
     * 105 pixels right after five. Item 5 goes to (140,122) and item 7 to (140,186). getNames and
     * getItemsOf have to list items in the same order, because labels and ids are paired by index.
     */
    private void buildStorePanel() {
        this.mainPanel = new ItemListScreen();
        ItemListScreen panel = this.mainPanel;
        int actor = this.selected;
        String[] itemNames = ItemManager.getNames(actor);
        for (int columnX = 0, row = 0, i = 0; i < itemNames.length; ++i) {
            ButtonItem btn = new ButtonItem();
            btn.setList(panel);
            btn.label = itemNames[i] + "X" + ItemManager.getItemsOf(actor)[i].getCount();
            btn.id = ItemManager.getItemsOf(actor)[i].getId();
            btn.setPosition(35 + columnX, 122 + (row << 5));
            panel.addItem(btn);
            ++row;
            if (row > 4) {
                row = 0;
                columnX += 105;
            }
        }
        // When keepSelection is set, the caller restores the old row with selectIndex after the
        // rebuild, so the first item is not selected here.
        if (!ItemListScreen.keepSelection) {
            panel.selectFirst();
        }
        panel.linkItems();
        this.mainPanel.drawMode = 4;
        this.mainPanel.setListener(this);
    }

    /**
     * Builds the transfer target list: every member except the selected one, in party order, then
     * one last bag entry. With three members and member 1 selected, the entries are member 0,
     * member 2, bag. Both arrays have members.size() slots, so the skipped member frees exactly
     * the last slot for the bag.
     */
    private void buildBagPanel() {
        this.storagePanel = new ItemListScreen();
        this.entryIds = new int[this.members.size()];
        this.entryNames = new String[this.members.size()];
        for (int i = 0, entry = 0; i < this.members.size(); ++i) {
            if (i != this.selected) {
                int memberIcon = ((CombatStats) this.members.elementAt(i)).getIconId();
                this.entryNames[entry] = ((CombatStats) this.members.elementAt(i)).getName();
                this.entryIds[entry] = memberIcon;
                ++entry;
            }
        }
        // the last entry is the shared bag
        this.entryNames[this.members.size() - 1] = "\u5305\u88f9";
        // Icon id for the bag entry. It is read with offsets +0 and +5, while members use +4 and
        // +9, so all buttons take frames from the one shared picture.
        this.entryIds[this.members.size() - 1] = 8;
        final ItemListScreen bag = this.storagePanel;
        final int[] indices = this.entryIds;
        final String[] names = this.entryNames;
        if (bag.buttonPicture == null) {
            bag.buttonPicture = UiResources.actorNamePicture;
        }
        Painter painter = new Painter();
        painter.setIcon(bag.buttonPicture);
        painter.setAltIcon(bag.buttonPicture);
        // Buttons are stacked 20 pixels apart from y 165. Each button's label is the name that
        // onCommand event 13 looks up with indexOfName, except for the bag.
        for (int i = 0; i < indices.length; ++i) {
            ButtonItem btn = new ButtonItem();
            btn.setCellSize(35, 13);
            btn.setList(bag);
            btn.setPainter(painter);
            btn.label = names[i];
            if (i != indices.length - 1) {
                btn.setIdleFrame(indices[i] + 4);
                btn.focusFrame = indices[i] + 9;
            } else {
                btn.setIdleFrame(indices[i]);
                btn.focusFrame = indices[i] + 5;
            }
            btn.setPosition(102, 165 + i * 20);
            bag.addItem(btn);
        }
        bag.selectFirst();
        bag.linkItems();
        this.storagePanel.drawMode = 13;
        this.storagePanel.setListener(this);
    }

    /**
     * Returns without building when MapCanvas.checkFirstKey is true and leaves propPanel as it
     * was; callers that restore the focus check propPanel for null after calling this.
     */
    private void buildPropPanel(int kind) {
        String[] names = null;
        int[] ids = null;
        int[] counts = null;
        if (MapCanvas.checkFirstKey()) {
            return;
        }
        ItemListScreen.toggleState = 4;
        this.propPanel = new ItemListScreen();
        ItemListScreen panel = this.propPanel;
        // Kind 1 reads owned equipment with stock counts and kind 2 reads every item with its
        // count; the three arrays are used together by index.
        switch (kind) {
            case 1: {
                names = EquipManager.getOwnedNames();
                ids = EquipManager.getOwnedIds();
                counts = EquipManager.getOwnedStocks();
                break;
            }
            case 2: {
                names = ItemManager.getAllNames();
                ids = ItemManager.getAllIds();
                counts = ItemManager.getAllCounts();
                break;
            }
        }
        // The panel shows 5 rows of 32 pixels from (86,92). All buttons get the same start
        // position, which leaves each row's drawing position to the panel's scroll fields.
        panel.count = names.length;
        panel.visibleCount = 5;
        panel.columnX = 86;
        panel.startY = 92;
        panel.rowHeight = 32;
        for (int i = 0; i < names.length; ++i) {
            ButtonItem btn = new ButtonItem();
            btn.setList(panel);
            btn.label = names[i] + "X" + counts[i];
            btn.id = ids[i];
            btn.setPosition(panel.columnX, panel.startY + 0);
            panel.addItem(btn);
        }
        if (!ItemListScreen.keepSelection) {
            panel.selectFirst();
        }
        panel.linkItems();
        this.propPanel.drawMode = 14;
        this.propPanel.setListener(this);
    }

    /**
     * Called once per frame while the menu is up. It moves the slide animation first and reads
     * keys only when the strip is fully open and not closing, so input cannot arrive halfway
     * through a slide.
     */
    public final void updateMenu() {
        UiResources.menuMainSprite.update();
        if (!this.opened && !this.closing) {
            this.slideOffset += 5;
            if (this.slideOffset >= UiResources.menuMainSprite.getWidth()) {
                this.opened = true;
            }
        }
        // Closing slides back 5 pixels per frame. At 0 it sets the canvas flags, drops every panel
        // and releases the pictures, and closing is cleared so this branch runs once.
        if (this.closing) {
            this.slideOffset -= 5;
            if (this.slideOffset <= 0) {
                GameCanvas.setCustomFlags(2);
                this.clearPanels();
                this.closing = false;
            }
        }
        if (!this.opened || this.closing) {
            return;
        }
        // The two cursor keys wrap at both ends: at entry 0, key 8192 moves to entryCount - 1, and
        // key 16384 moves from the last entry to 0.
        if (GameCanvas.isKeyPressed(8192)) {
            --this.cursor;
            if (this.cursor < 0) {
                this.cursor = this.entryCount - 1;
            }
        } else if (GameCanvas.isKeyPressed(16384)) {
            ++this.cursor;
            if (this.cursor > this.entryCount - 1) {
                this.cursor = 0;
            }
        } else if (GameCanvas.isKeyPressed(131072)) {
            int entry = this.cursor;
            this.state = 1;
            switch (entry) {
                case 0: {
                    this.phase = 1;
                    this.updateSelection();
                    break;
                }
                case 1: {
                    this.phase = 3;
                    this.updateSelection();
                    ItemListScreen.selectedIndex = 0;
                    this.buildMainPanel();
                    break;
                }
                case 2: {
                    this.phase = 4;
                    this.updateSelection();
                    ItemListScreen.selectedIndex = 0;
                    this.buildStorePanel();
                    break;
                }
                // Four buttons with ids 193, 194, 196 and 200 are linked in a ring (ok, cancel,
                // yes, no, then ok again) through their first two neighbours. The selected
                // button's id is then passed to buildSkillPanel as the skill type.
                case 3: {
                    this.phase = 2;
                    this.mainPanel = new ItemListScreen();
                    ItemListScreen panel = this.mainPanel;
                    if (panel.buttonPicture == null) {
                        panel.buttonPicture = UiResources.okPicture;
                    }
                    Painter painter = new Painter();
                    painter.setHorizontal(true);
                    painter.setIcon(panel.buttonPicture);
                    ButtonItem ok = new ButtonItem();
                    ok.setCellSize(28, 24);
                    ok.setPainter(painter);
                    ok.setList(panel);
                    ok.focusFrame = 0;
                    ok.setPosition(106, 125);
                    ok.id = 193;
                    panel.addItem(ok);
                    ButtonItem cancel = new ButtonItem();
                    cancel.setCellSize(28, 24);
                    cancel.setPainter(painter);
                    cancel.setList(panel);
                    cancel.focusFrame = 3;
                    cancel.setPosition(170, 152);
                    cancel.id = 194;
                    panel.addItem(cancel);
                    ButtonItem yes = new ButtonItem();
                    yes.setCellSize(28, 24);
                    yes.setPainter(painter);
                    yes.setList(panel);
                    yes.focusFrame = 2;
                    yes.setPosition(106, 178);
                    yes.id = 196;
                    panel.addItem(yes);
                    ButtonItem no = new ButtonItem();
                    no.setCellSize(28, 24);
                    no.setPainter(painter);
                    no.setList(panel);
                    no.focusFrame = 1;
                    no.setPosition(45, 153);
                    no.id = 200;
                    panel.addItem(no);
                    ok.setNeighbors(no, cancel, null, null);
                    cancel.setNeighbors(ok, yes, null, null);
                    yes.setNeighbors(cancel, no, null, null);
                    no.setNeighbors(yes, ok, null, null);
                    panel.selectFirst();
                    this.mainPanel.drawMode = 2;
                    this.mainPanel.setListener(this);
                    this.buildSkillPanel(this.mainPanel.getSelectedValue());
                    this.updateSelection();
                    break;
                }
                case 4: {
                    this.phase = 10;
                    break;
                }
                // Opens the system view: confirm menu at (108,145), slot 0 highlighted, and slot
                // data read again from storage so the list matches what is saved.
                case 5: {
                    ItemListScreen.baseX = 108;
                    ItemListScreen.baseY = 145;
                    this.storagePanel = new ItemListScreen();
                    this.storagePanel.createConfirmMenu();
                    this.storagePanel.drawMode = 9;
                    this.storagePanel.setListener(this);
                    this.phase = 5;
                    this.viewMode = 0;
                    selectedSlot = 0;
                    loadSettings();
                    break;
                }
                // While the bag is locked, the entry leads to the purchase flow with return target
                // 1 and no bag panel is built.
                case 6: {
                    if (bagUnlocked) {
                        this.phase = 16;
                        ItemListScreen.scrollPos = 0;
                        this.storagePanel = new ItemListScreen();
                        ItemListScreen panel = this.storagePanel;
                        if (panel.buttonPicture == null) {
                            panel.buttonPicture = UiResources.dealPicture;
                        }
                        Painter painter = new Painter();
                        painter.setIcon(panel.buttonPicture);
                        painter.setAltIcon(panel.buttonPicture);
                        ButtonItem equip = new ButtonItem();
                        equip.setCellSize(24, 11);
                        equip.setList(panel);
                        equip.label = "\u88c5\u5907";
                        equip.setPainter(painter);
                        equip.setIdleFrame(1);
                        equip.focusFrame = 8;
                        equip.setPosition(108, 145);
                        panel.addItem(equip);
                        ButtonItem item = new ButtonItem();
                        item.setCellSize(24, 11);
                        item.setList(panel);
                        item.label = "\u9053\u5177";
                        item.setPainter(painter);
                        item.setIdleFrame(14);
                        item.focusFrame = 15;
                        item.setPosition(108, 165);
                        panel.addItem(item);
                        // Each button names the other as both neighbours, so either key toggles
                        // between the two choices.
                        equip.setNeighbors(item, item, null, null);
                        item.setNeighbors(equip, equip, null, null);
                        panel.selectFirst();
                        this.storagePanel.drawMode = 12;
                        this.storagePanel.setListener(this);
                        break;
                    }
                    GameMenu.offerPurchase(9, 1);
                    break;
                }
            }
        } else if (GameCanvas.isKeyPressed(524288)) {
            this.opened = false;
            this.closing = true;
        }
    }

    /**
     * Dropping the panels and the portrait lets the next open rebuild them from current data; the
     * fight pictures are released at the same time.
     */
    private void clearPanels() {
        this.mainPanel = null;
        this.skillPanel = null;
        this.storagePanel = null;
        icon = null;
        UiResources.releaseFightPictures();
    }

    /**
     * Status view: the two member keys move selected with wrap and refresh the portrait. Back
     * returns to the strip and resets selected to 0 for the next screen.
     */
    public final void updateStatus() {
        if (GameCanvas.isKeyPressed(32768)) {
            --this.selected;
            if (this.selected < 0) {
                this.selected = this.members.size() - 1;
            }
            this.updateSelection();
            return;
        }
        if (GameCanvas.isKeyPressed(65536)) {
            ++this.selected;
            if (this.selected > this.members.size() - 1) {
                this.selected = 0;
            }
            this.updateSelection();
            return;
        }
        if (GameCanvas.isKeyPressed(524288)) {
            this.state = 0;
            this.selected = 0;
        }
    }

    /**
     * Same member change as updateStatus, but the skill grid is rebuilt with the type button's id
     * first. activateSelected runs every frame, even right after back has been pressed.
     */
    public final void updateSkills() {
        if (GameCanvas.isKeyPressed(32768)) {
            --this.selected;
            if (this.selected < 0) {
                this.selected = this.members.size() - 1;
            }
            this.buildSkillPanel(this.mainPanel.getSelectedValue());
            this.updateSelection();
        } else if (GameCanvas.isKeyPressed(65536)) {
            ++this.selected;
            if (this.selected > this.members.size() - 1) {
                this.selected = 0;
            }
            this.buildSkillPanel(this.mainPanel.getSelectedValue());
            this.updateSelection();
        } else if (GameCanvas.isKeyPressed(524288)) {
            this.state = 0;
            this.selected = 0;
        }
        this.mainPanel.activateSelected();
    }

    /**
     * Changing member rebuilds the equipment list and then resets selectedIndex to 0, so the
     * detail and equip calls that follow point at the new member's first piece.
     */
    public final void updateEquip() {
        if (GameCanvas.isKeyPressed(32768)) {
            --this.selected;
            if (this.selected < 0) {
                this.selected = this.members.size() - 1;
            }
            this.buildMainPanel();
            ItemListScreen.selectedIndex = 0;
            this.updateSelection();
        } else if (GameCanvas.isKeyPressed(65536)) {
            ++this.selected;
            if (this.selected > this.members.size() - 1) {
                this.selected = 0;
            }
            this.buildMainPanel();
            ItemListScreen.selectedIndex = 0;
            this.updateSelection();
        } else if (GameCanvas.isKeyPressed(524288)) {
            this.state = 0;
            this.selected = 0;
        }
        this.mainPanel.activateSelected();
    }

    /**
     * Same as updateEquip, but for the carried-item list built by buildStorePanel.
     */
    public final void updateItems() {
        if (GameCanvas.isKeyPressed(32768)) {
            --this.selected;
            if (this.selected < 0) {
                this.selected = this.members.size() - 1;
            }
            this.buildStorePanel();
            ItemListScreen.selectedIndex = 0;
            this.updateSelection();
        } else if (GameCanvas.isKeyPressed(65536)) {
            ++this.selected;
            if (this.selected > this.members.size() - 1) {
                this.selected = 0;
            }
            this.buildStorePanel();
            ItemListScreen.selectedIndex = 0;
            this.updateSelection();
        } else if (GameCanvas.isKeyPressed(524288)) {
            this.state = 0;
            this.selected = 0;
        }
        this.mainPanel.activateSelected();
    }

    /**
     * Records the first member's name and level, and the play time in seconds. If lastTime was
     * 90,000 ms ago and elapsedBase is 600, the slot gets 690. Both the base and lastTime then
     * move forward, so the next save only adds new time.
     */
    public final void saveSlotInfo(int slot) {
        GameMenu.slotNames[slot] = ((CombatStats) this.members.elementAt(0)).getName();
        GameMenu.slotLevels[slot] = ((CombatStats) this.members.elementAt(0)).getLevel();
        long now = MapCanvas.currentTimeMillis();
        // play time in seconds, accumulated across sessions
        GameMenu.slotTimes[slot] = (int) ((now - MainGame.lastTime) / 1000L) + this.elapsedBase;
        this.elapsedBase = GameMenu.slotTimes[slot];
        MainGame.lastTime = MapCanvas.currentTimeMillis();
    }

    /**
     * Only raises the pending flag and names the record suffix; the record is written after the
     * screen change to the loading screen.
     */
    public final void saveGame(String slotName) {
        MainGame.pendingSave = true;
        LoadingScreen.saveSuffix = slotName;
        this.manager.changeScreen(7, 4);
    }

    /**
     * Restarts the session clock from the slot's stored seconds before switching, so later saves
     * add on to the loaded play time.
     */
    public final void loadGame(String slotName, int slot) {
        MainGame.lastTime = MapCanvas.currentTimeMillis();
        this.elapsedBase = GameMenu.slotTimes[slot];
        LoadingScreen.rmsSuffix = slotName;
        this.clearPanels();
        this.manager.changeScreen(5, 3);
    }

    /**
     * Picker input for the bag: the cursor moves only when the action is one of the two labels
     * that need a receiving member.
     */
    public final void updateTarget() {
        if (this.action.equals("\u4f7f\u7528") || this.action.equals("\u8f6c\u79fb")) {
            if (GameCanvas.isKeyPressed(8192)) {
                --this.listCursor;
                if (this.listCursor < 0) {
                    this.listCursor = this.members.size() - 1;
                }
            } else if (GameCanvas.isKeyPressed(16384)) {
                ++this.listCursor;
                if (this.listCursor > this.members.size() - 1) {
                    this.listCursor = 0;
                }
            }
        }
        if (GameCanvas.isKeyPressed(131072)) {
            if (this.action.equals("\u4f7f\u7528")) {
                if (this.itemKind == 0) {
                    this.state = 5;
                }
            } else if (this.action.equals("\u8f6c\u79fb")) {
                // Transfer out of the bag. The receiver must hold fewer than 10 entries; otherwise
                // nothing moves and the full message or code is set. After a move the list is
                // rebuilt with keepSelection on, and the saved focus and scroll are put back so
                // the view does not jump to the top.
                switch (this.mode) {
                    case 1: {
                        if (EquipManager.getItems(this.listCursor).length < 10) {
                            EquipManager.consumeOwned(this.propPanel.focusIndex);
                            // lastValue still holds the id chosen in the bag list, so it has to be
                            // read before anything else changes it.
                            this.equipStore.addEquipToList(this.listCursor, ItemListScreen.lastValue);
                            this.messageCode = 5;
                            ItemListScreen.keepSelection = true;
                            int focus = this.propPanel.focusIndex;
                            int scroll = this.propPanel.scrollStart;
                            this.buildPropPanel(this.mode);
                            if (this.propPanel != null) {
                                this.propPanel.focusIndex = focus;
                                this.propPanel.scrollStart = scroll;
                                this.propPanel.selectIndex(focus);
                            }
                            ItemListScreen.keepSelection = false;
                            break;
                        }
                        this.messageCode = 6;
                        break;
                    }
                    case 2: {
                        if (ItemManager.getItemsOf(this.listCursor).length < 10) {
                            ItemManager.decrementAll(this.propPanel.focusIndex);
                            this.itemStore.addItemTo(this.listCursor, ItemListScreen.lastValue);
                            ItemListScreen.keepSelection = true;
                            int focus = this.propPanel.focusIndex;
                            int scroll = this.propPanel.scrollStart;
                            this.buildPropPanel(this.mode);
                            if (this.propPanel != null) {
                                this.propPanel.focusIndex = focus;
                                this.propPanel.scrollStart = scroll;
                                this.propPanel.selectIndex(focus);
                            }
                            ItemListScreen.keepSelection = false;
                            this.resultCode = 10;
                            break;
                        }
                        this.resultCode = 11;
                        break;
                    }
                }
                this.state = 5;
            }
        }
        // Back clears the cached equipment type so the next detail view looks it up again, and
        // returns to the action popup step.
        if (GameCanvas.isKeyPressed(524288)) {
            this.equipKind = null;
            this.state = 3;
        }
    }

    /**
     * Equips the piece at ItemListScreen.selectedIndex if the member's level is at least the level
     * in column 12. Any worn piece whose slot equals column 2 is taken off first, removing its
     * bonus; then the new bonus is added. Column 16 gives the bonus kind (1 max energy, 2 attack)
     * and column 15 its amount.
     */
    public final void equipItem(int equipId) {
        String requiredLevel = TextLookup.lookup("/allEquip.db", String.valueOf(equipId), 12);
        if (((CombatStats) this.members.elementAt(this.selected)).getLevel() >= Integer.parseInt(requiredLevel)) {
            String eqType = TextLookup.lookup("/allEquip.db", String.valueOf(equipId), 2);
            int equipType = Integer.parseInt(eqType);

            // only one piece per slot type may be worn
            for (int i = 0; i < EquipManager.getItems(this.selected).length; ++i) {
                if (EquipManager.getItems(this.selected)[i].getWornSlot() != equipType) continue;
                EquipManager.getItems(this.selected)[i].setWornSlot(0);
                int worn = EquipManager.getItems(this.selected)[i].getId();
                switch (Integer.parseInt(TextLookup.lookup("/allEquip.db", String.valueOf(worn), 16))) {
                    case 1: {
                        String bonus = TextLookup.lookup("/allEquip.db", String.valueOf(worn), 15);
                        ((CombatStats) MainGame.actors.elementAt(this.selected)).addMaxEnergy(-Integer.parseInt(bonus));
                        break;
                    }
                    case 2: {
                        String bonus = TextLookup.lookup("/allEquip.db", String.valueOf(worn), 15);
                        ((CombatStats) MainGame.actors.elementAt(this.selected)).addAttack(-Integer.parseInt(bonus));
                        break;
                    }
                }
            }
            switch (Integer.parseInt(TextLookup.lookup("/allEquip.db", String.valueOf(equipId), 16))) {
                case 1: {
                    String bonus = TextLookup.lookup("/allEquip.db", String.valueOf(equipId), 15);
                    ((CombatStats) MainGame.actors.elementAt(this.selected)).addMaxEnergy(Integer.parseInt(bonus));
                    break;
                }
                case 2: {
                    String bonus = TextLookup.lookup("/allEquip.db", String.valueOf(equipId), 15);
                    ((CombatStats) MainGame.actors.elementAt(this.selected)).addAttack(Integer.parseInt(bonus));
                    break;
                }
            }
            EquipManager.getItems(this.selected)[ItemListScreen.selectedIndex].setWornSlot(equipType);
            this.messageCode = 1;
        } else {
            this.messageCode = 7;
        }
        // Both outcomes lead to state 4, where the message chosen by messageCode is shown.
        this.state = 4;
    }

    /**
     * Does nothing when MapCanvas.checkSecondKey is true. Otherwise it takes off the selected
     * piece and subtracts its column-15 bonus, using the same kind switch as equipItem; a piece
     * that is not worn only sets the not-worn message.
     */
    public final void unequipItem() {
        if (MapCanvas.checkSecondKey()) {
            return;
        }
        if (EquipManager.getItems(this.selected)[ItemListScreen.selectedIndex].getWornSlot() != 0) {
            EquipManager.getItems(this.selected)[ItemListScreen.selectedIndex].setWornSlot(0);
            int worn = EquipManager.getItems(this.selected)[ItemListScreen.selectedIndex].getId();
            switch (Integer.parseInt(TextLookup.lookup("/allEquip.db", String.valueOf(worn), 16))) {
                case 1: {
                    String bonus = TextLookup.lookup("/allEquip.db", String.valueOf(worn), 15);
                    ((CombatStats) MainGame.actors.elementAt(this.selected)).addMaxEnergy(-Integer.parseInt(bonus));
                    break;
                }
                case 2: {
                    String bonus = TextLookup.lookup("/allEquip.db", String.valueOf(worn), 15);
                    ((CombatStats) MainGame.actors.elementAt(this.selected)).addAttack(-Integer.parseInt(bonus));
                    break;
                }
            }
            this.messageCode = 3;
        } else {
            this.messageCode = 4;
        }
        this.state = 4;
    }

    /**
     * Target step for using a carried item. Ranks of 1 or more, and target kind 1, go straight to
     * the result step. Kind 0 runs a member picker that accepts two key codes for each move and
     * for confirm.
     */
    public final void updateItemUse() {
        if (this.itemClass < 1) {
            switch (this.itemKind) {
                case 0: {
                    if (GameCanvas.isKeyPressed(8192) || GameCanvas.isKeyPressed(8)) {
                        --this.listCursor;
                        if (this.listCursor < 0) {
                            this.listCursor = this.members.size() - 1;
                        }
                        break;
                    }
                    if (GameCanvas.isKeyPressed(16384) || GameCanvas.isKeyPressed(512)) {
                        ++this.listCursor;
                        if (this.listCursor > this.members.size() - 1) {
                            this.listCursor = 0;
                        }
                        break;
                    }
                    if (GameCanvas.isKeyPressed(131072) || GameCanvas.isKeyPressed(64)) {
                        this.state = 4;
                        break;
                    }
                    if (GameCanvas.isKeyPressed(524288)) {
                        this.state = 2;
                        break;
                    }
                    break;
                }
                case 1: {
                    this.state = 4;
                    break;
                }
            }
        } else {
            this.resultCode = 0;
            this.state = 4;
        }
    }

    /**
     * The x position 22 + slideOffset - width keeps the strip off screen at offset 0 and ends with
     * its left edge at 22 once the offset reaches the width.
     */
    public final void drawMenu(ScreenGraphics g) {
        UiResources.menuMainSprite.setAnimIndex(this.cursor);
        UiResources.menuMainSprite.draw(g, 22 + this.slideOffset - UiResources.menuMainSprite.getWidth(), UiResources.menuMainSprite.getHeight() - 75);
    }

    public static void drawDescription(ScreenGraphics g, String text) {
        MainGame.drawScrollText(g, -1, text, 35, MainGame.screenHeight, 170, 205, MainGame.screenHeight);
    }

    /**
     * The on-screen hint is drawn only while the map view's holdFrames is exactly 1; the mission
     * text wraps at 170 pixels from (35,60).
     */
    public final void drawTaskScreen(ScreenGraphics g) {
        UiResources.drawTitle(g, MainGame.screenWidth - 12 - UiResources.titlePicture.getWidth(), 2);
        UiResources.drawTextChar1(g, 178, 4, 4);
        UiResources.fillColorRect(g, -13168380, 10, 45, 220, 230);
        UiResources.drawFrame2(g, 10, 45, 220, 230);
        if (MainGame.mapView.holdFrames == 1) {
            g.setColor(ScreenGraphics.WHITE);
            g.drawString("\u63097\u952e\u6216\u53f3\u8f6f\u952e\u8fd4\u56de\u6e38\u620f\u4e2d", MainGame.screenWidth / 2, MainGame.screenHeight - 2, 33);
        }
        if (MainGame.missionText != null) {
            UiResources.drawWrappedText(g, MainGame.missionText, 170, 35, 60);
        }
    }

    public static void drawBackground(ScreenGraphics g) {
        UiResources.drawTitle(g, MainGame.screenWidth - 12 - UiResources.titlePicture.getWidth(), 2);
        UiResources.fillColorRect(g, -13168380, 10, 45, 220, 230);
        UiResources.drawFrame2(g, 10, 45, 220, 230);
    }

    /**
     * The lower skill box is filled only while Painter.skillListFocused is set; its frame is drawn
     * every time.
     */
    public final void drawSkillScreen(ScreenGraphics g) {
        drawHeroStatus(g);
        UiResources.drawTextChar1(g, 178, 4, 3);
        UiResources.fillColorRect(g, -13168380, 10, 105, 220, 115);
        UiResources.drawFrame2(g, 10, 105, 220, 115);
        g.drawImage(UiResources.skillBackPicture, 120, 210, 33);
        this.mainPanel.drawAll(g);
        if (Painter.skillListFocused) {
            UiResources.fillColorRect(g, -13168380, 10, 222, 220, 68);
        }
        UiResources.drawFrame3(g, 10, 222, 220, 68);
        this.skillPanel.drawAll(g);
    }

    /**
     * Skips drawing the whole frame when MapCanvas.checkFirstKey is true. Worn markers are drawn
     * over the list only when the member has at least one piece.
     */
    public final void drawEquipScreen(ScreenGraphics g) {
        if (MapCanvas.checkFirstKey()) {
            return;
        }
        drawHeroStatus(g);
        UiResources.drawTextChar1(g, 178, 4, 1);
        drawListFrame(g);
        this.mainPanel.drawAll(g);
        if (this.mainPanel.entryNames.length != 0) {
            GameMenu.drawItemList(g, this.mainPanel, this.selected, this.mainPanel.entryNames.length, 1);
        }
    }

    public final void drawItemScreen(ScreenGraphics g) {
        this.drawHeroStatus(g);
        UiResources.drawTextChar1(g, 178, 4, 2);
        drawListFrame(g);
        this.mainPanel.drawAll(g);
    }

    private void drawListFrame(ScreenGraphics g) {
        UiResources.fillColorRect(g, -13168380, 10, 105, 220, 182);
        UiResources.drawFrame2(g, 10, 105, 220, 182);
        GameMenu.drawFrameGrid(g, 25, 120, 10, 105, 4, 32);
    }

    /**
     * Draws a base bar for each of the three slots 50 pixels apart, and the highlight bar at the
     * current slot.
     */
    private static void drawSlotBars(ScreenGraphics g, int current) {
        for (int j = 0; j < 3; ++j) {
            g.drawImage(UiResources.barPicture1, 25, 100 + j * 50, 20);
            g.drawImage(UiResources.barPicture2, 25, 100 + current * 50, 20);
        }
    }

    /**
     * viewMode picks the body: 0 save slots, 1 load slots, 2 volume, 3 exit confirm. A slot counts
     * as empty when its name is empty, its level is 0 or its time is 0; empty slots show a fixed
     * prefix and the slot ordinal instead of the data.
     */
    public final void drawSystemScreen(ScreenGraphics g) {
        GameMenu.drawSaveList(g, this.viewMode + 5, true);
        if (this.viewMode == 0) {
            GameMenu.drawSlotBars(g, selectedSlot);
            for (int i = 0; i < slotNames.length; ++i) {
                if (selectedSlot == i) {
                    g.setColor(-2396);
                } else {
                    g.setColor(-13168380);
                }
                if (slotNames[i].equals("") || slotLevels[i] == 0 || slotTimes[i] == 0) {
                    String slotLabel = null;
                    switch (i) {
                        case 0: {
                            slotLabel = "\u4e00";
                            break;
                        }
                        case 1: {
                            slotLabel = "\u4e8c";
                            break;
                        }
                        case 2: {
                            slotLabel = "\u4e09";
                            break;
                        }
                    }
                    g.drawString("\u5b58\u6863" + slotLabel, 100, 100 + i * 50, 0);
                    continue;
                }
                g.drawString(slotNames[i], 32, 101 + i * 50, 0);
                g.drawString("LV:" + slotLevels[i], 95, 101 + i * 50, 0);
                // Time is shown as hours and minutes: 3725 seconds gives 3725/3600 = 1 hour and
                // 3725/60 % 60 = 2 minutes.
                g.drawString("" + slotTimes[i] / 3600 + "\u65f6" + slotTimes[i] / 60 % 60 + "\u5206", 145, 101 + i * 50, 0);
            }
        } else if (this.viewMode == 1) {
            this.drawLoadSlots(g, selectedSlot);
        } else if (this.viewMode == 2) {
            UiResources.drawSignIcon(g, 95, 202, 1);
            UiResources.drawSignIcon(g, 95, 102, 0);
            g.drawImage(UiResources.soundOffPicture, 110, 100, 20);
            // The clip starts 21 pixels lower per volume step and gets shorter by the same amount,
            // so less of the on picture shows as the step grows. Step 2 clips from y 144 with
            // height 66.
            g.setClip(112, 102 + volumeStep * 21, 17, 108 - volumeStep * 21);
            g.drawImage(UiResources.soundOnPicture, 112, 102, 20);
            g.resetClip();
        } else if (this.viewMode == 3) {
            UiResources.fillColorRect(g, -10609920, 80, 130, 78, 60);
            UiResources.drawFrame3(g, 80, 130, 78, 60);
            this.storagePanel.drawAll(g);
        }
    }

    public static void drawSaveList(ScreenGraphics g, int nameIndex, boolean showSwitch) {
        UiResources.drawTitle(g, MainGame.screenWidth / 2 - UiResources.titlePicture.getWidth() / 2, 2);
        if (showSwitch && UiResources.doubleArrowSprite != null) {
            UiResources.doubleArrowSprite.update();
            UiResources.doubleArrowSprite.draw(g, 89, 196);
        }
        UiResources.drawTextChar1(g, 108, 5, nameIndex);
        UiResources.fillColorRect(g, -13168380, 10, 45, 220, 230);
        UiResources.drawFrame2(g, 10, 45, 220, 230);
    }

    /**
     * Same layout as the save list one pixel higher. A slot counts as filled here when its name is
     * non-empty and its level is non-zero, whatever its time.
     */
    public final void drawLoadSlots(ScreenGraphics g, int current) {
        GameMenu.drawSlotBars(g, current);
        for (int i = 0; i < slotNames.length; ++i) {
            if (current == i) {
                g.setColor(-2396);
            } else {
                g.setColor(-13168380);
            }
            if (!slotNames[i].equals("") && slotLevels[i] != 0) {
                g.drawString(slotNames[i], 32, 100 + i * 50, 0);
                g.drawString("LV:" + String.valueOf(slotLevels[i]), 95, 100 + i * 50, 0);
                g.drawString(String.valueOf(slotTimes[i] / 3600) + "\u65f6" + String.valueOf(slotTimes[i] / 60 % 60) + "\u5206", 145, 100 + i * 50, 0);
                continue;
            }
            String slotLabel = null;
            switch (i) {
                case 0: {
                    slotLabel = "\u4e00";
                    break;
                }
                case 1: {
                    slotLabel = "\u4e8c";
                    break;
                }
                case 2: {
                    slotLabel = "\u4e09";
                    break;
                }
            }
            g.drawString("\u8bfb\u53d6" + slotLabel, 100, 100 + i * 50, 0);
        }
    }

    /**
     * Draws a marker 23 pixels left of each worn piece's button. The worn slot picks the frame (1
     * to 0, 2 to 2, 3 to 3, 4 to 1, 5 to 5, 6 to 4), with y nudged for slots 2, 4 and 6. In mode 0
     * only rows from scrollStart to scrollStart + visibleCount - 1 are drawn.
     */
    public static void drawItemList(ScreenGraphics g, ItemListScreen listScreen, int hero, int listSize, int mode) {
        for (int i = 0; i < listSize; ++i) {
            if (EquipManager.getItems(hero)[i].getWornSlot() == 0) continue;
            switch (EquipManager.getItems(hero)[i].getWornSlot()) {
                case 1: {
                    int x = ((ButtonItem) listScreen.items.elementAt(i)).posX - 23;
                    int y = ((ButtonItem) listScreen.items.elementAt(i)).posY;
                    if (mode == 0) {
                        if (listScreen.scrollStart > i || i >= listScreen.scrollStart + listScreen.visibleCount) continue;
                        UiResources.drawEquipIcon(g, x, y, 0);
                        continue;
                    }
                    UiResources.drawEquipIcon(g, x, y, 0);
                    continue;
                }
                case 2: {
                    int x = ((ButtonItem) listScreen.items.elementAt(i)).posX - 23;
                    int y = ((ButtonItem) listScreen.items.elementAt(i)).posY - 2;
                    if (mode == 0) {
                        if (listScreen.scrollStart > i || i >= listScreen.scrollStart + listScreen.visibleCount) continue;
                        UiResources.drawEquipIcon(g, x, y, 2);
                        continue;
                    }
                    UiResources.drawEquipIcon(g, x, y, 2);
                    continue;
                }
                case 3: {
                    int x = ((ButtonItem) listScreen.items.elementAt(i)).posX - 23;
                    int y = ((ButtonItem) listScreen.items.elementAt(i)).posY;
                    if (mode == 0) {
                        if (listScreen.scrollStart > i || i >= listScreen.scrollStart + listScreen.visibleCount) continue;
                        UiResources.drawEquipIcon(g, x, y, 3);
                        continue;
                    }
                    UiResources.drawEquipIcon(g, x, y, 3);
                    continue;
                }
                case 4: {
                    int x = ((ButtonItem) listScreen.items.elementAt(i)).posX - 23;
                    int y = ((ButtonItem) listScreen.items.elementAt(i)).posY - 1;
                    if (mode == 0) {
                        if (listScreen.scrollStart > i || i >= listScreen.scrollStart + listScreen.visibleCount) continue;
                        UiResources.drawEquipIcon(g, x, y, 1);
                        continue;
                    }
                    UiResources.drawEquipIcon(g, x, y, 1);
                    continue;
                }
                case 5: {
                    int x = ((ButtonItem) listScreen.items.elementAt(i)).posX - 23;
                    int y = ((ButtonItem) listScreen.items.elementAt(i)).posY;
                    if (mode == 0) {
                        if (listScreen.scrollStart > i || i >= listScreen.scrollStart + listScreen.visibleCount) continue;
                        UiResources.drawEquipIcon(g, x, y, 5);
                        continue;
                    }
                    UiResources.drawEquipIcon(g, x, y, 5);
                    continue;
                }
                case 6: {
                    int x = ((ButtonItem) listScreen.items.elementAt(i)).posX - 23;
                    int y = ((ButtonItem) listScreen.items.elementAt(i)).posY - 1;
                    if (mode != 0 || listScreen.scrollStart <= i && i < listScreen.scrollStart + listScreen.visibleCount) {
                        UiResources.drawEquipIcon(g, x, y, 4);
                        continue;
                    }
                    continue;
                }
            }
        }
    }

    /**
     * Finds where the chosen skill (lastValue) sits in the member's skill array, or uses 0 if it
     * is not there. Column 4 of the skill table then picks the physical or martial rate. Types
     * below 2 show "rate%", the description, proficiency and level; other types show only the
     * description.
     */
    public final void drawSkillDetail(ScreenGraphics g) {
        this.drawSkillScreen(g);
        if (this.skillPanel != null && this.skillPanel.items.size() > 0) {
            SkillInfo[] skills = SkillManager.getSkillArray(this.selected);
            int actor = this.selected;
            int skillId = ItemListScreen.lastValue;
            SkillInfo[] actorSkills = SkillManager.getSkillArray(actor);
            int skillPos = 0;
            for (int i = 0; i < actorSkills.length; ++i) {
                if (actorSkills[i].getId() == skillId) {
                    skillPos = i;
                    break;
                }
            }
            String effectType = TextLookup.lookup("/allSkill.db", String.valueOf(ItemListScreen.lastValue), 4);
            int effectValue = 0;
            switch (Integer.parseInt(effectType)) {
                case 0: {
                    effectValue = skills[skillPos].getPhysicalRate();
                    break;
                }
                case 1: {
                    effectValue = skills[skillPos].getMartialRate();
                    break;
                }
            }
            String description = TextLookup.lookup("/allSkill.db", String.valueOf(ItemListScreen.lastValue), 16);
            int proficiency = skills[skillPos].getProficiency();
            int level = skills[skillPos].getLevel();
            // At level 5 or above the shown proficiency is forced to 0.
            if (level >= 5) {
                proficiency = 0;
            }
            String proficiencyText = "\u5f53\u524d\u7684\u719f\u7ec3\u5ea6" + proficiency;
            String levelText = "\u5f53\u524d\u7684\u7b49\u7ea7" + level;
            if (Integer.parseInt(effectType) < 2) {
                GameMenu.drawDescription(g, "" + effectValue + "%" + description + "\u3002" + proficiencyText + "\uff0c" + levelText);
            } else {
                GameMenu.drawDescription(g, description);
            }
        }
    }

    /**
     * The two arrow tests use the static scrollPos and the panel focus: the lower arrow needs
     * scrollPos 4 or more with focus between 4 and the next-to-last row, and the upper arrow needs
     * scrollPos 0 with focus past the first row.
     */
    public final void drawBagScreen(ScreenGraphics g) {
        GameMenu.drawBackground(g);
        switch (this.mode) {
            case 1: {
                UiResources.drawTextChar1(g, 178, 4, 1);
                break;
            }
            case 2: {
                UiResources.drawTextChar1(g, 178, 4, 2);
                break;
            }
        }
        GameMenu.drawFrameGrid(g, 80, 90, 5, 0, 4, 32);
        this.propPanel.drawAll(g);
        if (ItemListScreen.scrollPos >= 4 && this.propPanel.focusIndex >= 4 && this.propPanel.focusIndex < this.propPanel.items.size() - 1) {
            UiResources.drawYellowArrow(g, 168, 228, 1);
        }
        if (ItemListScreen.scrollPos == 0 && this.propPanel.focusIndex > 0) {
            UiResources.drawYellowArrow(g, 168, 100, 0);
        }
    }

    public final void drawEquipDetail(ScreenGraphics g) {
        this.drawEquipScreen(g);
        if (this.action.equals("\u8f6c\u79fb")) {
            UiResources.fillColorRect(g, -10609920, 80, 153, 80, 80);
            UiResources.drawFrame3(g, 80, 153, 80, 80);
            this.storagePanel.drawAll(g);
        } else if (this.action.equals("\u8be6\u60c5")) {
            this.drawEquipStats(g, this.selected, ItemListScreen.selectedIndex, 0);
        }
    }

    /**
     * Looks up the type once and keeps it in equipKind and equipId until the detail view is left.
     * Source 0 reads the member's list; source 1 copies the owned Vector into an array. Type 1
     * gets the two-value layout with element glyphs, and every other type gets the four-value
     * layout with the effect line.
     */
    private void drawEquipStats(ScreenGraphics g, int hero, int index, int source) {
        if (this.equipKind == null) {
            EquipItem[] equips = null;
            switch (source) {
                case 0: {
                    equips = EquipManager.getItems(hero);
                    break;
                }
                case 1: {
                    equips = new EquipItem[EquipManager.ownedItems.size()];
                    EquipManager.ownedItems.copyInto(equips);
                    break;
                }
            }
            this.equipId = equips[index].getId();
            this.equipKind = TextLookup.lookup("/allEquip.db", String.valueOf(this.equipId), 2);
        }
        if (Integer.parseInt(this.equipKind) == 1) {
            UiResources.fillColorRect(g, -10609920, 10, 215, 220, 75);
            UiResources.drawFrame3(g, 10, 215, 220, 75);
            GameMenu.drawFrameGrid(g, 25, 225, 4, 105, 1, 32);
            for (int i = 0; i < 2; ++i) {
                UiResources.drawTextChar2(g, 32 + i * 105, 229, 0 + i * 3);
            }
            UiResources.drawTextChar2(g, 32, 261, 10);
            UiResources.drawTextChar2(g, 137, 261, 8);
            this.drawAttackValue(g, hero, index, this.equipId, source, 110, 234);
            this.drawSpeedValue(g, hero, index, this.equipId, source, 215, 234);
            GameMenu.drawRequiredLevel(g, this.equipId, 110, 265);
            GameMenu.drawElementIcons(g, this.equipId, 215, 261);
        } else {
            UiResources.fillColorRect(g, -10609920, 10, 180, 220, 110);
            UiResources.drawFrame3(g, 10, 180, 220, 110);
            GameMenu.drawFrameGrid(g, 25, 192, 6, 105, 2, 32);
            for (int i = 0; i < 2; ++i) {
                UiResources.drawTextChar2(g, 32, 196 + (i << 5), i + 1);
                UiResources.drawTextChar2(g, 137, 196 + (i << 5), i + 4);
            }
            UiResources.drawTextChar2(g, 32, 260, 10);
            UiResources.drawTextChar2(g, 137, 260, 9);
            this.drawDefenseValue(g, hero, index, this.equipId, source, 110, 200);
            this.drawMagicValue(g, hero, index, this.equipId, source, 110, 232);
            this.drawRarityValue(g, hero, index, this.equipId, source, 215, 200);
            this.drawPriceValue(g, hero, index, this.equipId, source, 215, 232);
            GameMenu.drawRequiredLevel(g, this.equipId, 110, 264);
            GameMenu.drawEffect(g, this.equipId, 215, 260);
        }
    }

    /**
     * Each value drawer takes the live piece's number for source 0 or the table column for source
     * 1, and right-aligns it with 6-pixel digits. "125" is drawn from x = 110 - 18 = 92 at y 234.
     */
    public final void drawAttackValue(ScreenGraphics g, int hero, int index, int equipId, int source, int x, int y) {
        int value = 0;
        switch (source) {
            case 0: {
                value = EquipManager.getItems(hero)[index].getAttack();
                break;
            }
            case 1: {
                value = Integer.parseInt(TextLookup.lookup("/allEquip.db", String.valueOf(equipId), 4));
                break;
            }
        }
        String text = String.valueOf(value);
        UiResources.drawNumberString(g, UiResources.numberDigits1, text, 110 - text.length() * 6, 234, 6, 7);
    }

    public final void drawDefenseValue(ScreenGraphics g, int hero, int index, int equipId, int source, int x, int y) {
        int value = 0;
        switch (source) {
            case 0: {
                value = EquipManager.getItems(hero)[index].getDefense();
                break;
            }
            case 1: {
                value = Integer.parseInt(TextLookup.lookup("/allEquip.db", String.valueOf(equipId), 7));
                break;
            }
        }
        String text = String.valueOf(value);
        UiResources.drawNumberString(g, UiResources.numberDigits1, text, 110 - text.length() * 6, y, 6, 7);
    }

    public final void drawMagicValue(ScreenGraphics g, int hero, int index, int equipId, int source, int x, int y) {
        int value = 0;
        switch (source) {
            case 0: {
                value = EquipManager.getItems(hero)[index].getMagic();
                break;
            }
            case 1: {
                value = Integer.parseInt(TextLookup.lookup("/allEquip.db", String.valueOf(equipId), 10));
                break;
            }
        }
        String text = String.valueOf(value);
        UiResources.drawNumberString(g, UiResources.numberDigits1, text, 110 - text.length() * 6, y, 6, 7);
    }

    public final void drawSpeedValue(ScreenGraphics g, int hero, int index, int equipId, int source, int x, int y) {
        int value = 0;
        switch (source) {
            case 0: {
                value = EquipManager.getItems(hero)[index].getEnhancedAttack();
                break;
            }
            case 1: {
                value = Integer.parseInt(TextLookup.lookup("/allEquip.db", String.valueOf(equipId), 5));
                break;
            }
        }
        String text = String.valueOf(value);
        UiResources.drawNumberString(g, UiResources.numberDigits1, text, 215 - text.length() * 6, 234, 6, 7);
    }

    public final void drawRarityValue(ScreenGraphics g, int hero, int index, int equipId, int source, int x, int y) {
        int value = 0;
        switch (source) {
            case 0: {
                value = EquipManager.getItems(hero)[index].getEnhancedDefense();
                break;
            }
            case 1: {
                value = Integer.parseInt(TextLookup.lookup("/allEquip.db", String.valueOf(equipId), 8));
                break;
            }
        }
        String text = String.valueOf(value);
        UiResources.drawNumberString(g, UiResources.numberDigits1, text, 215 - text.length() * 6, y, 6, 7);
    }

    public final void drawPriceValue(ScreenGraphics g, int hero, int index, int equipId, int source, int x, int y) {
        int value = 0;
        switch (source) {
            case 0: {
                value = EquipManager.getItems(hero)[index].getLevel();
                break;
            }
            case 1: {
                value = Integer.parseInt(TextLookup.lookup("/allEquip.db", String.valueOf(equipId), 11));
                break;
            }
        }
        String text = String.valueOf(value);
        UiResources.drawNumberString(g, UiResources.numberDigits1, text, 215 - text.length() * 6, y, 6, 7);
    }

    /**
     * The first action label draws the member picker only for rank below 2 and target kind 0;
     * ranks 2 and above fall through to the final label test. A transfer shows the target panel
     * instead.
     */
    public final void drawItemDetail(ScreenGraphics g) {
        this.drawItemScreen(g);
        if (this.action.equals("\u4f7f\u7528")) {
            if (this.itemClass < 2) {
                if (this.itemKind == 0) {
                    UiResources.fillColorRect(g, -10609920, 80, 145, 78, 85);
                    UiResources.drawFrame3(g, 80, 145, 78, 85);
                    g.drawImage(UiResources.selectFramePicture, 88, 155 + this.listCursor * 20, 20);
                    drawPartyIcons(g, 120, 158);
                }
                return;
            }
        } else if (this.action.equals("\u8f6c\u79fb")) {
            UiResources.fillColorRect(g, -10609920, 80, 153, 80, 80);
            UiResources.drawFrame3(g, 80, 153, 80, 80);
            this.storagePanel.drawAll(g);
            return;
        }
        if (this.action.equals("\u8be6\u60c5")) {
            GameMenu.drawPropDescription(g, ItemListScreen.lastValue);
        }
    }

    private static void drawPropDescription(ScreenGraphics g, int itemId) {
        UiResources.fillColorRect(g, -10609920, 10, 215, 220, 75);
        UiResources.drawFrame3(g, 10, 215, 220, 75);
        UiResources.drawWrappedText(g, TextLookup.lookup("/allProp.db", String.valueOf(itemId), 8), 200, 20, 225);
    }

    /**
     * While the timer is under threshold 4 it keeps showing the saved message and holds state at
     * 0. Once it passes, it clears pendingSave, resumes the current effect script if there is one,
     * and sets the canvas flags.
     */
    public final void drawSaveDone(ScreenGraphics g) {
        UiResources.waitTimer.tick();
        UiResources.waitTimer.setThreshold(4);
        if (!UiResources.waitTimer.checkAndReset()) {
            SmsPurchaseScreen.drawMessage(g, "\u5b58\u6863\u6210\u529f");
            this.state = 0;
            return;
        }
        MainGame.pendingSave = false;
        if (MainGame.currentEffectScript != null) {
            MainGame.currentEffectScript.setRunning(true);
        }
        GameCanvas.setCustomFlags(2);
    }

    /**
     * Member icons are stacked 20 pixels apart, centred on x by half the name picture's width,
     * matching the selectFramePicture rows drawn by the callers.
     */
    private void drawPartyIcons(ScreenGraphics g, int x, int y) {
        for (int i = 0; i < this.members.size(); ++i) {
            int memberIcon = ((CombatStats) this.members.elementAt(i)).getIconId();
            CombatStats.drawIcon(g, x - UiResources.actorNamePicture.getWidth() / 2, y + i * 20, memberIcon);
        }
    }

    /**
     * Turns messageCode into a message id. Codes 1 and 3 name the selected member and piece, 5 and
     * 6 name the target member, and the rest need no names.
     */
    public final void drawEquipMessage(ScreenGraphics g, int target) {
        switch (this.messageCode) {
            case 1: {
                UiResources.showMessage(g, 1, ((CombatStats) this.members.elementAt(this.selected)).getName(), EquipManager.getItems(this.selected)[ItemListScreen.selectedIndex].getName(), 0);
                break;
            }
            case 2: {
                UiResources.showMessage(g, 2, null, null, 0);
                break;
            }
            case 3: {
                UiResources.showMessage(g, 3, ((CombatStats) this.members.elementAt(this.selected)).getName(), EquipManager.getItems(this.selected)[ItemListScreen.selectedIndex].getName(), 0);
                break;
            }
            case 4: {
                UiResources.showMessage(g, 4, null, null, 0);
                break;
            }
            case 5: {
                UiResources.showMessage(g, 5, ((CombatStats) this.members.elementAt(target)).getName(), null, 0);
                break;
            }
            case 6: {
                UiResources.showMessage(g, 6, ((CombatStats) this.members.elementAt(target)).getName(), null, 0);
                break;
            }
            case 7: {
                UiResources.showMessage(g, 7, null, null, 0);
                break;
            }
        }
    }

    /**
     * Message first, effect after. Until the timer reaches 5 it draws the use preview or transfer
     * result. After that it applies the item; an effect of 30 or more counts as consumed, so one
     * is removed and the list is rebuilt on the same row.
     */
    public final void drawItemUse(ScreenGraphics g) {
        this.drawItemScreen(g);
        UiResources.fillColorRect(g, -10609920, 10, 215, 220, 75);
        UiResources.drawFrame3(g, 10, 215, 220, 75);
        UiResources.waitTimer.setThreshold(5);
        UiResources.waitTimer.tick();
        UiResources.messageX = 20;
        UiResources.messageY = 225;
        if (!UiResources.waitTimer.checkAndReset()) {
            if (this.action.equals("\u4f7f\u7528")) {
                switch (this.itemClass) {
                    case 0: {
                        BattleScene.drawUseAction(g, this.itemId, this.listCursor, this.itemIndex, this.itemKind, this.selected);
                        break;
                    }
                    case 1: {
                        UiResources.showMessage(g, 71, null, null, 0);
                        break;
                    }
                    case 2: {
                        UiResources.showMessage(g, 71, null, null, 0);
                        break;
                    }
                    case 3: {
                        UiResources.showMessage(g, 72, null, null, 0);
                        break;
                    }
                }
            } else if (this.action.equals("\u8f6c\u79fb")) {
                switch (this.resultCode) {
                    case 2: {
                        UiResources.showMessage(g, 2, null, null, 0);
                        break;
                    }
                    case 10: {
                        UiResources.showMessage(g, 5, ((CombatStats) this.members.elementAt(this.transferIndex)).getName(), null, 0);
                        break;
                    }
                    case 11: {
                        UiResources.showMessage(g, 15, ((CombatStats) this.members.elementAt(this.transferIndex)).getName(), null, 0);
                        break;
                    }
                }
            }
            return;
        }
        if (this.action.equals("\u4f7f\u7528")) {
            switch (this.itemClass) {
                case 0: {
                    BattleScene.applyItemUse(this.itemId, this.listCursor, this.itemIndex, this.itemKind, this.selected);
                    break;
                }
            }
            if (BattleScene.pendingItemEffect >= 30) {
                ItemManager.decrementItem(this.selected, this.itemIndex);
                ItemListScreen.keepSelection = true;
                this.buildStorePanel();
                this.mainPanel.selectIndex(this.itemIndex);
                ItemListScreen.keepSelection = false;
            }
        }
        // Clears the shared effect value and the transfer target, goes back to the list step and
        // restores the default message position for other screens.
        this.transferIndex = 0;
        BattleScene.pendingItemEffect = 0;
        this.state = 1;
        UiResources.messageX = UiResources.defaultMessageX;
        UiResources.messageY = UiResources.defaultMessageY;
    }

    public final void drawBagAction(ScreenGraphics g) {
        this.drawBagScreen(g);
        if (this.action.equals("\u4f7f\u7528")) {
            if (this.itemKind == 0) {
                UiResources.fillColorRect(g, -10609920, 90, 137, 78, 85);
                UiResources.drawFrame3(g, 90, 137, 78, 85);
                g.drawImage(UiResources.selectFramePicture, 98, 147 + this.listCursor * 20, 20);
                drawPartyIcons(g, 130, 150);
            }
        } else if (this.action.equals("\u8f6c\u79fb")) {
            UiResources.fillColorRect(g, -10609920, 90, 137, 78, 85);
            UiResources.drawFrame3(g, 90, 137, 78, 85);
            g.drawImage(UiResources.selectFramePicture, 98, 147 + this.listCursor * 20, 20);
            drawPartyIcons(g, 130, 150);
        } else if (this.action.equals("\u8be6\u60c5")) {
            switch (this.mode) {
                case 1: {
                    this.drawEquipStats(g, 0, this.propPanel.focusIndex, 1);
                    break;
                }
                case 2: {
                    GameMenu.drawPropDescription(g, ItemListScreen.lastValue);
                    break;
                }
            }
        }
    }

    /**
     * Same two stages for the bag, with threshold 4. Items are used with actor index 10 in place
     * of a member index. A consumed item is removed from the shared list by the bag focus and the
     * list is rebuilt. Both modes then return to state 2.
     */
    public final void drawBagUse(ScreenGraphics g) {
        this.drawBagScreen(g);
        UiResources.fillColorRect(g, -10609920, 10, 215, 220, 75);
        UiResources.drawFrame3(g, 10, 215, 220, 75);
        UiResources.waitTimer.tick();
        UiResources.waitTimer.setThreshold(4);
        UiResources.messageX = 20;
        UiResources.messageY = 225;
        if (!UiResources.waitTimer.checkAndReset()) {
            switch (this.mode) {
                case 1: {
                    this.drawEquipMessage(g, this.listCursor);
                    break;
                }
                case 2: {
                    if (this.action.equals("\u4f7f\u7528")) {
                        switch (this.itemClass) {
                            case 0:
                            case 1: {
                                BattleScene.drawUseAction(g, this.itemId, this.listCursor, this.itemIndex, this.itemKind, 10);
                                break;
                            }
                            case 2: {
                                UiResources.showMessage(g, 8, null, null, 0);
                                break;
                            }
                        }
                        break;
                    }
                    switch (this.resultCode) {
                        case 10: {
                            UiResources.showMessage(g, 5, ((CombatStats) this.members.elementAt(this.listCursor)).getName(), null, 0);
                            break;
                        }
                        case 11: {
                            UiResources.showMessage(g, 15, ((CombatStats) this.members.elementAt(this.listCursor)).getName(), null, 0);
                            break;
                        }
                    }
                    break;
                }
            }
        } else {
            UiResources.messageX = UiResources.defaultMessageX;
            UiResources.messageY = UiResources.defaultMessageY;
            switch (this.mode) {
                case 1: {
                    this.state = 2;
                    break;
                }
                case 2: {
                    if (this.action.equals("\u4f7f\u7528")) {
                        switch (this.itemClass) {
                            case 0:
                            case 1: {
                                BattleScene.applyItemUse(this.itemId, this.listCursor, this.itemIndex, this.itemKind, 10);
                                break;
                            }
                        }
                        if (BattleScene.pendingItemEffect >= 30) {
                            ItemManager.decrementAll(this.propPanel.focusIndex);
                            ItemListScreen.keepSelection = true;
                            this.buildPropPanel(this.mode);
                            this.propPanel.selectIndex(this.itemIndex);
                            ItemListScreen.keepSelection = false;
                        }
                    }
                    BattleScene.pendingItemEffect = 0;
                    this.state = 2;
                    break;
                }
            }
        }
    }

    /**
     * Must run after each change of selected, since drawHeroStatus reads icon and iconId instead
     * of looking them up each frame.
     */
    private void updateSelection() {
        int sprite = ((CombatStats) this.members.elementAt(this.selected)).getIconIndex();
        icon = UiResources.levelPictures[sprite];
        this.iconId = ((CombatStats) this.members.elementAt(this.selected)).getIconId();
    }

    public final void drawHeroStatus(ScreenGraphics g) {
        UiResources.drawTitle(g, MainGame.screenWidth - 12 - UiResources.titlePicture.getWidth(), 2);
        g.drawImage(UiResources.nameFramePicture, 133, 35, 20);
        CombatStats.drawIcon(g, 160, 38, this.iconId);
        g.drawImage(UiResources.levelFramePicture, 120, 55, 20);
        g.drawImage(UiResources.hpMpFramePicture, 120, 85, 20);
        int hp = ((CombatStats) this.members.elementAt(this.selected)).getHealth();
        int mp = ((CombatStats) this.members.elementAt(this.selected)).getEnergy();
        // bars are 70 pixels wide at full value
        int hpbar = hp * 70 / ((CombatStats) this.members.elementAt(this.selected)).getMaxHealth();
        int mpbar = mp * 70 / ((CombatStats) this.members.elementAt(this.selected)).getMaxEnergy();
        UiResources.drawIconAt(g, UiResources.hpPicture, 152, 60, hpbar);
        UiResources.drawIconAt(g, UiResources.mpPicture, 152, 72, mpbar);
        hp = ((CombatStats) this.members.elementAt(this.selected)).getHealth();
        UiResources.drawNumberString(g, UiResources.numberDigits1, String.valueOf(hp), 190, 60, 6, 7);
        mp = ((CombatStats) this.members.elementAt(this.selected)).getEnergy();
        UiResources.drawNumberString(g, UiResources.numberDigits1, String.valueOf(mp), 190, 72, 6, 7);
        int level = ((CombatStats) this.members.elementAt(this.selected)).getLevel();
        UiResources.drawNumberString(g, UiResources.numberDigits1, String.valueOf(level), 162, 91, 6, 7);
        UiResources.doubleArrowSprite.update();
        UiResources.doubleArrowSprite.draw(g, 174, 44);
        g.drawImage(icon, 62, 114, 33);
    }

    /**
     * Each number is right-aligned at x 110 or 215 with 6-pixel digits. The calc helpers are
     * called with a second argument of 0 for the left column and 1 for the right column.
     */
    public final void drawHeroStats(ScreenGraphics g, int x, int y) {
        int attack = BattleScene.calcAttack(this.selected, 0);
        String attackText = String.valueOf(attack);
        UiResources.drawNumberString(g, UiResources.numberDigits1, attackText, 110 - attackText.length() * 6, 126, 6, 7);
        int hit = BattleController.calcDefense(this.selected, 0);
        String hitText = String.valueOf(hit);
        UiResources.drawNumberString(g, UiResources.numberDigits1, hitText, 110 - hitText.length() * 6, 160, 6, 7);
        int power = BattleController.calcDodge(this.selected, 0);
        String powerText = String.valueOf(power);
        UiResources.drawNumberString(g, UiResources.numberDigits1, powerText, 110 - powerText.length() * 6, 194, 6, 7);
        int bonus = ((CombatStats) this.members.elementAt(this.selected)).getTicks();
        String bonusText = String.valueOf(bonus);
        UiResources.drawNumberString(g, UiResources.numberDigits1, bonusText, 110 - bonusText.length() * 6, 228, 6, 7);
        int attack2 = BattleScene.calcAttack(this.selected, 1);
        String attack2Text = String.valueOf(attack2);
        UiResources.drawNumberString(g, UiResources.numberDigits1, attack2Text, 216 - attack2Text.length() * 6, 126, 6, 7);
        int hit2 = BattleController.calcDefense(this.selected, 1);
        String hit2Text = String.valueOf(hit2);
        UiResources.drawNumberString(g, UiResources.numberDigits1, hit2Text, 215 - hit2Text.length() * 6, 160, 6, 7);
        int power2 = BattleController.calcDodge(this.selected, 1);
        String power2Text = String.valueOf(power2);
        UiResources.drawNumberString(g, UiResources.numberDigits1, power2Text, 215 - power2Text.length() * 6, 194, 6, 7);
        int gold = CombatStats.getMoney();
        String goldText = String.valueOf(gold);
        UiResources.drawNumberString(g, UiResources.numberDigits1, goldText, 215 - goldText.length() * 6, 278, 6, 7);
        int gems = CombatStats.getGems();
        String gemsText = String.valueOf(gems);
        UiResources.drawNumberString(g, UiResources.numberDigits1, gemsText, 100 - gemsText.length() * 6, 278, 6, 7);
    }

    public static void drawRequiredLevel(ScreenGraphics g, int equipId, int x, int y) {
        String level = TextLookup.lookup("/allEquip.db", String.valueOf(equipId), 12);
        UiResources.drawNumberString(g, UiResources.numberDigits1, String.valueOf(level), 110 - String.valueOf(level).length() * 6, y, 6, 7);
    }

    /**
     * Column 14 holds a code that picks up to four glyphs, drawn right to left 12 pixels apart
     * from x 203. Codes not listed draw nothing.
     */
    public static void drawElementIcons(ScreenGraphics g, int equipId, int x, int y) {
        switch (Integer.parseInt(TextLookup.lookup("/allEquip.db", String.valueOf(equipId), 14))) {
            case 196: {
                UiResources.drawTextChar3(g, 203, 261, 2);
                break;
            }
            case 198: {
                UiResources.drawTextChar3(g, 203, 261, 1);
                UiResources.drawTextChar3(g, 191, 261, 2);
                break;
            }
            case 199: {
                UiResources.drawTextChar3(g, 203, 261, 0);
                UiResources.drawTextChar3(g, 191, 261, 1);
                UiResources.drawTextChar3(g, 179, 261, 2);
                break;
            }
            case 201: {
                UiResources.drawTextChar3(g, 203, 261, 0);
                UiResources.drawTextChar3(g, 191, 261, 3);
                break;
            }
            case 203: {
                UiResources.drawTextChar3(g, 203, 261, 0);
                UiResources.drawTextChar3(g, 191, 261, 1);
                UiResources.drawTextChar3(g, 179, 261, 3);
                break;
            }
            case 204: {
                UiResources.drawTextChar3(g, 203, 261, 2);
                UiResources.drawTextChar3(g, 191, 261, 3);
                break;
            }
            case 205: {
                UiResources.drawTextChar3(g, 203, 261, 0);
                UiResources.drawTextChar3(g, 191, 261, 2);
                UiResources.drawTextChar3(g, 179, 261, 3);
                break;
            }
            case 206: {
                UiResources.drawTextChar3(g, 203, 261, 1);
                UiResources.drawTextChar3(g, 191, 261, 2);
                UiResources.drawTextChar3(g, 179, 261, 3);
                break;
            }
            case 207: {
                UiResources.drawTextChar3(g, 203, 261, 0);
                UiResources.drawTextChar3(g, 191, 261, 1);
                UiResources.drawTextChar3(g, 179, 261, 2);
                UiResources.drawTextChar3(g, 167, 261, 3);
                break;
            }
        }
    }

    /**
     * Column 16 picks the effect glyph, an optional "+" or "%" and the column the value comes
     * from. The text is right-aligned at 215: value "12" with signWidth 1 and no percent offset
     * starts at 215 - 3*6 = 197. Kinds 7 to 10 only set a glyph and no value.
     */
    public static void drawEffect(ScreenGraphics g, int equipId, int x, int y) {
        String value = null;
        int iconOffset = 25;
        int percentOffset = 0;
        int signWidth = 0;
        String prefix = null;
        String suffix = null;
        int iconIndex = 0;
        switch (Integer.parseInt(TextLookup.lookup("/allEquip.db", String.valueOf(equipId), 16))) {
            case 1: {
                iconIndex = 4;
                signWidth = 1;
                prefix = "+";
                value = TextLookup.lookup("/allEquip.db", String.valueOf(equipId), 15);
                break;
            }
            case 2: {
                iconIndex = 5;
                signWidth = 1;
                prefix = "+";
                value = TextLookup.lookup("/allEquip.db", String.valueOf(equipId), 15);
                break;
            }
            case 3: {
                iconIndex = 13;
                signWidth = 1;
                prefix = "+";
                value = TextLookup.lookup("/allEquip.db", String.valueOf(equipId), 4);
                break;
            }
            case 4: {
                iconIndex = 14;
                signWidth = 1;
                prefix = "+";
                value = TextLookup.lookup("/allEquip.db", String.valueOf(equipId), 7);
                break;
            }
            case 5: {
                value = TextLookup.lookup("/allEquip.db", String.valueOf(equipId), 15);
                signWidth = 1;
                suffix = "%";
                iconIndex = 6;
                percentOffset = 24;
                break;
            }
            case 6: {
                value = TextLookup.lookup("/allEquip.db", String.valueOf(equipId), 15);
                signWidth = 1;
                suffix = "%";
                iconIndex = 7;
                percentOffset = 24;
                break;
            }
            case 7: {
                signWidth = 0;
                iconIndex = 8;
                iconOffset = 0;
                break;
            }
            case 8: {
                signWidth = 0;
                iconIndex = 9;
                iconOffset = 0;
                break;
            }
            case 9: {
                signWidth = 0;
                iconIndex = 10;
                iconOffset = 0;
                break;
            }
            case 10: {
                signWidth = 0;
                iconIndex = 11;
                iconOffset = 0;
                break;
            }
            case 11: {
                value = TextLookup.lookup("/allEquip.db", String.valueOf(equipId), 15);
                signWidth = 1;
                suffix = "%";
                iconIndex = 12;
                iconOffset = 36;
                percentOffset = 24;
                break;
            }
            default:
        }
        String text = new StringBuffer().append(prefix).append(String.valueOf(value)).append(suffix).toString();
        UiResources.drawNumberString(g, UiResources.numberDigits1, text, 215 - (String.valueOf(value).length() + signWidth) * 6 - percentOffset, y + 4, 6, 7);
        UiResources.drawTextChar3(g, 215 - (String.valueOf(value).length() + 1) * 6 - iconOffset, y, iconIndex);
    }

    /**
     * Fills columns from top to bottom: a column holds colCount + 1 frames, since it only resets
     * once col passes colCount. With count 6 and colCount 2, frames go at rows 0, 1 and 2 of
     * column 0, then rows 0, 1 and 2 of column 1.
     */
    public static void drawFrameGrid(ScreenGraphics g, int x, int y, int count, int xOff, int colCount, int yStep) {
        int col = 0;
        int colOff = 0;
        for (int i = 0; i < count; ++i) {
            UiResources.drawFramePicture(g, x + colOff, y + col * yStep);
            ++col;
            if (col > colCount) {
                col = 0;
                colOff += xOff;
            }
        }
    }

    /**
     * Handles button presses from every panel, since each builder registers this object as its
     * listener. The event code picks the branch and the label tells buttons apart. Nothing happens
     * while MapCanvas.checkFirstKey is true.
     */
    @Override
    public final void onCommand(int event, String label) {
        if (MapCanvas.checkFirstKey()) {
            return;
        }
        switch (event) {
            // Opens the skill detail only when the grid has skills, storing the chosen skill id in
            // lastValue for drawSkillDetail.
            case 2: {
                if (ItemListScreen.hasSkills) {
                    MainGame.scrollOffset = 0;
                    if (this.skillPanel != null) {
                        ItemListScreen.lastValue = this.skillPanel.getSelectedValue();
                    }
                    this.state = 2;
                    return;
                }
                break;
            }
            // Builds the four-button action popup for a piece of equipment. The buttons are linked
            // in a ring through their first two neighbours, and listCursor is reset so a later
            // pick starts at the first member.
            case 3: {
                this.state = 2;
                this.listCursor = 0;
                this.skillPanel = new ItemListScreen();
                ItemListScreen panel = this.skillPanel;
                if (panel.buttonPicture == null) {
                    panel.buttonPicture = UiResources.dealPicture;
                }
                Painter painter = new Painter();
                painter.setIcon(panel.buttonPicture);
                painter.setAltIcon(panel.buttonPicture);
                ButtonItem item = new ButtonItem();
                item.setCellSize(24, 11);
                item.setPainter(painter);
                item.setList(panel);
                item.label = "\u88c5\u5907";
                item.setIdleFrame(1);
                item.focusFrame = 8;
                item.setPosition(110, 160);
                panel.addItem(item);
                ButtonItem item2 = new ButtonItem();
                item2.setCellSize(24, 11);
                item2.setPainter(painter);
                item2.setList(panel);
                item2.label = "\u8f6c\u79fb";
                item2.setIdleFrame(3);
                item2.focusFrame = 10;
                item2.setPosition(110, 180);
                panel.addItem(item2);
                ButtonItem item3 = new ButtonItem();
                item3.setCellSize(24, 11);
                item3.setPainter(painter);
                item3.setList(panel);
                item3.label = "\u8be6\u60c5";
                item3.setPosition(111, 200);
                item3.setIdleFrame(0);
                item3.focusFrame = 7;
                panel.addItem(item3);
                ButtonItem item4 = new ButtonItem();
                item4.setCellSize(47, 11);
                item4.setPainter(painter);
                item4.setList(panel);
                item4.label = "\u5378\u8f7d";
                item4.setPosition(110, 220);
                item4.setIdleFrame(2);
                item4.focusFrame = 9;
                panel.addItem(item4);
                item.setNeighbors(item4, item2, null, null);
                item2.setNeighbors(item, item3, null, null);
                item3.setNeighbors(item2, item4, null, null);
                item4.setNeighbors(item3, item, null, null);
                panel.selectFirst();
                this.skillPanel.drawMode = 7;
                this.skillPanel.setListener(this);
                return;
            }
            // selectItem runs before the popup is built, so rank, target and effect describe the
            // highlighted item before any action is chosen.
            case 4: {
                this.state = 2;
                this.selectItem(ItemListScreen.selectedIndex, 4);
                this.listCursor = 0;
                this.skillPanel = new ItemListScreen();
                ItemListScreen.baseX = 110;
                ItemListScreen.baseY = 160;
                this.skillPanel.buildItemActions();
                this.skillPanel.drawMode = 8;
                this.skillPanel.setListener(this);
                return;
            }
            case 6: {
                this.state = 3;
                return;
            }
            // Stores the chosen label for the draw and update code. When the label matches the one
            // that leads to buildBagPanel, the target list is built before entering state 3.
            case 7: {
                this.action = label;
                this.transferIndex = 0;
                if (label.equals("\u8f6c\u79fb")) {
                    this.buildBagPanel();
                }
                this.state = 3;
                return;
            }
            case 8: {
                this.action = label;
                this.transferIndex = 0;
                this.listCursor = 0;
                if (label.equals("\u8f6c\u79fb")) {
                    this.buildBagPanel();
                }
                this.state = 3;
                return;
            }
            // On the save view, the confirm label stamps the slot data and starts the save with
            // the suffix "one", "two" or "three"; any other label returns to state 1. On the exit
            // view, confirm writes the settings and then exits.
            case 9: {
                switch (this.viewMode) {
                    case 0: {
                        if (label.equals("\u786e\u5b9a")) {
                            String slotName = null;
                            switch (GameMenu.selectedSlot) {
                                case 0: {
                                    this.saveSlotInfo(0);
                                    slotName = "one";
                                    break;
                                }
                                case 1: {
                                    this.saveSlotInfo(1);
                                    slotName = "two";
                                    break;
                                }
                                case 2: {
                                    this.saveSlotInfo(2);
                                    slotName = "three";
                                    break;
                                }
                            }
                            this.resultCode = 0;
                            this.saveGame(slotName);
                            return;
                        }
                        this.state = 1;
                        return;
                    }
                    case 3: {
                        if (label.equals("\u786e\u5b9a")) {
                            GameMenu.saveSettings();
                            this.manager.exitGame();
                            return;
                        }
                        this.state = 0;
                        break;
                    }
                }
                return;
            }
            case 12: {
                this.action = label;
                if (label.equals("\u88c5\u5907")) {
                    this.mode = 1;
                    this.buildPropPanel(this.mode);
                } else {
                    this.mode = 2;
                    this.buildPropPanel(this.mode);
                }
                this.state = 2;
                return;
            }
            // Transfer from a member's list. The bag entry needs the bag to be unlocked; it
            // returns the item to the shared store, then removes it from the member. Another
            // member must hold fewer than 10 pieces. After any move the list is rebuilt on the
            // same row.
            case 13: {
                switch (this.phase) {
                    case 3: {
                        if (label.equals("\u5305\u88f9")) {
                            if (GameMenu.bagUnlocked) {
                                this.returnToStore(ItemListScreen.lastValue);
                                EquipManager.removeAt(this.selected, ItemListScreen.selectedIndex);
                                this.messageCode = 2;
                                ItemListScreen.keepSelection = true;
                                this.buildMainPanel();
                                ItemListScreen.keepSelection = false;
                                if (this.mainPanel != null) {
                                    this.mainPanel.selectIndex(ItemListScreen.selectedIndex);
                                }
                            } else {
                                GameMenu.offerPurchase(9, 3);
                            }
                        } else {
                            this.transferIndex = this.indexOfName(label);
                            if (EquipManager.getItems(this.transferIndex).length < 10) {
                                EquipManager.removeAt(this.selected, ItemListScreen.selectedIndex);
                                this.equipStore.addEquipToList(this.transferIndex, ItemListScreen.lastValue);
                                this.messageCode = 5;
                                ItemListScreen.keepSelection = true;
                                this.buildMainPanel();
                                ItemListScreen.keepSelection = false;
                                if (this.mainPanel != null) {
                                    this.mainPanel.selectIndex(ItemListScreen.selectedIndex);
                                }
                            } else {
                                this.messageCode = 6;
                            }
                        }
                        this.state = 4;
                        return;
                    }
                    // For items, a receiver that already holds this id always takes it; otherwise
                    // it must have fewer than 10 entries. If it is full, only resultCode 11 is set
                    // and both lists are unchanged.
                    case 4: {
                        if (label.equals("\u5305\u88f9")) {
                            if (GameMenu.bagUnlocked) {
                                this.returnToStore(ItemListScreen.lastValue);
                                ItemManager.decrementItem(this.selected, ItemListScreen.selectedIndex);
                                this.resultCode = 2;
                                ItemListScreen.keepSelection = true;
                                this.buildStorePanel();
                                ItemListScreen.keepSelection = false;
                                if (this.mainPanel != null) {
                                    this.mainPanel.selectIndex(ItemListScreen.selectedIndex);
                                }
                            } else {
                                GameMenu.offerPurchase(9, 3);
                            }
                        } else {
                            this.transferIndex = this.indexOfName(label);
                            if (this.itemStore.hasItemIn(this.transferIndex, ItemListScreen.lastValue)) {
                                ItemManager.decrementItem(this.selected, ItemListScreen.selectedIndex);
                                this.itemStore.addItemTo(this.transferIndex, ItemListScreen.lastValue);
                                ItemListScreen.keepSelection = true;
                                this.buildStorePanel();
                                ItemListScreen.keepSelection = false;
                                if (this.mainPanel != null) {
                                    this.mainPanel.selectIndex(ItemListScreen.selectedIndex);
                                }
                                this.resultCode = 10;
                            } else {
                                if (ItemManager.getItemsOf(this.transferIndex).length < 10) {
                                    ItemManager.decrementItem(this.selected, ItemListScreen.selectedIndex);
                                    this.itemStore.addItemTo(this.transferIndex, ItemListScreen.lastValue);
                                    ItemListScreen.keepSelection = true;
                                    this.buildStorePanel();
                                    ItemListScreen.keepSelection = false;
                                    if (this.mainPanel != null) {
                                        this.mainPanel.selectIndex(ItemListScreen.selectedIndex);
                                    }
                                    this.resultCode = 10;
                                } else {
                                    this.resultCode = 11;
                                }
                            }
                        }
                        this.state = 4;
                        break;
                    }
                }
                return;
            }
            // Builds the bag's action popup: two buttons for equipment, or the item actions at
            // (118,152). For items, selectItem reads the shared list at the bag focus so the use
            // step knows the item's rank and target.
            case 14: {
                switch (this.mode) {
                    case 1: {
                        this.skillPanel = new ItemListScreen();
                        ItemListScreen panel = this.skillPanel;
                        if (panel.buttonPicture == null) {
                            panel.buttonPicture = UiResources.dealPicture;
                        }
                        Painter painter = new Painter();
                        painter.setIcon(panel.buttonPicture);
                        painter.setAltIcon(panel.buttonPicture);
                        ButtonItem item = new ButtonItem();
                        item.setCellSize(24, 11);
                        item.setList(panel);
                        item.label = "\u8f6c\u79fb";
                        item.setPainter(painter);
                        item.setIdleFrame(3);
                        item.focusFrame = 10;
                        item.setPosition(113, 145);
                        panel.addItem(item);
                        ButtonItem item2 = new ButtonItem();
                        item2.setCellSize(24, 11);
                        item2.setList(panel);
                        item2.label = "\u8be6\u60c5";
                        item2.setPainter(painter);
                        item2.setIdleFrame(0);
                        item2.focusFrame = 7;
                        item2.setPosition(113, 165);
                        panel.addItem(item2);
                        item.setNeighbors(item2, item2, null, null);
                        item2.setNeighbors(item, item, null, null);
                        panel.selectFirst();
                        this.skillPanel.drawMode = 15;
                        this.skillPanel.setListener(this);
                        break;
                    }
                    case 2: {
                        this.skillPanel = new ItemListScreen();
                        ItemListScreen.baseX = 118;
                        ItemListScreen.baseY = 152;
                        this.skillPanel.buildItemActions();
                        this.skillPanel.drawMode = 15;
                        this.skillPanel.setListener(this);
                        break;
                    }
                }
                if (this.mode == 2) {
                    this.selectItem(this.propPanel.focusIndex, 16);
                }
                this.state = 3;
                return;
            }
            // Use of a higher-rank item, or one with a non-zero target kind, skips the member
            // picker and goes straight to the result step; every other action goes to the picker
            // step.
            case 15: {
                this.action = label;
                if (label.equals("\u4f7f\u7528")) {
                    if (this.itemClass >= 2) {
                        this.state = 5;
                        return;
                    }
                    if (this.itemKind != 0) {
                        this.state = 5;
                        return;
                    }
                }
                this.state = 4;
                break;
            }
        }
    }

    /**
     * Returns the first member whose name equals the label, or -1 when none does. Two members with
     * the same name would both resolve to the first one.
     */
    private int indexOfName(String name) {
        for (int i = 0; i < this.members.size(); ++i) {
            if (!((CombatStats) this.members.elementAt(i)).getName().equals(name)) continue;
            return i;
        }
        return -1;
    }

    /**
     * Stores where to return, resets the purchase screen's note, opens it at the given step and
     * sets the canvas flags, so the menu keeps its state while the purchase screen runs.
     */
    public static void offerPurchase(int step, int returnTo) {
        GameMenu.pendingIndex = returnTo;
        SmsPurchaseScreen.noteText = null;
        SmsPurchaseScreen.step = step;
        MainGame.smsScreen.state = 1;
        MainGame.smsScreen.open("main", false);
        GameCanvas.setCustomFlags(14);
    }

    /**
     * source 4 reads the selected member's items and source 16 the shared list. index must be
     * valid for that list.
     */
    private void selectItem(int index, int source) {
        this.itemIndex = index;
        ItemInfo[] list = null;
        switch (source) {
            case 4: {
                list = ItemManager.getItemsOf(this.selected);
                break;
            }
            case 16: {
                list = ItemManager.getAllItems();
                break;
            }
        }
        this.itemId = list[this.itemIndex].getEffect();
        this.itemClass = list[this.itemIndex].getRank();
        this.itemKind = list[this.itemIndex].getTarget();
    }

    /**
     * Puts an item back into the shared store by id: the owned equipment list in phase 3, all
     * items in phase 4.
     */
    private void returnToStore(int id) {
        switch (this.phase) {
            case 3: {
                this.equipStore.addToOwned(id);
                break;
            }
            case 4: {
                this.itemStore.addToAll(id);
                break;
            }
        }
    }

    /**
     * Deletes and rewrites the whole store. The order here (eight flags, label count and labels,
     * then level, time and name for each of the 3 slots) must stay exactly the same as in
     * loadSettings.
     */
    public static void saveSettings() {
        RecordStorage rs = new RecordStorage();
        RecordStorage.deleteStore("menu");
        rs.open("menu", 6);
        try {
            rs.writeBoolean(GameMenu.firstLaunch);
            rs.writeBoolean(GameMenu.bagUnlocked);
            rs.writeBoolean(SoundSettings.isMusicOn());
            rs.writeBoolean(BattleScene.doubleExp);
            rs.writeBoolean(BattleScene.doubleDamage);
            rs.writeBoolean(CombatStats.firstCapUnlocked());
            rs.writeBoolean(CombatStats.secondCapUnlocked());
            rs.writeBoolean(MainGame.boxKey);
            rs.writeInt(GameData.selfLabels.length);
            for (int i = 0; i < GameData.selfLabels.length; ++i) {
                rs.writeInt(GameData.selfLabels[i]);
            }
            for (int i = 0; i < 3; ++i) {
                rs.writeInt(GameMenu.slotLevels[i]);
                rs.writeInt(GameMenu.slotTimes[i]);
                rs.writeUTF(GameMenu.slotNames[i]);
            }
            rs.close();
        }
        catch (IOException ex) {}
    }

    /**
     * When the store cannot be opened, it logs and returns with the current values kept. A stored
     * label count of 0 still allocates 100 entries so later indexing has room.
     */
    public static void loadSettings() {
        RecordStorage r = new RecordStorage();
        boolean opened = r.open("menu", 1);
        if (!opened) {
            Log.write("111\u8bfb\u53d6\u5931\u8d25");
            return;
        }
        try {
            GameMenu.firstLaunch = r.readBoolean();
            GameMenu.bagUnlocked = r.readBoolean();
            SoundSettings.setMusicOn(r.readBoolean());
            BattleScene.doubleExp = r.readBoolean();
            BattleScene.doubleDamage = r.readBoolean();
            CombatStats.setLowFlag(r.readBoolean());
            CombatStats.setHighFlag(r.readBoolean());
            MainGame.boxKey = r.readBoolean();
            int len = r.readInt();
            GameData.selfLabels = new int[len == 0 ? 100 : len];
            for (int i = 0; i < len; ++i) {
                GameData.selfLabels[i] = r.readInt();
            }
            for (int i = 0; i < 3; ++i) {
                GameMenu.slotLevels[i] = r.readInt();
                GameMenu.slotTimes[i] = r.readInt();
                GameMenu.slotNames[i] = r.readUTF();
            }
            r.close();
        }
        catch (IOException ex) {}
    }
}
