/*
 * Adds pixel movement toward a target, using per-axis speed accumulators, a scripted route walker,
 * and a chain of follower actors that mirror the leader. A route is a string of direction-letter
 * and digit pairs. setRoute starts the first leg at once, and update starts each next leg when the
 * target is reached, repeating as routeRepeats allows. When the route ends, the actor stands and,
 * if routing is set, resumes the script that asked for the route. Most movement calls recurse down
 * the follower chain, so every linked actor accumulates, steps, resets and stands together.
 */
package game.actor;

import RenroNex.AnimatedSprite;
import RenroNex.Log;
import RenroNex.ResourceArchive;
import RenroNex.ScreenGraphics;
import script.ScriptContext;

public class MovingActor extends ScriptedActor
{
	public boolean routeActive;
	private int routeIndex;

	// Route as pairs of a direction letter and a step count digit
	private char[] routeCodes;

	private int targetX;
	private int targetY;

	// Speeds are in thousandths of a pixel per frame
	private int moveSpeedX = 4000;
	private int moveSpeedY = 4000;

	private int accumX;
	private int accumY;

	/**
	 * Next actor in the follower chain; each follower may have its own follower.
	 */
	public MovingActor follower;

	private boolean routing;
	private ScriptContext routeScript;

	private int pendingAnimation;
	private boolean hasPendingAnimation;

	// Further times the route is walked after the first: -1 = forever
	private int routeRepeats;

	public final void setRouteCallback(ScriptContext script)
	{
		this.routeScript = script;
	}

	public final void setRouteWait(boolean routing)
	{
		this.routing = routing;
	}

	// The map scripts' route "duration": how many times the next route is walked
	// (-1 = forever, as for a look's duration; 0 or 1 = once)
	public final void setRouteDuration(int times)
	{
		// For example, a duration of 3 stores 2 repeats, so the route is walked three times in
		// all.
		this.routeRepeats = times > 0 ? times - 1 : times;
	}

	/**
	 * Maps each walking animation to its standing one: 4 to 0, 6 to 2, 5 to 1 and 7 to 3, matching
	 * the down, up, left and right legs of stepRoute. A pending animation, when set, is used once
	 * instead.
	 */
	public final void stand()
	{
		if (!hasPendingAnimation)
		{
			if (this.getAnimation() == 4)
			{
				setAnimation(0);
			}
			else if (this.getAnimation() == 6)
			{
				setAnimation(2);
			}

			if (this.getAnimation() == 5)
			{
				setAnimation(1);
			}

			if (this.getAnimation() == 7)
			{
				setAnimation(3);
			}
		}
		else
		{
			setAnimation(pendingAnimation);
			hasPendingAnimation = false;
		}

		if (follower != null)
		{
			follower.stand();
		}
	}

	public final void resetAccum()
	{
		accumX = 0;
		accumY = 0;

		if (follower != null)
		{
			follower.resetAccum();
		}
	}

	public final void setMoveSpeed(int x, int y)
	{
		moveSpeedX = x;
		moveSpeedY = y;
	}

	public final int getMoveSpeedX()
	{
		return moveSpeedX;
	}

	public final int getMoveSpeedY()
	{
		return moveSpeedY;
	}

	/**
	 * Shifts tiles down the chain: each follower first passes its own old tile to the follower
	 * behind it, then takes the given tile.
	 */
	public final void setPreviousTile(int tileX, int tileY)
	{
		if (follower != null)
		{
			follower.setPreviousTile(follower.getTileX(), follower.getTileY());
			follower.setTile(tileX, tileY);
		}
	}

	/**
	 * The recursive call runs first, so each follower is aimed at the position its predecessor
	 * held before this call. The follower then turns to face the new point, checking horizontal
	 * before vertical.
	 */
	public void followTo(int x, int y)
	{
		if (follower != null)
		{
			follower.followTo(follower.getPixelX(), follower.getPixelY());

			if (x < follower.getPixelX())
			{
				follower.setAnimation(5);
			}
			else if (x > follower.getPixelX())
			{
				follower.setAnimation(7);
			}
			else if (y < follower.getPixelY())
			{
				follower.setAnimation(6);
			}
			else if (y > follower.getPixelY())
			{
				follower.setAnimation(4);
			}

			follower.resetAccum();
			follower.setTarget(x, y);
			follower.setTile(this.getTileX(), this.getTileY());
		}
	}

