/*
 * Builds lists of ButtonItem entries for several menus and moves the selection through them on key
 * input. Each builder adds buttons to the inherited item list, then usually calls selectFirst and
 * linkItems, which chain the buttons into one up/down column. The builders produce an equipment
 * name grid, a three-button action menu, a two-button confirm pair, database-backed name and price
 * columns, and icon option buttons. handleKey chooses a behaviour by mode and key code: it moves
 * the selection and writes the chosen id into static fields of MainGame, ShopScreen or
 * BattleScreen, or hands activation keys to the inherited listener. Most state is static, so it is
 * shared by every instance and survives rebuilding a list.
 */
package ui;

import RenroNex.GameImage;
import battle.BattleScreen;
import battle.EquipManager;
import battle.ItemManager;
import battle.UiResources;
import app.text.ShopScreen;
import app.text.TextLookup;
import game.MainGame;
import widget.ButtonItem;
import widget.ItemList;
import widget.MenuItem;
import widget.Painter;

import java.util.Vector;

public final class ItemListScreen extends ItemList {
    public String[] entryNames;

    public int passiveCount;
    private ItemManager itemManager;
    private EquipManager owner;
    /**
     * Picture used by the button builders. It is filled lazily and kept afterwards, so whichever
     * builder runs first on an instance decides it: after buildItemActions sets dealPicture, a
     * later buildOptionButtons reuses that instead of actorNamePicture.
     */
    public GameImage buttonPicture;

    /**
     * When true, buildItems leaves the current selection as it is instead of moving it to the
     * first entry.
     */
    public static boolean keepSelection = false;

    // 静态标志
    public static int toggleState = 0;
    /**
     * Set on activation in mode 33 as focusFrame - 9, which gives back the icon value that
     * buildOptionButtons turned into that frame.
     */
    public static int chosenIcon = 0;
    public static int maxItems = 0;
    /**
     * Anchor for the action and confirm buttons, which are stacked at 20-pixel steps below it. It
     * must be set before those builders run.
     */
    public static int baseX = 0;
    public static int baseY = 0;
    /**
     * Id of the most recent selection, refreshed by every getSelectedValue call.
     */
    public static int lastValue = 0;
    /**
     * Scroll counter for mode 14, kept within 0..maxScroll by the up and down handlers.
     */
    public static int scrollPos = 0;
    /**
     * Index tracked separately for modes 3 and 4; it wraps around on its own and is not read back
     * from the actual selection.
     */
    public static int selectedIndex = 0;
    public static int maxScroll = 0;
    /**
     * When true, activation in mode 2 sets Painter.skillListFocused.
     */
    public static boolean hasSkills = false;

    /**
     * Receives a second reference to every entry made by buildItems. It is not created in this
     * class, so it has to be assigned before buildItems runs.
     */
    public Vector itemList;

    public ItemListScreen() {
        // Resets a static row offset that every MenuItem shares, not just this list's items.
        MenuItem.rowOffset = 0;
    }

    /**
     * Lays names out in columns of five rows spaced 32 pixels apart (row << 5), starting at y 122,
     * and starts a new column 105 pixels to the right after every fifth entry. For example, entry
     * 7 falls in column 1, row 2, at (153, 186).
     */
    public final void buildItems(int type) {
        entryNames = EquipManager.getNames(type);
        int row = 0, xPos = 0;

        for (int i = 0; i < entryNames.length; i++) {
            ButtonItem item = new ButtonItem();
            String name = entryNames[i];
            // getItems(type) is called again on every pass and must return items in the same order
            // as getNames(type), with at least as many entries.
            int id = EquipManager.getItems(type)[i].getId();

            item.setList(this);
            item.label = name;
            item.id = id;
            item.setPosition(48 + xPos, 122 + (row << 5));

            itemList.addElement(item);
            addItem(item);

            row++;
            if (row > 4) {
                row = 0;
                xPos += 105;
            }
        }

        if (!keepSelection) {
            selectFirst();
        }
        // Links the entries as one vertical chain in insertion order. Up and down therefore run
        // down a column and then carry on into the next one; no left/right neighbours are set.
        linkItems();
    }

