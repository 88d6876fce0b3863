/*
 * Parses a list of tileset entries. It checks a magic int and version 1, then reads a short count
 * followed by one record per entry: color, tileX and tileY as shorts, then a filename string. Each
 * entry's name is TileMap's base directory with the filename appended, and getName returns that
 * combined path. Both factories share this layout and differ only in where the bytes come from.
 */
package app.tilemap;

import RenroNex.GameUtils;
import script.CommandHandler;
import script.ScriptContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TileSetEntry implements CommandHandler {    
    /**
     * tileX and tileY are copied unchanged from the entry's record.
     */
    int tileX;
    int tileY;
    private String name;
    
    public ScriptContext script;

    private TileSetEntry(int color, int tileX, int tileY, String name) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.name = name;
    }
    
    /**
     * Returns null on a wrong magic or version, or on an IOException after printing its trace. The
     * stream is closed in finally on every path, and a count of zero yields an empty array.
     */
    public static TileSetEntry[] fromBytes(byte[] data) {
    	TileSetEntry[] entries = null;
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
            entries = new TileSetEntry[number];
            TileSetEntry entry;
            for (int i = 0; i < number; i++) {
                // Every field is read in record order, including color, so that the filename and
                // all later records stay aligned in the stream.
                int color = GameUtils.readShort(is, 1);
                int tileX = GameUtils.readShort(is, 1);
                int tileY = GameUtils.readShort(is, 1);
                    
                String filename = GameUtils.readString(is, 0);
                // The base directory is prefixed here, so stored names are full paths, not bare
                // filenames.
                String name = TileMap.getBaseDir() + filename;

                entry = new TileSetEntry(color, tileX, tileY, name);
                entries[i] = entry;
            }
            return entries;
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
    
    /**
     * Same parsing as fromBytes, but read from a classpath resource; a null name returns null
     * before any lookup.
     */
    public static TileSetEntry[] fromResource(String name) {
    	TileSetEntry[] entries = null;
    	InputStream is;
    	
    	// Because of short-circuit evaluation, a null name never reaches getResourceAsStream.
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
            
            entries = new TileSetEntry[number];
            TileSetEntry entry;
            for (int i = 0; i < number; i++) {
                int color      = GameUtils.readShort(is, 1);
                int tileX = GameUtils.readShort(is, 1);
                int tileY = GameUtils.readShort(is, 1);
                    
                String filename = GameUtils.readString(is, 0);
                String path = TileMap.getBaseDir() + filename;

                entry = new TileSetEntry(color, tileX, tileY, path);
                entries[i] = entry;
            }                                                
            return entries;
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
