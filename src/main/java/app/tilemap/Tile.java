package app.tilemap;

/**
 * A tile defines a frame numbers grid and associated information.
 *
 */
public final class Tile {
    private byte solidFlag;
    private byte speed;
    
    private int[] frames;
    int frame;
    long timer;
    
    public Tile(int solid, int speed, int flip, int c, int type, int[] frames) {
        this.frames   = frames;
        this.solidFlag       = (byte)solid;
        this.speed     = (byte)speed;
    }

    
    public final boolean isSolid() {
        return this.solidFlag != 0;
    }
    
    
    public final int getSpeed() {
        return this.speed & 0xff;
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
        return (getFrame(this.frame)  >> 16) & 0xffff;
    }    
    
        
    public final int getAttribute() {
        return getFrame(this.frame) & 0xffff;
    }
}
