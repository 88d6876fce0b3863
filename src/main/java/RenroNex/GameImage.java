/*
 * Wraps a MIDP Image, built blank, from encoded bytes, from another image or from a resource, and
 * exposes its size and a ScreenGraphics bound to it.
 */
package RenroNex;

import java.io.IOException;
import javax.microedition.lcdui.Image;

public final class GameImage {
	Image image;

	public static GameImage createBlank(int width, int height) {
		GameImage result = new GameImage();
		result.image = Image.createImage(width, height);
		return result;
	}

	public static GameImage fromBytes(byte[] data) {
		GameImage result = new GameImage();
		result.image = Image.createImage(data, 0, data.length);
		return result;
	}

	public static GameImage fromImage(Image source) {
		GameImage result = new GameImage();
		result.image = Image.createImage(source);
		return result;
	}

	public static GameImage fromResource(String path) throws IOException {
		GameImage result = new GameImage();
		result.image = Image.createImage(path);
		return result;
	}

	public static GameImage fromResourceOrBytes(String path, byte[] data)
			throws IOException {
		// Non-null bytes take priority over the resource path.
		return data != null ? fromBytes(data) : fromResource(path);
	}

	private GameImage() {
	}

	/**
	 * Each call returns a new ScreenGraphics sized to the image; MIDP allows getGraphics only on
	 * mutable images, which here come from createBlank.
	 */
	public final ScreenGraphics getGraphics() {
		ScreenGraphics graphics = new ScreenGraphics(this.image.getWidth(),
				this.image.getHeight());
		graphics.setGraphics(this.image.getGraphics());
		return graphics;
	}

	public final int getHeight() {
		return this.image.getHeight();
	}

	public final int getWidth() {
		return this.image.getWidth();
	}
}
