package game;

import static org.junit.Assert.*;

import RenroNex.DataFilesTest;
import RenroNex.GameUtils;
import RenroNex.ResourceArchive;
import RenroNex.ScreenGraphics;
import app.text.ShopScreen;
import app.text.ShopTest;
import app.text.TextLookup;
import battle.BattleScene;
import battle.BattleScreen;
import battle.BattleUnit;
import battle.CombatStats;
import battle.EquipManager;
import battle.Highlight;
import battle.ItemManager;
import battle.SkillManager;
import battle.UiResources;
import harness.Emulator;
import harness.ScriptAsm;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.junit.runner.RunWith;
import script.ScriptContext;

/**
 * Battle (attack, skill, item, flee item, damage, rewards and EXP, defeat). The fight is set up by the
 * steps of LoadingScreen's battle transition (its callback setter is a licence check), with the party and stores
 * that MainGame.initGame makes. These pass licence checks and are not tested: the enemy turn (BattleController
 * names the hero in its messages: CombatStats.getName), status effects (BattleScene.applyStatusEffect), the
 * victory's EXP step (BattleScene.allHeroesMaxLevel), level-up (BattleScene.levelUp reads getName) and
 * BattleScene.drawUseAction, which names the hero.
 */
@RunWith(Emulator.class)
public class BattleTest {
	/**
	 * Shared by the helpers; fight replaces it in every test.
	 */
	static ScreenGraphics g;

	/**
	 * The steps run in the order of LoadingScreen's battle transition: party and stores, then the
	 * battle screen, then enemies and sprites.
	 */
	static BattleScene fight(int[] enemies) {
		UiResources.loadCommonPictures();
		g = new ScreenGraphics(240, 320);
		g.setGraphics(Image.createImage(240, 320).getGraphics());
		MainGame.actors = new Vector();
		MainGame.addHero(101);
		MainGame.itemManager = new ItemManager();
		MainGame.equipManager = new EquipManager();
		MainGame.skillManager = new SkillManager();
		MainGame.initBattleScreen();
		UiResources.loadFightPictures();
		MainGame.battleScreen.reset();
		MainGame.bindBattleScreen();
		// With one enemy the second id is 0; the last argument is the number of enemies.
		MainGame.loadEnemies("/enemy.db", enemies[0], enemies.length > 1 ? enemies[1] : 0, 0, enemies.length);
		BattleScene.cursorSprite = MapCanvas.loadSpriteResource("/picture/arrow.sprite", "/picture/arrow.png");
		BattleScene.critSprite = MapCanvas.loadSpriteResource("/picture/baoji.sprite", "/picture/baoji.png");
		BattleScene.deathSprite = MapCanvas.loadSpriteResource("/picture/diedEnemy.sprite", "/picture/diedEnemy.png");
		SkillManager.loadSkillImage();
		// These are static, so they are reset here in case an earlier test changed them.
		UiResources.actingHero = 0;
		BattleScene.targetMode = 0;
		return MainGame.battleScreen.state;
	}

	/** The fight as the battle screen paints it: frames, background and font. */
	static BattleScene shown(int[] enemies) throws Exception {
		BattleScene scene = fight(enemies);
		ShopTest.frames();
		Highlight background = new Highlight(); // as main_fightBackGroud makes it
		background.setImage(GameUtils.loadImage("/picture/forest.png"));
		MainGame.battleScreen.setHighlight(background);
		MainGame.font = Font.getFont(0, 0, 8); // as MainGame.initGame sets it
		return scene;
	}

	static BattleUnit enemy(int i) {
		return (BattleUnit) MainGame.battleScreen.actors.elementAt(i);
	}

	static CombatStats hero() {
		return (CombatStats) MainGame.actors.elementAt(0);
	}

	/** The hero attacks enemy 0 (command 0) or uses skill 0 (command 1); returns the HP it lost. */
	static int attack(BattleScene scene, int command) {
		int before = enemy(0).getHealth();
		scene.commandType = command;
		scene.selected = 0;
		scene.prepareCommand();
		scene.nextState = 3; // the damage step
		for (int i = 0; i < 100 && scene.nextState != 4; i++) scene.drawDamage(g);
		assertEquals(4, scene.nextState);
		return before - enemy(0).getHealth();
	}

	@Test
	public void attackDamagesTheEnemy() {
		BattleScene scene = fight(new int[] {1});
		assertEquals("\u5c71\u9b48", enemy(0).getName());
		assertEquals(60, enemy(0).getHealth());
		// 18 + 1 - 4 = 15.
		assertEquals(18 + 1 - 4, attack(scene, 0)); // attack + minimum amulet bonus - defense
	}

	@Test
	public void skillDamagesByItsRateAndCostsMp() {
		BattleScene scene = fight(new int[] {1});
		MainGame.skillManager.addSkill(0, 1); // 烈火掌: martial, 150%
		scene.skillIdx = 0;
		BattleScene.skillId = 1;
		scene.damageType = 1;
		// (12 + 1) * 150 / 100 = 19 in integer division (19.5 rounds down); 19 - 4 = 15.
		assertEquals((12 + 1) * 150 / 100 - 4, attack(scene, 1)); // (speed + amulet) x rate - defense
		// The MP cost is checked only after nextTurn; the hero starts with 40.
		scene.nextTurn();
		assertEquals(40 - Integer.parseInt(app.text.TextLookup.lookup("/allSkill.db", "1", 7)), hero().getEnergy());
	}