    /**
     * Makes three buttons that share one Painter, stacked at baseY, baseY + 20 and baseY + 40.
     * Each focus frame is its idle frame plus 7.
     */
    public final void buildItemActions() {
        if (buttonPicture == null)
            buttonPicture = UiResources.dealPicture;
        Painter painter = new Painter();
        painter.setIcon(buttonPicture);
        painter.setAltIcon(buttonPicture);

        ButtonItem useBtn = new ButtonItem();
        useBtn.setCellSize(24, 11);
        useBtn.setPainter(painter);
        useBtn.setList(this);
        useBtn.label = "\u4f7f\u7528";
        useBtn.setIdleFrame(4);
        useBtn.focusFrame = 11;
        useBtn.setPosition(baseX, baseY);
        addItem(useBtn);

        ButtonItem moveBtn = new ButtonItem();
        moveBtn.setCellSize(24, 11);
        moveBtn.setPainter(painter);
        moveBtn.setList(this);
        moveBtn.label = "\u8f6c\u79fb";
        moveBtn.setIdleFrame(3);
        moveBtn.focusFrame = 10;
        moveBtn.setPosition(baseX, baseY + 20);
        addItem(moveBtn);

        ButtonItem detailBtn = new ButtonItem();
        detailBtn.setCellSize(24, 11);
        detailBtn.setPainter(painter);
        detailBtn.setList(this);
        detailBtn.label = "\u8be6\u60c5";
        detailBtn.setIdleFrame(0);
        detailBtn.focusFrame = 7;
        detailBtn.setPosition(baseX, baseY + 40);
        addItem(detailBtn);

        // The neighbour arguments are up, down, left, right, the same order linkItems uses. The
        // three buttons form a ring, so moving up from the first button reaches the last.
        // linkItems is deliberately not called, because it would break the ring.
        useBtn.setNeighbors(detailBtn, moveBtn, null, null);
        moveBtn.setNeighbors(useBtn, detailBtn, null, null);
        detailBtn.setNeighbors(moveBtn, useBtn, null, null);
        selectFirst();
    }

    /**
     * Makes two stacked buttons at baseX/baseY, again with focus frame = idle frame + 7.
     */
    public final void createConfirmMenu() {
        if (buttonPicture == null)
            buttonPicture = UiResources.dealPicture;
        Painter painter = new Painter();
        painter.setIcon(buttonPicture);
        painter.setAltIcon(buttonPicture);

        ButtonItem cancelBtn = new ButtonItem();
        cancelBtn.setCellSize(24, 11);
        cancelBtn.setList(this);
        cancelBtn.label = "\u53d6\u6d88";
        cancelBtn.setPainter(painter);
        cancelBtn.setIdleFrame(6);
        cancelBtn.focusFrame = 13;
        cancelBtn.setPosition(baseX, baseY);
        addItem(cancelBtn);

        ButtonItem confirmBtn = new ButtonItem();
        confirmBtn.setCellSize(24, 11);
        confirmBtn.setList(this);
        confirmBtn.label = "\u786e\u5b9a";
        confirmBtn.setPainter(painter);
        confirmBtn.setIdleFrame(5);
        confirmBtn.focusFrame = 12;
        confirmBtn.setPosition(baseX, baseY + 20);
        addItem(confirmBtn);

        // Each button is both the up and the down neighbour of the other, so either direction
        // toggles between them.
        cancelBtn.setNeighbors(confirmBtn, confirmBtn, null, null);
        confirmBtn.setNeighbors(cancelBtn, cancelBtn, null, null);
        selectFirst();
    }

    public final void setOwner(ItemManager manager) {
        itemManager = manager;
    }

    public final void setOwner(EquipManager owner) {
        this.owner = owner;
    }

