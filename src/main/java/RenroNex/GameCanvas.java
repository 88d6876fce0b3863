/*
 * Runs the game's frame loop on its own thread and turns raw key events into per-frame bit masks
 * for subclasses. The constructor reads key codes, screen size, frame delay and a debug flag from
 * /config.ini. startLoop spawns a thread whose run method repaints and then sleeps out the rest of
 * each frame. Each paint clears the screen to black, latches the keys pressed since the last
 * frame, and calls the subclass's onUpdate, which reads them through isKeyPressed and isKeyActive.
 * Key state, screen size and the ScreenGraphics live in static fields, so all instances share one
 * set of them.
 */
package RenroNex;

import game.MapCanvas;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏画布抽象类<br>
 * <br>
 * 功能：游戏循环、输入事件跟踪<br>
 */
public abstract class GameCanvas extends Canvas implements Runnable
{
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Target milliseconds per frame. The constructor replaces it with STD_FMS (34 when the config
     * passes its default) and copies it into frameDelay.
     */
    private static int standardFrameDelay = 1;
    /**
     * Number of configurable keys. Index i in keyCodes maps to bit 1 << (i + 1) in every mask, so
     * bit 0 is never set.
     */
    private static int keyCount = 0x13;
    private static int[] keyCodes = new int[keyCount];
    /**
     * Bits of the keys currently down. keyPressed sets them and keyReleased clears them.
     */
    private static int heldKeys;
    /**
     * Snapshot of heldKeys taken at the start of each paint and read by isKeyActive.
     */
    private static int prevKeys;
    /**
     * Keys that went down since the previous paint. The value is latched from pressedAccum so it
     * stays fixed while onUpdate runs.
     */
    private static int pressedKeys;
    /**
     * Collects newly pressed bits between frames. paint moves it into pressedKeys and clears it,
     * and clears releasedAccum and repeatedAccum at the same time.
     */
    private static int pressedAccum;
    private static int releasedAccum;
    private static int repeatedAccum;
    private static ScreenGraphics screenGraphics;
    private Thread gameThread;
    private boolean running;
    private int frameCounter;
    private int frameDelay;
    private long frameTime;
    /**
     * fpsWindowStart, fpsCounter and lastFps count frames in one-second windows. lastFps is the
     * number the debug overlay draws.
     */
    private long fpsWindowStart;
    private long lastFps;
    private long fpsCounter;
    private long accumulatedTime;
    
    /** 自定义标志 */
    protected static int customFlags;
    
    /** 调试模式 */
    private static boolean debugMode;
    
    /** 触摸脚本类型 */
    public static int touchScriptType;

    public GameCanvas()
    {
        String[] keyCfgPaths = { "/config.ini" };
        byte[][] keyCfgFiles = new byte[1][];
        // If loadEntries returns null, keyCfgFiles keeps its single null slot, and that null is
        // what ConfigFile receives.
        byte[][] tempDataFiles = ResourceArchive.loadEntries(keyCfgPaths);
        if (tempDataFiles != null) {
        	keyCfgFiles = tempDataFiles;
        }
        ConfigFile keyConfig = new ConfigFile(keyCfgPaths[0], keyCfgFiles[0]);
        // The second argument of each getInt is the default handed to ConfigFile. Digit keys
        // default to their character codes, and the direction and soft keys default to -1 through
        // -7.
        keyCodes[0] = keyConfig.getInt("KEY_0", '0');
        keyCodes[1] = keyConfig.getInt("KEY_1", '1');
        keyCodes[2] = keyConfig.getInt("KEY_2", '2');
        keyCodes[3] = keyConfig.getInt("KEY_3", '3');
        keyCodes[4] = keyConfig.getInt("KEY_4", '4');
        keyCodes[5] = keyConfig.getInt("KEY_5", '5');
        keyCodes[6] = keyConfig.getInt("KEY_6", '6');
        keyCodes[7] = keyConfig.getInt("KEY_7", '7');
        keyCodes[8] = keyConfig.getInt("KEY_8", '8');
        keyCodes[9] = keyConfig.getInt("KEY_9", '9');
        keyCodes[10] = keyConfig.getInt("KEY_STAR", '*');
        keyCodes[11] = keyConfig.getInt("KEY_POUND", '#');
        keyCodes[12] = keyConfig.getInt("KEY_UP", -1);
        keyCodes[13] = keyConfig.getInt("KEY_DOWN", -2);
        keyCodes[14] = keyConfig.getInt("KEY_LEFT", -3);
        keyCodes[15] = keyConfig.getInt("KEY_RIGHT", -4);
        keyCodes[16] = keyConfig.getInt("KEY_OK", -5);
        keyCodes[17] = keyConfig.getInt("KEY_SELECT", -6);
        keyCodes[18] = keyConfig.getInt("KEY_BACK", -7);
        screenWidth = keyConfig.getInt("WIDTH", 176);
        screenHeight = keyConfig.getInt("HEIGHT", 220);
        standardFrameDelay = keyConfig.getInt("STD_FMS", 34);
        int debugFlag = keyConfig.getInt("DEBUG", 0);
        touchScriptType = keyConfig.getInt("TOUCH_SCRIPT_TYPE", 0);
        // Only the exact value 1 turns on the debug overlay and the FPS counting in run.
        if (debugFlag == 1) {
        	debugMode = true;
        } else {
        	debugMode = false;
        }
        setFullScreenMode(true);
        frameDelay = standardFrameDelay;
        frameCounter = 0;
        // The wrapper is sized to the configured WIDTH and HEIGHT, not the device size. paint
        // re-binds it to each new Graphics.
        screenGraphics = new ScreenGraphics(screenWidth, screenHeight);
    }

