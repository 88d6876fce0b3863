/*
 * Runs a purchase screen driven by a loaded script. The script adds menu buttons, and pressing one
 * sets the static step code (1 to 7) and runs the script's "main". The script then calls back
 * through handle to start an SmsSender, set the note text and screen state, and grant rewards.
 * paint is a state machine on state: 0 shows the menu, 1 wrapped note text, 2 a sending notice, 3
 * then 4 success and reward notices, 5 an already-owned notice, 7 a return to the map with saving,
 * and 9 a failure notice. The shared waitTimer paces the timed states. Steps 8 to 14 are not set
 * here, but updateStep and state 4 branch on them.
 */
package game;

import battle.BattleScene;
import battle.BattleScreen;
import battle.CombatStats;
import battle.UiResources;
import script.CommandHandler;
import script.ScriptContext;
import ui.ItemListScreen;
import widget.ButtonItem;
import widget.Callback;
import widget.MenuItem;

import javax.microedition.lcdui.Font;

/**
 * Script calls arrive through handle (CommandHandler) and menu presses arrive through onCommand
 * (Callback); both write the same static step and the instance state.
 */
public final class SmsPurchaseScreen implements CommandHandler, Callback {
    /**
     * Screen state read by paint; the values acted on are 0 to 5, 7 and 9. The script sets it
     * through setNoteState, and paint moves it along as timers expire.
     */
    public int state;
    public static String noteText;
    ItemListScreen menu;
    private MainGame parent;
    ScriptContext form;
    private String resource;
    private String address;
    private String content;
    /**
     * Returned to the script by getNoteModle; nothing in this class assigns it.
     */
    public static int noteModel;
    /**
     * Number of bar images paint draws behind the buttons in states 0 and 5; zeroed by updateStep
     * when step is above 7, and when state 4's timer expires.
     */
    public static int noteCount;
    public static long lastTick;
    /**
     * Guards refreshState so the battle screen is built once per purchase; cleared when state 4
     * finishes, so the next purchase rebuilds it.
     */
    private boolean initialized;
    /**
     * Equipment ids granted by the script's setSendNoteCount call, one grant per entry.
     */
    private int[] noteIds;
    /**
     * Set by the script's isAlive call; read only when step 11 finishes in state 4.
     */
    public boolean alive;
    /**
     * Selects the per-actor branch in resetNotes: 1 levels actors up, 2 sets their health to 1.
     */
    public int mode;
    /**
     * Created only while null, so the recipient and text of the first sendSMS call are kept even
     * if the script calls sendSMS again.
     */
    SmsSender request;
    java.lang.String expectedReply;
    /**
     * Reported to the script by isSendTrue; init clears it and this class never sets it.
     */
    public boolean sent;
    /**
     * Purchase code shared with the battle and menu code; onCommand sets 1 to 7, and updateStep
     * and paint's state 4 act on every value up to 14.
     */
    public static int step;
    private int maxTextWidth;
    private int lineHeight;
    private int textHeight;

    public SmsPurchaseScreen(MainGame parent, String resource) {
        // The char literals widen to five int equipment ids.
        this.noteIds = new int[]{'\u001d', '%', '-', '5', '?'};
        this.resource = resource;
        this.parent = parent;
    }

    /**
     * Called by state 7 and resetNotes; paintMenu tolerates the null menu this leaves.
     */
    public final void reset() {
        this.menu = null;
        UiResources.releaseFightPictures();
    }

    /**
     * The menu must exist before the script's "init" runs, because its addNoteButton calls add
     * items to this.menu.
     */
    public final void init() {
        this.sent = false;
        step = 0;
        this.menu = new ItemListScreen();
        this.menu.drawMode = 60;
        this.menu.setListener(this);
        this.open("init", false);
        RenroNex.GameCanvas.setCustomFlags(14);
    }

    /**
     * Every call loads a new script context and drops the old form, so script state does not carry
     * over between "init", "main" and "end"; the boolean argument is not read.
     */
    public final void open(String methodName, boolean param) {
        this.form = null;
        this.form = MainGame.loadScript(this.resource, this);
        this.form.callByNameSync(methodName, false);
    }

