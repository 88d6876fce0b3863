package game;

import static org.junit.Assert.*;

import app.script.GameData;
import battle.EquipManager;
import battle.ItemManager;
import battle.SkillManager;
import harness.Emulator;
import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Save and load through record stores. The title screen's slot list and settings (the "menu" store) and
 * the game's story flags (the "save" store), the party's goods (the "actorGoods" store). The party store (SaveData.saveActors) reads each member's id through
 * CombatStats.getRoleId, a licence check, so it is not tested.
 */
@RunWith(Emulator.class)
public class SaveLoadTest {
	@Test
	public void titleSlotsAndSettingsSurviveSaveAndLoad() {
		GameMenu.initSlots();
		GameMenu.slotNames[1] = "town";
		GameMenu.slotLevels[1] = 7;
		SoundSettings.setMusicOn(true);
		GameData.selfLabels = new int[] {4, 5};
		GameMenu.saveSettings();
		// The in-memory values are cleared so that only the load can bring them back.
		GameMenu.initSlots();
		SoundSettings.setMusicOn(false);
		GameData.selfLabels = null;
		GameMenu.loadSettings();
		assertEquals("town", GameMenu.slotNames[1]);
		// Slot 0 was never named, so it loads as an empty string.
		assertEquals("", GameMenu.slotNames[0]);
		assertEquals(7, GameMenu.slotLevels[1]);
		assertTrue(SoundSettings.isMusicOn());
		assertEquals(5, GameData.selfLabels[1]);
		GameData.selfLabels = new int[0]; // no labels written: the load makes a new game's 100, the slots follow
		GameMenu.saveSettings();
		GameMenu.initSlots();
		GameMenu.loadSettings();
		assertEquals("town", GameMenu.slotNames[1]);
		assertEquals(100, GameData.selfLabels.length);
	}

	@Test
	public void partyGoodsSurviveSaveAndLoad() {
		MainGame.actors = new Vector();
		MainGame.addHero(101);
		MainGame.skillManager = new SkillManager();
		MainGame.itemManager = new ItemManager();
		MainGame.equipManager = new EquipManager();
		MainGame.skillManager.addSkill(0, 1);
		MainGame.itemManager.addItemTo(0, 0);
		MainGame.itemManager.addItemTo(0, 0);
		MainGame.itemManager.addToAll(1); // the bag
		MainGame.equipManager.addEquipToList(0, 22);
		// Member 0's item 0 is worn in slot 1.
		EquipManager.setWornSlot(0, 0, 1); // worn
		MainGame.equipManager.addToOwned(30); // the equipment bag
		SaveData save = new SaveData();
		// saveActorGoods reads the party from save.actors.
		save.actors = MainGame.actors; // as MainGame.bindSaveData
		save.saveActorGoods("1");
		// Fresh stores, so every value below must come from the load.
		MainGame.skillManager = new SkillManager();
		MainGame.itemManager = new ItemManager();
		MainGame.equipManager = new EquipManager();
		SaveData.loadActorGoods("1");
		assertEquals(1, SkillManager.getAllSkillIds(0)[0]);
		assertEquals(0, ItemManager.getIds(0)[0]);
		assertEquals(2, ItemManager.getCounts(0)[0]);
		assertEquals(1, ItemManager.getAllIds()[0]);
		assertEquals(1, ItemManager.getAllCounts()[0]);
		assertEquals(22, EquipManager.getItemIds(0)[0]);
		assertEquals(1, EquipManager.getWornSlots(0)[0]);
		assertEquals(30, EquipManager.getOwnedIds()[0]);
	}

	@Test
	public void storyFlagsSurviveSaveAndLoadPerSlot() {
		MapCanvas map = new MapCanvas(null);
		GameData.setMainEventNum(3);
		GameData.mainLabels = new int[] {0, 9};
		GameData.boxLabels = new boolean[] {false, true, false};
		map.saveGameData("1");
		// The flags are cleared so the loads below can be checked.
		GameData.setMainEventNum(0);
		GameData.mainLabels = new int[2];
		GameData.boxLabels = new boolean[3];
		map.loadGameData("2"); // an empty slot leaves the flags alone
		assertEquals(0, GameData.getMainEventNum());
		RenroNex.RecordStorage store = new RenroNex.RecordStorage();
		// A slot's store is named "save" plus the slot: slot "3" is "save3".
		store.open("save3", 6); // a slot's store made and closed with nothing written: an empty record
		store.close();
		map.loadGameData("3"); // loads as an empty slot
		assertEquals(0, GameData.getMainEventNum());
		map.loadGameData("1");
		assertEquals(3, GameData.getMainEventNum());
		assertEquals(9, GameData.mainLabels[1]);
		assertTrue(GameData.boxLabels[1]);
		assertFalse(GameData.boxLabels[2]);
	}
}
