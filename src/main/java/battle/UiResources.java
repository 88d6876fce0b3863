/*
 * Holds the shared UI art, frame layouts and message-position state as static fields, and draws
 * them. loadCommonPictures must run before any drawing helper that uses the images it loads.
 * loadFightPictures and releaseFightPictures bracket the fight-only images, and createFrames must
 * precede updateFrames or any drawFrame call. showMessage turns a numeric kind plus name, place
 * and count into a sentence, then hands it to drawSpacedText at messageX and messageY. Most icon
 * helpers clip to one cell of a strip image and shift the image so the cell chosen by add lands
 * inside the clip.
 */
package battle;

import game.MainGame;
import game.MapCanvas;
import ui.FrameLayout;

public final class UiResources
{ public static ProgressTimer waitTimer;
  /**
   * Five images, with index i loaded from "(i + 1).png", so index 0 is 1.png and index 4 is 5.png.
   */
  public static RenroNex.GameImage[] levelPictures;
  public static RenroNex.AnimatedSprite doubleArrowSprite;
  public static RenroNex.AnimatedSprite menuMainSprite;
  public static RenroNex.AnimatedSprite fightSprite;
  private static FrameLayout frame1;
  private static FrameLayout frame2;
  /**
   * Built from frame2 in createFrames; drawFrame3 draws this field and drawFrame4 draws frame5, so
   * the method numbers do not follow the field numbers.
   */
  private static FrameLayout frame2Copy;
  public static FrameLayout frame3;
  public static FrameLayout frame4;
  private static FrameLayout frame5;
  public static RenroNex.GameImage titlePicture;
  public static RenroNex.GameImage nameFramePicture;
  public static RenroNex.GameImage levelFramePicture;
  public static RenroNex.GameImage hpMpFramePicture;
  public static RenroNex.GameImage hpPicture;
  public static RenroNex.GameImage mpPicture;
  /**
   * Vertical strips of 13-pixel-high rows, cut out by drawTextChar1 to drawTextChar3.
   */
  private static RenroNex.GameImage textChar1;
  private static RenroNex.GameImage textChar2;
  private static RenroNex.GameImage textChar3;
  public static RenroNex.GameImage skillBackPicture;
  public static RenroNex.GameImage skillTextPicture;
  public static RenroNex.GameImage skillSelectPicture;
  public static RenroNex.GameImage skilledPicture;
  public static RenroNex.GameImage numberDigits1;
  public static RenroNex.GameImage numberDigits2;
  public static RenroNex.GameImage framePicture;
  public static RenroNex.GameImage gemPicture;
  public static RenroNex.GameImage mapWordsPicture;
  public static RenroNex.GameImage moneyPicture;
  public static RenroNex.GameImage tenPicture;
  public static RenroNex.GameImage soundOnPicture;
  public static RenroNex.GameImage soundOffPicture;
  private static RenroNex.GameImage signPicture;
  public static RenroNex.GameImage okPicture;
  public static RenroNex.GameImage cancelPicture;
  /**
   * Only set between loadFightPictures and releaseFightPictures; drawTackIcon relies on it.
   */
  private static RenroNex.GameImage tackPicture;
  public static RenroNex.GameImage movie1Picture;
  public static RenroNex.GameImage movie2Picture;
  public static RenroNex.GameImage selectFramePicture;
  private static RenroNex.GameImage equipPicture;
  public static RenroNex.GameImage blueFramePicture;
  public static RenroNex.GameImage dealPicture;
  public static RenroNex.GameImage actorNamePicture;
  public static RenroNex.GameImage barPicture1;
  public static RenroNex.GameImage barPicture2;
  private static RenroNex.GameImage yellowArrowPicture;
  public static RenroNex.GameImage fightHintPicture;
  public static RenroNex.GameImage loseBloodPicture;
  /**
   * Once true, chooseActingHero leaves actingHero as it is.
   */
  public static boolean actingHeroChosen;
  public static int actingHero;
  /**
   * Start values for messageX and messageY; showMessage kind 42 puts messageY back to
   * defaultMessageY.
   */
  public static int defaultMessageX = 18;
  
  public static int defaultMessageY = 255;
  
  public static int messageX = defaultMessageX;
  
  public static int messageY = defaultMessageY;
  
  /**
   * Pixel width after which drawSpacedText starts a new row.
   */
  public static int messageWidth = 200;
  
