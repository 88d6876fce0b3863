package app.script;

import RenroNex.Animation;

public abstract class SpriteBase {
    protected Animation engine;
    
    public SpriteBase() {
    }
    
    public final void load(String resource, String resource2, byte[] array, byte[] array2) {
        this.engine = new Animation(resource, resource2, array, array2);
        this.engine.setLooping(true);
    }
    
    public void setDelay(int delay) {
        this.engine.setDelay(delay);
    }
}
