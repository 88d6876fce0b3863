package game;

import static org.junit.Assert.*;

import RenroNex.DataFilesTest;
import RenroNex.GameImage;
import RenroNex.ResourceArchive;
import app.tilemap.TileMap;
import game.actor.BaseActor;
import game.actor.PatrolActor;
import harness.Emulator;
import harness.ScriptAsm;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.junit.runner.RunWith;
import screen.SpriteCursor;
import script.ScriptCallHandler;
import script.ScriptManager;

/**
 * The map. With ResourceArchive.archivePath "" MapCanvas.setMapName loads through TileMap.load's loose-file
 * branch, which opens the .map through ConfigFile.loadFromResource, i.e. MapCanvas.openResource: nothing before
 * the licence splash has passed. So the shipped town is packed, under the names TileMap.load asks for, into an
 * archive that archivePath names while the test runs. Keys are pressed on Keys, the game canvas without MainGame
 * (whose constructor passes the check in MainGame.initGame); a key is never released (GameCanvas.keyReleased holds a
 * check), so walking is not driven here. Moving the camera passes the check in TileMap.scroll and actor scripts
 * pass the one in ScriptContext.resolveFirst at their first argument.
 */
@RunWith(Emulator.class)
public class MapTest {
	static MapCanvas town() throws Exception {
		// The tileset keys have no leading slash because TileMap.load asks for them that way;
		// their bytes come from "/" + key.
		String[] keys = {"/map/town.map", "tilesets/town.ts", "tilesets/town.ts.png", "/map/town0.lay",
				"/map/town1.lay", "/map/town.eve", "/map/town.obj"};
		byte[][] data = new byte[keys.length][];
		for (int i = 0; i < keys.length; i++) data[i] = DataFilesTest.bytes(keys[i].startsWith("/") ? keys[i] : "/" + keys[i]);
		Emulator.resource("town.rc", ScriptAsm.archive(keys, data));
		// Made before the map, because the map's events and actor scripts use them.
		MainGame.scriptManager = ScriptManager.getInstance(); // as MainGame.initGame makes them
		new ScriptCallHandler();
		MainGame.clearScript(null);
		MapCanvas map = new MapCanvas(null);
		// The archive is named only while setMapName runs and cleared in the finally, so other
		// loads stay on loose files.
		ResourceArchive.archivePath = "/town.rc";
		try {
			map.setMapName("/map/town.map");
		} finally {
			ResourceArchive.archivePath = "";
		}
		// The sprite list is static, so sprites registered by earlier tests are cleared before it
		// is rebuilt.
		SpriteCursor.getInstances().removeAllElements();
		map.rebuildSpriteArrayWithFocus();
		return map;
	}

	@Test
	public void townLoadsWithBlockingTilesDoorEventAndActors() throws Exception {
		MapCanvas map = town();
		assertTrue(map.isWalkable(1, 1)); // grass
		assertTrue(map.isWalkable(6, 4)); // the house door
		assertFalse(map.isWalkable(0, 0)); // a tree
		assertFalse(map.isWalkable(15, 10)); // the pond
		assertFalse(map.isWalkable(4, 4)); // the house wall
		assertFalse(map.isWalkable(-1, 5));
		assertFalse(map.isWalkable(24, 5)); // off the map
		// Cell (9, 8) is taken by an actor while (10, 8) is free, so isCellFree sees actors as
		// well as tiles.
		assertFalse(map.isCellFree(9, 8)); // the old woman (NPC) stands there (she blocks once her init script ran)
		assertTrue(map.isCellFree(10, 8));
		// the door's event tile names the script that takes the hero into the house
		TileMap copy = new TileMap();
		copy.setObjectListener(new MapCanvas(null));
		// Given the archive path directly, so archivePath need not be set for this load.
		assertTrue(copy.load("/map/town.map", "/town.rc"));
		assertEquals("/map/toroom.s", copy.findObject(6, 4).getName());
		assertNull(copy.findObject(6, 5));
		copy.setViewport(0, 0, 240, 320);
		copy.draw(GameImage.createBlank(240, 320).getGraphics()); // a map without a render listener draws its layers
	}

	/** The town with the hero on tile (x, y), free walking (state 3). */
	static MapCanvas walking(int x, int y) throws Exception {
		MapCanvas map = town();
		SpriteCursor hero = new SpriteCursor();
		hero.setName("\u536b\u9053");
		hero.loadSprites("/person.db", null);
		SpriteCursor.register(hero);
		hero.setTile(x, y);
		// Pixels are measured from the tile's horizontal centre and bottom edge, with 16-pixel
		// tiles: tile (3, 10) gives (56, 176).
		hero.setPixel(x * 16 + 8, y * 16 + 16);
		map.rebuildSpriteArrayWithFocus();
		// Bounds this wide mean the camera never has to scroll.
		map.setScrollBounds(-10000, 10000, -10000, 10000); // the camera need not move
		map.setState(3);
		return map;
	}

