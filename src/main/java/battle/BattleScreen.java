/*
 * Runs one battle screen: reset builds a BattleScene and a BattleController and links both back to
 * this object, and the setters then hand the same hero vector, enemy units, item manager and skill
 * manager to them. Each frame update advances enemy and panel animations, handleInput routes keys
 * to whichever menu the current subState owns, and paint draws everything and also advances most
 * of the state machine, because timed messages and their follow-up actions run inside it. Menu
 * activations come back through onCommand, which switches the static mode and the instance
 * subState. reset must run before the setters, since they write into state and view. release tears
 * everything down and clears MainGame.battleScreen.
 */
package battle;

import java.util.Vector;
import app.text.ShopScreen;
import app.text.TextLookup;
import game.MainGame;
import game.MapCanvas;
import game.SmsPurchaseScreen;
import ui.ItemListScreen;
import widget.ButtonItem;
import widget.Callback;
import widget.MenuItem;
import widget.Painter;

/**
 * Implements Callback so that every ItemListScreen built here can report activations to onCommand.
 * The drawMode set on each menu (30 main, 31 skill, 32 item, 33 target, 34 shop, 35 price, 36
 * buyer) equals the action id that onCommand switches on, so a new menu needs a matching case
 * there.
 */
public final class BattleScreen implements Callback {
    /**
     * Top-level modes read by the switch in paint. mode is static, so any class can see or change
     * the current battle phase. MODE_ENEMY_TURN passes painting to view.update, and MODE_END
     * passes it to state.handleGameOver.
     */
    private static final int MODE_INTRO = 0;
    private static final int MODE_COMBAT = 2;
    private static final int MODE_DISPLAY = 3;
    private static final int MODE_REWARD = 5;
    private static final int MODE_ENEMY_TURN = 4;
    private static final int MODE_END = 6;

    /**
     * Sub-states that refine mode. In MODE_COMBAT, paint and handleInput use COMMAND, SKILL, ITEM,
     * ITEM_TARGET and SHOP. In MODE_DISPLAY, paint uses ATTACK, SKILL, ITEM, ITEM_TARGET and FLEE
     * to choose which action is being played out.
     */
    private static final int SUB_COMMAND = 0x0;
    private static final int SUB_ATTACK = 0x1;
    private static final int SUB_SKILL = 0x2;
    private static final int SUB_ITEM = 0x3;
    private static final int SUB_FLEE = 0x4;
    private static final int SUB_ITEM_TARGET = 0x5;
    private static final int SUB_SHOP = 0x6;
    /**
     * Hero CombatStats. setSlots puts the same Vector into state.heroes and view.heroes, so all
     * three see the same heroes. It is indexed by UiResources.actingHero throughout.
     */
    public Vector slots;
    /**
     * Enemy units that are still tracked. setEnemies appends to it, and paint and handleInput skip
     * the combat UI entirely while it is empty.
     */
    public Vector actors = new Vector();
    private ItemManager itemManager;
    private SkillManager skillManager;
    public BattleScene state;
    public BattleController view;
    /**
     * The enemy array as passed to setEnemies. The intro mode uses it to list every enemy name,
     * one per line.
     */
    public BattleUnit[] actorArray;
    private Highlight background;
    /**
     * The five command buttons built by initMenus. Activating one reaches onCommand as action 30,
     * with the button label as the name.
     */
    private ItemListScreen mainMenu;
    private ItemListScreen skillMenu;
    ItemListScreen itemMenu;
    private ItemListScreen targetMenu;
    private ItemListScreen priceMenu;
    private ItemListScreen buyerMenu;
    private ItemListScreen shopMenu;
    /**
     * Static so that BattleScene and BattleController can move the battle between phases. paint
     * reads it once per frame.
     */
    public static int mode;
    public int subState;
    /**
     * Portrait index cached by drawIcon. drawDialog reads it to choose the text layout, and 14
     * means no portrait is drawn. When the acting hero has status 3, drawIcon leaves the previous
     * value in place.
     */
    private int iconIndex;
    public static boolean paused = false;
    /**
     * Id of the skill currently described in the skill menu. onCommand sets it to the first entry
     * when the menu is built, and case 31 and the description text both read it.
     */
    public static int selectedSkill;
    /**
     * Glyph row for drawHeader. computeDamageText chooses it from the command cursor, and the
     * skill and item views keep showing the last value chosen.
     */
    private int headerRow;
    /**
     * Price of the highlighted shop item. It is parsed from the price list's activation (action
     * 35) and checked when a buyer is picked (action 36).
     */
    private int cost;
    /**
     * Kind column (4) of the highlighted skill. 0 and 1 are damage skills, and 2 uses a free-text
     * description.
     */
    private int attackType;
    public static boolean busy = false;
    /**
     * Item id whose description the item views show. initItemMenu sets it to the first item of the
     * acting hero.
     */
    public static int propId;
    /**
     * Shop sub-step: 0 browses items, 1 chooses which hero receives the item, and 2 shows the
     * purchase result until the timer fires.
     */
    private int shopStep;
    /**
     * When true, the skill view shows the errorCode message instead of the skill description. The
     * next timer expiry clears it.
     */
    private boolean confirmPending;
    /**
     * Reason a skill activation failed: 1 when the skill's column 5 equals 2, 2 when findWeapon
     * does not return 1, and 3 when the weapon mask lacks the skill's category.
     */
    private int errorCode;
    /**
     * Static flag exposed to other classes. It is not read or written in this class.
     */
    public static boolean bonusReward;
    /**
     * Set by endTurn so that the forced defeat of all enemies is only started once per battle.
     */
    public boolean finished;
    /**
     * Slot index of the hero chosen as the buyer. The shop result message uses it for the name in
     * message 15.
     */
    private int targetIndex;
    /**
     * Outcome of the last purchase: 1 means bought, 2 means the buyer lacked the item and already
     * held 10 entries, and 3 means not enough money.
     */
    private int purchaseResult;

    /**
     * Builds the command menu and fresh scene and controller objects, then gives both a
     * back-reference to this screen. Every setter below writes into state or view, so reset has to
     * come first. initMenus also needs UiResources.fightSprite to be loaded already.
     */
    public final void reset() {
        initMenus();
        state = new BattleScene();
        view = new BattleController();
        state.context = this;
        view.session = this;
    }

    /**
     * Drops images and sprite references so they can be reclaimed, then clears
     * MainGame.battleScreen. After this, state and view are null, so update and paint must not be
     * called on this object again.
     */
    public final void release() {
        background.image = null;
        // The scene is held in a local before state is nulled. Its context is this object, so the
        // loop below walks this.actors.
        BattleScene bs = state;
        BattleScene.cursorSprite = null;
        BattleScene.critSprite = null;
        BattleScene.deathSprite = null;
        for (int i = 0; i < bs.context.actors.size(); i++) {
            BattleUnit u = (BattleUnit) bs.context.actors.elementAt(i);
            u.sprite = null;
        }
        // The sprite cache is cleared both before and after skillManager.release, so the cache is
        // also empty after the skill manager has finished releasing.
        RenroNex.AnimatedSprite.clearCache();
        skillManager.release();
        RenroNex.AnimatedSprite.clearCache();
        UiResources.releaseFightPictures();
        UiResources.updateFrames();
        state = null;
        view = null;
        MainGame.battleScreen = null;
    }

    public final void setHighlight(Highlight b) {
        background = b;
    }

    /**
     * Stores the hero vector in all three places and lays out the hero panels 65 pixels apart from
     * x 52. For example, slot 0 goes at 52, slot 1 at 117 and slot 2 at 182, all at y 10.
     */
    public final void setSlots(Vector s) {
        slots = s;
        state.heroes = s;
        view.heroes = s;
        for (int i = 0; i < s.size(); i++) {
            ((CombatStats) slots.elementAt(i)).setPosition(52 + i * 65, 10);
        }

    }

    /**
     * Marks every enemy as actorState 1, which update animates through its sprite and paint draws
     * with draw. Each one is then appended to actors. actors is not cleared here, so a second call
     * adds the units again.
     */
    public final void setEnemies(BattleUnit[] a) {
        actorArray = a;
        state.units = a;
        for (int i = 0; i < actorArray.length; i++) {
            actorArray[i].actorState = 1;
            actors.addElement(actorArray[i]);
        }
    }

