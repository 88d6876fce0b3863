package app.script;

import RenroNex.IntQuadCallback;
import RenroNex.ScreenGraphics;
import game.MapCanvas;

import java.util.Vector;

public final class EventQueue {
    private int state;
    private Vector steps = new Vector();
    private int index;
    private IntQuadCallback listener;
    
    public final void setListener(final IntQuadCallback q) {
        this.listener = q;
    }
    
    public final void setState(final int n) {
        this.state = n;
    }
    
    public final void addStep(final String s, final byte[] array, final int n, final int n2, final int n3) {
        final StepEntry stepEntry = new StepEntry(this, s, array, n, n2, n3);
        this.steps.addElement(stepEntry);
    }
    
    public final void addTextStep(final String s, final String s2, final byte[] array, final byte[] array2, final int n, final int n2, final int n3) {
        final StepEntry stepEntry = new StepEntry(this, s, s2, array, array2, n, n2, n3);
        this.steps.addElement(stepEntry);
    }
    
    public final void advance() {
        final StepEntry stepEntry = (StepEntry)this.steps.elementAt(this.index);
        if (stepEntry.type == 1) {
            if (!stepEntry.done && MapCanvas.currentTimeMillis() - stepEntry.startTime > stepEntry.delay) {
                stepEntry.done = true;
            }
        }
        else if (stepEntry.type == 2) {
            stepEntry.effect.update();
        }
        if (stepEntry.isComplete()) {
            if (this.index < this.steps.size() - 1) {
                ++this.index;
                ((StepEntry)this.steps.elementAt(this.index)).startTime = MapCanvas.currentTimeMillis();
            }
            else {
                this.listener.accept(this.state, 2, 0, 0);
            }
        }
    }
    
    public final void render(final ScreenGraphics screenGraphics) {
        final StepEntry stepEntry = (StepEntry)this.steps.elementAt(this.index);
        if (stepEntry.type == 1) {
            screenGraphics.resetClip();
            screenGraphics.drawImage(stepEntry.data, stepEntry.xOffset, stepEntry.yOffset, 3);
        }
        else if (stepEntry.type == 2) {
            stepEntry.effect.render(screenGraphics);
        }
    }
}
