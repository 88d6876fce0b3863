package app.script;

import RenroNex.GameImage;
import game.MapCanvas;

final class StepEntry
{
    boolean done;
    int xOffset;
    int yOffset;
    int delay;
    GameImage data;
    long startTime;
    TimedEffect effect;
    int type;
    
    public StepEntry(final EventQueue eventQueue, final String s, final String s2, final byte[] array, final byte[] array2, final int n, final int n2, final int n3) {
        this.effect = new TimedEffect();
        this.effect.load(s, s2, array, array2, n, n2);
        this.effect.start(n3);
        this.type = 2;
    }
    
    public StepEntry(final EventQueue eventQueue, final String s, final byte[] array, final int delay, final int xOffset, final int yOffset) {
        try {
            this.data = GameImage.fromResourceOrBytes(s, array);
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
