/*
 * Plays one skill animation at a screen position a set number of times. activate arms the repeat
 * count and turns the effect on. Each frame, render advances and draws the sprite while active,
 * and update uses the sprite's frame to count finished cycles and switch the effect off.
 * isComplete ends a falling effect once posY reaches targetValue, and playStep jitters posX by one
 * pixel in a randomly chosen direction.
 */
package battle;

// 招式效果
public final class SkillEffect
{
    protected boolean active;
    private int posX;
    public int posY;
    public RenroNex.AnimatedSprite animation;
    private boolean ready;
    private int repeatsLeft;
    private int frameLimit;
    public int baseValue;
    public int startX;
    public int targetValue;
    public int growth;
    public int step;
    private int randomFlag;
    
    public final void syncFrame(int frame)
	{
    	if(animation.getAnimIndex() != frame)
    		animation.setAnimIndex(frame);
        // Caches the frame count of the selected animation so update can tell when the sprite is
        // on its last frame.
        frameLimit = animation.getFrameCount();
    }
    
    public final void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
    }
    
    public final void activate(int numOfRepeats)
    {
        repeatsLeft = numOfRepeats;
        active = true;
    }
    
    public final void update()
    {
    	// A cycle is counted in two steps: ready is set on the last frame, and the repeat is spent
    	// only when the sprite wraps back to frame 0. With 4 frames and one repeat, frame 3 sets
    	// ready and the next frame 0 drops repeatsLeft to 0, which deactivates the effect.
    	if(repeatsLeft > 0)
    	{
    		if(animation.getFrame() + 1 >= frameLimit)
    			ready = true;
    	}
    	if(ready && animation.getFrame() == 0)
    	{
    		ready = false;
    		--repeatsLeft;
    		if(repeatsLeft <= 0)
    			active = false;
    	}
    }
    
    public final void render(RenroNex.ScreenGraphics g)
    {
    	if(active)
    	{
    		g.resetClip();
    		animation.update();
    		animation.draw(g, posX, posY);
    	}
    }
    
    public final boolean isComplete()
    {
        // Needs exact equality, so callers clamp posY to targetValue with Math.min. Reaching it
        // also sets Highlight.shaking.
        if(posY == targetValue)
        {
            Highlight.shaking = true;
            active = false;
            return true;
        }
        return false;
    }
    
    public final void playStep()
    {
    	UiResources.waitTimer.tick();
    	UiResources.waitTimer.setThreshold(4);
        // The direction is picked again only when the timer fires at threshold 4, so it holds for
        // several steps.
        if(UiResources.waitTimer.checkAndReset())
            randomFlag = RenroNex.GameUtils.randomInt(0, 1);
        if(randomFlag == 0)
            posX += 1;
        else
            posX -= 1;
    }
}
