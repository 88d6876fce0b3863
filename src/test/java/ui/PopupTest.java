package ui;

import static harness.ScriptAsm.*;
import static org.junit.Assert.*;

import harness.Emulator;
import harness.ScriptAsm;
import org.junit.Test;
import org.junit.runner.RunWith;
import script.CommandHandler;
import script.ScriptContext;
import script.ScriptManager;

/**
 * Job 5: popups hold the script that opened them until their time runs out. The dialogue box (Typewriter) reads
 * its layout through ConfigFile.loadFromResource (MapCanvas.openResource, nothing before the licence splash) and
 * moves on only on key presses, which come through a GameCanvas, i.e. a MainGame, whose constructor passes the
 * licence check in MainGame.initGame; choices likewise. So only the popup is tested.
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
}
