/*
 * Holds two static flags, both false until set, with plain getters and setters.
 */
package game;

public final class SoundSettings {
	private static boolean soundOn;
	private static boolean musicOn;

	public static void setMusicOn(boolean on) {
		musicOn = on;
	}

	public static boolean isMusicOn() {
		return musicOn;
	}

	public static boolean isSoundOn() {
		return soundOn;
	}

	public static void setSoundOn(boolean on) {
		soundOn = on;
	}
}
