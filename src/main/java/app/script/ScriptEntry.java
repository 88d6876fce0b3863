/*
 * Carries a script's name and its tile position, set and read through plain accessors. It
 * implements CommandHandler, but its handle method ignores every command, so no script command
 * changes this object.
 */
package app.script;

import script.CommandHandler;
import script.ScriptContext;

public final class ScriptEntry implements CommandHandler
{
    private String name;
    private int tileX;
    private int tileY;
    public ScriptContext context;
    
    public final void setName(final String name) {
        this.name = name;
    }
    
    public final String getName() {
        return this.name;
    }
    
    public final void setTile(final int tileX, final int tileY) {
        this.tileX = tileX;
        this.tileY = tileY;
    }
    
    public final int getTileX() {
        return this.tileX;
    }
    
    public final void handle(final ScriptContext context, final String command) {
    }
    
    public final int getTileY() {
        return this.tileY;
    }
}