    /**
     * Called when the failure notice in state 9 times out; it restores what the purchase's caller
     * needs, chosen by step, then always returns to state 0 and clears GameMenu.pendingIndex.
     */
    public final void updateStep() {
        if (step > 7) {
            noteCount = 0;
        }
        if (step != 8 && step != 9) {
            if (step == 10) {
                RenroNex.GameCanvas.setCustomFlags(4);
            } else if (step == 11) {
                // Step 11 puts mode 2 in place before resetNotes, so every slot comes back with 1
                // health; the died script is stored in MainGame.currentScript before its "main"
                // runs.
                MainGame.mapTimerOn = false;
                this.mode = 2;
                this.resetNotes();
                RenroNex.GameCanvas.setCustomFlags(2);
                (MainGame.currentScript = MainGame.scriptManager.create("/ceshi/died.s", this)).callByNameSync("main", false);
            } else if (step == 12) {
                RenroNex.GameCanvas.setCustomFlags(2);
            } else if (step == 13 || step == 14) {
                MainGame.currentScript.setRunning(true);
                RenroNex.GameCanvas.setCustomFlags(2);
                MainGame.mapView.setState(3);
            }
        } else {
            RenroNex.GameCanvas.setCustomFlags(3);
            // For steps 8 and 9, pending index 1, 2 or 3 maps to game menu state 0, 1 or 2; index
            // 4 sets canvas flags 5 instead.
            switch (GameMenu.pendingIndex) {
                case 1:
                    MainGame.gameMenu.state = 0;
                    break;
                case 2:
                    MainGame.gameMenu.state = 1;
                    break;
                case 3:
                    MainGame.gameMenu.state = 2;
                    break;
                case 4:
                    RenroNex.GameCanvas.setCustomFlags(5);
            }
        }

        this.state = 0;
        GameMenu.pendingIndex = 0;
    }

