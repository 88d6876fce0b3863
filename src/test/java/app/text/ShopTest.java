package app.text;

import static org.junit.Assert.*;

import battle.CombatStats;
import battle.ItemManager;
import game.BattleState2;
import harness.Emulator;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 8: the shop. Buying into and selling from the bag. Buying or learning for a party member finds the member
 * through ShopScreen.indexOfName, i.e. CombatStats.getName, and forging checks CombatStats.getRoleId: both are
 * licence checks, so those branches are not tested.
 */
@RunWith(Emulator.class)
public class ShopTest {
	@Test
	public void buyIntoTheBagWhileMoneyLastsThenSell() {
		ShopScreen shop = new ShopScreen();
		shop.propStore = new ItemManager();
		shop.shopType = 2; // the item shop
		BattleState2.bagUnlocked = true;
		CombatStats.setMoney(50);
		ShopScreen.selectedId = 0; // the healing item
		shop.onCommand(19, "20"); // its price
		shop.onCommand(22, "\u5305\u88f9"); // buy into the bag
		shop.onCommand(22, "\u5305\u88f9");
		assertEquals(1, shop.action);
		assertEquals(10, CombatStats.getMoney());
		assertEquals(0, ItemManager.getAllIds()[0]);
		assertEquals(2, ItemManager.getAllCounts()[0]);
		shop.onCommand(22, "\u5305\u88f9"); // 10 left: too little
		assertEquals(3, shop.action);
		assertEquals(10, CombatStats.getMoney());
		assertEquals(2, ItemManager.getAllCounts()[0]);
		// sell one back from the bag page for 10
		shop.onCommand(23, "\u5305\u88f9");
		shop.mode = 2;
		shop.onCommand(28, "10");
		shop.onCommand(26, "\u786e\u5b9a");
		assertEquals(20, CombatStats.getMoney());
		assertEquals(1, ItemManager.getAllCounts()[0]);
	}
}
