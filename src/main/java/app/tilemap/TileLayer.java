package app.tilemap;

import RenroNex.GameUtils;
import RenroNex.Sprite;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The TileLayer represents a single Layer. Each Layer object knows 
 * its size and has a grid of cell values which is its state. 
 * 
 * Each cells bits are broken down like so
 * bit 0-8 = Tile Index + 1
 * bit 9-11 = Transform
 * bit 12-15 = Tileset Index + 1 (0 = empty)
 *
 */
public final class TileLayer extends Sprite {
    int cellWidth, cellHeight;
    int columns, rows;
    
    // This layers grid of cell values
    private short[] cells;
    
    private TileLayer(int cellWidth, int cellHeight, int columns, int rows, short[] cells) {
        this.cellWidth  = cellWidth;
        this.cellHeight = cellHeight;
        this.columns    = columns;
        this.rows       = rows;
        this.cells      = cells;
    }    
    
   
    /**
	 * Converting binary file into next information:
	 * 		o Tile width in pixels;
	 * 		o Tile height in pixels;
	 * 		o Layer columns number;
	 * 		o Layer rows number;
	 * 		o Array with cells information. one element - one cell
	 */
	public static TileLayer fromBytes(byte[] data) {
        InputStream is = new ByteArrayInputStream(data);
        try {
            // The magic and version are checked before anything else. A mismatch returns null
            // rather than throwing.
            int magic = GameUtils.readInt(is, 0); // magic
            if (magic != 0x424C4159) {
                return null;
            }
            // Version
            if (GameUtils.readByte(is) != 3) {
                return null;
            }
            
            int cellWidth   = GameUtils.readShort(is, 1);
            int cellHeight  = GameUtils.readShort(is, 1);
            int columns     = GameUtils.readShort(is, 1);
            int rows        = GameUtils.readShort(is, 1);

            // Cells are row-major, with columns * rows entries, matching the y * columns + x
            // lookup in getCell. Zero columns or rows gives an empty grid.
            short[] cells = new short[columns * rows];
            for (int i = 0; i < cells.length; i++) {
                // Casting to short keeps the low 16 bits. A tileset index of 8 or more sets bit
                // 15, so getCell returns a negative int and callers must mask after shifting.
                cells[i] = (short)GameUtils.readShort(is, 1);
            }
            
            return new TileLayer(cellWidth, cellHeight, columns, rows, cells);
        } catch (IOException exp) {
        	exp.printStackTrace();
        } finally {
            try {
                // The finally block closes the stream on every exit, including the early null
                // returns.
                is.close();
            } catch(IOException exp) {
            	exp.printStackTrace();
            }
        }
        return null;
    }
    
    
  	/**
	 * Converting FILE into next information:
	 * 		o Tile width in pixels;
	 * 		o Tile height in pixels;
	 * 		o Layer columns number;
	 * 		o Layer rows number;
	 * 		o Array with cells information. one element - one cell
	 */    
    public static TileLayer fromResource(String name) {
    	InputStream is;
    	// Lookup goes through String's class, so a name without a leading '/' resolves inside
    	// java/lang. A missing resource returns null.
    	if ((is = new String("").getClass().getResourceAsStream(name)) == null) {
            return null;
        }
        try {
            int magic = GameUtils.readInt(is, 0); // magic
            if (magic != 0x424C4159) {
                return null;
            }
            // Version
            if (GameUtils.readByte(is) != 3) {
                return null;
            }
            
            int cellWidth   = GameUtils.readShort(is, 1);
            int cellHeight  = GameUtils.readShort(is, 1);
            int columns     = GameUtils.readShort(is, 1);
            int rows        = GameUtils.readShort(is, 1);

            short[] cells = new short[columns * rows];
            for (int i = 0; i < cells.length; i++) {
                cells[i] = (short)GameUtils.readShort(is, 1);
            }
            return new TileLayer(cellWidth, cellHeight, columns, rows, cells);
        } catch (IOException exp) {
        	exp.printStackTrace();
        } finally {
            try {
                is.close();
            } catch(IOException exp) {
            	exp.printStackTrace();
            }
        }
        return null;
    }
    
    
    public final int getCell(int x, int y) {
        // Coordinates are checked against the grid; outside it, an exception is thrown instead of
        // reading a neighbouring row.
        if (x < 0 || x >= this.columns || y < 0 || y >= this.rows) {
            throw new IndexOutOfBoundsException();
        } 
        return this.cells[(y * this.columns) + x];
    }
}
