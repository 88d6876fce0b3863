/*
 * Runs a dialogue box that reveals text one character at a time, pages it upward when the box
 * fills, then either waits for a key or hands off to an option list before reporting back.
 * loadConfig must run first: it reads layout, speeds and the wait sprite from a config entry and
 * builds the option TextBox. update and paint share the state field and both advance it. update
 * moves through typing (1), waiting for a key (2), scrolling (3), closing (4) and closing after a
 * choice (5). Only paint detects a full page or the end of the text, so both must be called each
 * frame. On close it resets itself, pauses, calls the listener with exitCode and resumes the
 * doneCallback script.
 */
package ui;

import RenroNex.ConfigFile;
import RenroNex.GameCanvas;
import RenroNex.GameImage;
import RenroNex.IntQuadCallback;
import RenroNex.AnimatedSprite;
import RenroNex.ResourceArchive;
import RenroNex.ScreenGraphics;
import app.script.GameData;
import app.script.TextBox;
import battle.UiResources;
import game.MainGame;
import script.ScriptContext;

public final class Typewriter
{

    /**
     * The portrait is static, so every Typewriter shares it, and it is drawn above the box until
     * cleared.
     */
    public static void setPortrait(GameImage gameimage)
    {
        portrait = gameimage;
    }

    public static void clearPortrait()
    {
        portrait = null;
    }

    public final void setDoneCallback(ScriptContext script)
    {
        doneCallback = script;
    }

    public final void setListener(IntQuadCallback intquadcallback)
    {
        listener = intquadcallback;
    }

    public final void setExitCode(int i)
    {
        exitCode = i;
    }

    /**
     * Closing sets paused back to true, so setPaused(false) and start are needed before the next
     * text shows.
     */
    public final void setPaused(boolean paused)
    {
        this.paused = paused;
    }

    /**
     * Needs loadConfig first, since selectList is created there. The options appear once paint
     * reaches the last char.
     */
    public final void showOptions(String s)
    {
        selectList.setText(s);
        hasOptions = true;
    }

