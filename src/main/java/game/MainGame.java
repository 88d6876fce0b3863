/*
 * Runs the game on one canvas. Each onUpdate call first advances the script manager and the scene
 * chosen by GameCanvas.customFlags, which may be the logo steps, the main menu, the map, the
 * in-game menu, battle, shop, a loading effect or the message screens. It then draws that same
 * scene, followed by an optional full-screen fill, the dialogue box and the cue popup. Scripts
 * reach the game through handle, which pops arguments from the calling ScriptContext, changes
 * shared static state and often pauses the script until a callback into accept resumes it. Party
 * members sit in the static actors Vector, and positions 0 to 2 line up with the primary,
 * secondary and tertiary item and equipment lists. Static helpers bind the managers into the
 * battle, menu, shop and save objects, store departing companions and build enemy groups.
 */
package game;

import RenroNex.GameCanvas;
import RenroNex.GameImage;
import RenroNex.GameUtils;
import RenroNex.AnimatedSprite;
import RenroNex.IntQuadCallback;
import RenroNex.RecordStorage;
import RenroNex.ScreenGraphics;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import app.script.EventQueue;
import app.script.GameData;
import app.script.TextTable;
import app.text.ShopScreen;
import battle.BattleController;
import battle.BattleScene;
import battle.BattleScreen;
import battle.BattleUnit;
import battle.CombatStats;
import battle.EquipItem;
import battle.EquipManager;
import battle.Highlight;
import battle.ItemInfo;
import battle.ItemManager;
import battle.SkillInfo;
import battle.SkillManager;
import battle.UiResources;
import screen.SpriteCursor;
import script.CommandHandler;
import script.ScriptCallHandler;
import script.ScriptContext;
import script.ScriptManager;
import ui.ItemListScreen;
import ui.Popup;
import ui.Typewriter;
import ui.Widget;
import widget.Painter;

/**
 * Registered with the script manager under "main" as a CommandHandler, so script commands for that
 * name arrive in handle. It is also the listener for the dialogue box, the logo scene and every
 * LoadingScreen, so each of them reports back through accept(int, int, int, int).
 */
public final class MainGame extends GameCanvas implements IntQuadCallback, CommandHandler {

    public static ScriptManager scriptManager;
    /**
     * Script that a dialogue, logo step or state change has paused. accept and updateActorStatus
     * resume it with setRunning(true). The constructor, startBegin, runScript, toDialogue,
     * setGameState and logo each replace it.
     */
    public static ScriptContext currentScript;
    public static MapCanvas mapView;
    public static Typewriter dialogue;
    /**
     * Index of the option picked in the last finished dialogue. accept stores it for callback id
     * 10, and the getSelect command hands it back to scripts.
     */
    private int selectedIndex;
    private GameData eventHandler;
    /**
     * Timed popup built by setCueStyle. It stays null until the first toCue or toCueShang command,
     * so onUpdate skips updating and drawing it until then.
     */
    private Popup cueBox;
    private ScriptCallHandler tempStore;
    public static String mapName = "";
    /**
     * Colour resolved through GameData.getColor by toBackGround. While showBackground is true it
     * is filled over the whole screen after the scene and before the dialogue and popup, so the
     * scene is hidden.
     */
    private int backgroundColor;
    private static boolean showBackground;
    /**
     * Script paused by toEffect or dang. The id-3 branch of accept resumes it once and then sets
     * it back to null.
     */
    public static ScriptContext currentEffectScript;
    private ScreenGraphics screenGraphics;
    public static Font font;
    public static int fontHeight;
    /**
     * Width of one sample glyph measured in initGame. drawScrollText uses it to estimate how far a
     * line of text runs before the scroll restarts.
     */
    public static int charWidth;
    public static int screenWidth;
    public static int screenHeight;
    public static int noticeState;
    public static boolean biWuActive;
    /**
     * The five mapWords fields hold the colour, position, size and text popped by the mapWords
     * command. They are drawn by mapView.drawTitle while customFlags is 10.
     */
    private int mapWordsColor;
    private int mapWordsX;
    private int mapWordsY;
    private int mapWordsSize;
    private String mapWordsText;
    /**
     * Limit popped by mapTime. It is drawn by mapView.drawTimer on the map screen only while
     * mapTimerOn is true.
     */
    public static int mapTimeLimit;
    public static boolean mapTimerOn;
    public static boolean mapShake;
    public static int mapMessage;
    /**
     * Set by movie and cleared by colseMovie. While it is true the map screen also draws
     * mapView.drawIntro on top of the scene.
     */
    private static boolean movieActive;
    public static int movieDelay;
    public static int movieDuration;
    public static int movieWidth;
    public static int movieHeight;
    public static boolean touXiangFlag;
    public static boolean boxKey;
    /**
     * When toDialogue names a speaker, these three fields remember it. accept can then clear the
     * look it set on the player (speaker "0"), on an NPC (option 0) or on a route NPC (any other
     * option).
     */
    private boolean dialogueActive;
    private String dialogueTarget;
    private int dialogueOption;
    /**
     * Screen value that accept copies into customFlags when the logo scene reports id 1. It is set
     * by each addSpriteLogo or addPngLogo command.
     */
    private int nextFlags;
    /**
     * Components of the colour filled behind the logo scene while customFlags is 0, set by
     * setLogoBgColor.
     */
    private int logoBgBlue;
    private int logoBgGreen;
    private int logoBgRed;
    private int effectType;
    /**
     * Stays 0 until toFight sets it to 1 or toFightBoss sets it to 2, together with the four
     * matching arguments. Scripts read it back through diedLei.
     */
    public int fightState;
    public static String fightBackground;
    public int fightArg1;
    public int fightArg2;
    public int fightArg3;
    public int fightArg4;
    public int bossArg1;
    public int bossArg2;
    public int bossArg3;
    public int bossArg4;
    /**
     * When false, hideNotify stops the music player. When true, the music keeps playing while the
     * canvas is hidden.
     */
    public static boolean keepMusicOnHide;
    static SaveData saveData;
    private static Highlight highlight;
    public static BattleScreen battleScreen;
    public static SkillManager skillManager;
    static ItemManager itemManager;
    static EquipManager equipManager;
    public static GameMenu gameMenu;
    private static ShopScreen shopScreen;
    private static Background friendList;
    public static SmsPurchaseScreen smsScreen;
    /**
     * noEscape is set to 1 by toFightBoss, can be set directly by noEscapse and is set back to 0
     * by updateActorStatus. fightEndFlag is written by setIsFightEnd, and the win music in battle
     * plays only while it is 0.
     */
    public static int noEscape;
    public static int fightEndFlag;
    public static boolean pendingSave;
    /**
     * Set by accept when a loading view reports id 3 with value 0, and cleared by toEffect with
     * effect type 1. While it is true the map screen draws a status string at the bottom centre.
     */
    private static boolean loading;
    public static String missionText;
    /**
     * logoScene drives customFlags 0 and menuScene drives customFlags 1. logoScene is dropped when
     * accept moves to the menu.
     */
    private EventQueue logoScene;
    private MainMenu menuScene;
    static MusicPlayer musicPlayer;
    /**
     * Three-deep history of played tracks, shifted by playMusic. lastMusic is also what the volume
     * controls replay and what showNotify checks before resuming.
     */
    public static String previousMusic;
    public static String olderMusic;
    static String lastMusic;
    /**
     * Music volume kept by the system menu in steps of 20, clamped to the range 0 to 100.
     */
    static int volume;
    static boolean musicOn;
    public static long lastTime;
    /**
     * Current LoadingScreen, created by changeScreen or toEffect. accept sets it back to null for
     * ids 4, 5 and 7, and for id 3 when the value is 1. Every use of it is null-checked.
     */
    private LoadingScreen effectView;
    /**
     * Party as CombatStats objects. Positions 0, 1 and 2 pair with the primary, secondary and
     * tertiary lists of ItemManager and EquipManager. This is why apartFriend shifts those lists
     * when it removes a member.
     */
    public static Vector actors;
    /**
     * Horizontal offset shared by every drawScrollText call. It falls by 4 pixels per call. The
     * shop resets it to 0 when it leaves its message state.
     */
    public static int scrollOffset;
    private static boolean scrollReset;

    /**
     * initGame must run first, because it creates scriptManager, which /logo.s needs. The logo
     * scene starts in state 1 and reports to this object. The logo script's "main" function is
     * then run synchronously and can queue logo steps through addSpriteLogo and addPngLogo.
     */
    public MainGame() {
        initGame();
        UiResources.loadCommonPictures();
        UiResources.createFrames();
        logoScene = new EventQueue();
        logoScene.setState(1);
        logoScene.setListener(this);
        currentScript = scriptManager.create("/logo.s", this);
        currentScript.callByNameSync("main", false);
    }

    /**
     * Builds the shared objects in dependency order: font metrics, script manager and named
     * registrations, map, event codec, message screen, dialogue box, the managers, the first hero,
     * save data, shop and companion list. It returns at once, leaving everything untouched, when
     * MapCanvas.checkSecondKey() is true. restartGame calls it again, which replaces the managers
     * and the actors Vector.
     */
    private void initGame() {
        if (MapCanvas.checkSecondKey()) {
            return;
        }
        lastTime = MapCanvas.currentTimeMillis();
        gameMenu = new GameMenu(this);
        GameMenu.loadSettings();
        musicPlayer = MusicPlayer.getInstance();
        // Font metrics are measured once here. fontHeight and charWidth then feed the popup
        // placement, the shop message row and drawScrollText.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        charWidth = font.substringWidth("\u54e6", 0, 1);
        screenWidth = GameCanvas.getScreenWidth();
        screenHeight = GameCanvas.getScreenHeight();
        screenGraphics = GameCanvas.getGraphics();
        // Each register call makes an object reachable from scripts under a name. This canvas is
        // "main", the map is "map", the codec is "event" and the message screen is "noteMessade".
        scriptManager = ScriptManager.getInstance();
        scriptManager.resume();
        scriptManager.register(this, "main");
        tempStore = new ScriptCallHandler();
        scriptManager.register(tempStore, "temp");
        mapView = new MapCanvas(this);
        scriptManager.register(mapView, "map");
        eventHandler = new GameData();
        scriptManager.register(eventHandler, "event");
        smsScreen = new SmsPurchaseScreen(this, "/message.s");
        smsScreen.form = currentScript;
        scriptManager.register(smsScreen, "noteMessade");
        // Exit code 10 matches the id that accept treats as a finished dialogue. The box stays
        // paused until toDialogue or toSelectDialogue unpauses it.
        dialogue = new Typewriter();
        dialogue.setCodec(eventHandler);
        dialogue.loadConfig("/Dialogue.ini");
        dialogue.setExitCode(10);
        dialogue.setListener(this);
        dialogue.setPaused(true);
        // actors must exist before addHero runs. addHero then appends the starting hero, loaded
        // with id 101 from /allRole.db.
        actors = new Vector();
        initItemData();
        initEquipData();
        initSkillData();
        highlight = new Highlight();
        addHero(101);
        initSaveData();
        shopScreen = new ShopScreen();
        initFriendData();
        // Seeds the companion list with the same label that joinFriend maps to hero 101. A later
        // joinFriend with that label therefore finds it and takes the restore branch instead of
        // adding the hero a second time.
        Background.friendNames.addElement("\u674e\u6df3\u98ce");
    }

    /**
     * Replaces currentScript with /begin.s and runs its "main" function synchronously.
     */
    public final void startBegin() {
        currentScript = scriptManager.create("/begin.s", this);
        currentScript.callByNameSync("main", false);
    }

    public static String getMapName() {
        return mapName;
    }

