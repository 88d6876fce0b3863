package game;

import static org.junit.Assert.*;

import battle.BattleController;
import battle.CombatStats;
import battle.EquipManager;
import harness.Emulator;
import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;
import ui.ItemListScreen;

/**
 * The in-game menu's equipment page. The menu's commands (GameMenu.onCommand) and unequipping
 * (GameMenu.unequipItem) pass licence checks and its pages move on key presses (through a MainGame), so
 * equipping is called directly, on the party MainGame keeps. Using an item is BattleScene.applyItemUse (BattleTest).
 */
@RunWith(Emulator.class)
public class MenuTest {
	@Test
	public void equipWearsOnePiecePerSlotWhenTheLevelAllows() {
		MainGame.actors = new Vector();
		MainGame.addHero(101);
		EquipManager store = new EquipManager();
		store.addEquipToList(0, 22); // iron sword, weapon slot 1
		store.addEquipToList(0, 30); // cloth, body slot 2
		// List order is sword 0, cloth 1, sword 2; selectedIndex picks between the two swords,
		// which share id 22.
		store.addEquipToList(0, 22);
		GameMenu menu = new GameMenu(null);
		menu.members = MainGame.actors; // as MainGame opens the menu
		// equipItem wears the entry at selectedIndex, not just any item with the given id.
		ItemListScreen.selectedIndex = 0;
		menu.equipItem(22);
		ItemListScreen.selectedIndex = 1;
		menu.equipItem(30);
		assertEquals(1, EquipManager.getItems(0)[0].getWornSlot());
		assertEquals(2, EquipManager.getItems(0)[1].getWornSlot());
		// the cloth adds its defence (6) and martial defence (3) to the hero's 10, and the minimum bonus 1
		assertEquals(10 + 6 + 1, BattleController.calcDefense(0, 0));
		assertEquals(10 + 3 + 1, BattleController.calcDefense(0, 1));
		ItemListScreen.selectedIndex = 2; // the second sword replaces the first
		menu.equipItem(22);
		// Slot 0 means not worn, so only one piece is ever worn in a slot.
		assertEquals(0, EquipManager.getItems(0)[0].getWornSlot());
		assertEquals(1, EquipManager.getItems(0)[2].getWornSlot());
		((CombatStats) MainGame.actors.elementAt(0)).setLevel(0); // below the sword's level 1
		ItemListScreen.selectedIndex = 0;
		// Below the sword's level the equip is refused and both swords keep their slots.
		menu.equipItem(22);
		assertEquals(0, EquipManager.getItems(0)[0].getWornSlot());
		assertEquals(1, EquipManager.getItems(0)[2].getWornSlot());
	}
}
