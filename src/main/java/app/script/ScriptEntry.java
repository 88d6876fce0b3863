package app.script;

import script.CommandHandler;
import script.ScriptContext;

public final class ScriptEntry implements CommandHandler
{
    private String name;
    private int value;
    private int extra;
    public ScriptContext handler;
    
    public final void setName(final String name) {
        this.name = name;
    }
    
    public final String getName() {
        return this.name;
    }
    
    public final void setTile(final int value, final int extra) {
        this.value = value;
        this.extra = extra;
    }
    
    public final int getTileX() {
        return this.value;
    }
    
    public final void handle(final ScriptContext handler, final String s) {
    }
    
    public final int getTileY() {
        return this.extra;
    }
}
