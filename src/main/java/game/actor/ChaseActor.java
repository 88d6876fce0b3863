/*
 * Drives an actor with its own tile-stepping state machine; update never calls the superclass
 * update, so MovingActor's route logic is not used. In state 0 the actor steps one tile toward the
 * map's focus when control is free and the focus is within three tiles on both axes; otherwise it
 * may wander one tile near its home tile. Each step sets a target and enters state 2, which slides
 * the pixel position to that target and then returns to state 0. State 3 counts down a timer and
 * then respawns the actor at home.
 */
package game.actor;

import RenroNex.GameUtils;
import game.MapCanvas;
import script.ScriptContext;

public final class ChaseActor extends MovingActor
{
	/**
	 * Applied by state 2 as whole pixels per frame, unlike the thousandths used by MovingActor's
	 * route movement; wandering uses a speed of 1.
	 */
	private int chaseSpeed = 4;

	public int moveRange = 1;
	public int moveSpeed = 1;
	public int moveTimer = 1;
	public int moveState = 1;

	private int waitTimer;
	private int waitLimit = 400;

	private String tag;

	private MapCanvas stage;

	public int currentTileX;
	public int currentTileY;

	public int homePixelX;
	public int homePixelY;

	public int homeTileX;
	public int homeTileY;

	private int wanderChance = 10;

	public final void setMap(MapCanvas stage)
	{
		this.stage = stage;
	}