	/** The game canvas's key input (MainGame's base class) without MainGame, whose constructor holds a check. */
	static class Keys extends RenroNex.GameCanvas {
		/**
		 * Empty hooks: only the base class's key handling is used.
		 */
		public void onUpdate() {}
		public void onKeyPressed(int keyCode) {}
		public void onKeyReleased(int keyCode) {}

		/** One frame: the keys pressed since the last frame become the frame's presses. */
		void frame() {
			// Painting a frame is what turns the keys pressed since the last frame into that
			// frame's presses.
			paint(Image.createImage(240, 320).getGraphics());
		}

		static int screen() {
			// The screen MainGame updates and draws: 2 is the map, 14 the SMS screen.
			return customFlags;
		}
	}

	@Test
	public void smsKeyOnTheMapShowsThePurchaseScreen() throws Exception {
		MapCanvas map = walking(3, 10);
		// Without pending action 1 the map does not read keys.
		map.setPendingAction(1); // as main_loadMap leaves it: waiting for keys
		MainGame.smsScreen = new SmsPurchaseScreen(null, "/message.s");
		RenroNex.GameCanvas.setCustomFlags(2); // the map is on
		Keys keys = new Keys();
		// '3' is the key that opens the SMS purchase screen from the map.
		keys.keyPressed('3');
		keys.frame();
		map.tick();
		keys.frame(); // no key in the next frame
		assertEquals(14, Keys.screen()); // MainGame now updates and draws the SMS screen
		assertEquals(1, SmsPurchaseScreen.noteModel); // the shop's six purchases
		assertNotNull(MainGame.smsScreen.menu);
		assertEquals(ScriptManager.findScript("message"), MainGame.smsScreen.form.currentClass);
	}

	@Test
	public void patrollingNpcFromTheObjectFileWalksItsRoute() throws Exception {
		MapCanvas map = walking(3, 10);
		// Pixel (160, 96) is tile (10, 6), the second point of the route set below.
		map.addMapObject(33, 10 * 16, 6 * 16, "/map/npc.s"); // as TileMap.load hands on an object of type 33
		// its init (setName, initSprite, setAlive, setCycleRoute, beginCycleRoute) runs on the script manager's
		// update and its arguments pass the check in ScriptContext.resolveFirst: here the NPC is set up as they do it
		PatrolActor npc = (PatrolActor) map.findRouteNpc("??");
		npc.loadSprite("/1632A.sprite", "/oldWoman.png", null, null);
		npc.setActive(true);
		// The actor walks to x 13 and then back to x 10.
		npc.patrolRoute = new int[][] {{13, 6}, {10, 6}};
		npc.setState(3);
		int farthest = 0;
		// Stops only once x 13 has been reached and the actor is back at 10, capped at 100 ticks.
		for (int i = 0; i < 100 && !(farthest == 13 && npc.getTileX() == 10); i++) {
			map.tick();
			farthest = Math.max(farthest, npc.getTileX());
		}
		assertEquals(13, farthest);
		assertEquals(10, npc.getTileX()); // and back
	}

	@Test
	public void actorsWithoutASpriteTick() throws Exception {
		MapCanvas map = walking(3, 10);
		map.addMapObject(33, 10 * 16, 6 * 16, "/map/npc.s");
		PatrolActor npc = (PatrolActor) map.findRouteNpc("??");
		npc.setActive(true); // alive with no initSprite: a walker unseen
		npc.patrolRoute = new int[][] {{13, 6}, {10, 6}};
		npc.setState(3);
		for (int i = 0; i < 100 && npc.getTileX() != 13; i++) map.tick();
		assertEquals(13, npc.getTileX());
		// An actor that has never had loadSprite called must still update without throwing.
		new BaseActor().update(); // an object before its loadSprite
	}

	@Test
	public void monsterChasesTheHeroUnlessMountedAndStartsItsTouchScript() throws Exception {
		// The hero stands at (12, 21) and the monster at (12, 23).
		MapCanvas map = walking(12, 21); // two tiles above the monster (12, 23)
		// In this test, turning sound on is what puts the hero on the mount, so 300 ticks must
		// leave state 3.
		SoundSettings.setSoundOn(true); // on the mount (the flying beast) no monster catches the hero
		for (int i = 0; i < 300; i++) map.tick();
		assertEquals(3, map.state);
		SoundSettings.setSoundOn(false);
		// Capped at 500 ticks; state 1 means the touch script has started.
		for (int i = 0; i < 500 && map.state == 3; i++) map.tick();
		assertEquals(1, map.state); // caught: the monster's touchScript (a battle) runs, the map waits
	}
}
