/*
 * Runs a shop screen for buying and selling equipment, props and skills, built from up to four
 * ItemListScreen lists: a name list, a matching price list, a party-member chooser and a yes/no
 * confirm menu. Setup calls loadVisibleIds to choose the database ids on offer, then an init
 * method fills the lists. Per-frame onTick* methods pass input to whichever lists are active, and
 * those lists call back into onCommand with a command number and the chosen label. onCommand
 * changes money, gems and inventories, sets action for the result message and moves state along,
 * while the draw methods render the current state. Some draw methods also store slotText and
 * ownerCode, which onCommand reads later, so a frame must be drawn before a confirm command
 * arrives.
 */
package app.text;

import RenroNex.GameCanvas;
import RenroNex.ScreenGraphics;

import battle.CombatStats;
import battle.EquipItem;
import battle.EquipManager;
import battle.ItemInfo;
import battle.ItemManager;
import battle.SkillManager;
import battle.UiResources;

import game.GameMenu;
import game.MainGame;

import ui.ItemListScreen;

import widget.ButtonItem;
import widget.Callback;

import java.util.Vector;

/**
 * Registers itself as the listener of every list it creates, so each list's choices arrive through
 * onCommand.
 */
public final class ShopScreen implements Callback
{

	/**
	 * Party members as CombatStats, set by setEntries. Result messages index it by selectedIndex,
	 * and a confirmed gem purchase scans it by role id.
	 */
	private Vector entries;

	private EquipManager equipStore;

	public ItemManager propStore;

	/**
	 * Left-hand list of item names. Its focused row decides selectedId and, when selling, which
	 * item is removed.
	 */
	private ItemListScreen mainPage;

	/**
	 * Right-hand list built row for row with mainPage, holding price labels read from the
	 * database.
	 */
	private ItemListScreen sidePage;

	/**
	 * Chooser of party members, plus the "包裹" entry for the equipment and prop shops.
	 */
	private ItemListScreen memberPage;

	private ItemListScreen confirmPage;

	/**
	 * 1 and 2 select the equipment and prop stores, 3 the shop whose equipment is paid in gems,
	 * and 4 skills. The value picks both the database file and the currency.
	 */
	public int shopType;

	/**
	 * 1 is the buying flow and 2 the selling flow, as the hint texts in drawSellPanel show. onTick
	 * and onTickMain swap which lists take input in each mode.
	 */
	public int mode;

	/**
	 * Database ids offered for sale. loadVisibleIds fills it, and every init method that builds a
	 * sale list reads it.
	 */
	private int[] visibleIds;

	/**
	 * Static, so it survives list rebuilds. Holds the id of the entry that buy, learn and detail
	 * code act on.
	 */
	public static int selectedId;

	/**
	 * Last price received through commands 19, 21, 25 or 28. Buying deducts it and selling credits
	 * it.
	 */
	private int price; // 当前条目的价格

	// drawResultMessage 中显示的提示信息索引
	public int action;

	/**
	 * Index into MainGame.actors of the chosen member. It is -1 when indexOfName finds no match.
	 */
	public int selectedIndex;

	// findWeapon 找到的装备 id
	public static int weaponId;

	// subMode=0: 角色的物品, subMode=1: 包裹中的物品
	public int subMode;

	public static int[] memberIcons;

	public static String[] memberNames;// 双数组 ,存k-v {label-id + 包裹}

	/**
	 * Step of the screen flow. onCommand moves it forward; the back key or a finished result
	 * message moves it back to 0 or 1.
	 */
	public int state;

	/**
	 * Slot column read for selectedId in drawItemInfo. A value of 1 means the item is shown and
	 * sold with gems instead of money.
	 */
	private String slotText;

	/**
	 * Owner code read in drawDetails. A gem purchase in onCommand gives the item to the member
	 * whose role id equals it.
	 */
	private String ownerCode;

	/**
	 * Focus and scroll position of mainPage, kept across the rebuild that follows a sale.
	 */
	private int savedSelection;

	private int savedScroll;

	/**
	 * Picks the offered ids from shopType. For shops 1 and 3 it also uses the level of the first
	 * party member, in four bands: below 15, 15 to 24, 25 to 34, and 35 or more. Each band repeats
	 * part of the band below, so a level 20 member in shop 1 sees the 10 starter ids plus 24, 32,
	 * 40, 48 and 56. Shop 2 always offers ids 0 to 18 and shop 4 a fixed list of 8; any other type
	 * leaves the previous array in place.
	 */
	public final void loadVisibleIds() { // loadDbPrices,loadDbEntries 将条目 显示出来
		int lvl;
		switch (shopType) {
		case 1: // equip shop
			// The assignment inside the condition stores the level once, and the later branches
			// reuse lvl.
			if ((lvl = ((CombatStats) MainGame.actors.elementAt(0)).getLevel()) < 15) {
				visibleIds = new int[] { 22, 23, 30, 31, 38, 39, 46, 47, 54, 55 };
			} else if (lvl >= 15 && lvl < 25) {
				visibleIds = new int[] { 22, 23, 30, 31, 38, 39, 46, 47, 54, 55, 24, 32, 40, 48, 56 };
			} else if (lvl >= 25 && lvl < 35) {
				visibleIds = new int[] { 24, 32, 40, 48, 56, 25, 26, 33, 34, 41, 42, 49, 50, 57, 58, 59, 60 };
			} else if (lvl >= 35) {
				visibleIds = new int[] { 25, 26, 33, 34, 41, 42, 49, 50, 57, 58, 59, 60, 27, 28, 35, 36, 43, 44, 51, 52, 61, 62 };
			}
			break;
		case 2: // prop
			// No level gate here: visibleIds becomes 0, 1, ..., 18.
			visibleIds = new int[19];
			for (int i = 0; i < visibleIds.length; i++) {
				visibleIds[i] = i;
			}
			break;
		case 3:
			if ((lvl = ((CombatStats) MainGame.actors.elementAt(0)).getLevel()) < 15) {
				visibleIds = new int[] { 0, 1, 2, 7, 8 };
			} else if (lvl >= 15 && lvl < 25) { // 15-24
				visibleIds = new int[] { 0, 1, 2, 7, 8, 3, 9, 13, 14 };
			} else if (lvl >= 25 && lvl < 35) { // 25-34
				visibleIds = new int[] { 3, 9, 13, 14, 4, 5, 10, 11, 15, 16, 18, 19 };
			} else if (lvl >= 35) {
				visibleIds = new int[] { 4, 5, 10, 11, 15, 16, 18, 19, 6, 12, 17, 21 };
			}
			break;
		case 4: // skill
			visibleIds = new int[] { 0, 1, 3, 4, 6, 7, 9, 10 };
		}
	}