    /**
     * Sets the inherited layout fields to four visible rows of 32 pixels starting at (45, 52).
     * Each entry gets its id and a label read from column 1 of the matching database file.
     */
    public final void loadDbEntries(int itemType, int[] ids) {
        count = ids.length;
        visibleCount = 4;
        columnX = 45;
        startY = 52;
        rowHeight = 32;

        for (int i = 0; i < ids.length; i++) {
            ButtonItem item = new ButtonItem();
            item.id = ids[i];
            String text = null;

            // An itemType other than 1 or 2 leaves the label null.
            switch (itemType) {
                case 1:
                    text = TextLookup.lookup("/allEquip.db", String.valueOf(ids[i]), 1);
                    break;
                case 2:
                    text = TextLookup.lookup("/allProp.db", String.valueOf(ids[i]), 1);
                    break;
            }

            item.setList(this);
            item.label = text;
            addItem(item);
        }
        selectFirst();
        linkItems();
    }

    /**
     * Uses the same layout as loadDbEntries but in a column at x 155, with labels taken from the
     * price column of each database (17 for equipment, 9 for props). Only labels are assigned to
     * these buttons.
     */
    public final void loadDbPrices(int itemType, int[] ids) {
        count = ids.length;
        visibleCount = 4;
        columnX = 155;
        startY = 52;
        rowHeight = 32;

        for (int i = 0; i < ids.length; i++) {
            ButtonItem item = new ButtonItem();
            String text = null;

            switch (itemType) {
                case 1:
                    text = TextLookup.lookup("/allEquip.db", String.valueOf(ids[i]), 17);
                    break;
                case 2:
                    text = TextLookup.lookup("/allProp.db", String.valueOf(ids[i]), 9);
                    break;
            }

            item.setList(this);
            item.label = text;
            addItem(item);
        }
        selectFirst();
        linkItems();
    }

    /**
     * icons and labels are parallel arrays. A labels array shorter than icons throws an
     * ArrayIndexOutOfBoundsException.
     */
    public final void buildOptionButtons(int[] icons, String[] labels) {
        if (buttonPicture == null)
            buttonPicture = UiResources.actorNamePicture;
        Painter painter = new Painter();
        painter.setIcon(buttonPicture);
        painter.setAltIcon(buttonPicture);

        for (int i = 0; i < icons.length; i++) {
            ButtonItem item = new ButtonItem();
            item.setCellSize(35, 13);
            item.setList(this);
            item.setPainter(painter);

            // A normal icon value v maps to idle frame v + 4 and focus frame v + 9, so 2 gives 6
            // and 11, and chosenIcon later recovers 2. Value 14 uses frame 14 for both states, so
            // activating it yields chosenIcon 5.
            if (icons[i] != 14) {
                item.setIdleFrame(icons[i] + 4);
                item.focusFrame = icons[i] + 9;
            } else {
                item.setIdleFrame(icons[i]);
                item.focusFrame = icons[i];
            }

            item.label = labels[i];
            // Buttons stack 20 pixels apart from y 80, all at x 102.
            item.setPosition(102, 80 + i * 20);
            addItem(item);
        }
        selectFirst();
        linkItems();
    }

    /**
     * Does nothing on an empty list, so the selection stays whatever it was.
     */
    public final void selectFirst() {
        if (items.size() > 0) {
            setSelected((ButtonItem) items.elementAt(0));
        }
    }

    /**
     * Any index at or beyond the last entry is clamped to the last one, and only then are the
     * static selectedIndex and the inherited focusIndex updated. A smaller index changes the
     * selection alone. A negative index makes elementAt throw.
     */
    public final void selectIndex(int index) {
        if (items.size() > 0) {
            if (index >= items.size() - 1) {
                setSelected((ButtonItem) items.elementAt(items.size() - 1));
                selectedIndex = items.size() - 1;
                focusIndex = items.size() - 1;
                return;
            }
            setSelected((ButtonItem) items.elementAt(index));
        }
    }

