/*
 * Holds one function's name, frame size and code chunks as byte arrays.
 */
package script;

public final class ScriptFunction {
	String name;
	byte[][] code;
	int frameSize;
}