	/**
	 * Builds the name list from the database through loadDbEntries, so loadVisibleIds must run
	 * first. The first entry's id becomes selectedId, which gives the detail area something to
	 * show before any key is pressed.
	 */
	public final void initMainPage()
	{
				mainPage = new ItemListScreen();
				mainPage.loadDbEntries(shopType, visibleIds);
				mainPage.drawMode = 20;

				if (mainPage.items.size() > 0) {
					selectedId = ((ButtonItem) mainPage.items.elementAt(0)).id;
				}
		 
		mainPage.setListener(this);//绑定
	}

	/**
	 * Builds the price column for the same ids, so row i here matches row i of mainPage.
	 */
	public final void initSidePage() {
		sidePage = new ItemListScreen();
		sidePage.loadDbPrices(shopType, visibleIds);
		sidePage.drawMode = 21;
		sidePage.setListener(this);
	}

	/**
	 * Rebuilds the sell list. subMode 0 lists what the member at selectedIndex holds, and subMode
	 * 1 lists the shared pool. Equipment labels show just the name for a member but the name plus
	 * "X" and a count for the pool. Props always show the count, so a name with count 3 becomes
	 * name + "X3". With keepSelection false the first row is focused and its id becomes
	 * selectedId; with it true the saved focus and scroll are restored, clamped to the last row.
	 */
	private void buildMainPage() {
		int[] ids = null;
		int[] counts = null;
		mainPage = new ItemListScreen();
		mainPage.setOwner(propStore);
		mainPage.setOwner(equipStore);
		mainPage.itemList = new Vector();
		switch (subMode) {
		case 0:
			switch (shopType) {
			case 1:
				mainPage.entryNames = EquipManager.getNames(selectedIndex);// 通过 param selectedIndex _,get 该actor 所有装备name
				ids = EquipManager.getEquipIds(selectedIndex);
				break;
			case 2:
				mainPage.entryNames = ItemManager.getNames(selectedIndex);
				ids = ItemManager.getIds(selectedIndex);
				counts = ItemManager.getCounts(selectedIndex);
				break;
			}
			break;
		case 1:
			switch (shopType) { //shopType
			case 1:
				mainPage.entryNames = EquipManager.getOwnedNames();
				ids = EquipManager.getOwnedIds();
				counts = EquipManager.getOwnedStocks();
				break;
			case 2:
				mainPage.entryNames = ItemManager.getAllNames();
				ids = ItemManager.getAllIds();
				counts = ItemManager.getAllCounts();
				break;
			default:
				break;
			}
			break;
		}
		// Four rows are shown, 32 pixels apart starting at y 52, which matches the four bar images
		// that drawPanel draws.
		mainPage.count = mainPage.entryNames.length;
		mainPage.visibleCount = 4;
		mainPage.columnX = 48;
		mainPage.startY = 52;
		mainPage.rowHeight = 32;
		ButtonItem item = new ButtonItem();
		for (int index = 0; index < mainPage.entryNames.length; index++) {
			item = new ButtonItem();
			item.setList(mainPage);
			item.id = ids[index];
			switch (shopType) {
			case 1:
				switch (subMode) {
				case 0:
					item.label = mainPage.entryNames[index];
					break;
				case 1:
					item.label = mainPage.entryNames[index] + "X" + counts[index];
					break;
				}
				break;
			case 2:
				item.label = mainPage.entryNames[index] + "X" + counts[index];
				break;
			}
			mainPage.itemList.addElement(item);
			mainPage.addItem(item);
		}
		// selectFirst runs before linkItems and the saved position is restored after it, so the
		// restore is not overwritten.
		if (!ItemListScreen.keepSelection) {
			mainPage.selectFirst();
		}
		mainPage.linkItems();
		mainPage.drawMode = 24;

		if (!ItemListScreen.keepSelection) {
			if (mainPage.items.size() > 0) {
				selectedId = ((ButtonItem) mainPage.items.elementAt(0)).id;
			}
		}
		else if (mainPage.focusIndex < mainPage.items.size()) {
			mainPage.scrollStart = savedScroll;
			mainPage.focusIndex = savedSelection;
			// Clamps the focus after a removal shrinks the list: with five rows and row 4 sold,
			// four rows remain and focus moves from 4 to 3.
			if (mainPage.focusIndex > mainPage.items.size() - 1) {
				mainPage.focusIndex = mainPage.items.size() - 1;
			}
			selectedId = ((ButtonItem) mainPage.items.elementAt(mainPage.focusIndex)).id;
		}
		mainPage.setListener(this);
	}

