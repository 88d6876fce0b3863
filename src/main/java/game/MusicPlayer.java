/*
 * Plays one MIDI track at a time through a lazily created singleton. play records the track and
 * loop count and, if the volume is above zero, starts a worker thread whose run creates, realizes,
 * prefetches and starts the player, then clears the worker. setVolume(0) releases the player but
 * keeps the track name, so a later non-zero volume restarts the same track. release stops,
 * deallocates and closes the player and forgets the track.
 */
package game;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements Runnable {
	private static MusicPlayer instance;
	private volatile Thread worker;
	private Player player;
	private VolumeControl volumeControl;
	/**
	 * Starts at 0, so play only records a track until setVolume gives a non-zero level.
	 */
	private int volume = 0;
	public String currentTrack;
	private int loopCount;

	public static MusicPlayer getInstance() {
		if (instance == null) {
			instance = new MusicPlayer();
		}

		return instance;
	}

	public final void setVolume(int value) {
		if (value != 0) {
			int prevVolume = volume;
			volume = value;
			if (volumeControl != null) {
				volumeControl.setLevel(volume);
			} else if (prevVolume == 0 && currentTrack != null) {
				String track = currentTrack;
				// Cleared so that play doesn't take the track for the one already playing and
				// return early.
				currentTrack = null;
				play(track, loopCount);
			}
		} else {
			volume = 0;
			// Kept aside because release clears currentTrack.
			String track = currentTrack;
			release();
			currentTrack = track;
		}
	}

	public final void play(String track, int loops) {
		if (track == null) {
			release();
		} else if (track.equals("")) {
			release();
		} else if (track.equals(currentTrack)) {
			return;
		} else {
			// Polls every 100 ms until the previous worker's finally block clears the field.
			while (worker != null) {
				try {
					Thread.sleep(100L);
				} catch (Exception ex) {
				}
			}

			if (player != null) {
				release();
			}

			currentTrack = track;
			loopCount = loops;
			if (volume > 0) {
				worker = new Thread(this);
				worker.start();
			}

		}
	}

	public final void stop() {
		if (player != null) {
			try {
				player.stop();
			} catch (MediaException ex) {
			}
		}

	}

	public final void resume() {
		if (player != null) {
			try {
				player.start();
			} catch (MediaException ex) {
			}
		}

	}

	public final void run() {
		try {
			player = Manager.createPlayer(MapCanvas.openResource(
					getClass(), currentTrack), "audio/midi");
			if (player.getState() == Player.UNREALIZED) {
				player.realize();
			}

			if (player.getState() == Player.REALIZED) {
				player.prefetch();
			}

			volumeControl = (VolumeControl) player
					.getControl("VolumeControl");
			volumeControl.setLevel(volume);
			player.setLoopCount(loopCount);
			player.start();
		} catch (MediaException ex) {
		} catch (IOException ex) {
		} finally {
			// Cleared on both success and failure, which ends the wait loop in play.
			worker = null;
		}
	}

	public final void release() {
		try {
			if (player != null) {
				if (player.getState() == Player.STARTED) {
					player.stop();
				}

				if (player.getState() == Player.PREFETCHED) {
					player.deallocate();
				}

				player.close();
				player = null;
				volumeControl = null;
			}
		} catch (Exception ex) {
		}

		currentTrack = null;
	}
}
