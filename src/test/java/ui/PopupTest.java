package ui;

import static harness.ScriptAsm.*;
import static org.junit.Assert.*;

import RenroNex.DataFilesTest;
import RenroNex.ResourceArchive;
import RenroNex.ScreenGraphics;
import harness.Emulator;
import harness.ScriptAsm;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.junit.runner.RunWith;
import script.CommandHandler;
import script.ScriptContext;
import script.ScriptManager;

/**
 * Popups hold the script that opened them until their time runs out. The dialogue box (Typewriter) reads
 * its layout through ConfigFile.loadFromResource (MapCanvas.openResource, nothing before the licence splash), so
 * /Dialogue.ini is packed into an archive that archivePath names meanwhile. Keys come through a GameCanvas: Keys,
 * without MainGame, whose constructor passes the licence check in MainGame.initGame; a key is never released
 * (GameCanvas.keyReleased holds a check), so a choice is not taken here.
 */
@RunWith(Emulator.class)
public class PopupTest {
	@Test
	public void popupHoldsTheScriptUntilItsTimeRunsOut() throws Exception {
		final Popup cue = new Popup(120, 160);
		final StringBuffer log = new StringBuffer();
		ScriptAsm s = new ScriptAsm(new String[0], new String[0]);
		s.function("main", 0, op(30, s.host("cue")), op(30, s.host("after")), op(29));
		Emulator.resource("popup.rc", ScriptAsm.archive(new String[] {"/popup/main.s"}, new byte[][] {s.bytes()}));
		ScriptManager manager = ScriptManager.getInstance();
		new script.ScriptCallHandler(); // the "temp" handler MainGame makes
		game.MainGame.clearScript(null); // no other test's scripts run here
		ScriptContext script = manager.create("/popup/main.s", new CommandHandler() {
			public void handle(ScriptContext context, String command) {
				log.append(command).append(' ');
				if (command.equals("cue")) { // as MainGame shows a cue
					cue.setText("!");
					Popup.timer = 2;
					cue.setCallback(context);
				}
			}
		});
		script.callByNameSync("main", false);
		manager.update();
		for (int i = 0; i < 2; i++) {
			cue.update();
			manager.update();
			assertEquals("cue ", log.toString());
		}
		cue.update();
		manager.update();
		assertEquals("cue after ", log.toString());
	}

	/** The game canvas's keys without MainGame; they reach the widgets as MainGame.onKeyPressed hands them on. */
	static class Keys extends RenroNex.GameCanvas {
		public void onUpdate() {}
		public void onKeyPressed(int keyCode) { Widget.dispatchPress(keyCode); }
		public void onKeyReleased(int keyCode) { Widget.dispatchRelease(keyCode); }
	}

	@Test
	public void choiceStaysOnScreenWhileOkIsHeld() throws Exception {
		app.text.ShopTest.frames(); // the box's frame
		String[] keys = {"/Dialogue.ini", "/kuang2.ini"};
		Emulator.resource("dialogue.rc", ScriptAsm.archive(keys, new byte[][] {
				DataFilesTest.bytes(keys[0]), DataFilesTest.bytes(keys[1])}));
		Typewriter dialogue = new Typewriter();
		ResourceArchive.archivePath = "/dialogue.rc";
		try {
			dialogue.loadConfig("/Dialogue.ini");
		} finally {
			ResourceArchive.archivePath = "";
		}
		dialogue.start(); // as main_toSelectDialogue opens it (MainGame)
		dialogue.setSelectPosition(0); // the lower box: choices at (160, 224), 72x20, one above the other
		dialogue.setPaused(false);
		dialogue.setText("?");
		dialogue.showOptions("A\u0007B");
		Image screen = Image.createImage(240, 320);
		ScreenGraphics g = new ScreenGraphics(240, 320);
		g.setGraphics(screen.getGraphics());
		int[] pixel = new int[1];
		for (int i = 0; i < 4; i++) {
			if (i == 3) new Keys().keyPressed(-5); // OK held on the first choice
			g.resetClip();
			g.setColor(-1);
			g.fillRect(0, 0, 240, 320);
			dialogue.update();
			dialogue.paint(g);
		}
		screen.getRGB(pixel, 0, 1, 166, 234, 1, 1);
		assertEquals(0xff5e1b00, pixel[0]); // the focused choice's box
	}
}
