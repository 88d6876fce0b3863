/*
 * Abstract base for drawable objects, holding a position, a non-negative size and an active flag.
 * The size setters reject negative values with IllegalArgumentException, and the no-argument
 * constructor starts at zero size.
 */
package RenroNex;

public abstract class Sprite {
   protected int posX;
   protected int posY;
   protected int width;
   protected int height;
   /**
    * Starts true; activate is the only place shown that changes it.
    */
   protected boolean active = true;

   public Sprite(int width, int height) {
      this.setWidth(width);
      this.setHeight(height);
   }

   public Sprite() {
      this.setWidth(0);
      this.setHeight(0);
   }

   public final int getWidth() {
      return this.width;
   }

   
   public final int getHeight() {
      return this.height;
   }
   
   public final void activate(boolean value) {
      this.active = value;
   }
   
   protected final void setWidth(int width) {
      if (width < 0) {
         throw new IllegalArgumentException();
      } else {
         this.width = width;
      }
   }

   protected final void setHeight(int height) {
      if (height < 0) {
         throw new IllegalArgumentException();
      } else {
         this.height = height;
      }
   }
}
