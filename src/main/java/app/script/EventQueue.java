/*
 * Plays a list of steps one at a time: each step either shows a still image for a delay in
 * milliseconds or runs a sprite effect until it stops. A caller adds steps, sets the listener and
 * state, then calls advance each tick and render each frame; both act only on the step at index.
 * When the last step is complete, the listener receives accept(state, 2, 0, 0).
 */
package app.script;

import RenroNex.IntQuadCallback;
import RenroNex.ScreenGraphics;
import game.MapCanvas;

import java.util.Vector;

public final class EventQueue {
    private int state;
    /**
     * Steps run in the order they were added; index only ever moves forward in this class.
     */
    private Vector steps = new Vector();
    private int index;
    private IntQuadCallback listener;
    
    public final void setListener(final IntQuadCallback listener) {
        this.listener = listener;
    }
    
    public final void setState(final int state) {
        this.state = state;
    }
    
    public final void addStep(final String imagePath, final byte[] imageData, final int delay, final int x, final int y) {
        final StepEntry stepEntry = new StepEntry(this, imagePath, imageData, delay, x, y);
        this.steps.addElement(stepEntry);
    }
    
    public final void addSpriteStep(final String spritePath, final String pngPath, final byte[] spriteData, final byte[] pngData, final int x, final int y, final int repeats) {
        final StepEntry stepEntry = new StepEntry(this, spritePath, pngPath, spriteData, pngData, x, y, repeats);
        this.steps.addElement(stepEntry);
    }
    
    public final void advance() {
        // At least one step must have been added, or elementAt throws. A step whose type is
        // neither 1 nor 2 is reported complete at once and skipped.
        final StepEntry stepEntry = (StepEntry)this.steps.elementAt(this.index);
        if (stepEntry.type == 1) {
            // The test is strictly greater, so with delay 500 and startTime 1000 the step is not
            // done at 1500 but is done at 1501.
            if (!stepEntry.done && MapCanvas.currentTimeMillis() - stepEntry.startTime > stepEntry.delay) {
                stepEntry.done = true;
            }
        }
        else if (stepEntry.type == 2) {
            stepEntry.effect.update();
        }
        if (stepEntry.isComplete()) {
            if (this.index < this.steps.size() - 1) {
                // The next step's start time is stamped again when it becomes current, so its
                // delay counts from here and not from when it was added.
                ++this.index;
                ((StepEntry)this.steps.elementAt(this.index)).startTime = MapCanvas.currentTimeMillis();
            }
            else {
                // Because index stays on the last step, this fires again on every later advance
                // call; the listener must be set beforehand.
                this.listener.accept(this.state, 2, 0, 0);
            }
        }
    }
    
    public final void render(final ScreenGraphics screenGraphics) {
        final StepEntry stepEntry = (StepEntry)this.steps.elementAt(this.index);
        if (stepEntry.type == 1) {
            screenGraphics.resetClip();
            screenGraphics.drawImage(stepEntry.image, stepEntry.xOffset, stepEntry.yOffset, 3);
        }
        else if (stepEntry.type == 2) {
            stepEntry.effect.render(screenGraphics);
        }
    }
}