	/**
	 * Builds the price column from the same source as buildMainPage, reading column 18 of the
	 * equipment database or column 10 of the prop database for each id. It restores focus the same
	 * way, so both columns stay on the same row.
	 */
	private void buildSidePage() {
		int[] ids = null;
		sidePage = new ItemListScreen();
		sidePage.setOwner(propStore);
		sidePage.setOwner(equipStore);
		sidePage.drawMode = 25;
		switch (subMode) {
		case 0:
			switch (shopType) {
			case 1:
				ids = EquipManager.getEquipIds(selectedIndex);
				break;
			case 2:
				ids = ItemManager.getIds(selectedIndex);
				break;
			}
			break;
		case 1:
			switch (shopType) {
			case 1:
				ids = EquipManager.getOwnedIds();
				break;
			case 2:
				ids = ItemManager.getAllIds();
				break;
			}
			break;
		}
		sidePage.count = ids.length;
		sidePage.visibleCount = 4;
		sidePage.columnX = 155;
		sidePage.startY = 52;
		sidePage.rowHeight = 32;
		ButtonItem item;
		String label = null;
		// With no ids the list stays empty, but it is still linked and given its listener.
		if (ids.length != 0) {
			for (int index = 0; index < ids.length; index++) {
				item = new ButtonItem();
				switch (shopType) {
				case 1: // equip
					label = TextLookup
							.lookup("/allEquip.db", String.valueOf(ids[index]), 18);
					break;
				case 2: // item
					label = TextLookup.lookup("/allProp.db", String
							.valueOf(ids[index]), 10);
					break;
				}
				item.setList(sidePage);
				item.label = label;
				sidePage.addItem(item);
			}
		}
		if (!ItemListScreen.keepSelection) {
			sidePage.selectFirst();
		}
		sidePage.linkItems();
		if (ItemListScreen.keepSelection) {
			if (sidePage.focusIndex < sidePage.items.size()) {
				sidePage.scrollStart = savedScroll;
				sidePage.focusIndex = savedSelection;
				if (sidePage.focusIndex > sidePage.items.size() - 1) {
					sidePage.focusIndex = sidePage.items.size() - 1;
				}
			}
		}
		sidePage.setListener(this);
	}

	/**
	 * Builds the member chooser from the shared static arrays. Its draw mode depends on whether
	 * the screen is buying (mode 1) or selling (mode 2).
	 */
	public final void initMemberPage() {
		memberPage = new ItemListScreen();
		buildMemberLists(shopType);
		memberPage.buildOptionButtons(ShopScreen.memberIcons, ShopScreen.memberNames);
		if (mode == 1) {
			memberPage.drawMode = 22;
		} else if (mode == 2) {
			memberPage.drawMode = 23;
		}
		memberPage.setListener(this);
	}

	/**
	 * Fills the static icon and name arrays with every party member in order. For shops 1 and 2,
	 * one extra slot at the end holds icon 8 and the "包裹" label, so three members give arrays of
	 * length 4. Shop 4 gets members only, and any other value keeps the arrays from the earlier
	 * call.
	 */
	public static void buildMemberLists(int param) {
		switch (param) {
		case 1: // 装备
		case 2: // 道具
			ShopScreen.memberIcons = new int[MainGame.actors.size() + 1];
			ShopScreen.memberNames = new String[MainGame.actors.size() + 1];
			break;
		case 4:
			ShopScreen.memberIcons = new int[MainGame.actors.size()];
			ShopScreen.memberNames = new String[MainGame.actors.size()];
			break;
		}
		for (int i = 0; i < MainGame.actors.size(); i++) {
			int charId = ((CombatStats) MainGame.actors.elementAt(i)).getIconIndex();
			String charName = ((CombatStats) MainGame.actors.elementAt(i)).getName();
			memberIcons[i] = charId;
			memberNames[i] = charName;
		}
		if (param == 1 || param == 2) {
			memberIcons[MainGame.actors.size()] = 8;
			memberNames[MainGame.actors.size()] = "包裹";
		}
	}

	/**
	 * baseX and baseY are static and shared by every ItemListScreen, and they are set here before
	 * the confirm menu is created.
	 */
	private void initConfirmPage() {
		confirmPage = new ItemListScreen();
		ItemListScreen.baseX = 112;
		ItemListScreen.baseY = 90;
		confirmPage.createConfirmMenu();
		confirmPage.drawMode = 26;
		confirmPage.setListener(this);
	}

	/**
	 * Name list for the equipment in visibleIds, read from column 1 of the equipment database.
	 * Like initMainPage, it focuses the first row and copies that row's id into selectedId.
	 */
	public final void initEquipPage() {
		mainPage = new ItemListScreen();
		mainPage.count = visibleIds.length;
		mainPage.visibleCount = 4;
		mainPage.columnX = 45;
		mainPage.startY = 52;
		mainPage.rowHeight = 32;
		ButtonItem item;
		for (int index = 0; index < visibleIds.length; index++) {
			item = new ButtonItem();
			item.id = visibleIds[index];
			item.label = TextLookup.lookup("/allEquip.db", String
					.valueOf(visibleIds[index]), 1);
			item.setList(mainPage);
			mainPage.addItem(item);
		}
		mainPage.selectFirst();
		mainPage.linkItems();
		mainPage.drawMode = 27;
		if (mainPage.items.size() > 0) {
			selectedId = ((ButtonItem) mainPage.items.elementAt(0)).id;
		}
		mainPage.setListener(this);
	}

