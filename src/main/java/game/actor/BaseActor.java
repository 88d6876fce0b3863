/*
 * Holds the shared state of a map actor: a tile position and a pixel position that are set
 * independently, an animated sprite, an active flag, and an optional timed effect drawn beside the
 * actor. Subclasses move the actor by changing pixelX and pixelY, and they choose animations
 * through setAnimation. setAnimationAndWait sets endFrame, waitingForEnd and animCallback, so that
 * a subclass's update can resume a script once the new animation reaches its last frame. Painting
 * is skipped entirely while the actor is inactive.
 */
package game.actor;

import RenroNex.AnimatedSprite;
import RenroNex.ScreenGraphics;
import app.script.TimedEffect;
import script.ScriptContext;

public class BaseActor
{
	/**
	 * Tile size in pixels. These are static, so every actor shares them, and the subclasses
	 * multiply by them to turn a tile into a pixel position.
	 */
	public static int tileWidth = 16;
	public static int tileHeight = 16;

	protected AnimatedSprite sprite;
	protected boolean active;
	private String spritePath;
	private String pngPath;

	protected int pixelX;
	protected int pixelY;
	protected int state;
	private int tileX;
	private int tileY;

	public String scriptName;

	public int endFrame;
	public boolean waitingForEnd;

	public ScriptContext animCallback;

	protected TimedEffect look;
	protected boolean hasLook;
	protected int lookOffsetX;
	protected int lookOffsetY;

	public BaseActor()
	{
	}

	public AnimatedSprite getSprite()
	{
		return sprite;
	}

	public final void setTile(int tileX, int tileY)
	{
		this.tileX = tileX;
		this.tileY = tileY;
	}

	public int getTileX()
	{
		return tileX;
	}

	public int getTileY()
	{
		return tileY;
	}

	public void setState(int state)
	{
		this.state = state;
	}

	public final int getPixelX()
	{
		return pixelX;
	}

	public final int getPixelY()
	{
		return pixelY;
	}

	public final void setPaths(String spritePath, String pngPath)
	{
		this.spritePath = spritePath;
		this.pngPath = pngPath;
	}

	public final String getSpriteFile()
	{
		return spritePath;
	}

	public final String getImageFile()
	{
		return pngPath;
	}

	/**
	 * Builds a new sprite that starts playing at once and replaces any earlier one. It also
	 * records the paths so that getSpriteFile and getImageFile report them.
	 */
	public final void loadSprite(String spritePath, String pngPath, byte[] spriteData, byte[] pngData)
	{
		sprite = new AnimatedSprite(spritePath, pngPath, spriteData, pngData);
		sprite.setPlaying(true);

		setPaths(spritePath, pngPath);
	}

	/**
	 * An index at or beyond the animation count is ignored. Choosing the index already showing is
	 * also skipped, so a running animation is not restarted.
	 */
	public final void setAnimation(int animation)
	{
		if (sprite == null) return;
		if (animation >= sprite.getAnimCount()) return;
		if (sprite.getAnimIndex() != animation)
		{
			sprite.setAnimIndex(animation);
		}
	}

	/**
	 * The wait is set up only when the animation actually changes; asking for the animation
	 * already showing leaves waitingForEnd and animCallback untouched. endFrame is read after the
	 * switch, so it is the new animation's frame count.
	 */
	public final void setAnimationAndWait(int animation, ScriptContext script)
	{
		if (sprite == null) return;
		if (animation >= sprite.getAnimCount()) return;
		if (sprite.getAnimIndex() != animation)
		{
			sprite.setAnimIndex(animation);
			endFrame = sprite.getFrameCount();
			waitingForEnd = true;

			animCallback = script;
		}
	}

	public final int getAnimation()
	{
		if (sprite == null) return 0;
		return sprite.getAnimIndex();
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public final boolean isActive()
	{
		return active;
	}

	public final AnimatedSprite getSpriteHandle()
	{
		return sprite;
	}

	public void update()
	{
		if (sprite == null) return;
		sprite.update();
	}

	public void paint(ScreenGraphics g, int x, int y)
	{
		if (!active) return;

		if (sprite != null)
		{
			sprite.draw(g, x, y);
		}
	}

	public final void setLook(TimedEffect look)
	{
		hasLook = true;
		this.look = look;
	}

	public final void clearLook()
	{
		look = null;
		hasLook = false;
	}

	public final void setLookOffset(int x, int y)
	{
		this.lookOffsetX = x;
		this.lookOffsetY = y;
	}

	/**
	 * The effect is advanced here, so it ticks once per paint call. It is drawn at the given point
	 * shifted by the look offset.
	 */
	public final void paintLook(ScreenGraphics g, int x, int y)
	{
		if (hasLook)
		{
			look.update();
			look.renderAt(g, x + lookOffsetX, y + lookOffsetY);
		}
	}

	public int getDrawY()
	{
		return pixelY;
	}

	public final void setPixel(int pixelX, int pixelY)
	{
		this.pixelX = pixelX;
		this.pixelY = pixelY;
	}

	public final void clearSprite()
	{
		sprite = null;
	}
}
