package app.script;

import RenroNex.ScreenGraphics;

public final class TimedEffect extends SpriteBase
{
    private boolean pendingTick;
    protected boolean active;
    private int repeats;
    private int startTime;
    private int x;
    private int y;
    
    public final void load(final String s, final String s2, final byte[] array, final byte[] array2, final int x, final int y) {
        this.load(s, s2, array, array2);
        this.startTime = super.engine.getFrameCount();
        this.x = x;
        this.y = y;
    }
    
    public final void start(final int repeats) {
        this.repeats = repeats;
        this.active = true;
    }
    
    public final void update() {
        if (!this.active) {
            return;
        }
        // -1 repeats forever
        if (this.repeats == -1) {
            super.engine.update();
        }
        else {
            if (this.repeats > 0) {
                super.engine.update();
                if (super.engine.getFrame() + 1 >= this.startTime) {
                    this.pendingTick = true;
                }
            }
            if (this.pendingTick && super.engine.getFrame() == 0) {
                this.pendingTick = false;
                --this.repeats;
                if (this.repeats < 1) {
                    this.active = false;
                }
            }
        }
    }
    
    public final void render(final ScreenGraphics screenGraphics) {
        if (this.active) {
            screenGraphics.resetClip();
            super.engine.draw(screenGraphics, this.x, this.y);
        }
    }
    
    public final void renderAt(final ScreenGraphics screenGraphics, final int n, final int n2) {
        if (this.active) {
            screenGraphics.resetClip();
            super.engine.draw(screenGraphics, n, n2);
        }
    }
    
    public void setAction(final int action) {
        super.engine.setAnimIndex(action);
        this.startTime = super.engine.getFrameCount();
    }
}
