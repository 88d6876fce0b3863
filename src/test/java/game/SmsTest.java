package game;

import static org.junit.Assert.*;

import RenroNex.ScreenGraphics;
import app.text.ShopScreen;
import app.text.ShopTest;
import battle.CombatStats;
import battle.ItemManager;
import battle.UiResources;
import harness.Emulator;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.junit.runner.RunWith;
import script.ScriptManager;

/**
 * The SMS purchase screen. It is opened here as the shop opens it for a locked bag. Its script
 * (/message.s) passes the licence check in ScriptContext.resolveFirst at its first comparison, the numbers and
 * texts of sendSMS come as script arguments (PUSH, the same check) and MainGame.onUpdate (a MainGame, whose
 * constructor passes the check in MainGame.initGame) reads the sender's answer: the purchase itself, paid or
 * unpaid, is not reached.
 */
@RunWith(Emulator.class)
public class SmsTest {
	@Test
	public void lockedBagOpensThePurchaseScreenAndBuysNothing() throws Exception {
		// The shop reads these statics, so they must be set before it is made.
		MainGame.scriptManager = ScriptManager.getInstance(); // as MainGame.initGame makes them
		MainGame.smsScreen = new SmsPurchaseScreen(null, "/message.s");
		ShopScreen shop = new ShopScreen();
		shop.propStore = new ItemManager();
		shop.shopType = 2;
		ShopScreen.selectedId = 0;
		// With the bag locked, buying into it opens the purchase screen instead of buying.
		GameMenu.bagUnlocked = false;
		CombatStats.setMoney(100);
		shop.onCommand(19, "20");
		shop.onCommand(22, "\u5305\u88f9"); // buy into the locked bag
		assertEquals(1, MainGame.smsScreen.state); // the purchase text is shown
		assertEquals(9, SmsPurchaseScreen.step); // purchase 9: opening the bag
		assertEquals(ScriptManager.findScript("message"), MainGame.smsScreen.form.currentClass);
		// Money and bag stay as they were: the purchase waits for the sender's answer, which only
		// MainGame.onUpdate reads, and it is not run here.
		assertEquals(100, CombatStats.getMoney());
		assertEquals(0, ItemManager.getAllIds().length);
		// These pictures and the frames must be loaded before paint.
		UiResources.loadCommonPictures(); // the text is painted as MainGame paints the screen
		ShopTest.frames();
		ScreenGraphics g = new ScreenGraphics(240, 320);
		g.setGraphics(Image.createImage(240, 320).getGraphics());
		SmsPurchaseScreen.noteText = "\u5f00\u901a\u5305\u88f9\u3002/n\u786e\u8ba4"; // a line break, then two characters
		MainGame.smsScreen.paint(g);
	}
}