	/**
	 * Price column for the same ids, read from column 17 and built row for row with initEquipPage.
	 */
	public final void initEquipPricePage() {
		sidePage = new ItemListScreen();
		sidePage.count = visibleIds.length;
		sidePage.visibleCount = 4;
		sidePage.columnX = 155;
		sidePage.startY = 52;
		sidePage.rowHeight = 32;
		ButtonItem item;
		for (int index = 0; index < visibleIds.length; index++) {
			item = new ButtonItem();
			item.id = visibleIds[index];
			item.label = TextLookup.lookup("/allEquip.db", String
					.valueOf(visibleIds[index]), 17);
			item.setList(sidePage);
			sidePage.addItem(item);
		}
		sidePage.selectFirst();
		sidePage.linkItems();
		sidePage.drawMode = 28;
		sidePage.setListener(this);
	}

	/**
	 * Skill sale list with names from column 3 of the skill database. The first row is focused and
	 * its id copied into selectedId.
	 */
	public final void initSkillList() {
		mainPage = new ItemListScreen();
		mainPage.count = visibleIds.length;
		mainPage.visibleCount = 4;
		mainPage.columnX = 45;
		mainPage.startY = 52;
		mainPage.rowHeight = 32;
		ButtonItem item;
		for (int index = 0; index < visibleIds.length; index++) {
			item = new ButtonItem();
			item.id = visibleIds[index];
			item.label = TextLookup.lookup("/allSkill.db", String.valueOf(visibleIds[index]), 3);
			item.setList(mainPage);
			mainPage.addItem(item);
		}
		mainPage.selectFirst();
		mainPage.linkItems();
		mainPage.drawMode = 29;
		if (mainPage.items.size() > 0) {
			selectedId = ((ButtonItem) mainPage.items.elementAt(0)).id;
		}
		mainPage.setListener(this);
	}

	/**
	 * Price column for the skill list, read from column 15, with one row per visibleIds entry.
	 */
	public final void initSkillPriceList() {
		sidePage = new ItemListScreen();
		sidePage.count = visibleIds.length;
		sidePage.visibleCount = 4;
		sidePage.columnX = 155;
		sidePage.startY = 52;
		sidePage.rowHeight = 32;
		ButtonItem item;
		for (int index = 0; index < visibleIds.length; index++) {
			item = new ButtonItem();
			item.id = visibleIds[index];
			item.label = TextLookup.lookup("/allSkill.db", String
					.valueOf(visibleIds[index]), 15);
			item.setList(sidePage);
			sidePage.addItem(item);
		}
		sidePage.selectFirst();
		sidePage.linkItems();
		sidePage.drawMode = 19;
		sidePage.setListener(this);
	}

	/**
	 * Passes input to both sale lists in mode 1 and to the member chooser in mode 2. Key code
	 * 524288 leaves the shop: custom flag 2 is set and the current script resumes running.
	 */
	public final void onTick() {
		switch (mode) {
		case 1: // 模式1
			mainPage.activateSelected();
			sidePage.activateSelected();
			break;
		case 2:
			memberPage.activateSelected();
			break;
		}
		if (GameCanvas.isKeyPressed(524288)) {
			GameCanvas.setCustomFlags(2);
			MainGame.currentScript.setRunning(true);
		}
	}

	/**
	 * Same exit handling as onTick, but both sale lists always take input.
	 */
	public final void onTickSide() {
		mainPage.activateSelected();
		sidePage.activateSelected();
		if (GameCanvas.isKeyPressed(524288)) {
			GameCanvas.setCustomFlags(2);
			MainGame.currentScript.setRunning(true);
		}
	}
	
	/**
	 * The reverse of onTick: the chooser takes input in mode 1 and the sale lists in mode 2. Key
	 * 524288 returns state to 0 instead of leaving the shop.
	 */
	public final void onTickMain() {
		switch (this.mode) {
		case 1:
			this.memberPage.activateSelected();
 
			break;
		case 2:
			this.mainPage.activateSelected();
			this.sidePage.activateSelected();
			break;
		}
		if (GameCanvas.isKeyPressed(524288)) {
			this.state = 0;
			return;
		}
		
	}

	/**
	 * Only the confirm menu takes input here, and the same key drops back to state 0.
	 */
	public final void onTickForgeConfirm() {
		this.confirmPage.activateSelected();
		if (GameCanvas.isKeyPressed(524288)) {
			this.state = 0;
		}
	}

	public final void onTickLearner() {
		this.memberPage.activateSelected();
		if (GameCanvas.isKeyPressed(524288)) {
			this.state = 0;
		}
	}

	/**
	 * Only shops 1 and 2 respond here, and the key returns to state 1 instead of 0. confirmPage
	 * stays null until initConfirmPage has run, hence the check.
	 */
	public final void onTickConfirm() {
		switch (shopType) {
		case 1:
		case 2:
			if (this.confirmPage != null) {
				this.confirmPage.activateSelected();
			}
			if (GameCanvas.isKeyPressed(524288)) {
				this.state = 1;
			}
			break;
		}
	}

	/**
	 * Draws the whole-screen backdrop shared by every panel. The title is right-aligned at x =
	 * screenWidth - 12 - title width.
	 */
	public static void drawFrame(ScreenGraphics g) {
		UiResources.fillColorRect(g, -10609920, 0, 0, MainGame.screenWidth, MainGame.screenHeight); // 整个屏幕背景 
		UiResources.drawFrame1(g, -1, -1, MainGame.screenWidth + 2, MainGame.screenHeight + 2);
		UiResources.drawHud(g); 
		UiResources.drawTitle(g, MainGame.screenWidth - 12 - UiResources.titlePicture.getWidth(), 2);
		UiResources.drawTextChar1(g, 178, 4, 9);
	}

