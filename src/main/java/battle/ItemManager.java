/*
 * Keeps inventories as Vectors of ItemInfo: three slot lists chosen by number 0, 1 or 2, plus a
 * separate allItems list. Adding an id already present raises its count; otherwise a new entry is
 * built from the /allProp.db table. Each slot list takes new ids only while it has fewer than 10
 * entries, and addItem spills over to later slots only when MainGame has enough actors. The lists
 * are static, so all instances and callers share them, while findIndex leaves its result in an
 * instance field that addOrIncrement reads.
 */
package battle;

import app.text.TextLookup;
import game.MainGame;

import java.util.Vector;

public final class ItemManager
{
    public static Vector primaryItems;
    public static Vector secondaryItems;
    public static Vector tertiaryItems;
    public static Vector allItems;
    public boolean changed;
    /**
     * Written only when findIndex returns true, and valid only until the next search.
     */
    private int foundIndex;
    
    /**
     * Each new ItemManager replaces all four shared lists with empty ones, dropping every item
     * held so far.
     */
    public ItemManager() {
        ItemManager.primaryItems = new Vector();
        ItemManager.secondaryItems = new Vector();
        ItemManager.tertiaryItems = new Vector();
        ItemManager.allItems = new Vector();
    }
    
    /**
     * Builds a fresh entry with count 1, reading the name and stats from numbered columns of the
     * row keyed by the id; a non-numeric column makes Integer.parseInt throw
     * NumberFormatException.
     */
    private ItemInfo createItem(final int n) {
        final ItemInfo itemInfo = new ItemInfo();
        itemInfo.setId(n);
        itemInfo.setCount(1);
        itemInfo.setTitle(TextLookup.lookup("/allProp.db", String.valueOf(n), 1));
        itemInfo.setEffect(Integer.parseInt(TextLookup.lookup("/allProp.db", String.valueOf(n), 2)));
        itemInfo.setHealPercent(Integer.parseInt(TextLookup.lookup("/allProp.db", String.valueOf(n), 3)));
        itemInfo.setHealFlat(Integer.parseInt(TextLookup.lookup("/allProp.db", String.valueOf(n), 4)));
        itemInfo.setRank(Integer.parseInt(TextLookup.lookup("/allProp.db", String.valueOf(n), 5)));
        Integer.parseInt(TextLookup.lookup("/allProp.db", String.valueOf(n), 6));
        itemInfo.setRange(Integer.parseInt(TextLookup.lookup("/allProp.db", String.valueOf(n), 7)));
        itemInfo.setTarget(Integer.parseInt(TextLookup.lookup("/allProp.db", String.valueOf(n), 11)));
        return itemInfo;
    }
    
    /**
     * Linear search by id; on a match it records the position in foundIndex and returns true,
     * otherwise foundIndex keeps its old value.
     */
    private boolean findIndex(final Vector vector, final int n) {
        for (int i = 0; i < vector.size(); ++i) {
            if (((ItemInfo)vector.elementAt(i)).getId() == n) {
                this.foundIndex = i;
                return true;
            }
        }
        return false;
    }
    
    private void addOrIncrement(final Vector vector, final int n) {
        ItemInfo item = null;
        if (vector.size() > 0) {
            // The count update relies on findIndex having just set foundIndex for this same list.
            if (this.findIndex(vector, n)) {
                ((ItemInfo)vector.elementAt(this.foundIndex)).addCount(1);
            }
            else {
                item = this.createItem(n);
                vector.addElement(item);
            }
        }
        else {
            // An empty list skips the search and goes straight to creating the entry.
            item = this.createItem(n);
            vector.addElement(item);
        }
    }
    
    /**
     * The primary list is tried first; secondary is used only when primary already holds 10 other
     * ids and more than one actor exists, and tertiary only with more than two. For example, with
     * 10 distinct ids in primary and one actor, a new id is not added anywhere, while an id
     * already in primary just gains count.
     */
    public final void addItem(final int n) {
        if (this.findIndex(ItemManager.primaryItems, n)) {
            this.addOrIncrement(ItemManager.primaryItems, n);
        }
        else if (ItemManager.primaryItems.size() < 10) {
            this.addOrIncrement(ItemManager.primaryItems, n);
        }
        else if (MainGame.actors.size() > 1) {
            if (this.findIndex(ItemManager.secondaryItems, n)) {
                this.addOrIncrement(ItemManager.secondaryItems, n);
            }
            else if (ItemManager.secondaryItems.size() < 10) {
                this.addOrIncrement(ItemManager.secondaryItems, n);
            }
            else if (MainGame.actors.size() > 2) {
                if (this.findIndex(ItemManager.tertiaryItems, n)) {
                    this.addOrIncrement(ItemManager.tertiaryItems, n);
                }
                else if (ItemManager.tertiaryItems.size() < 10) {
                    this.addOrIncrement(ItemManager.tertiaryItems, n);
                }
            }
        }
    }
    
