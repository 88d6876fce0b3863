/*
 * Writes party state into record stores and reads it back. Each writer deletes the old store,
 * opens it with mode 6 and writes values one after another, so a reader must take them back in
 * exactly the same order and types. Readers open with mode 1 and return early when that open
 * fails. Party goods load into MainGame's managers, while a returning companion's goods load into
 * the managers held by this object. Every method catches IOException and carries on, so a short or
 * damaged store leaves whatever was read before the failure in place.
 */
package game;

import RenroNex.RecordStorage;

import java.io.IOException;
import java.util.Vector;

import app.text.TextLookup;
import battle.CombatStats;
import battle.EquipItem;
import battle.EquipManager;
import battle.ItemInfo;
import battle.ItemManager;
import battle.SkillInfo;
import battle.SkillManager;

/**
 * Record-store saves of the party, its goods (skills, items, equipment, bag)
 * and the hired companions.
 *
 * Stores (RecordStorage appends "0" to each name):
 * actorRms<slot>   the party, read back by LoadingScreen (mode 3);
 * actorGoods<slot> per member a goods block, then the bag;
 * hireRms<slot>    the companion list (Background.friendNames);
 * otherRms<slot>   map timer, shake, message and mission text, read back by LoadingScreen;
 * <name>, hireGoods<name>  a companion who left the party, written by MainGame (apartFriend).
 *
 * A goods block (the layout of hireGoods<name>):
 * int n, n x skill id; int n, n x (id, level, proficiency, type, physicalRate, power, martialRate);
 * int n, n x (item id, count); int n, n x (equipment id, worn slot);
 * int n, n x (enhancedAttack, attack, defense, magic, speed, enhancedDefense, level).
 */
public final class SaveData {
    /**
     * The party in member order, each element a CombatStats; a member's position here is the index
     * its goods block is written and read under.
     */
    public Vector actors;
    /**
     * These three managers receive a returning companion's goods in loadActorGoods(int, String);
     * the static loader uses MainGame's managers instead.
     */
    public SkillManager skillManager;
    public ItemManager goods;
    public EquipManager equipment;
    public Background hires;

    /** Writes the party to actorRms<slot>, in the order LoadingScreen reads it. */
    public final void saveActors(String slot) {
        RecordStorage store = new RecordStorage();
        // The store is deleted before it is opened, so this write starts from a fresh store.
        RecordStorage.deleteStore("actorRms" + slot);
        store.open("actorRms" + slot, 6);
        try {
            // The count comes first so the reader knows how many member records follow. Each
            // record is a fixed sequence with the name as UTF after the tenth int and one boolean
            // last. LoadingScreen takes these values back by position, so any change in order or
            // type here needs the same change there.
            store.writeInt(actors.size());
            for (int i = 0; i < actors.size(); ++i) {
                CombatStats actor = (CombatStats) actors.elementAt(i);
                store.writeInt(actor.getRoleId());
                store.writeInt(actor.getLevel());
                store.writeInt(actor.getExp());
                store.writeInt(actor.getHealth());
                store.writeInt(actor.getMaxHealth());
                store.writeInt(actor.getEnergy());
                store.writeInt(actor.getMaxEnergy());
                store.writeInt(actor.getAttack());
                store.writeInt(actor.getDefense());
                store.writeInt(actor.getSpeed());
                store.writeUTF(actor.getName());
                store.writeInt(actor.getPower());
                store.writeInt(actor.getCost());
                store.writeInt(actor.getCritChance());
                store.writeInt(actor.getTicks());
                store.writeInt(actor.getDistance());
                store.writeInt(actor.getRange());
                store.writeInt(actor.getShield());
                store.writeInt(actor.getReach());
                store.writeInt(actor.getIconId());
                store.writeInt(actor.getArmor());
                store.writeInt(actor.getIconIndex());
                store.writeInt(actor.getDuration());
                store.writeInt(actor.getHits());
                store.writeInt(actor.getMisses());
                store.writeInt(actor.getMinRoll());
                store.writeInt(actor.getMaxRoll());
                store.writeInt(actor.getStatus());
                store.writeInt(actor.getCooldown());
                store.writeBoolean(actor.isFlagged());

            }
            // Money and gems are read from CombatStats statically rather than from a member, so
            // they are written once, after all member records.
            store.writeInt(CombatStats.getMoney());
            store.writeInt(CombatStats.getGems());
        } catch (IOException e) {
        }
        store.close();
    }