	/**
	 * Draws the list box, the info box below it and four row bars at y 50, 82, 114 and 146 (i << 5
	 * is i * 32). The scroll arrows follow mainPage: with 6 rows and 4 visible, scrollStart 0
	 * shows only the down arrow, 1 shows both and 2 shows only the up arrow.
	 */
	public final void drawPanel(ScreenGraphics g) {
		drawFrame(g); //背景 ,title
		UiResources.fillColorRect(g, -13168380, 10, 35, 220, 170);// buy bg
		UiResources.drawFrame2(g, 10, 35, 220, 170);
		UiResources.fillColorRect(g, -13168380, 10, 210, 220, 80);// mid bg
		UiResources.drawFrame3(g, 10, 210, 220, 80);
		for (int i = 0; i < 4; i++) {
			g.drawImage(UiResources.barPicture1, 25, 50 + (i << 5), 20);
		}
		ItemListScreen temp = mainPage; //drawPanel 需要显示list 箭头
		if (temp != null) {
			if (temp.items.size() > 4 && temp.scrollStart < temp.items.size() - temp.visibleCount) {
				UiResources.drawYellowArrow(g, MainGame.screenWidth / 2 - 4, 170, 1);
			}
			if (temp.scrollStart > 0 && temp.items.size() > 4) {
				UiResources.drawYellowArrow(g, MainGame.screenWidth / 2 - 4, 42, 0);
			}
		}
	}

	/**
	 * Draws the scrolling hint line near the bottom of the screen; every prompt in this class goes
	 * through it.
	 */
	public static void drawHint(ScreenGraphics g, String arg) {

		MainGame.drawScrollText(g, -1, arg, 35, MainGame.screenHeight, 170, 205, MainGame.screenHeight);
	}

	/**
	 * In every state except 2 it also stores ownerCode, which the gem purchase in onCommand relies
	 * on. Owner codes 101 to 104 each map to a member name for the hint.
	 */
	public final void drawDetails(ScreenGraphics g) {
		drawPanel(g);
		drawItemInfo(g);
		drawFooter(g);
		if (state != 2) {
			String title = null;
			ownerCode = TextLookup.lookup("/allEquip.db", String.valueOf(selectedId), 3); 
			switch (Integer.parseInt(ownerCode)) { //标题 
				case 101:
					title = "李淳风";
					break;
				case 102:
					title = "柳闻樱";
					break;
				case 103:
					title = "云夙瑶";
					break;
				case 104:
					title = "沐晟";
					break;
			}
			drawHint(g, title + "的专属装备");
		}
	}

	/**
	 * Shows the currency the current entry is paid in. It parses slotText, which drawItemInfo
	 * sets, so drawItemInfo must run first in the same frame. For shops 1 and 2 nothing is shown
	 * when the list is empty.
	 */
	public final void drawFooter(ScreenGraphics g) { // 显示的宝石和金钱

		switch (shopType) {
		case 1: // equip shop
			if (mainPage.items.size() > 0) {
				if (Integer.parseInt(slotText) == 1) {
					drawGems(g);
				} else {
					drawMoney(g);
				}
			}
			break;
		case 2: // prop
			if (mainPage.items.size() > 0) {
				drawMoney(g);
			}
			break;
		case 3:
			drawGems(g);
			break;
		case 4: // skill
			drawMoney(g);
		}
	}

	/**
	 * Right-aligns the number at x = 205 - digits * 6, so 1234 starts at 181.
	 */
	public static void drawMoney(ScreenGraphics g) {
		g.drawImage(UiResources.moneyPicture, 120, 175, 0);
		int money = CombatStats.getMoney();
		UiResources.drawNumberString(g, UiResources.numberDigits1, String.valueOf(money), 205 - String.valueOf(money).length() * 6, 184, 6, 7);
	}

	/**
	 * Same layout as drawMoney but with the gem icon, drawn 2 pixels lower.
	 */
	private static void drawGems(ScreenGraphics g) {
		g.drawImage(UiResources.gemPicture, 120, 175, 0);
		int gems = CombatStats.getGems();
		UiResources.drawNumberString(g, UiResources.numberDigits1, String.valueOf(gems), 205 - String.valueOf(gems).length() * 6, 186, 6, 7);
	}

