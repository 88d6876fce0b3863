/*
 * Runs the transition screen shown between game states. In modes 0 and 1 it animates two solid
 * bars closing toward or opening from the screen centre. In modes 2 to 4 it spreads battle setup,
 * save loading or save writing over successive update calls while a progress bar fills. The owner
 * calls enter to load the bar images, setMode to pick a mode and reset the bars, setIndex and
 * setCallback to choose what happens at the end, then update and paint once per frame; paint only
 * reads the step and offsets that update last left.
 */
package game;

import RenroNex.GameImage;
import RenroNex.GameUtils;
import RenroNex.IntQuadCallback;
import RenroNex.Log;
import RenroNex.RecordStorage;
import RenroNex.ScreenGraphics;

import battle.BattleScene;
import battle.CombatStats;
import battle.SkillManager;
import battle.UiResources;

import ui.Popup;

import java.io.IOException;
import java.util.Vector;

/**
 * 加载界面
 * 界面切换，新旧界面切换时，进行读档存档、数据加载清理;
 * 中间使用的界面，用纯色块屏蔽界面更新与绘制
 */
public final class LoadingScreen {

    /**
     * Suffix appended to record names when loading a save in mode 3, so each save slot reads its
     * own records, such as actorRms plus this suffix.
     */
    public static String rmsSuffix; // 名字后缀
    /**
     * Suffix used for every record written in mode 4; it is separate from rmsSuffix, so loading
     * and saving can target different slots.
     */
    public static String saveSuffix; // 存档后缀

    /**
     * Invoked once a phase completes; door modes pass index and the mode, progress modes pass
     * index and zeros.
     */
    private IntQuadCallback callback; // 执行回调函数
    /**
     * Handed through unchanged as the first callback argument, letting the receiver know which
     * entry started the transition.
     */
    private int index; // 回调函数参数

    private GameImage progressImage; // 进度条图片
    private GameImage wordImage; // 进度条文字图片
    /**
     * Progress in pixels and stage counter at once: each update in modes 2 to 4 adds 7, each
     * loading stage is keyed to one exact multiple of 7, and paint clips the caption to this
     * width.
     */
    private int step; // 读档进度阶段

    /**
     * Height of the top bar in mode 0, and the drop of the lower strip image in mode 1; grows by 8
     * per update up to half the screen height.
     */
    private int doorOffset; // 上门偏移量
    /**
     * Height of the bottom bar in mode 0, and how far each bar has pulled back from the centre in
     * mode 1; grows in step with doorOffset.
     */
    private int doorOffsetEnd; // 下门偏移量
    /**
     * 0 closes the bars, 1 opens them, 2 prepares a battle, 3 loads a save, 4 writes a save.
     */
    private int mode; // 模式类型

    private MainGame game;

    public LoadingScreen(MainGame game) {
        this.game = game;
    }

    /** 设置数组下标索引 */
    public final void setIndex(int index) {this.index = index;}

    /** 设置回调 */
    public final void setCallback(IntQuadCallback callback) {
        // While checkSecondKey reports true the call is ignored and the previous callback stays in
        // place.
        if (MapCanvas.checkSecondKey()) {
            return;
        }
        this.callback = callback;
    }

    /** 进入加载界面 */
    public final void enter(int mode) {
        this.mode = mode;
        // Modes 2 to 4 need these images: paint draws them and update compares step with the
        // progress image width, so enter must come before those modes run.
        progressImage = GameUtils.loadImage("/picture/jindu.png");
        wordImage = GameUtils.loadImage("/picture/word.png");
    }

    /** 释放图片资源 */
    private void releaseImages() {
        // Dropped once a progress phase finishes; the door modes never use these images.
        progressImage = null;
        wordImage = null;
    }

    /** 设置界面 */
    public final void setMode(int setMode) {
        // Both offsets restart at 0, so mode 0 begins with no bars and mode 1 begins with the bars
        // meeting at the centre.
        mode = setMode;
        doorOffset = 0;
        doorOffsetEnd = 0;
    }