	/**
	 * The sprite animates in every state, even while the actor is inactive.
	 */
	public final void update()
	{
		if (this.getSpriteHandle() != null)
		{
			this.getSpriteHandle().update();
		}

		switch (state)
		{
		case 0:
			if (!isActive() || stage == null) return;

			// The focus must lie in a seven-by-seven tile box centred on the actor. Horizontal
			// distance is closed first, and a vertical step is tried only when the focus is in the
			// same column. If the chosen step is not walkable, the actor waits this frame instead
			// of trying the other axis.
			if (stage.isControlFree() && stage.getFocusX() >= currentTileX - 3 && stage.getFocusX() <= currentTileX + 3 && stage.getFocusY() >= currentTileY - 3 && stage.getFocusY() <= currentTileY + 3)
			{
				if (stage.getFocusX() > currentTileX)
				{
					if (isWalkable(currentTileX + 1, currentTileY))
					{
						this.setAnimation(7);
						currentTileX++;
						// The target is the horizontal centre and bottom edge of the new tile; for
						// example, tile (3, 2) gives pixel (56, 48).
						this.setTarget(currentTileX * tileWidth + 8, currentTileY * tileHeight + 16);
						this.setMoveSpeed(chaseSpeed, chaseSpeed);
						this.setState(2);
						return;
					}
				}
				else if (stage.getFocusX() < currentTileX)
				{
					if (isWalkable(currentTileX - 1, currentTileY))
					{
						this.setAnimation(5);
						currentTileX--;
						this.setTarget(currentTileX * tileWidth + 8, currentTileY * tileHeight + 16);
						this.setMoveSpeed(chaseSpeed, chaseSpeed);
						this.setState(2);
						return;
					}
				}
				else if (stage.getFocusY() > currentTileY)
				{
					if (isWalkable(currentTileX, currentTileY + 1))
					{
						this.setAnimation(4);
						currentTileY++;
						this.setTarget(currentTileX * tileWidth + 8, currentTileY * tileHeight + 16);
						this.setMoveSpeed(chaseSpeed, chaseSpeed);
						this.setState(2);
						return;
					}
				}
				else if (stage.getFocusY() < currentTileY)
				{
					if (isWalkable(currentTileX, currentTileY - 1))
					{
						this.setAnimation(6);
						currentTileY--;
						this.setTarget(currentTileX * tileWidth + 8, currentTileY * tileHeight + 16);
						this.setMoveSpeed(chaseSpeed, chaseSpeed);
						this.setState(2);
						return;
					}
				}
			}
			else
			{
				// Wander randomly within the home area
				if (currentTileX < homeTileX + 2 && currentTileX > homeTileX - 2 && currentTileY > homeTileY - 2 
						&& currentTileY < homeTileY + 2)
				{
					// The strict bounds keep the actor within one tile of home on each axis, so
					// the wander area is three by three tiles.
					int roll = GameUtils.randomInt(0, 100);

					// A roll up to wanderChance picks a direction; any other roll leaves the actor
					// idle this frame.
					if (roll <= wanderChance)
					{
						int step = GameUtils.randomInt(0, 3);

						switch (step)
						{
						case 0:
							if (isWalkable(currentTileX, currentTileY + 1))
							{
								// The facing changes even when the home bound then refuses the
								// step, so the actor can turn without moving.
								this.setAnimation(4);

								if (currentTileY + 1 < homeTileY + 2)
								{
									currentTileY++;

									this.setTarget(currentTileX * tileWidth + 8, currentTileY * tileHeight + 16);
									this.setMoveSpeed(1, 1);
									this.setState(2);
									return;
								}
							}

							break;
						case 1:
							if (isWalkable(currentTileX - 1, currentTileY))
							{
								this.setAnimation(5);

								if (currentTileX - 1 > homeTileX - 2)
								{
									currentTileX--;
									this.setTarget(currentTileX * tileWidth + 8, currentTileY * tileHeight + 16);
									this.setMoveSpeed(1, 1);
									this.setState(2);
									return;
								}
							}

							break;
						case 2:
							if (isWalkable(currentTileX, currentTileY - 1))
							{
								this.setAnimation(6);

								if (currentTileY - 1 > homeTileY - 2)
								{
									currentTileY--;
									this.setTarget(currentTileX * tileWidth + 8, currentTileY * tileHeight + 16);
									this.setMoveSpeed(1, 1);
									this.setState(2);
								}
							}

							break;
						case 3:
							if (isWalkable(currentTileX + 1, currentTileY))
							{
								this.setAnimation(7);

								if (currentTileX + 1 < homeTileX + 2)
								{
									currentTileX++;
									this.setTarget(currentTileX * tileWidth + 8, currentTileY * tileHeight + 16);
									this.setMoveSpeed(1, 1);
									this.setState(2);
									return;
								}
							}
						}
					}
				}
			}

			return;

		case 1:
			break;

		case 2:
			if (!isActive()) return;

			// Arrival is noticed only on the frame after the last move. Each axis is clamped to
			// the target, so it never overshoots.
			if (this.getPixelX() == this.getTargetX() && this.getPixelY() == this.getTargetY())
			{
				this.setState(0);
			}
			else
			{
				if (this.getPixelX() > this.getTargetX())
				{
					this.setPixel(Math.max(this.getPixelX() - this.getMoveSpeedX(), this.getTargetX()), this.getPixelY());
				}
				else if (this.getPixelX() < this.getTargetX())
				{
					this.setPixel(Math.min(this.getPixelX() + this.getMoveSpeedX(), this.getTargetX()), this.getPixelY());
				}

				if (this.getPixelY() < this.getTargetY())
				{
					this.setPixel(this.getPixelX(), Math.min(this.getPixelY() + this.getMoveSpeedY(), this.getTargetY()));
				}
				else if (this.getPixelY() > this.getTargetY())
				{
					this.setPixel(this.getPixelX(), Math.max(this.getPixelY() - this.getMoveSpeedY(), this.getTargetY()));
				}
			}

			return;

		case 3:
			// Runs without checking the active flag, so a deactivated actor still counts down.
			// After more than waitLimit frames, the actor is reactivated at its home tile and
			// pixel position.
			waitTimer++;

			if (waitTimer > waitLimit)
			{
				this.setActive(true);
				this.currentTileX = this.homeTileX;
				this.currentTileY = this.homeTileY;
				this.setPixel(homePixelX, homePixelY);

				this.setState(0);
			}

			break;
		default:
			return;
		}
	}

	private boolean isWalkable(int tileX, int tileY)
	{
		if (stage.isWalkable(tileX, tileY))
		{
			return true;
		}

		return false;
	}

	/**
	 * Starts the state 3 respawn countdown from zero.
	 */
	public final void beginRespawn()
	{
		this.setState(3);
		waitTimer = 0;
	}

	public final void setTag(String tag)
	{
		this.tag = tag;
	}

	public final String getTag()
	{
		return tag;
	}

	/**
	 * Superclass commands are handled first. Values are popped in the reverse of the order in
	 * which the script pushed them.
	 */
	public final void handle(ScriptContext script, String command)
	{
		super.handle(script, command);

		if (command.equals("setMoveRect"))
		{
			int y = script.popInt();
			int x = script.popInt();
			int height = script.popInt();
			int width = script.popInt();

			return;
		}

		if (command.equals("toDead"))
		{
			// No case in update matches state 22, so afterwards only the sprite keeps animating.
			this.setState(22);
			return;
		}
	}
}
