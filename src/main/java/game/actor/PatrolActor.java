/*
 * Walks an actor around a closed list of waypoint tiles, one tile at a time. setState is
 * overridden to write mode, so mode alone drives update: mode 1 slides toward the current target
 * through MovingActor's accumulators, and mode 3 looks for the next free tile. On arrival in mode
 * 1, the actor switches to mode 3 and picks its next step at once, and the waypoint index wraps to
 * the start after the last point. A script fills the waypoints with setCycleRoute and starts the
 * walk with beginCycleRoute.
 */
package game.actor;

import game.MapCanvas;
import script.ScriptContext;

public final class PatrolActor extends MovingActor
{
	public int[][] patrolRoute;
	public int patrolIndex;

	public int mode;

	private MapCanvas stage;

	public int savedAction;

	public final void setMap(MapCanvas stage)
	{
		this.stage = stage;
	}

	public final void setState(int mode)
	{
		this.mode = mode;
	}

	public final void update()
	{
		if (!isActive()) return;

		if (sprite != null) sprite.update();

		switch (mode)
		{
		case 0:
			break;
		case 1:
			if (atTarget())
			{
				mode = 3;
				resetAccum();

				// Chosen in the same frame as arrival, so the walk has no pause between tiles.
				stepPatrol();
			}
			else
			{
				accumulateMove();
				stepTowardTarget();
			}

			break;
		case 2:
			break;
		case 3:
			// Retries every frame while the needed tile is not free, so a blocked actor waits in
			// place.
			stepPatrol();
			return;
		}
	}

	private void stepPatrol()
	{
		if (patrolIndex > patrolRoute.length - 1)
		{
			patrolIndex = 0;
		}

		// Closes the horizontal gap first, then the vertical one. Once the actor stands on the
		// waypoint, the index advances and the next point is tried at once.
		if (this.getTileX() < patrolRoute[patrolIndex][0])
		{
			if (stage.isCellFree(this.getTileX() + 1, this.getTileY()))
			{
				this.setTile(this.getTileX() + 1, this.getTileY());
				// Target is the centre-bottom of the new tile: tile (2, 4) gives pixel (40, 80).
				this.setTarget(this.getTileX() * tileWidth + 8, this.getTileY() * tileHeight + 16);
				this.setAnimation(7);
				mode = 1;
				return;
			}
		}
		else if (this.getTileX() > patrolRoute[patrolIndex][0])
		{
			if (stage.isCellFree(this.getTileX() - 1, this.getTileY()))
			{
				this.setTile(this.getTileX() - 1, this.getTileY());
				this.setTarget(this.getTileX() * tileWidth + 8, this.getTileY() * tileHeight + 16);
				this.setAnimation(5);
				mode = 1;
				return;
			}
		}
		else if (this.getTileY() < patrolRoute[patrolIndex][1])
		{
			if (stage.isCellFree(this.getTileX(), this.getTileY() + 1))
			{
				this.setTile(this.getTileX(), this.getTileY() + 1);
				this.setTarget(this.getTileX() * tileWidth + 8, this.getTileY() * tileHeight + 16);
				this.setAnimation(4);
				mode = 1;
				return;
			}
		}
		else if (this.getTileY() > patrolRoute[patrolIndex][1])
		{
			if (stage.isCellFree(this.getTileX(), this.getTileY() - 1))
			{
				this.setTile(this.getTileX(), this.getTileY() - 1);
				this.setTarget(this.getTileX() * tileWidth + 8, this.getTileY() * tileHeight + 16);
				this.setAnimation(6);
				mode = 1;
				return;
			}
		}
		else
		{
			patrolIndex++;
			stepPatrol();
		}
	}

	public final void handle(ScriptContext script, String command)
	{
		super.handle(script, command);

		if (command.equals("setCycleRoute"))
		{
			// Routes of fewer than two points are refused; their coordinate pairs are popped and
			// discarded, and the old route is kept.
			int routeSize = script.popInt();

			if (routeSize < 2)
			{
				for (int i = routeSize * 2; i > 0; --i) script.popInt();
				return;
			}

			patrolRoute = new int[routeSize][2];

			// Pairs are popped from last to first, so patrolRoute[0] holds the first point the
			// script pushed.
			for (int i = routeSize - 1; i > -1; --i)
			{
				patrolRoute[i][1] = script.popInt();
				patrolRoute[i][0] = script.popInt();
			}

			return;
		}

		if (command.equals("beginCycleRoute"))
		{
			patrolIndex = 0;

			mode = 3;
			return;
		}

		if (command.equals("returnRoute"))
		{
			// Restores savedAction as the animation and continues toward the target already set.
			this.setAnimation(savedAction);
			mode = 1;
			return;
		}
	}
}
