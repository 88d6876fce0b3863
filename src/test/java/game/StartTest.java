package game;

import static org.junit.Assert.*;

import harness.Emulator;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 1: the start. Without /_bb the splash's licence check ends the MIDlet. */
@RunWith(Emulator.class)
public class StartTest {
	@Test
	public void splashEndsTheMidletWithoutLicenceFile() throws Exception {
		System.out.println("current " + Emulator.startMidlet());
		Thread.sleep(3000);
		for (Thread t : Thread.getAllStackTraces().keySet()) System.out.println("T " + t + " " + t.getState());
	}
}