    /**
     * Chains the items into a straight list with no wrap: the first item has no up neighbour and
     * the last has no down neighbour. For three items, 0 goes down to 1, 1 goes up to 0 and down
     * to 2, and 2 goes up to 1. Any neighbours set earlier are overwritten.
     */
    public final void linkItems() {
        for (int i = 0; i < items.size(); i++) {
            // A single item gets neither neighbour, which also keeps the i - 2 lookup below from
            // running.
            if (items.size() == 1) {
                ((ButtonItem) items.elementAt(0)).setUpItem(null);
                ((ButtonItem) items.elementAt(0)).setDownItem(null);
            } else if (i == items.size() - 1) {
                ((ButtonItem) items.elementAt(items.size() - 1)).setUpItem((ButtonItem) items.elementAt(items.size() - 2));
                ((ButtonItem) items.elementAt(items.size() - 1)).setDownItem(null);
            } else if (i == 0) {
                ((ButtonItem) items.elementAt(0)).setUpItem(null);
                ((ButtonItem) items.elementAt(0)).setDownItem((ButtonItem) items.elementAt(i + 1));
            } else {
                ((ButtonItem) items.elementAt(i)).setNeighbors(
                        (ButtonItem) items.elementAt(i - 1),
                        (ButtonItem) items.elementAt(i + 1),
                        null, null);
            }
        }
    }

    /**
     * Safe to call without a selection; it then does nothing.
     */
    public final void activateSelected() {
        if (selected != null) {
            selected.activate();
        }
    }