    /**
     * Returns a new array of the chosen list's entries; a slot number other than 0, 1 or 2 selects
     * a fresh empty Vector, giving an empty array.
     */
    public static ItemInfo[] getItemsOf(int n) {
        Vector vector = new Vector();
        switch (n) {
            case 0: {
                vector = ItemManager.primaryItems;
                break;
            }
            case 1: {
                vector = ItemManager.secondaryItems;
                break;
            }
            case 2: {
                vector = ItemManager.tertiaryItems;
                break;
            }
        }
        final ItemInfo[] array = new ItemInfo[vector.size()];
        vector.copyInto(array);
        return array;
    }
    
    /**
     * Adds to the given slot if it already holds the id or has fewer than 10 entries; otherwise it
     * falls back to addItem, which starts again from the primary list.
     */
    public final void addItemTo(final int n, final int n2) {
        Vector vector = new Vector();
        switch (n) {
            case 0: {
                vector = ItemManager.primaryItems;
                break;
            }
            case 1: {
                vector = ItemManager.secondaryItems;
                break;
            }
            case 2: {
                vector = ItemManager.tertiaryItems;
                break;
            }
        }
        if (this.findIndex(vector, n2)) {
            this.addOrIncrement(vector, n2);
        }
        else if (vector.size() < 10) {
            this.addOrIncrement(vector, n2);
        }
        else {
            this.addItem(n2);
        }
    }
    
    /**
     * Only reports whether the id is present, but a match also updates foundIndex.
     */
    public final boolean hasItemIn(final int n, final int n2) {
        Vector vector = new Vector();
        switch (n) {
            case 0: {
                vector = ItemManager.primaryItems;
                break;
            }
            case 1: {
                vector = ItemManager.secondaryItems;
                break;
            }
            case 2: {
                vector = ItemManager.tertiaryItems;
                break;
            }
        }
        return this.findIndex(vector, n2);
    }
    
    /**
     * n2 is a position in the list, not an item id; a position past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void setCount(final int n, final int n2, final int n3) {
        Vector vector = new Vector();
        switch (n) {
            case 0: {
                vector = ItemManager.primaryItems;
                break;
            }
            case 1: {
                vector = ItemManager.secondaryItems;
                break;
            }
            case 2: {
                vector = ItemManager.tertiaryItems;
                break;
            }
        }
        ((ItemInfo)vector.elementAt(n2)).setCount(n3);
    }
    
    /**
     * Takes one from the entry at position n2 and removes the entry when its count reaches 0, so
     * every later entry shifts down one place.
     */
    public static void decrementItem(final int n, final int n2) {
        Vector vector = new Vector();
        switch (n) {
            case 0: {
                vector = ItemManager.primaryItems;
                break;
            }
            case 1: {
                vector = ItemManager.secondaryItems;
                break;
            }
            case 2: {
                vector = ItemManager.tertiaryItems;
                break;
            }
        }
        ((ItemInfo)vector.elementAt(n2)).addCount(-1);
        if (((ItemInfo)vector.elementAt(n2)).getCount() == 0) {
            vector.removeElement(vector.elementAt(n2));
        }
    }
    
    /**
     * Unlike decrementItem, this matches by item id and removes the whole entry whatever its
     * count; only the first match goes, and a missing id changes nothing.
     */
    public static void removeItem(final int n, final int n2) {
        Vector vector = new Vector();
        switch (n) {
            case 0: {
                vector = ItemManager.primaryItems;
                break;
            }
            case 1: {
                vector = ItemManager.secondaryItems;
                break;
            }
            case 2: {
                vector = ItemManager.tertiaryItems;
                break;
            }
        }
        for (int i = 0; i < vector.size(); ++i) {
            if (((ItemInfo)vector.elementAt(i)).getId() == n2) {
                vector.removeElement(vector.elementAt(i));
                break;
            }
        }
    }
    
    /**
     * Names, ids and counts are built in list order, so index i of each returned array refers to
     * the same entry.
     */
    public static String[] getNames(final int n) {
        Vector vector = new Vector();
        switch (n) {
            case 0: {
                vector = ItemManager.primaryItems;
                break;
            }
            case 1: {
                vector = ItemManager.secondaryItems;
                break;
            }
            case 2: {
                vector = ItemManager.tertiaryItems;
                break;
            }
        }
        final String[] array = new String[vector.size()];
        for (int i = 0; i < vector.size(); ++i) {
            array[i] = ((ItemInfo)vector.elementAt(i)).getTitle();
        }
        return array;
    }
    