    public final void loadConfig(String s)
    {
        String names[] = new String[1];
        names[0] = s;
        byte entries[][] = new byte[1][];
        byte loaded[][];
        // If the archive returns nothing, entries keeps its single null slot and ConfigFile is
        // built from that.
        if((loaded = ResourceArchive.loadEntries(names)) != null)
            entries = loaded;
        ConfigFile configfile = new ConfigFile(s, entries[0]);
        String s1 = configfile.getString("SELECT_SKIN", "");
        FrameLayout framelayout = null;
        try
        {
            (framelayout = new FrameLayout()).load(s1);
            FrameLayout currentSkin = skin;
            skin = currentSkin;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        // Missing keys default to 0, except the two speeds, which default to 100: one char, or one
        // scroll unit, per update.
        upX = configfile.getInt("UP_X", 0);
        upY = configfile.getInt("UP_Y", 0);
        middleX = configfile.getInt("MIDDLE_X", 0);
        middleY = configfile.getInt("MIDDLE_Y", 0);
        downX = configfile.getInt("DOWN_X", 0);
        downY = configfile.getInt("DOWN_Y", 0);
        width = configfile.getInt("WIDTH", 0);
        configfile.getInt("HEIGHT", 0);
        wordsColor = configfile.getInt("WORDS_COLOR", 0);
        currentColor = wordsColor;
        beginX = configfile.getInt("WORDS_BEGIN_X", 0);
        scrollY = configfile.getInt("WORDS_BEGIN_Y", 0);
        // resetY keeps the first-line offset so that closing can undo all scrolling.
        resetY = scrollY;
        charWidth = configfile.getInt("WORDS_WIDTH", 0);
        lineHeight = configfile.getInt("WORDS_WIDTH", 0);
        maxLength = configfile.getInt("WORDS_SHOW_MAX_LENGTH", 0);
        maxLines = configfile.getInt("WORDS_SHOW_MAX_LINE", 0);
        // xSpeed and ySpeed are static, so the last loadConfig sets the speed for every
        // Typewriter.
        xSpeed = configfile.getInt("X_SPEED", 100);
        ySpeed = configfile.getInt("Y_SPEED", 100);
        String waitNames[] = new String[2];
        waitNames[0] = configfile.getString("WAIT_SPRITE", "");
        waitNames[1] = configfile.getString("WAIT_PNG", "");
        byte waitData[][] = new byte[2][];
        byte waitLoaded[][];
        if((waitLoaded = ResourceArchive.loadEntries(waitNames)) != null)
            waitData = waitLoaded;
        waitAnim = new AnimatedSprite(waitNames[0], waitNames[1], waitData[0], waitData[1]);
        configfile.getInt("WAIT_BEGIN_X", 0);
        configfile.getInt("WAIT_BEGIN_Y", 0);
        selectX = configfile.getInt("SELECT_BEGIN_X", 0);
        selectY = configfile.getInt("SELECT_BEGIN_Y", 0);
        selectList = new TextBox();
        selectList.setSpacing(configfile.getInt("SELECT_WIDTH", 0));
        selectList.setLineHeight(configfile.getInt("SELECT_HEIGHT", 0));
        selectList.setColor(wordsColor);
        // The list gets the layout built from SELECT_SKIN. If load throws, the instance created
        // before it is still passed on, and the value stays null only when construction itself
        // failed.
        selectList.setSkin(framelayout);
    }

    public final void setCodec(GameData gamedata)
    {
        codec = gamedata;
    }

    public final void setText(String s)
    {
        text = s;
        // chars matches text index for index, so paint can run text.indexOf and substring on
        // positions found in chars.
        chars = s.toCharArray();
    }

    public final void start()
    {
        state = 1;
    }

    public final void update()
    {
        if(paused)
            return;
        switch(state)
        {
        case 1: // '\001'
            // elapsed counts hundredths of a char. At xSpeed 50 a new char appears every second
            // update, and at 200 two appear per update. The count stops at the text length.
            elapsed += xSpeed;
            visibleCount = Math.min(elapsed / 100, chars.length);
            break;

        case 2: // '\002'
            // paint enters this state when a new line would fall below the last visible one. The
            // target moves the text up by exactly one line.
            if(GameCanvas.hasAnyKeyPressed())
            {
                state = 3;
                scrollAccum = 0;
                scrollTarget = scrollY - lineHeight;
            }
            waitAnim.update();
            break;

        case 3: // '\003'
            // The accumulator is not cleared while moving, so each step of accum/100 pixels grows.
            // At ySpeed 100 the text moves 0, then 2, then 3, then 4 pixels, clamped at the
            // target.
            scrollAccum += ySpeed;
            if(scrollAccum > 100)
            {
                if(scrollY > scrollTarget)
                {
                    scrollY = Math.max(scrollTarget, scrollY - scrollAccum / 100);
                    break;
                }
                // The target is reached, so typing resumes where visibleCount stopped.
                scrollAccum = 0;
                state = 1;
            }
            break;

        case 4: // '\004'
            if(GameCanvas.hasAnyKeyPressed())
            {
                // Resets paging and reveal so the same object can take the next text. state stays
                // 4 until start sets it to 1.
                elapsed = 0;
                visibleCount = 0;
                selectList.clear();
                lineNo = 0;
                hasOptions = false;
                paused = true;
                scrollY = resetY;
                maxLineNo = 0;
                // The listener must be set by now. It gets exitCode with choice 0.
                listener.accept(exitCode, 0, 1, 0);
                if(doneCallback != null)
                    doneCallback.setRunning(true);
            }
            break;

        case 5: // '\005'
            // The chosen index is reported after the script is resumed, the reverse of the order
            // in state 4.
            if(selectList.isFinished())
            {
                elapsed = 0;
                visibleCount = 0;
                selectList.clear();
                lineNo = 0;
                hasOptions = false;
                paused = true;
                scrollY = resetY;
                maxLineNo = 0;
                if(doneCallback != null)
                    doneCallback.setRunning(true);
                listener.accept(exitCode, selectList.getSelected(), 1, 0);
            }
            break;
        }
    }

    public final void paint(ScreenGraphics screengraphics)
    {
        if(paused)
            return;
        if(portrait != null)
            screengraphics.drawImage(portrait, boxX, boxY - portrait.getHeight(), 0);
        // The box is 71 pixels high and as wide as the screen, and the portrait sits directly on
        // top of it.
        UiResources.fillColorRect(screengraphics, 0xff371104, boxX, boxY, MainGame.screenWidth, 71);
        UiResources.drawFrame2(screengraphics, boxX, boxY, MainGame.screenWidth, 71);
        if(state == 5)
        {
            // The list is drawn before the text clip is set, so that clip does not cut it off.
            screengraphics.resetClip();
            selectList.paint(screengraphics);
        }
        // Only maxLines lines show; text scrolled above them or written below them is clipped
        // away.
        screengraphics.setClip(boxX, boxY + 5, width, lineHeight * maxLines);
        screengraphics.setColor(currentColor);
        // Layout is redone from the first char every frame. lineNo restarts at 0 while maxLineNo
        // remembers the lowest line already reached.
        cursorX = beginX + boxX;
        cursorY = scrollY + boxY;
        columnCount = 0;
        lineNo = 0;
        label0:
        for(int i = 0; i < visibleCount; i++)
        {
            // control chars 1-4 carry a numeric argument closed by ']'
            switch(chars[i])
            {
            // A line break. Forcing columnCount to 100 makes the wrap check below fire, as long as
            // maxLength is at most 100 char widths. At the start of a line it does nothing, so no
            // empty line is made.
            case 5: // '\005'
                if(columnCount != 0)
                {
                    columnCount = 100;
                    cursorX = beginX + boxX;
                }
                break;

            // Codes 1 to 4 take the form: code, one skipped char, a number, then ']'. With no ']'
            // after the code, drawing stops here.
            case 1: // '\001'
                int j;
                if((j = text.indexOf(93, i)) == -1)
                    break label0;
                String s = text.substring(i + 2, j);
                // Inserts the string GameData holds for that number.
                char nameChars[] = (s = GameData.getString(Integer.parseInt(s.trim()))).toCharArray();
                for(int k = 0; k < nameChars.length; k++)
                {
                    // Inserted text is revealed against the raw positions after the code. With the
                    // code at i = 10 and visibleCount 13, only the first two inserted chars are
                    // drawn.
                    if(k + i == visibleCount - 1)
                        break label0;
                    // On the last inserted char, i jumps to the ']' so the outer loop carries on
                    // after the code.
                    if(k == nameChars.length - 1)
                        i = j;
                    screengraphics.drawChar(nameChars[k], cursorX, cursorY, 20);
                    cursorX += charWidth;
                    columnCount++;
                    // Inserted text wraps on its own, with the same page check as ordinary chars.
                    if(columnCount * charWidth >= maxLength)
                    {
                        cursorY += lineHeight;
                        columnCount = 0;
                        cursorX = beginX + boxX;
                        lineNo++;
                        if(lineNo > maxLineNo)
                        {
                            if(lineNo >= maxLines)
                                state = 2;
                            maxLineNo = lineNo;
                        }
                    }
                }
                break;

            case 2: // '\002'
                int i1;
                if((i1 = text.indexOf(93, i)) == -1)
                    break label0;
                String s1 = text.substring(i + 2, i1);
                // Same as code 1, but inserts the decimal digits of a GameData int.
                char digitChars[] = (new StringBuffer()).append("").append(GameData.getInt(Integer.parseInt(s1.trim()))).toString().toCharArray();
                for(int l = 0; l < digitChars.length; l++)
                {
                    if(l + i == visibleCount - 1)
                        break label0;
                    if(l == digitChars.length - 1)
                        i = i1;
                    screengraphics.drawChar(digitChars[l], cursorX, cursorY, 20);
                    cursorX += charWidth;
                    columnCount++;
                    if(columnCount * charWidth >= maxLength)
                    {
                        cursorY += lineHeight;
                        columnCount = 0;
                        cursorX = beginX + boxX;
                        lineNo++;
                        if(lineNo > maxLineNo)
                        {
                            if(lineNo >= maxLines)
                                state = 2;
                            maxLineNo = lineNo;
                        }
                    }
                }
                break;

            case 3: // '\003'
                int j1;
                if((j1 = text.indexOf(93, i)) == -1)
                    break label0;
                String s2 = text.substring(i + 2, j1);
                // Same as code 1, but inserts the text from GameData.getRole.
                char roleChars[] = (s2 = GameData.getRole(Integer.parseInt(s2.trim()))).toCharArray();
                for(int k1 = 0; k1 < roleChars.length; k1++)
                {
                    if(k1 + i == visibleCount - 1)
                        break label0;
                    if(k1 == roleChars.length - 1)
                        i = j1;
                    screengraphics.drawChar(roleChars[k1], cursorX, cursorY, 20);
                    cursorX += charWidth;
                    columnCount++;
                    if(columnCount * charWidth >= maxLength)
                    {
                        cursorY += lineHeight;
                        columnCount = 0;
                        cursorX = beginX + boxX;
                        lineNo++;
                        if(lineNo > maxLineNo)
                        {
                            if(lineNo >= maxLines)
                                state = 2;
                            maxLineNo = lineNo;
                        }
                    }
                }
                break;

            case 4: // '\004'
                int l1;
                if((l1 = text.indexOf(93, i)) == -1)
                    break label0;
                String s3 = text.substring(i + 2, l1);
                int colorId = Integer.parseInt(s3.trim());
                // A colour code draws nothing, so when the reveal has just reached it, elapsed
                // jumps past all of it. For example, a code five chars long adds 500 and the next
                // update reveals it in one go.
                if(i == visibleCount - 1)
                    elapsed += (l1 - i + 1) * 100;
                i = l1;
                // -1 goes back to the configured words colour.
                if(colorId == -1)
                    screengraphics.setColor(currentColor);
                else
                    screengraphics.setColor(GameData.getColor(colorId));
                break;

            default:
                screengraphics.drawChar(chars[i], cursorX, cursorY, 20);
                cursorX += charWidth;
                columnCount++;
                break;
            }
            // Reaching the last char ends the text. With options, state becomes 5; otherwise
            // Widget.root is cleared, which stops key dispatch to widgets, and a key press then
            // closes the box.
            if(i == chars.length - 1)
            {
                if(hasOptions)
                {
                    state = 5;
                    selectList.attach();
                } else
                {
                    Widget.root = null;
                    hasOptions = false;
                    state = 4;
                }
            } else
            if(columnCount * charWidth >= maxLength)
            {
                cursorY += lineHeight;
                columnCount = 0;
                cursorX = beginX + boxX;
                lineNo++;
                // Only a line not reached before can stop typing, so repainting the same text does
                // not keep re-entering state 2.
                if(lineNo > maxLineNo)
                {
                    if(lineNo >= maxLines)
                    {
                        state = 2;
                    }
                    maxLineNo = lineNo;
                }
            }
        }

    }

    /**
     * 1 puts the box at the UP position, 2 at MIDDLE and any other value at DOWN; the option list
     * follows at its SELECT offset. Needs loadConfig first.
     */
    public final void setSelectPosition(int i)
    {
        switch(i)
        {
        case 1: // '\001'
            boxX = upX;
            boxY = upY;
            break;

        case 2: // '\002'
            boxX = middleX;
            boxY = middleY;
            break;

        default:
            boxX = downX;
            boxY = downY;
            break;
        }
        selectList.setPosition(selectX + boxX, selectY + boxY);
    }

    private int boxX;
    private int boxY;
    private int width;
    private FrameLayout skin;
    private String text;
    private char chars[];
    /**
     * This counts raw entries of chars, code chars included, that paint may walk.
     */
    private int visibleCount;
    private int charWidth;
    private int lineHeight;
    private int wordsColor;
    private int currentColor;
    private static int xSpeed = 0;
    private static int ySpeed = 0;
    private int elapsed;
    private int maxLength;
    private int maxLines;
    private int cursorX;
    private int cursorY;
    private int lineNo;
    private int maxLineNo;
    private int columnCount;
    private int beginX;
    /**
     * This is the offset of the first text line inside the box, lowered by lineHeight at each page
     * turn.
     */
    private int scrollY;
    private int resetY;
    private int upX;
    private int upY;
    private int middleX;
    private int middleY;
    private int downX;
    private int downY;
    private GameData codec;
    private int scrollAccum;
    private int scrollTarget;
    private int state;
    private static GameImage portrait = null;
    private AnimatedSprite waitAnim;
    private TextBox selectList;
    private int selectX;
    private int selectY;
    private boolean hasOptions;
    private boolean paused;
    private int exitCode;
    private IntQuadCallback listener;
    private ScriptContext doneCallback;

}
