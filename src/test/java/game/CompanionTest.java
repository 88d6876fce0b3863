package game;

import static org.junit.Assert.*;

import battle.CombatStats;
import harness.Emulator;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Companions. Joining and parting are script commands of MainGame (main_joinFriend, main_apartFriend),
 * reached only through a MainGame, whose constructor passes the licence check in MainGame.initGame, with their
 * names as script arguments (a PUSH passes the check in ScriptContext.resolveFirst); parting also reads
 * CombatStats.getName, a check. Tested here: what they rest on, the companion list in a save slot and a
 * companion coming back without a parting record.
 */
@RunWith(Emulator.class)
public class CompanionTest {
	@Test
	public void companionListIsSavedPerSlotAndAReturningCompanionIsRebuilt() {
		new Background();
		Background.friendNames.addElement("\u674e\u6df3\u98ce");
		Background.friendNames.addElement("\u67f3\u95fb\u6a31");
		SaveData save = new SaveData();
		// Both names are saved under slot "1".
		save.saveHires("1");
		Background.friendNames.removeAllElements();
		// Nothing was ever saved in slot "2", so loading it must not fill the list.
		save.loadHires("2"); // an empty slot leaves the list alone
		assertEquals(0, Background.friendNames.size());
		save.loadHires("1");
		assertEquals(2, Background.friendNames.size());
		assertEquals("\u67f3\u95fb\u6a31", Background.friendNames.elementAt(1));
		// No saved record under this name, so the values come from /allRole.db: max HP 90, max MP
		// 60.
		CombatStats back = SaveData.loadHire("\u67f3\u95fb\u6a31"); // no record: as new, from /allRole.db
		assertEquals(90, back.getMaxHealth());
		assertEquals(60, back.getMaxEnergy());
	}
}
