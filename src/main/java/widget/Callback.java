package widget;

/**
 * Callback for menu events: receives a numeric action identifier and a text payload.
 */
public interface Callback {
    /**
     * Invoked on a list's registered listener; what actionId and data mean is set by the calling
     * list.
     */
    void onCommand(int actionId, String data);
}
