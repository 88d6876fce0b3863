/*
 * Pairs a variable name with its stored index; the constructor ignores its argument.
 */
package script;

public final class ScriptEntry {
	public String name;
	public int index;

	public ScriptEntry(Script item) {
	}
}
