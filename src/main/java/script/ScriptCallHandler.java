/*
 * Handles calls between scripts. callScript pops a path and pauses the caller, then loads the
 * callee through MainGame with a frame linking both. It pushes the frame on a shared stack and
 * runs the callee's main. returnScript pops the top frame and resumes its caller.
 */
package script;

import RenroNex.Log;
import game.MainGame;

import java.util.Vector;

public final class ScriptCallHandler implements CommandHandler {
	public static Vector callStack;

	public ScriptCallHandler() {
		// Each construction replaces the static stack, dropping any frames still pending.
		callStack = new Vector();
	}

	@Override
	public final void handle(ScriptContext context, String commandName) {
		Log.print(commandName);
		if (commandName.equals("callScript")) {
			String scriptPath = context.popString();
			context.setRunning(false);
			ScriptFrame frame = new ScriptFrame();
			frame.caller = context;
			frame.callee = MainGame.loadScript(scriptPath, frame);
			callStack.addElement(frame);
			frame.callee.callByName("main");
		} else if (commandName.equals("returnScript")) {
			int length = callStack.size();
			ScriptFrame frame = length < 1 ? null : ((ScriptFrame) callStack.elementAt(length - 1));
			if (length >= 1) {
				Log.print("Temp length :" + length);
				callStack.removeElementAt(length - 1);
			}
			if (frame != null) {
				frame.caller.setRunning(true);
			}
		}
	}
}
