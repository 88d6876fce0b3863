/*
 * Route-walking actor that, on each active frame, lets the map pick its next move direction.
 */
package game.actor;

import game.MapCanvas;

public final class CallbackActor extends MovingActor
{
	private MapCanvas listener;

	public final void setMap(MapCanvas listener)
	{
		this.listener = listener;
	}

	public final void update()
	{
		if (!active) return;

		super.update();

		listener.pickMoveDirection(this);
	}
}
