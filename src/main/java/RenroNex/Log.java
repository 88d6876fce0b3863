package RenroNex;

/**
 * Debug output.
 */
public final class Log
{
    private Log() {}

    /** Prints a message on its own line. */
    public static void print(String message)
    {
        System.out.println(message);
    }

    /** Writes a message to the error output. */
    public static void write(String message)
    {
        System.err.println(message);
    }
}