    public static void setCurrentScript(ScriptContext script) {
        currentScript = script;
    }

    /**
     * Style 0 anchors the popup at half the screen width and half the height. Style 1 uses half
     * the width and fontHeight + 15. On a 240 by 320 screen with a 12-pixel font, these give (120,
     * 160) and (120, 27). Any other style keeps the previous popup, which may still be null.
     */
    private void setCueStyle(int widthStyle) {
        switch (widthStyle) {
            case 0:
                cueBox = new Popup(screenWidth / 2, screenHeight / 2);
                return;
            case 1:
                cueBox = new Popup(screenWidth / 2, fontHeight + 15);
                break;
            default:
                break;
        }
    }

    public static ScriptContext createActorScript(String resource, CommandHandler handler) {
        return scriptManager.create(resource, handler);
    }

    /**
     * Runs once per frame. Logic and drawing each switch on customFlags separately, so a screen
     * change made during the logic half is already drawn this frame. Scripts advance before the
     * scene update, so the commands they issue this tick are seen by it.
     */
    public final void onUpdate() {
        // -- logic tick --
        if (scriptManager != null) {
            scriptManager.update();
        }
        // customFlags picks the scene: 0 logo, 1 main menu, 2 map with optional effect, 3 in-game
        // menu, 4 battle, 5 shop, 6 effect only, 10 map title leaves, 14 message screen. Other
        // values run no scene logic.
        switch (GameCanvas.customFlags) {
            case 0:
                logoScene.advance();
                break;
            case 1:
                menuScene.update();
                break;
            case 2:
                mapView.tick();
                if (effectView != null) {
                    effectView.update();
                }
                break;
            case 3: {
                GameMenu menu = gameMenu;
                // The in-game menu is a two-level state machine. menu.state is the depth (0 for
                // the top list, higher numbers for nested panels) and menu.phase is the section
                // that was opened. Each pair below handles only the keys for that panel.
                switch (menu.state) {
                    case 0:
                        menu.updateMenu();
                        break;
                    case 1:
                        switch (menu.phase) {
                            case 1:
                                menu.updateStatus();
                                break;
                            case 2:
                                menu.updateSkills();
                                break;
                            case 3:
                                menu.updateEquip();
                                break;
                            case 4:
                                menu.updateItems();
                                break;
                            case 5:
                                // In view 3 the storage panel handles its own input every frame,
                                // and the key checks below still run.
                                if (menu.viewMode == 3) {
                                    menu.storagePanel.activateSelected();
                                }
                                // Masks 32768 or 32 step viewMode down and masks 65536 or 128 step
                                // it up, wrapping over 0 to 3. For example, 0 steps down to 3 and
                                // 3 steps up to 0.
                                if (GameCanvas.isKeyPressed(32768) || GameCanvas.isKeyPressed(32)) {
                                    menu.viewMode--;
                                    if (menu.viewMode < 0) {
                                        menu.viewMode = 3;
                                    }
                                } else if (GameCanvas.isKeyPressed(65536) || GameCanvas.isKeyPressed(128)) {
                                    menu.viewMode++;
                                    if (menu.viewMode > 3) {
                                        menu.viewMode = 0;
                                    }
                                } else if (GameCanvas.isKeyPressed(8192) || GameCanvas.isKeyPressed(8)) {
                                    // In views 0 and 1 these keys cycle selectedSlot over the
                                    // three save slots, with 0 wrapping to 2. In view 2 they
                                    // change the volume instead.
                                    if (menu.viewMode == 0 || menu.viewMode == 1) {
                                        GameMenu.selectedSlot--;
                                        if (GameMenu.selectedSlot < 0) {
                                            GameMenu.selectedSlot = 2;
                                        }
                                    } else if (menu.viewMode == 2) {
                                        // Moving volumeStep down raises the volume by 20, capped
                                        // at 100. For example, a volume of 60 becomes 80, is
                                        // applied and lastMusic is replayed.
                                        GameMenu.volumeStep--;
                                        if (GameMenu.volumeStep <= 0) {
                                            GameMenu.volumeStep = 0;
                                        }
                                        volume += 20;
                                        if (volume >= 100) {
                                            volume = 100;
                                        }
                                        // The new volume can be 20 or less only when it rose from
                                        // 0 to 20. In that case currentTrack is cleared before the
                                        // replay.
                                        if (volume <= 20) {
                                            musicPlayer.currentTrack = null;
                                        }
                                        setVolume(volume);
                                        playMusic(lastMusic);
                                    }
                                } else if (GameCanvas.isKeyPressed(16384) || GameCanvas.isKeyPressed(512)) {
                                    if (menu.viewMode == 0 || menu.viewMode == 1) {
                                        GameMenu.selectedSlot++;
                                        if (GameMenu.selectedSlot > 2) {
                                            GameMenu.selectedSlot = 0;
                                        }
                                    } else if (menu.viewMode == 2) {
                                        // This side only lowers the volume: volumeStep is capped
                                        // at 5 and the volume falls by 20, floored at 0. For
                                        // example, 20 becomes 0. Nothing is replayed here.
                                        GameMenu.volumeStep++;
                                        if (GameMenu.volumeStep >= 5) {
                                            GameMenu.volumeStep = 5;
                                        }
                                        volume -= 20;
                                        if (volume <= 0) {
                                            volume = 0;
                                        }
                                        setVolume(volume);
                                    }
                                } else if (GameCanvas.isKeyPressed(131072) || GameCanvas.isKeyPressed(64)) {
                                    // Masks 131072 or 64 confirm the choice. In view 0, a first
                                    // launch opens state 2; otherwise offerPurchase(8, 2) is
                                    // called. In view 1, the selected slot is loaded.
                                    if (menu.viewMode == 0) {
                                        if (GameMenu.firstLaunch) {
                                            menu.state = 2;
                                        } else {
                                            GameMenu.offerPurchase(8, 2);
                                        }
                                    } else if (menu.viewMode == 1) {
                                        switch (GameMenu.selectedSlot) {
                                            case 0:
                                                // A slot counts as filled only when its stored name
                                                // is non-empty and its level is non-zero. Slots 0, 1
                                                // and 2 load under the keys "one", "two" and
                                                // "three".
                                                if (!GameMenu.slotNames[0].equals("") && GameMenu.slotLevels[0] != 0) {
                                                    menu.loadGame("one", 0);
                                                } else {
                                                    menu.resultCode = 1;
                                                }
                                                break;
                                            case 1:
                                                if (!GameMenu.slotNames[1].equals("") && GameMenu.slotLevels[1] != 0) {
                                                    menu.loadGame("two", 1);
                                                } else {
                                                    menu.resultCode = 1;
                                                }
                                                break;
                                            case 2:
                                                if (!GameMenu.slotNames[2].equals("") && GameMenu.slotLevels[2] != 0) {
                                                    menu.loadGame("three", 2);
                                                } else {
                                                    menu.resultCode = 1;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // An empty slot sets resultCode to 1, and this moves to
                                        // state 2. The drawing half then shows the no-save message
                                        // for phase 5, view 1, and drops back to state 1.
                                        if (menu.resultCode == 1) {
                                            menu.state = 2;
                                        }
                                    }
                                } else if (GameCanvas.isKeyPressed(524288)) {
                                    menu.state = 0;
                                }
                                break;
                            // Phase 10 only waits for mask 524288. Phase 16 runs the storage panel
                            // first and then makes the same check.
                            case 10:
                                if (GameCanvas.isKeyPressed(524288)) {
                                    menu.state = 0;
                                }
                                break;
                            case 16:
                                menu.storagePanel.activateSelected();
                                if (GameCanvas.isKeyPressed(524288)) {
                                    menu.state = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // State 2 panels run their list widget each frame and go back to state 1 on
                    // mask 524288. The skill panel also clears Painter.skillListFocused when
                    // leaving.
                    case 2:
                        switch (menu.phase) {
                            case 2:
                                menu.skillPanel.activateSelected();
                                if (GameCanvas.isKeyPressed(524288)) {
                                    Painter.skillListFocused = false;
                                    menu.state = 1;
                                }
                                break;
                            case 3:
                                menu.skillPanel.activateSelected();
                                if (GameCanvas.isKeyPressed(524288)) {
                                    menu.state = 1;
                                }
                                break;
                            case 4:
                                menu.skillPanel.activateSelected();
                                if (GameCanvas.isKeyPressed(524288)) {
                                    menu.state = 1;
                                }
                                break;
                            case 5:
                                switch (menu.viewMode) {
                                    case 0:
                                        if (menu.storagePanel != null) {
                                            menu.storagePanel.activateSelected();
                                        }
                                        if (GameCanvas.isKeyPressed(524288)) {
                                            menu.state = 1;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 16:
                                menu.propPanel.activateSelected();
                                if (GameCanvas.isKeyPressed(524288)) {
                                    menu.state = 1;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // menu.action holds one of four label strings. The first calls equipItem with
                    // the value last chosen in an ItemListScreen and the second calls unequipItem.
                    // The third runs the storage panel and the fourth only waits, and both of
                    // those go back to state 2 on mask 524288.
                    case 3:
                        switch (menu.phase) {
                            case 3:
                                if (menu.action.equals("\u88c5\u5907")) {
                                    menu.equipItem(ItemListScreen.lastValue);
                                } else if (menu.action.equals("\u5378\u8f7d")) {
                                    menu.unequipItem();
                                } else if (menu.action.equals("\u8f6c\u79fb")) {
                                    menu.storagePanel.activateSelected();
                                    if (GameCanvas.isKeyPressed(524288)) {
                                        menu.state = 2;
                                    }
                                } else if (menu.action.equals("\u8be6\u60c5")) {
                                    if (GameCanvas.isKeyPressed(524288)) {
                                        // Leaving the detail view also clears equipKind.
                                        menu.equipKind = null;
                                        menu.state = 2;
                                    }
                                }
                                break;
                            case 4:
                                // The item panel uses three of the labels: use runs updateItemUse,
                                // while transfer and detail go back to state 2 on mask 524288.
                                if (menu.action.equals("\u4f7f\u7528")) {
                                    menu.updateItemUse();
                                } else if (menu.action.equals("\u8f6c\u79fb")) {
                                    menu.storagePanel.activateSelected();
                                    if (GameCanvas.isKeyPressed(524288)) {
                                        menu.state = 2;
                                    }
                                } else if (menu.action.equals("\u8be6\u60c5")) {
                                    if (GameCanvas.isKeyPressed(524288)) {
                                        menu.state = 2;
                                    }
                                }
                                break;
                            case 16:
                                menu.skillPanel.activateSelected();
                                if (GameCanvas.isKeyPressed(524288)) {
                                    menu.state = 2;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        switch (menu.phase) {
                            case 16:
                                menu.updateTarget();
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            // Battle bookkeeping runs every frame before the mode switch. It skips dead heroes,
            // detects a lost party, drops defeated units, detects a cleared field and starts each
            // new round.
            case 4: {
                BattleScreen battle = battleScreen;
                battle.update();
                // While a hero is choosing (mode 2 or 3), a hero that is not alive is skipped by
                // advancing both indices. actingHero wraps to 0, so with 3 slots an index of 2
                // moves to 3 and then back to 0.
                if ((BattleScreen.mode == 3 || BattleScreen.mode == 2) && !((CombatStats) battle.slots.elementAt(UiResources.actingHero)).isAlive()) {
                    BattleScene.currentIndex++;
                    UiResources.actingHero++;
                    if (UiResources.actingHero > battle.slots.size() - 1) {
                        UiResources.actingHero = 0;
                    }
                }
                // The loop stops at the first slot whose status is not 3. Only when every slot has
                // status 3 does the mode become 6. An empty slot list also counts as all dead.
                boolean allDead = true;
                {
                    int dx = 0;
                    while (dx < battle.slots.size()) {
                        CombatStats eu = (CombatStats) battle.slots.elementAt(dx);
                        if (eu.getStatus() == 3) {
                            dx++;
                        } else {
                            allDead = false;
                            break;
                        }
                    }
                }
                if (allDead) {
                    BattleScreen.mode = 6;
                }
                // Walking backwards keeps the remaining indices valid while units with actorState
                // 3 or 5 are removed.
                for (int i = battle.actors.size() - 1; i >= 0; i--) {
                    BattleUnit bu = (BattleUnit) battle.actors.elementAt(i);
                    if (bu.actorState == 3) {
                        battle.actors.removeElement(battle.actors.elementAt(i));
                    } else {
                        if (bu.actorState == 5) {
                            battle.actors.removeElement(battle.actors.elementAt(i));
                        }
                    }
                }
                // With no units left, the battle goes to mode 5. A finished battle grants
                // bonusReward once. BattleScreen.paused is used here as a once-only guard, so the
                // win music starts on the first such frame only, and only while fightEndFlag is 0.
                if (battle.actors.size() == 0) {
                    BattleScreen.mode = 5;
                    BattleScene.targetMode = 0;
                    if (battle.finished) {
                        BattleScreen.bonusReward = true;
                        BattleScreen.busy = false;
                        battle.finished = false;
                    }
                    if (fightEndFlag == 0 && !BattleScreen.paused) {
                        playMusic("/music/win.mid");
                        BattleScreen.paused = true;
                    }
                }
                // After every slot has acted while units remain, the wait timer runs with
                // threshold 1. It then resets the round (index 0, target mode 0, hero not chosen)
                // and sets mode 4.
                if (BattleScene.currentIndex >= battle.slots.size() && battle.actors.size() > 0) {
                    UiResources.waitTimer.tick();
                    UiResources.waitTimer.setThreshold(1);
                    if (UiResources.waitTimer.checkAndReset()) {
                        BattleScene.currentIndex = 0;
                        UiResources.actingHeroChosen = false;
                        BattleController.targetMode = 0;
                        BattleScreen.mode = 4;
                    }
                }
                // When the view index has run past the last unit, the battle returns to mode 2
                // with the view index, sub-state and setup step all reset to 0.
                if (battle.actors.size() != 0 && battle.view.currentIndex >= battle.actors.size()) {
                    BattleScreen.mode = 2;
                    battle.subState = 0;
                    BattleScreen.mode = 2;
                    battle.view.currentIndex = 0;
                    battle.state.setupStep = 0;
                }

                // The mode switch follows the bookkeeping, so it sees any mode change made above
                // in this same frame.
                switch (BattleScreen.mode) {
                    case 0:
                        UiResources.waitTimer.tick();
                        UiResources.waitTimer.setThreshold(4);
                        if (UiResources.waitTimer.checkAndReset()) {
                            // Mode 0 waits out a threshold of 4 on the shared wait timer. It then
                            // draws randomInt(1, 5): values below 4 choose mode 2 and the rest
                            // choose mode 4.
                            int rv = GameUtils.randomInt(1, 5);
                            if (rv < 4) {
                                BattleScreen.mode = 2;
                            } else {
                                BattleScreen.mode = 4;
                            }
                        }
                        break;
                    case 2:
                        // Input in mode 2 is ignored while BattleScreen.busy is set.
                        if (!BattleScreen.busy) {
                            battle.handleInput();
                        }
                        break;
                    // Mode 3 is target selection. Sub-states 1 and 2 pass 0 or 1 to
                    // handleTargetKeys. Mask 524288 backs out to mode 2 unless setupStep is 2.
                    // Backing out from sub-state 1 resets it to 0, while sub-state 2 keeps the
                    // value 2.
                    case 3:
                        if (battle.actors.size() != 0) {
                            switch (battle.subState) {
                                case 1:
                                    if (GameCanvas.isKeyPressed(524288) && battle.state.setupStep != 2) {
                                        battle.state.setupStep = 0;
                                        BattleScene.targetMode = 0;
                                        BattleScreen.mode = 2;
                                        battle.subState = 0;
                                    }
                                    battle.handleTargetKeys(0);
                                    break;
                                case 2:
                                    if (GameCanvas.isKeyPressed(524288) && battle.state.setupStep != 2) {
                                        battle.state.setupStep = 0;
                                        BattleScene.targetMode = 0;
                                        battle.subState = 2;
                                        BattleScreen.mode = 2;
                                    }
                                    battle.handleTargetKeys(1);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            // The shop's logic depends on both its state and its type. Types 1 and 2 share one set
            // of handlers, while types 3 and 4 each have their own from state 1 onward.
            case 5: {
                ShopScreen shop = shopScreen;
                switch (shop.state) {
                    case 0:
                        switch (shop.shopType) {
                            case 1:
                            case 2:
                                shop.onTick();
                                break;
                            case 3:
                            case 4:
                                shop.onTickSide();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch (shop.shopType) {
                            case 1:
                            case 2:
                                shop.onTickMain();
                                break;
                            case 3:
                                shop.onTickForgeConfirm();
                                break;
                            case 4:
                                shop.onTickLearner();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        shop.onTickConfirm();
                        break;
                    default:
                        break;
                }
                break;
            }
            // The effect screen only updates the loading view. Its callback to accept decides the
            // next screen.
            case 6:
                if (effectView != null) {
                    effectView.update();
                }
                break;
            case 10:
                mapView.updateLeaves();
                break;
            // Screen 14 first checks for an answer to a pending request. A matching reply marks
            // the message sent and clears the request. A mismatching reply marks it unsent and
            // resumes the form, but the request is cleared only once it is marked failed, so it is
            // checked again on later frames until then.
            case 14: {
                SmsPurchaseScreen messageMgr = smsScreen;
                if (messageMgr.request != null && messageMgr.request.response != null) {
                    if (messageMgr.request.response.equals(messageMgr.expectedReply)) {
                        messageMgr.sent = true;
                        messageMgr.form.setRunning(true);
                        messageMgr.request = null;
                        messageMgr.expectedReply = null;
                    } else {
                        messageMgr.sent = false;
                        messageMgr.form.setRunning(true);
                        if (messageMgr.request.failed) {
                            messageMgr.request = null;
                            messageMgr.expectedReply = null;
                        }
                    }
                }
                // In message state 0, mask 524288 clears noteCount, resets the screen, resumes its
                // form and returns to the map (flag 2). In state 1 the same mask calls updateStep,
                // and mask 262144 opens the "send" entry.
                switch (messageMgr.state) {
                    case 0:
                        if (messageMgr.menu != null) {
                            messageMgr.menu.activateSelected();
                        }
                        if (GameCanvas.isKeyPressed(524288)) {
                            SmsPurchaseScreen.noteCount = 0;
                            messageMgr.reset();
                            messageMgr.form.setRunning(true);
                            GameCanvas.setCustomFlags(2);
                        }
                        break;
                    case 1:
                        if (GameCanvas.isKeyPressed(524288)) {
                            messageMgr.updateStep();
                        } else if (GameCanvas.isKeyPressed(262144)) {
                            messageMgr.open("send", false);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        // Dialogue and popup logic runs on every screen, after the scene, so either can overlay
        // any scene.
        if (dialogue != null) {
            dialogue.update();
        }
        if (cueBox != null) {
            cueBox.update();
        }

        // -- rendering --
        ScreenGraphics gfx = screenGraphics;
        // Drawing uses the same customFlags as the logic above. It reads any state changed during
        // this frame's logic.
        switch (GameCanvas.customFlags) {
            case 0:
                // The logo background is filled in the colour set by setLogoBgColor before the
                // logo step is drawn.
                gfx.setColorRgb(logoBgRed, logoBgGreen, logoBgBlue);
                gfx.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
                logoScene.render(gfx);
                break;
            case 1:
                menuScene.render(gfx);
                break;
            case 2:
                mapView.drawScene(gfx);
                // The map layers draw in a fixed order, each over the last: scene, timer, intro
                // bars, effect, task overlay and loading text.
                if (mapTimerOn) {
                    mapView.drawTimer(gfx, mapTimeLimit, 10, 45, 80, 32, 15, 50);
                }
                if (movieActive) {
                    mapView.drawIntro(gfx);
                }
                if (effectView != null) {
                    effectView.paint(gfx);
                }
                // When mapView.holdFrames equals 1, a full-screen panel with the task screen is
                // drawn over the map.
                if (mapView.holdFrames == 1) {
                    UiResources.fillColorRect(screenGraphics, -10609920, 0, 0, screenWidth, screenHeight);
                    UiResources.drawFrame1(screenGraphics, -1, -1, screenWidth + 2, screenHeight + 2);
                    gameMenu.drawTaskScreen(screenGraphics);
                }
                if (loading) {
                    gfx.setColor(ScreenGraphics.WHITE);
                    gfx.drawString("\u8f7d\u5165\u4e2d...", screenWidth / 2, screenHeight, 33);
                }
                break;
            case 3: {
                // The map shows through only at the top menu level. Deeper states cover it with a
                // full-screen panel and a cancel button. The OK button and footer frame are drawn
                // for every phase except 1.
                if (gameMenu.state == 0) {
                    mapView.drawScene(gfx);
                }
                GameMenu menu = gameMenu;
                if (menu.state != 0) {
                    UiResources.fillColorRect(gfx, -10609920, 0, 0, screenWidth, screenHeight);
                    UiResources.drawFrame1(gfx, -1, -1, screenWidth + 2, screenHeight + 2);
                    if (menu.phase != 1) {
                        UiResources.drawOkButton(gfx, 0, screenHeight - UiResources.okPicture.getHeight());
                        UiResources.drawFrame4(gfx, 32, 298, 176, 22);
                    }
                    UiResources.drawCancelButton(gfx, screenWidth - UiResources.cancelPicture.getWidth(), screenHeight - UiResources.cancelPicture.getHeight());
                }
                switch (menu.state) {
                    case 0:
                        menu.drawMenu(gfx);
                        break;
                    case 1:
                        switch (menu.phase) {
                            case 1:
                                menu.drawHeroStatus(gfx);
                                UiResources.drawTextChar1(gfx, 178, 4, 0);
                                UiResources.fillColorRect(gfx, -13168380, 10, 105, 220, 155);
                                UiResources.drawFrame2(gfx, 10, 105, 220, 155);
                                GameMenu.drawFrameGrid(gfx, 25, 120, 8, 105, 3, 34);
                                gfx.drawImage(UiResources.moneyPicture, 20, 266, 0);
                                gfx.drawImage(UiResources.gemPicture, 135, 268, 0);
                                // The status page lays out six label glyphs in two columns 34
                                // pixels apart, starting at x 35 and x 140 and y 124, plus two
                                // more at y 226. The hero's numbers are drawn at (110, 126).
                                for (int i = 0; i < 3; ++i) {
                                    UiResources.drawTextChar1(gfx, 35, 124 + i * 34, i);
                                    UiResources.drawTextChar1(gfx, 140, 124 + i * 34, i + 3);
                                }
                                for (int i = 0; i < 2; ++i) {
                                    UiResources.drawTextChar1(gfx, 35 + i * 105, 226, i + 6);
                                }
                                menu.drawHeroStats(gfx, 110, 126);
                                break;
                            case 2:
                                menu.drawSkillScreen(gfx);
                                GameMenu.drawDescription(gfx, "\u6309\u4e0a\u4e0b\u952e\u9009\u62e9\u6280\u80fd\u7684\u7cfb\u522b\uff0c\u6309\u786e\u5b9a\u952e\u67e5\u770b\u8be5\u7cfb\u4e0b\u5b66\u7684\u6280\u80fd\u7684\u4ecb\u7ecd");
                                break;
                            case 3:
                                menu.drawEquipScreen(gfx);
                                break;
                            case 4:
                                menu.drawItemScreen(gfx);
                                break;
                            case 5:
                                menu.drawSystemScreen(gfx);
                                break;
                            case 10:
                                menu.drawTaskScreen(gfx);
                                break;
                            case 16:
                                GameMenu.drawBackground(gfx);
                                UiResources.fillColorRect(gfx, -10609920, 80, 130, 78, 60);
                                UiResources.drawFrame3(gfx, 80, 130, 78, 60);
                                UiResources.drawTextChar1(gfx, 178, 4, 14);
                                menu.storagePanel.drawAll(gfx);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (menu.phase) {
                            case 2:
                                menu.drawSkillDetail(gfx);
                                break;
                            case 3:
                                menu.drawEquipScreen(gfx);
                                UiResources.fillColorRect(gfx, -10609920, 82, 148, 78, 97);
                                UiResources.drawFrame3(gfx, 82, 148, 78, 97);
                                menu.skillPanel.drawAll(gfx);
                                break;
                            case 4:
                                menu.drawItemScreen(gfx);
                                UiResources.fillColorRect(gfx, -10609920, 82, 148, 78, 77);
                                UiResources.drawFrame3(gfx, 82, 148, 78, 77);
                                menu.skillPanel.drawAll(gfx);
                                break;
                            case 5:
                                switch (menu.viewMode) {
                                    case 0:
                                        menu.drawSystemScreen(gfx);
                                        UiResources.fillColorRect(gfx, -10609920, 80, 130, 78, 60);
                                        UiResources.drawFrame3(gfx, 80, 130, 78, 60);
                                        if (menu.storagePanel != null) {
                                            menu.storagePanel.drawAll(gfx);
                                        }
                                        break;
                                    case 1:
                                        menu.drawSystemScreen(gfx);
                                        SmsPurchaseScreen.drawMessage(gfx, "\u6ca1\u6709\u5b58\u6863");
                                        // Drawing this message also moves the menu back to state
                                        // 1, so the no-save notice is drawn for a single frame.
                                        menu.state = 1;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 16:
                                menu.drawBagScreen(gfx);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        switch (menu.phase) {
                            case 3:
                                menu.drawEquipDetail(gfx);
                                break;
                            case 4:
                                menu.drawItemDetail(gfx);
                                break;
                            case 5:
                                menu.drawSaveDone(gfx);
                                break;
                            case 16:
                                menu.drawBagScreen(gfx);
                                switch (menu.mode) {
                                    case 1:
                                        UiResources.fillColorRect(gfx, -10609920, 85, 130, 78, 60);
                                        UiResources.drawFrame3(gfx, 85, 130, 78, 60);
                                        break;
                                    case 2:
                                        UiResources.fillColorRect(gfx, -10609920, 90, 137, 78, 85);
                                        UiResources.drawFrame3(gfx, 90, 137, 78, 85);
                                        break;
                                    default:
                                        break;
                                }
                                menu.skillPanel.drawAll(gfx);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        switch (menu.phase) {
                            case 3:
                                menu.drawEquipScreen(gfx);
                                UiResources.fillColorRect(gfx, -10609920, 10, 215, 220, 75);
                                UiResources.drawFrame3(gfx, 10, 215, 220, 75);
                                // The equip transfer message is timed while drawing. After a
                                // threshold of 4 it restores the default message position, resets
                                // transferIndex and returns to state 1.
                                UiResources.waitTimer.tick();
                                UiResources.waitTimer.setThreshold(4);
                                if (UiResources.waitTimer.checkAndReset()) {
                                    UiResources.messageX = UiResources.defaultMessageX;
                                    UiResources.messageY = UiResources.defaultMessageY;
                                    menu.transferIndex = 0;
                                    menu.state = 1;
                                } else {
                                    menu.drawEquipMessage(gfx, menu.transferIndex);
                                }
                                break;
                            case 4:
                                menu.drawItemUse(gfx);
                                break;
                            case 16:
                                menu.drawBagAction(gfx);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        switch (menu.phase) {
                            case 16:
                                menu.drawBagUse(gfx);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 4:
                battleScreen.paint(gfx);
                break;
            // Shop drawing mirrors the logic: state first, then type, and for state 0 of types 1
            // and 2, also the shop's mode. Each type shows its own hint string.
            case 5: {
                ShopScreen shop = shopScreen;
                switch (shop.state) {
                    case 0:
                        switch (shop.shopType) {
                            case 1:
                                switch (shop.mode) {
                                    case 1:
                                        shop.drawPanel(gfx);
                                        shop.drawItemInfo(gfx);
                                        shop.drawFooter(gfx);
                                        ShopScreen.drawHint(gfx, "\u4f60\u53ef\u4ee5\u9009\u62e9\u4f60\u60f3\u8d2d\u4e70\u7684\u88c5\u5907");
                                        break;
                                    case 2:
                                        ShopScreen.drawFrame(gfx);
                                        shop.drawSellHint(gfx);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                switch (shop.mode) {
                                    case 1:
                                        shop.drawPanel(gfx);
                                        shop.drawItemInfo(gfx);
                                        shop.drawFooter(gfx);
                                        ShopScreen.drawHint(gfx, "\u4f60\u53ef\u4ee5\u9009\u62e9\u4f60\u60f3\u8d2d\u4e70\u7684\u9053\u5177");
                                        break;
                                    case 2:
                                        ShopScreen.drawFrame(gfx);
                                        shop.drawSellHint(gfx);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 3:
                                shop.drawDetails(gfx);
                                break;
                            case 4:
                                shop.drawPanel(gfx);
                                shop.drawItemInfo(gfx);
                                shop.drawFooter(gfx);
                                ShopScreen.drawHint(gfx, "\u4f60\u53ef\u4ee5\u9009\u62e9\u4f60\u60f3\u5b66\u4e60\u7684\u6280\u80fd");
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch (shop.shopType) {
                            case 1:
                            case 2:
                                shop.drawSellPanel(gfx);
                                break;
                            case 3:
                                shop.drawDetailPanel(gfx);
                                break;
                            case 4:
                                shop.drawSkillPanel(gfx);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (shop.shopType) {
                            case 1:
                            case 2:
                                shop.drawMainPanel(gfx);
                                break;
                            case 3:
                                shop.drawDetails(gfx);
                                shop.drawResultMessage(gfx);
                                break;
                            case 4:
                                shop.drawPanel(gfx);
                                shop.drawItemInfo(gfx);
                                shop.drawFooter(gfx);
                                shop.drawResultMessage(gfx);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        switch (shop.shopType) {
                            case 1:
                            case 2:
                                shop.drawPanel(gfx);
                                shop.drawItemInfo(gfx);
                                shop.drawFooter(gfx);
                                // State 3 moves the shared message position to x 60 on the last
                                // text row, then shows message 27 for action 1 until the threshold
                                // of 4 is reached. After that it restores the position, resets
                                // scrollOffset and returns to state 1.
                                UiResources.waitTimer.tick();
                                UiResources.waitTimer.setThreshold(4);
                                UiResources.messageX = 60;
                                UiResources.messageY = screenHeight - fontHeight;
                                if (UiResources.waitTimer.checkAndReset()) {
                                    UiResources.messageX = UiResources.defaultMessageX;
                                    UiResources.messageY = UiResources.defaultMessageY;
                                    scrollOffset = 0;
                                    shop.state = 1;
                                } else {
                                    switch (shop.action) {
                                        case 1:
                                            UiResources.showMessage(gfx, 27, null, null, 0);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 6:
                if (effectView != null) {
                    effectView.paint(gfx);
                }
                break;
            // While pendingSave is set, screen 8 shows only the map and the save-done panel.
            // Otherwise the layer under the message screen is the battle for step 10, the battle
            // for step 11 unless the message mode is 2, and the map in all other cases.
            case 8:
                if (pendingSave) {
                    mapView.drawScene(gfx);
                    gameMenu.drawSaveDone(gfx);
                    break;
                }
                if (SmsPurchaseScreen.step == 10) {
                    battleScreen.paint(gfx);
                } else if (SmsPurchaseScreen.step == 11) {
                    if (smsScreen.mode != 2) {
                        battleScreen.paint(gfx);
                    } else {
                        mapView.drawScene(gfx);
                    }
                } else {
                    mapView.drawScene(gfx);
                }
                smsScreen.paint(gfx);
                break;
            case 10:
                mapView.drawTitle(gfx, mapWordsText, mapWordsY, mapWordsSize, mapWordsX, mapWordsColor);
                break;
            case 14:
                smsScreen.paint(gfx);
                break;
            default:
                break;
        }
        // The background fill comes after the scene, so toBackGround hides it while the dialogue
        // and popup stay visible.
        if (showBackground) {
            gfx.setColor(backgroundColor);
            gfx.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (dialogue != null) {
            dialogue.paint(gfx);
        }
        // The clip is reset first, so a clip left by earlier drawing does not cut the popup.
        if (cueBox != null) {
            gfx.resetClip();
            cueBox.paint(gfx);
        }
    }

    /**
     * Like createActorScript, this creates a fresh context for a script resource with the given
     * handler.
     */
    public static final ScriptContext loadScript(String path, CommandHandler handler) {
        return scriptManager.create(path, handler);
    }

    /**
     * Goes through scriptManager.acquire rather than create.
     */
    public static final ScriptContext createTileScript(String path, CommandHandler handler) {
        return scriptManager.acquire(path, handler);
    }

    /**
     * Dispatches a script command by name, and the first matching name returns. Each command pops
     * its arguments in the fixed order written here, which the calling script must match. Results
     * go back through setResultInt, setResultBoolean or setResultString. Commands that call
     * setRunning(false) leave the script suspended until accept, another command or
     * updateActorStatus resumes it. Unknown names do nothing.
     */
    public final void handle(ScriptContext ss, String name) {
        if (name.equals("toBackGround")) {
            backgroundColor = GameData.getColor(ss.popInt());
            showBackground = true;
            return;
        }
        if (name.equals("closeBackGround")) {
            showBackground = false;
            return;
        }
        if (name.equals("toCue")) {
            // The count is popped before the text. Popup.timer is static, so the latest cue's
            // count applies to the popup as a whole. The calling script is set as the popup's
            // callback.
            int count = ss.popInt();
            String msg = ss.popString();
            setCueStyle(0);
            cueBox.setCallback(ss);
            cueBox.state = 0;
            cueBox.setText(msg);
            Popup.timer = count;
            return;
        }
        if (name.equals("toCueShang")) {
            int count = ss.popInt();
            String msg = ss.popString();
            setCueStyle(1);
            cueBox.setCallback(ss);
            cueBox.state = 0;
            cueBox.setText(msg);
            Popup.timer = count;
            return;
        }
        if (name.equals("boxKey")) {
            boxKey = ss.popBoolean();
            return;
        }
        if (name.equals("getBoxKey")) {
            // When boxKey is set, the script gets true. Otherwise no result is set: the message
            // screen opens at step 12 in state 1, and the game switches to screen 14.
            if (boxKey) {
                ss.setResultBoolean(boxKey);
                return;
            }
            SmsPurchaseScreen.step = 12;
            smsScreen.state = 1;
            smsScreen.open("main", false);
            GameCanvas.setCustomFlags(14);
            return;
        }
        if (name.equals("setMessage")) {
            // Opens the message screen at the step the script supplies, in state 1, on screen 14.
            SmsPurchaseScreen.step = ss.popInt();
            smsScreen.state = 1;
            smsScreen.open("main", false);
            GameCanvas.setCustomFlags(14);
            return;
        }
        if (name.equals("clearScript")) {
            clearScript(ss);
            return;
        }
        if (name.equals("addActor")) {
            String id = ss.popString();
            // Creates a SpriteCursor with the given name, loads /person.db into it and registers
            // it.
            SpriteCursor npc = new SpriteCursor();
            npc.setName(id);
            npc.loadSprites("/person.db", null);
            SpriteCursor.register(npc);
            return;
        }
        if (name.equals("loadMap")) {
            // Resets the map, the camera speed and the sprite cache before naming the new map, so
            // nothing from the old map carries over. The map is then set to state 3 with pending
            // action 1.
            mapName = ss.popString();
            mapView.clearMap();
            mapView.setCameraSpeed(4, 4);
            AnimatedSprite.clearCache();
            mapView.setMapName(mapName);
            mapView.setViewSize(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            mapView.setPendingAction(1);
            // Scroll bounds form a 32-pixel box around the screen centre. On a 240 by 320 screen
            // the values passed are 144, 176, 104 and 136.
            int hy = GameCanvas.getScreenHeight() / 2 - 16;
            int h2y = GameCanvas.getScreenHeight() / 2 + 16;
            int hx = GameCanvas.getScreenWidth() / 2 - 16;
            int h2x = GameCanvas.getScreenWidth() / 2 + 16;
            mapView.setScrollBounds(hy, h2y, hx, h2x);
            mapView.rebuildSpriteArrayWithFocus();
            mapView.state = 3;
            return;
        }
        if (name.equals("toState")) {
            GameCanvas.setCustomFlags(ss.popInt());
            return;
        }
        if (name.equals("toDialogue")) {
            // Pops the look mode, the speaker and the option, then the portrait id, the select
            // position and the text key. An empty speaker sets no look, "0" turns the player and
            // any other name turns that NPC. accept undoes the look when the dialogue ends.
            Typewriter.clearPortrait();
            int dialogueMode = ss.popInt();
            String speaker = ss.popString();
            int option = ss.popInt();
            if (!speaker.equals("")) {
                dialogueActive = true;
                dialogueTarget = speaker;
                dialogueOption = option;
                if (speaker.equals("0")) {
                    mapView.showPlayerLook(-1, dialogueMode);
                } else {
                    mapView.showNpcLook(speaker, -1, dialogueMode, option);
                }
            } else {
                dialogueActive = false;
            }
            // The dialogue's own script becomes currentScript and is paused. The id-10 callback in
            // accept resumes it when an answer arrives.
            currentScript = ss;
            int fontId = ss.popInt();
            int selectPos = ss.popInt();
            String text = TextTable.loadName(ss.popString());
            currentScript.setRunning(false);
            dialogue.setText(text);
            dialogue.start();
            dialogue.setSelectPosition(selectPos);
            dialogue.setPaused(false);
            GameImage dlgImg = null;
            // A non-zero id loads "/picture/<id>.png" as the portrait, so id 7 gives
            // "/picture/7.png". Id 0 clears the portrait.
            if (fontId != 0) {
                dlgImg = GameUtils.loadImage(new StringBuffer()
                    .append("/picture/")
                    .append(fontId)
                    .append(".png")
                    .toString());
            }
            Typewriter.setPortrait(dlgImg);
            return;
        }
        if (name.equals("toSelectDialogue")) {
            // The first argument is popped and discarded. Unlike toDialogue, this command hands
            // the script to the dialogue box through setDoneCallback, leaves currentScript
            // unchanged and shows the option list loaded through TextTable.
            ss.popInt();
            int selectPos = ss.popInt();
            String targetName = ss.popString();
            String msgText = ss.popString();
            ss.setRunning(false);
            dialogue.start();
            dialogue.setSelectPosition(selectPos);
            dialogue.setPaused(false);
            dialogue.setDoneCallback(ss);
            dialogue.setText(TextTable.loadName(msgText));
            dialogue.showOptions(TextTable.loadName(targetName));
            Typewriter.setPortrait(null);
            return;
        }
        if (name.equals("getSelect")) {
            ss.setResultInt(selectedIndex);
            return;
        }
        if (name.equals("getRandomNum")) {
            // The maximum is popped before the minimum, and the result comes from
            // GameUtils.randomInt(min, max).
            int max = ss.popInt();
            int value = GameUtils.randomInt(ss.popInt(), max);
            ss.setResultInt(value);
            return;
        }
        if (name.equals("isPropFull")) {
            ss.setResultBoolean(isPropFull());
            return;
        }
        if (name.equals("isEquipFull")) {
            ss.setResultBoolean(isEquipFull());
            return;
        }
        if (name.equals("getProp")) {
            // getProp and getEquip add one entry by id to the item or equipment manager. getMoney
            // adds a signed amount to the shared money total.
            int itemId = ss.popInt();
            itemManager.addItem(itemId);
            return;
        }
        if (name.equals("getEquip")) {
            int equipId = ss.popInt();
            equipManager.addEquip(equipId);
            return;
        }
        if (name.equals("getMoney")) {
            int moneyAmt = ss.popInt();
            CombatStats.addMoney(moneyAmt);
            return;
        }
        if (name.equals("changeRedStone")) {
            CombatStats.addGems(ss.popInt());
            return;
        }
        if (name.equals("getRedStone")) {
            ss.setResultInt(CombatStats.getGems());
            return;
        }
        if (name.equals("loseProp")) {
            int invId = ss.popInt();
            // Removes the item id from every party member's list, not just one.
            for (int ac = 0; ac < actors.size(); ++ac) {
                ItemManager.removeItem(ac, invId);
            }
            return;
        }
        if (name.equals("loseEquip")) {
            int invId = ss.popInt();
            for (int ac = 0; ac < actors.size(); ++ac) {
                EquipManager.removeById(ac, invId);
            }
            return;
        }
        if (name.equals("putOnEquip")) {
            // Pops the equipment id first, then the member index. The item is added to that
            // member's list and then worn.
            int invId = ss.popInt();
            int actIdx = ss.popInt();
            equipManager.addEquipToList(actIdx, invId);
            EquipManager.putOn(actIdx, invId);
            return;
        }
        if (name.equals("loseMoney")) {
            int loseAmt = ss.popInt();
            // loseMoney and loseRedStone reuse the add methods with the amount negated.
            CombatStats.addMoney(-loseAmt);
            return;
        }
        if (name.equals("loseRedStone")) {
            int loseAmt = ss.popInt();
            CombatStats.addGems(-loseAmt);
            return;
        }
        if (name.equals("getActorSize")) {
            ss.setResultInt(actors.size());
            return;
        }
        if (name.equals("getActorMoney")) {
            ss.setResultInt(CombatStats.getMoney());
            return;
        }
        if (name.equals("setGameState")) {
            // Switches screens and pauses the script. Screen 1 also sets MainMenu.state to 9.
            // Screen 14 resets the message screen to state 0 and resumes the script at once. Any
            // other screen leaves the script paused.
            int menuState = ss.popInt();
            GameCanvas.setCustomFlags(menuState);
            currentScript = ss;
            ss.setRunning(false);
            switch (menuState) {
                case 1:
                    MainMenu.state = 9;
                    break;
                case 14:
                    smsScreen.state = 0;
                    currentScript.setRunning(true);
                    return;
                default:
                    break;
            }
            return;
        }
        if (name.equals("fightBackGroud")) {
            fightBackground = ss.popString();
            return;
        }
        if (name.equals("toFight")) {
            // Only stores the four arguments and sets fightState. toFightBoss also sets noEscape
            // to 1 and BattleController.enemiesCannotFlee to true. The arguments are not read
            // anywhere else in this class.
            fightArg1 = ss.popInt();
            fightArg2 = ss.popInt();
            fightArg3 = ss.popInt();
            fightArg4 = ss.popInt();
            fightState = 1;
            return;
        }
        if (name.equals("toFightBoss")) {
            noEscape = 1;
            BattleController.enemiesCannotFlee = true;
            bossArg1 = ss.popInt();
            bossArg2 = ss.popInt();
            bossArg3 = ss.popInt();
            bossArg4 = ss.popInt();
            fightState = 2;
            return;
        }
        if (name.equals("logo")) {
            // Pauses the script and starts a loading transition with index 4 and mode 2 through
            // changeScreen.
            currentScript = ss;
            ss.setRunning(false);
            changeScreen(4, 2);
            return;
        }
        if (name.equals("noEscapse")) {
            noEscape = ss.popInt();
            return;
        }
        if (name.equals("emCanescape")) {
            BattleController.enemiesCannotFlee = ss.popBoolean();
            return;
        }
        if (name.equals("setIsFightEnd")) {
            fightEndFlag = ss.popInt();
            return;
        }
        if (name.equals("getIsFightEnd")) {
            ss.setResultInt(fightEndFlag);
            return;
        }
        if (name.equals("scriptAlive")) {
            ss.setRunning(true);
            return;
        }
        if (name.equals("tradeType")) {
            // Shop types 3 and 4 prepare their lists from the visible ids at once. Every type then
            // resets subMode and mode and rebinds the equipment store, the item store and the
            // party.
            int tradeFlag = ss.popInt();
            ShopScreen shop = shopScreen;
            shop.shopType = tradeFlag;
            shop.selectedIndex = 0;
            switch (shop.shopType) {
                case 3:
                    shop.loadVisibleIds();
                    shop.initEquipPage();
                    shop.initEquipPricePage();
                    break;
                case 4:
                    shop.loadVisibleIds();
                    shop.initSkillList();
                    shop.initSkillPriceList();
                    break;
                default:
                    break;
            }
            shopScreen.subMode = 0;
            shopScreen.mode = 0;
            shopScreen.setEquipStore(equipManager);
            shopScreen.propStore = itemManager;
            shopScreen.setEntries(actors);
            return;
        }
        if (name.equals("trade")) {
            // Mode 1 prepares the main and side pages and mode 2 the member page. Any other mode
            // is only stored.
            int tradeMode = ss.popInt();
            ShopScreen shop = shopScreen;
            shop.mode = tradeMode;
            if (shop.mode != 1) {
                if (shop.mode == 2) {
                    shop.initMemberPage();
                }
                return;
            }
            shop.loadVisibleIds();
            shop.initMainPage();
            shop.initSidePage();
            return;
        }
        if (name.equals("actorAdd")) {
            // Refills health and energy for every member whose status is not 3.
            restoreAllActors();
            return;
        }
        if (name.equals("isHaveProp")) {
            ss.setResultBoolean(hasProp(ss.popInt()));
            return;
        }
        if (name.equals("isHaveEquip")) {
            ss.setResultBoolean(hasEquip(ss.popInt()));
            return;
        }
        if (name.equals("actorLevel")) {
            // The index must be within actors, or elementAt throws.
            int actorIndex = ss.popInt();
            CombatStats actorData = (CombatStats) actors.elementAt(actorIndex);
            int heroLevel = actorData.getLevel();
            ss.setResultInt(heroLevel);
            return;
        }
        if (name.equals("runScript")) {
            // Replaces currentScript with the named script and runs its "main" function
            // synchronously, without pausing the caller.
            String scriptPath = ss.popString();
            currentScript = scriptManager.create(scriptPath, this);
            currentScript.callByNameSync("main", false);
            return;
        }
        if (name.equals("music")) {
            String musicFile = ss.popString();
            playMusic(musicFile);
            return;
        }
        if (name.equals("toEffect")) {
            // Pauses the script as currentEffectScript, turns off map control and creates a
            // loading view with index 3 in the given mode. Type 1 also clears the loading flag.
            // accept's id-3 branch resumes the script.
            effectType = ss.popInt();
            currentEffectScript = ss;
            ss.setRunning(false);
            mapView.controlEnabled = false;
            if (effectType == 1) {
                loading = false;
            }
            effectView = new LoadingScreen(this);
            effectView.setIndex(3);
            effectView.setCallback(this);
            effectView.setMode(effectType);
            return;
        }
        if (name.equals("deleteNoEquiped")) {
            // For each party member, EquipManager.removeEmpty is applied to that member's
            // equipment list.
            for (int ac = 0; ac < actors.size(); ++ac) {
                EquipManager.removeEmpty(ac);
            }
            return;
        }
        if (name.equals("mission")) {
            missionText = ss.popString();
            return;
        }
        if (name.equals("setLogoBgColor")) {
            // The pops come out as blue, green and red, so the script supplies them in the reverse
            // order of setColorRgb.
            logoBgBlue = ss.popInt();
            logoBgGreen = ss.popInt();
            logoBgRed = ss.popInt();
            return;
        }
        if (name.equals("addSpriteLogo")) {
            // Each logo step pops the screen that follows it into nextFlags, adds a sprite or
            // image step centred on the screen, and pauses the script until the logo scene reports
            // back.
            nextFlags = ss.popInt();
            String spriteDb = ss.popString();
            String animName = ss.popString();
            logoScene.addSpriteStep(animName, spriteDb, null, null, GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenHeight() / 2, 1);
            ss.setRunning(false);
            return;
        }
        if (name.equals("addPngLogo")) {
            nextFlags = ss.popInt();
            int waitTime = ss.popInt();
            String imageFile = ss.popString();
            logoScene.addStep(imageFile, null, waitTime, GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenHeight() / 2);
            ss.setRunning(false);
            return;
        }
        if (name.equals("joinFriend")) {
            // A label not yet in the companion list is added, mapped to a hero id and loaded
            // fresh. A label already present is restored from its stored record instead. The list
            // is saved in both cases.
            String label = ss.popString();
            boolean found = false;
            if (Background.friendNames.size() != 0) {
                for (int sc = 0; sc < Background.friendNames.size(); ++sc) {
                    String entry = (String) Background.friendNames.elementAt(sc);
                    if (entry.equals(label)) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                Background.friendNames.addElement(label);
                // Five known labels map to hero ids 101 to 105. Any other label keeps id 0, and
                // that id is still passed to addHero.
                int heroId = 0;
                if (label.equals("\u67f3\u95fb\u6a31")) {
                    heroId = 102;
                } else if (label.equals("\u4e91\u5919\u7476")) {
                    heroId = 103;
                } else if (label.equals("\u6c90\u665f")) {
                    heroId = 104;
                } else if (label.equals("\u674e\u6df3\u98ce")) {
                    heroId = 101;
                } else if (label.equals("\u65e0\u8c61")) {
                    heroId = 105;
                }
                addHero(heroId);
                Background.save();
                return;
            }
            // a returning companion is restored from its saved record
            bindSaveData();
            // The restored companion is appended at the end, and its goods are loaded into that
            // last index so the per-member lists stay aligned.
            CombatStats friendData = SaveData.loadHire(label);
            actors.addElement(friendData);
            saveData.loadActorGoods(actors.size() - 1, label);
            Background.save();
            return;
        }
        if (name.equals("apartFriend")) {
            // Finds the first member with the given name. If no member has that name, the search
            // falls back to index 0.
            String targetName = ss.popString();
            int foundIdx = 0;
            int scan = 0;
            while (scan < actors.size()) {
                CombatStats cursor = (CombatStats) actors.elementAt(scan);
                if (cursor.getName().equals(targetName)) {
                    foundIdx = scan;
                    break;
                }
                ++scan;
            }
            int saveIdx = foundIdx;
            bindSaveData();
            SaveData persistStore = saveData;
            String friendKey = targetName;
            int actorRef = saveIdx;
            // The member's stats go into a store named after the companion, replacing any older
            // store of that name. The write order here defines the record layout. An IOException
            // abandons the rest of the writes without reporting.
            RecordStorage attrStore = new RecordStorage();
            RecordStorage.deleteStore(friendKey);
            attrStore.open(friendKey, 6);
            try {
                attrStore.writeInt(((CombatStats) persistStore.actors.elementAt(actorRef)).getLevel());
                attrStore.writeInt(((CombatStats) persistStore.actors.elementAt(actorRef)).getStatus());
                attrStore.writeInt(((CombatStats) persistStore.actors.elementAt(actorRef)).getExp());
                attrStore.writeInt(((CombatStats) persistStore.actors.elementAt(actorRef)).getHealth());
                attrStore.writeInt(((CombatStats) persistStore.actors.elementAt(actorRef)).getEnergy());
                attrStore.writeInt(((CombatStats) persistStore.actors.elementAt(actorRef)).getAttack());
                attrStore.writeInt(((CombatStats) persistStore.actors.elementAt(actorRef)).getDefense());
                attrStore.writeInt(((CombatStats) persistStore.actors.elementAt(actorRef)).getDistance());
                attrStore.writeInt(((CombatStats) persistStore.actors.elementAt(actorRef)).getSpeed());
                attrStore.writeInt(((CombatStats) persistStore.actors.elementAt(actorRef)).getDuration());
                attrStore.writeUTF(((CombatStats) persistStore.actors.elementAt(actorRef)).getName());
                attrStore.writeInt(((CombatStats) persistStore.actors.elementAt(actorRef)).getRoleId());
                attrStore.writeInt(((CombatStats) persistStore.actors.elementAt(actorRef)).getIconIndex());
                attrStore.writeInt(((CombatStats) persistStore.actors.elementAt(actorRef)).getMaxHealth());
                attrStore.writeInt(((CombatStats) persistStore.actors.elementAt(actorRef)).getMaxEnergy());
                attrStore.writeInt(((CombatStats) persistStore.actors.elementAt(actorRef)).getPower());
                attrStore.writeInt(((CombatStats) persistStore.actors.elementAt(actorRef)).getArmor());
                attrStore.writeInt(((CombatStats) persistStore.actors.elementAt(actorRef)).getShield());
                attrStore.writeInt(((CombatStats) persistStore.actors.elementAt(actorRef)).getReach());
                attrStore.writeInt(((CombatStats) persistStore.actors.elementAt(actorRef)).getIconId());
                attrStore.writeInt(((CombatStats) persistStore.actors.elementAt(actorRef)).getHits());
                attrStore.writeInt(((CombatStats) persistStore.actors.elementAt(actorRef)).getCost());
                attrStore.writeInt(((CombatStats) persistStore.actors.elementAt(actorRef)).getCritChance());
                attrStore.writeInt(((CombatStats) persistStore.actors.elementAt(actorRef)).getRange());
                attrStore.writeInt(((CombatStats) persistStore.actors.elementAt(actorRef)).getMisses());
                attrStore.writeInt(((CombatStats) persistStore.actors.elementAt(actorRef)).getMinRoll());
                attrStore.writeInt(((CombatStats) persistStore.actors.elementAt(actorRef)).getMaxRoll());
                attrStore.writeInt(((CombatStats) persistStore.actors.elementAt(actorRef)).getCooldown());
                attrStore.writeInt(((CombatStats) persistStore.actors.elementAt(actorRef)).getSilence());
                attrStore.writeInt(((CombatStats) persistStore.actors.elementAt(actorRef)).getTicks());
                attrStore.close();
            } catch (IOException attrEx) {
            }
            // A second store, "hireGoods" followed by the name, holds the skill ids, the per-skill
            // data (seven ints each), item id and count pairs, equipment id and worn-slot pairs,
            // and seven stats for each equipment entry. Each group is preceded by its length.
            String storeTag = new StringBuffer().append("hireGoods").append(friendKey).toString();
            RecordStorage invStore = new RecordStorage();
            RecordStorage.deleteStore(new StringBuffer().append("hireGoods").append(friendKey).toString());
            invStore.open(storeTag, 6);
            try {
                int[] skills = SkillManager.getAllSkillIds(actorRef);
                invStore.writeInt(skills.length);
                for (int j = 0; j < skills.length; ++j) {
                    invStore.writeInt(skills[j]);
                }
                SkillInfo[] skillInfo = SkillManager.getSkillArray(actorRef);
                invStore.writeInt(skillInfo.length);
                for (int j = 0; j < skillInfo.length; ++j) {
                    invStore.writeInt(skillInfo[j].getId());
                    invStore.writeInt(skillInfo[j].getLevel());
                    invStore.writeInt(skillInfo[j].getProficiency());
                    invStore.writeInt(skillInfo[j].getCategory());
                    invStore.writeInt(skillInfo[j].getPhysicalRate());
                    invStore.writeInt(skillInfo[j].getPower());
                    invStore.writeInt(skillInfo[j].getMartialRate());
                }
                int[] itemIds = ItemManager.getIds(actorRef);
                int[] counts = ItemManager.getCounts(actorRef);
                invStore.writeInt(itemIds.length);
                for (int j = 0; j < itemIds.length; ++j) {
                    invStore.writeInt(itemIds[j]);
                    invStore.writeInt(counts[j]);
                }
                int[] equipIds = EquipManager.getItemIds(actorRef);
                int[] equipCounts = EquipManager.getWornSlots(actorRef);
                invStore.writeInt(equipIds.length);
                for (int j = 0; j < equipIds.length; ++j) {
                    invStore.writeInt(equipIds[j]);
                    invStore.writeInt(equipCounts[j]);
                }
                EquipItem[] equipInfo = EquipManager.getItems(actorRef);
                invStore.writeInt(equipInfo.length);
                for (int j = 0; j < equipInfo.length; ++j) {
                    invStore.writeInt(equipInfo[j].getEnhancedAttack());
                    invStore.writeInt(equipInfo[j].getAttack());
                    invStore.writeInt(equipInfo[j].getDefense());
                    invStore.writeInt(equipInfo[j].getMagic());
                    invStore.writeInt(equipInfo[j].getSpeed());
                    invStore.writeInt(equipInfo[j].getEnhancedDefense());
                    invStore.writeInt(equipInfo[j].getLevel());
                }
                invStore.close();
            } catch (IOException invEx) {
            }
            // Runs before the member is removed, so actors.size() is still the count that includes
            // the departing member.
            skillManager.removeActor(actors.size(), saveIdx);
            // With the pre-removal count, the departing member's lists are emptied, or the later
            // lists are shifted down. For example, with 3 members, removing index 0 shifts second
            // to first and third to second. Removing index 1 shifts only the third, and removing
            // index 2 clears the tertiary list.
            switch (actors.size()) {
                case 1:
                    EquipManager.primaryItems.removeAllElements();
                    break;
                case 2:
                    if (saveIdx == 0) {
                        EquipManager.shiftSecondToFirst();
                    } else {
                        EquipManager.secondaryItems.removeAllElements();
                    }
                    break;
                case 3:
                    if (saveIdx == 0) {
                        EquipManager.shiftSecondToFirst();
                        EquipManager.shiftThirdToSecond();
                    } else if (saveIdx == 1) {
                        EquipManager.shiftThirdToSecond();
                    } else {
                        EquipManager.tertiaryItems.removeAllElements();
                    }
                    break;
                default:
                    break;
            }
            switch (actors.size()) {
                case 1:
                    ItemManager.primaryItems.removeAllElements();
                    break;
                case 2:
                    if (saveIdx == 0) {
                        ItemManager.promoteSecondary();
                    } else {
                        ItemManager.secondaryItems.removeAllElements();
                    }
                    break;
                case 3:
                    if (saveIdx == 0) {
                        ItemManager.promoteSecondary();
                        ItemManager.promoteTertiary();
                    } else if (saveIdx == 1) {
                        ItemManager.promoteTertiary();
                    } else {
                        ItemManager.tertiaryItems.removeAllElements();
                    }
                    break;
                default:
                    break;
            }
            // The member is removed last, after the shifts that use its old index.
            actors.removeElement(actors.elementAt(saveIdx));
            return;
        }
        if (name.equals("getName")) {
            int getIndex = ss.popInt();
            CombatStats pickActor = (CombatStats) actors.elementAt(getIndex);
            String returnvalue = pickActor.getName();
            ss.setResultString(returnvalue);
            return;
        }
        if (name.equals("skillIslearned")) {
            // Pops the skill position first, then the member index, and asks
            // SkillManager.hasSkill(member, position).
            int learnPos = ss.popInt();
            int nIdx = ss.popInt();
            boolean hasLearn = SkillManager.hasSkill(nIdx, learnPos);
            ss.setResultBoolean(hasLearn);
            return;
        }
        if (name.equals("learnNewSkill")) {
            int skillSlot = ss.popInt();
            int skillIdx = ss.popInt();
            if (skillManager != null) {
                skillManager.addSkill(skillIdx, skillSlot);
            }
            return;
        }
        if (name.equals("mapWords")) {
            // Pauses the script through mapView.focusCallback. It pops colour, x, size, y and
            // text, resets the particle list and spawns the leaves, and switches to screen 10 so
            // the title and leaves run.
            mapView.focusCallback = ss;
            mapView.focusCallback.setRunning(false);
            mapWordsColor = GameData.getColor(ss.popInt());
            mapWordsX = ss.popInt();
            mapWordsSize = ss.popInt();
            mapWordsY = ss.popInt();
            mapWordsText = ss.popString();
            MapCanvas.particles = new Vector();
            mapView.spawnLeaves(4);
            UiResources.mapWordsPicture = GameUtils.loadImage("/picture/jindu.png");
            GameCanvas.setCustomFlags(10);
            return;
        }
        if (name.equals("mapTime")) {
            // The timer's start is taken from the map clock before the limit is popped. endMapTime
            // stores its flag in mapTimerOn and always turns mapShake off.
            MapCanvas.startTime = MapCanvas.currentTimeMillis();
            mapTimeLimit = ss.popInt();
            mapTimerOn = true;
            return;
        }
        if (name.equals("endMapTime")) {
            mapTimerOn = ss.popBoolean();
            mapShake = false;
            return;
        }
        if (name.equals("mapMessage")) {
            mapMessage = ss.popInt();
            return;
        }
        if (name.equals("mapShake")) {
            mapShake = ss.popBoolean();
            return;
        }
        if (name.equals("dang")) {
            // Clears the popup timer, pauses the script as currentEffectScript, then pops a slot
            // number and a slot name. It records the slot's info and saves the game under that
            // name with the current party.
            Popup.timer = 0;
            currentEffectScript = ss;
            ss.setRunning(false);
            int slot = currentEffectScript.popInt();
            String slotName = currentEffectScript.popString();
            gameMenu.members = actors;
            gameMenu.saveSlotInfo(slot);
            gameMenu.saveGame(slotName);
            return;
        }
        if (name.equals("movie")) {
            // Pauses the script through the map, starts the intro at phase 0 with both bars at 0,
            // and pops height, width, duration and delay. goOnMovie only moves the intro to phase
            // 2.
            mapView.focusCallback = ss;
            mapView.focusCallback.setRunning(false);
            mapView.introPhase = 0;
            mapView.barTop = 0;
            mapView.barBottom = 0;
            movieActive = true;
            movieHeight = ss.popInt();
            movieWidth = ss.popInt();
            movieDuration = ss.popInt();
            movieDelay = ss.popInt();
            return;
        }
        if (name.equals("goOnMovie")) {
            mapView.focusCallback = ss;
            mapView.focusCallback.setRunning(false);
            mapView.introPhase = 2;
            return;
        }
        if (name.equals("colseMovie")) {
            movieActive = false;
            return;
        }
        if (name.equals("touXiang")) {
            touXiangFlag = true;
            return;
        }
        if (name.equals("diedLei")) {
            // Returns the fight kind set by toFight (1) or toFightBoss (2), or 0 if neither has
            // run.
            ss.setResultInt(fightState);
            return;
        }
        if (name.equals("wuXiang")) {
            noticeState = ss.popInt();
            return;
        }
        if (name.equals("biWu")) {
            // Turning this mode on also makes the first party member the acting hero.
            biWuActive = ss.popBoolean();
            if (biWuActive) {
                UiResources.actingHero = 0;
            }
        }
    }

    /**
     * Always empties the script call stack. With null, every script and context slot is cleared.
     * Otherwise only the script slot at curr.currentClass and the context slot at curr.getSlot()
     * are kept, so the caller survives while everything else is dropped.
     */
    public static void clearScript(ScriptContext curr) {
        ScriptCallHandler.callStack.removeAllElements();
        if (curr == null) {
            for (int i = 0; i < ScriptManager.scripts.length; ++i) {
                ScriptManager.scriptLoaded[i] = false;
                ScriptManager.scripts[i] = null;
            }
            for (int i = 0; i < ScriptManager.contexts.length; ++i) {
                ScriptManager.contextUsed[i] = false;
                ScriptManager.contexts[i] = null;
            }
            return;
        }
        // keep only the slots that belong to the given script
        for (int i = 0; i < ScriptManager.scripts.length; ++i) {
            if (curr.currentClass != i) {
                ScriptManager.scriptLoaded[i] = false;
                ScriptManager.scripts[i] = null;
            }
        }
        for (int i = 0; i < ScriptManager.contexts.length; ++i) {
            if (curr.getSlot() != i) {
                ScriptManager.contextUsed[i] = false;
                ScriptManager.contexts[i] = null;
            }
        }
    }

    /**
     * Callback from the dialogue box (id 10), the loading views (ids 3, 4, 5 and 7) and the logo
     * scene (id 1). Any other id is ignored. The value argument is the chosen option for dialogues
     * and a mode flag for id 3.
     */
    public final void accept(int id, int value, int qty, int charge) {
        if (id == 10) {
            // dialogue finished
            if (qty == 1) {
                // Only a call with qty 1 counts as an answer. It stores the option, resumes
                // currentScript and clears the look set by toDialogue, using the same speaker and
                // option rules.
                selectedIndex = value;
                currentScript.setRunning(true);
                if (dialogueActive) {
                    if (dialogueTarget.equals("0")) {
                        mapView.getFocusPlayer().clearLook();
                    } else if (dialogueOption == 0) {
                        mapView.findNpc(dialogueTarget).clearLook();
                    } else {
                        mapView.findRouteNpc(dialogueTarget).clearLook();
                    }
                    dialogueActive = false;
                }
            }
            return;
        }
        if (id != 1) {
            // Id 3 resumes and forgets the effect script. A value of 1 drops the loading view, and
            // a value of 0 turns on the loading text.
            if (id == 3) {
                if (currentEffectScript != null) {
                    currentEffectScript.setRunning(true);
                    currentEffectScript = null;
                }
                if (value == 1) {
                    effectView = null;
                }
                if (value == 0) {
                    loading = true;
                }
            } else if (id == 4) {
                effectView = null;
                GameCanvas.setCustomFlags(4);
                BattleScreen.mode = 0;
            } else if (id == 5) {
                effectView = null;
                mapView.setState(3);
                GameCanvas.setCustomFlags(2);
            } else if (id == 7) {
                effectView = null;
                GameCanvas.setCustomFlags(8);
            }
            return;
        }
        // The logo scene finished a step: resume the script and jump to the screen that step
        // queued. Reaching screen 1 drops the logo scene and builds the main menu.
        currentScript.setRunning(true);
        GameCanvas.customFlags = nextFlags;
        if (GameCanvas.customFlags == 1) {
            logoScene = null;
            createMenu();
        }
    }

    /**
     * Key events go straight to the widget layer. Polling through GameCanvas.isKeyPressed in
     * onUpdate is separate from this.
     */
    public final void onKeyPressed(int key) {
        Widget.dispatchPress(key);
    }

    public final void onKeyReleased(int key) {
        Widget.dispatchRelease(key);
    }

    /**
     * Stops the music unless keepMusicOnHide is set, then halts the game loop and pauses all
     * scripts.
     */
    public final void hideNotify() {
        if (!keepMusicOnHide) {
            musicPlayer.stop();
        }
        super.stopLoop();
        scriptManager.pause();
    }

    /**
     * Resumes the music only when a track has been played, then restarts the loop and the scripts.
     */
    public final void showNotify() {
        if (lastMusic != null) {
            musicPlayer.resume();
        }
        super.startLoop();
        scriptManager.resume();
    }

    public final void exitGame() {
        super.shutdown();
    }

    /**
     * Switches to screen 6, where only the new loading view updates and draws. Its callback to
     * accept picks the screen that follows.
     */
    public final void changeScreen(int index, int mode) {
        GameCanvas.customFlags = 6;
        effectView = new LoadingScreen(this);
        effectView.setIndex(index);
        effectView.setCallback(this);
        effectView.enter(mode);
    }

    /**
     * The menu takes over currentScript, is registered as "mMenu" and starts its "main" entry.
     */
    private void createMenu() {
        menuScene = new MainMenu(this);
        menuScene.script = currentScript;
        scriptManager.register(menuScene, "mMenu");
        menuScene.startScript("main", false);
    }

    /**
     * Shifts the history before playing. For example, after playing A, B and C, lastMusic is C,
     * previousMusic is B and olderMusic is A. Nothing changes if the player is missing.
     */
    public static void playMusic(String bgm) {
        if (musicPlayer != null) {
            olderMusic = previousMusic;
            previousMusic = lastMusic;
            lastMusic = bgm;
            musicPlayer.play(bgm, -1);
        }
    }

    /**
     * The volume is stored only when a player exists.
     */
    public static void setVolume(int level) {
        if (musicPlayer != null) {
            volume = level;
            musicPlayer.setVolume(level);
        }
    }

    /**
     * Clears the fight flags, then resumes currentScript unless the first member's level equals a
     * cap that is still locked. For example, a level equal to baseSpacing with the first cap
     * locked leaves the script paused. checkRequirements then opens the unlock notice.
     */
    public static void updateActorStatus() {
        fightEndFlag = 0;
        noEscape = 0;
        int charCheck = ((CombatStats) actors.elementAt(0)).getLevel();
        if (charCheck < CombatStats.baseSpacing) {
            currentScript.setRunning(true);
        } else if (charCheck > CombatStats.baseSpacing && charCheck < CombatStats.baseOffset) {
            currentScript.setRunning(true);
        } else if (charCheck > CombatStats.baseOffset) {
            currentScript.setRunning(true);
        } else if (charCheck == CombatStats.baseSpacing) {
            if (CombatStats.firstCapUnlocked()) {
                currentScript.setRunning(true);
            }
        } else if (charCheck == CombatStats.baseOffset && CombatStats.secondCapUnlocked()) {
            currentScript.setRunning(true);
        }
        checkRequirements();
    }

    /**
     * Each member at or above a cap that is still locked opens notice 13 or 14. Several calls can
     * happen in one pass, and the last one sets the final message step.
     */
    public static void checkRequirements() {
        for (int i = 0; i < actors.size(); i++) {
            if (((CombatStats) actors.elementAt(i)).getLevel() >= CombatStats.baseSpacing && !CombatStats.firstCapUnlocked()) {
                showNotice(13);
            }
            if (((CombatStats) actors.elementAt(i)).getLevel() >= CombatStats.baseOffset && !CombatStats.secondCapUnlocked()) {
                showNotice(14);
            }
        }
    }

    /**
     * Sets the message step, opens the message screen's "main" entry and switches to screen 14.
     */
    private static void showNotice(int step) {
        SmsPurchaseScreen.step = step;
        smsScreen.open("main", false);
        GameCanvas.setCustomFlags(14);
    }

    /**
     * Goes to the main menu in state 1, then rebuilds all shared objects through initGame.
     * New-game values are set afterwards: money 50, gems 0 and zero experience for each member.
     * Finally the map is moved to state 111.
     */
    public final void restartGame() {
        if (musicOn) {
            playMusic("/music/bmap.mid");
        }
        mapMessage = 0;
        SpriteCursor.getInstances().removeAllElements();
        GameData.initConfig();
        GameCanvas.setCustomFlags(1);
        createMenu();
        MainMenu.state = 1;
        initGame();
        CombatStats.setMoney(50);
        CombatStats.setGems(0);
        for (int i = 0; i < actors.size(); i++) {
            ((CombatStats) actors.elementAt(i)).setExp(0);
        }
        mapView.setState(111);
    }

    /**
     * Each init helper replaces one shared manager. Objects that still point to the old manager
     * keep it until bindSaveData, bindBattleScreen or bindGameMenu hands them the new one.
     */
    private static void initItemData() {
        itemManager = new ItemManager();
    }

    private static void initEquipData() {
        equipManager = new EquipManager();
    }

    private static void initSkillData() {
        skillManager = new SkillManager();
    }

    private static void initSaveData() {
        saveData = new SaveData();
    }

    private static void initFriendData() {
        friendList = new Background();
    }

    /**
     * Loads the image into the shared highlight and places it at the origin.
     */
    public static void loadFightBackground(String path) {
        GameImage highlightBg = GameUtils.loadImage(path);
        highlight.setImage(highlightBg);
        highlight.setOrigin(0, 0);
    }

    /**
     * Only creates the screen. bindBattleScreen must follow to give it the managers, the party and
     * the highlight.
     */
    public static void initBattleScreen() {
        battleScreen = new BattleScreen();
    }

    public static void bindBattleScreen() {
        battleScreen.setItemManager(itemManager);
        battleScreen.setSkillManager(skillManager);
        battleScreen.setSlots(actors);
        battleScreen.setHighlight(highlight);
    }

    /**
     * Points the save object at the current party and managers. It is called before any save or
     * restore, so the save always sees the latest replacements.
     */
    public static void bindSaveData() {
        saveData.actors = actors;
        saveData.skillManager = skillManager;
        saveData.goods = itemManager;
        saveData.equipment = equipManager;
        saveData.hires = friendList;
    }

    /**
     * Saves map data, map state, party, goods, companions and other records under one path, in
     * that order.
     */
    public static void saveSlot(String path) {
        mapView.saveGameData(path);
        mapView.saveMapState(path);
        bindSaveData();
        saveData.saveActors(path);
        saveData.saveActorGoods(path);
        saveData.saveHires(path);
        SaveData.saveOtherRms(path);
    }

    /**
     * Starts an empty party with fresh managers. saveData gets the new managers here, but not the
     * new actors Vector, which bindSaveData supplies later.
     */
    public static void resetActors() {
        initSaveData();
        initItemData();
        initSkillData();
        initEquipData();
        actors = new Vector();
        initFriendData();
        saveData.skillManager = skillManager;
        saveData.goods = itemManager;
        saveData.equipment = equipManager;
        saveData.hires = friendList;
    }

    /**
     * Gives the in-game menu the current stores and party. It needs calling again after
     * resetActors or initGame replaces them.
     */
    public final void bindGameMenu() {
        gameMenu.equipStore = equipManager;
        gameMenu.itemStore = itemManager;
        gameMenu.members = actors;
    }

    public static String getSmsAddress() {
        return SmsSender.address;
    }

    /**
     * Builds up to three enemies from one sprite file. A count outside 1 to 3 leaves every array
     * entry null. The arranged group goes to the battle screen only if one exists.
     */
    public static void loadEnemies(String sprite, int id0, int id1, int id2, int count) {
        BattleUnit[] crew = new BattleUnit[count];
        switch (count) {
            case 1:
                {
                    BattleUnit h = new BattleUnit();
                    h.loadUnit(sprite, id0);
                    crew[0] = h;
                    break;
                }
            case 2:
                {
                    BattleUnit h = new BattleUnit();
                    h.loadUnit(sprite, id0);
                    crew[0] = h;
                    BattleUnit hh = new BattleUnit();
                    hh.loadUnit(sprite, id1);
                    crew[1] = hh;
                    break;
                }
            case 3:
                {
                    // With three enemies the first id goes into the middle position, the second
                    // into position 0 and the third into position 2.
                    BattleUnit h = new BattleUnit();
                    h.loadUnit(sprite, id0);
                    crew[1] = h;
                    BattleUnit hh = new BattleUnit();
                    hh.loadUnit(sprite, id1);
                    crew[0] = hh;
                    BattleUnit hhh = new BattleUnit();
                    hhh.loadUnit(sprite, id2);
                    crew[2] = hhh;
                    break;
                }
            default:
                break;
        }
        BattleUnit.arrange(crew, count);
        if (battleScreen != null) {
            battleScreen.setEnemies(crew);
        }
    }

    /**
     * Picks a count between the bounds through randomInt, and an id for each enemy the same way,
     * so repeated ids are possible.
     */
    public static void loadRandomEnemies(String sprite, int minCount, int maxCount, int minId, int maxId) {
        int nb = GameUtils.randomInt(minCount, maxCount);
        BattleUnit[] enemies = new BattleUnit[nb];
        for (int i = 0; i < nb; i++) {
            int nid = GameUtils.randomInt(minId, maxId);
            BattleUnit u = new BattleUnit();
            u.loadUnit(sprite, nid);
            enemies[i] = u;
        }
        BattleUnit.arrange(enemies, nb);
        if (battleScreen != null) {
            battleScreen.setEnemies(enemies);
        }
    }

    /**
     * Appends a new member loaded from /allRole.db by id, with no duplicate check.
     */
    public static void addHero(int id) {
        CombatStats hero = new CombatStats();
        hero.loadUnit("/allRole.db", id);
        actors.addElement(hero);
    }

    /**
     * The bag is full only when every member's list holds 10 entries. With 2 members, for example,
     * both lists must hold 10. A member count outside 1 to 3 counts as not full. The result is
     * kept in itemManager.changed and returned from there.
     */
    public static boolean isPropFull() {
        if (itemManager != null) {
            int amountCurrent = actors.size();
            boolean isFull = false;
            switch (amountCurrent) {
                case 1:
                    isFull = ItemManager.primaryItems.size() == 10;
                    break;
                case 2:
                    isFull = (ItemManager.primaryItems.size() == 10) && (ItemManager.secondaryItems.size() == 10);
                    break;
                case 3:
                    isFull = (ItemManager.primaryItems.size() == 10) && (ItemManager.secondaryItems.size() == 10) && (ItemManager.tertiaryItems.size() == 10);
                    break;
                default:
                    break;
            }
            itemManager.changed = isFull;
        }
        return itemManager.changed;
    }

    /**
     * Same rule as isPropFull, applied to the equipment lists, with the result kept in
     * equipManager.enabled.
     */
    public static boolean isEquipFull() {
        if (equipManager != null) {
            int amountCurrent = actors.size();
            boolean isFull = false;
            switch (amountCurrent) {
                case 1:
                    isFull = EquipManager.primaryItems.size() == 10;
                    break;
                case 2:
                    isFull = (EquipManager.primaryItems.size() == 10) && (EquipManager.secondaryItems.size() == 10);
                    break;
                case 3:
                    isFull = (EquipManager.primaryItems.size() == 10) && (EquipManager.secondaryItems.size() == 10) && (EquipManager.tertiaryItems.size() == 10);
                    break;
                default:
                    break;
            }
            equipManager.enabled = isFull;
        }
        return equipManager.enabled;
    }

    private static void restoreAllActors() {
        for (int n = 0; n < actors.size(); n++) {
            if (((CombatStats) actors.elementAt(n)).getStatus() != 3) {
                restoreActor(n);
            }
        }
    }

    /**
     * Sets the member's state to 1 and refills health and energy to their maximums.
     */
    public static void restoreActor(int actorIndex) {
        ((CombatStats) actors.elementAt(actorIndex)).setState(1);
        ((CombatStats) actors.elementAt(actorIndex)).setHealth(((CombatStats) actors.elementAt(actorIndex)).getMaxHealth());
        ((CombatStats) actors.elementAt(actorIndex)).setEnergy(((CombatStats) actors.elementAt(actorIndex)).getMaxEnergy());
    }

    /**
     * Member positions 0 to 2 map to the three item lists. A member beyond the third checks an
     * empty Vector. Returns true as soon as any list holds the id.
     */
    public static boolean hasProp(int propId) {
        for (int k = 0; k < actors.size(); k++) {
            Vector checkItem = new Vector();
            switch (k) {
                case 0:
                    checkItem = ItemManager.primaryItems;
                    break;
                case 1:
                    checkItem = ItemManager.secondaryItems;
                    break;
                case 2:
                    checkItem = ItemManager.tertiaryItems;
                    break;
                default:
                    break;
            }
            boolean checkResult = false;
            for (int p = 0; p < checkItem.size(); p++) {
                ItemInfo item = (ItemInfo) checkItem.elementAt(p);
                if (item.getId() == propId) {
                    checkResult = true;
                    break;
                }
            }
            if (checkResult) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same search as hasProp, over the three equipment lists.
     */
    private static boolean hasEquip(int equipId) {
        for (int k = 0; k < actors.size(); k++) {
            Vector checkItem = new Vector();
            switch (k) {
                case 0:
                    checkItem = EquipManager.primaryItems;
                    break;
                case 1:
                    checkItem = EquipManager.secondaryItems;
                    break;
                case 2:
                    checkItem = EquipManager.tertiaryItems;
                    break;
                default:
                    break;
            }
            boolean checkResult = false;
            for (int p = 0; p < checkItem.size(); p++) {
                EquipItem equip = (EquipItem) checkItem.elementAt(p);
                if (equip.getId() == equipId) {
                    checkResult = true;
                    break;
                }
            }
            if (checkResult) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws one line clipped to a box one font row tall, shifted by the shared scrollOffset. Each
     * call moves it 4 pixels to the left. Once the text has fully passed the box it jumps back to
     * 0 and waits out a wait-timer threshold of 2 before moving again.
     */
    public static void drawScrollText(ScreenGraphics gfx, int color, String text, int x, int y, int width, int textX, int textY) {
        if (text != null) {
            gfx.setColor(color);
            gfx.setClip(x, y - fontHeight, width, fontHeight + 2);
            gfx.drawString(text, textX + scrollOffset, textY - fontHeight, 20);
            if (!scrollReset) {
                scrollOffset -= 4;
            } else {
                // pause before scrolling again
                UiResources.waitTimer.setThreshold(2);
                UiResources.waitTimer.tick();
                if (UiResources.waitTimer.checkAndReset()) {
                    scrollReset = false;
                }
            }
            // The restart point is the box width plus the estimated text width. For example, with
            // a width of 100 and 10 characters at 12 pixels, it restarts at -220, after 55 calls.
            if (scrollOffset <= -(width + text.length() * charWidth)) {
                scrollReset = true;
                scrollOffset = 0;
            }
            gfx.resetClip();
        }
    }
}