    public final void paint(RenroNex.ScreenGraphics g) {
        // States 4, 7 and 8 skip the full-screen backdrop, frame and HUD.
        if (this.state != 4 && this.state != 7 && this.state != 8) {
            UiResources.fillColorRect(g, -10609920, 0, 0, MainGame.screenWidth, MainGame.screenHeight);
            UiResources.drawFrame1(g, -1, -1, MainGame.screenWidth + 2, MainGame.screenHeight + 2);
            UiResources.drawHud(g);
        }

        int n;
        // Bars step down 32 pixels from y 65, so bar i=2 sits at y 129, two pixels above the third
        // button that addNoteButton places at y 131.
        if (this.state == 0 || this.state == 5) {
            GameMenu.drawSaveList(g, 9, false);
            n = noteCount;
            if (n > 0) {
                for (int i = 0; i < n; ++i) {
                    g.drawImage(UiResources.barPicture1, 25, 65 + (i << 5), 20);
                }
            }
        }

        switch (this.state) {
            case 0:
                this.paintMenu(g);
                return;
            case 1:
                if (noteText != null) {
                    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

                    // Lines start at x 10, so subtracting 20 leaves a 10 pixel margin on each
                    // side.
                    this.maxTextWidth = RenroNex.GameCanvas.getScreenWidth() - 20;
                    this.lineHeight = font.getHeight() + 1;

                    int textLength = noteText.length();
                    int lineWidth = 0;
                    int lineStart = 0;
                    int lineY = 0;
                    this.textHeight = RenroNex.GameCanvas.getScreenHeight();
                    // The clip and every line are offset to y 20, so the first line is drawn at y
                    // 20.
                    g.setClip(0, 20, RenroNex.GameCanvas.getScreenWidth(), this.textHeight);
                    g.setColor(RenroNex.ScreenGraphics.WHITE);
                    for (n = 0; n < textLength; ++n) {

                        // "/n" in the note text marks a line break
                        if (n < textLength - 2 && noteText.substring(n, n + 2).equals("/n")) {
                            g.drawSubstring(noteText, lineStart, n - lineStart, 10, lineY + 20, 0);
                            n += 2;
                            lineStart = n;
                            lineY += this.lineHeight;
                            lineWidth = 0;
                        }

                        // Width is measured one character at a time. When a character pushes the
                        // line to the limit, the text before it is drawn and that character begins
                        // the next line with its own width.
                        lineWidth += font.stringWidth(noteText.substring(n, n + 1));
                        if (lineWidth >= this.maxTextWidth) {
                            g.drawSubstring(noteText, lineStart, n - lineStart, 10, lineY + 20, 0);
                            lineStart = n;
                            lineY += this.lineHeight;
                            lineWidth = font.stringWidth(noteText.substring(n, n + 1));
                        }

                        // The last character closes the current line, so the draw length includes
                        // it.
                        if (n == textLength - 1) {
                            g.drawSubstring(noteText, lineStart, n - lineStart + 1, 10, lineY + 20, 0);
                        }
                    }
                }

                return;
            case 2:
                drawMessage(g, "\u53d1\u9001\u4e2d......");
                return;
            case 3:
				// State 3 shows the success notice until the timer passes threshold 4, then
				// resumes the paused script, sets flags 8 and moves to state 4. For step 2 it also
				// builds the battle screen once and resets battle state on each frame.
				UiResources.waitTimer.tick();
				UiResources.waitTimer.setThreshold(4);
				if(!UiResources.waitTimer.checkAndReset())	{
					if(step == 2)	{
						refreshState();
						MainGame.battleScreen.state.reset();
					}
					drawMessage(g, "\u53d1\u9001\u6210\u529f");
					return;
				}
				form.setRunning(true);
				RenroNex.GameCanvas.setCustomFlags(8);
				state = 4;
				return;
            case 4:
				// State 4 waits for threshold 8. On expiry, step 11 revives with a level up when
				// alive is set, step 10 ends a busy battle turn, and every other step moves to
				// state 8 and runs the script's "end". All paths then close the game menu and
				// clear initialized.
				UiResources.waitTimer.tick();
				UiResources.waitTimer.setThreshold(8);
				if(UiResources.waitTimer.checkAndReset()) {
				
					noteCount = 0;
					if (step == 11) {
						if(alive){
							mode = 1;
							resetNotes();
							MainGame.battleScreen.subState = 0;
							form.setRunning(true);
						}
						BattleScreen.busy = false;
						RenroNex.GameCanvas.setCustomFlags(4);
						
					}else if(step == 10){
						RenroNex.GameCanvas.setCustomFlags(4);
						if(BattleScreen.busy){
							MainGame.battleScreen.endTurn();
						}
					}else{
						state = 8;
						open("end", false);
					}
					MainGame.gameMenu.state = 0;
					MainGame.gameMenu.opened = false;
					MainGame.gameMenu.closing = false;
					MainGame.gameMenu.slideOffset = 0;
					MainGame.mapView.pendingAction = 1;
					initialized = false;
					return;
				}
				{
				// Before expiry each frame picks the reward text for the step. Steps 10 and 11
				// draw wrapped text directly, and steps 13 and 14 build the battle screen once and
				// reset battle state.
				String message = null;
				switch (step) {
					case 1:
						message = "\u83b7\u5f97\u91d1\u94b110000";
						break;
					case 2:
						MainGame.battleScreen.state.reset();
						message = "\u83b7\u5f97\u7ecf\u9a8c5000";
						break;
					case 3:
						message = "\u6210\u529f\u5f00\u901a\u53cc\u500d\u7ecf\u9a8c";
						break;
					case 4:
						message = "\u6210\u529f\u5f00\u901a\u53cc\u500d\u91d1\u94b1";
						break;
					case 5:
						message = "\u83b7\u5f97\u77ff\u77f3500";
						break;
					case 6:
						message = "\u83b7\u795e\u5175\u5229\u5668\u5e76\u5f00\u901a\u5305\u88f9\u529f\u80fd";
						break;
					case 7:
						message = "\u5f00\u901a\u5750\u9a91\u548c\u5305\u88f9\u529f\u80fd";
						break;
					case 8:
						message = "\u5f00\u901a\u5373\u65f6\u5b58\u6863\u529f\u80fd";
						break;
					case 9:
						message = "\u5f00\u901a\u5305\u88f9\u548c\u5750\u9a91\u529f\u80fd";
						break;
					case 10:
						UiResources.drawWrappedText(g, "\u7a76\u6781\u6b66\u529f\uff0c\u6d88\u706d\u6240\u6709\u654c\u4eba\u5e76\u83b7\u5f97\u53cc\u500d\u7ecf\u9a8c\u548c\u91d1\u94b1", 200, UiResources.defaultMessageX, UiResources.defaultMessageY);
						break;
					case 11:
						UiResources.drawWrappedText(g, "\u5168\u4f53\u590d\u6d3b\uff0c\u5e76\u7b49\u7ea7\u63d0\u5347\u4e00\u7ea7", 200, UiResources.defaultMessageX, UiResources.defaultMessageY);
						break;
					case 12:
						message = "\u6210\u529f\u8d2d\u4e70\u7a76\u6781\u94a5\u5319";
						break;
					case 13:
						refreshState();
						MainGame.battleScreen.state.reset();
						message = "\u5f00\u901a15-30\u7ea7\u5347\u7ea7\u529f\u80fd";
						break;
					case 14:
						refreshState();
						MainGame.battleScreen.state.reset();
						message = "\u5f00\u901a30\u7ea7\u4ee5\u4e0a\u5347\u7ea7\u529f\u80fd";
				}
				// Step 10 has already drawn its wrapped text. Step 11 leaves message null, which
				// drawMessage ignores.
				if (step != 10) {
					drawMessage(g, message);
					return;
				}

				return;
				}
            // State 5 keeps the menu visible under an owned notice for steps 3 and 4; other steps
            // leave message null, so only the menu shows until the timer returns to state 0.
            case 5:
					paintMenu(g);
					UiResources.waitTimer.tick();
                    UiResources.waitTimer.setThreshold(4);
                    if (!UiResources.waitTimer.checkAndReset()) {
	                    String message = null;
	                    switch (step) {
	                    case 3:
	                        message = "\u60a8\u5df2\u5f00\u901a\u53cc\u500d\u7ecf\u9a8c";
	                        break;
	                    case 4:
	                        message = "\u60a8\u5df2\u5f00\u901a\u53cc\u500d\u94f6\u4e24";
	                    }
	                    drawMessage(g, message);
	                    return;
                    }
                    this.state = 0;
                    return;
            case 6:
            default:
                return;
            // State 7 returns to the map, resumes the form, rebinds and saves the game menu and
            // the "three" slot, and releases this screen's menu.
            case 7:
                RenroNex.GameCanvas.setCustomFlags(2);
                MainGame.mapView.setState(3);
                UiResources.messageY = UiResources.defaultMessageY;
                if (this.form != null) {
                    this.form.setRunning(true);
                }
                this.parent.bindGameMenu();
                MainGame.gameMenu.saveSlotInfo(2);
                GameMenu.saveSettings();
                MainGame.saveSlot("three");
                this.reset();
                // The first actor's level picks the band: from baseSpacing up to below baseOffset
                // resumes the current script when the first cap is unlocked; at or above
                // baseOffset it needs the second cap.
                if ((n = ((CombatStats) MainGame.actors.elementAt(0)).getLevel()) >= CombatStats.baseSpacing && n < CombatStats.baseOffset) {
                    if (CombatStats.firstCapUnlocked()) {
                        MainGame.currentScript.setRunning(true);
                    }
                } else if (n >= CombatStats.baseOffset && CombatStats.secondCapUnlocked()) {
                	MainGame.currentScript.setRunning(true);
                }

                MainGame.checkRequirements();
                // Case 4 falls through, so pendingIndex is cleared whatever its value.
                switch (GameMenu.pendingIndex) {
                    case 4:
                        RenroNex.GameCanvas.setCustomFlags(5);
                    default:
                        GameMenu.pendingIndex = 0;
                }
                return;

            // State 9, set by the script's filed call, shows the failure notice until threshold 4
            // and then hands over to updateStep.
            case 9:
				UiResources.waitTimer.tick();
				UiResources.waitTimer.setThreshold(4);
				if(UiResources.waitTimer.checkAndReset()) {
					updateStep();
					return;
				}
				drawMessage(g, "\u53d1\u9001\u5931\u8d25");
        }

    }

