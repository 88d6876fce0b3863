/*
 * Wraps the MIDP Graphics that GameCanvas hands over on each paint, adding screen-sized clipping
 * and fills, outlined text, one saved drawing state, and an alpha value taken from the top byte of
 * each color. setGraphics must be called before any drawing, because every method forwards to that
 * Graphics. fillRect consults the alpha kept by setColor and setColorRgb, so whether a fill
 * appears depends on which of them ran last.
 */
package RenroNex;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 屏幕图形绘制类（Graphics包装器）<br>
 * <br>
 * 功能：颜色管理、字体处理、图形变换<br>
 */
public final class ScreenGraphics
{
    private Graphics graphics;
    private int width;
    private int height;
    /**
     * Holds the sign-extended top byte of the last color: rgb colors give -1, a 0x00RRGGBB color
     * gives 0, and setColorRgb stores 255. The field starts at 0, so fillRect draws nothing until
     * a color is set.
     */
    private int alpha;
    private int savedClipX;
    private int savedClipY;
    private int savedClipWidth;
    private int savedClipHeight;
    private int savedColor;
    private int savedStrokeStyle;
    private int savedTranslateX;
    private int savedTranslateY;
    /**
     * Only one state is kept. A second saveState before restoreState overwrites the first.
     */
    private boolean stateSaved;
    public static final int WHITE = rgb(255, 255, 255);
    public static final int GRAY = rgb(128, 128, 128);
    public static final int BLACK = rgb(0, 0, 0);
    public static final int RED = rgb(255, 0, 0);
    public static final int PINK = rgb(255, 175, 175);
    public static final int YELLOW = rgb(255, 255, 0);
    public static final int GREEN = rgb(0, 255, 0);
    public static final int BLUE = rgb(0, 0, 255);

    /**
     * The width and height come from the caller, and they define the area that resetClip and
     * fillBackground cover.
     */
    public ScreenGraphics(int width, int height)
    {
        String[] configPaths = { "/config.ini" };
        byte[][] configFiles = new byte[1][0];
        byte[][] tempDataFiles = ResourceArchive.loadEntries(configPaths);
        if (tempDataFiles != null) {
        	configFiles = tempDataFiles;
        }
        ConfigFile config = new ConfigFile(configPaths[0], configFiles[0]);
        config.getInt("EMU_ARC_BUG", 0);
        this.width = width;
        this.height = height;
    }

    public final void setGraphics(Graphics g)
    {
        graphics = g;
    }

    public final void saveState()
    {
        stateSaved = true;
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
        savedColor = graphics.getColor();
        savedStrokeStyle = graphics.getStrokeStyle();
        savedTranslateX = graphics.getTranslateX();
        savedTranslateY = graphics.getTranslateY();
    }

    public final void restoreState()
    {
        if (stateSaved)
        {
            stateSaved = false;
            // Translates by the difference so the origin returns to the saved one: a saved 0 and a
            // current 10 give translate(-10). Translation is restored before the clip because
            // setClip is read in translated coordinates.
            int tx = graphics.getTranslateX() - savedTranslateX;
            int ty = graphics.getTranslateY() - savedTranslateY;
            graphics.translate(-tx, -ty);
            graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            graphics.setColor(savedColor);
            graphics.setStrokeStyle(savedStrokeStyle);
        }
    }

    public final void resetClip()
    {
        graphics.setClip(0, 0, width, height);
    }

    public final void fillBackground(int color)
    {
        // getColor returns the color without an alpha byte, so restoring it leaves alpha at 0.
        // Later fillRect calls then draw nothing until setColor or setColorRgb runs again.
        int savedColor = graphics.getColor();
        setColor(color);
        resetClip();
        fillRect(0, 0, width, height);
        setColor(savedColor);
    }

    public final void drawOutlinedString(String text, int x, int y, int anchor, int textColor, int outlineColor)
    {
        // Four copies offset by one pixel up, down, left and right form the outline, and then the
        // text is drawn on top in textColor.
        int savedColor = graphics.getColor();
        setColor(outlineColor);
        drawString(text, x, y - 1, anchor);
        drawString(text, x, y + 1, anchor);
        drawString(text, x - 1, y, anchor);
        drawString(text, x + 1, y, anchor);
        setColor(textColor);
        drawString(text, x, y, anchor);
        setColor(savedColor);
    }

    public final void drawImageRegion(GameImage image, int x, int y, int width, int height, int transform, int destX, int destY, int anchor)
    {
        graphics.drawRegion(image.image, x, y, width, height, transform, destX, destY, anchor);
    }

    public final void intersectClip(int x, int y, int width, int height)
    {
        graphics.clipRect(x, y, width, height);
    }

    public final void drawChar(char ch, int x, int y, int anchor)
    {
        graphics.drawChar(ch, x, y, anchor);
    }

    public final void drawImage(GameImage image, int x, int y, int anchor)
    {
        graphics.drawImage(image.image, x, y, anchor);
    }

    public static int rgb(int red, int green, int blue)
    {
        // The high byte is forced to 0xFF, so rgb(255, 0, 0) is 0xFFFF0000. Each component is
        // masked to 8 bits, so 256 becomes 0.
        return 0xFF000000 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }

    public final void drawString(String text, int x, int y, int anchor)
    {
        graphics.drawString(text, x, y, anchor);
    }

    public final void drawSubstring(String text, int start, int length, int x, int y, int anchor)
    {
        graphics.drawSubstring(text, start, length, x, y, anchor);
    }

    /**
     * An alpha of 0 skips the fill. A negative alpha, as produced by any rgb color, or 255 from
     * setColorRgb fills directly.
     */
    public final void fillRect(int x, int y, int width, int height)
    {
        if (alpha == 0) {
        	return;
        }
        if ((alpha <= 0) || (alpha >= 255))
        {
            graphics.fillRect(x, y, width, height);
            return;
        }
        int[] xPoints = new int[4];
        int[] yPoints = new int[4];
        xPoints[0] = x;
        yPoints[0] = y;
        xPoints[1] = (x + width);
        yPoints[1] = y;
        xPoints[2] = (x + width);
        yPoints[2] = (y + height);
        xPoints[3] = x;
        yPoints[3] = (y + height);
    }

    public final void setClip(int x, int y, int width, int height)
    {
        graphics.setClip(x, y, width, height);
    }

    public final void setColor(int color)
    {
        graphics.setColor(color);
        // The arithmetic shift keeps the sign, so 0xFF000000 yields -1 rather than 255.
        // Graphics.setColor itself ignores the top byte.
        alpha = (color >> 24);
    }

    public final void setColorRgb(int red, int green, int blue)
    {
        alpha = 255;
        graphics.setColor(red, green, blue);
    }

    public final void setFont(Font font)
    {
        graphics.setFont(font);
    }

    public final void translate(int dx, int dy)
    {
        graphics.translate(dx, dy);
    }

    public final int getClipHeight()
    {
        return graphics.getClipHeight();
    }

    public final int getClipWidth()
    {
        return graphics.getClipWidth();
    }

    public final int getClipX()
    {
        return graphics.getClipX();
    }

    public final int getClipY()
    {
        return graphics.getClipY();
    }

    public final int getColor()
    {
        return graphics.getColor();
    }
}
