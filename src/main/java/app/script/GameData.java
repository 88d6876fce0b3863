/*
 * Holds game-wide script state in static arrays and answers script commands that read and write
 * it. The static initializer, and initConfig later, read /config.ini through ResourceArchive, size
 * the name, integer, role, main-label and box-label arrays from it, then fill an eight-entry color
 * table. Scripts reach the data through handle, which pops arguments from a ScriptContext and sets
 * results on it, while Java code uses the static getters.
 */
package app.script;

import RenroNex.ResourceArchive;
import RenroNex.ScreenGraphics;
import script.CommandHandler;
import script.ScriptContext;

public final class GameData implements CommandHandler {
    private static String[] names;
    private static int[] intValues;
    private static String[] roleNames;
    private static int[] colors;
    public static int[] mainLabels;
    public static boolean[] boxLabels;
    /**
     * Created only by the constructor, with 100 slots, so it is null until a GameData exists and
     * is zeroed again by each new instance.
     */
    public static int[] selfLabels;
    /**
     * The static initializer sets this to 0; initConfig leaves it unchanged.
     */
    private static int mainEventNum;
    
    static {
        String[] array = new String[1];
        array[0] = "/config.ini";
        byte[][] entries = new byte[1][0];
        final byte[][] loadEntries = ResourceArchive.loadEntries(array);
        // If the archive returns null, the one-element array of empty bytes is kept, so ConfigFile
        // still gets an entry to parse.
        if (loadEntries != null) {
            entries = loadEntries;
        }
        final RenroNex.ConfigFile configFile = new RenroNex.ConfigFile(array[0], entries[0]);
        // These lengths come from the config file, so they bound the indices scripts may use; an
        // index outside them throws ArrayIndexOutOfBoundsException.
        GameData.names = new String[configFile.getInt("STRING_SIZE", 10)];
        GameData.intValues = new int[configFile.getInt("INT_SIZE", 100)];
        (GameData.roleNames = new String[configFile.getInt("ROLE_SIZE", 20)])[0] = "\u536b\u9053";
        GameData.mainLabels = new int[configFile.getInt("MAIN_LABEL_SIZE", 200)];
        GameData.boxLabels = new boolean[configFile.getInt("BOX_LABEL_SIZE", 1000)];
        (GameData.colors = new int[8])[0] = ScreenGraphics.BLACK;
        GameData.colors[1] = ScreenGraphics.YELLOW;
        GameData.colors[2] = ScreenGraphics.RED;
        GameData.colors[3] = ScreenGraphics.GREEN;
        GameData.colors[4] = ScreenGraphics.PINK;
        GameData.colors[5] = -9291243;
        GameData.colors[6] = ScreenGraphics.BLUE;
        GameData.colors[7] = ScreenGraphics.WHITE;
        GameData.mainEventNum = 0;
    }
    
    public GameData() {
        GameData.selfLabels = new int[100];
    }
    
    /**
     * Rebuilds every config-sized array and the color table, which discards all stored names,
     * values and labels; selfLabels and mainEventNum are not touched. Entry 5 of the color table
     * is ScreenGraphics.GRAY here, not the literal set in the static initializer.
     */
    public static void initConfig() {
        String[] array = new String[1];
        array[0] = "/config.ini";
        byte[][] entries = new byte[1][0];
        final byte[][] loadEntries = ResourceArchive.loadEntries(array);
        if (loadEntries != null) {
            entries = loadEntries;
        }
        final RenroNex.ConfigFile configFile = new RenroNex.ConfigFile(array[0], entries[0]);
        GameData.names = new String[configFile.getInt("STRING_SIZE", 10)];
        GameData.intValues = new int[configFile.getInt("INT_SIZE", 100)];
        (GameData.roleNames = new String[configFile.getInt("ROLE_SIZE", 20)])[0] = "\u536b\u9053";
        GameData.mainLabels = new int[configFile.getInt("MAIN_LABEL_SIZE", 200)];
        GameData.boxLabels = new boolean[configFile.getInt("BOX_LABEL_SIZE", 1000)];
        (GameData.colors = new int[8])[0] = ScreenGraphics.BLACK;
        GameData.colors[1] = ScreenGraphics.YELLOW;
        GameData.colors[2] = ScreenGraphics.RED;
        GameData.colors[3] = ScreenGraphics.GREEN;
        GameData.colors[4] = ScreenGraphics.PINK;
        GameData.colors[5] = ScreenGraphics.GRAY;
        GameData.colors[6] = ScreenGraphics.BLUE;
        GameData.colors[7] = ScreenGraphics.WHITE;
    }
    
    public static void setMainEventNum(final int mainEventNum) {
        GameData.mainEventNum = mainEventNum;
    }
    
    public static int getMainEventNum() {
        return GameData.mainEventNum;
    }
    
    public static String getString(final int n) {
        return GameData.names[n];
    }
    
    public static int getInt(final int n) {
        return GameData.intValues[n];
    }
    
    public static String getRole(final int n) {
        return GameData.roleNames[n];
    }
    
    public static int getColor(final int n) {
        return GameData.colors[n];
    }
    
    /**
     * Commands that match no branch are ignored. Get commands pop an index and set the result; set
     * commands pop the value first and the index second.
     */
    public final void handle(final ScriptContext scriptContext, final String command) {
        if (command.equals("getMainEventNum")) {
            scriptContext.setResultInt(GameData.mainEventNum);
        }
        else if (command.equals("setMainEventNum")) {
            GameData.mainEventNum = scriptContext.popInt();
        }
        else if (command.equals("getMainLabel")) {
            final int index = scriptContext.popInt();
            scriptContext.setResultInt(GameData.mainLabels[index]);
        }
        else if (command.equals("setMainLabel")) {
            // For setMainLabel with index 4 and value 7, popInt first yields 7 and then 4, giving
            // mainLabels[4] = 7.
            final int value = scriptContext.popInt();
            final int index = scriptContext.popInt();
            GameData.mainLabels[index] = value;
        }
        else if (command.equals("getMainLabel")) {
            final int index = scriptContext.popInt();
            scriptContext.setResultInt(GameData.mainLabels[index]);
        }
        else if (command.equals("getBoxLabel")) {
            final int index = scriptContext.popInt();
            scriptContext.setResultBoolean(GameData.boxLabels[index]);
        }
        else if (command.equals("setBoxLabel")) {
            // Box labels are booleans, so the value comes from popBoolean while the index still
            // comes from popInt.
            final boolean value = scriptContext.popBoolean();
            final int index = scriptContext.popInt();
            GameData.boxLabels[index] = value;
        }
        else if (command.equals("getIntInformation")) {
            final int index = scriptContext.popInt();
            scriptContext.setResultInt(GameData.intValues[index]);
        }
        else if (command.equals("setIntInformation")) {
            final int value = scriptContext.popInt();
            final int index = scriptContext.popInt();
            GameData.intValues[index] = value;
        }
        else if (command.equals("setSelfLabel")) {
            // Works only after a GameData has been constructed, since selfLabels is created there.
            final int value = scriptContext.popInt();
            final int index = scriptContext.popInt();
            GameData.selfLabels[index] = value;
        }
        else if (command.equals("getSelfLabel")) {
            final int index = scriptContext.popInt();
            scriptContext.setResultInt(GameData.selfLabels[index]);
        }
    }
}
