/*
 * Runs the hero side of a turn-based battle and its aftermath: target choice, hit rolls, attack
 * and skill damage, effect animations, ailments, poison, then gold, experience and level-ups. Each
 * stage method does a slice of work per call and advances by writing nextState, statusPhase,
 * resultStep or BattleScreen.mode, while UiResources.waitTimer holds messages on screen.
 * prepareCommand must run first, as it fills the rolls, damage and effect that later stages read.
 * Items pass through drawUseAction, which records a pendingItemEffect code, then applyItemUse,
 * which acts only on a matching code.
 */
package battle;

import RenroNex.GameCanvas;
import RenroNex.AnimatedSprite;
import RenroNex.GameUtils;
import RenroNex.ScreenGraphics;
import app.text.TextLookup;
import game.MapCanvas;
import game.MainGame;
import game.SmsPurchaseScreen;
import java.util.Vector;

/**
 * 战斗流程控制：目标选择、普通攻击与技能、伤害计算、异常状态结算、战后奖励与升级
 */
public final class BattleScene {

    /** 战斗界面 */
    BattleScreen context;
    /** 我方英雄列表 */
    Vector heroes;
    /** 参战的敌方单位 */
    BattleUnit[] units;
    ItemManager itemManager;
    /** 当前播放的攻击/选择动画 */
    private SkillEffect effect;
    /**
     * Holds the running skill effect list and per-cast counters. prepareCommand resets its flags
     * before each skill, drawEffectAt drives it, and drawDamage empties its effects list.
     */
    SkillManager skillManager;

    /** 金钱奖励翻倍 */
    public static boolean doubleDamage;
    /** 经验奖励翻倍 */
    public static boolean doubleExp;
    /**
     * Shared sprites. cursorSprite marks targets during selection, critSprite replaces the normal
     * hit sprite when hitRoll does not exceed dodgeValue, and deathSprite is swapped onto an enemy
     * unit once it is no longer alive.
     */
    public static AnimatedSprite cursorSprite;
    public static AnimatedSprite critSprite;
    public static AnimatedSprite deathSprite;
    /** 战斗流程的下一阶段 */
    public int nextState;
    /**
     * Set by prepareCommand from the accuracy roll of a normal attack; drawMiss branches on it.
     */
    private boolean attackMissed;
    /**
     * Row key into /allSkill.db for the chosen skill. prepareCommand reads columns 6, 10 and 11 of
     * that row.
     */
    public static int skillId;
    /**
     * Index into the acting hero's SkillInfo array, used for cost, rates, proficiency and ailment
     * power.
     */
    public int skillIdx;
    /**
     * Shown in the prompt (message 18) when the skill can be afforded.
     */
    public String skillName;
    /** 伤害类型（0=物理，1=法术） */
    public int damageType;
    /** 目标模式（0=单体，1=全体） */
    public static int targetMode;
    /**
     * Passed to ItemManager.decrementItem when a retreat succeeds.
     */
    public int itemIndex;
    public int itemType;
    public int animLen;
    public int itemRank;
    public int itemTarget;
    /**
     * Counts heroes that have acted this round. nextTurn increments it and returns to command mode
     * while it is below the hero count; handleRetreat sets it back to 0.
     */
    public static int currentIndex;
    /**
     * 0 means drawTargetSelection builds a new cursor effect on its next call; 1 means the cursor
     * is ready. resetBattle sets it back to 0.
     */
    public int setupStep;
    /**
     * Scratch position of the current target, also reused per enemy inside loops, so its value
     * after a loop is the last enemy's.
     */
    private int targetX;
    private int targetY;
    /**
     * Index into context.actors of the single target. It is clamped before each use in
     * drawTargetSelection.
     */
    public int selected;
    /**
     * Single-target damage, floored at 10 by computeDamage.
     */
    private int damage;
    /**
     * Per-enemy damage for all-target skills, indexed like context.actors and rebuilt on every
     * all-target computeDamage call.
     */
    private int[] damages;
    /**
     * Read from the hero's getCost and compared with hitRoll (0 to 99): when hitRoll does not
     * exceed it the crit sprite, message 17 and a raised effect position are used.
     */
    private int dodgeValue;
    private int hitRoll;
    /** 伤害数字逐帧上浮的偏移 */
    private int[] hitOffsets = {6, 9, 12, 15, 17, 14, 8, 10, 8, 6};
    /**
     * Shared cursor into hitOffsets for drawDamage and drawSkillEffect; each resets it to 0 when
     * done.
     */
    private int offsetIndex;
    /**
     * Stops offsetIndex advancing once it reaches the last offset, so the index stays in bounds
     * while the wait timer runs.
     */
    private boolean damageDone = false;
    /** 技能动画类型 */
    public int effectType;
    /**
     * Set when a multi-hit skill has finished floating its numbers; prepareCommand clears it
     * before each skill.
     */
    public static boolean damageShown;
    /** 当前指令（0=普通攻击，1=技能） */
    public int commandType;
    /**
     * MP of the chosen skill. applyPendingCost charges it at nextTurn; it is 0 for normal attacks
     * and after a failed skill prompt.
     */
    public int skillCost;
    /**
     * Total per enemy shown in the damage message; for effect type 3 it is the per-hit damage
     * times the number of hits.
     */
    private int finalDamage;
    /**
     * missStep walks hitOffsets for the floating miss picture; missDone freezes it at the last
     * step while the timer runs.
     */
    private boolean missDone;
    private int missStep;
    /** 技能代码中解析出的数值，每两位一个 */
    public int[] skillCode;
    /**
     * Effect id from column 6 of the skill row, handed to computeDamage and stored as
     * pendingEffect.
     */
    private int skillEffectId;
    /**
     * Ailment code 1 to 4 (stun, bleed, blind, seal) that applyStatusEffect may inflict; 0 means
     * none.
     */
    private int pendingEffect;
    /**
     * retreatInit 0 means handleRetreat must read MainGame.noEscape again; retreatMode 0 lets the
     * battle end, 1 shows the refusal message.
     */
    private int retreatInit;
    private int retreatMode;
    /** 道具检查通过后记录的效果编号，使用时再次核对 */
    public static int pendingItemEffect;
    /**
     * applyStatusEffect tries ailments only while this is 0.
     */
    public int effectState;
    /**
     * Poison loss computed once per turn in updateStatus phase 0; poisonShown guards against
     * recomputing it while the message is held.
     */
    public int poisonDamage;
    public boolean poisonShown;
    /**
     * Stage of updateStatus: 0 poison check, 1 apply loss, 2 announce fallen heroes, 3 finish.
     */
    public int statusPhase;
    /**
     * Reward totals filled by collectRewards and cleared by resetAfterBattleFinal.
     */
    public int totalGold;
    public int totalExp;
    /**
     * Post-battle stage; this class writes 4 after level-ups, 5 after skill level-ups and 0 on
     * final reset.
     */
    public int resultStep;
    /**
     * 1 once updateLevelUp has found that at least one level can be gained; it then calls reset
     * each frame until levelUpDone.
     */
    private int levelUpState;
    /**
     * Static flag set by levelUpAll when hero 0 lacks experience for another level; it stays set
     * until resetAfterBattleFinal.
     */
    private static boolean levelUpDone;
    /**
     * Non-zero means updateSkillLevelUp must announce and apply skill level-ups before resultStep
     * moves on.
     */
    int skillUpPending;
    /**
     * Scratch arrays refilled per hero by countSkillUps and updateSkillLevelUp.
     */
    private int[] skillExp;
    private String[] skillNames;
    private int[] skillExpMax;
    /**
     * Cleared by resetAfterBattleFinal.
     */
    public boolean dropFound;
    String dropName;
    int dropRoll;

