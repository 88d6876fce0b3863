package app.script;

import RenroNex.AnimatedSprite;

public abstract class SpriteBase {
    protected AnimatedSprite engine;
    
    public SpriteBase() {
    }
    
    public final void load(String resource, String resource2, byte[] array, byte[] array2) {
        this.engine = new AnimatedSprite(resource, resource2, array, array2);
        this.engine.setPlaying(true);
    }
    
    public void setDelay(int delay) {
        this.engine.setDelay(delay);
    }
}
