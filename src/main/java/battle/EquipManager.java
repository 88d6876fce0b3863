/*
 * Keeps equipment for up to three actors in three static lists, each filled to at most 10 entries
 * by the add methods, plus a static inventory of owned items with stock counts. Items are built by
 * reading fields of their row in /allEquip.db through TextLookup, keyed by the id as text. Most
 * methods pick a list by index 0, 1 or 2 with the same switch; any other index leaves a fresh
 * empty Vector. The constructor creates all four lists, so an EquipManager must be constructed
 * before any static method runs.
 */
package battle;

import app.text.TextLookup;
import game.MainGame;
import java.util.Vector;

public final class EquipManager {

	//equipment list of the first actor (at most 10 entries)
	public static Vector primaryItems;
	//equipment list of the second actor (at most 10 entries)
	public static Vector secondaryItems;
	//equipment list of the third actor (at most 10 entries)
	public static Vector tertiaryItems;
	//items owned by the player, each with a stock count
	public static Vector ownedItems;
	public boolean enabled;
	
//this function adds an equipment to the first list that has room, depending on the number of actors
    public final void addEquip(int itemId) {

        // Each load step reads one field of the item's row. Integer.parseInt throws
        // NumberFormatException if a numeric field is not a plain integer, and then the item is
        // never added.
        EquipItem equipment = new EquipItem();
        equipment.setId(itemId);
        loadName(equipment, itemId);
        loadAttack(equipment, itemId);
        loadDefense(equipment, itemId);
        loadMagic(equipment, itemId);
        loadSpeed(equipment, itemId);
        loadEnhancedAttack(equipment, itemId);
        loadEnhancedDefense(equipment, itemId);
        loadLevel(equipment, itemId);
        // The item overflows from one list to the next. Primary takes it while it holds under 10
        // items, secondary only when more than one actor exists, and tertiary only with more than
        // two. Example: with 2 actors and both lists full, the item is built but stored nowhere.
        if (primaryItems.size() < 10) {
            primaryItems.addElement(equipment);
        } else if (MainGame.actors.size() > 1) {
            if (secondaryItems.size() < 10) {
                secondaryItems.addElement(equipment);
            } else if (MainGame.actors.size() > 2) {
                if (tertiaryItems.size() < 10) {
                    tertiaryItems.addElement(equipment);
                }
            }
        }
    }

    /**
     * Level comes from field index 11. The other loaders pass 1 for name, 4 for attack, 5 for
     * enhanced attack, 6 for speed, 7 for defense, 8 for enhanced defense and 10 for magic.
     */
    private static void loadLevel(EquipItem equipment, int itemId) {
        String levelStr = TextLookup.lookup("/allEquip.db", String.valueOf(itemId),
                11);
        int level = Integer.parseInt(levelStr);
        equipment.setLevel(level);
    }

    private static void loadName(EquipItem eItem, int id) {
        String name = TextLookup.lookup("/allEquip.db", String.valueOf(id), 1);
        eItem.setName(name);
    }

    private static void loadAttack(EquipItem eItem, int id) {
        String attackStr = TextLookup.lookup("/allEquip.db", String.valueOf(id), 4);
        int attack = Integer.parseInt(attackStr);
        eItem.setAttack(attack);
    }

    private static void loadDefense(EquipItem eItem, int id) {
        String defenseStr = TextLookup.lookup("/allEquip.db", String.valueOf(id), 7);
        int defense = Integer.parseInt(defenseStr);
        eItem.setDefense(defense);
    }

    private static void loadMagic(EquipItem eItem, int id) {
        String magicStr = TextLookup.lookup("/allEquip.db", String.valueOf(id), 10);
        int magic = Integer.parseInt(magicStr);
        eItem.setMagic(magic);
    }

    private static void loadSpeed(EquipItem eItem, int id) {
        String speedStr = TextLookup.lookup("/allEquip.db", String.valueOf(id), 6);
        int speed = Integer.parseInt(speedStr);
        eItem.setSpeed(speed);
    }

    private static void loadEnhancedAttack(EquipItem eItem, int id) {
        String enhancedAttackStr = TextLookup.lookup("/allEquip.db", String.valueOf(id), 5);
        int enhancedAttack = Integer.parseInt(enhancedAttackStr);
        eItem.setEnhancedAttack(enhancedAttack);
    }