    private void paintMenu(RenroNex.ScreenGraphics g) {
        if (this.menu != null) {
            this.menu.drawAll(g);
        }

    }

    /**
     * Builds the battle screen, resets it and gives it the actor list, at most once until
     * initialized is cleared.
     */
    private void refreshState() {
        if (!this.initialized) {
            MainGame.initBattleScreen();
            MainGame.battleScreen.reset();
            MainGame.battleScreen.setSlots(MainGame.actors);
            this.initialized = true;
        }

    }

    /**
     * Width is estimated as charWidth times length. With charWidth 12, six characters and a 240
     * wide screen, the box starts at 120 - 36 - 12 = 72 and is 96 wide. The box spans from
     * fontHeight + 5 above the centre to 5 below it.
     */
    public static void drawMessage(RenroNex.ScreenGraphics g, String message) {
        if (message != null) {
            int messageLen = message.length();
            int messageWidth = MainGame.charWidth * messageLen;
            int screenW = MainGame.screenWidth;
            int screenH = MainGame.screenHeight;
            int centerX = screenW / 2;
            int centerY = screenH / 2;
            if (messageWidth < screenW) {
                UiResources.fillColorRect(g, -13168380, centerX - messageWidth / 2 - 12, centerY - MainGame.fontHeight - 5, messageWidth + 24, MainGame.fontHeight + 10);
                UiResources.drawFrame2(g, centerX - messageWidth / 2 - 12, centerY - MainGame.fontHeight - 5, messageWidth + 24, MainGame.fontHeight + 10);
            } else {
                // Messages at least as wide as the screen get a fixed 230 pixel box at x 5.
                UiResources.fillColorRect(g, -13168380, 5, centerY - MainGame.fontHeight - 5, 230, MainGame.fontHeight + 10);
                UiResources.drawFrame4(g, 5, centerY - MainGame.fontHeight - 5, 230, MainGame.fontHeight + 10);
            }

            g.setColor(RenroNex.ScreenGraphics.WHITE);
            g.drawString(message, centerX, centerY, 33);
        }
    }

