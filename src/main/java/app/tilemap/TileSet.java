/*
 * Loads a tileset from a binary description plus an image, and draws single tiles from that image.
 * Both factories parse the same layout: a magic int, version 1, tile width, tile height, columns
 * and rows, then an int tile count and one record per tile. The record holds five single bytes, a
 * frame-count byte and that many frame ints. drawTile maps a frame number through order to a cell
 * of the image grid, narrows the clip to the tile rectangle, draws, and then puts the caller's
 * clip back.
 */
package app.tilemap;

import RenroNex.GameImage;
import RenroNex.GameUtils;
import RenroNex.ScreenGraphics;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A tileset represents the cache for a subimage.
 */
public final class TileSet {
	/**
	 * tileWidth, tileHeight and columns locate a tile's source region in the image; a columns
	 * value of zero makes drawTile throw ArithmeticException.
	 */
	private int   tileWidth;
	private int   tileHeight;
	private int   columns;
	
    GameImage image;
    
    Tile[] tiles;
    /**
     * Maps a frame number passed to drawTile to an image cell index; it starts as the identity
     * mapping.
     */
    int[] order; 
    
    private TileSet(GameImage image, int tileWidth, int tileHeight, int columns, int rows, Tile[] tiles) {
		this.image   = image;
		this.tileWidth   = tileWidth;
		this.tileHeight  = tileHeight;
        this.columns     = columns;
        this.tiles       = tiles;        
        // Order is sized to the tile count, so drawTile skips frames at or beyond the number of
        // tiles.
        this.order       = new int[tiles.length];
        this.resetOrder();
    }
    
    private void resetOrder() {
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }
    
    /**
     * Returns null if the image can't be built, the magic or version don't match, or an
     * IOException occurs, in which case the stack trace is printed. The finally block closes the
     * stream on every path, including the early returns.
     */
    public static TileSet fromBytes(byte[] data, byte[] imgData) {
        InputStream is = new ByteArrayInputStream(data);
        
        try {
        	GameImage image = GameImage.fromResourceOrBytes("", imgData);
            if (image == null) {
                return null;
            }
            // Magic
            if (GameUtils.readInt(is, 0) != 0x42534554) {
                return null;
            }
            // Version
            if (GameUtils.readByte(is) != 1) {
                return null;
            }           
            /* Tile Image Information */
            // width
            int tileWidth = GameUtils.readShort(is, 1);
            // height
            int tileHeight = GameUtils.readShort(is, 1);
            // columns
            int columns = GameUtils.readShort(is, 1);
            // rows
            int rows = GameUtils.readShort(is, 1);
     
            // The tile count is a full int, so the array size comes straight from the data.
            int tileCount = GameUtils.readInt(is, 1);
            Tile[] tiles = new Tile[tileCount];
            for (int i = 0; i < tileCount; i++) {
                int walkable = GameUtils.readByte(is);
                int depth = GameUtils.readByte(is);
                int flip  = GameUtils.readByte(is);
                int c = GameUtils.readByte(is);
                int type = GameUtils.readByte(is);
                
                // Parse the animation cells
                int[] frames = null;
                // A frame count of zero leaves frames null, and Tile.getFrameCount then reports 0.
                int frameCount = GameUtils.readByte(is);
                if (frameCount != 0) {
                    frames = new int[frameCount];
                    for (int fi = 0; fi < frameCount; fi++) {
                        frames[fi] = GameUtils.readInt(is, 1);
                    }
                }
                tiles[i] = new Tile(walkable, depth, flip, c, type, frames);
            } 
            return new TileSet(image, tileWidth, tileHeight, columns, rows, tiles);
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
     * Reads the same layout as fromBytes from a classpath resource, and takes the image from the
     * resource name with ".png" appended. Returns null when the resource is missing.
     */
    public static TileSet fromResource(String name) {
    	InputStream is;
    	
    	// The lookup goes through the String class, so a name without a leading slash resolves
    	// relative to that class's package rather than the classpath root.
    	if ((is = new String("").getClass().getResourceAsStream(name)) == null) {
            return null;
        }
        
        try {
            GameImage image = GameImage.fromResourceOrBytes(name + ".png", null);
            if (image == null) {
                return null;
            }
                        
            // Magic
            if (GameUtils.readInt(is, 0) != 0x42534554) {
                return null;
            }
            // Version
            if (GameUtils.readByte(is) != 1) {
                return null;
            }           
            /* Tile Image Information */
            // width
            int tileWidth = GameUtils.readShort(is, 1);
            // height
            int tileHeight = GameUtils.readShort(is, 1);
            // columns
            int columns = GameUtils.readShort(is, 1);
            // rows
            int rows = GameUtils.readShort(is, 1);
     
            int tileCount = GameUtils.readInt(is, 1);
            Tile[] tiles = new Tile[tileCount];
            for (int i = 0; i < tileCount; i++) {
                int walkable = GameUtils.readByte(is);
                int depth = GameUtils.readByte(is);
                int flip  = GameUtils.readByte(is);
                int c = GameUtils.readByte(is);
                int type = GameUtils.readByte(is);
                
                // Parse the animation cells
                int[] frames = null;
                int frameCount = GameUtils.readByte(is);
                if (frameCount != 0) {
                    frames = new int[frameCount];
                    for (int fi = 0; fi < frameCount; fi++) {
                        frames[fi] = GameUtils.readInt(is, 1);
                    }
                }
                tiles[i] = new Tile(walkable, depth, flip, c, type, frames);
            } 
            TileSet tileset = new TileSet(image, tileWidth, tileHeight, columns, rows, tiles);
            return tileset;
            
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

    // Tile settings and rendering	
	public final Tile getTile(int frame) {
        // Unlike Tile.getFrame, an index out of range yields null here instead of an exception.
        if (tiles == null) {
            return null;
        }
        if (frame >= 0 && frame < tiles.length) {
            return tiles[frame];
        }
        return null;
    }
    
    /**
     * Only frames above the last order entry are skipped; a negative frame still reaches the array
     * access.
     */
    public final void drawTile(ScreenGraphics g, int x, int y, int frame, int transform) {
        if (frame > this.order.length-1) {
            return;
        }
                
        // What section to render
        frame = this.order[frame];      
        
	    // Save the clip information
		int crx   = g.getClipX();
		// The clip is saved first so that intersectClip below can be undone afterwards.
		int cry   = g.getClipY();
		int crwid = g.getClipWidth();
		int crhei = g.getClipHeight();
			
		// Draw portion
		int imgSrcX = ((frame % this.columns) * this.tileWidth);
		// With 8 columns and 16x16 tiles, frame 10 gives a source of x = (10 % 8) * 16 = 32 and y
		// = (10 / 8) * 16 = 16.
		int imgSrcY = ((frame / this.columns) * this.tileHeight);

		// Narrowing the clip to the tile rectangle at x,y stops the region draw from touching
		// neighbouring pixels.
		g.intersectClip(x,y,this.tileWidth, this.tileHeight); 
		g.drawImageRegion(this.image, imgSrcX, imgSrcY, this.tileWidth, this.tileHeight, transform, x, y, 20);
			
		// Restore the clip
		g.setClip(crx,cry,crwid,crhei);     
    }
}