	@Test
	public void skillOnAllEnemiesDamagesEachByItsOwnDefense() {
		BattleScene scene = fight(new int[] {1, 2}); // defense 4 and 6
		MainGame.skillManager.addSkill(0, 0); // 横扫千军: physical, all enemies
		hero().setAttack(200);
		scene.skillIdx = 0;
		BattleScene.skillId = 0;
		scene.damageType = 0;
		// Target mode 1 hits every enemy.
		BattleScene.targetMode = 1;
		int before = enemy(1).getHealth();
		int power = (200 + 1) * Integer.parseInt(app.text.TextLookup.lookup("/allSkill.db", "0", 12)) / 100;
		// The floor of 10 is applied to each enemy on its own, against defence 4 for one and 6 for
		// the other.
		assertEquals(Math.max(10, power - 4), attack(scene, 1));
		assertEquals(Math.max(10, power - 6), before - enemy(1).getHealth());
	}

	@Test
	public void damageRules() {
		BattleScene scene = fight(new int[] {1});
		MainGame.equipManager.addEquipToList(0, 22); // the iron sword (+10), worn in slot 1
		EquipManager.getItems(0)[0].setWornSlot(1);
		// 18 + 10 + 1 - 4 = 25.
		assertEquals(18 + 10 + 1 - 4, attack(scene, 0));
		hero().setAttack(0);
		EquipManager.getItems(0)[0].setWornSlot(0);
		// 0 + 1 - 4 = -3, raised to the floor of 10.
		assertEquals(10, attack(scene, 0)); // at least 10
		enemy(0).addHealth(-1000);
		assertFalse(enemy(0).isAlive());
	}

	@Test
	public void rewardsAndExperienceFromEnemiesThatDidNotFlee() {
		BattleScene scene = fight(new int[] {1, 2});
		// State 5 marks a fled enemy, so only enemy 0 pays: 20 gold, 15 EXP.
		enemy(1).actorState = 5; // fled
		BattleScene.doubleDamage = false;
		BattleScene.doubleExp = false;
		scene.collectRewards();
		assertEquals(20, scene.totalGold);
		assertEquals(15, scene.totalExp);
		// Here doubleDamage doubles the gold and doubleExp the EXP: 40 and 30.
		BattleScene.doubleDamage = true; // the bought double-money and double-EXP
		BattleScene.doubleExp = true;
		scene.totalGold = scene.totalExp = 0;
		scene.collectRewards();
		// Reset before the asserts, so a failing assert cannot leave these static flags on for
		// other tests.
		BattleScene.doubleDamage = BattleScene.doubleExp = false;
		assertEquals(40, scene.totalGold);
		assertEquals(30, scene.totalExp);
		scene.distributeExp();
		// With one hero in the party, that hero gets all 30.
		assertEquals(30, hero().getExp());
	}

	@Test
	public void healingItemRestoresUpToMaximum() {
		fight(new int[] {1});
		MainGame.itemManager.addItemTo(0, 0); // the healing item (30% of max HP + 20) in the hero's list
		MainGame.itemManager.addToAll(0); // and in the bag (list 10), as the menu uses it
		hero().setHealth(50);
		BattleScene.pendingItemEffect = 30; // as BattleScene.drawUseAction sets it for a hurt hero
		BattleScene.applyItemUse(0, 0, 0, 0, 0);
		// 30% of max HP 120 is 36: 50 + 36 + 20 = 106.
		assertEquals(50 + 36 + 20, hero().getHealth());
		BattleScene.applyItemUse(0, 0, 0, 0, 0);
		// 106 + 56 would be 162, so the result is held at the maximum of 120.
		assertEquals(120, hero().getHealth());
		hero().setHealth(1);
		// The last argument 10 names the bag list; the heal is the same: 1 + 36 + 20 = 57.
		BattleScene.applyItemUse(0, 0, 0, 0, 10);
		assertEquals(1 + 36 + 20, hero().getHealth());
		BattleScene.pendingItemEffect = 0;
	}

	@Test
	public void skillAnimationPlaysEachFrameOnceAndEnds() throws Exception {
		BattleScene scene = fight(new int[] {1});
		String[] keys = {"/picture/skill.sprite", "/picture/skill.png"}; // packed, as loose files wait for the splash
		Emulator.resource("skill.rc", ScriptAsm.archive(keys, new byte[][] {DataFilesTest.bytes(keys[0]), DataFilesTest.bytes(keys[1])}));
		// Set only while the skill picture loads and cleared in the finally.
		ResourceArchive.archivePath = "/skill.rc";
		try {
			SkillManager.loadSkillImage();
		} finally {
			ResourceArchive.archivePath = "";
		}
		MainGame.skillManager.addSkill(0, 1); // 烈火掌: animation type 1, the sprite's action 1
		scene.skillIdx = 0;
		BattleScene.skillId = 1;
		scene.damageType = 1;
		scene.commandType = 1;
		scene.prepareCommand();
		scene.nextState = 1;
		int ticks = 0;
		while (ticks < 100 && scene.nextState == 1) {
			scene.drawSkillEffect(g);
			ticks++;
		}
		// 3 frames of 3 ticks is 9, and one more tick sees the end: 10.
		assertEquals(3 * 3 + 1, ticks); // 3 frames of 3 ticks each, then the end is seen
	}

