/*
 * Holds one tile's walkable flag, depth and packed animation frames; the package-visible frame
 * field picks which frame getTileIndex and getDuration decode.
 */
package app.tilemap;

/**
 * A tile defines a frame numbers grid and associated information.
 *
 */
public final class Tile {
    private byte walkable;
    private byte depth;
    
    private int[] frames;
    int frame;
    long timer;
    
    public Tile(int walkable, int depth, int flip, int c, int type, int[] frames) {
        this.frames   = frames;
        this.walkable       = (byte)walkable;
        this.depth     = (byte)depth;
    }

    
    public final boolean isWalkable() {
        return this.walkable != 0;
    }
    
    
    public final int getDepth() {
        // The mask undoes sign extension of the stored byte, so a depth of 200 reads back as 200
        // rather than -56.
        return this.depth & 0xff;
    }
    
    
    public final int getFrameCount() {
        return this.frames == null ? 0 : this.frames.length;
    }
    
    
    private int getFrame(int frame) {
        if (frame < 0 || frame >= this.getFrameCount()) {
            throw new IndexOutOfBoundsException();
        }
        return this.frames[frame];
    }
    
    
    public final int getTileIndex() {
        // The upper 16 bits of a frame hold the tile index and the lower 16 bits hold the
        // duration: 0x00050064 gives index 5 and duration 100.
        return (getFrame(this.frame)  >> 16) & 0xffff;
    }    
    
        
    public final int getDuration() {
        return getFrame(this.frame) & 0xffff;
    }
}