  /**
   * Added to the y of every showMessage line, on top of messageY and the per-kind shift.
   */
  public static int messageYOffset = 0;
  
  public static void loadCommonPictures()
  {
    okPicture = RenroNex.GameUtils.loadImage("/picture/sure.png");
    cancelPicture = RenroNex.GameUtils.loadImage("/picture/cancel.png");
    movie1Picture = RenroNex.GameUtils.loadImage("/picture/movie1.png");
    movie2Picture = RenroNex.GameUtils.loadImage("/picture/movie2.png");
    selectFramePicture = RenroNex.GameUtils.loadImage("/picture/selecFrame.png");
    levelPictures = new RenroNex.GameImage[5];
    for (int i = 0; i < 5; i++) {
      levelPictures[i] = RenroNex.GameUtils.loadImage("/picture/" + (i + 1) + ".png");
    }
    titlePicture = RenroNex.GameUtils.loadImage("/picture/biaoti.png");
    nameFramePicture = RenroNex.GameUtils.loadImage("/picture/nameFrame.png");
    levelFramePicture = RenroNex.GameUtils.loadImage("/picture/lvFrame.png");
    hpMpFramePicture = RenroNex.GameUtils.loadImage("/picture/hmFrame.png");
    hpPicture = RenroNex.GameUtils.loadImage("/picture/HP.png");
    mpPicture = RenroNex.GameUtils.loadImage("/picture/MP.png");
    textChar1 = RenroNex.GameUtils.loadImage("/picture/zi1.png");
    textChar2 = RenroNex.GameUtils.loadImage("/picture/zi2.png");
    textChar3 = RenroNex.GameUtils.loadImage("/picture/zi3.png");
    numberDigits1 = RenroNex.GameUtils.loadImage("/picture/shuzi1.png");
    numberDigits2 = RenroNex.GameUtils.loadImage("/picture/shuzi2.png");
    framePicture = RenroNex.GameUtils.loadImage("/picture/kuang.png");
    gemPicture = RenroNex.GameUtils.loadImage("/picture/baoshi.png");
    moneyPicture = RenroNex.GameUtils.loadImage("/picture/money.png");
    skillBackPicture = RenroNex.GameUtils.loadImage("/picture/skillBack.png");
    skillTextPicture = RenroNex.GameUtils.loadImage("/picture/skillZi.png");
    skillSelectPicture = RenroNex.GameUtils.loadImage("/picture/skillSelect.png");
    skilledPicture = RenroNex.GameUtils.loadImage("/picture/skilled.png");
    equipPicture = RenroNex.GameUtils.loadImage("/picture/equip.png");
    blueFramePicture = RenroNex.GameUtils.loadImage("/picture/blueKuang.png");
    dealPicture = RenroNex.GameUtils.loadImage("/picture/deal.png");
    actorNamePicture = RenroNex.GameUtils.loadImage("/picture/actorName.png");
    barPicture1 = RenroNex.GameUtils.loadImage("/picture/changtiao1.png");
    barPicture2 = RenroNex.GameUtils.loadImage("/picture/changtiao2.png");
    signPicture = RenroNex.GameUtils.loadImage("/picture/sign.png");
    soundOnPicture = RenroNex.GameUtils.loadImage("/picture/sound1.png");
    soundOffPicture = RenroNex.GameUtils.loadImage("/picture/sound2.png");
    yellowArrowPicture = RenroNex.GameUtils.loadImage("/picture/yellowArrow.png");
    loseBloodPicture = RenroNex.GameUtils.loadImage("/picture/loseBlood.png");
    doubleArrowSprite = MapCanvas.loadSpriteResource("/picture/shuangArrow.sprite", "/picture/shuangArrow.png");
    menuMainSprite = MapCanvas.loadSpriteResource("/picture/menuMain.sprite", "/picture/menuMain.png");
    // A fresh timer on every call, so its progress starts over each time the common pictures are
    // reloaded.
    waitTimer = new ProgressTimer();
    waitTimer.setRate(100);
    waitTimer.setStep(2);
  }
  
  /**
   * Loads the images used only in fights; drawTackIcon, drawTenPicture and any use of
   * fightHintPicture or fightSprite need this call first.
   */
  public static void loadFightPictures()
  {
    tackPicture = RenroNex.GameUtils.loadImage("/picture/tack.png");
    tenPicture = RenroNex.GameUtils.loadImage("/picture/10.png");
    fightHintPicture = RenroNex.GameUtils.loadImage("/picture/fightTiShi.png");
    fightSprite = MapCanvas.loadSpriteResource("/picture/fight.sprite", "/picture/fight.png");
  }
  
