package app.script;

import static org.junit.Assert.*;

import RenroNex.IntQuadCallback;
import harness.Emulator;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 2: the logo sequence (EventQueue, which MainGame's addPngLogo/addSpriteLogo fill). A picture step waits on
 * MapCanvas.currentTimeMillis, which stands at 0 until the licence splash has passed, so only a step whose wait
 * has already run out (a negative wait) can end here.
 */
@RunWith(Emulator.class)
public class LogoTest {
	@Test
	public void stepsRunInOrderThenTellTheListener() {
		final StringBuffer calls = new StringBuffer();
		EventQueue logo = new EventQueue();
		logo.setState(1);
		logo.setListener(new IntQuadCallback() {
			public void accept(int a, int b, int c, int d) {
				calls.append(a).append(',').append(b).append(' ');
			}
		});
		logo.addStep("/logo.png", null, -1, 120, 160);
		logo.addTextStep("/title.sprite", "/title.png", null, null, 120, 160, 1);
		logo.advance(); // the picture ends; the sprite step starts
		assertEquals("", calls.toString());
		for (int i = 0; i < 50 && calls.length() == 0; i++) logo.advance();
		assertEquals("1,2 ", calls.toString()); // MainGame.accept(1, ...) then opens the title menu
	}
}
