/*
 * Callback that receives a running script context and a command name.
 */
package script;

public interface CommandHandler {
	void handle(ScriptContext context, String command);
}