    /** 绘制加载界面 */
    public final void paint(final ScreenGraphics g) {
        // A progress frame ends with a clip narrowed to the filled width, so it is cleared first
        // or the next frame would be cut to that box.
        g.resetClip();
        g.setColor(0xFF011B2C);

        // Modes 0 and 1 draw only the bars and their edge images; every other mode falls through
        // to the progress bar layout.
        if (mode < 2) {
            switch (mode) {
                case 0:
                    // 上下开门：上
                    g.fillRect(0, 0, MainGame.screenWidth, doorOffset);
                    // 上下开门：下
                    g.fillRect(0, MainGame.screenHeight - doorOffsetEnd, MainGame.screenWidth, doorOffsetEnd);
                    // 上下开门：左右图片
                    for (int i = 0; i < 3; ++i) {
                        // Three copies of each strip image are laid side by side along the inner
                        // edge of each bar, moving with it as the offsets change.
                        g.drawImage(UiResources.movie1Picture, i * UiResources.movie1Picture.getWidth(), -UiResources.movie1Picture.getHeight() + 1 + doorOffset, 20);
                        g.drawImage(UiResources.movie2Picture, i * UiResources.movie2Picture.getWidth(), MainGame.screenHeight - 1 - doorOffsetEnd, 20);
                    }
                    return;
                // Each bar spans from the centre minus doorOffsetEnd to its screen edge, so as the
                // offset grows the bars shrink and the view opens outward; with a 320 high screen,
                // after 5 updates each bar is 160 minus 40, i.e. 120 high.
                case 1:
                    // 上下开门：上
                    g.fillRect(0, 0, MainGame.screenWidth, MainGame.screenHeight / 2 - doorOffsetEnd);
                    // 上下开门：下
                    g.fillRect(0, MainGame.screenHeight / 2 + doorOffsetEnd, MainGame.screenWidth, MainGame.screenHeight / 2 - doorOffsetEnd);
                    for (int i = 0; i < 3; ++i) {
                        g.drawImage(UiResources.movie2Picture, i * UiResources.movie2Picture.getWidth(), MainGame.screenHeight / 2 + doorOffset, 20);
                        g.drawImage(UiResources.movie1Picture, i * UiResources.movie1Picture.getWidth(), MainGame.screenHeight / 2 - UiResources.movie1Picture.getHeight() - doorOffsetEnd, 20);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // 进度条
        g.drawImage(progressImage, 0, 63, 20);
        // Fixed 68 pixel bands at top and bottom frame the bar, with the strip images drawn along
        // their inner edges.
        g.fillRect(0, 0, MainGame.screenWidth, 68);
        g.fillRect(0, MainGame.screenHeight - 68, MainGame.screenWidth, 68);

        for (int i = 0; i < 3; ++i) {
            g.drawImage(UiResources.movie1Picture, i * UiResources.movie1Picture.getWidth(), 68 - UiResources.movie1Picture.getHeight() + 4, 20);
            g.drawImage(UiResources.movie2Picture, i * UiResources.movie2Picture.getWidth(), MainGame.screenHeight - 72, 20);
        }
        // 进度
        g.setClip(20, 101, step, 97);
        g.drawImage(wordImage, 20, 101, 20);
    }

    /** 更新进度条状态 */
    public final void update() {
        // Both offsets start at 0 and rise by 8 together, reaching half the screen height on the
        // same update; with a 320 high screen that is the 20th update, after which the callback
        // fires.
        if (mode == 0 || mode == 1) {
            // 上下开门
            doorOffset += 8;
            doorOffsetEnd += 8;
            if (doorOffset >= MainGame.screenHeight / 2) {
                doorOffset = MainGame.screenHeight / 2;
            }

            if (doorOffsetEnd >= MainGame.screenHeight / 2) {
                doorOffsetEnd = MainGame.screenHeight / 2;
            }
            if (doorOffset == MainGame.screenHeight / 2 && doorOffsetEnd == MainGame.screenHeight / 2) {
                callback.accept(index, mode, 0, 0);
            }
            return;
        }

        if (mode == 2) {
            // Popup.timer is reset on every battle loading update.
            Popup.timer = 0;
            step += 7;
            // Battle setup happens one piece per update, in this order: create and bind the battle
            // screen, load the background, load enemies, load sprites, load skill images, start
            // music; the scene is reset only after step 14 created it.
            if (step == 14) {
                MainGame.initBattleScreen();
                UiResources.loadFightPictures();
                return;
            }

            if (step == 21) {
                MainGame.battleScreen.reset();
                MainGame.bindBattleScreen();
                return;
            }

            if (step == 28) {
                MainGame.loadFightBackground(MainGame.fightBackground);
                return;
            }

            if (step == 35) {
                // 按敌人模式加载敌人
                switch (game.fightState) {
                    case 1:
                        MainGame.loadRandomEnemies("/enemy.db", game.fightArg1, game.fightArg2, game.fightArg3, game.fightArg4);
                        break;
                    case 2:
                        MainGame.loadEnemies("/enemy.db", game.bossArg1, game.bossArg2, game.bossArg3, game.bossArg4);
                        break;
                    default:
                        break;
                }
                return;
            }

            if (step == 42) {
                BattleScene.cursorSprite = MapCanvas.loadSpriteResource("/picture/arrow.sprite", "/picture/arrow.png");
                BattleScene.critSprite = MapCanvas.loadSpriteResource("/picture/baoji.sprite", "/picture/baoji.png");
                BattleScene.deathSprite = MapCanvas.loadSpriteResource("/picture/diedEnemy.sprite", "/picture/diedEnemy.png");
                return;
            }

            if (step == 49) {
                SkillManager.loadSkillImage();
                return;
            }

            if (step == 56) {
                MainGame.playMusic("/music/zhandou.mid");
                return;
            }
            // Stage updates return early, so completion is only checked on other updates. With a
            // progress image 280 wide, step reaches 287 on the 41st update and the callback fires;
            // a stage keyed above the image width would never run.
            if (step > progressImage.getWidth()) {
                // step goes back to 0 so the next progress phase starts with an empty bar.
                step = 0;
                releaseImages();
                callback.accept(index, 0, 0, 0);
            }
        } else if (mode == 3) {
            step = step + 7;
            // Loading a save runs in this order: clear scripts and load game data, map state,
            // actors, actor goods, hired units, then the remaining map values; each stage reads
            // records named with rmsSuffix.
            if (step == 21) {
                MainGame.clearScript(null);
                MainGame.mapView.loadGameData(rmsSuffix);
                return;
            }

            if (step == 42) {
                MainGame.mapView.loadMapState(rmsSuffix);
                return;
            }

            if (step == 56) {
                // The actor list is reset first, so if the record fails to open or read, the
                // actors stay in their reset state and loading goes on at the next stage.
                MainGame.resetActors();
                // 读取角色数据
                RecordStorage recordStorage = new RecordStorage();
                String recordName = "actorRms" + rmsSuffix;
                // On a failed open the method just logs and returns, and later stages still run as
                // step keeps growing.
                boolean isOk = recordStorage.open(recordName, 1);
                if (!isOk) {
                    Log.print("读取失败");
                    return;
                }

                try {
                    // The record holds a count, then that many actors with fields in a fixed
                    // order, then money and gems; every read depends on the ones before it, so
                    // changing one read shifts every later field.
                    int size = recordStorage.readInt();
                    int[] ids = new int[size];
                    int[] levels = new int[size];
                    int[] exps = new int[size];
                    int[] hps = new int[size];
                    int[] maxHps = new int[size];
                    int[] mps = new int[size];
                    int[] maxMps = new int[size];
                    int[] attacks = new int[size];
                    int[] defenses = new int[size];
                    int[] speeds = new int[size];
                    String[] names = new String[size];
                    int[] hits = new int[size];
                    int[] dodges = new int[size];
                    int[] criticals = new int[size];
                    int[] skillPoints = new int[size];
                    int[] agilities = new int[size];
                    int[] strengths = new int[size];
                    int[] intellects = new int[size];
                    int[] staminas = new int[size];
                    int[] weapons = new int[size];
                    int[] helmets = new int[size];
                    int[] armors = new int[size];
                    int[] accessories = new int[size];
                    int[] firstSkills = new int[size];
                    int[] secondSkills = new int[size];
                    int[] thirdSkills = new int[size];
                    int[] fourthSkills = new int[size];
                    int[] states = new int[size];
                    int[] positions = new int[size];
                    boolean[] inTeam = new boolean[size];
                    Vector<CombatStats> vector;
                    vector = new Vector<>();
                    // Each value goes straight into the CombatStats setter on the following line;
                    // which stat it fills is decided by that setter, not by the array name.
                    for (int i = 0; i < size; i++) {
                        CombatStats stats = new CombatStats();
                        ids[i] = recordStorage.readInt();
                        stats.setId(ids[i]);
                        levels[i] = recordStorage.readInt();
                        stats.setLevel(levels[i]);
                        exps[i] = recordStorage.readInt();
                        stats.setExp(exps[i]);
                        hps[i] = recordStorage.readInt();
                        stats.setHealth(hps[i]);
                        maxHps[i] = recordStorage.readInt();
                        stats.setMaxHealth(maxHps[i]);
                        mps[i] = recordStorage.readInt();
                        stats.setEnergy(mps[i]);
                        maxMps[i] = recordStorage.readInt();
                        stats.setMaxEnergy(maxMps[i]);
                        attacks[i] = recordStorage.readInt();
                        stats.setAttack(attacks[i]);
                        defenses[i] = recordStorage.readInt();
                        stats.setDefense(defenses[i]);
                        speeds[i] = recordStorage.readInt();
                        stats.setSpeed(speeds[i]);
                        names[i] = recordStorage.readUTF();
                        stats.setName(names[i]);
                        hits[i] = recordStorage.readInt();
                        stats.setPower(hits[i]);
                        dodges[i] = recordStorage.readInt();
                        stats.setCost(dodges[i]);
                        criticals[i] = recordStorage.readInt();
                        stats.setCritChance(criticals[i]);
                        skillPoints[i] = recordStorage.readInt();
                        stats.setTicks(skillPoints[i]);
                        strengths[i] = recordStorage.readInt();
                        stats.setDistance(strengths[i]);
                        agilities[i] = recordStorage.readInt();
                        stats.setRange(agilities[i]);
                        intellects[i] = recordStorage.readInt();
                        stats.setShield(intellects[i]);
                        staminas[i] = recordStorage.readInt();
                        stats.setReach(staminas[i]);
                        weapons[i] = recordStorage.readInt();
                        stats.setIconId(weapons[i]);
                        armors[i] = recordStorage.readInt();
                        stats.setArmor(armors[i]);
                        helmets[i] = recordStorage.readInt();
                        stats.setIconIndex(helmets[i]);
                        accessories[i] = recordStorage.readInt();
                        stats.setDuration(accessories[i]);
                        firstSkills[i] = recordStorage.readInt();
                        stats.setHits(firstSkills[i]);
                        secondSkills[i] = recordStorage.readInt();
                        stats.setMisses(secondSkills[i]);
                        thirdSkills[i] = recordStorage.readInt();
                        stats.setMinRoll(thirdSkills[i]);
                        fourthSkills[i] = recordStorage.readInt();
                        stats.setMaxRoll(fourthSkills[i]);
                        states[i] = recordStorage.readInt();
                        stats.setState(states[i]);
                        positions[i] = recordStorage.readInt();
                        stats.setCooldown(positions[i]);
                        inTeam[i] = recordStorage.readBoolean();
                        stats.setFlagged(inTeam[i]);
                        vector.addElement(stats);
                    }
                    // The actor list is replaced only after every actor was read, so a failure
                    // midway leaves the reset list in place.
                    MainGame.actors = vector;
                    CombatStats.setMoney(recordStorage.readInt());
                    CombatStats.setGems(recordStorage.readInt());
                } catch (IOException exception) {
                    recordStorage.close();
                    return;
                }
                // 关闭记录
                recordStorage.close();

                return;
            }

            if (step == 70) {
                SaveData.loadActorGoods(rmsSuffix);
                return;
            }

            if (step == 105) {
                MainGame.saveData.loadHires(rmsSuffix);
                return;
            }

            if (step == 140) {
                RecordStorage recordStorage = new RecordStorage();
                String recordName = "otherRms" + rmsSuffix;
                if (!recordStorage.open(recordName, 1)) {
                    Log.print("读取失败");
                    return;
                }

                try {
                    // Reads the map timer limit, timer flag, shake flag, message value and mission
                    // text in that order.
                    MainGame.mapTimeLimit = recordStorage.readInt();
                    MainGame.mapTimerOn = recordStorage.readBoolean();
                    MainGame.mapShake = recordStorage.readBoolean();
                    MainGame.mapMessage = recordStorage.readInt();
                    // The map clock restarts at load time, so the loaded time limit counts from
                    // now and not from when the save was made.
                    MapCanvas.startTime = MapCanvas.currentTimeMillis();
                    MainGame.missionText = recordStorage.readUTF();
                } catch (IOException exception) {
                    recordStorage.close();
                    return;
                }

                recordStorage.close();
                return;
            }

            if (step > progressImage.getWidth()) {
                step = 0;
                releaseImages();
                callback.accept(index, 0, 0, 0);
            }
        } else if (mode == 4) {
            // Saving runs one stage per update: settings, game data, map state, save binding,
            // actors, actor goods, hired units, other values, all named with saveSuffix.
            step += 7;
            if (step == 14) {
                // Without a return this update carries on, but no later check matches 14, so it
                // ends the same as the other stages.
                GameMenu.saveSettings();
            }
            if(step == 35) {
                MainGame.mapView.saveGameData(saveSuffix);
                return;
            }
            if (step == 49) {
                MainGame.mapView.saveMapState(saveSuffix);
                return;
            }
            if (step == 56) {
                // Binding comes before the saveData calls below, which use MainGame.saveData.
                MainGame.bindSaveData();
                return;
            }
            if (step == 63) {
                MainGame.saveData.saveActors(saveSuffix);
                return;
            }
            if (step == 70) {
                MainGame.saveData.saveActorGoods(saveSuffix);
                return;
            }
            if (step == 77) {
                MainGame.saveData.saveHires(saveSuffix);
                return;
            }
            if (step == 84) {
                SaveData.saveOtherRms(saveSuffix);
                return;
            }
            // As in the other progress modes, completion sends index and zeros to the callback
            // after the bar has passed the image width.
            if (step > progressImage.getWidth()) {
                step = 0;
                releaseImages();
                callback.accept(index, 0, 0, 0);
            }
        }
    }
}
