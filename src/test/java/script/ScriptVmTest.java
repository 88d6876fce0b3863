package script;

import static harness.ScriptAsm.*;
import static org.junit.Assert.*;

import harness.Emulator;
import harness.ScriptAsm;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The script VM loads a compiled script from its archive and runs it, calling host commands.
 * Every instruction that resolves its first operand (arithmetic, PUSH, jumps, SLEEP) passes the licence
 * check in ScriptContext.resolveFirst, so these tests use only MOV, INC, DEC, NOT, CALL, XCALL, RET and HOST.
 */
@RunWith(Emulator.class)
public class ScriptVmTest {
	static final int MOV = 0, NOT = 7, INC = 8, DEC = 9, CALL = 28, RET = 29, HOST = 30, XCALL = 38;

	/** Logs each command; "ask" answers 41, "name" answers "hero". */
	static class Host implements CommandHandler {
		StringBuffer log = new StringBuffer();

		public void handle(ScriptContext context, String command) {
			log.append(command).append(' ');
			// The VM reads this result through the R operand.
			if (command.equals("ask")) context.setResultInt(41);
			if (command.equals("name")) context.setResultString("hero");
		}
	}

	static Host host, category;
	static ScriptContext context;

	/** Puts the scripts into /name.rc as /name/main.s (and /name/lib.s) and runs function fn of main for two ticks. */
	static LazyString[] run(String name, ScriptAsm main, ScriptAsm lib, String fn) throws Exception {
		String[] keys = {"/" + name + "/main.s", "/" + name + "/lib.s"};
		// Without a lib, main is stored under lib.s as well, so the archive always holds two keys.
		byte[][] data = {main.bytes(), (lib == null ? main : lib).bytes()};
		Emulator.resource(name + ".rc", ScriptAsm.archive(keys, data));
		host = new Host();
		category = new Host();
		ScriptManager manager = ScriptManager.getInstance();
		new ScriptCallHandler(); // the "temp" handler MainGame makes
		game.MainGame.clearScript(null); // no other test's scripts run here
		manager.register(category, "tst");
		context = manager.create(keys[0], host);
		// The call does not wait here; the two update ticks below run the script.
		context.callByNameSync(fn, false);
		manager.update();
		manager.update();
		// The script is looked up by name, without the leading slash or ".s".
		return ScriptManager.scripts[ScriptManager.findScript(name + "/main")].variables;
	}

	@Test
	public void runsCompiledScriptCallingHostCommands() throws Exception {
		ScriptAsm lib = new ScriptAsm(new String[0], new String[] {"k"});
		lib.function("done", 0, op(HOST, lib.host("finished")), op(RET));
		ScriptAsm s = new ScriptAsm(new String[] {"vm1/lib"}, new String[] {"g", "s"});
		// tst_ask sets g to 41 and bump raises it to 42. Then done runs in lib, and lib's global k
		// takes g, so it is 42.
		s.function("main", 0, op(HOST, s.host("tst_ask")), op(MOV, glob(0), R), op(CALL, fn(1)),
				op(HOST, s.host("tst_name")), op(MOV, glob(1), R), op(XCALL, s.ext(0, "done")),
				op(MOV, s.ext(0, "k"), glob(0)), op(RET));
		s.function("bump", 0, op(INC, glob(0)), op(RET));
		LazyString[] g = run("vm1", s, lib, "main");
		// "tst_" commands go to the handler registered as "tst", plain ones to the context's own host
		assertEquals("ask name ", category.log.toString());
		assertEquals("finished ", host.log.toString());
		assertEquals(42, g[0].intValue);
		assertEquals("hero", g[1].toText());
		assertEquals(42, ScriptManager.scripts[ScriptManager.findScript("vm1/lib")].variables[0].intValue);
	}