  /**
   * Drops the fight-only references so they can be collected once nothing else holds them; those
   * images are unusable until loadFightPictures runs again.
   */
  public static void releaseFightPictures()
  {
    tackPicture = null;
    tenPicture = null;
    fightHintPicture = null;
    fightSprite = null;
  }
  
  public static void createFrames()
  {
    frame1 = new FrameLayout();
    frame1.load("/kuang1.ini");
    
    frame2 = new FrameLayout();
    frame2.load("/kuang2.ini");
    
    // The three frames built from frame2 are constructed after frame2.load, so they start from the
    // loaded layout.
    frame2Copy = new FrameLayout(frame2);
    frame3 = new FrameLayout(frame2);
    frame4 = new FrameLayout(frame2);
    
    frame5 = new FrameLayout();
    frame5.load("/kuang3.ini");
  }
  
  /**
   * Needs createFrames first; a null frame field here throws NullPointerException.
   */
  public static void updateFrames()
  {
    frame1.update();
    frame2.update();
    frame2Copy.update();
    frame3.update();
    frame4.update();
    frame5.update();
  }
  
  /**
   * Strip of 17x15 cells laid side by side; the image is shifted left by add cells so only cell
   * add shows, e.g. add 2 draws the image at x - 34, exposing its columns 34 to 50.
   */
  public static void drawTackIcon(RenroNex.ScreenGraphics g, int x, int y, int add)
  {
    g.setClip(x, y, 17, 15);
    
    g.drawImage(tackPicture, x - add * 17, y, 20);
    
    g.resetClip();
  }
  
  /**
   * In the biWuActive mode the first actor is always used; otherwise one index is drawn from
   * randomInt with bounds 0 and actors.size() - 1.
   */
  public static void chooseActingHero()
  {
    if (!actingHeroChosen) {
      if (!MainGame.biWuActive) {
        actingHero = RenroNex.GameUtils.randomInt(0, MainGame.actors.size() - 1);
      } else {
        actingHero = 0;
      }
      actingHeroChosen = true;
    }
  }
  
  // draws the text one character per cell, starting a new row once maxWidth is passed
  private static void drawSpacedText(RenroNex.ScreenGraphics g, String s, int x, int y, int maxWidth) {
    int interval = 0;
    
    // s must not be null, since toCharArray on null throws NullPointerException.
    g.setColor(-1);
    
    char[] cs = s.toCharArray();
    // row counts columns across and interval is the y offset; both steps equal charWidth, so each
    // row is as tall as one character is wide.
    int rowStep = MainGame.charWidth;
    int colStep = MainGame.charWidth;
    int row = 0;
    
    for (int i = 0; i < cs.length; i++) {
      g.drawChar(cs[i], x + row * rowStep, y + interval, 20);
      row++;
      // The check runs after drawing, so a row holds as many characters as fit before row *
      // charWidth passes maxWidth; with charWidth 12 and maxWidth 200, row 17 gives 204 > 200, so
      // 17 characters go on each row.
      if (row * rowStep > maxWidth) {
        row = 0;
        interval += colStep;
      }
    }
  }
  
  public static void drawOkButton(RenroNex.ScreenGraphics g, int placeX, int offsetY)
  {
    g.drawImage(okPicture, 0, offsetY, 20);
  }
  
  public static void drawCancelButton(RenroNex.ScreenGraphics g, int offsetX, int offsetY) {
    g.drawImage(cancelPicture, offsetX, offsetY, 20);
  }
  
  public static void drawTitle(RenroNex.ScreenGraphics g, int offsetX, int placeX) {
    g.drawImage(titlePicture, offsetX, 2, 20);
  }
  
  public static void drawFramePicture(RenroNex.ScreenGraphics g, int offsetX, int placeX) {
    g.drawImage(framePicture, offsetX, placeX, 20);
  }
  
  public static void drawTenPicture(RenroNex.ScreenGraphics g, int offsetX, int offsetY) {
    g.drawImage(tenPicture, offsetX, offsetY, 36);
  }
  
  public static void drawFrame1(RenroNex.ScreenGraphics g, int placeX, int placeY, int width, int height) {
    frame1.draw(g, -1, -1, width, height);
  }
  