    public static int[] getIds(final int n) {
        Vector vector = new Vector();
        switch (n) {
            case 0: {
                vector = ItemManager.primaryItems;
                break;
            }
            case 1: {
                vector = ItemManager.secondaryItems;
                break;
            }
            case 2: {
                vector = ItemManager.tertiaryItems;
                break;
            }
        }
        final int[] array = new int[vector.size()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = ((ItemInfo)vector.elementAt(i)).getId();
        }
        return array;
    }
    
    /**
     * Moves every secondary entry into a new primary Vector and empties secondary. With primary
     * [A, B] and secondary [C], afterwards primary holds [C], secondary is empty and A and B are
     * gone.
     */
    public static void promoteSecondary() {
        final ItemInfo[] array = new ItemInfo[ItemManager.secondaryItems.size()];
        ItemManager.secondaryItems.copyInto(array);
        ItemManager.primaryItems = new Vector();
        ItemManager.secondaryItems.removeAllElements();
        for (int i = 0; i < array.length; ++i) {
            ItemManager.primaryItems.addElement(array[i]);
        }
    }
    
    /**
     * Same shift one slot down: tertiary entries become the new secondary list, the old secondary
     * entries are dropped and tertiary is left empty; primary is untouched.
     */
    public static void promoteTertiary() {
        final ItemInfo[] array = new ItemInfo[ItemManager.tertiaryItems.size()];
        ItemManager.tertiaryItems.copyInto(array);
        ItemManager.secondaryItems = new Vector();
        ItemManager.tertiaryItems.removeAllElements();
        for (int i = 0; i < array.length; ++i) {
            ItemManager.secondaryItems.addElement(array[i]);
        }
    }
    
    public static int[] getCounts(final int n) {
        Vector vector = new Vector();
        switch (n) {
            case 0: {
                vector = ItemManager.primaryItems;
                break;
            }
            case 1: {
                vector = ItemManager.secondaryItems;
                break;
            }
            case 2: {
                vector = ItemManager.tertiaryItems;
                break;
            }
        }
        final int[] array = new int[vector.size()];
        for (int i = 0; i < vector.size(); ++i) {
            array[i] = ((ItemInfo)vector.elementAt(i)).getCount();
        }
        return array;
    }
    
    /**
     * allItems has no 10-entry limit, because it goes straight to addOrIncrement.
     */
    public final void addToAll(final int n) {
        this.addOrIncrement(ItemManager.allItems, n);
    }
    
    public static String[] getAllNames() {
        final String[] array = new String[ItemManager.allItems.size()];
        for (int i = 0; i < ItemManager.allItems.size(); ++i) {
            array[i] = ((ItemInfo)ItemManager.allItems.elementAt(i)).getTitle();
        }
        return array;
    }
    
    /**
     * Like getAllNames and getAllCounts, this reads allItems in order, so their arrays line up
     * index by index.
     */
    public static int[] getAllIds() {
        final int[] array = new int[ItemManager.allItems.size()];
        for (int i = 0; i < ItemManager.allItems.size(); ++i) {
            array[i] = ((ItemInfo)ItemManager.allItems.elementAt(i)).getId();
        }
        return array;
    }
    
    public static int[] getAllCounts() {
        final int[] array = new int[ItemManager.allItems.size()];
        for (int i = 0; i < ItemManager.allItems.size(); ++i) {
            array[i] = ((ItemInfo)ItemManager.allItems.elementAt(i)).getCount();
        }
        return array;
    }
    
    /**
     * n is a position in allItems; as with decrementItem, the entry is removed once its count
     * reaches 0.
     */
    public static void decrementAll(final int n) {
        ((ItemInfo)ItemManager.allItems.elementAt(n)).addCount(-1);
        if (((ItemInfo)ItemManager.allItems.elementAt(n)).getCount() == 0) {
            ItemManager.allItems.removeElement(ItemManager.allItems.elementAt(n));
        }
    }
    
    /**
     * The returned array is filled by Vector.copyInto, so later adds and removes do not change it,
     * though it holds the same ItemInfo objects as the list.
     */
    public static ItemInfo[] getAllItems() {
        final ItemInfo[] array = new ItemInfo[ItemManager.allItems.size()];
        ItemManager.allItems.copyInto(array);
        return array;
    }
}
