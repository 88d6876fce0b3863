/*
 * Draws an image at a set origin that can jitter up and down, plus an optional colored border.
 * While the static shaking flag is on, each animate call steps the offset through -1 and 1 in
 * turn, and paint draws the image with that offset. All instances share the static flags and
 * border color.
 */
package battle;

import RenroNex.GameImage;
import RenroNex.ScreenGraphics;

public final class Highlight
{
    public static int borderColor;
    public static boolean highlighted;
    public static boolean shaking;
    private int offset;
    private int index;
    private int y;
    private int[] offsets;
    private int x;
    GameImage image;
    
    public Highlight() {
        this.offsets = new int[] { -1, 1 };
    }
    
    public final void setOrigin(final int x, final int y) {
        this.y = y;
        this.x = x;
    }
    
    public final void setImage(final GameImage image) {
        this.image = image;
    }
    
    public final void animate() {
        if (Highlight.shaking) {
            this.offset = this.offsets[this.index];
            ++this.index;
            if (this.index > this.offsets.length - 1) {
                this.index = 0;
            }
        }
        else {
            this.offset = 0;
            // Resetting index makes the next shake start again at -1.
            this.index = 0;
        }
    }
    
    public final void paint(final ScreenGraphics screenGraphics) {
        screenGraphics.resetClip();
        screenGraphics.drawImage(this.image, this.x, this.y + this.offset, 20);
        if (Highlight.highlighted) {
            screenGraphics.setColor(Highlight.borderColor);
            // The border is four filled strips, left, top, right and bottom; the offset is added
            // to their heights, so with offset -1 the left strip is 189 pixels tall and the top
            // strip 1.
            screenGraphics.fillRect(0, 58, 2, 190 + this.offset);
            screenGraphics.fillRect(2, 58, 236, 2 + this.offset);
            screenGraphics.fillRect(238, 58, 2, 190 + this.offset);
            screenGraphics.fillRect(2, 246, 236, 2 + this.offset);
        }
    }
}
