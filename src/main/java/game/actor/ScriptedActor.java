/*
 * Lets map scripts control an actor through named commands: naming it, loading its sprite from the
 * resource archive, switching it alive or not, opening dialogue, attaching a timed look effect,
 * changing its animation or position, and recolouring its image. It also resumes waiting scripts:
 * nextScript when the actor is activated, and animCallback when an animation started by
 * setAnimationAndWait reaches its last frame.
 */
package game.actor;

import RenroNex.GameImage;
import RenroNex.PngImage;
import RenroNex.ResourceArchive;
import RenroNex.ScreenGraphics;
import app.script.TimedEffect;
import game.MainGame;
import script.CommandHandler;
import script.ScriptContext;

public class ScriptedActor extends BaseActor implements CommandHandler
{
	public ScriptContext script;
	/**
	 * Shown before the text of every dialogue this actor opens.
	 */
	private String name = "??";
	public ScriptContext nextScript;

	public String spritePath2;
	public String pngPath2;

	public final void runScript(String name, boolean blocking)
	{
		script.callByNameSync(name, false);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public final int getDrawY()
	{
		return pixelY;
	}

	/**
	 * A script waiting in nextScript is resumed the first time the actor becomes active, then
	 * dropped.
	 */
	public final void setActive(boolean active)
	{
		this.active = active;

		if (nextScript != null && active)
		{
			nextScript.setRunning(true);
			nextScript = null;
		}
	}

	public void update()
	{
		if (!active) return;

		if (sprite != null)
		{
			sprite.update();

			// Fires when the current frame is the last one of the awaited animation; with endFrame
			// 6, it triggers at frame index 5. Nothing is checked while the actor is inactive.
			if (waitingForEnd && sprite.getFrame() + 1 >= endFrame)
			{
				animCallback.setRunning(true);
				waitingForEnd = false;
			}
		}
	}

	public void paint(ScreenGraphics g, int x, int y)
	{
		super.paint(g, x, y);
	}

	public void handle(ScriptContext script, String command)
	{
		if (command.equals("setName"))
		{
			setName(script.popString());
			return;
		}

		if (command.equals("initSprite"))
		{
			pngPath2 = script.popString();
			spritePath2 = script.popString();
			loadSprite(spritePath2, pngPath2);
			return;
		}

		if (command.equals("setAlive"))
		{
			setActive(script.popBoolean());
			return;
		}

		if (command.equals("toDialogue"))
		{
			// The script becomes the game's current one and is paused. The dialogue starts with
			// the actor's name in front of the text, as in "??:" when no name was set, and its
			// selection is placed at the popped page value.
			MainGame.setCurrentScript(script);

			int y = script.popInt();
			int page = script.popInt();
			String text = script.popString();

			script.setRunning(false);

			MainGame.dialogue.setText(this.getName() + ":" + text);
			MainGame.dialogue.start();
			MainGame.dialogue.setSelectPosition(page);
			MainGame.dialogue.setPaused(false);
			return;
		}

		if (command.equals("setLook"))
		{
			int duration = script.popInt();

			String pngPath = script.popString();
			String spritePath = script.popString();

			TimedEffect effect = new TimedEffect();
			// Entries are requested image first, so data[0] is the image and data[1] the sprite; a
			// failed load gives two null entries. The offset places the effect 16 pixels right of
			// and 32 pixels above the draw point.
			byte[][] data = ResourceArchive.loadEntries(new String[] { pngPath, spritePath });
			if (data == null) data = new byte[2][];
			effect.load(spritePath, pngPath, data[1], data[0]);
			effect.start(duration);

			setLook(effect);
			setLookOffset(16, -32);
			return;
		}

		if (command.equals("closeLook"))
		{
			clearLook();
			return;
		}

		if (command.equals("setAction"))
		{
			setAnimation(script.popInt());
			return;
		}

		if (command.equals("changeOffset"))
		{
			int y = script.popInt();
			int x = script.popInt();

			setPixel(getPixelX() + x, getPixelY() + y);
			return;
		}

		if (command.equals("colorGray"))
		{
			// Recolouring reloads the image from the path stored by initSprite and replaces the
			// sprite's image. If that image cannot be loaded, nothing changes.
			PngImage png = PngImage.load(pngPath2);

			if (png == null)
			{
				return;
			}

			png.toGrayscale();
			GameImage image = GameImage.fromImage(png.toImage());
			this.getSprite().setImage(image);
			return;
		}

		if (command.equals("setPngHSL"))
		{
			int l = script.popInt();
			int s = script.popInt();
			int h = script.popInt();

			PngImage png = PngImage.load(pngPath2);

			if (png == null)
			{
				return;
			}

			png.adjustHsv(h, s, l);
			GameImage image = GameImage.fromImage(png.toImage());
			this.getSprite().setImage(image);
			return;
		}
	}

	/**
	 * Any exception is printed, and the sprite is still built from whatever was read: null when
	 * the archive did not open, zero-length when no entries came back.
	 */
	public final void loadSprite(String spritePath, String pngPath)
	{
		setPaths(spritePath, pngPath);

		byte[] pngData = null;
		byte[] spriteData = null;

		try
		{
			ResourceArchive archive = ResourceArchive.open(ResourceArchive.archivePath);

			byte[][] results = new byte[2][0];

			if (archive != null)
			{
				byte[][] actual = archive.readEntries(new String[] { pngPath, spritePath });

				if (actual != null)
				{
					results = actual;
				}

				pngData = results[0];
				spriteData = results[1];
				archive.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		super.loadSprite(spritePath, pngPath, spriteData, pngData);
	}
}
