/*
 * Plays a sprite animation at a fixed point for a counted number of loops, or without end when the
 * count is -1. start arms it, update advances the sprite and counts finished loops, and render
 * draws only while active. EventQueue steps of type 2 call update and render and finish once
 * active turns false.
 */
package app.script;

import RenroNex.ScreenGraphics;

public final class TimedEffect extends SpriteBase
{
    /**
     * Set when the last frame is seen and cleared when the frame is back at 0, so each loop is
     * counted once.
     */
    private boolean pendingTick;
    protected boolean active;
    private int repeats;
    private int frameCount;
    private int x;
    private int y;
    
    public final void load(final String spritePath, final String pngPath, final byte[] spriteData, final byte[] pngData, final int x, final int y) {
        this.load(spritePath, pngPath, spriteData, pngData);
        this.frameCount = super.sprite.getFrameCount();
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
            super.sprite.update();
        }
        else {
            // With frameCount 4 and repeats 1, once getFrame() returns 3 pendingTick is set, and
            // the next check that sees frame 0 drops repeats to 0 and clears active. A start count
            // of 0, or one below -1, leaves the effect active without advancing the sprite.
            if (this.repeats > 0) {
                super.sprite.update();
                if (super.sprite.getFrame() + 1 >= this.frameCount) {
                    this.pendingTick = true;
                }
            }
            if (this.pendingTick && super.sprite.getFrame() == 0) {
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
            super.sprite.draw(screenGraphics, this.x, this.y);
        }
    }
    
    /**
     * Same as render but at the given point instead of the stored x and y.
     */
    public final void renderAt(final ScreenGraphics screenGraphics, final int n, final int n2) {
        if (this.active) {
            screenGraphics.resetClip();
            super.sprite.draw(screenGraphics, n, n2);
        }
    }
    
    /**
     * frameCount is refreshed because the last-frame test in update depends on the current
     * animation's length.
     */
    public void setAction(final int action) {
        super.sprite.setAnimIndex(action);
        this.frameCount = super.sprite.getFrameCount();
    }
}
