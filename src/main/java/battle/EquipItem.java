/*
 * Holds one equipment piece. EquipManager fills the stat fields from the equipment table when the
 * item goes into an actor's list, while owned-inventory entries get only an id, a name and a stock
 * count. Every field is set through its setter with no validation.
 */
package battle;

/**
 * Equipment piece definition and player-inventory stock entry.
 * Stats are loaded from /allEquip.db via EquipManager.
 */
public final class EquipItem {
	/**
	 * All fields start at 0 until set. A wornSlot of 0 is what EquipManager.removeEmpty treats as
	 * unworn, and it drops such items.
	 */
	private int id,
		wornSlot,
		attack,
		defense,
		magic,
		speed,
		enhancedAttack,
		enhancedDefense,
		level,
		stock;		//how many copies owned by player
	private String name;

	public final void setAttack(int val) {
		attack = val;
	}
	
	public final int getAttack() {
		return attack;
	}
	
	public final void setDefense(int val) {
		defense = val;
	}
	
	public final int getDefense() {
		return defense;
	}
	
	public final void setMagic(int val) {
		magic = val;
	}
	
	public final int getMagic() {
		return magic;
	}
	
	public final void setSpeed(int val){
		speed = val;
	}
	public final int getSpeed(){
		return speed;
	}
	
	public final void setId(int val){
		id = val;
	}
	public final int getId(){
		return id;
	}
	
	public final void setName(String val) {
		name = val;
	}

	public final String getName() {
		return name;
	}
	
	public final void setWornSlot(int val) {
		wornSlot = val;
	}

	public final int getWornSlot() {
		return wornSlot;
	}

	public final void setEnhancedAttack(int val) {
		enhancedAttack = val;
	}

	public final int getEnhancedAttack() {
		return enhancedAttack;
	}

	public final void setEnhancedDefense(int val) {
		enhancedDefense = val;
	}

	public final int getEnhancedDefense() {
		return enhancedDefense;
	}

	public final void setLevel(int val) {
		level = val;
	}

	public final int getLevel() {
		return level;
	}

	public final void setStock(int val) {
		stock = val;
	}

	public final int getStock() {
		return stock;
	}
	
	/**
	 * Delta may be negative and has no lower bound. EquipManager.consumeOwned passes -1 and
	 * removes the entry once stock reaches exactly 0.
	 */
	public final void adjustStock(int delta){
		stock += delta;
	}
}
