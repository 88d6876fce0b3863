/*
 * Holds one item's metadata in plain getter and setter pairs with no validation. Count is the only
 * field that can also be changed by an increment.
 */
package battle;

/**
 * Mutable data holder for the metadata of a single item.
 */
public final class ItemInfo {
	/**
	 * All int fields start at 0 and title starts at null until set.
	 */
	private int id, effect, healFlat, rank, range, target, healPercent, count;
	/** Name of the item. */
	private String title;

	public final void setId(int val) {
		id = val;
	}

	public final int getId() {
		return id;
	}

	public final void setTitle(String val) {
		title = val;
	}

	public final String getTitle() {
		return title;
	}

	public final void setCount(int val) {
		count = val;
	}

	public final int getCount() {
		return count;
	}

	/**
	 * Adds val to count with no bounds check, so a negative val lowers it, possibly below zero.
	 */
	public final void addCount(int val) {
		count += val;
	}

	public final void setEffect(int val) {
		effect = val;
	}

	public final int getEffect() {
		return effect;
	}

	public final void setHealPercent(int val) {
		healPercent = val;
	}

	public final int getHealPercent() {
		return healPercent;
	}

	public final void setHealFlat(int val) {
		healFlat = val;
	}

	public final int getHealFlat() {
		return healFlat;
	}

	public final void setRank(int val) {
		rank = val;
	}

	public final int getRank() {
		return rank;
	}

	public final void setRange(int val) {
		range = val;
	}

	public final int getRange() {
		return range;
	}

	public final void setTarget(int val) {
		target = val;
	}

	public final int getTarget() {
		return target;
	}
}