    private static void loadEnhancedDefense(EquipItem eItem, int id) {
        String enhancedDefenseStr = TextLookup.lookup("/allEquip.db", String.valueOf(id), 8);
        int enhancedDefense = Integer.parseInt(enhancedDefenseStr);
        eItem.setEnhancedDefense(enhancedDefense);
    }

    /**
     * Finds the first item with id eId in the chosen list and sets its worn slot from field 2. It
     * then reads field 16 to pick a bonus for the actor at the same index: 2 adds field 15 to
     * attack, 1 adds field 15 to max energy, and any other value adds nothing. Only the first
     * match is handled. Each call adds the bonus again, even for an item that is already worn.
     */
    public static void putOn(int listId, int eId) {
        // This empty Vector remains when listId is not 0 to 2, so the search loop finds nothing.
        Vector eVector = new Vector();
        switch (listId) {
            case 0:
                eVector = primaryItems;
                break;

            case 1:
                eVector = secondaryItems;
                break;

            case 2:
                eVector = tertiaryItems;
                break;
        }
        for (int i = 0; i < eVector.size(); i++) {
            if (((EquipItem) eVector.elementAt(i)).getId() == eId) {
                String slotStr = TextLookup.lookup("/allEquip.db",
                        String.valueOf(eId), 2);
                int slot = Integer.parseInt(slotStr);
                ((EquipItem) eVector.elementAt(i)).setWornSlot(slot);
                switch (Integer.parseInt(TextLookup.lookup("/allEquip.db",
                        String.valueOf(eId), 16))) {
                    case 2:
                        String attackBonusStr = TextLookup.lookup("/allEquip.db",
                                String.valueOf(eId), 15);
                        ((CombatStats) MainGame.actors.elementAt(listId)).addAttack(Integer.parseInt(attackBonusStr));
                        break;
                    case 1:
                        String energyBonusStr = TextLookup.lookup("/allEquip.db",
                                String.valueOf(eId), 15);
                        ((CombatStats) MainGame.actors.elementAt(listId)).addMaxEnergy(Integer.parseInt(energyBonusStr));
                }
                break;

            }
        }
    }

    /**
     * Sets the slot by position, not by id. The index must lie inside the list, or elementAt
     * throws.
     */
    public static void setWornSlot(int listId, int index, int wornSlot) {
        Vector eVector = new Vector();
        switch (listId) {
            case 0:
                eVector = primaryItems;
                break;

            case 1:
                eVector = secondaryItems;
                break;

            case 2:
                eVector = tertiaryItems;
                break;
        }
        EquipItem eItem = (EquipItem) eVector.elementAt(index);
        eItem.setWornSlot(wornSlot);
    }

    /**
     * Returns the first position whose worn slot equals slot, or 100 when none matches. 100 is
     * above the 10-entry cap the add methods keep. Example: with slots [0,3,5], slot 5 gives 2 and
     * slot 4 gives 100.
     */
    public static int findWornIndex(int levelIndex, int slot) {
        EquipItem eArray[] = getItems(levelIndex);
        for (int i = 0; i < eArray.length; i++) {
            if (eArray[i].getWornSlot() == slot) {
                return i;
            }
        }
        return 100;
    }

    /**
     * Gives the same result as getEquipIds: the item ids in list order.
     */
    public static int[] getItemIds(int levelIndex) {
        Vector eVector = new Vector();
        switch (levelIndex) {
            case 0:
                eVector = primaryItems;
                break;

            case 1:
                eVector = secondaryItems;
                break;

            case 2:
                eVector = tertiaryItems;
                break;
        }
        int itemIds[] = new int[eVector.size()];
        for (int i = 0; i < itemIds.length; i++) {
            itemIds[i] = ((EquipItem) eVector.elementAt(i)).getId();
        }

        return itemIds;
    }

    /**
     * Despite the array's name, it holds each item's worn slot, matched by position to getItemIds
     * and getNames.
     */
    public static int[] getWornSlots(int levelIndex) {
        Vector eVector = new Vector();
        switch (levelIndex) {
            case 0:
                eVector = primaryItems;
                break;

            case 1:
                eVector = secondaryItems;
                break;

            case 2:
                eVector = tertiaryItems;
                break;
        }
        int counts[] = new int[eVector.size()];
        for (int i = 0; i < eVector.size(); i++) {
            counts[i] = ((EquipItem) eVector.elementAt(i)).getWornSlot();
        }
        return counts;
    }

