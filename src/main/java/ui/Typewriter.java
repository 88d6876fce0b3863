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

    public static void setFont(GameImage gameimage)
    {
        font = gameimage;
    }

    public static void clearFont()
    {
        font = null;
    }

    public final void setDoneCallback(ScriptContext scriptvm)
    {
        doneCallback = scriptvm;
    }

    public final void setListener(IntQuadCallback intquadcallback)
    {
        listener = intquadcallback;
    }

    public final void setExitCode(int i)
    {
        exitCode = i;
    }

    public final void setPaused(boolean paused)
    {
        this.paused = paused;
    }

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
        if((loaded = ResourceArchive.loadEntries(names)) != null)
            entries = loaded;
        ConfigFile configfile = new ConfigFile(s, entries[0]);
        String s1 = configfile.getString("SELECT_SKIN", "");
        FrameLayout framelayout = null;
        try
        {
            (framelayout = new FrameLayout()).load(s1);
            FrameLayout currentSkin = skin;
            Typewriter self = this;
            skin = currentSkin;
        }
        catch(Exception exception)
        {
            Exception exception1 = exception;
            exception.printStackTrace();
        }
        upX = configfile.getInt("UP_X", 0);
        upY = configfile.getInt("UP_Y", 0);
        middleX = configfile.getInt("MIDDLE_X", 0);
        middleY = configfile.getInt("MIDDLE_Y", 0);
        downX = configfile.getInt("DOWN_X", 0);
        downY = configfile.getInt("DOWN_Y", 0);
        width = configfile.getInt("WIDTH", 0);
        configfile.getInt("HEIGHT", 0);
        wordsColor = configfile.getInt("WORDS_COLOR", 0);
        int i = wordsColor;
        Typewriter self1 = this;
        currentColor = i;
        beginX = configfile.getInt("WORDS_BEGIN_X", 0);
        scrollY = configfile.getInt("WORDS_BEGIN_Y", 0);
        resetY = scrollY;
        charWidth = configfile.getInt("WORDS_WIDTH", 0);
        lineHeight = configfile.getInt("WORDS_WIDTH", 0);
        maxLength = configfile.getInt("WORDS_SHOW_MAX_LENGTH", 0);
        maxLines = configfile.getInt("WORDS_SHOW_MAX_LINE", 0);
        xSpeed = configfile.getInt("X_SPEED", 100);
        ySpeed = configfile.getInt("Y_SPEED", 100);
        String waitNames[] = new String[2];
        waitNames[0] = configfile.getString("WAIT_SPRITE", "");
        waitNames[1] = configfile.getString("WAIT_PNG", "");
        String s2 = waitNames[0];
        String s3 = waitNames[1];
        byte waitData[][] = new byte[2][];
        byte waitLoaded[][];
        if((waitLoaded = ResourceArchive.loadEntries(waitNames)) != null)
            waitData = waitLoaded;
        byte spriteData[] = waitData[0];
        byte pngData[] = waitData[1];
        byte spriteBytes[] = spriteData;
        String pngName = s3;
        String spriteName = s2;
        Typewriter self2 = this;
        waitAnim = new AnimatedSprite(spriteName, pngName, spriteBytes, pngData);
        configfile.getInt("WAIT_BEGIN_X", 0);
        configfile.getInt("WAIT_BEGIN_Y", 0);
        selectX = configfile.getInt("SELECT_BEGIN_X", 0);
        selectY = configfile.getInt("SELECT_BEGIN_Y", 0);
        selectList = new TextBox();
        selectList.setSpacing(configfile.getInt("SELECT_WIDTH", 0));
        selectList.setLineHeight(configfile.getInt("SELECT_HEIGHT", 0));
        selectList.setColor(wordsColor);
        selectList.setSkin(framelayout);
    }

    public final void setCodec(GameData gamedata)
    {
        codec = gamedata;
    }

    public final void setText(String s)
    {
        text = s;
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
            Typewriter typewriter = this;
            Typewriter typewriter1 = this;
            typewriter.elapsed += xSpeed;
            typewriter1.visibleCount = Math.min(typewriter1.elapsed / 100, typewriter1.chars.length);
            break;

        case 2: // '\002'
            Typewriter typewriter2 = this;
            if(GameCanvas.hasAnyKeyPressed())
            {
                Typewriter typewriter3 = typewriter2;
                typewriter2.state = 3;
                typewriter3.scrollAccum = 0;
                typewriter3.scrollTarget = typewriter3.scrollY - typewriter3.lineHeight;
            }
            typewriter2.waitAnim.update();
            break;

        case 3: // '\003'
            Typewriter typewriter4 = this;
            typewriter4.scrollAccum += ySpeed;
            if(typewriter4.scrollAccum > 100)
            {
                if(typewriter4.scrollY > typewriter4.scrollTarget)
                {
                    typewriter4.scrollY = Math.max(typewriter4.scrollTarget, typewriter4.scrollY - typewriter4.scrollAccum / 100);
                    break;
                }
                typewriter4.scrollAccum = 0;
                Typewriter typewriter5 = typewriter4;
                typewriter4.state = 1;
            }
            break;

        case 4: // '\004'
            Typewriter typewriter6 = this;
            if(GameCanvas.hasAnyKeyPressed())
            {
                typewriter6.elapsed = 0;
                typewriter6.visibleCount = 0;
                typewriter6.selectList.clear();
                typewriter6.lineNo = 0;
                typewriter6.hasOptions = false;
                typewriter6.paused = true;
                typewriter6.scrollY = typewriter6.resetY;
                typewriter6.maxLineNo = 0;
                typewriter6.listener.accept(typewriter6.exitCode, 0, 1, 0);
                if(typewriter6.doneCallback != null)
                    typewriter6.doneCallback.setRunning(true);
            }
            break;

        case 5: // '\005'
            Typewriter typewriter7 = this;
            if(selectList.isFinished())
            {
                typewriter7.elapsed = 0;
                typewriter7.visibleCount = 0;
                typewriter7.selectList.clear();
                typewriter7.lineNo = 0;
                typewriter7.hasOptions = false;
                typewriter7.paused = true;
                typewriter7.scrollY = typewriter7.resetY;
                typewriter7.maxLineNo = 0;
                if(typewriter7.doneCallback != null)
                    typewriter7.doneCallback.setRunning(true);
                typewriter7.listener.accept(typewriter7.exitCode, typewriter7.selectList.getSelected(), 1, 0);
            }
            break;
        }
    }

    public final void paint(ScreenGraphics screengraphics)
    {
        if(paused)
            return;
        if(font != null)
            screengraphics.drawImage(font, boxX, boxY - font.getHeight(), 0);
        UiResources.setClipRegion(screengraphics, 0xff371104, boxX, boxY, MainGame.screenWidth, 71);
        UiResources.drawFrame2(screengraphics, boxX, boxY, MainGame.screenWidth, 71);
        if(state == 5)
        {
            screengraphics.resetClip();
            selectList.paint(screengraphics);
        }
        screengraphics.setClip(boxX, boxY + 5, width, lineHeight * maxLines);
        ScreenGraphics screengraphics1 = screengraphics;
        Typewriter typewriter = this;
        screengraphics1.setColor(typewriter.currentColor);
        typewriter.cursorX = typewriter.beginX + typewriter.boxX;
        typewriter.cursorY = typewriter.scrollY + typewriter.boxY;
        typewriter.columnCount = 0;
        typewriter.lineNo = 0;
        label0:
        for(int i = 0; i < typewriter.visibleCount; i++)
        {
            // control chars 1-4 carry a numeric argument closed by ']'
            switch(typewriter.chars[i])
            {
            case 5: // '\005'
                if(typewriter.columnCount != 0)
                {
                    typewriter.columnCount = 100;
                    typewriter.cursorX = typewriter.beginX + typewriter.boxX;
                }
                break;

            case 1: // '\001'
                int j;
                if((j = typewriter.text.indexOf(93, i)) == -1)
                    break label0;
                String s = typewriter.text.substring(i + 2, j);
                char nameChars[] = (s = GameData.getString(Integer.parseInt(s.trim()))).toCharArray();
                for(int k = 0; k < nameChars.length; k++)
                {
                    if(k + i == typewriter.visibleCount - 1)
                        break label0;
                    if(k == nameChars.length - 1)
                        i = j;
                    ScreenGraphics screengraphics2 = screengraphics1;
                    char c = nameChars[k];
                    screengraphics2.drawChar(c, typewriter.cursorX, typewriter.cursorY, 20);
                    typewriter.cursorX += typewriter.charWidth;
                    typewriter.columnCount++;
                    if(typewriter.columnCount * typewriter.charWidth >= typewriter.maxLength)
                    {
                        typewriter.cursorY += typewriter.lineHeight;
                        typewriter.columnCount = 0;
                        typewriter.cursorX = typewriter.beginX + typewriter.boxX;
                        typewriter.lineNo++;
                        if(typewriter.lineNo > typewriter.maxLineNo)
                        {
                            if(typewriter.lineNo >= typewriter.maxLines)
                                typewriter.state = 2;
                            typewriter.maxLineNo = typewriter.lineNo;
                        }
                    }
                }
                break;

            case 2: // '\002'
                int i1;
                if((i1 = typewriter.text.indexOf(93, i)) == -1)
                    break label0;
                String s1 = typewriter.text.substring(i + 2, i1);
                char digitChars[] = (new StringBuffer()).append("").append(GameData.getInt(Integer.parseInt(s1.trim()))).toString().toCharArray();
                for(int l = 0; l < digitChars.length; l++)
                {
                    if(l + i == typewriter.visibleCount - 1)
                        break label0;
                    if(l == digitChars.length - 1)
                        i = i1;
                    ScreenGraphics screengraphics3 = screengraphics1;
                    char c1 = digitChars[l];
                    screengraphics3.drawChar(c1, typewriter.cursorX, typewriter.cursorY, 20);
                    typewriter.cursorX += typewriter.charWidth;
                    typewriter.columnCount++;
                    if(typewriter.columnCount * typewriter.charWidth >= typewriter.maxLength)
                    {
                        typewriter.cursorY += typewriter.lineHeight;
                        typewriter.columnCount = 0;
                        typewriter.cursorX = typewriter.beginX + typewriter.boxX;
                        typewriter.lineNo++;
                        if(typewriter.lineNo > typewriter.maxLineNo)
                        {
                            if(typewriter.lineNo >= typewriter.maxLines)
                                typewriter.state = 2;
                            typewriter.maxLineNo = typewriter.lineNo;
                        }
                    }
                }
                break;

            case 3: // '\003'
                int j1;
                if((j1 = typewriter.text.indexOf(93, i)) == -1)
                    break label0;
                String s2 = typewriter.text.substring(i + 2, j1);
                char roleChars[] = (s2 = GameData.getRole(Integer.parseInt(s2.trim()))).toCharArray();
                for(int k1 = 0; k1 < roleChars.length; k1++)
                {
                    if(k1 + i == typewriter.visibleCount - 1)
                        break label0;
                    if(k1 == roleChars.length - 1)
                        i = j1;
                    ScreenGraphics screengraphics4 = screengraphics1;
                    char c2 = roleChars[k1];
                    screengraphics4.drawChar(c2, typewriter.cursorX, typewriter.cursorY, 20);
                    typewriter.cursorX += typewriter.charWidth;
                    typewriter.columnCount++;
                    if(typewriter.columnCount * typewriter.charWidth >= typewriter.maxLength)
                    {
                        typewriter.cursorY += typewriter.lineHeight;
                        typewriter.columnCount = 0;
                        typewriter.cursorX = typewriter.beginX + typewriter.boxX;
                        typewriter.lineNo++;
                        if(typewriter.lineNo > typewriter.maxLineNo)
                        {
                            if(typewriter.lineNo >= typewriter.maxLines)
                                typewriter.state = 2;
                            typewriter.maxLineNo = typewriter.lineNo;
                        }
                    }
                }
                break;

            case 4: // '\004'
                int l1;
                if((l1 = typewriter.text.indexOf(93, i)) == -1)
                    break label0;
                String s3 = typewriter.text.substring(i + 2, l1);
                int colorId = Integer.parseInt(s3.trim());
                if(i == typewriter.visibleCount - 1)
                    typewriter.elapsed += (l1 - i + 1) * 100;
                i = l1;
                if(colorId == -1)
                    screengraphics1.setColor(typewriter.currentColor);
                else
                    screengraphics1.setColor(GameData.getColor(colorId));
                break;

            default:
                screengraphics1.drawChar(typewriter.chars[i], typewriter.cursorX, typewriter.cursorY, 20);
                typewriter.cursorX += typewriter.charWidth;
                typewriter.columnCount++;
                break;
            }
            if(i == typewriter.chars.length - 1)
            {
                if(typewriter.hasOptions)
                {
                    Typewriter typewriter4 = typewriter;
                    typewriter.state = 5;
                    typewriter4.selectList.attach();
                } else
                {
                    Typewriter typewriter5 = typewriter;
                    Widget.root = null;
                    typewriter5.hasOptions = false;
                    typewriter5.state = 4;
                }
            } else
            if(typewriter.columnCount * typewriter.charWidth >= typewriter.maxLength)
            {
                typewriter.cursorY += typewriter.lineHeight;
                typewriter.columnCount = 0;
                typewriter.cursorX = typewriter.beginX + typewriter.boxX;
                typewriter.lineNo++;
                if(typewriter.lineNo > typewriter.maxLineNo)
                {
                    if(typewriter.lineNo >= typewriter.maxLines)
                    {
                        Typewriter typewriter6 = typewriter;
                        typewriter.state = 2;
                    }
                    typewriter.maxLineNo = typewriter.lineNo;
                }
            }
        }

    }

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
    private static GameImage font = null;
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