	/**
	 * Snaps the whole chain onto this actor's tile and pixel position. The targets are set to that
	 * same position, so no one moves afterwards.
	 */
	public final void updateFollower()
	{
		if (follower != null)
		{
			follower.setTile(this.getTileX(), this.getTileY());
			follower.setPixel(this.getPixelX(), this.getPixelY());
			follower.setTarget(this.getPixelX(), this.getPixelY());

			follower.updateFollower();
		}
	}

	public final void setTarget(int x, int y)
	{
		this.targetX = x;
		this.targetY = y;
	}

	public final int getTargetX()
	{
		return targetX;
	}

	public final int getTargetY()
	{
		return targetY;
	}

	public void update()
	{
		super.update();

		if (this.routeActive)
		{
			if (atTarget())
			{
				// A finished route restarts while repeats remain. A negative count is never
				// decremented, so that route loops forever.
				if (routeIndex > routeCodes.length - 1 && routeRepeats != 0)
				{
					// walk the route again
					if (routeRepeats > 0)
					{
						routeRepeats--;
					}
					routeIndex = 0;
				}

				if (routeIndex > routeCodes.length - 1)
				{
					routeActive = false;
					this.stand();

					// Resumes, once, the script that the setRoute command paused.
					if (this.routing)
					{
						routeScript.setRunning(true);
						routing = false;
					}
				}
				else
				{
					this.stepRoute();
					// The new leg also moves in the same frame, so there is no idle frame between
					// legs.
					accumulateMove();
					stepTowardTarget();
				}
			}
			else
			{
				accumulateMove();
				stepTowardTarget();
			}
		}

		if (follower != null)
		{
			follower.update();
		}
	}

	/**
	 * Called on each moving frame; one unit of speed is a thousandth of a pixel.
	 */
	public final void accumulateMove()
	{
		this.accumX += this.moveSpeedX;
		this.accumY += this.moveSpeedY;

		if (follower != null)
		{
			follower.accumulateMove();
		}
	}

	public final boolean atTarget()
	{
		if (this.getPixelX() == targetX && this.getPixelY() == targetY)
		{
			return true;
		}

		return false;
	}

	/**
	 * An axis moves only once its accumulator holds more than 1000; it then moves by the whole
	 * pixels held, keeps the remainder and is clamped to the target. At speed 1500 the actor moves
	 * 1 pixel, then 2, leaving remainders of 500 and then 0. At exactly 1000 it does not move on
	 * the first frame and moves 2 pixels on the second.
	 */
	public final void stepTowardTarget()
	{
		if (this.getPixelX() != targetX)
		{
			if (accumX > 1000)
			{
				if (this.getPixelX() > targetX)
				{
					this.pixelX -= accumX / 1000;
					accumX %= 1000;
					this.pixelX = Math.max(targetX, this.pixelX);
				}
				else
				{
					this.pixelX += accumX / 1000;
					accumX %= 1000;
					this.pixelX = Math.min(targetX, this.pixelX);
				}
			}
		}

		if (this.getPixelY() != targetY)
		{
			if (accumY > 1000)
			{
				if (this.getPixelY() > targetY)
				{
					this.pixelY -= accumY / 1000;
					accumY %= 1000;
					this.pixelY = Math.max(targetY, this.pixelY);
				}
				else
				{
					this.pixelY += accumY / 1000;
					accumY %= 1000;
					this.pixelY = Math.min(targetY, this.pixelY);
				}
			}
		}

		if (this.follower != null)
		{
			follower.stepTowardTarget();
		}
	}

	public void paint(ScreenGraphics g, int x, int y)
	{
		super.paint(g, x, y);
	}

	/**
	 * The string must hold letter and digit pairs. An odd length makes stepRoute read past the end
	 * of the array, and an empty string fails too, because the first leg is read at once.
	 */
	public final void setRoute(String route)
	{
		routeCodes = route.toCharArray();
		routeIndex = 0;
		routeActive = true;
		stepRoute();
	}