    /**
     * removeElement drops the first element equal to the one at index. EquipItem does not override
     * equals, so the match is by identity, and later items shift down one position.
     */
    public static void removeAt(int listId, int index) {
        Vector eVector = new Vector();
        switch (listId) {
            case 0:
                eVector = primaryItems;
                break;

            case 1:
                eVector = secondaryItems;
                break;

            case 2:
                eVector = tertiaryItems;
                break;
        }
        eVector.removeElement(eVector.elementAt(index));
    }

    /**
     * Replaces the primary list with the secondary items in the same order and empties the
     * secondary list, so whatever primary held before is dropped. The copy into eArray must happen
     * before removeAllElements clears the source.
     */
    public static void shiftSecondToFirst() {
        EquipItem eArray[] = new EquipItem[secondaryItems.size()];
        secondaryItems.copyInto(eArray);
        primaryItems = new Vector();
        secondaryItems.removeAllElements();
        for (int i = 0; i < eArray.length; i++) {
            primaryItems.addElement(eArray[i]);
        }
    }

    /**
     * Does the same move one level down: tertiary items become the new secondary list, tertiary is
     * emptied, and the old secondary items are dropped. Run after shiftSecondToFirst, this leaves
     * primary and secondary filled and tertiary empty.
     */
    public static void shiftThirdToSecond() {
        EquipItem eArray[] = new EquipItem[tertiaryItems.size()];
        tertiaryItems.copyInto(eArray);
        tertiaryItems.removeAllElements();
        secondaryItems = new Vector();
        for (int i = 0; i < eArray.length; i++) {
            secondaryItems.addElement(eArray[i]);
        }

    }

    /**
     * Removes only the first item with this id, and later duplicates stay. The break ends the scan
     * right after the removal, before the element that slid into position i could be skipped.
     */
    public static void removeById(int listIndex, int itemId) {
        Vector eVector = new Vector();
        switch (listIndex) {
            case 0:
                eVector = primaryItems;
                break;

            case 1:
                eVector = secondaryItems;
                break;

            case 2:
                eVector = tertiaryItems;
                break;

        }
        for (int i = 0; i < eVector.size(); i++) {
            if (((EquipItem) eVector.elementAt(i)).getId() == itemId) {
                eVector.removeElement(eVector.elementAt(i));
                break;
            }
        }

    }

    /**
     * Returns the names in list order, matched by position to getEquipIds and getWornSlots.
     */
    public static String[] getNames(int listIndex) {
        Vector eVector = new Vector();
        switch (listIndex) {
            case 0:
                eVector = primaryItems;
                break;

            case 1:
                eVector = secondaryItems;
                break;

            case 2:
                eVector = tertiaryItems;
                break;
        }
        String names[] = new String[eVector.size()];
        for (int i = 0; i < eVector.size(); i++) {
            names[i] = ((EquipItem) eVector.elementAt(i)).getName();

        }
        return names;
    }

    public static int[] getEquipIds(int listIndex) {
        Vector eVector = new Vector();
        switch (listIndex) {
            case 0:
                eVector = primaryItems;
                break;

            case 1:
                eVector = secondaryItems;
                break;

            case 2:
                eVector = tertiaryItems;
                break;
        }
        int eqpIds[] = new int[eVector.size()];
        for (int i = 0; i < eVector.size(); i++) {
            eqpIds[i] = ((EquipItem) eVector.elementAt(i)).getId();
        }
        return eqpIds;
    }

    /**
     * Adds to the chosen list while it holds under 10 items. When that list is full, it falls back
     * to addEquip, which starts again from primary, so the item may land in another actor's list
     * or in none.
     */
    public final void addEquipToList(int listIndex, int eId) {
        Vector vector = new Vector();
        switch (listIndex) {
            case 0:
                vector = primaryItems;
                break;

            case 1:
                vector = secondaryItems;
                break;

            case 2:
                vector = tertiaryItems;
                break;
        }
        if (vector.size() < 10) {
            EquipItem eItem = new EquipItem();
            eItem.setId(eId);
            loadName(eItem, eId);
            loadAttack(eItem, eId);
            loadDefense(eItem, eId);
            loadMagic(eItem, eId);
            loadSpeed(eItem, eId);
            loadEnhancedAttack(eItem, eId);
            loadEnhancedDefense(eItem, eId);
            loadLevel(eItem, eId);
            vector.addElement(eItem);
        } else {
            addEquip(eId);
        }

    }