    /** Writes every member's skills, items and equipment and the bag to actorGoods<slot>. */
    public final void saveActorGoods(String slot) {
        RecordStorage store = new RecordStorage();
        RecordStorage.deleteStore("actorGoods" + slot);
        store.open("actorGoods" + slot, 6);
        try {
            // The member count and goods blocks come before the bag, and loadActorGoods reads them
            // back in that same order.
            store.writeInt(actors.size());
            for (int i = 0; i < actors.size(); ++i) {
                writeGoods(store, i);
            }
            // The ids and counts are parallel arrays: entry j of one pairs with entry j of the
            // other, and they are written as (id, count) pairs after the length.
            int[] itemIds = ItemManager.getAllIds();
            int[] counts = ItemManager.getAllCounts();
            store.writeInt(itemIds.length);
            for (int j = 0; j < itemIds.length; ++j) {
                store.writeInt(itemIds[j]);
                store.writeInt(counts[j]);
            }
            int[] equipIds = EquipManager.getOwnedIds();
            int[] stocks = EquipManager.getOwnedStocks();
            store.writeInt(equipIds.length);
            for (int j = 0; j < equipIds.length; ++j) {
                store.writeInt(equipIds[j]);
                store.writeInt(stocks[j]);
            }
        } catch (IOException e) {
        }
        store.close();
    }

    /** Reads actorGoods<slot> back into the managers of the (already loaded) party. */
    public static void loadActorGoods(String slot) {
        RecordStorage store = new RecordStorage();
        // If the store cannot be opened, nothing is loaded and the managers keep their current
        // contents.
        if (!store.open("actorGoods" + slot, 1)) {
            return;
        }
        try {
            int size = store.readInt();
            for (int i = 0; i < size; ++i) {
                // Each block goes to the member at the index it was saved from, so the party must
                // already be loaded in the saved order.
                readGoods(store, i, MainGame.skillManager, MainGame.itemManager, MainGame.equipManager);
            }
            int n = store.readInt();
            for (int j = 0; j < n; ++j) {
                int id = store.readInt();
                int count = store.readInt();
                // addToAll registers the id, then the scan sets the saved count on every bag entry
                // with that id. Example: the pair (7, 3) leaves each entry with id 7 in allItems
                // at count 3.
                MainGame.itemManager.addToAll(id);
                for (int k = 0; k < ItemManager.allItems.size(); ++k) {
                    ItemInfo item = (ItemInfo) ItemManager.allItems.elementAt(k);
                    if (item.getId() == id) {
                        item.setCount(count);
                    }
                }
            }
            n = store.readInt();
            for (int j = 0; j < n; ++j) {
                int id = store.readInt();
                int stock = store.readInt();
                // Same pattern as the bag items: the id is added, then every owned entry with that
                // id gets the saved stock.
                MainGame.equipManager.addToOwned(id);
                for (int k = 0; k < EquipManager.ownedItems.size(); ++k) {
                    EquipItem item = (EquipItem) EquipManager.ownedItems.elementAt(k);
                    if (item.getId() == id) {
                        item.setStock(stock);
                    }
                }
            }
        } catch (IOException e) {
        }
        store.close();
    }

    /** Reads hireGoods<name> (a returning companion's goods) into the lists of member index. */
    public final void loadActorGoods(int index, String name) {
        RecordStorage store = new RecordStorage();
        // The store name comes from the companion's name, not from a save slot; if it is missing,
        // the member's lists stay as they are.
        if (!store.open("hireGoods" + name, 1)) {
            return;
        }
        try {
            // The goods are read into this object's managers, so skillManager, goods and equipment
            // must be set before the call.
            readGoods(store, index, skillManager, goods, equipment);
        } catch (IOException e) {
        }
        store.close();
    }

    /** Writes the companion list to hireRms<slot>. */
    public final void saveHires(String slot) {
        // Background.save writes an int count followed by one UTF name per companion, which is the
        // layout loadHires reads.
        Background.save("hireRms" + slot);
    }

