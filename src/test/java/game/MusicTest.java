package game;

import static org.junit.Assert.*;

import harness.Emulator;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Music and volume. Playing at a volume above 0 opens the MIDI file through MapCanvas.openResource, which
 * gives nothing before the licence splash has passed, so only volume 0 (the title prompt's "no") is tested.
 */
@RunWith(Emulator.class)
public class MusicTest {
	@Test
	public void silentPlayerRemembersTheTrackUntilStopped() {
		MusicPlayer music = MusicPlayer.getInstance();
		// At volume 0 play never opens the file, so the track can be checked without the resource.
		music.setVolume(0);
		music.play("/music/bmap.mid", -1);
		assertEquals("/music/bmap.mid", music.currentTrack);
		music.play("/music/zhandou.mid", -1); // a battle
		assertEquals("/music/zhandou.mid", music.currentTrack);
		// An empty name clears the current track.
		music.play("", 0); // no music for this scene
		assertNull(music.currentTrack);
		music.play("/music/win.mid", 1);
		music.setVolume(0); // volume off keeps the track, to play it when the volume is turned up
		assertEquals("/music/win.mid", music.currentTrack);
	}
}