    /**
     * Assumes a selection exists, because every move branch dereferences selectedBtn. Keys other
     * than the six codes tested below are ignored.
     */
    public final void handleKey(int mode, int value, int key, String param) {
        ButtonItem selectedBtn = (ButtonItem) selected;

        // For this key code every mode moves the selection downwards. The modes differ in whether
        // they wrap, scroll, or publish the newly selected id.
        if (key == 16896) {
            switch (mode) {
                case 2:
                    if (selectedBtn.getDownItem() != null) {
                        setSelected(selectedBtn.getDownItem());
                        // Rebuilds the skill panel from the main panel's current value after each
                        // move, when that panel exists.
                        if (MainGame.gameMenu.mainPanel != null) {
                            MainGame.gameMenu.buildSkillPanel(MainGame.gameMenu.mainPanel.getSelectedValue());
                        }
                    }
                    return;
                    
                case 3:
                case 4:
                    // Advances selectedIndex with its own wrap to 0, separately from the button
                    // move below, which falls back to the first item when the chain ends.
                    selectedIndex++;
                    if (selectedIndex > items.size() - 1) {
                        selectedIndex = 0;
                    }
                    if (selectedBtn.getDownItem() != null) {
                        setSelected(selectedBtn.getDownItem());
                    } else {
                        setSelected((ButtonItem) items.elementAt(0));
                    }
                    return;
                    
                case 6: case 7: case 8: case 9:
                case 15: case 30:
                    if (selectedBtn.getDownItem() != null) {
                        setSelected(selectedBtn.getDownItem());
                    }
                    return;
                    
                case 11:
                    MainGame.scrollOffset = 0;
                    if (selectedBtn.getDownItem() != null) {
                        setSelected(selectedBtn.getDownItem());
                    }
                    // Called only to refresh lastValue; the returned id is not used.
                    getSelectedValue();
                    return;
                    
                case 12: case 13: case 18: case 22: case 23: case 26:
                case 33: case 36: case 60:
                    if (selectedBtn.getDownItem() != null) {
                        setSelected(selectedBtn.getDownItem());
                    } else {
                        setSelected((ButtonItem) items.elementAt(0));
                    }
                    return;
                    
                case 14:
                    if (selectedBtn.getDownItem() != null) {
                        // scrollPos only advances when a down neighbour existed, and it is capped
                        // at maxScroll.
                        selectNext();
                        scrollPos++;
                        if (scrollPos >= maxScroll) {
                            scrollPos = maxScroll;
                        }
                    }
                    return;
                    
                case 19: case 21: case 25: case 28: case 35:
                    if (selectedBtn.getDownItem() != null) {
                        selectNext();
                    }
                    return;
                    
                case 20: case 24: case 29: case 34:
                    if (selectedBtn.getDownItem() != null) {
                        selectNext();
                        // selectedBtn still holds the button selected before the move, so its down
                        // neighbour's id is what gets published.
                        ShopScreen.selectedId = selectedBtn.getDownItem().getId();
                    }
                    return;
                    
                case 27:
                    if (selectedBtn.getDownItem() != null) {
                        selectNext();
                        MainGame.scrollOffset = 0;
                        ShopScreen.selectedId = selectedBtn.getDownItem().getId();
                    }
                    return;
                    
                case 31:
                    // Scrolling goes through the inherited scrollForward using the current
                    // toggleState, and the resulting selection id is then stored in BattleScreen.
                    scrollForward(16896, toggleState);
                    BattleScreen.selectedSkill = getSelectedValue();
                    MainGame.scrollOffset = 0;
                    return;
                    
                case 32:
                    scrollForward(16896, toggleState);
                    BattleScreen.propId = getSelectedValue();
                    MainGame.scrollOffset = 0;
                    return;
            }
            return;
        }

        // Mirror of the branch above for upward movement; the wrapping modes fall back to the last
        // item instead of the first.
        if (key == 8200) {
            switch (mode) {
                case 2:
                    if (selectedBtn.getUpItem() != null) {
                        setSelected(selectedBtn.getUpItem());
                        if (MainGame.gameMenu.mainPanel != null) {
                            MainGame.gameMenu.buildSkillPanel(MainGame.gameMenu.mainPanel.getSelectedValue());
                        }
                    }
                    return;
                    
                case 3:
                case 4:
                    // Steps selectedIndex back and wraps it to the last index below 0.
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = items.size() - 1;
                    }
                    if (selectedBtn.getUpItem() != null) {
                        setSelected(selectedBtn.getUpItem());
                    } else {
                        setSelected((ButtonItem) items.elementAt(items.size() - 1));
                    }
                    return;
                    
                case 6: case 7: case 8: case 9:
                case 15: case 30:
                    if (selectedBtn.getUpItem() != null) {
                        setSelected(selectedBtn.getUpItem());
                    }
                    return;
                    
                case 11:
                    MainGame.scrollOffset = 0;
                    if (selectedBtn.getUpItem() != null) {
                        setSelected(selectedBtn.getUpItem());
                    }
                    getSelectedValue();
                    return;
                    
                case 12: case 13: case 18: case 22: case 23: case 26:
                case 33: case 36: case 60:
                    if (selectedBtn.getUpItem() != null) {
                        setSelected(selectedBtn.getUpItem());
                    } else {
                        setSelected((ButtonItem) items.elementAt(items.size() - 1));
                    }
                    return;
                    
                case 14:
                    if (selectedBtn.getUpItem() != null) {
                        selectPrevious();
                        // Kept at or above 0 after the step back.
                        scrollPos--;
                        if (scrollPos <= 0) {
                            scrollPos = 0;
                        }
                    }
                    return;
                    
                case 19: case 21: case 25: case 28: case 35:
                    if (selectedBtn.getUpItem() != null) {
                        selectPrevious();
                    }
                    return;
                    
                case 20: case 24: case 29: case 34:
                    if (selectedBtn.getUpItem() != null) {
                        selectPrevious();
                        ShopScreen.selectedId = selectedBtn.getUpItem().getId();
                    }
                    return;
                    
                case 27:
                    if (selectedBtn.getUpItem() != null) {
                        selectPrevious();
                        MainGame.scrollOffset = 0;
                        ShopScreen.selectedId = selectedBtn.getUpItem().getId();
                    }
                    return;
                    
                case 31:
                    scrollBack(8200, toggleState);
                    BattleScreen.selectedSkill = getSelectedValue();
                    MainGame.scrollOffset = 0;
                    return;
                    
                case 32:
                    scrollBack(8200, toggleState);
                    BattleScreen.propId = getSelectedValue();
                    MainGame.scrollOffset = 0;
                    return;
            }
            return;
        }