    /**
     * Dispatches on the function name and pops arguments in the order the script pushed them;
     * unknown names are ignored.
     */
    public final void handle(ScriptContext vmInstance, String functionName) {
        if (functionName.equals("sendSMS")) {
            this.form = vmInstance;
            // The script is paused here and resumed by state 3 after the timer expires.
            this.form.setRunning(false);
            this.address = vmInstance.popString();
            this.content = vmInstance.popString();
            String text = this.content;
            String recipient = this.address;
            this.expectedReply = text;
            if (this.request == null) {
                this.request = new SmsSender(recipient, text);
            }
        } else if (functionName.equals("getNoteModle")) {
            vmInstance.setResultInt(noteModel);
        } else if (functionName.equals("addNoteButton")) {
            String label = vmInstance.popString();
            this.menu.columnX = 65;
            this.menu.startY = 67;
            this.menu.rowHeight = 32;
            ItemListScreen listView = this.menu;
            int itemCount = listView.items.size();
            MenuItem item = new ButtonItem();
            item.setList(listView);
            item.label = label;
            // The n-th button goes to startY + 32*n, so the third (itemCount 2) lands at y 131 in
            // column 65.
            item.setPosition(listView.columnX, listView.startY + listView.rowHeight * itemCount);
            listView.addItem(item);
            listView.selectFirst();
            listView.linkItems();
        } else if (functionName.equals("getNoteContent")) {
            vmInstance.setResultInt(step);
        } else if (functionName.equals("setNoteString")) {
            // The two leading ints are popped and discarded so that the text argument can be
            // reached.
            vmInstance.popInt();
            vmInstance.popInt();
            noteText = vmInstance.popString();
        } else if (functionName.equals("setNoteState")) {
            int newState = vmInstance.popInt();
            this.state = newState;
        } else if (functionName.equals("isSendTrue")) {
            vmInstance.setResultBoolean(this.sent);
        } else if (functionName.equals("experice")) {
            int amount = vmInstance.popInt();

            for(int i = 0; i < MainGame.actors.size(); ++i) {
                ((CombatStats)MainGame.actors.elementAt(i)).addExp(amount);
            }
        } else if (functionName.equals("isDoubleMoney")) {
            boolean double_money = vmInstance.popBoolean();
            // This flag is what onCommand checks for the money option, so setting it makes a later
            // choice show the owned notice.
            BattleScene.doubleDamage = double_money;
        } else if (functionName.equals("isDoubleExperice")) {
            boolean double_experience = vmInstance.popBoolean();
            BattleScene.doubleExp = double_experience;
        } else if (functionName.equals("isAlive")) {
            alive = vmInstance.popBoolean();
            BattleScreen.busy = true;
        } else if (functionName.equals("levelF")) {
            CombatStats.setLowFlag(vmInstance.popBoolean());
        } else if (functionName.equals("levelT")) {
            CombatStats.setHighFlag(vmInstance.popBoolean());
        } else if (functionName.equals("setSendNoteCount")) {
            // Each id goes through addEquip while isEquipFull is false, and otherwise through
            // addToOwned.
            for(int i = 0; i < noteIds.length; ++i) {
                  if(!MainGame.isEquipFull()) MainGame.equipManager.addEquip((int) noteIds[i]);
                  else  MainGame.equipManager.addToOwned((int) noteIds[i]);
            }
        } else if (functionName.equals("filed")) {
            this.state = 9;
            vmInstance.popString();
        } else if (functionName.equals("music")) {
            MainGame.musicOn = vmInstance.popBoolean();
        } else if (functionName.equals("Dang")) {
            GameMenu.firstLaunch = vmInstance.popBoolean();
        } else if (functionName.equals("bag")) {
            GameMenu.bagUnlocked = vmInstance.popBoolean();
            SoundSettings.setMusicOn(true);
        } else if (functionName.equals("jiu")) {
            BattleScreen.busy = vmInstance.popBoolean();
        }

    }

