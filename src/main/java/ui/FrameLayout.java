package ui;

import RenroNex.ConfigFile;
import RenroNex.GameImage;
import RenroNex.GameUtils;
import RenroNex.ResourceArchive;
import RenroNex.ScreenGraphics;

/**
 * Border skin ("kuang") drawn around a box of any size. The callers fill the
 * box themselves; draw() paints only the border, inside the rectangle.<br>
 * <br>
 * Skin file (/kuang1.ini, /kuang2.ini, /kuang3.ini, Dialogue.ini SELECT_SKIN),
 * read with ConfigFile: KEY=VALUE lines ending in CR LF, ';' starts a comment
 * line, numbers in decimal.<br>
 * <pre>
 *   PNG=/picture/kuang2.png  the skin image
 *   TILE_W=8                 width of one tile
 *   TILE_H=8                 height of one tile
 *   FRAMES=1                 animation cells in the PNG, side by side
 *   DELAY=4                  ticks each cell stays (update() is one tick)
 * </pre>
 * Each animation cell is 3*TILE_W wide and 3*TILE_H high, a 3x3 grid of tiles:
 * top-left corner, top edge, top-right corner / left edge, (unused centre),
 * right edge / bottom-left corner, bottom edge, bottom-right corner. Corners
 * are drawn once, edges repeated along the sides.
 */
public final class FrameLayout
{

    public FrameLayout()
    {
        tileWidth = 8;
        tileHeight = 8;
        frames = 1;
        delay = 1;
    }

    public FrameLayout(FrameLayout framelayout)
    {
        image = framelayout.image;
        tileWidth = framelayout.tileWidth;
        tileHeight = framelayout.tileHeight;
        frames = framelayout.frames;
        delay = framelayout.delay;
    }

    public final void load(String s)
    {
        if(s == null || s.length() == 0)
            return;
        String names[] = new String[1];
        names[0] = s;
        byte entries[][] = new byte[1][];
        byte loaded[][];
        if((loaded = ResourceArchive.loadEntries(names)) != null)
            entries = loaded;
        ConfigFile configfile = new ConfigFile(s, entries[0]);
        tileWidth = configfile.getInt("TILE_W", 8);
        tileHeight = configfile.getInt("TILE_H", 8);
        frames = Math.max(1, configfile.getInt("FRAMES", 1));
        delay = Math.max(1, configfile.getInt("DELAY", 1));
        image = GameUtils.loadImage(configfile.getString("PNG", ""));
        cell = 0;
        tick = 0;
    }

    public final void update()
    {
        if(++tick >= delay)
        {
            tick = 0;
            cell = (cell + 1) % frames;
        }
    }

    public final void draw(ScreenGraphics screengraphics, int x, int y, int w, int h)
    {
        if(w <= 0 || h <= 0)
            return;
        int clipX = screengraphics.getClipX();
        int clipY = screengraphics.getClipY();
        int clipW = screengraphics.getClipWidth();
        int clipH = screengraphics.getClipHeight();
        int right = (x + w) - tileWidth;
        int bottom = (y + h) - tileHeight;
        // edges, each clipped to the span between its corners
        drawTiles(screengraphics, 1, 0, x + tileWidth, y, right - x - tileWidth, tileHeight, clipX, clipY, clipW, clipH);
        drawTiles(screengraphics, 1, 2, x + tileWidth, bottom, right - x - tileWidth, tileHeight, clipX, clipY, clipW, clipH);
        drawTiles(screengraphics, 0, 1, x, y + tileHeight, tileWidth, bottom - y - tileHeight, clipX, clipY, clipW, clipH);
        drawTiles(screengraphics, 2, 1, right, y + tileHeight, tileWidth, bottom - y - tileHeight, clipX, clipY, clipW, clipH);
        // corners
        drawTiles(screengraphics, 0, 0, x, y, tileWidth, tileHeight, clipX, clipY, clipW, clipH);
        drawTiles(screengraphics, 2, 0, right, y, tileWidth, tileHeight, clipX, clipY, clipW, clipH);
        drawTiles(screengraphics, 0, 2, x, bottom, tileWidth, tileHeight, clipX, clipY, clipW, clipH);
        drawTiles(screengraphics, 2, 2, right, bottom, tileWidth, tileHeight, clipX, clipY, clipW, clipH);
        screengraphics.setClip(clipX, clipY, clipW, clipH);
    }

    // fills the area (x, y, w, h) with tile (col, row) of the current cell
    private void drawTiles(ScreenGraphics screengraphics, int col, int row, int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH)
    {
        if(w <= 0 || h <= 0)
            return;
        screengraphics.setClip(clipX, clipY, clipW, clipH);
        screengraphics.intersectClip(x, y, w, h);
        int srcX = (cell * 3 + col) * tileWidth;
        int srcY = row * tileHeight;
        for(int j = y; j < y + h; j += tileHeight)
        {
            for(int i = x; i < x + w; i += tileWidth)
                screengraphics.drawImageRegion(image, srcX, srcY, tileWidth, tileHeight, 0, i, j, 20);

        }

    }

    private GameImage image;
    private int tileWidth;
    private int tileHeight;
    private int frames;
    private int delay;
    private int cell;
    private int tick;
}
