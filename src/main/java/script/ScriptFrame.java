/*
 * Links the calling and called script contexts; its handle method does nothing.
 */
package script;

public final class ScriptFrame implements CommandHandler {
	public ScriptContext callee;
	public ScriptContext caller;

	@Override
	public final void handle(ScriptContext context, String command) {
	}
}