    /**
     * Indexes battleScreen.slots by the actor count, so the slots must be filled first, as
     * refreshState's setSlots(actors) does. mode must be set before the call.
     */
    private void resetNotes() {
        for(int i = 0; i < MainGame.actors.size(); ++i) {
            ((CombatStats)MainGame.battleScreen.slots.elementAt(i)).setState(1);
            if (this.mode == 1) {
                MainGame.battleScreen.state.levelUp(i, 0, 0);
            } else if (this.mode == 2) {
                ((CombatStats)MainGame.battleScreen.slots.elementAt(i)).setHealth(1);
                MainGame.noEscape = 0;
            }

            ((CombatStats)MainGame.battleScreen.slots.elementAt(i)).setFlagged(false);
            MainGame.battleScreen.state.clearAilments(i);
      
        }

        MainGame.battleScreen.view.resetTurn();
        BattleScene.currentIndex = 0;
        MainGame.battleScreen.view.currentIndex = 0;
        this.reset();
    }

    /**
     * Only command id 60 is handled. A label matching one of the seven fixed strings sets step 1
     * to 7 and runs the script's "main"; any other label does nothing.
     */
    public final void onCommand(int id, String label) {
        switch (id) {
            case 60:
                String command = label;
                if (label.equals("短信购买银两")) {
                    step = 1;
                    this.open("main", false);
                    return;
                }

                if (command.equals("短信购买经验")) {
                    step = 2;
                    this.open("main", false);
                    return;
                }

                // If double experience is already active, state 5 shows the owned notice instead
                // of running the script; step is set on both paths so state 5 can pick its
                // message.
                if (command.equals("开通双倍经验")) {
                    if (!BattleScene.doubleExp) {
                        this.open("main", false);
                    } else {
                        this.state = 5;
                    }

                    step = 3;
                    return;
                }

                if (command.equals("开通双倍银两")) {
                    if (!BattleScene.doubleDamage) {
                        this.open("main", false);
                    } else {
                        this.state = 5;
                    }

                    step = 4;
                    return;
                }

                if (command.equals("短信购买矿石")) {
                    step = 5;
                    this.open("main", false);
                    return;
                }

                if (command.equals("购买神兵利器")) {
                    step = 6;
                    this.open("main", false);
                    return;
                }

                if (command.equals("麒麟兽")) {
                    step = 7;
                    this.open("main", false);
                    return;
                }
        }

    }
}