	@Test
	public void defeatOffersRevivalOrEndsAScriptedLoss() {
		BattleScene scene = fight(new int[] {1});
		MainGame.smsScreen = new SmsPurchaseScreen(null, "/message.s");
		MainGame.scriptManager = script.ScriptManager.getInstance();
		MainGame.currentScript = new ScriptContext();
		hero().setHealth(0);
		hero().setState(3); // fallen
		MainGame.fightEndFlag = 0;
		for (int i = 0; i < 100 && SmsPurchaseScreen.step != 11; i++) scene.handleGameOver(g);
		assertEquals(11, SmsPurchaseScreen.step); // the SMS revival offer
		assertEquals(1, MainGame.smsScreen.mode);
		// With flag 1 the defeat ends without the revival offer; the flag goes to 2 and the party
		// is restored.
		MainGame.fightEndFlag = 1; // a battle the story means to lose
		for (int i = 0; i < 100 && MainGame.fightEndFlag != 2; i++) scene.handleGameOver(g);
		assertEquals(2, MainGame.fightEndFlag);
		assertEquals(120, hero().getHealth()); // the party is restored
		assertEquals(1, hero().getStatus());
		// A static flag, reset so other tests start with 0.
		MainGame.fightEndFlag = 0;
	}

	@Test
	public void battleShopListsAndPricesItsItems() throws Exception {
		shown(new int[] {1});
		BattleScreen.mode = 2; // the heroes' turn
		MainGame.battleScreen.onCommand(30, "\u5546"); // the shop
		// The battle shop's list starts at item 10 and runs to 14.
		assertEquals(10, ShopScreen.selectedId);
		MainGame.battleScreen.paint(g); // its items' names and prices, the first one's description
		for (int id = 10; id <= 14; id++) { // each price button passes its price
			MainGame.battleScreen.onCommand(35, TextLookup.lookup("/allProp.db", String.valueOf(id), 9));
		}
		// A static mode, reset for other tests.
		BattleScreen.mode = 0;
	}

	@Test
	public void wonBattlesGiveTheFivePiecesWhileMapMessageIsSet() throws Exception {
		BattleScene scene = shown(new int[] {1});
		MainGame.mapMessage = 1; // main_mapMessage(1)
		// Each pass is one won battle: up to 5000 paints until the loot step leaves 5. mapMessage
		// drops to 0 once all five pieces (ids 19 to 23) are held.
		for (int i = 0; i < 300 && MainGame.mapMessage == 1; i++) { // one won battle's loot step each
			BattleScreen.mode = 5;
			scene.resultStep = 5;
			scene.totalGold = 20;
			scene.dropFound = false;
			for (int f = 0; f < 5000 && scene.resultStep == 5; f++) MainGame.battleScreen.paint(g);
		}
		assertEquals(0, MainGame.mapMessage); // all five held
		int[] ids = ItemManager.getIds(0);
		String[] names = ItemManager.getNames(0);
		assertEquals(5, ids.length);
		for (int i = 0; i < 5; i++) {
			assertTrue(ids[i] >= 19 && ids[i] <= 23);
			assertEquals(TextLookup.lookup("/allProp.db", String.valueOf(ids[i]), 1), names[i]);
		}
		BattleScreen.mode = 0;
	}

	@Test
	public void fleeItemEndsTheFightUnlessEscapeIsBarred() {
		BattleScene scene = fight(new int[] {1});
		MainGame.currentScript = new ScriptContext();
		// With escape barred, retreating hands the turn to the enemies (mode 4) and the enemy
		// stays.
		MainGame.noEscape = 1; // a boss fight
		for (int i = 0; i < 100 && BattleScreen.mode != 4; i++) scene.handleRetreat(g);
		assertEquals(4, BattleScreen.mode); // the enemies' turn
		assertEquals(1, MainGame.battleScreen.actors.size());
		MainGame.itemManager.addItemTo(0, 1); // the flee item
		// Two flee items, so one is left after the escape.
		MainGame.itemManager.addItemTo(0, 1);
		scene.itemIndex = 0;
		MainGame.noEscape = 0;
		for (int i = 0; i < 100 && BattleScreen.mode != 0; i++) scene.handleRetreat(g);
		assertEquals(0, BattleScreen.mode);
		// A successful escape empties the enemy list and returns to mode 0.
		assertEquals(0, MainGame.battleScreen.actors.size());
		assertEquals(1, ItemManager.getCounts(0)[0]);
	}
}