    /** Reads the companion list of hireRms<slot> into Background.friendNames. */
    public final void loadHires(String slot) {
        RecordStorage store = new RecordStorage();
        if (!store.open("hireRms" + slot, 1)) {
            return;
        }
        try {
            // The list is cleared only after the count has been read, so a store that fails at
            // once leaves the old list; a failure part-way leaves the names read so far.
            // friendNames is created only by the Background constructor, so a Background must
            // exist before this runs.
            int n = store.readInt();
            Background.friendNames.removeAllElements();
            for (int i = 0; i < n; ++i) {
                Background.friendNames.addElement(store.readUTF());
            }
        } catch (IOException e) {
        }
        store.close();
    }

    /** Writes the map timer, shake, message and mission text to otherRms<slot>, as LoadingScreen reads them. */
    public static void saveOtherRms(String slot) {
        RecordStorage store = new RecordStorage();
        RecordStorage.deleteStore("otherRms" + slot);
        store.open("otherRms" + slot, 6);
        try {
            // A null mission text is stored as an empty string, so after loading it comes back
            // empty rather than null.
            store.writeInt(MainGame.mapTimeLimit);
            store.writeBoolean(MainGame.mapTimerOn);
            store.writeBoolean(MainGame.mapShake);
            store.writeInt(MainGame.mapMessage);
            store.writeUTF(MainGame.missionText == null ? "" : MainGame.missionText);
        } catch (IOException e) {
        }
        store.close();
    }

    /**
     * Reads the record <name> a companion left when it parted (MainGame apartFriend).
     * Without the record the companion comes back as new from /allRole.db.
     */
    public static CombatStats loadHire(String name) {
        CombatStats actor = new CombatStats();
        RecordStorage store = new RecordStorage();
        // With no record, the name is compared with column 1 of /allRole.db for role ids 101 to
        // 105, and the first match loads that role fresh. Example: a name equal to role 103's
        // column 1 loads role 103. If none match, a blank CombatStats is returned.
        if (!store.open(name, 1)) {
            for (int id = 101; id <= 105; ++id) {
                if (name.equals(TextLookup.lookup("/allRole.db", String.valueOf(id), 1))) {
                    actor.loadUnit("/allRole.db", id);
                    break;
                }
            }
            return actor;
        }
        try {
            // Values are read by position in the order this record was written; its layout is its
            // own and not the actorRms layout.
            actor.setLevel(store.readInt());
            actor.setState(store.readInt());
            actor.setExp(store.readInt());
            actor.setHealth(store.readInt());
            actor.setEnergy(store.readInt());
            actor.setAttack(store.readInt());
            actor.setDefense(store.readInt());
            actor.setDistance(store.readInt());
            actor.setSpeed(store.readInt());
            actor.setDuration(store.readInt());
            actor.setName(store.readUTF());
            actor.setId(store.readInt());
            actor.setIconIndex(store.readInt());
            actor.setMaxHealth(store.readInt());
            actor.setMaxEnergy(store.readInt());
            actor.setPower(store.readInt());
            actor.setArmor(store.readInt());
            actor.setShield(store.readInt());
            actor.setReach(store.readInt());
            actor.setIconId(store.readInt());
            actor.setHits(store.readInt());
            actor.setCost(store.readInt());
            actor.setCritChance(store.readInt());
            actor.setRange(store.readInt());
            actor.setMisses(store.readInt());
            actor.setMinRoll(store.readInt());
            actor.setMaxRoll(store.readInt());
            actor.setCooldown(store.readInt());
            actor.setSilence(store.readInt());
            actor.setTicks(store.readInt());
        } catch (IOException e) {
        }
        // A read that fails part-way is swallowed, so the actor keeps the values read before the
        // failure and the constructor's state for the rest.
        store.close();
        return actor;
    }

