/*
 * trimEntries raises the last actor to the first actor's level: with levels 10 and 7 the
 * difference is 3, so the battle screen calls levelUp three times on the last index.
 */
package game;

import battle.CombatStats;

import java.util.Vector;

public final class RankList {
	public static Vector entries;

	public RankList() {
		entries = new Vector();
	}

	public static void trimEntries() {
		if (MainGame.actors.size() > 1) {
			int diff;
			if ((diff = ((CombatStats) MainGame.actors.elementAt(0)).getLevel()
					- ((CombatStats) MainGame.actors.elementAt(MainGame.actors.size() - 1)).getLevel()) <= 0) {
				return;
			}
			MainGame.initBattleScreen();
			MainGame.battleScreen.reset();
			MainGame.battleScreen.setSlots(MainGame.actors);

			for (int k = 0; k < diff; k++) {
				MainGame.battleScreen.state
						.levelUp(MainGame.actors.size() - 1, 0, 0);
			}

		}
	}
}
