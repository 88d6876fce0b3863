/*
 * Holds one step of an EventQueue: type 1 shows an image for delay milliseconds, type 2 runs a
 * TimedEffect until it goes inactive. EventQueue reads and writes the package-private fields
 * directly and asks isComplete whether to move on.
 */
package app.script;

import RenroNex.GameImage;
import game.MapCanvas;

final class StepEntry
{
    /**
     * Set by EventQueue.advance once the delay has passed; isComplete reads it only for type 1.
     */
    boolean done;
    int xOffset;
    int yOffset;
    int delay;
    GameImage image;
    long startTime;
    TimedEffect effect;
    int type;
    
    public StepEntry(final EventQueue eventQueue, final String spritePath, final String pngPath, final byte[] spriteData, final byte[] pngData, final int x, final int y, final int repeats) {
        this.effect = new TimedEffect();
        this.effect.load(spritePath, pngPath, spriteData, pngData, x, y);
        this.effect.start(repeats);
        this.type = 2;
    }
    
    /**
     * If loading the image throws, the exception is printed and type stays 0, which isComplete
     * treats as finished, so the queue passes over the step and draws nothing for it.
     */
    public StepEntry(final EventQueue eventQueue, final String imagePath, final byte[] imageData, final int delay, final int xOffset, final int yOffset) {
        try {
            this.image = GameImage.fromResourceOrBytes(imagePath, imageData);
            this.startTime = MapCanvas.currentTimeMillis();
            this.delay = delay;
            this.type = 1;
            this.xOffset = xOffset;
            this.yOffset = yOffset;
            this.type = 1;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    final boolean isComplete() {
        if (this.type == 1) {
            return this.done;
        }
        if (this.type == 2) {
            return !this.effect.active;
        }
        return true;
    }
}