    /** Writes member index's goods block. */
    private static void writeGoods(RecordStorage store, int index) throws IOException {
        // The plain id list is still written so the layout holds, but readGoods skips it and
        // rebuilds skills from the detailed list that follows.
        int[] skills = SkillManager.getAllSkillIds(index);
        store.writeInt(skills.length);
        for (int j = 0; j < skills.length; ++j) {
            store.writeInt(skills[j]);
        }
        SkillInfo[] skillInfo = SkillManager.getSkillArray(index);
        store.writeInt(skillInfo.length);
        for (int j = 0; j < skillInfo.length; ++j) {
            store.writeInt(skillInfo[j].getId());
            store.writeInt(skillInfo[j].getLevel());
            store.writeInt(skillInfo[j].getProficiency());
            store.writeInt(skillInfo[j].getCategory());
            store.writeInt(skillInfo[j].getPhysicalRate());
            store.writeInt(skillInfo[j].getPower());
            store.writeInt(skillInfo[j].getMartialRate());
        }
        int[] itemIds = ItemManager.getIds(index);
        int[] counts = ItemManager.getCounts(index);
        store.writeInt(itemIds.length);
        for (int j = 0; j < itemIds.length; ++j) {
            store.writeInt(itemIds[j]);
            store.writeInt(counts[j]);
        }
        // The second value of each pair is the worn slot, which readGoods restores on the entry it
        // has just added.
        int[] equipIds = EquipManager.getItemIds(index);
        int[] equipCounts = EquipManager.getWornSlots(index);
        store.writeInt(equipIds.length);
        for (int j = 0; j < equipIds.length; ++j) {
            store.writeInt(equipIds[j]);
            store.writeInt(equipCounts[j]);
        }
        // Per-equipment stats form a separate list after the id pairs, and readGoods matches them
        // to the added entries by position.
        EquipItem[] equipInfo = EquipManager.getItems(index);
        store.writeInt(equipInfo.length);
        for (int j = 0; j < equipInfo.length; ++j) {
            store.writeInt(equipInfo[j].getEnhancedAttack());
            store.writeInt(equipInfo[j].getAttack());
            store.writeInt(equipInfo[j].getDefense());
            store.writeInt(equipInfo[j].getMagic());
            store.writeInt(equipInfo[j].getSpeed());
            store.writeInt(equipInfo[j].getEnhancedDefense());
            store.writeInt(equipInfo[j].getLevel());
        }
    }

    /** Reads a goods block into member index's skill, item and equipment lists. */
    private static void readGoods(RecordStorage store, int index, SkillManager skillStore, ItemManager itemStore, EquipManager equipStore) throws IOException {
        int n = store.readInt();
        for (int j = 0; j < n; ++j) {
            // The first list of skill ids is read only to move past it.
            store.readInt();
        }
        n = store.readInt();
        for (int j = 0; j < n; ++j) {
            int id = store.readInt();
            skillStore.addSkill(index, id);
            // The array is fetched again after each addSkill and its last element is taken, which
            // relies on addSkill appending the new skill at the end.
            SkillInfo[] skills = SkillManager.getSkillArray(index);
            SkillInfo skill = skills[skills.length - 1];
            skill.setLevel(store.readInt());
            skill.setProficiency(store.readInt());
            skill.setCategory(store.readInt());
            skill.setPhysicalRate(store.readInt());
            skill.setPower(store.readInt());
            skill.setMartialRate(store.readInt());
        }
        n = store.readInt();
        for (int j = 0; j < n; ++j) {
            int id = store.readInt();
            int count = store.readInt();
            itemStore.addItemTo(index, id);
            // After the add, every entry of this member with the saved id gets the saved count.
            int[] ids = ItemManager.getIds(index);
            for (int k = 0; k < ids.length; ++k) {
                if (ids[k] == id) {
                    ItemManager.setCount(index, k, count);
                }
            }
        }
        // base counts the member's equipment entries before this block, so the stat records below
        // line up with the entries this block adds. Example: 2 existing entries plus 3 added give
        // indices 2, 3 and 4 for stat records 0, 1 and 2.
        int base = EquipManager.getItems(index).length;
        n = store.readInt();
        for (int j = 0; j < n; ++j) {
            int id = store.readInt();
            int worn = store.readInt();
            equipStore.addEquipToList(index, id);
            // The worn slot is set on the last entry, which is the one addEquipToList has just
            // added.
            EquipManager.setWornSlot(index, EquipManager.getItems(index).length - 1, worn);
        }
        n = store.readInt();
        EquipItem[] equips = EquipManager.getItems(index);
        for (int j = 0; j < n; ++j) {
            int rarity = store.readInt();
            int attack = store.readInt();
            int defense = store.readInt();
            int magic = store.readInt();
            int speed = store.readInt();
            int price = store.readInt();
            int level = store.readInt();
            // All seven values are read even when no entry matches, which keeps the stream
            // aligned; records beyond the added entries are dropped.
            if (base + j < equips.length) {
                EquipItem equip = equips[base + j];
                equip.setEnhancedAttack(rarity);
                equip.setAttack(attack);
                equip.setDefense(defense);
                equip.setMagic(magic);
                equip.setSpeed(speed);
                equip.setEnhancedDefense(price);
                equip.setLevel(level);
            }
        }
    }
}
