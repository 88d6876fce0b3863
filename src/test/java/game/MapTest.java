package game;

import static org.junit.Assert.*;

import RenroNex.DataFilesTest;
import RenroNex.ResourceArchive;
import app.tilemap.TileMap;
import harness.Emulator;
import harness.ScriptAsm;
import org.junit.Test;
import org.junit.runner.RunWith;
import screen.SpriteCursor;
import script.ScriptCallHandler;
import script.ScriptManager;

/**
 * Job 4: the map. With ResourceArchive.archivePath "" MapCanvas.setMapName loads through TileMap.load's loose-file
 * branch, which opens the .map through ConfigFile.loadFromResource, i.e. MapCanvas.openResource: nothing before
 * the licence splash has passed. So the shipped town is packed, under the names TileMap.load asks for, into an
 * archive that archivePath names while the test runs. Walking, the mount and stepping on a door take key presses
 * (through a MainGame, whose constructor passes the check in MainGame.initGame); moving the camera passes the
 * check in TileMap.scroll and actor scripts pass the one in ScriptContext.resolveFirst at their first argument.
 */
@RunWith(Emulator.class)
public class MapTest {
	static MapCanvas town() throws Exception {
		String[] keys = {"/map/town.map", "tilesets/town.ts", "tilesets/town.ts.png", "/map/town0.lay",
				"/map/town1.lay", "/map/town.eve", "/map/town.obj"};
		byte[][] data = new byte[keys.length][];
		for (int i = 0; i < keys.length; i++) data[i] = DataFilesTest.bytes(keys[i].startsWith("/") ? keys[i] : "/" + keys[i]);
		Emulator.resource("town.rc", ScriptAsm.archive(keys, data));
		MainGame.scriptManager = ScriptManager.getInstance(); // as MainGame.initGame makes them
		new ScriptCallHandler();
		MainGame.clearScript(null);
		MapCanvas map = new MapCanvas(null);
		ResourceArchive.archivePath = "/town.rc";
		try {
			map.setMapName("/map/town.map");
		} finally {
			ResourceArchive.archivePath = "";
		}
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
		assertFalse(map.isCellFree(9, 8)); // the old woman (NPC) stands there (she blocks once her init script ran)
		assertTrue(map.isCellFree(10, 8));
		// the door's event tile names the script that takes the hero into the house
		TileMap copy = new TileMap();
		copy.setObjectListener(new MapCanvas(null));
		assertTrue(copy.load("/map/town.map", "/town.rc"));
		assertEquals("/map/toroom.s", copy.findObject(6, 4).getName());
		assertNull(copy.findObject(6, 5));
	}

	@Test
	public void monsterChasesTheHeroUnlessMountedAndStartsItsTouchScript() throws Exception {
		MapCanvas map = town();
		SpriteCursor hero = new SpriteCursor();
		hero.setName("\u536b\u9053");
		hero.loadSprites("/person.db", null);
		SpriteCursor.register(hero);
		hero.setTile(12, 21); // two tiles above the monster (12, 23)
		hero.setPixel(12 * 16 + 8, 21 * 16 + 16);
		map.rebuildSpriteArrayWithFocus();
		map.setScrollBounds(-10000, 10000, -10000, 10000); // the camera need not move
		map.setState(3);
		SoundSettings.setSoundOn(true); // on the mount (the flying beast) no monster catches the hero
		for (int i = 0; i < 300; i++) map.tick();
		assertEquals(3, map.state);
		SoundSettings.setSoundOn(false);
		for (int i = 0; i < 500 && map.state == 3; i++) map.tick();
		assertEquals(1, map.state); // caught: the monster's touchScript (a battle) runs, the map waits
	}
}
