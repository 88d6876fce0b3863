package game;

import static org.junit.Assert.*;

import app.text.ShopScreen;
import battle.CombatStats;
import battle.ItemManager;
import harness.Emulator;
import org.junit.Test;
import org.junit.runner.RunWith;
import script.ScriptManager;

/**
 * Job 11: the SMS purchase screen. It is opened here as the shop opens it for a locked bag. Its script
 * (/message.s) passes the licence check in ScriptContext.resolveFirst at its first comparison, the numbers and
 * texts of sendSMS come as script arguments (PUSH, the same check) and MainGame.onUpdate (a MainGame, whose
 * constructor passes the check in MainGame.initGame) reads the sender's answer: the purchase itself, paid or
 * unpaid, is not reached.
 */
@RunWith(Emulator.class)
public class SmsTest {
	@Test
	public void lockedBagOpensThePurchaseScreenAndBuysNothing() {
		MainGame.scriptManager = ScriptManager.getInstance(); // as MainGame.initGame makes them
		MainGame.smsScreen = new SmsPurchaseScreen(null, "/message.s");
		ShopScreen shop = new ShopScreen();
		shop.propStore = new ItemManager();
		shop.shopType = 2;
		ShopScreen.selectedId = 0;
		BattleState2.bagUnlocked = false;
		CombatStats.setMoney(100);
		shop.onCommand(19, "20");
		shop.onCommand(22, "\u5305\u88f9"); // buy into the locked bag
		assertEquals(1, MainGame.smsScreen.state); // the purchase text is shown
		assertEquals(9, SmsPurchaseScreen.step); // purchase 9: opening the bag
		assertEquals(ScriptManager.findScript("message"), MainGame.smsScreen.form.currentClass);
		assertEquals(100, CombatStats.getMoney());
		assertEquals(0, ItemManager.getAllIds().length);
	}
}
