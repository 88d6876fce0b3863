package battle;

/**
 * Tick-based progress timer with a configurable threshold.
 *
 * Each tick() adds `rate` to an internal accumulator. When the accumulator
 * reaches 1000 the `step` value is added to the progress counter.
 * When the progress counter reaches `threshold` the timer is reset and
 * checkAndReset() returns true.
 */
public final class ProgressTimer {
	private int accumulated,
		step,
		ticks,
		threshold,
		rate;

	// the argument is ignored; the step is always 2
	public final void setStep(int val) {
		step = 2;
	}

	// the argument is ignored; the rate is always 100
	public final void setRate(int val) {
		rate = 100;
	}

	public final void setThreshold(int val) {
		threshold = val;
	}

	/**
	 * rate and step stay 0 until their setters are called, and until then tick has no effect. With
	 * rate 100 and step 2, every ten ticks add 2, so a threshold of 6 is met after 30 ticks.
	 */
	public final void tick() {
		ticks += rate;
		if(ticks>=1000) {
			ticks -= 1000;
			accumulated += step;
		}
	}

	/**
	 * Reset happens only here; between checks, accumulated keeps growing past threshold. A
	 * threshold of 0 returns true at once.
	 */
	public final boolean checkAndReset() {
		if (accumulated >= threshold) {
			ticks = 0;
			accumulated = 0;
			return true;
		}
		return false;
	}
}