	/**
	 * Draws both lists, then the details for selectedId. For shops 1 and 3, column 2 of the
	 * equipment database, stored in slotText, picks the layout: 1 gives attack, speed, level and
	 * element, and any other value gives defense, magic, rarity, price, level and effect. Props
	 * show description column 8. Skills join column 12 or 13, chosen by column 4 being 0 or 1,
	 * with column 16 using "%".
	 */
	public final void drawItemInfo(ScreenGraphics g) { // 显示道具情况

		mainPage.drawAll(g);
		sidePage.drawAll(g);
		switch (shopType) {
		case 1: // equip shop
		case 3:
			// When selling from a member's items, that member's item grid is drawn as well.
			if (subMode == 0 && mode == 2 && mainPage.entryNames.length > 0) {
				GameMenu.drawItemList(g, mainPage, selectedIndex, mainPage.entryNames.length, 0);
			}
			if (mainPage.items.size() > 0) {
				slotText = TextLookup.lookup("/allEquip.db", String.valueOf(selectedId), 2);
				switch (Integer.parseInt(slotText)) {
				case 1:
					GameMenu.drawFrameGrid(g, 25, 225, 4, 105, 1, 32);
					for (int i = 0; i < 2; i++) {
						UiResources.drawTextChar2(g, 32 + i * 105, 229, 0 + i * 3);
					}
					UiResources.drawTextChar2(g, 32, 261, 10);
					UiResources.drawTextChar2(g, 137, 261, 8);

					MainGame.gameMenu.drawAttackValue(g, 0, 0, selectedId, 1, 110, 234);
					MainGame.gameMenu.drawSpeedValue(g, 0, 0, selectedId, 1, 215, 234);
					GameMenu.drawRequiredLevel(g, selectedId, 110, 265);
					GameMenu.drawElementIcons(g, selectedId, 215, 261);
					break;
				default:
					GameMenu.drawFrameGrid(g, 25, 216, 6, 105, 2, 23);
					for (int i = 0; i < 2; i++) {
						UiResources.drawTextChar2(g, 32, 220 + i * 24, i + 1);
						UiResources.drawTextChar2(g, 137, 220 + i * 24, i + 4);
					}
					UiResources.drawTextChar2(g, 32, 266, 10);
					UiResources.drawTextChar2(g, 137, 266, 9);
					MainGame.gameMenu.drawDefenseValue(g, 0, 0, selectedId, 1, 110, 223);
					MainGame.gameMenu.drawMagicValue(g, 0, 0, selectedId, 1, 110, 245);
					MainGame.gameMenu.drawRarityValue(g, 0, 0, selectedId, 1, 215, 223);
					MainGame.gameMenu.drawPriceValue(g, 0, 0, selectedId, 1, 215, 245);
					GameMenu.drawRequiredLevel(g, selectedId, 110, 270);
					GameMenu.drawEffect(g, selectedId, 215, 266);
					break;
				}
			}
			break;
		case 2: // prop
			if (mainPage.items.size() > 0) {
				UiResources.drawWrappedText(g, TextLookup.lookup("/allProp.db", String.valueOf(selectedId), 8), 210, 15, 220);
			}
			break;
		case 4: // skill
			if (mainPage.items.size() > 0) {
				String title = TextLookup.lookup("/allSkill.db",
						String.valueOf(selectedId), 4);
				String attr = null;
				switch (Integer.parseInt(title)) {
				case 0:
					attr = TextLookup.lookup("/allSkill.db", String
							.valueOf(selectedId), 12);
					break;
				case 1:
					attr = TextLookup.lookup("/allSkill.db", String
							.valueOf(selectedId), 13);
					break;
				}
				String soul = TextLookup.lookup("/allSkill.db", String
						.valueOf(selectedId), 16);
				UiResources.drawWrappedText(g, attr + "%" + soul, 210, 15, 220);
			}
			break;
		}
	}

	/**
	 * Draws the member chooser over the panel, with the prompt for choosing whose equipment to
	 * sell.
	 */
	public final void drawSellHint(ScreenGraphics g) {
		UiResources.fillColorRect(g, -10609920, 81, 68, 78, 97);
		UiResources.frame3.draw(g, 81, 68, 78, 97);
		memberPage.drawAll(g);
		String comment = "你可以选择卖谁的装备";
		drawHint(g, comment);
	}

	/**
	 * In mode 1 the member chooser overlays the sale lists. In mode 2 the hint says whether
	 * anything is left to sell.
	 */
	public final void drawSellPanel(ScreenGraphics g) {
		switch (mode) {
		case 1: // 模式1
			drawPanel(g);
			drawItemInfo(g);
			UiResources.fillColorRect(g, -10609920, 81, 68, 78, 97);
			UiResources.frame3.draw(g, 81, 68, 78, 97);
			memberPage.drawAll(g);
			drawHint(g, "你可以选择给谁购买");
			drawFooter(g);
			break;
		case 2:
			drawPanel(g);
			drawItemInfo(g);
			drawFooter(g);
			String comment = null;
			if (mainPage.items.size() > 0) {
				comment = "你可以选择想要卖掉的装备";
			} else {
				comment = "没有装备可卖";
			}
			drawHint(g, comment);
			break;
		}
	}

	/**
	 * Draws the detail view with the confirm menu on top, in the same box drawMainPanel uses for
	 * mode 2.
	 */
	public final void drawDetailPanel(ScreenGraphics g) {
		drawDetails(g);
		UiResources.fillColorRect(g, -10609920, 84, 76, 78, 60);
		UiResources.frame3.draw(g, 84, 76, 78, 60);
		confirmPage.drawAll(g);
	}

	/**
	 * Skill shop step where the member who will learn the skill is chosen.
	 */
	public final void drawSkillPanel(ScreenGraphics g) {
		drawPanel(g);
		drawItemInfo(g);
		drawFooter(g);
		UiResources.fillColorRect(g, -10609920, 81, 68, 78, 80);
		UiResources.frame3.draw(g, 81, 68, 78, 80);
		memberPage.drawAll(g);
		String comment = "你可以选择给谁学习新的技能";
		drawHint(g, comment);
	}

	/**
	 * Mode 1 shows the result message of the last action, and mode 2 shows the confirm menu over
	 * the lists.
	 */
	public final void drawMainPanel(ScreenGraphics g) { // 商店界面
		drawPanel(g);  
		drawItemInfo(g);
		drawFooter(g);
		switch (mode) {
		case 1: 
			drawResultMessage(g); 
			break;
		case 2:
			UiResources.fillColorRect(g, -10609920, 84, 76, 78, 60);
			UiResources.frame3.draw(g, 84, 76, 78, 60);
			confirmPage.drawAll(g);
			break;
		}
	}