        // Horizontal handling for this key code: mode 30 follows left neighbours, modes 11 and 33
        // reuse upward movement, and modes 31/32 flip toggleState.
        if (key == 32800) {
            switch (mode) {
                case 11:
                    MainGame.scrollOffset = 0;
                    if (selectedBtn.getUpItem() != null) {
                        setSelected(selectedBtn.getUpItem());
                    }
                    getSelectedValue();
                    return;
                    
                case 30:
                    if (selectedBtn.getLeftItem() != null) {
                        setSelected(selectedBtn.getLeftItem());
                    }
                    return;
                    
                case 31:
                    // Flips toggleState except at focus 0, where mode 31 forces it to 0. Mode 32
                    // below only skips the flip there, so with toggleState 1 at focus 0, mode 31
                    // gives 0 but mode 32 keeps 1.
                    if (focusIndex != 0) {
                        toggleState = (toggleState == 0) ? 1 : 0;
                    } else {
                        toggleState = 0;
                    }
                    scrollBack(32800, toggleState);
                    BattleScreen.selectedSkill = getSelectedValue();
                    MainGame.scrollOffset = 0;
                    return;
                    
                case 32:
                    if (focusIndex != 0) {
                        toggleState = (toggleState == 0) ? 1 : 0;
                    }
                    scrollBack(32800, toggleState);
                    BattleScreen.propId = getSelectedValue();
                    MainGame.scrollOffset = 0;
                    return;
                    
                case 33:
                    if (selectedBtn.getUpItem() != null) {
                        setSelected(selectedBtn.getUpItem());
                    } else {
                        setSelected((ButtonItem) items.elementAt(items.size() - 1));
                    }
                    return;
            }
            return;
        }

        // Counterpart of the branch above, moving forward or to the right.
        if (key == 65664) {
            switch (mode) {
                case 11:
                    MainGame.scrollOffset = 0;
                    if (selectedBtn.getDownItem() != null) {
                        setSelected(selectedBtn.getDownItem());
                    }
                    getSelectedValue();
                    return;
                    
                case 30:
                    if (selectedBtn.getRightItem() != null) {
                        setSelected(selectedBtn.getRightItem());
                    }
                    return;
                    
                case 31:
                    // The flip is skipped on the last index, so toggleState keeps its value there.
                    if (focusIndex < items.size() - 1) {
                        toggleState = (toggleState == 1) ? 0 : 1;
                    }
                    System.out.println("leftRight" + toggleState);
                    scrollForward(65664, toggleState);
                    BattleScreen.selectedSkill = getSelectedValue();
                    MainGame.scrollOffset = 0;
                    return;
                    
                case 32:
                    if (focusIndex < items.size() - 1) {
                        toggleState = (toggleState == 1) ? 0 : 1;
                    }
                    scrollForward(65664, toggleState);
                    BattleScreen.propId = getSelectedValue();
                    MainGame.scrollOffset = 0;
                    return;
                    
                case 33:
                    if (selectedBtn.getDownItem() != null) {
                        setSelected(selectedBtn.getDownItem());
                    } else {
                        setSelected((ButtonItem) items.elementAt(0));
                    }
                    return;
            }
            return;
        }

        // Either of these codes activates the current entry. A few side values are recorded first,
        // then the inherited listener, which must be non-null, receives the mode and param.
        if (key == 131136 || key == 262144) {
            if (mode == 2) {
                if (hasSkills) {
                    Painter.skillListFocused = true;
                }
            } else if (mode == 33) {
                // Turns the focus frame back into the icon value set in buildOptionButtons.
                chosenIcon = selectedBtn.focusFrame - 9;
            }

            if (mode == 20 || mode == 24 ||
                    mode == 3 || mode == 4 ||
                    mode == 14 || mode == 60) {
                // Stores the current id in lastValue for these modes so the listener can read it.
                lastValue = getSelectedValue();
            }
            listener.onCommand(mode, param);
        }
    }

    /**
     * Also caches the id in the static lastValue, which makes every call a write as well as a
     * read.
     */
    public final int getSelectedValue() {
        ButtonItem selectedBtn = (ButtonItem) selected;
        lastValue = selectedBtn.getId();
        return lastValue;
    }
}
