/*
 * Base for classes that wrap an AnimatedSprite: load builds the sprite from paths or byte data and
 * starts it playing, and setDelay needs load to have run first.
 */
package app.script;

import RenroNex.AnimatedSprite;

public abstract class SpriteBase {
    protected AnimatedSprite sprite;
    
    public SpriteBase() {
    }
    
    public final void load(String spritePath, String pngPath, byte[] spriteData, byte[] pngData) {
        this.sprite = new AnimatedSprite(spritePath, pngPath, spriteData, pngData);
        this.sprite.setPlaying(true);
    }
    
    public void setDelay(int delay) {
        this.sprite.setDelay(delay);
    }
}
