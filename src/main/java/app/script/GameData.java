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
    public static int[] selfLabels;
    private static int mainEventNum;
    
    static {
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
        GameData.colors[5] = -9291243;
        GameData.colors[6] = ScreenGraphics.BLUE;
        GameData.colors[7] = ScreenGraphics.WHITE;
        GameData.mainEventNum = 0;
    }
    
    public GameData() {
        GameData.selfLabels = new int[100];
    }
    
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
    
    public final void handle(final ScriptContext scriptContext, final String s) {
        if (s.equals("getMainEventNum")) {
            scriptContext.setResultInt(GameData.mainEventNum);
        }
        else if (s.equals("setMainEventNum")) {
            GameData.mainEventNum = scriptContext.popInt();
        }
        else if (s.equals("getMainLabel")) {
            final int int1 = scriptContext.popInt();
            scriptContext.setResultInt(GameData.mainLabels[int1]);
        }
        else if (s.equals("setMainLabel")) {
            final int int2 = scriptContext.popInt();
            final int int3 = scriptContext.popInt();
            GameData.mainLabels[int3] = int2;
        }
        else if (s.equals("getMainLabel")) {
            final int int4 = scriptContext.popInt();
            scriptContext.setResultInt(GameData.mainLabels[int4]);
        }
        else if (s.equals("getBoxLabel")) {
            final int int5 = scriptContext.popInt();
            scriptContext.setResultBoolean(GameData.boxLabels[int5]);
        }
        else if (s.equals("setBoxLabel")) {
            final boolean boolean1 = scriptContext.popBoolean();
            final int int6 = scriptContext.popInt();
            GameData.boxLabels[int6] = boolean1;
        }
        else if (s.equals("getIntInformation")) {
            final int int7 = scriptContext.popInt();
            scriptContext.setResultInt(GameData.intValues[int7]);
        }
        else if (s.equals("setIntInformation")) {
            final int int8 = scriptContext.popInt();
            final int int9 = scriptContext.popInt();
            GameData.intValues[int9] = int8;
        }
        else if (s.equals("setSelfLabel")) {
            final int int10 = scriptContext.popInt();
            final int int11 = scriptContext.popInt();
            GameData.selfLabels[int11] = int10;
        }
        else if (s.equals("getSelfLabel")) {
            final int int12 = scriptContext.popInt();
            scriptContext.setResultInt(GameData.selfLabels[int12]);
        }
    }
}
