/*
 * Paints one frame of an icon strip by clipping to a cell and offsetting the whole image so the
 * wanted frame falls inside it. MenuItem calls drawIcon with idle frames, which use the alternate
 * image. It calls drawIconWithOffset with focus frames, which use the main image after a backdrop
 * chosen by the shared skill-list flag or the list mode. Both methods end by resetting the clip,
 * even when no image is set.
 */
package widget;

import RenroNex.AnimatedSprite;
import RenroNex.GameImage;
import RenroNex.ScreenGraphics;

import battle.UiResources;

/**
 * Draws menu item icons from an image strip, clipped to a single frame whose
 * position is chosen by an offset, horizontally or vertically. When drawing the
 * main icon, a selection frame is painted first depending on the list mode.
 */
public final class Painter {
    private GameImage icon;
    private GameImage altIcon;
    private boolean horizontal;
    /**
     * Static and shared: MenuItem draws this sprite instead of the icon for items set to use it,
     * and ButtonItem also reads skillListFocused.
     */
    public static AnimatedSprite focusSprite;
    public static boolean skillListFocused;

    public final void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public final void setIcon(GameImage icon) {
        this.icon = icon;
    }

    public final void setAltIcon(GameImage altIcon) {
        this.altIcon = altIcon;
    }

    public final void drawIcon(ScreenGraphics g, int x0, int y0, int width, int height, int offset) {
        if (altIcon != null) {
            g.setClip(x0, y0, width, height);
            if (horizontal) {
                // The offset picks the slice: width 24, offset 2 and x0 100 draw the strip at 52,
                // so strip columns 48 to 71 show in the cell.
                g.drawImage(altIcon, x0 - width * offset, y0, 20);
            } else {
                g.drawImage(altIcon, x0, y0 - height * offset, 20);
            }
        }

        g.resetClip();
    }

    public final void drawIconWithOffset(ScreenGraphics g, int x0, int y0, int width, int height, int offset, int mode) {
        if (icon != null) {
            if (horizontal) {
                if (skillListFocused) {
                    // The backdrop is drawn before the cell clip is set.
                    g.drawImage(UiResources.skilledPicture, x0 - 18, y0 - 13, 20);
                } else {
                    g.drawImage(UiResources.skillSelectPicture, x0 - 18, y0 - 13, 20);
                }

                g.setClip(x0, y0, width, height);
                g.drawImage(icon, x0 - width * offset, y0, 20);
            } else {
                // Only the two listed groups of modes get the selection frame, each group at its
                // own offset; every other mode draws the bare icon.
                switch (mode) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 10:
                    case 11:
                    case 14:
                    case 16:
                    case 17:
                    case 19:
                    case 20:
                    case 21:
                    case 24:
                    case 25:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 34:
                    case 35:
                    default:
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 12:
                    case 15:
                    case 26:
                        g.drawImage(UiResources.selectFramePicture, x0 - 21, y0 - 5, 20);
                        break;
                    case 13:
                    case 18:
                    case 22:
                    case 23:
                    case 33:
                    case 36:
                        g.drawImage(UiResources.selectFramePicture, x0 - 13, y0 - 4, 20);
                }

                g.setClip(x0, y0, width, height);
                g.drawImage(icon, x0, y0 - height * offset, 20);
            }
        }

        g.resetClip();
    }
}