  public static void drawFrame2(RenroNex.ScreenGraphics g, int placeX, int placeY, int width, int height) {
    frame2.draw(g, placeX, placeY, width, height);
  }
  
  public static void drawFrame3(RenroNex.ScreenGraphics g, int placeX, int placeY, int width, int height) {
    frame2Copy.draw(g, placeX, placeY, width, height);
  }
  
  public static void drawFrame4(RenroNex.ScreenGraphics g, int placeX, int placeY, int width, int height) {
    frame5.draw(g, placeX, placeY, width, height);
  }
  
  /**
   * Strip of 25x13 rows stacked vertically; shifting the image up by add * 13 shows row add, e.g.
   * add 1 draws it at offsetY - 13.
   */
  public static void drawTextChar1(RenroNex.ScreenGraphics g, int offsetX, int offsetY, int add) {
    g.setClip(offsetX, offsetY, 25, 13);
    
    g.drawImage(textChar1, offsetX, offsetY - add * 13, 20);
    
    g.resetClip();
  }
  
  public static void drawTextChar2(RenroNex.ScreenGraphics g, int offsetX, int offsetY, int add) {
    g.setClip(offsetX, offsetY, 25, 13);
    
    g.drawImage(textChar2, offsetX, offsetY - add * 13, 20);
    
    g.resetClip();
  }
  
  /**
   * Same vertical stacking as drawTextChar1, but the cells of textChar3 are 37 pixels wide.
   */
  public static void drawTextChar3(RenroNex.ScreenGraphics g, int offsetX, int offsetY, int add) {
    g.setClip(offsetX, offsetY, 37, 13);
    
    g.drawImage(textChar3, offsetX, offsetY - add * 13, 20);
    
    g.resetClip();
  }
  
  /**
   * Horizontal strip of 23x19 cells; the image moves left by add * 23.
   */
  public static void drawEquipIcon(RenroNex.ScreenGraphics g, int offsetX, int offsetY, int add) {
    g.setClip(offsetX, offsetY, 23, 19);
    
    g.drawImage(equipPicture, offsetX - add * 23, offsetY, 20);
    
    g.resetClip();
  }
  
  /**
   * Drawn at the fixed x of 95 in 12x12 cells laid side by side.
   */
  public static void drawSignIcon(RenroNex.ScreenGraphics g, int offsetX, int offsetY, int add) {
    int interval = 95;
    
    g.setClip(interval, offsetY, 12, 12);
    
    g.drawImage(signPicture, interval - add * 12, offsetY, 20);
    
    g.resetClip();
  }
  
  /**
   * Vertical strip of 7x4 cells; the image moves up by add * 4.
   */
  public static void drawYellowArrow(RenroNex.ScreenGraphics g, int offsetX, int offsetY, int add) {
    g.setClip(offsetX, offsetY, 7, 4);
    
    g.drawImage(yellowArrowPicture, offsetX, offsetY - add * 4, 20);
    
    g.resetClip();
  }
  
  /**
   * Drawn at the fixed x of 152 and clipped to width by 7 pixels with no shift, so it shows only
   * the leftmost width pixels of icon, e.g. width 30 shows its first 30 columns.
   */
  public static void drawIconAt(RenroNex.ScreenGraphics g, RenroNex.GameImage icon, int offsetX, int offsetY, int width) {
    int interval = 152;
    
    g.setClip(interval, offsetY, width, 7);
    
    g.drawImage(icon, interval, offsetY, 20);
    
    g.resetClip();
  }
  
  public static void fillColorRect(RenroNex.ScreenGraphics g, int color, int offsetX, int offsetY, int width, int height) {
    g.setColor(color);
    
    g.fillRect(offsetX, offsetY, width, height);
  }
  
  /**
   * The buttons sit against the bottom corners using their own image sizes, and frame5 goes in a
   * 176x22 box at (32, 298); needs both loadCommonPictures and createFrames.
   */
  public static void drawHud(RenroNex.ScreenGraphics g)
  {
    drawOkButton(g, 0, MainGame.screenHeight - okPicture.getHeight());
    drawCancelButton(g, MainGame.screenWidth - cancelPicture.getWidth(), MainGame.screenHeight - cancelPicture.getHeight());
    drawFrame4(g, 32, 298, 176, 22);
  }
  
