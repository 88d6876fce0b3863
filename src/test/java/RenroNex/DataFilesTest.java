package RenroNex;

import static org.junit.Assert.*;

import harness.Emulator;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.junit.runner.RunWith;
import script.Script;
import script.ScriptManager;

/**
 * The shipped settings, tables, a sprite and the scripts load through the game's own readers.
 * ConfigFile.loadFromResource and AnimatedSprite's path branch read through MapCanvas.openResource, which gives
 * nothing before the licence splash has passed, so those two are fed the file's bytes, as their callers can.
 */
@RunWith(Emulator.class)
public class DataFilesTest {
	public static byte[] bytes(String path) throws Exception {
		InputStream in = "".getClass().getResourceAsStream(path);
		assertNotNull(path + " is missing", in);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0; ) out.write(b);
		return out.toByteArray();
	}

	static ConfigFile config(String path) throws Exception {
		ConfigFile config = new ConfigFile();
		assertTrue(path, config.loadFromBytes(bytes(path)));
		return config;
	}

	@Test
	public void settings() throws Exception {
		ConfigFile config = config("/config.ini");
		assertEquals(240, config.getInt("WIDTH", 0));
		assertEquals(320, config.getInt("HEIGHT", 0));
		assertEquals(-5, config.getInt("KEY_OK", 0));
		assertEquals(1, config.getInt("TOUCH_SCRIPT_TYPE", 0));
		assertEquals("/kuang2.ini", config("/Dialogue.ini").getString("SELECT_SKIN", null));
	}

	@Test
	public void configFileLineRules() throws Exception {
		ConfigFile ascii = new ConfigFile();
		assertTrue(ascii.loadFromBytes("; note=1\r\n A = 7 \r\nB=x=y\r\nno pair\r\nC=3".getBytes("ISO-8859-1")));
		assertNull(ascii.getString("; note", null));
		assertEquals(7, ascii.getInt("A", 0)); // trimmed
		assertEquals("x=y", ascii.getString("B", null)); // split at the first '='
		assertEquals(3, ascii.getInt("C", 0)); // the last line needs no CR LF
		assertEquals(5, ascii.getInt("D", 5));
		ConfigFile wide = new ConfigFile(); // 0xFF 0xFE: UTF-16LE
		byte[] text = "K=\u5a46\r\nL=2\r\n".getBytes("UTF-16LE");
		byte[] data = new byte[text.length + 2];
		data[0] = (byte) 0xFF;
		data[1] = (byte) 0xFE;
		System.arraycopy(text, 0, data, 2, text.length);
		assertTrue(wide.loadFromBytes(data));
		assertEquals("\u5a46", wide.getString("K", null));
		assertEquals(2, wide.getInt("L", 0));
	}

	@Test
	public void tables() throws Exception {
		String[][] rows = {{"/person.db", "\u536b\u9053", "1", "\u536b\u9053"}, {"/allRole.db", "101", "1", "\u674e\u6df3\u98ce"},
				{"/enemy.db", "1", "2", "\u5c71\u9b48"}, {"/allSkill.db", "1", "3", "\u70c8\u706b\u638c"},
				{"/allProp.db", "1", "2", "13"}, {"/allEquip.db", "30", "2", "2"}, {"/text.db", "buy_or_not", "1", "\u4e70\u0007\u4e0d\u4e70"}};
		for (int i = 0; i < rows.length; i++) {
			DataTable table = DataTable.load(rows[i][0]);
			assertNotNull(rows[i][0], table);
			String[] row = table.lookup(rows[i][1]);
			assertNotNull(rows[i][0] + " " + rows[i][1], row);
			assertEquals(rows[i][0], rows[i][3], row[Integer.parseInt(rows[i][2])]);
		}
	}

	@Test
	public void heroSprite() throws Exception {
		AnimatedSprite hero = new AnimatedSprite("/zhujue1.sprite", "/zhujue1.png", bytes("/zhujue1.sprite"),
				bytes("/zhujue1.png"));
		assertTrue(hero.getAnimCount() >= 8); // stand and walk in four directions
		hero.setAnimIndex(4);
		assertTrue(hero.getFrameCount() > 1 && hero.getWidth() > 0 && hero.getHeight() > 0);
	}

	/** The debug overlay (GameCanvas.paint with DEBUG=1): memory in k with two decimals, text in the given colours. */
	@Test
	public void debugOverlayFiguresAndOutlinedText() {
		assertEquals("1.05", GameUtils.formatDecimal(105, 100));
		assertEquals("1.99k", GameUtils.formatDecimal(2047, 1024L) + 'k'); // as the overlay shows memory
		Image image = Image.createImage(60, 40);
		ScreenGraphics g = new ScreenGraphics(60, 40);
		g.setGraphics(image.getGraphics());
		g.drawOutlinedString("W", 30, 30, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFF0000, 0xFF0000FF);
		int[] rgb = new int[60 * 40];
		image.getRGB(rgb, 0, 60, 0, 0, 60, 40);
		int red = 0, blue = 0, below = 0;
		for (int i = 0; i < rgb.length; i++) {
			red += rgb[i] == 0xFFFF0000 ? 1 : 0;
			blue += rgb[i] == 0xFF0000FF ? 1 : 0;
			below += i / 60 > 31 && rgb[i] != -1 ? 1 : 0; // nothing under the bottom anchor (and its outline)
		}
		assertTrue(red > 0 && blue > 0 && below == 0);
	}

	@Test
	public void scripts() throws Exception {
		String[][] scripts = {{"/logo.s", "main"}, {"/start.s", "main", "help", "about", "moreGame"},
				{"/begin.s", "main"}, {"/message.s", "main"}, {"/ceshi/died.s", "main"}, {"/ceshi/taopao.s", "main"},
				{"/map/npc.s", "init", "touchScript"}, {"/map/monster.s", "init", "touchScript"},
				{"/map/toroom.s", "main"}, {"/map/totown.s", "main"}};
		ScriptManager.getInstance();
		for (int i = 0; i < scripts.length; i++) {
			Script script = ScriptManager.scripts[ScriptManager.findOrLoadScript(scripts[i][0])];
			assertNotNull(scripts[i][0], script.functions);
			for (int j = 1; j < scripts[i].length; j++)
				assertTrue(scripts[i][0] + " " + scripts[i][j], script.indexOfFunction(scripts[i][j]) >= 0);
		}
	}
}
