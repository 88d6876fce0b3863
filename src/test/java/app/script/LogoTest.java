package app.script;

import static org.junit.Assert.*;

import RenroNex.DataFilesTest;
import RenroNex.IntQuadCallback;
import RenroNex.ScreenGraphics;
import harness.Emulator;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The logo sequence (EventQueue, which MainGame's addPngLogo/addSpriteLogo fill). A picture step waits on
 * MapCanvas.currentTimeMillis, which stands at 0 until the licence splash has passed, so only a step whose wait
 * has already run out (a negative wait) can end here.
 */
@RunWith(Emulator.class)
public class LogoTest {
	@Test
	public void stepsRunInOrderThenTellTheListener() {
		final StringBuffer calls = new StringBuffer();
		EventQueue logo = new EventQueue();
		// The state set here is what the listener gets as its first argument, so the test expects
		// "1,2".
		logo.setState(1);
		logo.setListener(new IntQuadCallback() {
			public void accept(int a, int b, int c, int d) {
				calls.append(a).append(',').append(b).append(' ');
			}
		});
		// A wait of -1 has already run out, so this picture ends on the first advance even though
		// the clock stands at 0.
		logo.addStep("/logo.png", null, -1, 120, 160);
		logo.addSpriteStep("/title.sprite", "/title.png", null, null, 120, 160, 1);
		logo.advance(); // the picture ends; the sprite step starts
		assertEquals("", calls.toString());
		// Capped at 50 ticks, so a sequence that never ends fails the assert instead of hanging
		// the test.
		for (int i = 0; i < 50 && calls.length() == 0; i++) logo.advance();
		assertEquals("1,2 ", calls.toString()); // MainGame.accept(1, ...) then opens the title menu
	}

	@Test
	public void stepsShowTheGivenBytesAsOftenAsAskedAndReportTheState() throws Exception {
		final StringBuffer calls = new StringBuffer();
		EventQueue logo = new EventQueue();
		logo.setState(3);
		logo.setListener(new IntQuadCallback() {
			public void accept(int a, int b, int c, int d) {
				calls.append(a).append(',').append(b).append(' ');
			}
		});
		// pictures read from an archive come as bytes, under names that are no plain resource
		logo.addStep("/packed/logo.png", DataFilesTest.bytes("/logo.png"), -1, 120, 160);
		logo.addSpriteStep("/packed/title.sprite", "/packed/title.png", DataFilesTest.bytes("/title.sprite"),
				DataFilesTest.bytes("/title.png"), 120, 160, 3);
		Image screen = Image.createImage(240, 320);
		ScreenGraphics g = new ScreenGraphics(240, 320);
		g.setGraphics(screen.getGraphics());
		int[] px = new int[2];
		logo.render(g);
		// Read before the next advance, because rendering the sprite step draws over the logo.
		screen.getRGB(px, 0, 1, 45, 145, 1, 1); // the logo's navy edge
		logo.advance();
		logo.render(g);
		screen.getRGB(px, 1, 1, 120, 100, 1, 1); // the title's green ground
		assertEquals(0xff141e46, px[0]);
		assertEquals(0xff1e5a28, px[1]);
		int ticks = 0;
		while (ticks < 50 && calls.length() == 0) {
			logo.advance();
			ticks++;
		}
		// The advance before this loop started the sprite step; its one frame shown 3 times takes
		// 3 more ticks before the listener is told.
		assertEquals(3, ticks); // the title's one frame, shown three times
		assertEquals("3,2 ", calls.toString());
	}
}
