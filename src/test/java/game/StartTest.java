package game;

import static org.junit.Assert.*;

import harness.Emulator;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The start. Without /_bb the splash's licence check ends the MIDlet. */
@RunWith(Emulator.class)
public class StartTest {
	@Test
	public void splashEndsTheMidletWithoutLicenceFile() throws Exception {
		// Null unless some MIDlet reached notifyDestroyed while this one started.
		MIDlet ended = Emulator.startMidlet();
		assertNotNull("the MIDlet was not destroyed", ended);
		assertEquals("RenroNex.KApp", ended.getClass().getName());
	}
}