	/**
	 * Ticks waitTimer each frame with threshold 4. Until checkAndReset returns true, the message
	 * for action is shown; after that the message position and scroll offset are reset and state
	 * returns to 0. Actions 2, 4, 7, 9, 11 and 12 read a member name from entries at
	 * selectedIndex, so entries must be set and selectedIndex must be valid.
	 */
	public final void drawResultMessage(ScreenGraphics g) { 

		UiResources.waitTimer.tick();
		UiResources.waitTimer.setThreshold(4);
		UiResources.messageX = 40;
		UiResources.messageY = MainGame.screenHeight - MainGame.fontHeight;
		if (!UiResources.waitTimer.checkAndReset()) {
			switch (action) {
			case 1:
				UiResources.showMessage(g, 25, null, null, 0); // 购买成功
				break;
			case 2:
				UiResources.showMessage(g, 6, ((CombatStats) entries.elementAt(selectedIndex)).getName(), null, 0);
				break;
			case 3:
				UiResources.showMessage(g, 26, null, null, 0); // show 余额不足
				break;
			case 4:
				UiResources.showMessage(g, 15, ((CombatStats) entries.elementAt(selectedIndex)).getName(), null, 0);
				break;
			case 5:
				UiResources.showMessage(g, 28, null, null, 0);
				break;
			case 6:
				UiResources.showMessage(g, 29, null, null, 0);
				break;
			case 7:
				UiResources.showMessage(g, 6, ((CombatStats) entries.elementAt(selectedIndex)).getName(), null, 0);
				break;
			case 8:
				UiResources.showMessage(g, 30, null, null, 0);
				break;
			case 9:
				UiResources.showMessage(g, 31, ((CombatStats) entries.elementAt(selectedIndex)).getName(), null, 0);
				break;
			case 10:
				UiResources.showMessage(g, 32, null, null, 0);
				break;
			case 11:
				String skillName = TextLookup.lookup("/allSkill.db", String.valueOf(selectedId), 3);
				UiResources.showMessage(g, 33, ((CombatStats) entries.elementAt(selectedIndex)).getName(), skillName, 0);
				break;
			case 12:
				UiResources.showMessage(g, 74, null, ((CombatStats) entries.elementAt(selectedIndex)).getName(), 0);
				break;
			}
		} else {
			UiResources.messageX = UiResources.defaultMessageX;
			UiResources.messageY = UiResources.defaultMessageY;
			MainGame.scrollOffset = 0;
			state = 0;
		}
	}


