package game;

import RenroNex.RecordStorage;

import java.io.IOException;
import java.util.Vector;

/**
 * The companions (friends/hires) list: the names of everyone who has joined the
 * party in this game, the hero first. joinFriend tells a first join (new hero
 * from /allRole.db) from a returning companion (restored from its record) by it.
 */
public final class Background {

    /** Names of the companions who have joined, in joining order. */
    public static Vector friendNames;

    public Background() {
        friendNames = new Vector();
    }

    /** Writes the companion list to the record store "friend". */
    public static void save() {
        save("friend");
    }

    /** Writes the companion list to the named record store. */
    static void save(String name) {
        RecordStorage store = new RecordStorage();
        RecordStorage.deleteStore(name);
        if (!store.open(name, 6)) {
            return;
        }
        try {
            store.writeInt(friendNames.size());
            for (int i = 0; i < friendNames.size(); ++i) {
                store.writeUTF((String) friendNames.elementAt(i));
            }
        } catch (IOException e) {
        }
        store.close();
    }
}
