package game;

/**
 * Stand-in for the SMS billing gateway (the phone's WMA SMS sender that bills a
 * purchase). No SMS is sent and nothing is billed here: every request answers
 * UNPAID, i.e. the reply never equals the sent text and the request reports
 * failure, so SmsPurchaseScreen shows "send failed" and its script goes on.
 *
 * Only the members SmsPurchaseScreen and MainGame use are here.
 */
public class SmsSender {

    /** Address of the last request (MainGame.getSmsAddress()). */
    public static String address;

    /** The gateway's reply; polled every frame by MainGame (customFlags 14). */
    public String response;

    /** True when the request failed (MainGame then drops it). */
    public boolean failed;

    public SmsSender(String recipient, String text) {
        address = recipient;
        // longer than the text, so it never equals it
        response = "UNPAID:" + text;
        failed = true;
    }
}