	/**
	 * Handles choices from the lists, with arg as the chosen label. The command numbers match the
	 * drawMode values given to the lists in this class, for example 26 for the confirm menu and 18
	 * for the member chooser built by command 29.
	 */
	public final void onCommand(int command, String arg) {
		switch (command) {
 
		// To learn a skill the player needs enough money, and the member must not already have the
		// skill (else action 12). The member must also wear an item in slot 1 (else 9), and
		// hasFlag on the weapon's column 14 and the skill's column 2 must pass (else 10). Only
		// success deducts price and sets action 11; every outcome moves to state 2 to show the
		// message.
		case 18:
			if (CombatStats.getMoney() >= price) { //检测招式是否可学
				selectedIndex = indexOfName(arg);
				boolean has = SkillManager.hasSkill(selectedIndex, selectedId);
				if (!has) {
					boolean match;
					match = findWeapon(selectedIndex) == 1;
					if ( match) {
						String me = TextLookup.lookup("/allEquip.db", String.valueOf(weaponId), 14);
						String em = TextLookup.lookup("/allSkill.db",
								String.valueOf(selectedId), 2);
						boolean result = hasFlag(Integer.parseInt(me), Integer
								.parseInt(em));
						if(result){
							MainGame.skillManager.addSkill(selectedIndex, selectedId);
							action = 11;
							CombatStats.addMoney(-price);
						}else{
							action = 10;

						}
					} else {
						action = 9;
					}
				} else {
					action = 12;
				}
			} else {
				action = 3;
			}
			state = 2;
			break;
		// Price-list rows send their label, which is parsed as the price of the focused row.
		case 19:
		case 21:
		case 25:
		case 28:
			price = Integer.parseInt(arg);
			break;
  
		case 20:
			initMemberPage();
			state = 1;
			MainGame.scrollOffset=0;
			break;
 
		// Buying. The "包裹" entry adds to the shared pool when the bag is unlocked and otherwise
		// offers the bag for purchase. For a member, equipment needs fewer than 10 held items
		// (else action 2). A prop the member already holds is added without the limit, while a new
		// prop needs fewer than 10 (else action 4). Too little money gives action 3.
		case 22:
			if (CombatStats.getMoney() >= price) {
				if (arg.equals("包裹")) {
					if (GameMenu.bagUnlocked) {
						switch (shopType) {//shopType 物品包含装备,道具
						case 1:
							equipStore.addToOwned(selectedId);
							break;
						case 2:
							propStore.addToAll(selectedId);
							break;
						}
						CombatStats.addMoney(-price);// 消耗积分
						action = 1; 
					} else {
						GameMenu.offerPurchase(9, 4);
					}
				} else {
					selectedIndex = indexOfName(arg);
					switch (shopType) {
					case 1:
						EquipItem[] in = EquipManager.getItems(selectedIndex);
						if (in.length < 10) {
							equipStore.addEquipToList(selectedIndex, selectedId);
							CombatStats.addMoney(-price);
							action = 1;
						} else {
							action = 2;
						}
						break;
					case 2:
						if (propStore.hasItemIn(selectedIndex, selectedId)) {
							propStore.addItemTo(selectedIndex, selectedId);
							CombatStats.addMoney(-price);
							action = 1;
						} else {
							ItemInfo[] inAg = ItemManager.getItemsOf(selectedIndex);
							if (inAg.length < 10) {
								propStore.addItemTo(selectedIndex, selectedId);
								CombatStats.addMoney(-price);
								action = 1;
							} else
								action = 4;
						}
						break;
					}
				}
			} else {
				action = 3;
			}
			state = 2;
			break;
		// Chooses whose items are listed for sale, then rebuilds both columns for that choice.
		case 23:
			if (arg.equals("包裹")) {
				if (GameMenu.bagUnlocked) {
					subMode = 1;
					state = 1;
				} else {
					GameMenu.offerPurchase(9, 4);
				}
			} else {
				subMode = 0;
				selectedIndex = indexOfName(arg);
				state = 1;
			}
			buildMainPage();
			buildSidePage();
			break; 
		case 24: //点击equip后给出是否购买提示
			initConfirmPage();
			state = 2; 
			break; 
		// Confirm answers. Only "确定" acts; any other label goes back a step.
		case 26:
			switch (shopType) {
			case 1:
			case 2:
				if (mode == 2) {
					switch (shopType) {
					case 1:
						if (arg.equals("确定")) {
							// The position is saved before the removal so the rebuilt lists show
							// the row next to the sold one.
							savedSelection = mainPage.focusIndex;
							savedScroll = mainPage.scrollStart;
							switch (subMode) {
							case 0:
								EquipManager.removeAt(selectedIndex,
										mainPage.focusIndex);
								break;
							case 1:
								EquipManager.consumeOwned(mainPage.focusIndex);
								break;
							}
							// keepSelection is set only around this rebuild, so other rebuilds
							// still start at the first row.
							ItemListScreen.keepSelection = true;
							buildMainPage();
							mainPage.selectIndex(savedSelection);
							buildSidePage();
							sidePage.selectIndex(savedSelection);
							ItemListScreen.keepSelection = false;
							// slotText comes from the last drawn frame for the sold item, and a
							// value of 1 means gems are credited.
							if (Integer.parseInt(slotText) == 1) {
								CombatStats.addGems(price);
							} else { 
								CombatStats.addMoney(price);
							}
							state = 3;
							action = 1;
						} else {
							state = 1;
						}
						break;
					case 2:
						if (arg.equals("确定")) {
							savedSelection = mainPage.focusIndex;
							savedScroll = mainPage.scrollStart;
							switch (subMode) {
							case 0:
								ItemManager.decrementItem(selectedIndex,
										mainPage.focusIndex);
								break;
							case 1:
								ItemManager.decrementAll(mainPage.focusIndex);
								break;
							}
							ItemListScreen.keepSelection = true;
							buildMainPage();
							mainPage.selectIndex(savedSelection);
							buildSidePage();
							sidePage.selectIndex(savedSelection);
							ItemListScreen.keepSelection = false;
							CombatStats.addMoney(price);
							state = 3;
							action = 1;
						} else {
							state = 1;
						}
						break;
					}
				}
				break;
			// Gem purchase: the owner is the first member whose role id equals ownerCode. No
			// matching owner gives action 6, a full list of 10 gives 7, too few gems gives 5, and
			// success gives 8.
			case 3:
				if (arg.equals("确定")) {
					if (CombatStats.getGems() >= price) {
						boolean found = false;
						int index = 0;
						while (index < entries.size()) {
							if (((CombatStats) entries.elementAt(index)).getRoleId() == Integer.parseInt(ownerCode)) {
								selectedIndex = index;
								found = true;
								break;
							}

							index++;
						}
						if (found) {
							EquipItem[] owned = EquipManager.getItems(selectedIndex);
							if (owned.length < 10) {
								equipStore.addEquipToList(selectedIndex, selectedId);
								CombatStats.addGems(-price);
								action = 8;
							} else {
								action = 7;
							}
						} else {
							action = 6;
						}
					} else {
						action = 5;
					}
					state = 2;
				} else {
					state = 0;
				}
				break;
			}
			break;
		case 27:
			initConfirmPage();
			state = 1;
			break; 
		case 29:
			memberPage = new ItemListScreen();
			buildMemberLists(shopType);
			memberPage.buildOptionButtons(ShopScreen.memberIcons, memberNames);
			memberPage.drawMode = 18;
			memberPage.setListener(this);
			state = 1;
			break;
		}
	}

	/**
	 * Searches by name in list order, so the first member wins if names repeat; returns -1 when
	 * none matches.
	 */
	public static int indexOfName(String arg) {
		for (int i = 0; i < MainGame.actors.size(); i++) {
			if (((CombatStats) MainGame.actors.elementAt(i)).getName().equals(arg)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Stores the id of the first item of member index with worn slot 1 in the static weaponId and
	 * returns 1. Otherwise it returns 0 and leaves weaponId unchanged.
	 */
	public static int findWeapon(int index) {
 
		EquipItem[] items = EquipManager.getItems(index); 
		for (int i = 0; i < items.length; i++) {
			if (items[i].getWornSlot() == 1) {
				weaponId = items[i].getId();
				return 1;
			}
		} 
		return 0;
	}

	/**
	 * Returns false only when a & b is exactly 192. For example, a = 192 and b = 255 give 192 and
	 * false, while a = 64 and b = 192 give 64 and true.
	 */
	public static boolean hasFlag(int a ,int b ){
        int v = (a & b);
		if (v != 192)
            return true;
		else
			return false;
	}
 
	/**
	 * Must be called before any result message that names a member and before a gem purchase is
	 * confirmed.
	 */
	public final void setEntries(Vector entries) {
		this.entries = entries;
	}

	/**
	 * Sets the store that receives bought equipment, both for members and for the pool.
	 */
	public final void setEquipStore(EquipManager equipStore) {
		this.equipStore = equipStore;
	}
}