    /**
     * Also copied into the scene, which consumes and adds items during item use and drops.
     */
    public final void setItemManager(ItemManager s) {
        itemManager = s;
        state.itemManager = itemManager;
    }

    /**
     * The scene and the controller both keep this manager. release later calls its release method.
     */
    public final void setSkillManager(SkillManager r) {
        skillManager = r;
        state.skillManager = skillManager;
        view.skillManager = skillManager;
    }

    /**
     * Target-selection input, active only while the scene is at setupStep 1. Either confirm key
     * advances to setupStep 2, records the command type k (0 for attack and 1 for skill in paint's
     * display branch), and sets nextState 1 so paint starts drawing the effect. prepareCommand
     * then runs. The left and right keys move state.selected without clamping here, and they are
     * ignored when targetMode is 1.
     */
    public final void handleTargetKeys(int k) {
        if (state.setupStep == 1) {
            if (RenroNex.GameCanvas.isKeyPressed(131072) || RenroNex.GameCanvas.isKeyPressed(64)) {
                state.setupStep = 2;
                state.commandType = k;
                state.nextState = 0x1;
                state.prepareCommand();
            }
            // Movement is checked after confirmation, so a direction pressed on the confirming
            // frame still changes state.selected.
            if (BattleScene.targetMode != 1) {
                if ((RenroNex.GameCanvas.isKeyPressed(32)) || (RenroNex.GameCanvas.isKeyPressed(32768))) {
                    state.selected--;
                }
                if (RenroNex.GameCanvas.isKeyPressed(128) || (RenroNex.GameCanvas.isKeyPressed(65536))) {
                    state.selected++;
                }
            }
        }
    }

    /**
     * Per-frame animation step. It advances the background, then each enemy according to its
     * actorState, then the wobble of each hero panel. Units in states 0 and 3 are neither updated
     * nor drawn here.
     */
    public final void update() {
        background.animate();
        for (int i = 0; i < actors.size(); i++) {
            final BattleUnit u = (BattleUnit) actors.elementAt(i);
            switch (u.actorState) {
                case 1:
                    u.sprite.update();
                    break;
                case 2:
                    u.update();
                    break;
                // State 4 is the hit reaction. Frames 1 and 2 set one border colour and frame 3
                // onwards sets another. Past frame 1, the background shakes and highlights. The
                // unit is marked done once frame + 1 reaches its limit; for example, a limit of 5
                // means done at frame 4.
                case 4:
                    u.sprite.update();
                    if (u.sprite.getFrame() >= 1 && u.sprite.getFrame() < 3) {
                        Highlight.borderColor = -65536;
                    } else if (u.sprite.getFrame() >= 3) {
                        Highlight.borderColor = -1;
                    }
                    if (u.sprite.getFrame() > 1) {
                        Highlight.shaking = true;
                        Highlight.highlighted = true;
                    }
                    if (u.sprite.getFrame() + 1 >= u.limit) {
                        u.done = true;
                    }
                    break;
                // State 6 is the death animation. Once frame + 1 reaches the limit, single-target
                // mode waits for tick to exceed 1 (the first end frame makes tick 1, the second
                // makes it 2), then switches the unit to state 3 and resets tick. All-target mode
                // switches on the first end frame.
                case 6:
                    u.sprite.update();
                    if (u.sprite.getFrame() + 1 >= u.limit) {
                        switch (BattleScene.targetMode) {
                            case 0:
                                u.tick++;
                                if (u.tick > 1) {
                                    u.actorState = 3;
                                    u.tick = 0;
                                }
                                break;
                            case 1:
                                u.actorState = 3;
                                break;

                        }
                    }
                    break;
            }
        }
        // Hero panels are updated after the enemies, on every frame, in every mode.
        for (int i = 0; i < slots.size(); i++) {
            ((CombatStats) slots.elementAt(i)).updateWobble();
        }
    }

