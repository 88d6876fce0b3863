/*
 * Base for menu entries: holds a position, frame indexes into an icon strip and an optional
 * Painter, and offers four draw methods that ItemList.drawAll chooses between. Each draws the icon
 * only once a painter is set, then calls the subclass hook paintFocused or paintIdle with the
 * owning list's drawMode, so the list must be set first.
 */
package widget;

import RenroNex.ScreenGraphics;

public abstract class MenuItem {
    public int posX;
    public int posY;
    public int focusFrame;
    public int spriteFrame;
    public int id;
    /**
     * Set from spriteFrame by drawItem just before the shared focus sprite's animation is chosen.
     */
    public static int cursorIndex;
    /**
     * Static, so one value moves the labels of every item; written by ItemList page scrolling.
     */
    public static int rowOffset;
    public String label;
    protected ItemList list;
    private Painter painter;
    private int cellWidth;
    private int cellHeight;
    private int idleFrame;
    private boolean usesFocusSprite;
    private boolean drawable;

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void setPainter(Painter painter) {
        drawable = true;
        this.painter = painter;
    }

    public final void setIdleFrame(int idleFrame) {
        this.idleFrame = idleFrame;
    }

    public final void setCellSize(int cellWidth, int cellHeight) {
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }

    public final void setList(ItemList list) {
        this.list = list;
    }

    public final void useFocusSprite(boolean usesFocusSprite) {
        this.usesFocusSprite = usesFocusSprite;
    }

    public final void drawItem(ScreenGraphics g, int listType) {
        if (drawable) {
            if (!usesFocusSprite) {
                painter.drawIconWithOffset(g, posX, posY, cellWidth, cellHeight, focusFrame, listType);
            } else if (Painter.focusSprite != null) {
                cursorIndex = spriteFrame;
                if (Painter.focusSprite != null) {
                    Painter.focusSprite.setAnimIndex(cursorIndex);
                }
                if (Painter.focusSprite != null) {
                    g.resetClip();
                    Painter.focusSprite.update();
                    Painter.focusSprite.draw(g, 175, 285);
                }
            }
        }

        paintFocused(g, list.drawMode);
    }

    public final void drawAt(ScreenGraphics g, int x, int y, int listType) {
        if (drawable) {
            painter.drawIconWithOffset(g, x, y, cellWidth, cellHeight, focusFrame, listType);
        }

        // Storing the drawn position lets later drawItem or drawPlain calls, which read posX and
        // posY, paint the item in the same place.
        posX = x;
        posY = y;
        paintFocused(g, list.drawMode);
    }

    public final void drawPlain(ScreenGraphics g, int listType) {
        // Items that use the focus sprite draw no idle icon.
        if (drawable && !usesFocusSprite) {
            painter.drawIcon(g, posX, posY, cellWidth, cellHeight, idleFrame);
        }

        paintIdle(g, list.drawMode);
    }

    public final void drawPlainAt(ScreenGraphics g, int x, int y, int listType) {
        if (drawable) {
            painter.drawIcon(g, x, y, cellWidth, cellHeight, idleFrame);
        }

        posX = x;
        posY = y;
        paintIdle(g, list.drawMode);
    }

    public int getId() {
        return id;
    }

    public abstract void activate();

    public abstract void paintIdle(ScreenGraphics g, int listType);

    public abstract void paintFocused(ScreenGraphics g, int listType);
}
