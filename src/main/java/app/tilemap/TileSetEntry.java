package app.tilemap;

import RenroNex.GameUtils;
import script.CommandHandler;
import script.ScriptContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TileSetEntry implements CommandHandler {    
    int gridWidth;
    int gridHeight;
    private String name;
    
    public ScriptContext script;

    private TileSetEntry(int color, int gridWidth, int gridHeight, String name) {
        this.gridWidth = gridWidth;
        this.gridHeight = gridHeight;
        this.name = name;
    }
    
    public static TileSetEntry[] fromBytes(byte[] data) {
    	TileSetEntry[] tileMapTileSetEntry = null;
        InputStream is = new ByteArrayInputStream(data);
        try {
            int magic = GameUtils.readInt(is, 0); // magic
            if (magic != 0x42455645) {
                return null;
            }
            // Version
            if (GameUtils.readByte(is) != 1) {
                return null;
            }           
            int number = GameUtils.readShort(is, 1);
            tileMapTileSetEntry = new TileSetEntry[number];
            TileSetEntry tsE;
            for (int i = 0; i < number; i++) {
                int color = GameUtils.readShort(is, 1);
                int gridWidth = GameUtils.readShort(is, 1);
                int gridHeight = GameUtils.readShort(is, 1);
                    
                String filename = GameUtils.readString(is, 0);
                String name = TileMap.getBaseDir() + filename;

                tsE = new TileSetEntry(color, gridWidth, gridHeight, name);
                tileMapTileSetEntry[i] = tsE;
            }
            return tileMapTileSetEntry;
        } catch (IOException exp) {
        	exp.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException exp) {
            	exp.printStackTrace();
            }
        }
        return null;
    }
    
    public static TileSetEntry[] fromResource(String name) {
    	TileSetEntry[] tileMapTileSetEntry = null;
    	InputStream is;
    	
    	if ((name == null) || (is = new String("").getClass().getResourceAsStream(name)) == null) {
            return null;
        }
        
        try {        
            int magic = GameUtils.readInt(is, 0); // magic
            if (magic != 0x42455645) {
                return null;
            }
            // Version
            if (GameUtils.readByte(is) != 1) {
                return null;
            }           
            int number = GameUtils.readShort(is, 1);
            
            tileMapTileSetEntry = new TileSetEntry[number];
            TileSetEntry tsE;
            for (int i = 0; i < number; i++) {
                int color      = GameUtils.readShort(is, 1);
                int gridWidth  = GameUtils.readShort(is, 1);
                int gridHeight = GameUtils.readShort(is, 1);
                    
                String filename = GameUtils.readString(is, 0);
                String fileName = TileMap.getBaseDir() + filename;

                tsE = new TileSetEntry(color, gridWidth, gridHeight, fileName);
                tileMapTileSetEntry[i] = tsE;
            }                                                
            return tileMapTileSetEntry;
        } catch (IOException exp) {
        	exp.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException exp) {
            	exp.printStackTrace();
            }
        }
        return null;
    }
    
    public final void handle(ScriptContext vm, String event) {
       
    }
        
    public final String getName() {
        return name;
    }
}
