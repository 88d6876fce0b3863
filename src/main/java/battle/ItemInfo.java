package battle;

/**
 * Mutable data holder for the metadata of a single item.
 */
public final class ItemInfo {
	private int kind, bonus, slotIndex, rank, range, duration, tier, cost;
	/** Name of the item. */
	private String title;

	public final void setKind(int val) {
		kind = val;
	}

	public final int getKind() {
		return kind;
	}

	public final void setTitle(String val) {
		title = val;
	}

	public final String getTitle() {
		return title;
	}

	public final void setCost(int val) {
		cost = val;
	}

	public final int getCost() {
		return cost;
	}

	public final void addCost(int val) {
		cost += val;
	}

	public final void setBonus(int val) {
		bonus = val;
	}

	public final int getBonus() {
		return bonus;
	}

	public final void setTier(int val) {
		tier = val;
	}

	public final int getTier() {
		return tier;
	}

	public final void setSlotIndex(int val) {
		slotIndex = val;
	}

	public final int getSlotIndex() {
		return slotIndex;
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

	public final void setDuration(int val) {
		duration = val;
	}

	public final int getDuration() {
		return duration;
	}
}
