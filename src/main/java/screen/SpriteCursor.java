/*
 * Builds a chain of moving actors in which each registered cursor is linked both ways to the one
 * registered just before it, all kept in one static list. loadSprites looks up a row by the
 * cursor's name, loads the sprite and image it names from the archive and activates the actor.
 * followTo passes down the chain: each link settles its own follower first, then aims its follower
 * at the given position.
 */
package screen;

import RenroNex.DataTable;
import RenroNex.ResourceArchive;
import RenroNex.ScreenGraphics;

import game.actor.MovingActor;

import java.util.Vector;

/**
 * An actor whose sprite and image paths are read from a DataTable by its key.
 * All registered instances are kept in a static list; each newly registered
 * cursor becomes the follower of the one registered before it.
 */
public final class SpriteCursor extends MovingActor {
    private static Vector instances;
    private SpriteCursor previous;
    private String spritePath;
    private String spriteKey;
    private String imagePath;

    /**
     * Each call appends with no duplicate check; the old tail gets c as follower and c gets the
     * tail as previous, so the list is also a two-way chain.
     */
    public static void register(SpriteCursor c) {
        int size = instances.size();
        if (size > 0) {
            SpriteCursor last = (SpriteCursor) instances.elementAt(size - 1);
            last.follower = c;
            c.previous = last;
        }
        instances.addElement(c);
    }

    public static Vector getInstances() {
        return instances;
    }

    public final void followTo(int x, int y) {
        if (follower != null) {
            // This recursion runs first, so the rest of the chain is updated before this link's
            // follower moves.
            follower.followTo(follower.getPixelX(), follower.getPixelY());
            // Horizontal difference is tested before vertical, and an equal position keeps the
            // current animation.
            if (x < follower.getPixelX()) {
                follower.setAnimation(5);
            } else if (x > follower.getPixelX()) {
                follower.setAnimation(7);
            } else if (y < follower.getPixelY()) {
                follower.setAnimation(6);
            } else if (y > follower.getPixelY()) {
                follower.setAnimation(4);
            }

            follower.resetAccum();
            follower.setTarget(x, y);
            // The follower snaps to this cursor's predecessor's tile; the head of the chain has no
            // predecessor and skips this.
            if (previous != null) {
                follower.setTile(previous.getTileX(), previous.getTileY());
            }
        }

    }

    public final void loadSprites(String configPath, byte[] mapResource) {
        try {
            DataTable table;
            if ((table = DataTable.load(configPath)) != null) {
                String[] row;
                // Column 2 is the sprite path and column 3 the image path; a failed lookup throws,
                // and the catch below leaves the fields as they were.
                Integer.parseInt((row = table.lookup(spriteKey))[0]);
                spritePath = row[2];
                imagePath = row[3];
                table.clear();
            } else {
                spritePath = "/1632A.sprite";
                imagePath = "/oldWoman.png";
                // table is null here; the resulting exception is caught below
                table.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Request order fixes result order: entry 0 is image data and entry 1 sprite data, hence
        // the crossed arguments below; a null result leaves both null.
        String[] in = new String[2];
        in[0] = imagePath;
        in[1] = spritePath;
        byte[][] entries = new byte[2][];
        byte[][] loaded;
        if ((loaded = ResourceArchive.loadEntries(in)) != null) {
            entries = loaded;
        }

        loadSprite(spritePath, imagePath, entries[1], entries[0]);
        setActive(true);
    }

    public final String getName() {
        return spriteKey;
    }

    public final void setName(String name) {
        spriteKey = name;
    }

    public final void paint(ScreenGraphics g, int cameraX, int cameraY) {
        super.paint(g, cameraX, cameraY);
    }

    static {
        instances = new Vector();
    }
}
