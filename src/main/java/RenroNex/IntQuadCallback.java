/*
 * Callback type that receives four int values in a single call.
 */
package RenroNex;

public interface IntQuadCallback {
  void accept(int first, int second, int third, int fourth);
}
