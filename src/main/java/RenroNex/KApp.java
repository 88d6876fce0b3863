/*
 * MIDlet entry point: the first start goes to a MapCanvas thread, and later starts show the stored
 * game screen again. initialize records the instance and display, loads the config archive entries
 * and makes a MainGame the current screen.
 */
package RenroNex;

import game.MainGame;
import game.MapCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class KApp extends MIDlet {
   private static KApp instance;
   private static Display display;
   /**
    * Null until initialize runs, so pauseApp and showScreen depend on initialize having run first.
    */
   private GameCanvas screen;
   public static int launchCount = 0;

   protected void startApp() {
      
      if (launchCount == 0) {
         (new MapCanvas(this, 0)).startThread();
         launchCount++;
                  
      } else {
         showScreen();
      }
   }
   
   protected void pauseApp() {
      screen.stopLoop();
   }
   
   protected void destroyApp(boolean unconditional) {
   }

   public static KApp getInstance() {
      return instance;
   }

   public static void exitApp() {
      instance.notifyDestroyed();
   }

   public void initialize() {
      instance = this;
      display = Display.getDisplay(this);

      try {
         ResourceArchive.loadEntries(new String[]{"/config.ini"});
         screen = new MainGame();
         display.setCurrent(screen);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public void showScreen() {
      display.setCurrent(screen);
      screen.startLoop();
   }

   public void reinitialize() {
      initialize();
   }

   public void resume() {
      showScreen();
   }
}