  /**
   * kind picks a sentence template and splices in name, place or count; not every kind uses all
   * three, and kind 74 uses place where most use name.
   */
  public static void showMessage(RenroNex.ScreenGraphics g, int kind, String name, String place, int count)
  {
    String s = null;
    int add = 0;
    // Kinds 34 and 41 give the same text; a kind with no case leaves s null.
    switch (kind) {
    case 1:
      s = name + "装备" + place;
      break;
    case 22:
      s = name + "已经被消灭";
      break;
    case 23:
      s = "逃跑成功";
      break;
    case 24:
      s = "逃跑失败";
      break;
    case 2:
      s = "转移到包裹";
      break;
    case 3:
      s = name + "卸下装备" + place;
      break;
    case 4:
      s = "此装备并没有被佩戴";
      break;
    case 5:
      s = "转移到" + name;
      break;
    case 6:
      s = name + "的装备栏已满";
      break;
    case 7:
      s = "您的等级不够";
      break;
    case 8:
      s = "此道具在战斗时不能使用";
      break;
    case 9:
      s = name + "血气加" + count;
      break;
    case 10:
      s = name + "内力加" + count;
      break;
    case 11:
      s = name + "的血气已满";
      break;
    case 12:
      s = "所有队友的血气和内力都有所增加";
      break;
    case 13:
      s = name + "的内力已满";
      break;
    case 14:
      s = "所有人员的血气和内力都已满";
      break;
    case 15:
      s = name + "的道具栏已满";
      break;
    case 16:
      s = name + "进行攻击";
      break;
    case 17:
      s = name + "进行暴击攻击";
      break;
    case 18:
      s = name + "使出技能" + place;
      break;
    case 19:
      s = name + "躲避攻击";
      // Kinds 19, 21 and 44 move their line down by one charWidth.
      add = MainGame.charWidth;
      break;
    case 20:
      s = name + "内力不足";
      break;
    case 21:
      s = name + "受到" + count + "伤害";
      add = MainGame.charWidth;
      break;
    case 25:
      s = "购买成功";
      break;
    case 26:
      s = "你的金钱不够";
      break;
    case 27:
      s = "成功卖出";
      break;
    case 28:
      s = "你的矿石不够";
      break;
    case 29:
      s = "队列中没有武器的专属角色";
      break;
    case 30:
      s = "打造成功";
      break;
    case 31:
      s = name + "没有装备武器";
      break;
    case 32:
      s = "武器不兼容该技能";
      break;
    case 33:
      s = name + "学习技能" + place;
      break;
    case 34:
      s = name + "流血" + count;
      break;
    case 35:
      s = name + "流血死亡";
      break;
    case 36:
      s = name + "已经死亡，无法战斗";
      break;
    case 37:
      s = name + "中了眩晕，一回合不能做任何行动";
      break;
    case 38:
      s = name + "中了流血，三回合持续掉血";
      break;
    case 39:
      s = name + "中了致盲，三回合内所有物攻和武攻命中率下降70%";
      break;
    case 40:
      s = name + "中了封技，三回合内不可使用技能攻击";
      break;
    case 41:
      s = name + "流血" + count;
      break;
    case 42:
      // Victory resets messageY to its default before the text is drawn.
      messageY = defaultMessageY;
      s = "敌人全部被消灭，获得战斗胜利";
      break;
    case 43:
      s = "获得金钱" + count;
      break;
    case 44:
      s = "获得经验" + count;
      add = MainGame.charWidth;
      break;
    case 45:
      s = name + "等级提升到" + count + "级";
      break;
    case 46:
      s = name + "提升一级";
      break;
    case 74:
      s = place + "已学习过该技能";
      break;
    case 47:
      s = "得到物品" + name;
      break;
    case 48:
      s = "得到矿石" + count + "个";
      break;
    case 49:
      s = name + "逃跑了";
      break;
    case 50:
      s = name + "已经死亡，不能对他使用该道具";
      break;
    case 51:
      s = name + "没有死亡，不能复活";
      break;
    case 52:
      s = name + "复活成功";
      break;
    case 53:
      s = name + "血气和内力都已满";
      break;
    case 54:
      s = name + "血气和内力有所增加";
      break;
    case 55:
      s = name + "没有流血";
      break;
    case 56:
      s = "解除" + name + "的流血";
      break;
    case 57:
      s = name + "没有被致盲";
      break;
    case 58:
      s = "解除" + name + "的致盲";
      break;
    case 59:
      s = name + "没有眩晕";
      break;
    case 60:
      s = "解除" + name + "的眩晕";
      break;
    case 61:
      s = name + "被封技";
      break;
    case 62:
      s = "解除" + name + "的封技";
      break;
    case 63:
      s = name + "无任何异常状态";
      break;
    case 64:
      s = "解除" + name + "所有异常状态";
      break;
    case 65:
      s = name + "3回合内提高物攻武攻上线20%";
      break;
    case 66:
      s = name + "还处在提高物功和武功中";
      break;
    case 67:
      s = name + "3回合内提高物防武防上线20%";
      break;
    case 68:
      s = name + "还处在提高物防和武防中";
      break;
    case 69:
      s = name + "3回合内提高回避率20%";
      break;
    case 70:
      s = name + "还处在提高回避率中";
      break;
    case 71:
      s = "此道具在非战斗时不能使用";
      break;
    case 72:
      s = "剧情道具不可以使用";
      break;
    case 73:
      s = "我方全部死亡，战斗失败";
      break;
    case 75:
      s = name + "身上没有任何道具";
      break;
    default:
      break;
    }
    // Final y is messageY + add + messageYOffset, e.g. with defaults 255 + 0 + 0 = 255, and kind
    // 21 with charWidth 12 gives 267.
    drawSpacedText(g, s, messageX, messageY + add + messageYOffset, messageWidth);
  }
  