	@Test
	public void movesBetweenOperandKindsAndFrames() throws Exception {
		ScriptAsm s = new ScriptAsm(new String[0], new String[] {"a", "b", "c", "d"});
		// local 5 goes to A and then to B. inner's own local 7 lands in d. b is 5, DEC makes it 4,
		// and NOT makes it ~4, which is -5.
		s.function("main", 1, op(MOV, loc(0), imm(5)), op(MOV, A, loc(0)), op(MOV, B, A), op(CALL, fn(1)),
				op(MOV, glob(0), loc(0)), op(MOV, glob(1), B), op(DEC, glob(1)), op(NOT, glob(1)),
				op(MOV, glob(2), s.lit("x")), op(RET));
		s.function("inner", 1, op(MOV, loc(0), imm(7)), op(MOV, glob(3), loc(0)), op(RET));
		LazyString[] g = run("vm2", s, null, "main");
		assertEquals(5, g[0].intValue); // the callee's local did not overwrite the caller's
		assertEquals(~4, g[1].intValue);
		assertEquals("x", g[2].toText());
		assertEquals(7, g[3].intValue);
	}

	@Test
	public void scriptKeptByClearScriptIsFoundAgain() throws Exception {
		ScriptAsm s = new ScriptAsm(new String[0], new String[0]);
		s.function("main", 0, op(RET));
		byte[] code = s.bytes();
		// Both keys hold the same code, so two slots are taken before the clear.
		Emulator.resource("slots.rc", ScriptAsm.archive(new String[] {"/slots/a.s", "/slots/b.s"}, new byte[][] {code, code}));
		ScriptManager manager = ScriptManager.getInstance();
		new ScriptCallHandler();
		game.MainGame.clearScript(null);
		manager.create("/slots/a.s", null);
		ScriptContext kept = manager.create("/slots/b.s", null);
		game.MainGame.clearScript(kept); // main_clearScript: frees every script slot but the caller's
		assertEquals(kept.currentClass, ScriptManager.findOrLoadScript("/slots/b.s"));
	}

	@Test
	public void syncCallReturnsWhenTheScriptEndsBeforeTheCallerWaits() throws Exception {
		ScriptAsm s = new ScriptAsm(new String[0], new String[0]);
		s.function("main", 0, op(HOST, s.host("done")), op(RET));
		// An unknown function name only creates the context; nothing runs.
		run("vm4", s, null, "nosuch");
		Thread caller = new Thread() {
			public void run() {
				context.callByNameSync("main", true);
			}
		};
		// A daemon thread, so that a caller stuck in wait cannot keep the JVM alive.
		caller.setDaemon(true);
		// Holding the lock blocks the caller before it waits. The tick then finishes main first,
		// so the caller must notice the end without any notify after its wait.
		synchronized (context.lock) { // the caller stops short of its wait while the game tick runs main to its end
			caller.start();
			while (caller.getState() != Thread.State.BLOCKED) Thread.yield();
			ScriptManager.getInstance().update();
		}
		// The timeout turns a hang into a failed assertion instead of a stuck test.
		caller.join(2000);
		assertEquals("done ", host.log.toString());
		assertFalse(caller.isAlive());
	}

	@Test
	public void createReusesTheScriptsSlotWhenAllAreTaken() throws Exception {
		ScriptAsm s = new ScriptAsm(new String[0], new String[0]);
		s.function("main", 0, op(HOST, s.host("shown")), op(RET));
		run("vm5", s, null, "nosuch");
		ScriptManager manager = ScriptManager.getInstance();
		// Together with run's own create this makes 200 contexts of the same script, so the next
		// create finds every slot taken.
		for (int i = 1; i < 200; i++) manager.create("/vm5/main.s", host); // e.g. the purchase screen opened again and again
		manager.create("/vm5/main.s", host).callByNameSync("main", false);
		manager.update();
		assertEquals("shown ", host.log.toString());
	}

	@Test
	public void unknownNamesAndOpcodesAreSkipped() throws Exception {
		ScriptAsm s = new ScriptAsm(new String[0], new String[0]);
		// There is no handler for the category "nosuch", and 0x40 is not an opcode, so both are
		// passed over.
		s.function("main", 0, op(HOST, s.host("nosuch_thing")), op(0x40), op(HOST, s.host("plain")), op(RET));
		// a missing function leaves the context idle
		run("vm3", s, null, "nosuch");
		assertEquals("", host.log.toString());
		// an unknown category and an unknown opcode do nothing; main runs once and ends
		run("vm3", s, null, "main");
		assertEquals("plain ", host.log.toString());
	}
}
