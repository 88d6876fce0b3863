/*
 * Shows a timed message box or a full-screen black cover while a paused script waits, then resumes
 * that script. setCallback stops the given ScriptContext. Each update counts down the static
 * timer, which every Popup shares, and when it reaches zero the script is set running again and
 * dropped. state picks the mode: 0 draws a framed text box around posX and lets any key release
 * the script early, 1 blacks out the screen until the timer ends. state, the timer and text are
 * set from outside through the public fields and setText, and paint shows nothing once the timer
 * is zero.
 */
package ui;

import RenroNex.GameCanvas;
import RenroNex.AnimatedSprite;
import RenroNex.ScreenGraphics;
import battle.UiResources;
import game.MainGame;
import script.ScriptContext;

public final class Popup
{

    /**
     * Stops the script at once; update restarts it later, so a Popup without a callback only
     * counts down.
     */
    public final void setCallback(ScriptContext script)
    {
        callback = script;
        callback.setRunning(false);
    }

    /**
     * j is the y the text is drawn at, and the box spans from fontHeight + 5 above it to 5 below
     * it.
     */
    public Popup(int i, int j)
    {
        effect = null;
        textColor = ScreenGraphics.WHITE;
        posX = i;
        posY = j;
    }

    public final void setText(String s)
    {
        text = s;
    }

    public final void update()
    {
        switch(state)
        {
        case 0: // '\0'
            if(timer > 0)
                timer--;
            else
            if(callback != null)
            {
                callback.setRunning(true);
                timer = 0;
                callback = null;
            }
            // A key press only matters while a callback is still held: it releases the script and
            // zeroes the shared timer, which also hides the box on the next paint.
            if(GameCanvas.hasAnyKeyPressed())
                if(callback != null)
                {
                    callback.setRunning(true);
                    timer = 0;
                    callback = null;
                }
            break;

        case 1: // '\001'
            if(timer > 0)
                timer--;
            else
            if(callback != null)
            {
                callback.setRunning(true);
                callback = null;
                timer = 0;
                effect = null;
            }
            break;
        }
    }

    public final void paint(ScreenGraphics screengraphics)
    {
        switch(state)
        {
        case 0: // '\0'
            if(timer > 0)
            {
                int i = text.length();
                // The box is the text length times the fixed char width, plus 12 on each side. For
                // example, 5 chars at a width of 12 give i = 60 and a box 84 wide starting 42 left
                // of posX. Text as wide as the screen falls back to a fixed box 230 wide starting
                // at x = 5.
                if((i *= MainGame.charWidth) < MainGame.screenWidth)
                {
                    UiResources.fillColorRect(screengraphics, 0xff371104, posX - i / 2 - 12, posY - MainGame.fontHeight - 5, i + 24, MainGame.fontHeight + 10);
                    UiResources.drawFrame2(screengraphics, posX - i / 2 - 12, posY - MainGame.fontHeight - 5, i + 24, MainGame.fontHeight + 10);
                } else
                {
                    UiResources.fillColorRect(screengraphics, 0xff371104, 5, posY - MainGame.fontHeight - 5, 230, MainGame.fontHeight + 10);
                    UiResources.drawFrame2(screengraphics, 5, posY - MainGame.fontHeight - 5, 230, MainGame.fontHeight + 10);
                }
                screengraphics.setColor(textColor);
                screengraphics.drawString(text, posX, posY, 33);
                return;
            }
            break;

        case 1: // '\001'
            if(timer > 0)
            {
                // While the timer runs, state 1 covers the whole canvas in black.
                screengraphics.setColor(ScreenGraphics.BLACK);
                screengraphics.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            }
            break;
        }
    }

    public int state;
    private int posX;
    private int posY;
    private String text;
    private int textColor;
    public static int timer = 0;
    private ScriptContext callback;
    private AnimatedSprite effect;

}