  /**
   * Each character gets a width by height clip at x + i * width, and the strip is shifted left by
   * n cells so glyph n fills it; for "12" with width 8, both characters place the image at x - 8,
   * the first clipped at x and the second at x + 8.
   */
  public static void drawNumberString(RenroNex.ScreenGraphics g, RenroNex.GameImage image, String text, int x, int y, int width, int height) {
    char[] cs = text.toCharArray();
    for (int i = 0; i < cs.length; i++) {
      char c = cs[i];
      // cell of the glyph strip: digits 0-9, then '+' and '/', '-', '%' and ':'
      int n = 0;
      if (c == '+') {
        n = 10;
      } else if (c == '-') {
        n = 11;
      } else if (c == '0') {
        n = 0;
      } else if (c == '/') {
        n = 10;
      } else if ((c == '%') || (c == ':')) {
        n = 12;
      } else {
        // Digits map to their numeric value through the distance from '0'.
        n = c - '0';
      }
      
      g.setClip(x + i * width, y, width, height);
      
      g.drawImage(image, x + i * width - n * width, y, 20);
      
      g.resetClip();
    }
  }
  

  // draws the text line by line, breaking at '\n' or where a line would exceed maxWidth pixels
  public static void drawWrappedText(RenroNex.ScreenGraphics g, String message, int maxWidth, int x, int y)
  {
    // Each pass measures the longest prefix that fits or ends at a newline, draws it, trims it off
    // message and moves down one font height; the remainder is drawn after the loop.
    int height = MainGame.font.getHeight();
    int wordW = 0;
    
    g.setColor(-1);
    g.setColor(-1);
    int curX = x;
    
    int curY = y;
    while (true) {
      int j = 0;
      wordW = 0;
      boolean breakFor = false;
      for (j = 0; j < message.length(); j++) {
        char c = message.charAt(j);
        if (c == '\n') {
          // Moving j past the newline lets the substring below drop it from the rest of the
          // message.
          j++;
          breakFor = true;
          break;
        }
        // When the running width overflows, j points at the character that did not fit, and it
        // starts the next line; with width 30 and 12-pixel characters, 36 > 30 at j 2, so two
        // characters are drawn.
        if ((wordW += MainGame.font.charWidth(c)) > maxWidth) {
          breakFor = true;
          break;
        }
      }
      // the rest fits, or not even one character fits: it is drawn whole below
      if (!breakFor || j == 0)
        break;
      // A line ended by a newline is drawn without it; a leading newline draws an empty line.
      if (message.charAt(j - 1) == '\n') {
        g.drawString(message.substring(0, j - 1), curX, curY, 0);
      } else
        g.drawString(message.substring(0, j), curX, curY, 0);
      message = message.substring(j, message.length());
      // Lines are spaced by the font height, not by charWidth as in drawSpacedText.
      curY += height;
    }
    
    g.drawString(message, curX, curY, 0);
  }
}
