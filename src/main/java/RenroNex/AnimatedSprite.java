package RenroNex;

import game.MapCanvas;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Animated sprite: a set of actions (animations), each a row of frames cut
 * from one PNG sheet.<br>
 * <br>
 * The .sprite file (binary, big-endian, read with DataInputStream):<br>
 * <pre>
 *   byte  actionCount
 *   per action:
 *     UTF   label        (DataOutputStream.writeUTF)
 *     byte  frameCount
 *     byte  delay        (ticks each frame stays; &gt;= 1)
 *     per frame:
 *       short x, short y, short w, short h   (the cell in the PNG)
 *       short dx, short dy                   (offset from the draw point to the cell's top-left)
 * </pre>
 * Map characters have actions 0 stand-down, 1 stand-left, 2 stand-up,
 * 3 stand-right, 4 walk-down, 5 walk-left, 6 walk-up, 7 walk-right, drawn
 * at the feet (bottom-centre), so typically dx = -w/2, dy = -h.<br>
 * <br>
 * The PNG sheets are shared through a static cache keyed by the PNG path
 * ({@link #clearCache()} empties it). A missing .sprite gives a sprite
 * without actions, a missing PNG a sprite that draws nothing.<br>
 * getWidth()/getHeight() give the size of the current frame.
 */
public final class AnimatedSprite extends Sprite
{
    private static Hashtable imageCache = new Hashtable();

    private int[] delays;
    // per action: 6 values per frame (x, y, w, h, dx, dy)
    private short[][] frames;
    private GameImage image;
    private int animIndex;
    private int frame;
    private int tick;
    private boolean playing = true;

    public AnimatedSprite(String spritePath, String pngPath, byte[] spriteData, byte[] pngData)
    {
        loadData(spritePath, spriteData);
        image = loadImage(pngPath, pngData);
        updateSize();
    }

    public AnimatedSprite(AnimatedSprite source)
    {
        frames = source.frames;
        delays = new int[source.delays.length];
        System.arraycopy(source.delays, 0, delays, 0, delays.length);
        image = source.image;
        animIndex = source.animIndex;
        frame = source.frame;
        tick = source.tick;
        playing = source.playing;
        updateSize();
    }

    private void loadData(String spritePath, byte[] spriteData)
    {
        delays = new int[0];
        frames = new short[0][];

        InputStream in = null;
        if (spriteData != null && spriteData.length > 0) {
            in = new ByteArrayInputStream(spriteData);
        } else if (spritePath != null) {
            in = MapCanvas.openResource(null, spritePath);
        }
        if (in == null) {
            System.out.println("can't load sprite " + spritePath);
            return;
        }
        try {
            DataInputStream dis = new DataInputStream(in);
            int count = dis.readUnsignedByte();
            int[] newDelays = new int[count];
            short[][] newFrames = new short[count][];
            for (int i = 0; i < count; i++) {
                dis.readUTF(); // label
                int frameCount = dis.readUnsignedByte();
                newDelays[i] = Math.max(1, dis.readUnsignedByte());
                short[] cells = new short[frameCount * 6];
                for (int j = 0; j < cells.length; j++) {
                    cells[j] = dis.readShort();
                }
                newFrames[i] = cells;
            }
            delays = newDelays;
            frames = newFrames;
        } catch (IOException e) {
            System.out.println("bad sprite " + spritePath);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    private static GameImage loadImage(String pngPath, byte[] pngData)
    {
        if (pngPath != null) {
            GameImage cached = (GameImage) imageCache.get(pngPath);
            if (cached != null) {
                return cached;
            }
        }
        GameImage result = null;
        try {
            if (pngData != null && pngData.length > 0) {
                result = GameImage.fromBytes(pngData);
            } else if (pngPath != null) {
                result = GameImage.fromResource(pngPath);
            }
        } catch (Exception e) {
            System.out.println("can't load image " + pngPath);
            result = null;
        }
        if (result != null && pngPath != null) {
            imageCache.put(pngPath, result);
        }
        return result;
    }

    /** Empties the shared PNG cache (sprites already made keep their sheet). */
    public static void clearCache()
    {
        imageCache.clear();
    }

    /** Replaces the sheet of this sprite only (e.g. a recoloured copy). */
    public final void setImage(GameImage image)
    {
        this.image = image;
    }

    /** true: the animation runs and loops; false: it stands still. */
    public final void setPlaying(boolean playing)
    {
        this.playing = playing;
    }

    /** Sets how many ticks each frame stays, for every action. */
    public final void setDelay(int delay)
    {
        if (delay < 1) {
            delay = 1;
        }
        for (int i = 0; i < delays.length; i++) {
            delays[i] = delay;
        }
        tick = 0;
    }

    public final int getAnimCount()
    {
        return frames.length;
    }

    public final int getAnimIndex()
    {
        return animIndex;
    }

    /** Selects an action and starts it from its first frame. */
    public final void setAnimIndex(int index)
    {
        if (index < 0 || index >= frames.length) {
            return;
        }
        animIndex = index;
        frame = 0;
        tick = 0;
        updateSize();
    }

    /** Frame count of the current action. */
    public final int getFrameCount()
    {
        if (animIndex >= frames.length) {
            return 0;
        }
        return frames[animIndex].length / 6;
    }

    public final int getFrame()
    {
        return frame;
    }

    /** Advances one tick; after the action's last frame it starts again. */
    public final void update()
    {
        int count = getFrameCount();
        if (!playing || count == 0) {
            return;
        }
        tick++;
        if (tick >= delays[animIndex]) {
            tick = 0;
            frame++;
            if (frame >= count) {
                frame = 0;
            }
            updateSize();
        }
    }

    /** Draws the current frame at the point (x, y). */
    public final void draw(ScreenGraphics g, int x, int y)
    {
        if (image == null || frame >= getFrameCount()) {
            return;
        }
        short[] cells = frames[animIndex];
        int i = frame * 6;
        int cx = cells[i];
        int cy = cells[i + 1];
        int cw = cells[i + 2];
        int ch = cells[i + 3];
        if (cw <= 0 || ch <= 0 || cx < 0 || cy < 0
                || cx + cw > image.getWidth() || cy + ch > image.getHeight()) {
            return;
        }
        g.drawImageRegion(image, cx, cy, cw, ch, 0, x + cells[i + 4], y + cells[i + 5], 20);
    }

    private void updateSize()
    {
        if (frame < getFrameCount()) {
            short[] cells = frames[animIndex];
            setWidth(Math.max(0, cells[frame * 6 + 2]));
            setHeight(Math.max(0, cells[frame * 6 + 3]));
        }
    }
}
