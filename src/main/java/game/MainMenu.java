/*
 * Runs the title screen as a state machine: update reads keys and moves the static state through a
 * music prompt (0), the button menu (1), a one-step transition (2), the load-slot list (3), a link
 * prompt (4), message screens (5, 6), exit confirmation (7), a no-save notice (8) and restart (9),
 * while render draws whichever state is current. The script /start.s reaches this class through
 * handle, which sets sprites, button ids, messages and the state itself. Button navigation in
 * state 1 needs "xuanze" and then "addMainButton" to have filled buttonIds first.
 */
package game;

import RenroNex.GameCanvas;
import RenroNex.KApp;
import RenroNex.AnimatedSprite;
import RenroNex.ScreenGraphics;

import battle.UiResources;

import script.CommandHandler;
import script.ScriptContext;

import ui.Popup;

import javax.microedition.io.ConnectionNotFoundException;

public final class MainMenu implements CommandHandler {
	private MainGame game;
	ScriptContext script;
	private AnimatedSprite backMenu;
	private AnimatedSprite mainMenu;
	/**
	 * Static, so the static drawBackground can read it and script commands can set it through
	 * handle.
	 */
	public static int state;
	/**
	 * Text shown in states 5 and 6, supplied by the synopsis, help and about script commands.
	 */
	private String message;
	private int selectedIndex;
	/**
	 * Animation indices of the menu buttons in on-screen order; the pressed look of button id n is
	 * animation n + 6.
	 */
	private int[] buttonIds;
	/**
	 * State chosen on confirm and acted on in state 2; button id n maps to n + 2.
	 */
	private int pendingState;
	/**
	 * Highlighted save slot in state 3, kept within 0..2.
	 */
	private int slot;

	public MainMenu(MainGame pMainGame) {
		game = pMainGame;
	}

	/**
	 * Reloads /start.s on every call with this object as handler and runs the label synchronously,
	 * so the script's commands reach handle before this returns.
	 */
	public final void startScript(String label, boolean force) {
		script = null;
		if (script == null) {
			script = MainGame.loadScript("/start.s", this);
		}

		script.callByNameSync(label, false);
	}

