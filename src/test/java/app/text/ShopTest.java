package app.text;

import static org.junit.Assert.*;

import RenroNex.DataFilesTest;
import RenroNex.ResourceArchive;
import RenroNex.ScreenGraphics;
import battle.CombatStats;
import battle.ItemManager;
import battle.UiResources;
import game.GameMenu;
import game.MainGame;
import harness.Emulator;
import harness.ScriptAsm;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The shop. Buying into and selling from the bag. Buying or learning for a party member finds the member
 * through ShopScreen.indexOfName, i.e. CombatStats.getName, and forging checks CombatStats.getRoleId: both are
 * licence checks, so those branches are not tested.
 */
@RunWith(Emulator.class)
public class ShopTest {
	@Test
	public void buyIntoTheBagWhileMoneyLastsThenSell() throws Exception {
		ShopScreen shop = new ShopScreen();
		shop.propStore = new ItemManager();
		shop.shopType = 2; // the item shop
		GameMenu.bagUnlocked = true;
		CombatStats.setMoney(50);
		ShopScreen.selectedId = 0; // the healing item
		// Each one costs 20, so 50 pays for two (50 - 40 = 10) and the third buy is refused.
		shop.onCommand(19, "20"); // its price
		shop.onCommand(22, "\u5305\u88f9"); // buy into the bag
		shop.onCommand(22, "\u5305\u88f9");
		// Action 1 is a purchase that went through.
		assertEquals(1, shop.action);
		assertEquals(10, CombatStats.getMoney());
		assertEquals(0, ItemManager.getAllIds()[0]);
		assertEquals(2, ItemManager.getAllCounts()[0]);
		shop.onCommand(22, "\u5305\u88f9"); // 10 left: too little
		// Action 3 is the refusal; the asserts below check that neither money nor count changed.
		assertEquals(3, shop.action);
		assertEquals(10, CombatStats.getMoney());
		assertEquals(2, ItemManager.getAllCounts()[0]);
		// sell one back from the bag page for 10
		shop.onCommand(23, "\u5305\u88f9");
		shop.mode = 2;
		// Sells for 10: money goes 10 + 10 = 20 and the bag's count goes 2 to 1.
		shop.onCommand(28, "10");
		shop.onCommand(26, "\u786e\u5b9a");
		assertEquals(20, CombatStats.getMoney());
		assertEquals(1, ItemManager.getAllCounts()[0]);
		// every row of the list, as /map/npc.s opens the shop (main_tradeType(2), main_trade(1)), paints and sells
		UiResources.loadCommonPictures();
		frames();
		MainGame.font = Font.getFont(0, 0, 8);
		ScreenGraphics g = new ScreenGraphics(240, 320);
		g.setGraphics(Image.createImage(240, 320).getGraphics());
		shop.mode = 1;
		shop.loadVisibleIds();
		shop.initMainPage();
		shop.initSidePage();
		// Enough money that no row's purchase is refused, so every row ends with action 1.
		CombatStats.setMoney(100000);
		for (int id = 0; id <= 18; id++) { // loadVisibleIds' list; DOWN selects the next row as this does
			ShopScreen.selectedId = id;
			shop.drawPanel(g); // as MainGame paints the shop's list
			shop.drawItemInfo(g);
			shop.drawFooter(g);
			assertNotNull(TextLookup.lookup("/allProp.db", String.valueOf(id), 1));
			shop.onCommand(21, TextLookup.lookup("/allProp.db", String.valueOf(id), 9)); // the row's price button
			shop.onCommand(22, "\u5305\u88f9");
			assertEquals(1, shop.action);
		}
		// Id 0 was already in the bag, so buying rows 0 to 18 leaves 19 distinct ids.
		assertEquals(19, ItemManager.getAllIds().length);
	}

	/**
	 * Makes the frames as MainGame does (UiResources.createFrames). FrameLayout reads the skins through
	 * ConfigFile.loadFromResource (nothing before the licence splash), so they are packed into an archive that
	 * archivePath names meanwhile.
	 */
	public static void frames() throws Exception {
		String[] keys = {"/kuang1.ini", "/kuang2.ini", "/kuang3.ini"};
		byte[][] data = new byte[3][];
		for (int i = 0; i < 3; i++) data[i] = DataFilesTest.bytes(keys[i]);
		Emulator.resource("skins.rc", ScriptAsm.archive(keys, data));
		// Set only around createFrames and cleared in the finally, so later loads in any test do
		// not go to this archive.
		ResourceArchive.archivePath = "/skins.rc";
		try {
			UiResources.createFrames();
		} finally {
			ResourceArchive.archivePath = "";
		}
	}

	@Test
	public void screenFrameShowsOnTheScreenEdge() throws Exception {
		frames();
		Image screen = Image.createImage(240, 320);
		ScreenGraphics g = new ScreenGraphics(240, 320);
		g.setGraphics(screen.getGraphics());
		// The inside pixel must keep this fill, showing that the frame draws only its edge.
		UiResources.fillColorRect(g, -10609920, 0, 0, 240, 320); // as ShopScreen.drawFrame draws it
		// The frame runs one pixel past the screen on each side; the asserts expect its gold on
		// the screen's first and last pixels.
		UiResources.drawFrame1(g, -1, -1, 242, 322);
		int[] edge = new int[4];
		screen.getRGB(edge, 0, 1, 0, 160, 1, 1); // left edge
		screen.getRGB(edge, 1, 1, 120, 0, 1, 1); // top edge
		screen.getRGB(edge, 2, 1, 239, 319, 1, 1); // bottom-right corner
		screen.getRGB(edge, 3, 1, 120, 160, 1, 1); // inside
		int gold = 0xffe6be3c;
		assertEquals(gold, edge[0]);
		assertEquals(gold, edge[1]);
		assertEquals(gold, edge[2]);
		assertEquals(-10609920, edge[3]);
	}
}