    /**
     * Each pass of the game thread forces a synchronous repaint, then sleeps for whatever is left
     * of frameDelay. The loop ends when stopLoop clears running or nulls gameThread, or when a
     * later startLoop has replaced gameThread with a newer thread.
     */
    public void run()
    {
        while (running && gameThread == Thread.currentThread()) {
        	long frameStartTime;
            if (debugMode) {
                if (MapCanvas.currentTimeMillis() - fpsWindowStart < 1000L) {
                	fpsCounter += 1L;
                } else {
                    fpsWindowStart = MapCanvas.currentTimeMillis();
                    lastFps = fpsCounter;
                    fpsCounter = 0L;
                }
            }
            frameStartTime = MapCanvas.currentTimeMillis();
            repaint();
            // serviceRepaints blocks until paint has run, so frameTime covers all of onUpdate and
            // the drawing.
            serviceRepaints();
            frameCounter++;
            frameTime = (MapCanvas.currentTimeMillis() - frameStartTime);
            // Example: with frameDelay 34 and a 10 ms frame, the thread sleeps 24 ms. A frame of
            // 34 ms or longer only yields.
            if (frameTime < frameDelay) {
                try {
                    Thread.sleep(frameDelay - frameTime);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            } else {
                Thread.yield();
            }
            // Grows by the nominal frameDelay, not by the time actually spent.
            accumulatedTime += frameDelay;
        }
    }

    /**
     * Starts at most one game thread, so calls made while running do nothing. fpsWindowStart is
     * reset so that the first FPS window begins now.
     */
    public final void startLoop()
    {
        if (running == false)
        {
            running = true;
            gameThread = new Thread(this);
            long curTime = MapCanvas.currentTimeMillis();
            fpsWindowStart = curTime;
            gameThread.start();
        }
    }

    /**
     * Only signals the loop. The thread is not joined; it finishes its current frame and exits at
     * the next loop check.
     */
    public final void stopLoop()
    {
        if (running == true)
        {
            running = false;
            gameThread = null;
        }
    }

    public void shutdown()
    {
        stopLoop();
        KApp.exitApp();
    }

    public static void setCustomFlags(int flags)
    {
        customFlags = flags;
    }

    public abstract void onUpdate();

    /**
     * The per-frame step runs in this order: clear to black, set the default font, latch input,
     * run onUpdate, then draw the debug overlay over whatever onUpdate drew.
     */
    public void paint(Graphics g)
    {
        screenGraphics.setGraphics(g);
        screenGraphics.fillBackground(ScreenGraphics.BLACK);
        screenGraphics.setFont(GameUtils.getDefaultFont());
        // Latching before onUpdate makes every query in one frame see the same masks. Clearing the
        // accumulators afterwards starts collection for the next frame.
        pressedKeys = pressedAccum;
        prevKeys = heldKeys;
        pressedAccum = 0;
        releasedAccum = 0;
        repeatedAccum = 0;
        onUpdate();
        if (debugMode)
        {
            screenGraphics.resetClip();
            long totalMem = Runtime.getRuntime().totalMemory();
            long freeMem = Runtime.getRuntime().freeMemory();
            long usedMem = totalMem - freeMem;
            // Anchor 20 is Graphics.TOP | Graphics.LEFT. Memory is shown in kilobytes through
            // formatDecimal, so 1536 bytes reads 1.50k.
            g.drawString("" + lastFps, 2, 0, 20);
            screenGraphics.drawOutlinedString("Total:", 2, 14, 20, ScreenGraphics.WHITE, 0);
            String dString = GameUtils.formatDecimal(totalMem, 1024L) + 'k';
            screenGraphics.drawOutlinedString(dString, 37, 14, 20, ScreenGraphics.WHITE, 0);
            screenGraphics.drawOutlinedString("Free:", 2, 28, 20, ScreenGraphics.WHITE, 0);
            dString = GameUtils.formatDecimal(freeMem, 1024L) + 'k';
            screenGraphics.drawOutlinedString(dString, 37, 28, 20, ScreenGraphics.WHITE, 0);
            screenGraphics.drawOutlinedString("Use:", 2, 42, 20, ScreenGraphics.WHITE, 0);
            dString = GameUtils.formatDecimal(usedMem, 1024L) + 'k';
            screenGraphics.drawOutlinedString(dString, 37, 42, 20, ScreenGraphics.WHITE, 0);
        }
        // This window count runs on every paint, whether or not debug mode is on, and uses System
        // time rather than MapCanvas time.
        if (System.currentTimeMillis() - fpsWindowStart >= 1000L)
        {
            fpsWindowStart = System.currentTimeMillis();
            lastFps = fpsCounter;
            fpsCounter = 0L;
        }
        else
        {
            fpsCounter += 1L;
        }
    }

    public static ScreenGraphics getGraphics()
    {
        return screenGraphics;
    }

    /**
     * Overrides Canvas so that callers see the configured WIDTH instead of the device width.
     */
    public int getWidth()
    {
        return screenWidth;
    }

    public static int getScreenWidth()
    {
        return screenWidth;
    }

    public int getHeight()
    {
        return screenHeight;
    }

    public static int getScreenHeight()
    {
        return screenHeight;
    }

    /**
     * Sets the bit of the matching configured key, then records only bits that were not already
     * down. An unknown code changes no bits but still reaches onKeyPressed. Example: with nothing
     * held, KEY_1 sets heldKeys to 4, and (4 ^ 0) & ~0 adds 4 to pressedAccum. A repeated press
     * event for a key already held adds nothing.
     */
    public void keyPressed(int keyCode)
    {
        int prevMask = heldKeys;
        if (keyCode == keyCodes[0]) {
            heldKeys |= 2L;
        } else if (keyCode == keyCodes[1]) {
            heldKeys |= 4L;
        } else if (keyCode == keyCodes[2]) {
            heldKeys |= 8L;
        } else if (keyCode == keyCodes[3]) {
            heldKeys |= 16L;
        } else if (keyCode == keyCodes[4]) {
            heldKeys |= 32L;
        } else if (keyCode == keyCodes[5]) {
            heldKeys |= 64L;
        } else if (keyCode == keyCodes[6]) {
            heldKeys |= 128L;
        } else if (keyCode == keyCodes[7]) {
            heldKeys |= 256L;
        } else if (keyCode == keyCodes[8]) {
            heldKeys |= 512L;
        } else if (keyCode == keyCodes[9]) {
            heldKeys |= 1024L;
        } else if (keyCode == keyCodes[10]) {
            heldKeys |= 2048L;
        } else if (keyCode == keyCodes[11]) {
            heldKeys |= 4096L;
        } else if (keyCode == keyCodes[12]) {
            heldKeys |= 8192L;
        } else if (keyCode == keyCodes[13]) {
            heldKeys |= 16384L;
        } else if (keyCode == keyCodes[14]) {
            heldKeys |= 32768L;
        } else if (keyCode == keyCodes[15]) {
            heldKeys |= 65536L;
        } else if (keyCode == keyCodes[16]) {
            heldKeys |= 131072L;
        } else if (keyCode == keyCodes[17]) {
            heldKeys |= 262144L;
        } else if (keyCode == keyCodes[18]) {
            heldKeys |= 524288L;
        }
        pressedAccum |= (heldKeys ^ prevMask) & ~prevMask;
        onKeyPressed(keyCode);
    }

    /**
     * When MapCanvas.checkSecondKey returns true, the event is dropped entirely and onKeyReleased
     * is not called. Otherwise the key's bit is cleared with a mask such as -3 (every bit but bit
     * 1), and bits that were down before and are now up go into releasedAccum.
     */
    public void keyReleased(int keyCode)
    {
        if (MapCanvas.checkSecondKey()) {
        	return;
        }
        
        int prevMask = heldKeys;
        if (keyCode == keyCodes[0]) {
            heldKeys &= -3L;
        } else if (keyCode == keyCodes[1]) {
            heldKeys &= -5L;
        } else if (keyCode == keyCodes[2]) {
            heldKeys &= -9L;
        } else if (keyCode == keyCodes[3]) {
            heldKeys &= -17L;
        } else if (keyCode == keyCodes[4]) {
            heldKeys &= -33L;
        } else if (keyCode == keyCodes[5]) {
            heldKeys &= -65L;
        } else if (keyCode == keyCodes[6]) {
            heldKeys &= -129L;
        } else if (keyCode == keyCodes[7]) {
            heldKeys &= -257L;
        } else if (keyCode == keyCodes[8]) {
            heldKeys &= -513L;
        } else if (keyCode == keyCodes[9]) {
            heldKeys &= -1025L;
        } else if (keyCode == keyCodes[10]) {
            heldKeys &= -2049L;
        } else if (keyCode == keyCodes[11]) {
            heldKeys &= -4097L;
        } else if (keyCode == keyCodes[12]) {
            heldKeys &= -8193L;
        } else if (keyCode == keyCodes[13]) {
            heldKeys &= -16385L;
        } else if (keyCode == keyCodes[14]) {
            heldKeys &= -32769L;
        } else if (keyCode == keyCodes[15]) {
            heldKeys &= -65537L;
        } else if (keyCode == keyCodes[16]) {
            heldKeys &= -131073L;
        } else if (keyCode == keyCodes[17]) {
            heldKeys &= -262145L;
        } else if (keyCode == keyCodes[18]) {
            heldKeys &= -524289L;
        }
        releasedAccum |= (heldKeys ^ prevMask) & prevMask;
        onKeyReleased(keyCode);
    }

    /**
     * Records auto-repeat events using the same bit layout. No subclass hook is called and
     * heldKeys is left unchanged.
     */
    public void keyRepeated(int keyCode)
    {
        if (keyCode == keyCodes[0])
        {
            repeatedAccum |= 0x2;
        }
        else if (keyCode == keyCodes[1])
        {
            repeatedAccum |= 0x4;
        }
        else if (keyCode == keyCodes[2])
        {
            repeatedAccum |= 0x8;
        }
        else if (keyCode == keyCodes[3])
        {
            repeatedAccum |= 0x10;
        }
        else if (keyCode == keyCodes[4])
        {
            repeatedAccum |= 0x20;
        }
        else if (keyCode == keyCodes[5])
        {
            repeatedAccum |= 0x40;
        }
        else if (keyCode == keyCodes[6])
        {
            repeatedAccum |= 0x80;
        }
        else if (keyCode == keyCodes[7])
        {
            repeatedAccum |= 0x100;
        }
        else if (keyCode == keyCodes[8])
        {
            repeatedAccum |= 0x200;
        }
        else if (keyCode == keyCodes[9])
        {
            repeatedAccum |= 0x400;
        }
        else if (keyCode == keyCodes[10])
        {
            repeatedAccum |= 0x800;
        }
        else if (keyCode == keyCodes[11])
        {
            repeatedAccum |= 0x1000;
        }
        else if (keyCode == keyCodes[12])
        {
            repeatedAccum |= 0x2000;
        }
        else if (keyCode == keyCodes[13])
        {
            repeatedAccum |= 0x4000;
        }
        else if (keyCode == keyCodes[14])
        {
            repeatedAccum |= 0x8000;
        }
        else if (keyCode == keyCodes[15])
        {
            repeatedAccum |= 0x10000;
        }
        else if (keyCode == keyCodes[16])
        {
            repeatedAccum |= 0x20000;
        }
        else if (keyCode == keyCodes[17])
        {
            repeatedAccum |= 0x40000;
        }
        else if (keyCode == keyCodes[18])
        {
            repeatedAccum |= 0x80000;
        }
    }

    /**
     * Returns the configured code for indexes 0 to 18. Any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int getKeyCodeAt(int idx)
    {
        return keyCodes[idx];
    }

    public abstract void onKeyPressed(int keyCode);

    public abstract void onKeyReleased(int keyCode);

    /**
     * True if any bit of keyMask went down since the previous frame. keyMask uses the 1 << (index
     * + 1) layout, for example 0x2000 for KEY_UP.
     */
    public static boolean isKeyPressed(int keyMask)
    {
        if ((keyMask & pressedKeys) != 0) {
        	return true;
        }
        return false;
    }

    /**
     * Also true when the key was already held at the start of this frame, so it stays true on
     * every frame while the key is held.
     */
    public static boolean isKeyActive(int keyMask)
    {
        if ((keyMask & (pressedKeys | prevKeys)) != 0) {
        	return true;
        }
        return false;
    }

    public static boolean hasAnyKeyPressed()
    {
        if (pressedKeys != 0) {
        	return true;
        }
        return false;
    }
}