    /**
     * Removes every item whose worn slot is 0. Example: with slots [0,0,4], i=0 removes the first
     * item, i steps to -1 and back to 0, the second item is removed, and the item with slot 4
     * stays.
     */
    public static void removeEmpty(int listType) {
        Vector eVector = new Vector();
        switch (listType) {
            case 0:
                eVector = primaryItems;
                break;

            case 1:
                eVector = secondaryItems;
                break;

            case 2:
                eVector = tertiaryItems;
                break;
        }
        for (int i = 0; i < eVector.size(); i++) {
            if (((EquipItem) eVector.elementAt(i)).getWornSlot() == 0) {
                eVector.removeElement((EquipItem) eVector.elementAt(i));
                // the next element moved into this slot; check it again
                i--;
            }
        }
    }

    /**
     * Returns a new array, so changing the array leaves the list alone. The EquipItem objects are
     * the same ones held in the list, though, so calling setters on them changes the listed items.
     */
    public static EquipItem[] getItems(int listIndex) {
        Vector vector = new Vector();
        switch (listIndex) {
            case 0:
                vector = primaryItems;
                break;

            case 1:
                vector = secondaryItems;
                break;

            case 2:
                vector = tertiaryItems;
                break;
        }
        EquipItem itemArray[] = new EquipItem[vector.size()];
        vector.copyInto(itemArray);
        return itemArray;
    }
    
    /**
     * addToOwned sets this to the position of the matching owned entry. It is only meaningful
     * right after a match.
     */
    private int selectedIndex;
    
    /**
     * Assigns new empty Vectors to all four static fields, so constructing another EquipManager
     * wipes all equipment and owned items held so far.
     */
    public EquipManager() {
    	primaryItems = new Vector();
    	secondaryItems = new Vector();
    	tertiaryItems = new Vector();
    	ownedItems = new Vector();
    }
    
    /**
     * Does a linear search by id. On a match the entry's stock goes up by 1; otherwise a new entry
     * with stock 1 is appended. Example: owned ids [5,7] with stocks [1,1]; adding 7 gives stocks
     * [1,2], and adding 9 appends id 9 with stock 1.
     */
    public final void addToOwned(int id) {
        boolean match = false;
        if (ownedItems.size() > 0) {
            for (int i = 0; i < ownedItems.size(); i++) {
                if (((EquipItem) ownedItems.elementAt(i)).getId() == id) {
                    selectedIndex = i;
                    match = true;
                    break;
                }

            }
            if (match) {
                ((EquipItem) ownedItems.elementAt(selectedIndex)).adjustStock(1);
            } else {
                ownedItems.addElement(createItem(id));
            }
        } else {
            ownedItems.addElement(createItem(id));
        }
    }
    
    /**
     * Owned entries load only their name, so their stat fields stay 0.
     */
    private EquipItem createItem(int id) {
        EquipItem eItem = new EquipItem();
        eItem.setId(id);
        eItem.setStock(1);
        loadName(eItem, id);
        return eItem;
    }
    
    /**
     * getOwnedNames, getOwnedIds and getOwnedStocks each return arrays matched by position to
     * ownedItems.
     */
    public static String[] getOwnedNames() {
        String res[] = new String[ownedItems.size()];
        for (int i = 0; i < ownedItems.size(); i++) {
            res[i] = ((EquipItem) ownedItems.elementAt(i)).getName();

        }
        return res;
    }

    public static int[] getOwnedIds() {
        int res[] = new int[ownedItems.size()];
        for (int i = 0; i < ownedItems.size(); i++) {
            res[i] = ((EquipItem) ownedItems.elementAt(i)).getId();
        }
        return res;
    }

    public static int[] getOwnedStocks() {
        int res[] = new int[ownedItems.size()];
        for (int i = 0; i < ownedItems.size(); i++) {
            res[i] = ((EquipItem) ownedItems.elementAt(i)).getStock();
        }
        return res;
    }

    /**
     * Lowers the stock at index by one and removes the entry when it reaches 0. Later entries then
     * shift down, so indices taken earlier from the getOwned arrays no longer line up. Example:
     * stock 2 becomes 1 and stays; stock 1 becomes 0 and is removed.
     */
    public static void consumeOwned(int index) {
        ((EquipItem) ownedItems.elementAt(index)).adjustStock(-1);
        if (((EquipItem) ownedItems.elementAt(index)).getStock() == 0) {
            ownedItems.removeElement(ownedItems.elementAt(index));
        }
    }
}