	public final void update() {
		switch (state) {
		// The first key turns music on at volume 100 and starts the map tune; the second mutes,
		// and both lead to the menu.
		case 0:
			if (GameCanvas.isKeyPressed(262144)) {
				state = 1;
				MainGame.musicOn = true;
				MainGame.setVolume(100);
				MainGame.playMusic("/music/bmap.mid");
			} else if (GameCanvas.isKeyPressed(524288)) {
				state = 1;
				MainGame.musicOn = false;
				GameMenu.volumeStep = 5;
				MainGame.setVolume(0);
			}
			break;
		case 1:
			// Two pairs of keys step the selection, wrapping at both ends: with 4 buttons,
			// stepping back from 0 gives 3.
			if (GameCanvas.isKeyPressed(8192)) {
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = buttonIds.length - 1;
				}
				mainMenu.setAnimIndex(buttonIds[selectedIndex]);
			} else if (GameCanvas.isKeyPressed(16384)) {
				selectedIndex++;
				if (selectedIndex > buttonIds.length - 1) {
					selectedIndex = 0;
				}
				mainMenu.setAnimIndex(buttonIds[selectedIndex]);
			}

			if (GameCanvas.isKeyPressed(32768)) {
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = buttonIds.length - 1;
				}
				mainMenu.setAnimIndex(buttonIds[selectedIndex]);
			} else if (GameCanvas.isKeyPressed(65536)) {
				selectedIndex++;
				if (selectedIndex > buttonIds.length - 1) {
					selectedIndex = 0;
				}
				mainMenu.setAnimIndex(buttonIds[selectedIndex]);
			} else if (GameCanvas.isKeyPressed(131072)
					|| GameCanvas.isKeyPressed(64)) {
				// Shows the pressed frame, for example id 2 becomes animation 8, which render
				// keeps showing during state 2.
				mainMenu.setAnimIndex(buttonIds[selectedIndex] + 6);
				// For example, button id 3 gives pending state 5.
				switch (buttonIds[selectedIndex]) {
				case 0:
					pendingState = 2;
					break;
				case 1:
					pendingState = 3;
					break;
				case 2:
					pendingState = 4;
					break;
				case 3:
					pendingState = 5;
					break;
				case 4:
					pendingState = 6;
					break;
				case 5:
					pendingState = 7;
				}

				state = 2;
			}
			break;
		case 2:
			// The shared wait timer is ticked with threshold 1, and the pending choice runs only
			// once checkAndReset reports it reached.
			UiResources.waitTimer.tick();
			UiResources.waitTimer.setThreshold(1);
			if (UiResources.waitTimer.checkAndReset()) {
				switch (pendingState) {
				case 2:
					// A new game drops the menu sprites, prepares the save slots and stops the
					// menu music before handing control to the game.
					clearMenus();
					GameMenu.initSlots();
					MainGame.musicPlayer.release();
					game.startBegin();
					GameCanvas.setCustomFlags(2);
					break;
				case 3:
					state = 3;
					break;
				case 4:
					state = 4;
					break;
				case 5:
					// The old message is cleared first so it isn't drawn before the script pushes
					// the new text.
					message = null;
					startScript("help", false);
					break;
				case 6:
					message = null;
					startScript("about", false);
					break;
				case 7:
					state = 7;
				}
			}
			break;
		case 3:
			// Three slots wrap around: stepping back from 0 gives 2, and stepping forward from 2
			// gives 0.
			if (GameCanvas.isKeyPressed(8192)
					|| GameCanvas.isKeyPressed(8)) {
				slot--;
				if (slot < 0) {
					slot = 2;
				}
			} else if (GameCanvas.isKeyPressed(16384)
					|| GameCanvas.isKeyPressed(512)) {
				slot++;
				if (slot > 2) {
					slot = 0;
				}
			} else if (GameCanvas.isKeyPressed(131072)
					|| GameCanvas.isKeyPressed(64)) {
				switch (slot) {
				case 0:
					// A slot counts as saved only with a non-empty name and a non-zero level;
					// otherwise state 8 shows a notice and then returns to state 3.
					if (!GameMenu.slotNames[0].equals("")
							&& GameMenu.slotLevels[0] != 0) {
						loadSlot("one", 0);
					} else {
						state = 8;
					}
					break;
				case 1:
					if (!GameMenu.slotNames[1].equals("")
							&& GameMenu.slotLevels[1] != 0) {
						loadSlot("two", 1);
					} else {
						state = 8;
					}
					break;
				case 2:
					if (!GameMenu.slotNames[2].equals("")
							&& GameMenu.slotLevels[2] != 0) {
						loadSlot("three", 2);
					} else {
						state = 8;
					}
				}
			} else if (GameCanvas.isKeyPressed(524288)) {
				// Going back resets the slot and restores the selected button's normal frame,
				// which had been set to its pressed frame.
				slot = 0;
				mainMenu.setAnimIndex(buttonIds[selectedIndex]);
				state = 1;
			}
			break;
		case 4:
			if (GameCanvas.isKeyPressed(262144)) {
				startScript("moreGame", false);
			} else if (GameCanvas.isKeyPressed(524288)) {
				mainMenu.setAnimIndex(buttonIds[selectedIndex]);
				state = 1;
			}
			break;
		case 5:
			if (GameCanvas.isKeyPressed(524288)) {
				mainMenu.setAnimIndex(buttonIds[selectedIndex]);
				state = 1;
			}
			break;
		case 6:
			if (GameCanvas.isKeyPressed(524288)) {
				mainMenu.setAnimIndex(buttonIds[selectedIndex]);
				state = 1;
			}
			break;
		case 7:
			// The first key returns to the menu and the second exits the game.
			if (GameCanvas.isKeyPressed(262144)) {
				mainMenu.setAnimIndex(buttonIds[selectedIndex]);
				state = 1;
			} else if (GameCanvas.isKeyPressed(524288)) {
				game.exitGame();
			}
			break;
		// Reached through the script "end" command; each update restarts the game.
		case 9:
			game.restartGame();
		}
	}

	/**
	 * With both sprites null, render skips them in states 1 and 2.
	 */
	private void clearMenus() {
		backMenu = null;
		mainMenu = null;
	}

	/**
	 * Volume is set to zero before the slot is loaded.
	 */
	private void loadSlot(String slotName, int slotIndex) {
		clearMenus();
		MainGame.setVolume(0);
		MainGame.gameMenu.loadGame(slotName, slotIndex);
	}

	public final void render(ScreenGraphics g) {
		switch (state) {
		case 0:
			g.setColor(ScreenGraphics.WHITE);
			g.drawString("是否开启音乐", MainGame.screenWidth / 2,
					MainGame.screenHeight / 2, 33);
			g.drawString("是", 2, MainGame.screenHeight - MainGame.fontHeight,
					20);
			g.drawString("否", MainGame.screenWidth - MainGame.charWidth,
					MainGame.screenHeight - MainGame.fontHeight, 20);
			break;
		case 1:
		case 2:
			if (backMenu != null) {
				backMenu.update();
				backMenu.draw(g, GameCanvas.getScreenWidth() / 2,
						GameCanvas.getScreenHeight());
			}

			if (mainMenu != null) {
				mainMenu.update();
				// The menu is centred and placed by its height: on a 320-pixel screen with a
				// 90-pixel sprite, y = 320 - 30 + 5 = 295.
				mainMenu.draw(g, MainGame.screenWidth / 2,
						MainGame.screenHeight - mainMenu.getHeight() / 3 + 5);
			}
			break;
		case 3:
			drawMenuFrame(g);
			break;
		case 4:
			// "/n" inside the text is the line-break marker that drawWrappedText recognises.
			drawWrappedText(g, "是否连接到更多游戏/n        确认进入", 50, 130, 150);
			UiResources.drawWrappedText(g, "确认", 130, 2,
					MainGame.screenHeight - MainGame.fontHeight);
			UiResources.drawWrappedText(g, "退出", 130, MainGame.screenWidth
					- (MainGame.charWidth << 1), MainGame.screenHeight
					- MainGame.fontHeight);
			break;
		case 5:
			drawBackground(g);
			if (message != null) {
				drawWrappedText(g, message, 15, 15, 225);
			}
			break;
		case 6:
			drawBackground(g);
			if (message != null) {
				drawWrappedText(g, message, 20, 20, 220);
			}
			break;
		case 7:
			g.setColor(ScreenGraphics.WHITE);
			g.drawString("确认退出", MainGame.screenWidth / 2,
					MainGame.screenHeight / 2, 33);
			UiResources.drawWrappedText(g, "否", 130, 2,
					MainGame.screenHeight - MainGame.fontHeight);
			UiResources.drawWrappedText(g, "是", 130, MainGame.screenWidth
					- MainGame.charWidth, MainGame.screenHeight
					- MainGame.fontHeight);
			break;
		case 8:
			drawMenuFrame(g);
			// Rendering also advances the timer here: the notice stays until the threshold of 4 is
			// reached, and then render itself moves the state back to 3.
			UiResources.waitTimer.tick();
			UiResources.waitTimer.setThreshold(4);
			if (!UiResources.waitTimer.checkAndReset()) {
				SmsPurchaseScreen.drawMessage(g, "没有存档");
			} else {
				state = 3;
			}
		}

	}

	/**
	 * Fills the screen and draws a frame one pixel outside each edge; the OK button is left out in
	 * states 5 and 6, where only the cancel key leads away.
	 */
	private static void drawBackground(ScreenGraphics g) {
		UiResources.fillColorRect(g, -10609920, 0, 0, MainGame.screenWidth,
				MainGame.screenHeight);
		UiResources.drawFrame1(g, -1, -1, MainGame.screenWidth + 2,
				MainGame.screenHeight + 2);
		if (state != 5 && state != 6) {
			UiResources.drawOkButton(g, 0, MainGame.screenHeight
					- UiResources.okPicture.getHeight());
		}

		UiResources.drawCancelButton(g, MainGame.screenWidth
				- UiResources.cancelPicture.getWidth(),
				MainGame.screenHeight - UiResources.cancelPicture.getHeight());
	}

	/**
	 * The slot list is drawn over the background; the clip is reset between the save list and the
	 * slots.
	 */
	private void drawMenuFrame(ScreenGraphics g) {
		drawBackground(g);
		GameMenu.drawSaveList(g, 6, false);
		g.resetClip();
		MainGame.gameMenu.drawLoadSlots(g, slot);
	}

	/**
	 * Exits the game and then hands the URL to the platform; when back is true, a failed request
	 * calls exitGame again, and failures are otherwise only logged or ignored.
	 */
	private void launchUrl(String url, boolean back) {
		try {
			game.exitGame();
			KApp.getInstance().platformRequest(url);
		} catch (ConnectionNotFoundException ex) {
			if (back) {
				game.exitGame();
			}

			ex.printStackTrace();
		} catch (Throwable th) {
			if (back) {
				game.exitGame();
			}
		}
	}

	public final void handle(ScriptContext vm, String label) {
		// While MapCanvas.checkSecondKey returns true, every script command is ignored.
		if (MapCanvas.checkSecondKey())
			return;

		String imgName;
		boolean back;
		if (label.equals("state")) {
			state = vm.popInt();
		} else if (label.equals("synopsis")) {
			message = vm.popString();
		} else if (label.equals("help")) {
			message = vm.popString();
		} else if (label.equals("about")) {
			message = vm.popString();
		} else if (label.equals("more")) {
			// The flag is popped before the URL.
			back = vm.popBoolean();
			launchUrl(vm.popString(), back);
		} else if (label.equals("addMainBack")) {
			// The first value popped is the image name, and the second names the sprite resource.
			imgName = vm.popString();
			backMenu = MapCanvas.loadSpriteResource(vm.popString(), imgName);
		} else {
			int count;
			if (label.equals("addMainMenu")) {
				imgName = vm.popString();
				mainMenu = MapCanvas.loadSpriteResource(vm.popString(),
						imgName);
			} else if (label.equals("xuanze")) {
				// Sizes buttonIds; addMainButton then pops exactly that many ids, so it fails if
				// it runs before this command.
				buttonIds = new int[vm.popInt()];
			} else if (label.equals("addMainButton")) {
				for (count = 0; count < buttonIds.length; ++count) {
					buttonIds[count] = vm.popInt();
				}
			} else if (label.equals("end")) {
				// Clears the popup timer and sets the flags, and state 9 makes the next update
				// restart the game.
				Popup.timer = 0;
				GameCanvas.setCustomFlags(1);
				state = 9;
			} else if (label.equals("ended")) {
				back = vm.popBoolean();
				launchUrl(vm.popString(), back);
			}
		}

	}

	/**
	 * Breaks lines by width: each character's width is added, and once the total reaches maxWidth
	 * the line so far is drawn without that character, which starts the next line. With maxWidth
	 * 150 and 12-pixel characters, the 13th character brings the total to 156, so 12 are drawn and
	 * the next line starts at width 12; the last character draws whatever remains.
	 */
	private static void drawWrappedText(ScreenGraphics g, String str, int x,
			int y, int maxWidth) {
		int strLen = str.length();
		int lineStep = MainGame.fontHeight + 1;
		int lineWidth = 0;
		int lineStart = 0;
		int offsetY = 0;
		g.setColor(ScreenGraphics.WHITE);

		for (int i = 0; i < strLen; ++i) {
			// "/n" in the text forces a line break
			if (i < strLen - 2
					&& str.substring(i, i + 2).equals("/n")) {
				g.drawSubstring(str, lineStart, i - lineStart, x, y
						+ offsetY, 0);
				// Skips the two marker characters; the character after them is measured in this
				// same pass.
				i += 2;
				lineStart = i;
				offsetY += lineStep;
				lineWidth = 0;
			}

			lineWidth += MainGame.font.stringWidth(str.substring(i,
					i + 1));
			if (lineWidth >= maxWidth) {
				g.drawSubstring(str, lineStart, i - lineStart, x, y
						+ offsetY, 0);
				lineStart = i;
				offsetY += lineStep;
				lineWidth = MainGame.font.stringWidth(str.substring(
						i, i + 1));
			}

			if (i == strLen - 1) {
				g.drawSubstring(str, lineStart, i - lineStart + 1, x,
						y + offsetY, 0);
			}
		}

	}
}