    /**
     * Draws the target cursor and enemy names. The first call after a reset builds a cursor effect
     * and preselects the last enemy. Later calls draw either one cursor over selected or one over
     * every enemy. When currentIndex is no longer below the hero count, setupStep stays 0 and
     * nothing is drawn.
     */
    public final void drawTargetSelection(ScreenGraphics graphics) {
        if (setupStep == 0) {
            effect = new SkillEffect();
            if (currentIndex < heroes.size()) {
                effect.animation = cursorSprite;
                // The default target is the last entry of context.actors.
                selected = context.actors.size() - 1;
                setupStep = 1;
            }
        }
        if (setupStep == 1) {
            switch (targetMode) {
                case 0:
                    {
                        // Clamps selected into 0..size-1 before it is used as an index, since it
                        // may point past the list if it changed elsewhere.
                        if (selected > context.actors.size() - 1) {
                            selected = context.actors.size() - 1;
                        }
                        if (selected < 0) {
                            selected = 0;
                        }
                        // Stores the target position in fields so drawAttackEffect and drawDamage
                        // can draw at the same point later.
                        targetX = ((BattleUnit) context.actors.elementAt(selected)).positionX;
                        targetY = ((BattleUnit) context.actors.elementAt(selected)).getBaseY();
                        effect.setPosition(targetX, targetY);
                        effect.active = true;
                        effect.render(graphics);
                        drawEnemyName(graphics, 0, selected);
                        return;
                    }
                case 1:
                    // Each enemy gets its own cursor draw at its own position from the single
                    // shared effect object.
                    for (int i = 0; i < context.actors.size(); i++) {
                        targetX = ((BattleUnit) context.actors.elementAt(i)).positionX;
                        int baseY = ((BattleUnit) context.actors.elementAt(i)).getBaseY();
                        effect.setPosition(targetX, baseY);
                        effect.active = true;
                        effect.render(graphics);
                        drawEnemyName(graphics, i, context.actors.size() - 1 - i);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Advances and draws the normal attack effect built by prepareCommand, then moves to stage 2
     * once the effect reports it is no longer active.
     */
    public final void drawAttackEffect(ScreenGraphics graphics) {
        effect.update();
        switch (targetMode) {
            case 0:
                {
                    int lift = 0;
                    // Same comparison that chose critSprite in prepareCommand; that sprite is
                    // raised by half the target's height, e.g. a 60-pixel sprite lifts it by 30.
                    if (hitRoll <= dodgeValue) {
                        lift = ((BattleUnit) context.actors.elementAt(selected)).sprite.getHeight() / 2;
                    }
                    effect.setPosition(targetX, targetY - lift);
                    effect.render(graphics);
                    break;
                }
            default:
                break;
        }
        if (!effect.active) {
            nextState = 2;
        }
    }

    /**
     * Draws the running skill effect. A single target gets one effect at selected. For all-target
     * skills, effect type 2 marks every enemy hit and draws once at enemy 0, and other types draw
     * at each enemy. Type 3 also floats per-enemy numbers while the skill plays.
     */
    public final void drawSkillEffect(ScreenGraphics graphics) {
        switch (targetMode) {
            case 0:
                drawEffectAt(graphics, selected);
                return;
            case 1:
                switch (effectType) {
                    case 2:
                        markTargetsHit();
                        drawEffectAt(graphics, 0);
                        return;
                    default:
                        for (int i = 0; i < context.actors.size(); i++) {
                            drawEffectAt(graphics, i);
                        }
                        // Every second frame of SkillManager.progress (2, 4, 6 ...) moves the
                        // numbers one step up through hitOffsets.
                        if (effectType == 3 && SkillManager.progress > 0 && SkillManager.progress % 2 == 0) {
                            // 多段技能：每两帧上浮一次伤害数字
                            offsetIndex++;
                            for (int i = 0; i < context.actors.size(); i++) {
                                // Centres the number over the enemy: half the digit width of
                                // damage, minus 5 more pixels.
                                targetX = ((BattleUnit) context.actors.elementAt(i)).positionX
                                        - String.valueOf(damage).length() * MainGame.charWidth / 2 - 5;
                                targetY = ((BattleUnit) context.actors.elementAt(i)).getBaseY()
                                        - ((BattleUnit) context.actors.elementAt(selected)).sprite.getHeight() / 3;
                                UiResources.drawNumberString(graphics, UiResources.loseBloodPicture,
                                        new StringBuffer().append("-").append(String.valueOf(damages[i])).toString(),
                                        targetX, targetY - hitOffsets[offsetIndex], 14, 14);
                            }
                            // Stops at half the table: offsetIndex runs 1 to 5 (offsets 9, 12, 15,
                            // 17, 14), then resets, flags the numbers shown and restarts the skill
                            // progress count.
                            if (offsetIndex == hitOffsets.length / 2) {
                                offsetIndex = 0;
                                damageShown = true;
                                SkillManager.progress = 0;
                            }
                        }
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Shows the message for the chosen command. A normal attack gets message 16 or 17 by the same
     * hitRoll and dodgeValue test used for the sprite. A skill gets message 18 when the hero has
     * enough energy; otherwise message 20 is held and the turn goes back to command selection.
     */
    public final void renderPrompt(ScreenGraphics graphics) {
        switch (commandType) {
            case 0:
                if (hitRoll > dodgeValue) {
                    UiResources.showMessage(graphics, 16, ((CombatStats) heroes.elementAt(UiResources.actingHero)).getName(), null, 0);
                    return;
                }
                UiResources.showMessage(graphics, 17, ((CombatStats) heroes.elementAt(UiResources.actingHero)).getName(), null, 0);
                return;
            case 1:
                {
                    // Compares with skillCost as set by prepareCommand for the chosen skill.
                    if (((CombatStats) heroes.elementAt(UiResources.actingHero)).getEnergy() >= skillCost) {
                        UiResources.showMessage(graphics, 18, ((CombatStats) heroes.elementAt(UiResources.actingHero)).getName(), skillName, 0);
                        return;
                    }
                    // 法力不足，提示后返回指令选择
                    UiResources.waitTimer.tick();
                    UiResources.waitTimer.setThreshold(4);
                    if (!UiResources.waitTimer.checkAndReset()) {
                        UiResources.showMessage(graphics, 20, ((CombatStats) heroes.elementAt(UiResources.actingHero)).getName(), null, 0);
                        return;
                    }
                    // Sending the flow back to stage 0 and command mode 2 lets the hero choose
                    // again. Clearing skillCost and commandType means nothing is charged for the
                    // failed attempt.
                    nextState = 0;
                    BattleScreen.mode = 2;
                    context.subState = 0;
                    skillCost = 0;
                    commandType = 0;
                    targetMode = 0;
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Passes this scene, the effect type and the enemy's position to the skill manager, which
     * draws and updates the effect there.
     */
    private void drawEffectAt(ScreenGraphics graphics, int index) {
        skillManager.updateSkillEffects(graphics, effectType, this, ((BattleUnit) context.actors.elementAt(index)).positionX,
                ((BattleUnit) context.actors.elementAt(index)).getBaseY());
    }

    /**
     * Resolves a normal attack's accuracy. When it did not miss, the target is put in actor state
     * 2 and the call returns. Otherwise message 19 is shown, a picture floats up over the target
     * through hitOffsets, and once the last step is reached and the timer passes, nextTurn ends
     * the hero's action.
     */
    public final void drawMiss(ScreenGraphics graphics) {
        if (!attackMissed) {
            ((BattleUnit) context.actors.elementAt(this.selected)).actorState = 2;
            return;
        }
        int index = this.selected;
        UiResources.showMessage(graphics, 19, ((BattleUnit) context.actors.elementAt(index)).getName(), null, 0);
        // The picture is drawn for steps 0 to 9. missStep halts at 9 once missDone is set, so the
        // index stays inside the table.
        if (missStep < hitOffsets.length) {
            UiResources.drawTenPicture(graphics,
                    ((BattleUnit) context.actors.elementAt(index)).positionX - UiResources.tenPicture.getWidth() / 2,
                    ((BattleUnit) context.actors.elementAt(index)).getBaseY() - hitOffsets[missStep]);
        }
        if (!missDone) {
            missStep++;
        }
        ((BattleUnit) context.actors.elementAt(index)).setDodged(true);
        // Reached after nine increments; with a threshold of 1 the timer usually passes on the
        // next tick, and the picture holds at offset 6 meanwhile.
        if (missStep == hitOffsets.length - 1) {
            missDone = true;
            UiResources.waitTimer.tick();
            UiResources.waitTimer.setThreshold(1);
            if (UiResources.waitTimer.checkAndReset()) {
                nextTurn();
            }
        }
    }

    /**
     * Puts every enemy in actor state 2 at once, for all-target skills that draw a single effect.
     */
    public final void markTargetsHit() {
        for (int i = 0; i < context.actors.size(); i++) {
            ((BattleUnit) context.actors.elementAt(i)).actorState = 2;
        }
    }

    /**
     * Shows damage numbers floating up and the damage message, then subtracts the damage once.
     * Each call first stops screen shake and clears leftover skill effects, then advances
     * offsetIndex until the last offset. When the timer passes at that point, the damage is
     * applied, the stage moves to 4 and the message layout is restored.
     */
    public final void drawDamage(ScreenGraphics graphics) {
        Highlight.shaking = false;
        BattleUnit.bobDone = false;
        // Walks the vector backwards so removing an element does not shift the ones not yet
        // visited.
        for (int i = skillManager.effects.size() - 1; i >= 0; i--) {
            skillManager.effects.removeElement(skillManager.effects.elementAt(i));
        }
        // offsetIndex starts at 0 and is bumped before drawing, so the first frame already uses
        // hitOffsets[1].
        if (!damageDone) {
            offsetIndex++;
        }
        switch (targetMode) {
            case 0:
                {
                    ((BattleUnit) context.actors.elementAt(selected)).actorState = 1;
                    int textY = targetY - ((BattleUnit) context.actors.elementAt(selected)).sprite.getHeight() / 3;
                    UiResources.drawNumberString(graphics, UiResources.loseBloodPicture,
                            new StringBuffer().append("-").append(String.valueOf(damage)).toString(),
                            targetX - String.valueOf(damage).length() * MainGame.charWidth / 2 - 10,
                            textY - hitOffsets[offsetIndex], 14, 14);
                    UiResources.showMessage(graphics, 21, ((BattleUnit) context.actors.elementAt(selected)).getName(), null, damage);
                    break;
                }
            case 1:
                {
                    int line = 0;
                    UiResources.messageYOffset = 0;
                    // With three or more enemies the message block starts one font line higher, so
                    // all lines fit on screen.
                    if (context.actors.size() > 2) {
                        UiResources.messageY = UiResources.defaultMessageY - MainGame.fontHeight;
                    }
                    for (int i = 0; i < context.actors.size(); i++) {
                        ((BattleUnit) context.actors.elementAt(i)).actorState = 1;
                        switch (effectType) {
                            case 3:
                                // Multi-hit total: per-hit damage 40 with a three-entry skill code
                                // gives 120 in the message, while the floating number still shows
                                // 40.
                                finalDamage = damages[i] * skillCode.length;
                                break;
                            default:
                                finalDamage = damages[i];
                                break;
                        }
                        targetX = ((BattleUnit) context.actors.elementAt(i)).positionX
                                - String.valueOf(damage).length() * MainGame.charWidth / 2 - 10;
                        targetY = ((BattleUnit) context.actors.elementAt(i)).getBaseY()
                                - ((BattleUnit) context.actors.elementAt(selected)).sprite.getHeight() / 3;
                        UiResources.drawNumberString(graphics, UiResources.loseBloodPicture,
                                new StringBuffer().append("-").append(String.valueOf(damages[i])).toString(),
                                targetX, targetY - hitOffsets[offsetIndex], 14, 14);
                        UiResources.showMessage(graphics, 21, ((BattleUnit) context.actors.elementAt(i)).getName(), null, finalDamage);
                        line++;
                        // Each enemy's message goes one font line lower than the one before.
                        UiResources.messageYOffset = line * MainGame.fontHeight;
                        // line reaches size after the last enemy, which resets the offset to 0 for
                        // the next frame.
                        if (line > context.actors.size() - 1) {
                            line = 0;
                            UiResources.messageYOffset = 0;
                        }
                    }
                    break;
                }
            default:
                break;
        }
        // Only the last offset triggers the end, and damageDone holds offsetIndex there while the
        // timer counts.
        if (offsetIndex == hitOffsets.length - 1) {
            damageDone = true;
            UiResources.waitTimer.tick();
            UiResources.waitTimer.setThreshold(1);
            if (UiResources.waitTimer.checkAndReset()) {
                switch (targetMode) {
                    case 0:
                        applyDamage(selected, damage);
                        break;
                    case 1:
                        for (int i = 0; i < context.actors.size(); i++) {
                            // Uses the same multiplied total that the message showed, so displayed
                            // and applied damage agree.
                            applyDamage(i, effectType == 3 ? damages[i] * skillCode.length : damages[i]);
                        }
                        break;
                    default:
                        break;
                }
                // Clearing offsetIndex and damageDone lets the next damage display start again
                // from the bottom.
                nextState = 4;
                offsetIndex = 0;
                damageDone = false;
                UiResources.messageY = UiResources.defaultMessageY;
                UiResources.messageYOffset = 0;
            }
        }
    }

    /**
     * Rolls and computes everything a command needs before its animation plays. A normal attack
     * rolls hit and accuracy, computes damage and builds the effect. A skill resets SkillManager's
     * per-cast state, reads the skill's row from /allSkill.db and computes damage only when the
     * hero has enough energy. It also adds one proficiency point, except for skill id 48.
     */
    public final void prepareCommand() {
        UiResources.messageY = UiResources.defaultMessageY;
        skillCost = 0;
        switch (commandType) {
            case 0:
                {
                    // The hero's getCost value becomes the threshold that hitRoll must exceed for
                    // the normal hit sprite.
                    dodgeValue = ((CombatStats) this.heroes.elementAt(UiResources.actingHero)).getCost();
                    hitRoll = GameUtils.randomInt(0, 99);
                    // Accuracy roll: the attack misses when it exceeds power + weapon speed + 80
                    // minus any blind penalty.
                    int roll = GameUtils.randomInt(1, 100);
                    int power = ((CombatStats) heroes.elementAt(UiResources.actingHero)).getPower();
                    EquipItem[] items = EquipManager.getItems(UiResources.actingHero);
                    // 100 stands for "no item worn in slot 1"; the loop stops at the first item
                    // worn there.
                    int slot = 100;
                    for (int k = 0; k < items.length; k++) {
                        if (items[k].getWornSlot() == 1) {
                            slot = k;
                            break;
                        }
                    }
                    int bonus = 0;
                    if (slot != 100) {
                        EquipItem[] equipped = EquipManager.getItems(UiResources.actingHero);
                        bonus = equipped[slot].getSpeed();
                    }
                    int penalty = 0;
                    // Blind takes 70% off the hit threshold and counts one blind turn per attack;
                    // the third such attack clears blind and its counter.
                    if (((CombatStats) heroes.elementAt(UiResources.actingHero)).getBlind() != 0) {
                        penalty = (power + bonus + 80) * 70 / 100;
                        ((CombatStats) heroes.elementAt(UiResources.actingHero)).addBlindTurns(1);
                        if (((CombatStats) heroes.elementAt(UiResources.actingHero)).getBlindTurns() == 3) {
                            ((CombatStats) heroes.elementAt(UiResources.actingHero)).setBlind(0);
                            ((CombatStats) heroes.elementAt(UiResources.actingHero)).setBlindTurns(0);
                        }
                    }
                    // Example: power 10, weapon speed 5, not blind gives threshold 95, so a roll
                    // of 96 or more misses. Blind gives penalty 95*70/100 = 66, threshold 29.
                    attackMissed = roll > power + bonus + 80 - penalty;
                    // A normal attack ignores the rate and effect arguments, so zeros are passed.
                    computeDamage(0, 0, 0);
                    effect = new SkillEffect();
                    if (hitRoll > dodgeValue) {
                        effect.animation = SkillManager.skillSprite;
                        effect.syncFrame(1);
                    } else {
                        effect.animation = critSprite;
                        effect.syncFrame(0);
                    }
                    effect.activate(1);
                    return;
                }
            case 1:
                {
                    // These SkillManager flags and counters belong to the previous cast and must
                    // be cleared before the new effect starts.
                    damageShown = false;
                    SkillManager.spawned = false;
                    skillManager.initialized = false;
                    SkillManager.index = 0;
                    SkillManager.progress = 0;
                    skillManager.finished = false;
                    SkillManager.advanced = false;
                    skillManager.counter = 0;
                    SkillInfo[] skills = SkillManager.getSkillArray(UiResources.actingHero);
                    skillCost = skills[this.skillIdx].getMpCost();
                    // When energy is short, no damage or effect data is loaded; renderPrompt then
                    // shows the shortage message and returns to command selection.
                    if (((CombatStats) this.heroes.elementAt(UiResources.actingHero)).getEnergy() >= skillCost) {
                        String effectText = TextLookup.lookup("/allSkill.db", String.valueOf(skillId), 6);
                        int id = skillId;
                        // Column 10 gives the effect type used by drawSkillEffect and drawDamage;
                        // column 11 is the digit code parsed into skillCode.
                        effectType = Integer.parseInt(TextLookup.lookup("/allSkill.db", String.valueOf(id), 10));
                        parseSkillCode(TextLookup.lookup("/allSkill.db", String.valueOf(id), 11));
                        skillEffectId = Integer.parseInt(effectText);
                        // The same rate is passed twice; computeDamage picks the physical or magic
                        // argument by damageType, and getSkillRate already read the matching rate.
                        computeDamage(getSkillRate(UiResources.actingHero, this.skillIdx, damageType),
                                getSkillRate(UiResources.actingHero, this.skillIdx, damageType), skillEffectId);
                        SkillInfo[] current = SkillManager.getSkillArray(UiResources.actingHero);
                        if (current[this.skillIdx].getId() != 48) {
                            current[this.skillIdx].incrementProficiency(1);
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Turns a digit string into skillCode by skipping the first two characters and reading each
     * following pair as a number. For example "01120503" gives {12, 5, 3}. Lengths of 4, 6, 8 or
     * 10 give 1 to 4 values; any other length leaves skillCode null. The entry count is the hit
     * count in the multi-hit damage sums.
     */
    public final void parseSkillCode(String str) {
        str.substring(0, 2);
        skillCode = null;
        if (str.length() == 10) {
            skillCode = new int[4];
            skillCode[0] = Integer.parseInt(str.substring(2, 4));
            skillCode[1] = Integer.parseInt(str.substring(4, 6));
            skillCode[2] = Integer.parseInt(str.substring(6, 8));
            skillCode[3] = Integer.parseInt(str.substring(8, 10));
            return;
        }
        if (str.length() == 8) {
            skillCode = new int[3];
            skillCode[0] = Integer.parseInt(str.substring(2, 4));
            skillCode[1] = Integer.parseInt(str.substring(4, 6));
            skillCode[2] = Integer.parseInt(str.substring(6, 8));
            return;
        }
        if (str.length() == 6) {
            skillCode = new int[2];
            skillCode[0] = Integer.parseInt(str.substring(2, 4));
            skillCode[1] = Integer.parseInt(str.substring(4, 6));
            return;
        }
        if (str.length() == 4) {
            skillCode = new int[1];
            skillCode[0] = Integer.parseInt(str.substring(2, 4));
        }
    }

    /**
     * Returns the skill's physical rate for type 0, its martial rate for type 1, and 0 for any
     * other type.
     */
    private static int getSkillRate(int heroIndex, int skillIndex, int rateType) {
        SkillInfo[] skills = SkillManager.getSkillArray(heroIndex);
        int rate = 0;
        switch (rateType) {
            case 0:
                rate = skills[skillIndex].getPhysicalRate();
                break;
            case 1:
                rate = skills[skillIndex].getMartialRate();
                break;
            default:
                break;
        }
        return rate;
    }

    /**
     * Fills damage or damages for the current command, with a floor of 10 per target. A normal
     * attack is attack plus buff minus the target's defense. A skill takes physical or magic
     * attack, adds 10% for a matching element skill and the attack-up buff, applies the percentage
     * rate and a 30% bonus against certain ailments, then subtracts defense.
     */
    private void computeDamage(int physicalRate, int magicRate, int effectId) {
        switch (commandType) {
            case 0:
                // Example: attack 50 plus buff 10 against defense 30 gives 30; against defense 55
                // the result 5 is raised to 10.
                damage = calcAttack(UiResources.actingHero, 0) + takeBonusDamage(UiResources.actingHero, 0) - getDefense(selected);
                if (damage < 10) {
                    damage = 10;
                    return;
                }
                break;
            case 1:
                {
                    int atk = 0;
                    switch (damageType) {
                        case 0:
                            atk = calcAttack(UiResources.actingHero, 0);
                            // Knowing a matching element skill adds 10%: 200 becomes 220.
                            if (hasElementSkill(0)) {
                                atk += atk * 10 / 100;
                            }
                            break;
                        case 1:
                            atk = calcAttack(UiResources.actingHero, 1);
                            if (hasElementSkill(1)) {
                                atk += atk * 10 / 100;
                            }
                            break;
                        default:
                            break;
                    }
                    // takeBonusDamage also counts an attack-up turn, so each call here uses up
                    // part of the buff.
                    int power = atk + takeBonusDamage(UiResources.actingHero, 1);
                    switch (targetMode) {
                        case 0:
                            {
                                int defense = getDefense(selected);
                                switch (damageType) {
                                    case 0:
                                        {
                                            SkillInfo[] skills = SkillManager.getSkillArray(UiResources.actingHero);
                                            // Skill id 1 against a stunned target gains 30% power
                                            // before the rate is applied.
                                            if (skills[skillIdx].getId() == 1
                                                    && ((BattleUnit) context.actors.elementAt(selected)).getStun() != 0) {
                                                power += power * 30 / 100;
                                            }
                                            // Example: power 200 at rate 150 against defense 80
                                            // gives 300 - 80 = 220.
                                            damage = power * physicalRate / 100 - defense;
                                            break;
                                        }
                                    case 1:
                                        damage = power * magicRate / 100 - defense;
                                        break;
                                    default:
                                        break;
                                }
                                if (damage < 10) {
                                    damage = 10;
                                }
                                break;
                            }
                        case 1:
                            {
                                int[] defenses = new int[context.actors.size()];
                                damages = new int[context.actors.size()];
                                // power is restored at the start of each enemy so one enemy's
                                // ailment bonus does not carry over to the next.
                                int basePower = power;
                                for (int k = 0; k < defenses.length; k++) {
                                    power = basePower;
                                    defenses[k] = getDefense(k);
                                    SkillInfo[] skills = SkillManager.getSkillArray(UiResources.actingHero);
                                    switch (damageType) {
                                        case 0:
                                            if (skills[skillIdx].getId() == 7
                                                    && ((BattleUnit) context.actors.elementAt(k)).getBlind() != 0) {
                                                power += power * 30 / 100;
                                            }
                                            damages[k] = power * physicalRate / 100 - defenses[k];
                                            break;
                                        case 1:
                                            if (skills[skillIdx].getId() == 4
                                                    && ((BattleUnit) context.actors.elementAt(k)).getBleed() != 0) {
                                                power += power * 30 / 100;
                                            }
                                            // Both magic bonuses apply in turn when both match:
                                            // 100 becomes 130, then 169.
                                            if (skills[skillIdx].getId() == 10
                                                    && ((BattleUnit) context.actors.elementAt(k)).getSeal() != 0) {
                                                power += power * 30 / 100;
                                            }
                                            damages[k] = power * magicRate / 100 - defenses[k];
                                            break;
                                        default:
                                            break;
                                    }
                                    if (damages[k] < 10) {
                                        damages[k] = 10;
                                    }
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    // Stores the effect id for applyStatusEffect to roll on after the damage
                    // stage.
                    pendingEffect = effectId;
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Returns 20% of the hero's base attack (type 0) or distance stat (any other type) while
     * attack-up is active, else 0. Each call counts one buff turn, and the third call ends the
     * buff and clears its counter. For example, attack 75 gives 15.
     */
    private static int takeBonusDamage(int heroIndex, int attackType) {
        int value = 0;
        if (((CombatStats) MainGame.actors.elementAt(heroIndex)).isAttackUp()) {
            if (attackType == 0) {
                value = ((CombatStats) MainGame.actors.elementAt(heroIndex)).getAttack() * 20 / 100;
            } else {
                value = ((CombatStats) MainGame.actors.elementAt(heroIndex)).getDistance() * 20 / 100;
            }
            ((CombatStats) MainGame.actors.elementAt(heroIndex)).addAttackUpTurns(1);
            if (((CombatStats) MainGame.actors.elementAt(heroIndex)).getAttackUpTurns() == 3) {
                ((CombatStats) MainGame.actors.elementAt(heroIndex)).setAttackUp(false);
                ((CombatStats) MainGame.actors.elementAt(heroIndex)).setAttackUpTurns(0);
            }
        }
        return value;
    }

    /**
     * Returns true when the acting hero's skill list holds id 2 or 8 (type 0) or id 5 or 11 (type
     * 1). A break only leaves the switch, so the loop goes on checking the remaining skills.
     */
    private static boolean hasElementSkill(int type) {
        SkillInfo[] skills = SkillManager.getSkillArray(UiResources.actingHero);
        for (int k = 0; k < skills.length; k++) {
            switch (type) {
                case 0:
                    if (skills[k].getId() != 2 && skills[k].getId() != 8) {
                        break;
                    }
                    return true;
                case 1:
                    if (skills[k].getId() != 5 && skills[k].getId() != 11) {
                        break;
                    }
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    private int getDefense(int index) {
        return ((BattleUnit) context.actors.elementAt(index)).getDefense();
    }

    /**
     * Sums the hero's attack (type 0) or magic (any other type) from items worn in slots 1, 4 and
     * 5, adds the base attack or distance stat, then adds a percentage bonus from a slot-6 item.
     * findWornIndex returning 100 means the slot is empty. The bonus is at least 1, so the result
     * is equipment plus base plus 1 or more.
     */
    public static int calcAttack(int heroIndex, int attackType) {
        int weapon = 0;
        int armor = 0;
        int accessory = 0;
        EquipItem[] items = EquipManager.getItems(heroIndex);
        if (EquipManager.findWornIndex(heroIndex, 1) != 100) {
            if (attackType == 0) {
                weapon = items[EquipManager.findWornIndex(heroIndex, 1)].getAttack();
            } else {
                weapon = items[EquipManager.findWornIndex(heroIndex, 1)].getMagic();
            }
        }
        if (EquipManager.findWornIndex(heroIndex, 4) != 100) {
            if (attackType == 0) {
                armor = items[EquipManager.findWornIndex(heroIndex, 4)].getAttack();
            } else {
                armor = items[EquipManager.findWornIndex(heroIndex, 4)].getMagic();
            }
        }
        if (EquipManager.findWornIndex(heroIndex, 5) != 100) {
            if (attackType == 0) {
                accessory = items[EquipManager.findWornIndex(heroIndex, 5)].getAttack();
            } else {
                accessory = items[EquipManager.findWornIndex(heroIndex, 5)].getMagic();
            }
        }
        int equipmentAttack = weapon + armor + accessory;
        int baseAtk;
        if (attackType == 0) {
            baseAtk = ((CombatStats) MainGame.actors.elementAt(heroIndex)).getAttack();
        } else {
            baseAtk = ((CombatStats) MainGame.actors.elementAt(heroIndex)).getDistance();
        }
        // 槽位 6 的装备按类型给出百分比加成
        int amulet = 0;
        EquipItem[] amuletItems = EquipManager.getItems(heroIndex);
        if (EquipManager.findWornIndex(heroIndex, 6) != 100) {
            int amuletId = amuletItems[EquipManager.findWornIndex(heroIndex, 6)].getId();
            // Column 16 of the item's /allEquip.db row gives its kind. Only kinds 5 and 11 add a
            // bonus, as the percentage in column 15 of (equipment + base).
            String kind = TextLookup.lookup("/allEquip.db", String.valueOf(amuletId), 16);
            if (Integer.parseInt(kind) == 5 || Integer.parseInt(kind) == 11) {
                // Example: equipment 30 and base 70 with a 10% item give a bonus of 10, total 110;
                // with no such item the total is 101.
                amulet = (equipmentAttack + baseAtk)
                        * Integer.parseInt(TextLookup.lookup("/allEquip.db", String.valueOf(amuletId), 15)) / 100;
            }
        }
        if (amulet < 1) {
            amulet = 1;
        }
        return equipmentAttack + baseAtk + amulet;
    }

    /**
     * Ends the current hero's action. The skill cost is charged first, then per-action state is
     * cleared, the acting hero's sleep is ticked, and actingHero moves to the next hero, wrapping
     * to 0.
     */
    public final void nextTurn() {
        // Must run before resetBattle, which sets commandType to 0; afterwards applyPendingCost
        // would charge nothing.
        applyPendingCost();
        // When this was the last hero of the round, mode is left unchanged here.
        if (++currentIndex < heroes.size()) {
            BattleScreen.mode = 2;
            context.subState = 0;
        }
        resetBattle();
        // Sleep counts one turn per action of the hero who just acted and clears after three;
        // actingHero is advanced only after this check.
        if (((CombatStats) heroes.elementAt(UiResources.actingHero)).getSleep() != 0) {
            ((CombatStats) heroes.elementAt(UiResources.actingHero)).addSleepTurns(1);
            if (((CombatStats) heroes.elementAt(UiResources.actingHero)).getSleepTurns() == 3) {
                ((CombatStats) heroes.elementAt(UiResources.actingHero)).setSleep(0);
                ((CombatStats) heroes.elementAt(UiResources.actingHero)).setSleepTurns(0);
            }
        }
        if (++UiResources.actingHero > heroes.size() - 1) {
            UiResources.actingHero = 0;
        }
    }

    /**
     * Clears per-action state so the next hero starts from target selection: stages, miss display,
     * dodge flags on every enemy, command and target mode.
     */
    private void resetBattle() {
        UiResources.messageX = UiResources.defaultMessageX;
        nextState = 0;
        setupStep = 0;
        missStep = 0;
        missDone = false;
        for (int k = 0; k < context.actors.size(); k++) {
            ((BattleUnit) context.actors.elementAt(k)).setDodged(false);
        }
        commandType = 0;
        targetMode = 0;
        BattleUnit.bobIndex = 0;
    }

    /**
     * Charges skillCost only for skill commands; 0 is charged when renderPrompt has already
     * cleared a skill the hero could not afford.
     */
    public final void applyPendingCost() {
        if (commandType == 1) {
            ((CombatStats) heroes.elementAt(UiResources.actingHero)).addEnergy(-skillCost);
        }
    }

    /**
     * Handles a retreat attempt over several calls. On the first call it reads MainGame.noEscape:
     * 0 lets the battle end, 1 refuses. Either way a message is held by the timer first. Ending
     * the battle uses up one item, clears the enemies, restores the earlier music, resumes the map
     * script and resets the battle screen; refusing sends the battle to mode 4.
     */
    public final void handleRetreat(ScreenGraphics graphics) {
        if (retreatInit == 0) {
            // A noEscape value other than 0 or 1 leaves retreatMode as it was from the last
            // attempt.
            if (MainGame.noEscape == 0) {
                retreatMode = 0;
            } else if (MainGame.noEscape == 1) {
                retreatMode = 1;
            }
            retreatInit = 1;
        }
        if (retreatMode == 0) {
            UiResources.waitTimer.tick();
            UiResources.waitTimer.setThreshold(4);
            if (!UiResources.waitTimer.checkAndReset()) {
                UiResources.showMessage(graphics, 23, null, null, 0);
                return;
            }
            resetBattle();
            ItemManager.decrementItem(UiResources.actingHero, itemIndex);
            BattleScreen.mode = 0;
            context.subState = 0;
            context.actors.removeAllElements();
            currentIndex = 0;
            // Clearing retreatInit makes the next retreat read noEscape again.
            retreatInit = 0;
            MainGame.playMusic(MainGame.previousMusic);
            GameCanvas.setCustomFlags(2);
            MainGame.currentScript.setRunning(true);
            context.reset();
            return;
        }
        UiResources.waitTimer.tick();
        UiResources.waitTimer.setThreshold(4);
        if (!UiResources.waitTimer.checkAndReset()) {
            UiResources.showMessage(graphics, 24, null, null, 0);
            return;
        }
        resetBattle();
        BattleScreen.mode = 4;
        currentIndex = 0;
        retreatInit = 0;
    }

    /**
     * Checks whether an item of the given type would do anything for the hero, shows the matching
     * message, and on success records a pendingItemEffect code from 30 to 42. Status 3 is treated
     * as fallen: most items then give message 50, while type 2 works only on a fallen hero. bag 10
     * selects the full item list, any other value that bag's list. Types with no case get message
     * 0 and no code.
     */
    public static void drawUseAction(ScreenGraphics graphics, int itemType, int heroIndex, int itemIndex, int target, int bag) {
        int messageId = 0;
        int amount = 0;
        switch (itemType) {
            case 0:
                if (((CombatStats) MainGame.actors.elementAt(heroIndex)).getStatus() != 3) {
                    if (((CombatStats) MainGame.actors.elementAt(heroIndex)).getHealth() < ((CombatStats) MainGame.actors.elementAt(heroIndex)).getMaxHealth()) {
                        pendingItemEffect = 30;
                        messageId = 9;
                        ItemInfo[] data;
                        if (bag == 10) {
                            data = ItemManager.getAllItems();
                        } else {
                            data = ItemManager.getItemsOf(bag);
                        }
                        int percent = data[itemIndex].getHealPercent();
                        int flat = data[itemIndex].getHealFlat();
                        // Heal amount is a percentage of max plus a flat part: 30% of 500 plus 50
                        // gives 200, shown in the message.
                        amount = percent * ((CombatStats) MainGame.actors.elementAt(heroIndex)).getMaxHealth() / 100 + flat;
                        break;
                    }
                    messageId = 11;
                    break;
                }
                messageId = 50;
                break;
            case 1:
                if (((CombatStats) MainGame.actors.elementAt(heroIndex)).getStatus() != 3) {
                    if (((CombatStats) MainGame.actors.elementAt(heroIndex)).getEnergy() < ((CombatStats) MainGame.actors.elementAt(heroIndex)).getMaxEnergy()) {
                        pendingItemEffect = 31;
                        messageId = 10;
                        ItemInfo[] data;
                        if (bag == 10) {
                            data = ItemManager.getAllItems();
                        } else {
                            data = ItemManager.getItemsOf(bag);
                        }
                        int percent = data[itemIndex].getHealPercent();
                        int flat = data[itemIndex].getHealFlat();
                        amount = percent * ((CombatStats) MainGame.actors.elementAt(heroIndex)).getMaxEnergy() / 100 + flat;
                        break;
                    }
                    messageId = 13;
                    break;
                }
                messageId = 50;
                break;
            case 2:
                if (((CombatStats) MainGame.actors.elementAt(heroIndex)).getStatus() == 3) {
                    messageId = 52;
                    pendingItemEffect = 32;
                    break;
                }
                messageId = 51;
                break;
            case 3:
                // Type 3 restores health and energy: target 0 needs this hero below max in either,
                // target 1 needs any party member below max.
                switch (target) {
                    case 0:
                        if (((CombatStats) MainGame.actors.elementAt(heroIndex)).getStatus() != 3) {
                            if (((CombatStats) MainGame.actors.elementAt(heroIndex)).getEnergy() < ((CombatStats) MainGame.actors.elementAt(heroIndex)).getMaxEnergy()
                                    || ((CombatStats) MainGame.actors.elementAt(heroIndex)).getHealth() < ((CombatStats) MainGame.actors.elementAt(heroIndex)).getMaxHealth()) {
                                messageId = 54;
                                pendingItemEffect = 33;
                                break;
                            }
                            messageId = 53;
                            break;
                        }
                        messageId = 50;
                        break;
                    case 1:
                        {
                            boolean anyHurt = false;
                            for (int k = 0; k < MainGame.actors.size(); k++) {
                                if (((CombatStats) MainGame.actors.elementAt(k)).getHealth() < ((CombatStats) MainGame.actors.elementAt(k)).getMaxHealth()
                                        || ((CombatStats) MainGame.actors.elementAt(k)).getEnergy() < ((CombatStats) MainGame.actors.elementAt(k)).getMaxEnergy()) {
                                    anyHurt = true;
                                    break;
                                }
                            }
                            if (anyHurt) {
                                messageId = 12;
                                pendingItemEffect = 34;
                                break;
                            }
                            messageId = 14;
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 4:
                if (((CombatStats) MainGame.actors.elementAt(heroIndex)).getStatus() != 3) {
                    if (((CombatStats) MainGame.actors.elementAt(heroIndex)).getPoison() != 0) {
                        messageId = 56;
                        pendingItemEffect = 35;
                        break;
                    }
                    messageId = 55;
                    break;
                }
                messageId = 50;
                break;
            case 5:
                if (((CombatStats) MainGame.actors.elementAt(heroIndex)).getStatus() != 3) {
                    if (((CombatStats) MainGame.actors.elementAt(heroIndex)).getBlind() != 0) {
                        messageId = 58;
                        pendingItemEffect = 36;
                        break;
                    }
                    messageId = 57;
                    break;
                }
                messageId = 50;
                break;
            case 6:
                if (((CombatStats) MainGame.actors.elementAt(heroIndex)).getStatus() != 3) {
                    if (((CombatStats) MainGame.actors.elementAt(heroIndex)).getSilence() != 0) {
                        messageId = 60;
                        pendingItemEffect = 37;
                        break;
                    }
                    messageId = 59;
                    break;
                }
                messageId = 50;
                break;
            case 7:
                if (((CombatStats) MainGame.actors.elementAt(heroIndex)).getStatus() != 3) {
                    if (((CombatStats) MainGame.actors.elementAt(heroIndex)).getSleep() != 0) {
                        messageId = 62;
                        pendingItemEffect = 38;
                        break;
                    }
                    messageId = 61;
                    break;
                }
                messageId = 50;
                break;
            case 8:
                if (((CombatStats) MainGame.actors.elementAt(heroIndex)).getStatus() != 3) {
                    if (((CombatStats) MainGame.actors.elementAt(heroIndex)).getPoison() != 0
                            || ((CombatStats) MainGame.actors.elementAt(heroIndex)).getBlind() != 0
                            || ((CombatStats) MainGame.actors.elementAt(heroIndex)).getSilence() != 0
                            || ((CombatStats) MainGame.actors.elementAt(heroIndex)).getSleep() != 0) {
                        messageId = 64;
                        pendingItemEffect = 39;
                        break;
                    }
                    messageId = 63;
                    break;
                }
                messageId = 50;
                break;
            // Types 10 to 12 are buffs, accepted only when the buff is not already on.
            case 10:
                if (!((CombatStats) MainGame.actors.elementAt(heroIndex)).isAttackUp()) {
                    messageId = 65;
                    pendingItemEffect = 40;
                    break;
                }
                messageId = 66;
                break;
            case 11:
                if (!((CombatStats) MainGame.actors.elementAt(heroIndex)).isDefenseUp()) {
                    messageId = 67;
                    pendingItemEffect = 41;
                    break;
                }
                messageId = 68;
                break;
            case 12:
                if (!((CombatStats) MainGame.actors.elementAt(heroIndex)).isShielded()) {
                    messageId = 69;
                    pendingItemEffect = 42;
                    break;
                }
                messageId = 70;
                break;
            default:
                break;
        }
        UiResources.showMessage(graphics, messageId, ((CombatStats) MainGame.actors.elementAt(heroIndex)).getName(), null, amount);
    }

    /**
     * Applies an item after drawUseAction has approved it. Each type acts only when
     * pendingItemEffect holds that type's code, so an item whose check failed has no effect. Heals
     * add a percentage of max plus a flat amount; a revive sets state 1 and adds only the
     * percentage part. The group restore skips fallen members, and other types clear ailments or
     * set buffs.
     */
    public static void applyItemUse(int itemType, int heroIndex, int itemIndex, int target, int bag) {
        ItemInfo[] data = bag == 10 ? ItemManager.getAllItems() : ItemManager.getItemsOf(bag);
        switch (itemType) {
            case 0:
                if (pendingItemEffect == 30) {
                    int percent = data[itemIndex].getHealPercent();
                    int flat = data[itemIndex].getHealFlat();
                    int maxHp = ((CombatStats) MainGame.actors.elementAt(heroIndex)).getMaxHealth();
                    ((CombatStats) MainGame.actors.elementAt(heroIndex)).addHealth(percent * maxHp / 100 + flat);
                    return;
                }
                break;
            case 1:
                if (pendingItemEffect == 31) {
                    int percent = data[itemIndex].getHealPercent();
                    int flat = data[itemIndex].getHealFlat();
                    int maxMp = ((CombatStats) MainGame.actors.elementAt(heroIndex)).getMaxEnergy();
                    ((CombatStats) MainGame.actors.elementAt(heroIndex)).addEnergy(percent * maxMp / 100 + flat);
                    return;
                }
                break;
            case 2:
                if (pendingItemEffect == 32) {
                    ((CombatStats) MainGame.actors.elementAt(heroIndex)).setState(1);
                    int percent = data[itemIndex].getHealPercent();
                    int maxHp = ((CombatStats) MainGame.actors.elementAt(heroIndex)).getMaxHealth();
                    ((CombatStats) MainGame.actors.elementAt(heroIndex)).addHealth(percent * maxHp / 100);
                    return;
                }
                break;
            case 3:
                {
                    int percent = data[itemIndex].getHealPercent();
                    switch (target) {
                        case 0:
                            if (pendingItemEffect == 33) {
                                int maxHp = ((CombatStats) MainGame.actors.elementAt(heroIndex)).getMaxHealth();
                                int maxMp = ((CombatStats) MainGame.actors.elementAt(heroIndex)).getMaxEnergy();
                                ((CombatStats) MainGame.actors.elementAt(heroIndex)).addHealth(percent * maxHp / 100);
                                ((CombatStats) MainGame.actors.elementAt(heroIndex)).addEnergy(percent * maxMp / 100);
                                return;
                            }
                            break;
                        case 1:
                            if (pendingItemEffect == 34) {
                                for (int k = 0; k < MainGame.actors.size(); k++) {
                                    // Fallen members (status 3) are skipped, so the group item
                                    // cannot revive.
                                    if (((CombatStats) MainGame.actors.elementAt(k)).getStatus() != 3) {
                                        int maxHp = ((CombatStats) MainGame.actors.elementAt(k)).getMaxHealth();
                                        int maxMp = ((CombatStats) MainGame.actors.elementAt(k)).getMaxEnergy();
                                        ((CombatStats) MainGame.actors.elementAt(k)).addHealth(percent * maxHp / 100);
                                        ((CombatStats) MainGame.actors.elementAt(k)).addEnergy(percent * maxMp / 100);
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 4:
                if (pendingItemEffect == 35) {
                    ((CombatStats) MainGame.actors.elementAt(heroIndex)).setPoison(0);
                    return;
                }
                break;
            case 5:
                if (pendingItemEffect == 36) {
                    ((CombatStats) MainGame.actors.elementAt(heroIndex)).setBlind(0);
                    return;
                }
                break;
            case 6:
                if (pendingItemEffect == 37) {
                    ((CombatStats) MainGame.actors.elementAt(heroIndex)).setSilence(0);
                    return;
                }
                break;
            case 7:
                if (pendingItemEffect == 38) {
                    ((CombatStats) MainGame.actors.elementAt(heroIndex)).setSleep(0);
                    return;
                }
                break;
            case 8:
                if (pendingItemEffect == 39) {
                    ((CombatStats) MainGame.actors.elementAt(heroIndex)).setPoison(0);
                    ((CombatStats) MainGame.actors.elementAt(heroIndex)).setBlind(0);
                    ((CombatStats) MainGame.actors.elementAt(heroIndex)).setSilence(0);
                    ((CombatStats) MainGame.actors.elementAt(heroIndex)).setSleep(0);
                    return;
                }
                break;
            case 10:
                if (pendingItemEffect == 40) {
                    ((CombatStats) MainGame.actors.elementAt(heroIndex)).setAttackUp(true);
                    return;
                }
                break;
            case 11:
                if (pendingItemEffect == 41) {
                    ((CombatStats) MainGame.actors.elementAt(heroIndex)).setDefenseUp(true);
                    return;
                }
                break;
            case 12:
                if (pendingItemEffect == 42) {
                    ((CombatStats) MainGame.actors.elementAt(heroIndex)).setShielded(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws an enemy's name with its level and a one-character suffix in white, right-aligned to
     * end at x 242 and raised by one font line per line number from y 292. The width counts name,
     * level digits and suffix: a 3-character name at level 12 takes 6 character widths.
     */
    private void drawEnemyName(ScreenGraphics graphics, int line, int index) {
        graphics.setColorRgb(255, 255, 255);
        String name = ((BattleUnit) context.actors.elementAt(index)).getName();
        int level = ((BattleUnit) context.actors.elementAt(index)).getLevel();
        int width = (name.length() + String.valueOf(level).length() + 1) * MainGame.charWidth;
        graphics.drawString(new StringBuffer().append(name).append(level).append("\u7ea7").toString(), 242 - width,
                292 - line * MainGame.fontHeight, 0);
    }

    /**
     * Subtracts the damage from the unit's health; the health rules are up to the unit class.
     */
    private void applyDamage(int index, int amount) {
        ((BattleUnit) context.actors.elementAt(index)).addHealth(-amount);
    }

    /**
     * Runs after damage for one enemy and returns at once when MapCanvas.checkFirstKey() is true.
     * A unit that is not alive gets the death sprite, loses its stun and goes to actor state 6. A
     * living unit can get the skill's ailment only in effect state 0, for a skill with a non-zero
     * pendingEffect, when it did not dodge and a 0 to 99 roll falls below the skill's power. For
     * example, power 30 needs a roll under 30.
     */
    public final void applyStatusEffect(int index) {
        if (MapCanvas.checkFirstKey()) {
            return;
        }
        if (!((BattleUnit) context.actors.elementAt(index)).isAlive()) {
            ((BattleUnit) context.actors.elementAt(index)).sprite = deathSprite;
            ((BattleUnit) context.actors.elementAt(index)).applyStun(0);
            ((BattleUnit) context.actors.elementAt(index)).actorState = 6;
            return;
        }
        if (effectState == 0) {
            if (commandType == 1 && pendingEffect != 0 && !((BattleUnit) context.actors.elementAt(index)).isDodged()
                    && GameUtils.randomInt(0, 99) < SkillManager.getSkillArray(UiResources.actingHero)[skillIdx].getPower()) {
                switch (pendingEffect) {
                    case 1:
                        // An ailment is applied only to a unit that does not already have it, so
                        // its duration is not restarted.
                        if (((BattleUnit) context.actors.elementAt(index)).getStun() == 0) {
                            ((BattleUnit) context.actors.elementAt(index)).applyStun(pendingEffect);
                            return;
                        }
                        break;
                    case 2:
                        if (((BattleUnit) context.actors.elementAt(index)).getBleed() == 0) {
                            ((BattleUnit) context.actors.elementAt(index)).applyBleed(pendingEffect);
                            return;
                        }
                        break;
                    case 3:
                        if (((BattleUnit) context.actors.elementAt(index)).getBlind() == 0) {
                            ((BattleUnit) context.actors.elementAt(index)).applyBlind(pendingEffect);
                            return;
                        }
                        break;
                    case 4:
                        if (((BattleUnit) context.actors.elementAt(index)).getSeal() == 0) {
                            ((BattleUnit) context.actors.elementAt(index)).applySeal(pendingEffect);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs applyStatusEffect on the single target or on every enemy, then moves the flow to stage
     * 5.
     */
    public final void applyEffects() {
        switch (targetMode) {
            case 0:
                applyStatusEffect(selected);
                break;
            case 1:
                for (int i = 0; i < context.actors.size(); i++) {
                    applyStatusEffect(i);
                }
                break;
            default:
                break;
        }
        nextState = 5;
    }

    /**
     * Announces defeated enemies (actor state 6 or 3) with message 22, three lines down before
     * wrapping back to the top. The stage does not advance while any enemy is in one of those
     * states; once none is, it moves to stage 6.
     */
    public final void drawDefeated(ScreenGraphics graphics) {
        int found = 0;
        for (int i = 0; i < context.actors.size(); i++) {
            if (((BattleUnit) context.actors.elementAt(i)).actorState == 6 || ((BattleUnit) context.actors.elementAt(i)).actorState == 3) {
                found = 1;
                break;
            }
        }
        if (found == 1) {
            int line = 0;
            UiResources.messageY = UiResources.defaultMessageY;
            for (int i = 0; i < context.actors.size(); i++) {
                if (((BattleUnit) context.actors.elementAt(i)).actorState == 6 || ((BattleUnit) context.actors.elementAt(i)).actorState == 3) {
                    UiResources.showMessage(graphics, 22, ((BattleUnit) context.actors.elementAt(i)).getName(), null, 0);
                    line++;
                    UiResources.messageY += MainGame.fontHeight;
                    if (line > 2) {
                        UiResources.messageY = UiResources.defaultMessageY;
                        line = 0;
                    }
                }
            }
            return;
        }
        UiResources.messageY = UiResources.defaultMessageY;
        nextState = 6;
    }

    /**
     * Works through the acting hero's end-of-turn status over several calls. Phase 0 computes and
     * shows poison loss, phase 1 applies it and marks the hero fallen if no longer alive, phase 2
     * announces fallen heroes, and phase 3 resets and moves the battle to stage 7.
     */
    public final void updateStatus(ScreenGraphics graphics) {
        switch (statusPhase) {
            case 0:
                // 中毒：每回合扣除当前生命的十分之一
                if (((CombatStats) heroes.elementAt(UiResources.actingHero)).getPoison() != 0 && !poisonShown) {
                    // Loss is a tenth of current health, rounded down: 85 health loses 8. The
                    // third poisoned turn clears the poison, but that turn's loss is still
                    // applied.
                    poisonDamage = ((CombatStats) heroes.elementAt(UiResources.actingHero)).getHealth() / 10;
                    ((CombatStats) heroes.elementAt(UiResources.actingHero)).addPoisonTurns(1);
                    if (((CombatStats) heroes.elementAt(UiResources.actingHero)).getPoisonTurns() == 3) {
                        ((CombatStats) heroes.elementAt(UiResources.actingHero)).setPoison(0);
                        ((CombatStats) heroes.elementAt(UiResources.actingHero)).setPoisonTurns(0);
                    }
                    poisonShown = true;
                }
                if (poisonShown) {
                    UiResources.waitTimer.tick();
                    UiResources.waitTimer.setThreshold(4);
                    if (!UiResources.waitTimer.checkAndReset()) {
                        UiResources.showMessage(graphics, 41, ((CombatStats) heroes.elementAt(UiResources.actingHero)).getName(), null, poisonDamage);
                        return;
                    }
                    poisonShown = false;
                    statusPhase = 1;
                    return;
                }
                // Without poison, phases 1 and 2 are skipped.
                statusPhase = 3;
                return;
            case 1:
                {
                    int index = UiResources.actingHero;
                    ((CombatStats) heroes.elementAt(index)).addHealth(-poisonDamage);
                    if (!((CombatStats) heroes.elementAt(index)).isAlive()) {
                        ((CombatStats) heroes.elementAt(index)).setState(3);
                    }
                    statusPhase = 2;
                    return;
                }
            case 2:
                {
                    int found = 0;
                    for (int i = 0; i < heroes.size(); i++) {
                        // A fallen hero not yet flagged has not been announced; once the timer
                        // passes, every fallen hero is flagged so each is announced only once.
                        if (((CombatStats) heroes.elementAt(i)).getStatus() == 3 && !((CombatStats) heroes.elementAt(i)).isFlagged()) {
                            found = 1;
                            break;
                        }
                    }
                    if (found == 1) {
                        for (int i = 0; i < heroes.size(); i++) {
                            if (((CombatStats) heroes.elementAt(i)).getStatus() == 3 && !UiResources.waitTimer.checkAndReset()) {
                                UiResources.waitTimer.tick();
                                UiResources.waitTimer.setThreshold(4);
                                if (!UiResources.waitTimer.checkAndReset()) {
                                    UiResources.showMessage(graphics, 36, ((CombatStats) heroes.elementAt(i)).getName(), null, 0);
                                } else {
                                    for (int k = 0; k < heroes.size(); k++) {
                                        if (((CombatStats) heroes.elementAt(k)).getStatus() == 3) {
                                            ((CombatStats) heroes.elementAt(k)).setFlagged(true);
                                        }
                                    }
                                    statusPhase = 3;
                                }
                            }
                        }
                        return;
                    }
                    statusPhase = 3;
                    return;
                }
            case 3:
                statusPhase = 0;
                poisonShown = false;
                nextState = 7;
                break;
            default:
                break;
        }
    }

    /**
     * Shows the defeat message for a set time, then branches on MainGame.fightEndFlag. At 0 the
     * battle goes to mode 2 and MainGame.smsScreen opens on its main page at step 11. At 1 every
     * hero is restored, the earlier music, escape flag and script are resumed, the flag moves to 2
     * and the battle screen is reset. Other values do nothing after the message.
     */
    public final void handleGameOver(ScreenGraphics graphics) {
        UiResources.waitTimer.tick();
        UiResources.waitTimer.setThreshold(4);
        if (!UiResources.waitTimer.checkAndReset()) {
            UiResources.showMessage(graphics, 73, null, null, 0);
            return;
        }
        if (MainGame.fightEndFlag == 0) {
            BattleScreen.mode = 2;
            MainGame.smsScreen.state = 0;
            MainGame.smsScreen.sent = false;
            SmsPurchaseScreen.step = 11;
            MainGame.smsScreen.mode = 1;
            MainGame.smsScreen.open("main", false);
            GameCanvas.setCustomFlags(14);
            return;
        }
        if (MainGame.fightEndFlag == 1) {
            for (int i = 0; i < heroes.size(); i++) {
                MainGame.restoreActor(i);
            }
            if (MainGame.previousMusic != null) {
                MainGame.playMusic(MainGame.previousMusic);
            }
            MainGame.noticeState = 0;
            MainGame.noEscape = 0;
            GameCanvas.setCustomFlags(2);
            MainGame.fightEndFlag = 2;
            context.reset();
            MainGame.currentScript.setRunning(true);
        }
    }

    /**
     * Adds each enemy's gold and experience to the totals, skipping units in actor state 5. Either
     * doubling flag or BattleScreen.bonusReward doubles the amount with a left shift: 30 gold
     * becomes 60. The totals are added to, not replaced, so this must run once per battle before
     * resetAfterBattleFinal clears them.
     */
    public final void collectRewards() {
        for (int i = 0; i < units.length; i++) {
            if (units[i].actorState != 5) {
                if (!doubleDamage && !BattleScreen.bonusReward) {
                    totalGold += units[i].getGold();
                } else {
                    totalGold += units[i].getGold() << 1;
                }
                if (!doubleExp && !BattleScreen.bonusReward) {
                    totalExp += units[i].getExp();
                } else {
                    totalExp += units[i].getExp() << 1;
                }
            }
        }
    }

    /**
     * True when any hero's level is at least the given level; used to find which level-cap band
     * the party is in.
     */
    public final boolean anyHeroAtLeast(int level) {
        for (int i = 0; i < heroes.size(); i++) {
            if (((CombatStats) heroes.elementAt(i)).getLevel() >= level) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every hero below level 99 gets the full totalExp, not a share of it.
     */
    public final void distributeExp() {
        for (int i = 0; i < heroes.size(); i++) {
            if (((CombatStats) heroes.elementAt(i)).getLevel() < 99) {
                ((CombatStats) heroes.elementAt(i)).addExp(totalExp);
            }
        }
    }

    /**
     * Returns false whenever MapCanvas.checkSecondKey() is true; otherwise true only when every
     * hero is exactly level 99.
     */
    public final boolean allHeroesMaxLevel() {
        if (MapCanvas.checkSecondKey()) {
            return false;
        }
        for (int i = 0; i < heroes.size(); i++) {
            if (((CombatStats) heroes.elementAt(i)).getLevel() != 99) {
                return false;
            }
        }
        return true;
    }

    /**
     * Brings each fallen hero (status 3) back to state 1 with 1 health.
     */
    private void reviveFallen() {
        for (int i = 0; i < heroes.size(); i++) {
            if (((CombatStats) heroes.elementAt(i)).getStatus() == 3) {
                ((CombatStats) heroes.elementAt(i)).setState(1);
                ((CombatStats) heroes.elementAt(i)).setHealth(1);
            }
        }
    }

    /**
     * Runs the level-up screen. On entry it checks hero 0's experience against level*level + 10
     * (level 5 needs 35) and whether the party's level band is unlocked. If so, each call levels
     * the party once via reset until levelUpDone is set. Then the new levels are shown with
     * message 45, fallen heroes are revived and resultStep becomes 4. If not, fallen heroes are
     * revived and resultStep becomes 4 at once.
     */
    public final void updateLevelUp(ScreenGraphics graphics) {
        if (!allHeroesMaxLevel()) {
            if (levelUpState == 0) {
                int exp = ((CombatStats) heroes.elementAt(0)).getExp();
                int level = ((CombatStats) heroes.elementAt(0)).getLevel();
                int canLevel;
                // 经验足够时还要检查等级上限是否已解锁
                if (exp >= level * level + 10) {
                    // Bands: below CombatStats.baseSpacing levels are always open, up to
                    // baseOffset they need the first cap unlocked, and beyond that the second.
                    if (!anyHeroAtLeast(CombatStats.baseSpacing)) {
                        canLevel = 1;
                    } else if (!anyHeroAtLeast(CombatStats.baseOffset) && anyHeroAtLeast(CombatStats.baseSpacing)) {
                        canLevel = CombatStats.firstCapUnlocked() ? 1 : 0;
                    } else if (anyHeroAtLeast(CombatStats.baseOffset)) {
                        canLevel = CombatStats.secondCapUnlocked() ? 1 : 0;
                    } else {
                        canLevel = 0;
                    }
                } else {
                    canLevel = 0;
                }
                if (canLevel == 1) {
                    levelUpState = 1;
                } else {
                    reviveFallen();
                    resultStep = 4;
                }
            }
            if (levelUpState != 1) {
                return;
            }
            reset();
            // levelUpDone is set only once hero 0 lacks experience for another level, so the
            // results wait until all levels are gained.
            if (!levelUpDone) {
                return;
            }
            UiResources.messageY = UiResources.defaultMessageY;
            UiResources.waitTimer.setThreshold(4);
            UiResources.waitTimer.tick();
            if (!UiResources.waitTimer.checkAndReset()) {
                int line = 0;
                for (int i = 0; i < heroes.size(); i++) {
                    UiResources.showMessage(graphics, 45, ((CombatStats) heroes.elementAt(i)).getName(), null, ((CombatStats) heroes.elementAt(i)).getLevel());
                    line++;
                    UiResources.messageY += MainGame.fontHeight;
                    // Message lines wrap back to the top after three heroes.
                    if (line > 2) {
                        line = 0;
                        UiResources.messageY = UiResources.defaultMessageY;
                    }
                }
                return;
            }
            reviveFallen();
            levelUpState = 0;
            UiResources.messageY = UiResources.defaultMessageY;
        }
        resultStep = 4;
    }

    /**
     * Grants one level to the whole party when hero 0's experience allows and the party's band is
     * unlocked; a locked band sets resultStep to 4. The checks run in order, so a level gained in
     * the first band can push a hero into the next band and grant a second level in the same call.
     */
    public final void reset() {
        if (!anyHeroAtLeast(CombatStats.baseSpacing)) {
            levelUpAll();
        }
        if (!anyHeroAtLeast(CombatStats.baseOffset) && anyHeroAtLeast(CombatStats.baseSpacing)) {
            if (CombatStats.firstCapUnlocked()) {
                levelUpAll();
            } else {
                resultStep = 4;
            }
        }
        if (anyHeroAtLeast(CombatStats.baseOffset)) {
            if (CombatStats.secondCapUnlocked()) {
                levelUpAll();
                return;
            }
            resultStep = 4;
        }
    }

    /**
     * Hero 0's experience and level set the requirement for the whole party: at level 5, 35
     * experience lets every hero gain a level. Without enough, levelUpDone is set instead.
     */
    private void levelUpAll() {
        int exp = ((CombatStats) heroes.elementAt(0)).getExp();
        int needed = ((CombatStats) heroes.elementAt(0)).getLevel() * ((CombatStats) heroes.elementAt(0)).getLevel() + 10;
        if (exp >= needed) {
            for (int k = 0; k < heroes.size(); k++) {
                levelUp(k, exp, needed);
            }
            return;
        }
        levelUpDone = true;
    }

    /**
     * Adds one level to the hero, stores the leftover experience on hero 0, counts a tick every
     * tenth level, and grants stat gains by level band. Gains rise in steps of 20 levels, with
     * separate tables for two pairs of fixed character names; any other name gets the level but no
     * stat gains. Example: leftover 40 - 35 = 5.
     */
    public final void levelUp(int index, int exp, int needed) {
        ((CombatStats) heroes.elementAt(index)).addLevel(1);
        ((CombatStats) heroes.elementAt(0)).setExp(exp - needed);
        if (((CombatStats) heroes.elementAt(index)).getLevel() % 10 == 0) {
            ((CombatStats) heroes.elementAt(index)).incrementTicks(1);
        }
        int level = ((CombatStats) heroes.elementAt(index)).getLevel();
        String name = ((CombatStats) heroes.elementAt(index)).getName();
        // 按角色与等级段增加属性
        if (level < 21) {
            if (name.equals("\u674e\u6df3\u98ce") || name.equals("\u6c90\u665f")) {
                adjustStatsByLevelGroup(index, 5, 3, 3, 2, 2, 1);
                return;
            }
            if (name.equals("\u67f3\u95fb\u6a31") || name.equals("\u4e91\u5919\u7476")) {
                adjustStatsByLevelGroup(index, 4, 4, 2, 1, 3, 2);
                return;
            }
        } else if (level >= 21 && level < 41) {
            if (name.equals("\u674e\u6df3\u98ce") || name.equals("\u6c90\u665f")) {
                adjustStatsByLevelGroup(index, 7, 5, 4, 3, 3, 2);
                return;
            }
            if (name.equals("\u67f3\u95fb\u6a31") || name.equals("\u4e91\u5919\u7476")) {
                adjustStatsByLevelGroup(index, 6, 6, 3, 2, 4, 3);
                return;
            }
        } else if (level >= 41 && level < 61) {
            if (name.equals("\u674e\u6df3\u98ce") || name.equals("\u6c90\u665f")) {
                adjustStatsByLevelGroup(index, 9, 7, 5, 4, 4, 3);
                return;
            }
            if (name.equals("\u67f3\u95fb\u6a31") || name.equals("\u4e91\u5919\u7476")) {
                adjustStatsByLevelGroup(index, 8, 8, 4, 3, 5, 4);
                return;
            }
        } else if (level >= 61 && level < 81) {
            if (name.equals("\u674e\u6df3\u98ce") || name.equals("\u6c90\u665f")) {
                adjustStatsByLevelGroup(index, 11, 9, 6, 5, 5, 4);
                return;
            }
            if (name.equals("\u67f3\u95fb\u6a31") || name.equals("\u4e91\u5919\u7476")) {
                adjustStatsByLevelGroup(index, 10, 10, 5, 4, 6, 5);
                return;
            }
        } else {
            if (name.equals("\u674e\u6df3\u98ce") || name.equals("\u6c90\u665f")) {
                adjustStatsByLevelGroup(index, 13, 11, 7, 6, 6, 5);
                return;
            }
            if (name.equals("\u67f3\u95fb\u6a31") || name.equals("\u4e91\u5919\u7476")) {
                adjustStatsByLevelGroup(index, 12, 12, 6, 5, 7, 6);
            }
        }
    }

    /**
     * Adds the given gains and refills energy. Health is refilled to the new max only for heroes
     * not fallen. The last three arguments feed addDistance, addPower and addCost, the stats
     * calcAttack, the accuracy roll and dodgeValue read.
     */
    private void adjustStatsByLevelGroup(int index, int maxHealth, int maxEnergy, int attack, int magic, int defense, int dodge) {
        ((CombatStats) heroes.elementAt(index)).addMaxHealth(maxHealth);
        if (((CombatStats) heroes.elementAt(index)).getStatus() != 3) {
            ((CombatStats) heroes.elementAt(index)).setHealth(((CombatStats) heroes.elementAt(index)).getMaxHealth());
        }
        ((CombatStats) heroes.elementAt(index)).addMaxEnergy(maxEnergy);
        ((CombatStats) heroes.elementAt(index)).setEnergy(((CombatStats) heroes.elementAt(index)).getMaxEnergy());
        ((CombatStats) heroes.elementAt(index)).addAttack(attack);
        ((CombatStats) heroes.elementAt(index)).addDistance(magic);
        ((CombatStats) heroes.elementAt(index)).addPower(defense);
        ((CombatStats) heroes.elementAt(index)).addCost(dodge);
    }

    /**
     * Adds one to the global SkillInfo counter for each skill, over all heroes, whose proficiency
     * has reached its max, and returns the counter. Calling it twice counts the same skills twice,
     * until updateSkillLevelUp resets the counter.
     */
    public final int countSkillUps() {
        for (int i = 0; i < heroes.size(); i++) {
            skillExp = currentStatsOf(i);
            skillExpMax = maxStatsOf(i);
            for (int k = 0; k < skillExp.length; k++) {
                if (skillExp[k] >= skillExpMax[k]) {
                    SkillInfo.incrementGlobalCount(1);
                }
            }
        }
        return SkillInfo.getGlobalCount();
    }

    /**
     * Announces each ready skill with message 46, stepping down one line per skill and wrapping
     * after the counted number of lines. When the timer (threshold 8) passes, every ready skill
     * below level 5 has its proficiency cleared, gets a new max from the table plus 10, one more
     * level, 5 more power and a rate gain. Then the counter is reset and resultStep moves to 5.
     */
    public final void updateSkillLevelUp(ScreenGraphics graphics) {
        if (skillUpPending != 0) {
            for (int i = 0; i < heroes.size(); i++) {
                skillExp = currentStatsOf(i);
                skillExpMax = maxStatsOf(i);
                SkillInfo[] skills = SkillManager.getSkillArray(i);
                String[] names = new String[skills.length];
                for (int j = 0; j < skills.length; j++) {
                    names[j] = skills[j].getName();
                }
                skillNames = names;
                for (int k = 0; k < skillExp.length; k++) {
                    if (skillExp[k] >= skillExpMax[k]) {
                        int count = SkillInfo.getGlobalCount();
                        UiResources.waitTimer.tick();
                        UiResources.waitTimer.setThreshold(8);
                        if (!UiResources.waitTimer.checkAndReset()) {
                            UiResources.showMessage(graphics, 46, skillNames[k], null, 0);
                            if ((UiResources.messageY += MainGame.fontHeight) > UiResources.defaultMessageY + MainGame.fontHeight * (count - 1)) {
                                UiResources.messageY = UiResources.defaultMessageY;
                            }
                        } else {
                            for (int h = 0; h < heroes.size(); h++) {
                                int[] exp = currentStatsOf(h);
                                int[] max = maxStatsOf(h);
                                for (int s = 0; s < exp.length; s++) {
                                    if (exp[s] >= max[s]) {
                                        SkillInfo[] first = SkillManager.getSkillArray(h);
                                        if (first[s].getLevel() < 5) {
                                            first[s].setProficiency(0);
                                        }
                                        SkillInfo[] second = SkillManager.getSkillArray(h);
                                        if (second[s].getLevel() < 5) {
                                            // Column 8 of the skill's row sets the new max
                                            // proficiency before boostMaxProficiency adds 10: a
                                            // table value of 50 ends as 60.
                                            String nextMax = TextLookup.lookup("/allSkill.db", String.valueOf(second[s].getId()), 8);
                                            second[s].setMaxProficiency(Integer.parseInt(nextMax));
                                        }
                                        SkillInfo[] third = SkillManager.getSkillArray(h);
                                        if (third[s].getLevel() < 5) {
                                            third[s].levelUp(1);
                                            third[s].boostMaxProficiency(10);
                                            third[s].boostPower(5);
                                            int id = third[s].getId();
                                            String kind = TextLookup.lookup("/allSkill.db", String.valueOf(id), 4);
                                            // Column 4 gives the skill kind: 0 raises the physical
                                            // rate by column 9, 1 raises the martial rate by
                                            // column 14, other kinds raise no rate.
                                            switch (Integer.parseInt(kind)) {
                                                case 0:
                                                    {
                                                        String gain = TextLookup.lookup("/allSkill.db", String.valueOf(id), 9);
                                                        third[s].increasePhysicalRate(Integer.parseInt(gain));
                                                        break;
                                                    }
                                                case 1:
                                                    {
                                                        String gain = TextLookup.lookup("/allSkill.db", String.valueOf(id), 14);
                                                        third[s].increaseMartialRate(Integer.parseInt(gain));
                                                        break;
                                                    }
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }
                            skillUpPending = 0;
                            SkillInfo.resetGlobalCount(0);
                            resultStep = 5;
                        }
                    }
                }
            }
            return;
        }
        // Without pending skill level-ups the results go straight to stage 5.
        skillUpPending = 0;
        resultStep = 5;
    }

    /**
     * Snapshot of each skill's current proficiency for one hero, in skill array order.
     */
    private static int[] currentStatsOf(int heroIndex) {
        SkillInfo[] skills = SkillManager.getSkillArray(heroIndex);
        int[] values = new int[skills.length];
        for (int j = 0; j < skills.length; j++) {
            values[j] = skills[j].getProficiency();
        }
        return values;
    }

    /**
     * Snapshot of each skill's max proficiency, indexed like currentStatsOf.
     */
    private static int[] maxStatsOf(int heroIndex) {
        SkillInfo[] skills = SkillManager.getSkillArray(heroIndex);
        int[] values = new int[skills.length];
        for (int j = 0; j < skills.length; j++) {
            values[j] = skills[j].getMaxProficiency();
        }
        return values;
    }

    /**
     * Leaves the battle: resets message position, level-up flag, bonus flag, reward totals, drop
     * flag and result stage, resets the battle screen, plays the earlier music, clears the four
     * ailments on every hero and updates actor status.
     */
    public final void resetAfterBattleFinal() {
        UiResources.messageX = UiResources.defaultMessageX;
        UiResources.messageY = UiResources.defaultMessageY;
        levelUpDone = false;
        BattleScreen.bonusReward = false;
        context.reset();
        BattleScreen.paused = false;
        if (MainGame.olderMusic != null) {
            MainGame.playMusic(MainGame.olderMusic);
        }
        GameCanvas.setCustomFlags(2);
        totalGold = 0;
        totalExp = 0;
        dropFound = false;
        resultStep = 0;
        BattleController.enemiesCannotFlee = false;
        for (int i = 0; i < heroes.size(); i++) {
            clearAilments(i);
        }
        MainGame.updateActorStatus();
    }

    /**
     * Clears silence, poison, blind and sleep; attack-up, defense-up and shield are left as they
     * are.
     */
    public final void clearAilments(int index) {
        ((CombatStats) heroes.elementAt(index)).setSilence(0);
        ((CombatStats) heroes.elementAt(index)).setPoison(0);
        ((CombatStats) heroes.elementAt(index)).setBlind(0);
        ((CombatStats) heroes.elementAt(index)).setSleep(0);
    }
}