	public final void setPendingAnimation(int animation)
	{
		this.pendingAnimation = animation;
		this.hasPendingAnimation = true;
	}

	/**
	 * Each leg first snaps the pixel position to the centre-bottom of the current tile, then moves
	 * the tile by the digit and aims the target that many tiles away. For "U2" from tile (3, 5),
	 * the pixel becomes (56, 96), the tile (3, 3) and the target (56, 64). A single digit allows 0
	 * to 9 tiles per leg.
	 */
	private void stepRoute()
	{
		int steps = routeCodes[routeIndex + 1] - '0';

		switch (routeCodes[routeIndex])
		{
		case 'U':
			this.setAnimation(6);
			this.setPixel(this.getTileX() * tileWidth + tileWidth / 2, this.getTileY() * tileHeight + tileHeight);
			this.setTile(this.getTileX(), this.getTileY() - steps);
			setTarget(this.getPixelX(), this.getPixelY() - (steps * tileHeight));
			break;
		case 'D':
			this.setAnimation(4);
			this.setPixel(this.getTileX() * tileWidth + tileWidth / 2, this.getTileY() * tileHeight + tileHeight);
			this.setTile(this.getTileX(), this.getTileY() + steps);
			setTarget(this.getPixelX(), this.getPixelY() + (steps * tileHeight));
			break;
		case 'L':
			this.setAnimation(5);
			this.setPixel(this.getTileX() * tileWidth + tileWidth / 2, this.getTileY() * tileHeight + tileHeight);
			this.setTile(this.getTileX() - steps, this.getTileY());
			setTarget(this.getPixelX() - (steps * tileWidth), this.getPixelY());
			break;
		case 'R':
			this.setAnimation(7);
			this.setPixel(this.getTileX() * tileWidth + tileWidth / 2, this.getTileY() * tileHeight + tileHeight);
			this.setTile(this.getTileX() + steps, this.getTileY());
			setTarget(this.getPixelX() + (steps * tileWidth), this.getPixelY());
			break;
		// An unknown letter leaves the tile and target unchanged but still uses up the pair.
		default:
			Log.print("toSetTarget() 出现了 无法解释的 方向 " + routeCodes[routeIndex]);
			break;
		}

		routeIndex += 2;
		resetAccum();
	}

	/**
	 * initSprite is handled here, before the superclass sees it, by reading both files from the
	 * archive directly. If the archive does not open, the sprite is still built with null data; an
	 * empty read gives zero-length arrays.
	 */
	public void handle(ScriptContext script, String command)
	{
		if (command.equals("initSprite"))
		{
			pngPath2 = script.popString();
			spritePath2 = script.popString();
			setPaths(spritePath2, pngPath2);

			byte[] pngData = null;
			byte[] spriteData = null;

			try
			{
				ResourceArchive archive = ResourceArchive.open(ResourceArchive.archivePath);

				byte[][] results = new byte[2][0];

				if (archive != null)
				{
					byte[][] actual = archive.readEntries(new String[] { pngPath2, spritePath2 });

					if (actual != null)
					{
						results = actual;
					}

					pngData = results[0];
					spriteData = results[1];
					archive.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			sprite = new AnimatedSprite(spritePath2, pngPath2, spriteData, pngData);
			sprite.setPlaying(true);
			return;
		}

		super.handle(script, command);

		if (command.equals("setMoveSpeed"))
		{
			int speedY = script.popInt();
			int speedX = script.popInt();

			setMoveSpeed(speedX, speedY);
			return;
		}

		if (command.equals("setRoute"))
		{
			boolean routeFlag = script.popBoolean();
			String route = script.popString();

			// Any duration set earlier is replaced, so a route started by a script is walked once.
			setRouteDuration(1);
			setRoute(route);

			routing = routeFlag;

			// With the flag set, the calling script stays paused until update finishes the route.
			if (routeFlag)
			{
				routeScript = script;
				script.setRunning(false);
			}

			return;
		}
	}
}
