/*
 * A push-button widget that turns key events into actions on its parent and draws its label over
 * the base Widget frame. A press on key slot 16 or 5 arms it, and releasing the same slot fires
 * the action. Slots 13/8 and 12/2 fire their actions at once, but only while the button is not
 * armed.
 */
package ui;

import RenroNex.GameCanvas;
import RenroNex.ScreenGraphics;

public final class Selector extends Widget
{

    public final void onKeyDown(int i)
    {
        // attachTo must come first, since every action goes through parent. The parent's listener
        // gets the parent's actionId, then the type and code, then this selector's actionId.
        if(GameCanvas.getKeyCodeAt(16) == i || GameCanvas.getKeyCodeAt(5) == i) pressed = 1;
        else
        if(GameCanvas.getKeyCodeAt(13) == i || GameCanvas.getKeyCodeAt(8) == i)
        {
            if(pressed == 0) parent.fireAction(this, 1, 2, actionId);
        } else
        if((GameCanvas.getKeyCodeAt(12) == i || GameCanvas.getKeyCodeAt(2) == i) && pressed == 0) parent.fireAction(this, 1, 3, actionId);
    }

    public final void onKeyUp(int i)
    {
        if(GameCanvas.getKeyCodeAt(16) == i && pressed != 0 || GameCanvas.getKeyCodeAt(5) == i && pressed != 0)
        {
            pressed = 0;
            parent.fireAction(this, 2, 1, actionId);
        }
    }

    public final void paint(ScreenGraphics screengraphics)
    {
        super.paint(screengraphics);
        int i = posX + width / 2;
        int j = posY + 5;
        // While held down, the label moves one pixel right and one down to look pressed.
        if(pressed == 1)
        {
            i++;
            j++;
        }
        // The previous colour is restored afterwards so later drawing is not tinted red.
        int k = screengraphics.getColor();
        if(focused == this)
            screengraphics.setColor(ScreenGraphics.RED);
        else
            screengraphics.setColor(color);
        screengraphics.drawString(label, i, j - 2, 17);
        screengraphics.setColor(k);
    }

    private int pressed;
}
