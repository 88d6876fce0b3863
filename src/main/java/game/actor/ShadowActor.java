/*
 * Scripted actor with an extra, always-playing sprite drawn 32 pixels above it while visible is
 * set.
 */
package game.actor;

import RenroNex.AnimatedSprite;
import RenroNex.ScreenGraphics;

public final class ShadowActor extends ScriptedActor
{
	private AnimatedSprite shadowSprite = new AnimatedSprite("/d.sprite", "/d.png", null, null);
	public boolean visible;

	public ShadowActor()
	{
		shadowSprite.setPlaying(true);
	}

	public final void update()
	{
		super.update();
		shadowSprite.update();
	}

	public final void paint(ScreenGraphics g, int x, int y)
	{
		super.paint(g, x, y);

		// The extra sprite keeps animating, and is drawn while visible is set, even when the actor
		// is inactive.
		if (this.visible)
		{
			this.shadowSprite.draw(g, x, y - 32);
		}
	}
}
