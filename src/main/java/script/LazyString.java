/*
 * Holds an int, a counter or text, selected by state, and converts it to text when asked.
 */
package script;

public final class LazyString {
	int state;
	volatile int intValue;
	volatile int counterValue;
	volatile String textValue;

	public final String toText() {
		String result = "";
		if (this.state == 0) {
			result = result + this.intValue;
		} else if (this.state == 1) {
			result = result + this.counterValue;
		} else if (this.state == 2) {
			result = result + this.textValue;
		}
		// Switching to state 2 makes later calls return the cached text; an unknown state yields
		// an empty string.
		this.state = 2;
		return this.textValue = result;
	}
}