    /**
     * Draws the frame and also drives the battle. Timed messages, reward steps and item
     * application all run here, so paint has to be called once per frame for the battle to
     * progress. The common layers are drawn first: background, bottom panel, acting-hero marker,
     * hero stats and status icons, and enemies. Then the mode-specific part is drawn, and finally
     * the map timer if it is on.
     */
    public final void paint(RenroNex.ScreenGraphics g) {
        background.paint(g);
        // The bottom panel starts at x -1 and is screen width + 2 wide, so its side borders fall
        // just outside the screen. It is 72 pixels tall, with its top at screenHeight - 71.
        UiResources.fillColorRect(g, -13168380, -1, MainGame.screenHeight - 71, MainGame.screenWidth + 2, 72);
        UiResources.drawFrame2(g, -1, MainGame.screenHeight - 71,
                MainGame.screenWidth + 2, 72);
        // The selection frame is drawn only while a hero is still to act (currentIndex <
        // slots.size()), the acting hero does not have status 3, a hero has been chosen, and mode
        // is COMBAT or DISPLAY.
        if (BattleScene.currentIndex < slots.size()) {
            if (((CombatStats) slots.elementAt(UiResources.actingHero)).getStatus() != 3) {
                if (UiResources.actingHeroChosen && (mode == MODE_DISPLAY || mode == MODE_COMBAT)) {
                    g.drawImage(UiResources.selectFramePicture, ((CombatStats) slots.elementAt(UiResources.actingHero)).getX() - 14,
                            ((CombatStats) slots.elementAt(UiResources.actingHero)).getY() - 3, 20);
                }
            }
        }
        for (int i = 0; i < slots.size(); i++) {
            ((CombatStats) slots.elementAt(i)).draw(g);
        }
        for (int i = 0; i < slots.size(); i++) {
            // Health and energy numbers are placed at 55 + i * 66, which is a slightly different
            // step from the panel layout in setSlots. Slot 2, for example, draws its numbers at x
            // 187.
            UiResources.drawNumberString(g, UiResources.numberDigits2, String.valueOf(((CombatStats) slots.elementAt(i)).getHealth()), 55 + i * 66, 30, 7, 9);
            UiResources.drawNumberString(g, UiResources.numberDigits2, String.valueOf(((CombatStats) slots.elementAt(i)).getEnergy()), 55 + i * 66, 42, 7, 9);
        }
        // A hero with status 3 shows only icon 4. Any other hero shows up to four ailment icons
        // spaced 17 pixels apart from 33 + i * 69, so slot 1 uses x 102, 119, 136 and 153.
        for (int i = 0; i < slots.size(); i++) {
            if (((CombatStats) slots.elementAt(i)).getStatus() == 3) {
                UiResources.drawTackIcon(g, 60 + i * 69, 55, 4);
            } else {
                if (((CombatStats) slots.elementAt(i)).getSilence() != 0) {
                    UiResources.drawTackIcon(g, 33 + i * 69, 55, 0);
                }
                if (((CombatStats) slots.elementAt(i)).getPoison() != 0) {
                    UiResources.drawTackIcon(g, 50 + i * 69, 55, 1);
                }
                if (((CombatStats) slots.elementAt(i)).getBlind() != 0) {
                    UiResources.drawTackIcon(g, 67 + i * 69, 55, 2);
                }
                if (((CombatStats) slots.elementAt(i)).getSleep() != 0) {
                    UiResources.drawTackIcon(g, 84 + i * 69, 55, 3);
                }
            }
        }
        // Enemy drawing follows actorState: 1 and 4 use draw, 2 uses drawBob, and 6 uses
        // drawStatic. Status icons appear only for states 1 and 2, so dying or hit-flashing
        // enemies show none.
        if (actors.size() != 0) {
            for (int i = 0; i < actors.size(); i++) {
                BattleUnit u = (BattleUnit) actors.elementAt(i);
                switch (u.actorState) {
                    case 1:
                    case 4:
                        u.draw(g);
                        break;
                    case 2:
                        u.drawBob(g);
                        break;
                    case 6:
                        u.drawStatic(g);
                        break;
                }
                if (((BattleUnit) actors.elementAt(i)).actorState == 1 || ((BattleUnit) actors.elementAt(i)).actorState == 2) {
                    ((BattleUnit) actors.elementAt(i)).drawStatusIcons(g);
                }
            }
        }
        switch (mode) {
            // Lists every enemy from actorArray with a fixed prefix, one per font line, starting
            // at the default message position.
            case MODE_INTRO:
                g.setColor(-1);
                for (int i = 0; i < actorArray.length; i++) {
                    g.drawString("出现" + actorArray[i].getName(), UiResources.defaultMessageX, UiResources.defaultMessageY + i * MainGame.fontHeight, 0);
                }
                break;
            case MODE_COMBAT:
                // The command UI is hidden while busy is set, once no enemies remain, or once
                // every hero has acted in this round.
                if (!busy) {
                    if (actors.size() != 0) {
                        if (BattleScene.currentIndex < slots.size()) {
                            // A silenced acting hero skips to the branch at the end of this block,
                            // which shows a notice and passes the turn to the next hero.
                            if (((CombatStats) slots.elementAt(UiResources.actingHero)).getSilence() == 0) {
                                switch (subState) {
                                    case SUB_COMMAND:
                                        // While noticeState is 1 and the acting hero's health is
                                        // below 1000, a scripted line replaces the command menu.
                                        // handleInput then waits for a confirm key to move
                                        // noticeState to 2.
                                        if (MainGame.noticeState == 1) {
                                            if (((CombatStats) slots.elementAt(UiResources.actingHero)).getHealth() < 1000) {
                                                UiResources.drawWrappedText(g, "无象：这样下去不行，看我的圣魔绝学！", UiResources.messageWidth, UiResources.messageX, UiResources.messageY);
                                            } else {
                                                computeDamageText(g);
                                            }
                                        } else {
                                            computeDamageText(g);
                                        }
                                        break;
                                    case SUB_SKILL:
                                        // A sleeping hero cannot open skills. Message 40 shows for
                                        // 8 timer ticks, and then the view returns to the command
                                        // menu.
                                        if (((CombatStats) slots.elementAt(UiResources.actingHero)).getSleep() == 0) {
                                            drawIcon(g);
                                            drawHeader(g, headerRow);
                                            skillMenu.drawAll(g);
                                            String skillEffect = null;
                                            // The description is rebuilt on every frame from
                                            // /allSkill.db: column 4 gives the kind and column 5
                                            // the target type. For a kind-0 skill with rate 150,
                                            // cost 12 and proficiency 3, the text joins the target
                                            // label, "150%", the physical-damage label, the cost
                                            // 12 and the proficiency 3.
                                            if (!confirmPending) {
                                                if (skillMenu.items.size() > 0) {
                                                    SkillInfo[] skillInfoList = SkillManager.getSkillArray(UiResources.actingHero);
                                                    String kindStr = TextLookup.lookup("/allSkill.db", String.valueOf(selectedSkill), 4);
                                                    String targetTypeStr = TextLookup.lookup("/allSkill.db", String.valueOf(selectedSkill), 5);
                                                    String targetTypeName = null;
                                                    if (Integer.parseInt(targetTypeStr) == 0) {
                                                        targetTypeName = "单体攻击";
                                                    } else if (Integer.parseInt(targetTypeStr) == 1) {
                                                        targetTypeName = "全体攻击";
                                                    }
                                                    attackType = Integer.parseInt(kindStr);
                                                    // findSkillIndex returns 0 when the id is not in the
                                                    // hero's skill array, so the first skill's numbers
                                                    // would then be shown.
                                                    int skillIndex = findSkillIndex(selectedSkill);
                                                    // Because this is written during paint, the scene's
                                                    // damageType always reflects the highlighted skill's
                                                    // kind while the skill menu is open.
                                                    state.damageType = attackType;
                                                    switch (attackType) {
                                                        case 0:
                                                        case 1: {
                                                            int mpCost = skillInfoList[skillIndex].getMpCost();
                                                            int rate;
                                                            String damageUnit;
                                                            if (attackType == 0) {
                                                                rate = skillInfoList[skillIndex].getPhysicalRate();
                                                                damageUnit = "物攻伤害";
                                                            } else {
                                                                rate = skillInfoList[skillIndex].getMartialRate();
                                                                damageUnit = "武功伤害";
                                                            }
                                                            int proficiency = skillInfoList[skillIndex].getProficiency();
                                                            skillEffect = targetTypeName + "," + rate + "%" + damageUnit + ",消耗Mp" + mpCost + "，当前熟练度" + proficiency;
                                                            break;
                                                        }
                                                        // Kind 2 skills take their whole description from
                                                        // column 16 of the skill table rather than from
                                                        // computed numbers.
                                                        case 0x2:
                                                            skillEffect = TextLookup.lookup("/allSkill.db", String.valueOf(selectedSkill), 16);
                                                            break;
                                                    }
                                                    drawDialog(g, skillEffect);
                                                }
                                            } else {
                                                // This tick / setThreshold / checkAndReset pattern
                                                // recurs throughout: the message shows each frame
                                                // until the timer reaches the threshold, then the
                                                // else branch runs once. The same
                                                // UiResources.waitTimer drives every timed message
                                                // in this class.
                                                UiResources.waitTimer.tick();
                                                UiResources.waitTimer.setThreshold(8);
                                                if (!UiResources.waitTimer.checkAndReset()) {
                                                    switch (errorCode) {
                                                        case 0x1:
                                                            skillEffect = "被动技能不可使用";
                                                            break;
                                                        case 0x2:
                                                            skillEffect = "没有装备武器";
                                                            break;
                                                        case 0x3:
                                                            skillEffect = "武器与技能不兼容";
                                                            break;
                                                    }
                                                    drawDialog(g, skillEffect);
                                                } else {
                                                    // Clearing confirmPending brings the skill
                                                    // description back. Resetting scrollOffset makes the
                                                    // scrolling text start over.
                                                    confirmPending = false;
                                                    MainGame.scrollOffset = 0;
                                                }
                                            }
                                        } else {
                                            UiResources.waitTimer.tick();
                                            UiResources.waitTimer.setThreshold(8);
                                            if (!UiResources.waitTimer.checkAndReset()) {
                                                UiResources.showMessage(g, 40, ((CombatStats) slots.elementAt(UiResources.actingHero)).getName(), null, 0);
                                            } else {
                                                subState = SUB_COMMAND;
                                            }
                                        }
                                        break;
                                    case SUB_ITEM:
                                        // With no items, message 75 shows for 4 ticks and the view
                                        // then returns to the command menu. handleInput still
                                        // passes keys to the empty itemMenu during that time.
                                        if (itemMenu.items.size() > 0) {
                                            drawIcon(g);
                                            drawHeader(g, headerRow);
                                            itemMenu.drawAll(g);
                                            // The description is column 8 of /allProp.db for
                                            // propId.
                                            drawDialog(g, TextLookup.lookup("/allProp.db", String.valueOf(propId), 8));
                                        } else {
                                            UiResources.waitTimer.tick();
                                            UiResources.waitTimer.setThreshold(4);
                                            if (!UiResources.waitTimer.checkAndReset()) {
                                                UiResources.showMessage(g, 75, ((CombatStats) slots.elementAt(UiResources.actingHero)).getName(), null, 0);
                                            } else {
                                                subState = SUB_COMMAND;
                                            }
                                        }
                                        break;
                                    case SUB_ITEM_TARGET:
                                        drawIcon(g);
                                        drawHeader(g, headerRow);
                                        targetMenu.drawAll(g);
                                        drawDialog(g, TextLookup.lookup("/allProp.db", String.valueOf(propId), 8));
                                        break;
                                    case SUB_SHOP:
                                        // Step 0 draws the shop with its hint, step 1 adds the
                                        // buyer list in a small box, and step 2 shows the purchase
                                        // result.
                                        switch (shopStep) {
                                            case 0:
                                                drawShop(g);
                                                MainGame.drawScrollText(g, 0xFFFFFFFF, "你可以选择你想要购买的道具", 35, MainGame.screenHeight, 170, 205, MainGame.screenHeight);
                                                break;
                                            case 1:
                                                drawShop(g);
                                                UiResources.fillColorRect(g, -10609920, 81, 68, 78, 80);
                                                UiResources.frame3.draw(g, 81, 68, 78, 80);
                                                buyerMenu.drawAll(g);
                                                MainGame.drawScrollText(g, 0xFFFFFFFF, "你可以选择对列中的队友", 35, MainGame.screenHeight, 170, 205, MainGame.screenHeight);
                                                break;
                                            case 2:
                                                drawShop(g);
                                                UiResources.waitTimer.tick();
                                                UiResources.waitTimer.setThreshold(4);
                                                // The message position is moved to the bottom-left
                                                // here. It is not put back when the shop step ends.
                                                UiResources.messageX = 40;
                                                UiResources.messageY = MainGame.screenHeight - MainGame.fontHeight;
                                                if (!UiResources.waitTimer.checkAndReset()) {
                                                    // The message shown depends on purchaseResult from
                                                    // action 36. Result 2 names the hero at targetIndex.
                                                    switch (purchaseResult) {
                                                        case 1:
                                                            UiResources.showMessage(g, 25, null, null, 0);
                                                            break;
                                                        case 2:
                                                            UiResources.showMessage(g, 15, ((CombatStats) slots.elementAt(targetIndex)).getName(), null, 0);
                                                            break;
                                                        case 3:
                                                            UiResources.showMessage(g, 26, null, null, 0);
                                                            break;
                                                    }
                                                } else {
                                                    // After the result times out, browsing resumes at
                                                    // step 0. purchaseResult keeps its value until the
                                                    // next purchase overwrites it.
                                                    MainGame.scrollOffset = 0;
                                                    shopStep = 0;
                                                }
                                                break;
                                        }
                                        break;
                                }
                            } else {
                                // A silenced hero sees message 37 for 6 ticks, then the hero's
                                // counter is incremented. When the counter reaches exactly 1,
                                // silence and the counter are cleared, so a counter starting at 0
                                // ends the silence after this one skipped turn.
                                UiResources.waitTimer.tick();
                                UiResources.waitTimer.setThreshold(6);
                                if (!UiResources.waitTimer.checkAndReset()) {
                                    UiResources.showMessage(g, 37, ((CombatStats) slots.elementAt(UiResources.actingHero)).getName(), null, 0);
                                } else {
                                    ((CombatStats) slots.elementAt(UiResources.actingHero)).incrementCounter(1);
                                    if (((CombatStats) slots.elementAt(UiResources.actingHero)).getCounter() == 1) {
                                        ((CombatStats) slots.elementAt(UiResources.actingHero)).setSilence(0);
                                        ((CombatStats) slots.elementAt(UiResources.actingHero)).resetCounter(0);
                                    }
                                    // The turn passes to the next slot, wrapping to 0. With three
                                    // heroes, hero 2 is followed by hero 0.
                                    UiResources.actingHero++;
                                    if (UiResources.actingHero > slots.size() - 1) {
                                        UiResources.actingHero = 0;
                                    }
                                }

                            }
                        }
                    }
                }
                break;
            case MODE_DISPLAY:
                // Plays out a chosen action. Attacks and skills are driven by the scene's
                // nextState, items by the timer below, and fleeing by the scene's handleRetreat.
                if (actors.size() != 0) {
                    switch (subState) {
                        case SUB_ATTACK:
                        case SUB_SKILL: {
                            final BattleScene bs = state;
                            // The scene advances nextState through its methods in order: 0 target
                            // selection, 1 effect animation, 2 hit or miss, 3 damage numbers, 4
                            // applying effects, 5 defeat, 6 status update, 7 next turn. This
                            // switch only calls the method for the current step.
                            switch (bs.nextState) {
                                case 0x0:
                                    bs.drawTargetSelection(g);
                                    break;
                                case 0x1:
                                    bs.renderPrompt(g);
                                    switch (bs.commandType) {
                                        case 0:
                                            bs.drawAttackEffect(g);
                                            break;
                                        case 1:
                                            // The skill effect is drawn only while the acting
                                            // hero's energy covers the scene's skillCost.
                                            // Otherwise this step draws nothing beyond the prompt.
                                            if (((CombatStats) bs.heroes.elementAt(UiResources.actingHero)).getEnergy() >= bs.skillCost) {
                                                bs.drawSkillEffect(g);
                                            }
                                            break;
                                    }
                                    break;
                                case 0x2:
                                    bs.renderPrompt(g);
                                    switch (BattleScene.targetMode) {
                                        case 0:
                                            bs.drawMiss(g);
                                            break;
                                        case 1:
                                            bs.markTargetsHit();
                                            break;
                                    }
                                    // Step 2 advances to the damage step only once
                                    // BattleUnit.bobDone is set.
                                    if (BattleUnit.bobDone) {
                                        bs.nextState = 3;
                                    }
                                    break;
                                case 0x3:
                                    // The prompt is left out when the attack targets all enemies
                                    // and exactly three are on screen.
                                    if (!(BattleScene.targetMode == 1 && bs.context.actors.size() == 3)) {
                                        bs.renderPrompt(g);
                                    }
                                    bs.drawDamage(g);
                                    break;
                                case 0x4:
                                    bs.applyEffects();
                                    break;
                                case 0x5:
                                    bs.drawDefeated(g);
                                    break;
                                case 0x6:
                                    bs.updateStatus(g);
                                    break;
                                case 0x7:
                                    bs.nextTurn();
                                    break;
                            }
                            break;
                        }
                        case SUB_ITEM:
                        // Shows what the item does for 4 ticks, then applies it. Ranks 0 and 1
                        // draw the use action, rank 3 shows message 8, and rank 2 shows nothing.
                        // The message area is narrowed to x 84 and width 136 so it does not cover
                        // the portrait.
                        case SUB_ITEM_TARGET: {
                            drawIcon(g);
                            drawHeader(g, headerRow);
                            BattleScene bs = state;
                            UiResources.waitTimer.tick();
                            UiResources.waitTimer.setThreshold(4);
                            if (!UiResources.waitTimer.checkAndReset()) {
                                UiResources.messageX = 84;
                                UiResources.messageY = UiResources.defaultMessageY;
                                UiResources.messageWidth = 136;
                                switch (bs.itemRank) {
                                    case 0:
                                    case 1:
                                        BattleScene.drawUseAction(g, bs.itemType, bs.itemTarget, bs.itemIndex, bs.damageType, UiResources.actingHero);
                                        break;
                                    case 3:
                                        UiResources.showMessage(g, 8, null, null, 0);
                                        break;
                                }
                            } else {
                                // Ranks 0 to 2 are applied through the scene. A pendingItemEffect
                                // of 30 or more counts as a successful use and consumes one item.
                                // A lower value leaves the item and returns to the item list with
                                // its focus reset to the top.
                                switch (bs.itemRank) {
                                    case 0:
                                    case 1:
                                    case 2:
                                        BattleScene.applyItemUse(bs.itemType, bs.itemTarget, bs.itemIndex, bs.damageType, UiResources.actingHero);
                                        UiResources.messageWidth = 200;
                                        UiResources.messageX = UiResources.defaultMessageX;
                                        if (BattleScene.pendingItemEffect >= 30) {
                                            int itemIndex = bs.itemIndex;
                                            // The array is fetched before decrementItem, so the
                                            // range check reads the entry as it was before the
                                            // count changed.
                                            ItemInfo[] items = ItemManager.getItemsOf(UiResources.actingHero);
                                            ItemManager.decrementItem(UiResources.actingHero, itemIndex);
                                            // A range-1 item ends the hero's turn: currentIndex
                                            // and actingHero advance, and actingHero wraps to 0.
                                            // The item list is rebuilt for the next hero. Any
                                            // other range rebuilds the menus and keeps the same
                                            // hero.
                                            if (items[itemIndex].getRange() == 1) {
                                                BattleScene.currentIndex++;
                                                UiResources.actingHero++;
                                                if (UiResources.actingHero > bs.heroes.size() - 1) {
                                                    UiResources.actingHero = 0;
                                                }
                                                bs.context.initItemMenu();
                                                bs.context.subState = SUB_COMMAND;
                                            } else {
                                                bs.context.initMenus();
                                                bs.context.subState = SUB_COMMAND;
                                            }
                                            mode = MODE_COMBAT;
                                        } else {
                                            bs.context.itemMenu.focusIndex = 0;
                                            bs.context.itemMenu.scrollStart = 0;
                                            bs.context.initItemMenu();
                                            mode = MODE_COMBAT;
                                            bs.context.subState = SUB_ITEM;
                                        }
                                        break;
                                    // A rank-3 item is never applied. After its message, the item
                                    // list is rebuilt and shown again.
                                    case 3:
                                        bs.context.initItemMenu();
                                        mode = MODE_COMBAT;
                                        bs.context.subState = SUB_ITEM;
                                        break;
                                }
                                // These are cleared after every item outcome, so the next use
                                // starts with no pending effect.
                                ItemListScreen.toggleState = 0;
                                BattleScene.pendingItemEffect = 0;
                            }
                            break;
                        }
                        case SUB_FLEE:
                            state.handleRetreat(g);
                            break;
                    }
                }
                break;
            // Reward and exit phase. noticeState and targetMode are cleared on every frame here,
            // so a forced all-enemy defeat does not carry into the next battle.
            case MODE_REWARD: {
                BattleScene bs = state;
                MainGame.noticeState = 0;
                BattleScene.targetMode = 0;
                if (MainGame.fightEndFlag == 0) {
                    // resultStep runs in order: 0 announces victory and collects rewards, 1
                    // applies pending costs and counts skill-ups, 2 shows and grants experience
                    // and gold, 3 and 4 handle level-ups, 5 rolls a drop, and 6 resets the scene.
                    switch (bs.resultStep) {
                        case 0x0:
                            UiResources.waitTimer.tick();
                            UiResources.waitTimer.setThreshold(4);
                            if (!UiResources.waitTimer.checkAndReset()) {
                                UiResources.showMessage(g, 42, null, null, 0);
                            } else {
                                bs.collectRewards();
                                bs.resultStep = 0x1;
                            }
                            break;
                        case 0x1:
                            // Step 1 runs for a single frame and moves straight on to step 2.
                            bs.applyPendingCost();
                            bs.skillUpPending = bs.countSkillUps();
                            bs.resultStep = 0x2;
                            break;
                        case 0x2:
                            UiResources.waitTimer.tick();
                            UiResources.waitTimer.setThreshold(4);
                            if (!UiResources.waitTimer.checkAndReset()) {
                                // The experience message appears only while not every hero is at
                                // maximum level, and only under the same three level-band
                                // conditions that gate distributeExp below. The gold message is
                                // shown in every case.
                                if (!bs.allHeroesMaxLevel()) {
                                    if (!bs.anyHeroAtLeast(CombatStats.baseSpacing)) {
                                        UiResources.showMessage(g, 44, null, null, bs.totalExp);
                                    }
                                    if (!bs.anyHeroAtLeast(CombatStats.baseOffset) && bs.anyHeroAtLeast(CombatStats.baseSpacing) && CombatStats.firstCapUnlocked()) {
                                        UiResources.showMessage(g, 44, null, null, bs.totalExp);
                                    }
                                    if (bs.anyHeroAtLeast(CombatStats.baseOffset) && CombatStats.secondCapUnlocked()) {
                                        UiResources.showMessage(g, 44, null, null, bs.totalExp);
                                    }
                                }
                                UiResources.showMessage(g, 43, null, null, bs.totalGold);
                            } else {
                                // Experience is distributed when no hero has reached baseSpacing,
                                // when a hero has passed baseSpacing but none baseOffset and the
                                // first cap is unlocked, or when a hero has reached baseOffset and
                                // the second cap is unlocked. Each check is evaluated after any
                                // earlier distributeExp call.
                                if (!bs.anyHeroAtLeast(CombatStats.baseSpacing)) {
                                    bs.distributeExp();
                                }
                                if (!bs.anyHeroAtLeast(CombatStats.baseOffset) && bs.anyHeroAtLeast(CombatStats.baseSpacing) && CombatStats.firstCapUnlocked()) {
                                    bs.distributeExp();
                                }
                                if (bs.anyHeroAtLeast(CombatStats.baseOffset) && CombatStats.secondCapUnlocked()) {
                                    bs.distributeExp();
                                }
                                // Gold is added regardless of the level bands. currentIndex is
                                // reset to 0 before the level-up step runs.
                                CombatStats.addMoney(bs.totalGold);
                                BattleScene.currentIndex = 0;
                                bs.resultStep = 0x3;
                            }
                            break;
                        case 0x3:
                            bs.updateLevelUp(g);
                            break;
                        case 0x4:
                            bs.updateSkillLevelUp(g);
                            break;
                        case 0x5:
                            // Drops are rolled only when the battle gave gold. Every branch either
                            // sets dropFound or jumps to step 6, so the roll happens on one frame
                            // only.
                            if (bs.totalGold != 0) {
                                if (!bs.dropFound) {
                                    bs.dropRoll = RenroNex.GameUtils.randomInt(0, 99);
                                    // With mapMessage 1, a roll under 60 picks an item id from 19
                                    // to 23. If that id is already owned, the next id is tried,
                                    // with 23 wrapping to 19. If that one is owned too, there is
                                    // no drop, and a full bag also gives no drop.
                                    if (MainGame.mapMessage == 1) {
                                        if (MainGame.isPropFull()) {
                                            bs.resultStep = 0x6;
                                        } else {
                                            if (bs.dropRoll < 60) {
                                                int itemId = RenroNex.GameUtils.randomInt(19, 23);
                                                if (MainGame.hasProp(itemId)) {
                                                    itemId++;
                                                    if (itemId > 23) {
                                                        itemId = 19;
                                                    }
                                                    if (MainGame.hasProp(itemId)) {
                                                        bs.resultStep = 0x6;
                                                    } else {
                                                        bs.itemManager.addItem(itemId);
                                                        bs.dropName = TextLookup.lookup("/allProp.db", String.valueOf(itemId), 1);
                                                        bs.dropFound = true;
                                                    }
                                                } else {
                                                    bs.itemManager.addItem(itemId);
                                                    bs.dropName = TextLookup.lookup("/allProp.db", String.valueOf(itemId), 1);
                                                    bs.dropFound = true;
                                                }
                                            } else {
                                                bs.resultStep = 0x6;
                                            }
                                        }
                                    } else if (MainGame.mapMessage == 2) {
                                        if (bs.dropRoll < 70) {
                                            CombatStats.addGems(4);
                                            bs.dropFound = true;
                                        } else {
                                            bs.resultStep = 0x6;
                                        }
                                    } else {
                                        if (bs.dropRoll < 30) {
                                            CombatStats.addGems(4);
                                            bs.dropFound = true;
                                        } else {
                                            bs.resultStep = 0x6;
                                        }
                                    }
                                } else {
                                    UiResources.waitTimer.tick();
                                    UiResources.waitTimer.setThreshold(4);
                                    if (!UiResources.waitTimer.checkAndReset()) {
                                        if (MainGame.mapMessage == 1) {
                                            UiResources.showMessage(g, 47, bs.dropName, null, 0);
                                        } else {
                                            UiResources.showMessage(g, 48, null, null, 4);
                                        }
                                    } else {
                                        // Once all five ids from 19 to 23 are owned, mapMessage
                                        // becomes 0, so later drops use the gem branch with the
                                        // under-30 roll.
                                        if (MainGame.mapMessage == 1 && MainGame.hasProp(19)) {
                                            if (MainGame.hasProp(20)) {
                                                if (MainGame.hasProp(21)) {
                                                    if (MainGame.hasProp(22)) {
                                                        if (MainGame.hasProp(23)) {
                                                            MainGame.mapMessage = 0;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        bs.resultStep = 0x6;
                                    }
                                }
                            } else {
                                bs.resultStep = 0x6;
                            }
                            break;
                        case 0x6:
                            bs.resetAfterBattleFinal();
                            break;
                    }
                } else if (MainGame.fightEndFlag == 1) {
                    MainGame.noEscape = 0;
                    BattleController.enemiesCannotFlee = false;
                    BattleScene.currentIndex = 0;
                    UiResources.messageX = UiResources.defaultMessageX;
                    UiResources.messageY = UiResources.defaultMessageY;
                    if (MainGame.previousMusic != null) {
                        MainGame.playMusic(MainGame.previousMusic);
                    }
                    MainGame.fightEndFlag = 0;
                    RenroNex.GameCanvas.setCustomFlags(2);
                    paused = false;
                    MainGame.currentScript.setRunning(true);
                    bs.context.release();
                }
                break;
            }
            // Enemy turns are drawn and advanced entirely by the controller.
            case MODE_ENEMY_TURN:
                view.update(g);
                break;
            case MODE_END:
                state.handleGameOver(g);
                break;
        }
        if (MainGame.mapTimerOn) {
            MainGame.mapView.drawTimer(g, MainGame.mapTimeLimit, 0, 58, 80, 28, 5, 63);
        }
    }

    /**
     * Draws the acting hero's portrait at the bottom-left unless the hero has status 3. The x is 8
     * plus half the image width, so a 60-pixel-wide image is placed at x 38. iconIndex 14 draws
     * nothing and tells drawDialog to use the wide text layout.
     */
    private void drawIcon(RenroNex.ScreenGraphics g) {
        if (((CombatStats) slots.elementAt(UiResources.actingHero)).getStatus() != 3) {
            iconIndex = ((CombatStats) slots.elementAt(UiResources.actingHero)).getIconIndex();
            if (iconIndex != 14) {
                g.drawImage(UiResources.levelPictures[iconIndex], 8 + UiResources.levelPictures[iconIndex].getWidth() / 2, MainGame.screenHeight - 2, 33);
            }
        }
    }

    /**
     * Builds the five command buttons in the order attack, ultimate, shop, skill, item, each with
     * its own frame of the shared focus sprite. The first button is selected. Position 1 in this
     * order is the button that handleInput forces when noticeState is 2.
     */
    public final void initMenus() {
        mainMenu = new ItemListScreen();
        Painter painter = new Painter();
        Painter.focusSprite = UiResources.fightSprite;
        ButtonItem b1 = new ButtonItem();
        b1.setList(mainMenu);
        b1.setPainter(painter);
        b1.useFocusSprite(true);
        b1.spriteFrame = 0;
        b1.label = "攻";
        mainMenu.addItem(b1);
        ButtonItem b4 = new ButtonItem();
        b4.setList(mainMenu);
        b4.setPainter(painter);
        b4.useFocusSprite(true);
        b4.spriteFrame = 4;
        b4.label = "究";
        mainMenu.addItem(b4);
        ButtonItem b7 = new ButtonItem();
        b7.setList(mainMenu);
        b7.setPainter(painter);
        b7.useFocusSprite(true);
        b7.spriteFrame = 2;
        b7.label = "商";
        mainMenu.addItem(b7);
        ButtonItem b10 = new ButtonItem();
        b10.setList(mainMenu);
        b10.setPainter(painter);
        b10.useFocusSprite(true);
        b10.spriteFrame = 1;
        b10.label = "技";
        mainMenu.addItem(b10);
        ButtonItem b13 = new ButtonItem();
        b13.setList(mainMenu);
        b13.setPainter(painter);
        b13.useFocusSprite(true);
        b13.spriteFrame = 3;
        b13.label = "物";
        mainMenu.addItem(b13);
        b1.setNeighbors(b7, b4, b10, b13);
        b4.setNeighbors(b1, b7, b10, b13);
        b7.setNeighbors(b4, b1, b10, b13);
        b10.setNeighbors(b1, b7, b13, b4);
        b13.setNeighbors(b1, b7, b4, b10);
        mainMenu.selectFirst();
        mainMenu.drawMode = 30;
        mainMenu.setListener(this);
    }

    /**
     * Builds the acting hero's item list as a two-column grid, with each label made of the name,
     * "X" and the count. With fontHeight 16 and charWidth 12, entry 3 sits at row 3 / 2 = 1 and in
     * the right column, so it is placed at (88 + 60, 258 + 16) = (148, 274). propId is then set to
     * the first entry's id.
     */
    public final void initItemMenu() {
        MainGame.scrollOffset = 0;
        itemMenu = new ItemListScreen();
        // maxItems is static, so this also sets the visible count for any other list that reads
        // it.
        ItemListScreen.maxItems = 6;
        int heroIndex = UiResources.actingHero;
        itemMenu.labels = ItemManager.getNames(heroIndex);
        itemMenu.count = itemMenu.labels.length;
        itemMenu.visibleCount = ItemListScreen.maxItems;
        int[] offsetX = new int[itemMenu.labels.length];
        int[] offsetY = new int[itemMenu.labels.length];
        for (int i = 0; i < itemMenu.labels.length; i++) {
            ButtonItem b1 = new ButtonItem();
            b1.setList(itemMenu);
            String label = itemMenu.labels[i] + "X" + ItemManager.getItemsOf(heroIndex)[i].getCount();
            b1.label = label;
            // Entries 0 and 1 share the first row. From entry 2 onward, the row is i / 2 font
            // lines down.
            if (i > 1) {
                offsetY[i] = (i / 2) * MainGame.fontHeight;
            }
            if (i % 2 != 0) {
                offsetX[i] = (MainGame.charWidth + 8) * 3;
            }
            b1.setPosition(88 + offsetX[i], 258 + offsetY[i]);
            int id = ItemManager.getItemsOf(heroIndex)[i].getId();
            b1.id = id;
            itemMenu.addItem(b1);
        }
        // The current selection is kept when ItemListScreen.keepSelection is set. Otherwise the
        // first entry is selected.
        if (!ItemListScreen.keepSelection) {
            itemMenu.selectFirst();
        }
        itemMenu.linkItems();
        itemMenu.drawMode = 32;
        if (itemMenu.items.size() > 0) {
            ButtonItem first = (ButtonItem) itemMenu.items.elementAt(0);
            propId = first.id;
        }
        itemMenu.setListener(this);
    }

    /**
     * Routes keys for the current subState. Every branch passes input to the active menu, and the
     * menus report back through onCommand. The back key returns one level: to the command menu, or
     * from the target list to a rebuilt item list. chooseActingHero runs first on every call, even
     * while no enemies remain.
     */
    public final void handleInput() {
        UiResources.chooseActingHero();
        if (actors.size() != 0) {
            switch (subState) {
                case SUB_COMMAND:
                    // noticeState drives a scripted sequence. In state 1 with low health, confirm
                    // moves to state 2. In state 2 the ultimate button is forced as the selection,
                    // and confirm calls endTurn, which starts every enemy's death animation. In
                    // state 0 the menu works normally.
                    if (MainGame.noticeState == 1) {
                        if (((CombatStats) slots.elementAt(UiResources.actingHero)).getHealth() < 1000) {
                            if (RenroNex.GameCanvas.isKeyPressed(131072) || RenroNex.GameCanvas.isKeyPressed(64)) {
                                MainGame.noticeState = 2;
                            }
                        } else {
                            mainMenu.activateSelected();
                        }
                    } else if (MainGame.noticeState == 2) {
                        mainMenu.setSelected((ButtonItem) mainMenu.items.elementAt(1));
                        if (RenroNex.GameCanvas.isKeyPressed(131072) || RenroNex.GameCanvas.isKeyPressed(64)) {
                            endTurn();
                        }
                    } else if (MainGame.noticeState == 0) {
                        mainMenu.activateSelected();
                    }
                    return;
                case SUB_SKILL:
                    if (((CombatStats) slots.elementAt(UiResources.actingHero)).getSleep() == 0) {
                        skillMenu.activateSelected();
                        // The back key is checked after the menu has handled input, so the menu
                        // still sees the keys of the frame on which back is pressed.
                        if (RenroNex.GameCanvas.isKeyPressed(524288)) {
                            subState = SUB_COMMAND;
                            BattleScene.targetMode = 0x0;
                            return;
                        }
                    }
                    break;
                case SUB_ITEM:
                    itemMenu.activateSelected();
                    if (RenroNex.GameCanvas.isKeyPressed(524288)) {
                        subState = SUB_COMMAND;
                        return;
                    }
                    break;
                case SUB_ITEM_TARGET:
                    targetMenu.activateSelected();
                    if (RenroNex.GameCanvas.isKeyPressed(524288)) {
                        // Going back from target choice resets the item list's focus and scroll
                        // before rebuilding it, so the list reopens at the top.
                        itemMenu.focusIndex = 0;
                        itemMenu.scrollStart = 0;
                        initItemMenu();
                        subState = SUB_ITEM;
                        return;
                    }
                    break;
                case SUB_SHOP:
                    switch (shopStep) {
                        case 0x0:
                            // While browsing the shop, the item list and the price list both
                            // receive input on every frame.
                            shopMenu.activateSelected();
                            priceMenu.activateSelected();
                            if (RenroNex.GameCanvas.isKeyPressed(524288)) {
                                subState = SUB_COMMAND;
                            }
                            return;
                        case 0x1:
                            buyerMenu.activateSelected();
                            if (RenroNex.GameCanvas.isKeyPressed(524288)) {
                                shopStep = 0x0;
                            }
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Draws the command view: the portrait, the five buttons and a header glyph chosen from
     * MenuItem.cursorIndex (0 gives row 10, 1 gives 3, 2 gives 9, 3 gives 2 and 4 gives 13).
     * Cursor 4 also shows a notice text, which changes once noticeState reaches 2. Nothing is
     * drawn while MapCanvas.checkSecondKey() returns true.
     */
    private void computeDamageText(RenroNex.ScreenGraphics g) {
        if (MapCanvas.checkSecondKey()) {
            return;
        }
        drawIcon(g);
        mainMenu.drawAll(g);
        switch (MenuItem.cursorIndex) {
            case 0x0:
                headerRow = 10;
                break;
            case 0x1:
                headerRow = 3;
                break;
            case 0x2:
                headerRow = 9;
                break;
            case 0x3:
                headerRow = 2;
                break;
            case 0x4:
                headerRow = 13;
                String noticeText;
                if (MainGame.noticeState != 2) {
                    noticeText = "发送短信可以获得究极武功，可以瞬间消灭所有敌人,所得的经验和金钱双倍收益";
                } else {
                    noticeText = "究极武功！";
                }
                drawDialog(g, noticeText);
                break;
        }
        drawHeader(g, headerRow);
    }

    private void drawDialog(RenroNex.ScreenGraphics g, String text) {
        if (MapCanvas.checkSecondKey()) {
            return;
        }
        // text colour depends on the battle background
        int color = 0;
        // A background path other than the three listed keeps colour 0.
        if (MainGame.fightBackground.equals("/picture/forest.png")) {
            color = 0xFF000000;
        } else if (MainGame.fightBackground.equals("/picture/room.png")) {
            color = 0xFFFF0000;
        } else if (MainGame.fightBackground.equals("/picture/cave.png")) {
            color = 0xFFFFFFFF;
        }
        // Without a portrait, the text uses a wide area from x 2. With a portrait, it starts at x
        // 90 and is narrower.
        if (iconIndex == 14) {
            MainGame.drawScrollText(g, color, text, 2, 246, 202, 202, 248);
        } else {
            MainGame.drawScrollText(g, color, text, 90, 246, 112, 202, 248);
        }
    }

    /**
     * Draws the shop panels, the money display and four row bars 32 pixels apart (i << 5), at y
     * 50, 82, 114 and 146. The down arrow appears while more than four items exist and the list is
     * not scrolled to its end, and the up arrow appears once it has scrolled. The description of
     * ShopScreen.selectedId, from column 8 of the item table, is drawn at the top.
     */
    private void drawShop(RenroNex.ScreenGraphics g) {
        ShopScreen.drawFrame(g);
        UiResources.fillColorRect(g, -13168380, 10, 35, 220, 170);
        UiResources.drawFrame3(g, 10, 35, 220, 170);
        UiResources.fillColorRect(g, -13168380, 10, 210, 220, 80);
        UiResources.frame3.draw(g, 10, 210, 220, 80);
        ShopScreen.drawMoney(g);
        for (int i = 0; i < 4; i++) {
            g.drawImage(UiResources.barPicture1, 25, 50 + (i << 5), 20);
        }
        if (shopMenu != null) {
            shopMenu.drawAll(g);
            priceMenu.drawAll(g);
            if (shopMenu.items.size() > 4 && shopMenu.scrollStart < shopMenu.items.size() - shopMenu.visibleCount) {
                UiResources.drawYellowArrow(g, MainGame.screenWidth / 2 - 4, 170, 0x1);
            }
            if (shopMenu.scrollStart > 0 && shopMenu.items.size() > 4) {
                UiResources.drawYellowArrow(g, MainGame.screenWidth / 2 - 4, 42, 0);
            }
        }
        if (shopMenu.items.size() > 0) {
            UiResources.drawWrappedText(g, TextLookup.lookup("/allProp.db", String.valueOf(ShopScreen.selectedId), 8), 210, 15, 220);
        }
    }

    /**
     * Places the confirm picture near the bottom-right and draws glyph row row from drawTextChar1
     * over it.
     */
    private static void drawHeader(RenroNex.ScreenGraphics g, int row) {
        g.drawImage(UiResources.okPicture, MainGame.screenWidth - 38, MainGame.screenHeight - 93, 20);
        UiResources.drawTextChar1(g, MainGame.screenWidth - 31, MainGame.screenHeight - 87, row);
    }

    /**
     * Dispatches menu activations by action id, as listed on the class. name is the activated
     * button's label, or, for the price list, the price text.
     */
    public final void onCommand(int actionId, String name) {
        switch (actionId) {
            case 30:
                // Attack resets the scene's setup and switches to the display phase. From there
                // the scene handles target choice.
                if (name.equals("攻")) {
                    state.setupStep = 0x0;
                    mode = MODE_DISPLAY;
                    subState = SUB_ATTACK;
                } else if (name.equals("技")) {
                    subState = SUB_SKILL;
                    MainGame.scrollOffset = 0;
                    skillMenu = new ItemListScreen();
                    ItemListScreen.toggleState = 0;
                    ItemListScreen.maxItems = 6;
                    int heroIndex = UiResources.actingHero;
                    String[] skillNames = SkillManager.getAllSkillNames(heroIndex);
                    int[] ids = SkillManager.getAllSkillIds(heroIndex);
                    // passive skills (type 2) are left out of the menu
                    for (int i = 0; i < ids.length; i++) {
                        String type = TextLookup.lookup("/allSkill.db", String.valueOf(ids[i]), 4);
                        if (Integer.parseInt(type) == 2) {
                            skillMenu.passiveCount++;
                        }
                    }
                    int passiveCount = skillMenu.passiveCount;
                    skillMenu.labels = new String[skillNames.length - passiveCount];
                    int[] newIds = new int[ids.length - passiveCount];
                    int pos = 0;
                    for (int i = 0; i < ids.length; i++) {
                        String type = TextLookup.lookup("/allSkill.db", String.valueOf(ids[i]), 4);
                        if (Integer.parseInt(type) != 2) {
                            skillMenu.labels[pos] = skillNames[i];
                            newIds[pos] = ids[i];
                            pos++;
                        }
                    }
                    skillMenu.count = skillMenu.labels.length;
                    skillMenu.visibleCount = ItemListScreen.maxItems;
                    int[] offsetX = new int[skillMenu.labels.length];
                    int[] offsetY = new int[skillMenu.labels.length];
                    // Uses the same two-column grid as initItemMenu, starting at (88, 258).
                    for (int i = 0; i < skillMenu.labels.length; i++) {
                        ButtonItem b1 = new ButtonItem();
                        b1.setList(skillMenu);
                        String label = skillMenu.labels[i];
                        b1.label = label;
                        if (i > 1) {
                            offsetY[i] = (i / 2) * MainGame.fontHeight;
                        }
                        if (i % 2 != 0) {
                            offsetX[i] = (MainGame.charWidth + 8) * 3;
                        }
                        b1.setPosition(88 + offsetX[i], 258 + offsetY[i]);
                        int id = newIds[i];
                        b1.id = id;
                        skillMenu.addItem(b1);
                    }
                    skillMenu.linkItems();
                    skillMenu.selectFirst();
                    skillMenu.drawMode = 31;
                    if (skillMenu.items.size() > 0) {
                        ButtonItem first = (ButtonItem) skillMenu.items.elementAt(0);
                        selectedSkill = first.id;
                    }
                    skillMenu.setListener(this);
                } else if (name.equals("物")) {
                    subState = SUB_ITEM;
                    initItemMenu();
                } else if (name.equals("商")) {
                    subState = SUB_SHOP;
                    shopStep = 0;
                    int[] itemIds = new int[5];
                    for (int i = 0; i < itemIds.length; i++) {
                        itemIds[i] = i + 10;
                    }
                    shopMenu = new ItemListScreen();
                    shopMenu.loadDbEntries(2, itemIds);
                    shopMenu.drawMode = 34;
                    shopMenu.setListener(this);
                    ShopScreen.selectedId = ((MenuItem) shopMenu.items.elementAt(0)).getId();
                    priceMenu = new ItemListScreen();
                    priceMenu.loadDbPrices(2, itemIds);
                    priceMenu.drawMode = 35;
                    priceMenu.setListener(this);
                } else if (name.equals("究")) {
                    SmsPurchaseScreen.step = 10;
                    SmsPurchaseScreen.noteText = null;
                    MainGame.smsScreen.mode = 1;
                    MainGame.smsScreen.open("main", false);
                    RenroNex.GameCanvas.setCustomFlags(14);
                }
                break;
            // Validates the chosen skill. A column 5 value of 2 gives error 1, no weapon found
            // gives error 2, and a weapon whose /allEquip.db mask (column 14) lacks the skill's
            // category gives error 3. On success the scene receives the skill id, index and name,
            // targetMode takes the column 5 value, and the display phase starts with subState
            // still at SUB_SKILL.
            case 31: {
                String typeStr = TextLookup.lookup("/allSkill.db", String.valueOf(selectedSkill), 5);
                if (Integer.parseInt(typeStr) != 2) {
                    int index = ShopScreen.findWeapon(UiResources.actingHero);
                    if (index == 1) {
                        String mask = TextLookup.lookup("/allEquip.db", String.valueOf(ShopScreen.weaponId), 14);
                        SkillInfo[] skillInfoList = SkillManager.getSkillArray(UiResources.actingHero);
                        int skillIndex = findSkillIndex(selectedSkill);
                        int category = skillInfoList[skillIndex].getCategory();
                        if (ShopScreen.hasFlag(Integer.parseInt(mask), category)) {
                            BattleScene.skillId = selectedSkill;
                            state.skillIdx = skillIndex;
                            state.skillName = name;
                            BattleScene.targetMode = Integer.parseInt(typeStr);
                            state.setupStep = 0x0;
                            mode = MODE_DISPLAY;
                        } else {
                            confirmPending = true;
                            errorCode = 3;
                        }
                    } else {
                        errorCode = 2;
                        confirmPending = true;
                    }
                } else {
                    confirmPending = true;
                    errorCode = 0x1;
                }
                // Whether the skill succeeded or failed, the scrolling text restarts on the next
                // screen.
                MainGame.scrollOffset = 0;
                break;
            }
            // Reads the focused item's effect, rank and target and stores them in the scene.
            // Effect 13 switches straight to the flee sequence. Below rank 2, target 0 opens a
            // hero-choice list and target 1 goes straight to the display phase. Any other target
            // value leaves the item list open. Rank 2 and above go directly to the display phase.
            case 0x20: {
                ItemInfo[] items = ItemManager.getItemsOf(UiResources.actingHero);
                int itemType = items[itemMenu.focusIndex].getEffect();
                int rank = items[itemMenu.focusIndex].getRank();
                int range = items[itemMenu.focusIndex].getTarget();
                state.itemIndex = itemMenu.focusIndex;
                state.itemType = itemType;
                state.damageType = range;
                state.itemRank = rank;
                if (itemType == 13) {
                    mode = MODE_DISPLAY;
                    subState = SUB_FLEE;
                    return;

                }
                if (rank < 2) {

                    switch (range) {
                        case 0:
                            targetMenu = new ItemListScreen();

                            // The target list shows one button per hero with that hero's icon.
                            // Idle and focus frames are icon + 4 and icon + 9, and icon 14 uses
                            // frame 14 for both. Buttons go two per row from x 120, and every row
                            // after the first is placed one font line below the first row.
                            int[] faces = new int[slots.size()];
                            for (int i = 0; i < slots.size(); i++) {
                                faces[i] = ((CombatStats) slots.elementAt(i)).getIconId();
                            }
                            if (targetMenu.buttonPicture == null) {
                                targetMenu.buttonPicture = UiResources.actorNamePicture;
                            }
                            Painter bi_painter = new Painter();
                            bi_painter.setIcon(targetMenu.buttonPicture);
                            bi_painter.setAltIcon(targetMenu.buttonPicture);
                            int base_x = 0;
                            int base_y = 0;
                            for (int i = 0; i < faces.length; i++) {
                                ButtonItem b1 = new ButtonItem();
                                b1.setCellSize(35, 13);
                                b1.setList(targetMenu);
                                b1.setPainter(bi_painter);
                                if (faces[i] != 14) {
                                    b1.setIdleFrame(faces[i] + 4);
                                    b1.focusFrame = faces[i] + 9;
                                } else {
                                    b1.setIdleFrame(faces[i]);
                                    b1.focusFrame = faces[i];
                                }
                                b1.setPosition(120 + base_x * (MainGame.charWidth + 1) * 3, base_y + 270);
                                base_x++;
                                if (base_x > 1) {
                                    base_x = 0;
                                    base_y = MainGame.fontHeight;
                                }
                                targetMenu.addItem(b1);
                            }
                            targetMenu.selectFirst();
                            targetMenu.linkItems();
                            targetMenu.drawMode = 33;
                            targetMenu.setListener(this);
                            subState = SUB_ITEM_TARGET;
                            break;
                        case 1:
                            mode = MODE_DISPLAY;
                            break;

                    }
                } else {

                    mode = MODE_DISPLAY;
                }
                break;
            }
            // Maps the chosen icon back to a slot by comparing icon ids. If no hero matches, slot
            // 0 becomes the target.
            case 0x21: {
                int index = ItemListScreen.chosenIcon;
                int slotIndex = 0;
                for (int i = 0; i < slots.size(); i++) {
                    if (((CombatStats) slots.elementAt(i)).getIconId() == index) {
                        slotIndex = i;
                        break;
                    }
                }
                state.itemTarget = slotIndex;
                mode = MODE_DISPLAY;
                break;
            }
            // After an item is picked, the shop moves to buyer choice, using member icons and
            // names from ShopScreen.buildMemberLists.
            case 0x22:
                shopStep = 0x1;
                buyerMenu = new ItemListScreen();
                ShopScreen.buildMemberLists(0x4);
                buyerMenu.buildOptionButtons(ShopScreen.memberIcons, ShopScreen.memberNames);
                buyerMenu.drawMode = 36;
                buyerMenu.setListener(this);
                break;
            // The activated price label is parsed as the cost. A label that is not a number makes
            // Integer.parseInt throw NumberFormatException.
            case 0x23:
                cost = Integer.parseInt(name);
                break;
            // The purchase succeeds if the buyer already has this item, which stacks it, or holds
            // fewer than 10 entries. On success, money is reduced by cost. For example, with 100
            // money and a cost of 120, the result is 3 and nothing changes.
            case 0x24:
                if (CombatStats.getMoney() >= cost) {
                    targetIndex = ShopScreen.indexOfName(name);
                    if (itemManager.hasItemIn(targetIndex, ShopScreen.selectedId)) {
                        itemManager.addItemTo(targetIndex, ShopScreen.selectedId);
                        CombatStats.addMoney(-cost);
                        purchaseResult = 1;
                    } else {
                        ItemInfo[] owned = ItemManager.getItemsOf(targetIndex);
                        if (owned.length < 10) {
                            itemManager.addItemTo(targetIndex, ShopScreen.selectedId);
                            CombatStats.addMoney(-cost);
                            purchaseResult = 1;
                        } else {
                            purchaseResult = 2;
                        }
                    }
                } else {
                    purchaseResult = 3;
                }
                // The result message then shows for 4 ticks before browsing resumes.
                shopStep = 2;
                break;
        }
    }

    /**
     * Forces every enemy into the death animation, using the shared death sprite from its first
     * frame. Setting targetMode to 1 makes update move each enemy to state 3 as soon as its
     * animation ends. finished stops a second call from restarting the animations.
     */
    public final void endTurn() {
        if (!finished) {
            BattleScene.targetMode = 1;
            for (int i = 0; i < actors.size(); i++) {
                ((BattleUnit) actors.elementAt(i)).actorState = 0x6;
                ((BattleUnit) actors.elementAt(i)).sprite = BattleScene.deathSprite;
                ((BattleUnit) actors.elementAt(i)).setAnimation(0);
            }
            finished = true;
        }
    }

    /**
     * Linear search of the acting hero's skill array for skillId. A missing id returns 0 rather
     * than -1, so callers always get a valid index if the array is not empty.
     */
    private static int findSkillIndex(int skillId) {
        SkillInfo[] range = SkillManager.getSkillArray(UiResources.actingHero);
        for (int i = 0; i < range.length; i++) {
            if (range[i].getId() == skillId) {
                return i;
            }
        }
        return 0;
    }
}
