/*
 * Runs enemy turns in a battle one frame per update call, moving the actor at currentIndex through
 * nested state, subState and phase counters. Each turn chooses between a plain attack and one of
 * three skill slots read from /allSkill.db. It then rolls a hit against the chosen hero's
 * equipment-based evasion, plays the message and bouncing-number animations, subtracts health,
 * announces fallen heroes and may inflict a status effect. resetTurn then advances currentIndex
 * and returns to state 0. Stun, seal, blind and bleed on the acting unit, and shield and
 * defense-up on the target, each wear off through their own per-unit counters. Every timed pause
 * here goes through UiResources.waitTimer.
 */
package battle;

import RenroNex.GameUtils;
import RenroNex.ScreenGraphics;
import game.MainGame;
import game.MapCanvas;
import java.util.Vector;
import app.text.TextLookup;

/**
 * Holds the progress of the current turn between frames. The constructor does nothing, so session,
 * heroes and skillManager must be assigned before update is first called.
 */
public final class BattleController
{
    /**
     * Upward pixel lift for each frame of the miss marker and damage numbers. frameIndex walks
     * from 0 to the last index (9), so a number climbs to 16 pixels and settles back to 5.
     */
    private int[] bounceOffsets = {5, 8, 11, 13, 16, 12, 7, 9, 5, 5};
    /**
     * Shared by the miss animation, the multiplier-1 skill popup and drawDamage. Each of those
     * sets it back to 0 after the last offset; resetTurn leaves it alone.
     */
    private int frameIndex;
    /**
     * Once true, frameIndex stops advancing, so the final frame stays on screen while waitTimer
     * runs. resetTurn clears it.
     */
    private boolean animationDone = false;
    /**
     * Makes countDead run once per damage display; drawDamage clears it when leaving phase 4.
     */
    private boolean countedFallen;
    private int fallenCount;
    /**
     * countDead adds to this field rather than a local, so it must be zeroed between displays.
     * drawDamage does that on leaving phase 4.
     */
    private int deadCount;
    /**
     * The 1-to-10 roll from damageUnit. Only the value 1 makes showStatusEffect show a message.
     */
    private int statusRoll;
    /**
     * Which effect applyStatus set (1 to 4), choosing message 37 to 40. It is left unchanged when
     * the hero already had that effect.
     */
    private int statusKind;
    private int statusTarget;
    /**
     * When true, subState 2 skips its low-health check and sends the unit straight to the attack
     * phases.
     */
    public static boolean enemiesCannotFlee;
    /**
     * session, heroes and skillManager are never assigned in this class.
     */
    BattleScreen session;
    Vector heroes;
    SkillManager skillManager;
    /**
     * Index into session.actors of the acting unit. resetTurn, a stunned turn and spawnEnemies
     * each advance it, and nothing here wraps it.
     */
    public int currentIndex;
    /**
     * Actor picked by a healing skill (skillType 1); phase 2 heals it once the skill animation
     * finishes.
     */
    private int selectedIndex;
    /**
     * Drawn from 1 to 100 by decideAction; 5 or less sends the turn to subState 2.
     */
    private int roll;
    private int damage;
    /**
     * Built only for targetMode 1. It has one entry per hero, in heroes order, fallen heroes
     * included.
     */
    private int[] damages;
    /**
     * Drawn from 0 to 99 each turn. Below 10, a plain attack doubles the attack value and uses
     * message 17.
     */
    private int critRoll;
    /**
     * Stays 0 until phase 1 has rolled the hit. The roll then happens once while the attack
     * animation spans several frames.
     */
    public static int turnDone;
    /**
     * Column 10 of the skill row. The value 1 doubles the health removed and turns on the skill
     * damage popup.
     */
    private int multiplier;
    /**
     * Column 6 of the skill row. 0 means no effect, 1 to 4 a given effect, and 5 a random one of
     * those four. The same number is also stored as the effect's value on the hero.
     */
    private int statusType;
    /**
     * Column 4 of the skill row: 0 damages, 1 heals a chosen actor, 3 spawns units. Other values
     * have no branch.
     */
    private int skillType;
    /**
     * Column 5 of the skill row: 0 hits targetUnit only, 1 hits every hero not at status 3.
     */
    public static int targetMode;
    private int[] skillCode;
    private String skillName;
    /**
     * 1 is a plain attack, and 2 to 4 use skill slots A, B and C. Below 2, calcDodge and
     * calcDefense use normal stats; from 2 up they use enhanced stats.
     */
    private int stage;
    private int amount;
    /**
     * One hero index is used for heroes, MainGame.actors and EquipManager alike, so the code
     * relies on those sharing one order.
     */
    private int targetUnit;
    /**
     * 0 checks stun and bleed, 1 acts, 2 applies bleed damage.
     */
    private int state;
    /**
     * 0 chooses the action, 1 runs the phases, 2 checks the unit's low health.
     */
    private int subState;
    /**
     * Steps of an action: 0 target, 1 hit roll, 2 miss or skill animation, 3 hit pose, 4 damage
     * display, 5 apply damage, 6 fallen heroes, 7 status message, 8 end turn.
     */
    private int phase;
    /**
     * Set once pickTarget lands on a live hero, so later showAttackMessage calls keep the message
     * without picking again.
     */
    private boolean rolled;
    /**
     * Steps of bleed state 2: 0 apply the loss, 1 announce deaths, 2 return to state 1.
     */
    private int waitState;
    /**
     * While 0, phase 2 plays the skill animation; once nonzero it applies the skill's result. This
     * class only ever sets it to 0.
     */
    public int skillAnimDone;
    private boolean hitLands;
    public BattleController()
    {
    }

    /**
     * Plain-attack choice. A roll of 5 or less (say 3) goes to subState 2 without computing
     * damage. Any other roll (say 50) computes damage first and then runs the attack phases.
     */
    private void decideAction()
    {
        roll = GameUtils.randomInt(1, 100);
        if (roll <= 5)
        {
            subState = 2;
        } else
        {
            calculateDamage();
            subState = 1;
        }
    }

    /**
     * Advances the battle by one frame and draws that frame's messages. Each branch changes at
     * most a few counters, so one action spans many calls.
     */
    public final void update(ScreenGraphics g)
    {
        switch (state)
        {
            case 0:
            {
                // Only an unstunned unit acts. A bleeding unit first goes through state 2 to lose
                // health.
                if (((BattleUnit)session.actors.elementAt(currentIndex)).getStun() == 0)
                {
                    if (((BattleUnit)session.actors.elementAt(currentIndex)).getBleed() != 0)
                    {
                        // Bleed removes a tenth of current health: 45 gives 4. Below 10 health the
                        // division gives 0, which is raised to 2; health 10 to 19 gives 1, which
                        // stays.
                        amount = ((BattleUnit)session.actors.elementAt(currentIndex)).getHealth() / 10;
                        if (amount < 1)
                        {
                            amount = 2;
                        }
                        state = 2;
                        return;
                    } else
                    {
                        state = 1;
                        return;
                    }
                }
                // A stunned unit shows message 37 until the timer fires, then bumps counterA.
                // Starting from 0, counterA reaches 1 at once, so one skipped turn clears the
                // stun.
                UiResources.waitTimer.tick();
                UiResources.waitTimer.setThreshold(4);
                if (UiResources.waitTimer.checkAndReset())
                {
                    ((BattleUnit)session.actors.elementAt(currentIndex)).incrementCounterA(1);
                    if (((BattleUnit)session.actors.elementAt(currentIndex)).getCounterA() == 1)
                    {
                        ((BattleUnit)session.actors.elementAt(currentIndex)).applyStun(0);
                        ((BattleUnit)session.actors.elementAt(currentIndex)).resetCounterA(0);
                    }
                    // The skipped turn moves to the next actor directly, without going through
                    // resetTurn.
                    currentIndex++;
                    return;
                } else
                {
                    UiResources.showMessage(g, 37, ((BattleUnit)session.actors.elementAt(currentIndex)).getName(), null, 0);
                    return;
                }
            }

            case 1:
                switch (subState)
                {
                case 0:
                {
                    // The action choice and the crit chance are drawn fresh each time subState 0
                    // runs.
                    stage = GameUtils.randomInt(1, 4);
                    critRoll = GameUtils.randomInt(0, 99);
                    // Clears the skill-animation flags and the per-skill fields left by the
                    // previous turn, so a plain attack never inherits a multiplier, targetMode or
                    // statusType.
                    skillManager.initialized = false;
                    SkillManager.index = 0;
                    SkillManager.progress = 0;
                    SkillManager.advanced = false;
                    BattleScene.damageShown = false;
                    skillManager.finished = false;
                    SkillManager.spawned = false;
                    skillManager.counter = 0;
                    multiplier = 0;
                    targetMode = 0;
                    skillType = 0;
                    statusType = 0;
                    UiResources.messageY = UiResources.defaultMessageY;
                    switch (stage)
                    {
                    case 1:
                        decideAction();
                        break;

                    case 2:
                    case 3:
                    case 4:
                        // A sealed unit cannot use skills and drops to the seal countdown below.
                        if (((BattleUnit)session.actors.elementAt(currentIndex)).getSeal() == 0)
                        {
                            int skillId = 0;
                            switch (stage)
                            {
                            case 2:
                                skillId = ((BattleUnit)session.actors.elementAt(currentIndex)).getSkillSlotA();
                                session.actors.elementAt(currentIndex);
                                break;

                            case 3:
                                skillId = ((BattleUnit)session.actors.elementAt(currentIndex)).getSkillSlotB();
                                session.actors.elementAt(currentIndex);
                                break;

                            case 4:
                                skillId = ((BattleUnit)session.actors.elementAt(currentIndex)).getSkillSlotC();
                                session.actors.elementAt(currentIndex);
                                break;
                            }
                            // 65535 marks an empty skill slot
                            if (skillId != 65535)
                            {
                                GameUtils.randomInt(0, 99);
                                // Reads the skill's row by id: column 4 type, 10 multiplier, 11
                                // code string, 6 status, 5 target mode, 3 name. Integer.parseInt
                                // throws NumberFormatException on a non-integer column.
                                skillType = Integer.parseInt(TextLookup.lookup("/allSkill.db", String.valueOf(skillId), 4));
                                multiplier = Integer.parseInt(TextLookup.lookup("/allSkill.db", String.valueOf(skillId), 10));
                                String link = TextLookup.lookup("/allSkill.db", String.valueOf(skillId), 11);
                                statusType = Integer.parseInt(TextLookup.lookup("/allSkill.db", String.valueOf(skillId), 6));
                                targetMode = Integer.parseInt(TextLookup.lookup("/allSkill.db", String.valueOf(skillId), 5));
                                skillName = TextLookup.lookup("/allSkill.db", String.valueOf(skillId), 3);
                                Integer.parseInt(TextLookup.lookup("/allSkill.db", String.valueOf(skillId), 12));
                                // parseSkillCode fills session.state.skillCode, which is kept here
                                // for applySkillAction.
                                session.state.parseSkillCode(link);
                                skillCode = session.state.skillCode;
                                // Any skillType other than 0, 1 or 3 computes no damage at this
                                // point.
                                switch (skillType)
                                {
                                default:
                                    break;

                                case 0:
                                    calculateDamage();
                                    break;

                                case 1:
                                {
                                    // A heal goes ahead only if the randomly drawn actor is at or
                                    // below 30% of its max health. With max 200 that means 60 or
                                    // less; otherwise the turn becomes a plain single-target
                                    // attack.
                                    int chosen = GameUtils.randomInt(0, session.actors.size() - 1);
                                    if (((BattleUnit)session.actors.elementAt(chosen)).getHealth() <= (((BattleUnit)session.actors.elementAt(chosen)).getMaxHealth() * 30) / 100)
                                    {
                                        selectedIndex = chosen;
                                    } else
                                    {
                                        stage = 1;
                                        targetMode = 0;
                                        multiplier = 0;
                                        calculateDamage();
                                    }
                                    break;
                                }

                                case 3:
                                    // The spawn skill stays only when fewer than two actors
                                    // remain; otherwise it becomes a plain attack.
                                    if (session.actors.size() >= 2)
                                    {
                                        stage = 1;
                                        targetMode = 0;
                                        multiplier = 0;
                                        calculateDamage();
                                    }
                                    break;
                                }
                                // The attack phases start only when a skill id was found in the
                                // slot.
                                subState = 1;
                                break;
                            }
                            // For an empty slot, stage goes back to 1 but subState stays 0. The
                            // next frame then draws a new stage and critRoll.
                            stage = 1;
                            break;
                        }
                        ((BattleUnit)session.actors.elementAt(currentIndex)).incrementCounterD(1);
                        // The seal is cleared on the third try at a skill, when counterD reaches
                        // 3.
                        if (((BattleUnit)session.actors.elementAt(currentIndex)).getCounterD() == 3)
                        {
                            ((BattleUnit)session.actors.elementAt(currentIndex)).applySeal(0);
                            ((BattleUnit)session.actors.elementAt(currentIndex)).resetCounterD(0);
                        }
                        // A sealed unit continues as a plain attack, through the same path as
                        // stage 1.
                        stage = 1;
                        decideAction();
                        break;

                    default:
                        break;
                    }
                }
                    break;

                case 1:
                    switch (phase)
                    {
                    default:
                        break;

                    case 0:
                        showAttackMessage(g);
                        break;

                    case 1:
                        showAttackMessage(g);
                        // Rolls the hit once; turnDone blocks it on later frames of phase 1.
                        if (turnDone == 0)
                        {
                            ((BattleUnit)session.actors.elementAt(currentIndex)).setAnimation(1);
                            int dexRoll = GameUtils.randomInt(1, 100);
                            int evasion = 0;
                            // Plain attacks use the target's normal equipment attack and getCost;
                            // skills use enhanced attack and getRange.
                            if (stage < 2)
                            {
                                evasion = calcDodge(targetUnit, 0);
                            } else
                            {
                                evasion = calcDodge(targetUnit, 1);
                            }
                            int buffPower = 0;
                            // A shield adds 20% of the target's getCost to evasion, and lasts for
                            // three hit rolls.
                            if (((CombatStats)MainGame.actors.elementAt(targetUnit)).isShielded())
                            {
                                buffPower = ((CombatStats)MainGame.actors.elementAt(targetUnit)).getCost() * 20 / 100;
                                ((CombatStats)MainGame.actors.elementAt(targetUnit)).incrementRollCount(1);
                                if (((CombatStats)MainGame.actors.elementAt(targetUnit)).getRollCount() == 3)
                                {
                                    ((CombatStats)MainGame.actors.elementAt(targetUnit)).resetRollCount(0);
                                    ((CombatStats)MainGame.actors.elementAt(targetUnit)).setShielded(false);
                                }
                            }
                            int evadedBonus = 0;
                            if (((BattleUnit)session.actors.elementAt(currentIndex)).getBlind() != 0)
                            {
                                // A blind attacker adds 70% of the summed evasion. With evasion 30
                                // and no shield, the bonus is 21, so dexRoll must be above 51.
                                evadedBonus = ((evasion + buffPower) * 70) / 100;
                                ((BattleUnit)session.actors.elementAt(currentIndex)).incrementCounterC(1);
                                if (((BattleUnit)session.actors.elementAt(currentIndex)).getCounterC() == 3)
                                {
                                    ((BattleUnit)session.actors.elementAt(currentIndex)).applyBlind(0);
                                    ((BattleUnit)session.actors.elementAt(currentIndex)).resetCounterC(0);
                                }
                            }
                            // dexRoll runs from 1 to 100 and must exceed the total, so a total of
                            // 100 or more means the attack misses.
                            hitLands = dexRoll > evasion + buffPower + evadedBonus;
                            turnDone = 1;
                        }
                        ((BattleUnit)session.actors.elementAt(currentIndex)).actorState = 4;
                        if (((BattleUnit)session.actors.elementAt(currentIndex)).done)
                        {
                            ((BattleUnit)session.actors.elementAt(currentIndex)).setAnimation(0);
                            phase = 2;
                            ((BattleUnit)session.actors.elementAt(currentIndex)).actorState = 1;
                            Highlight.shaking = false;
                            Highlight.highlighted = false;
                        }
                        break;

                    case 2:
                        showAttackMessage(g);
                        // For a plain attack, a miss plays the marker animation and a hit goes to
                        // phase 3.
                        if (stage < 2)
                        {
                            if (!hitLands)
                            {
                                UiResources.showMessage(g, 19, ((CombatStats)heroes.elementAt(targetUnit)).getName(), null, 0);
                                // The marker is drawn over the target, raised by the current
                                // offset.
                                UiResources.drawTenPicture(g, ((CombatStats)heroes.elementAt(targetUnit)).getX() + 10, ((CombatStats)heroes.elementAt(targetUnit)).getY() + 18 - bounceOffsets[frameIndex]);
                                if (!animationDone)
                                {
                                    frameIndex++;
                                }
                                // After frame 9 the timer runs with threshold 1, then the turn
                                // ends. frameIndex is cleared here because resetTurn leaves it.
                                if (frameIndex == bounceOffsets.length - 1)
                                {
                                    animationDone = true;
                                    UiResources.waitTimer.tick();
                                    UiResources.waitTimer.setThreshold(1);
                                    if (UiResources.waitTimer.checkAndReset())
                                    {
                                        resetTurn();
                                        frameIndex = 0;
                                    }
                                }
                            } else
                            {
                                phase = 3;
                            }
                        } else
                        if (skillAnimDone == 0)
                        {
                            switch (skillType)
                            {
                            case 0:
                                switch (targetMode)
                                {
                                case 0:
                                {
                                    int px = ((CombatStats)heroes.elementAt(targetUnit)).getX();
                                    int py = ((CombatStats)heroes.elementAt(targetUnit)).getY();
                                    // The effect is centred 15 pixels into the target's position.
                                    skillManager.applySkillAction(g, this, multiplier, skillCode, px + 15, py + 15);
                                    if (multiplier == 1)
                                    {
                                        int r = damage;
                                        int py2 = py;
                                        int px2 = px;
                                        // The multiplier-1 popup advances one frame on each even,
                                        // nonzero progress value. After the last offset it sets
                                        // damageShown and clears progress.
                                        if (SkillManager.progress > 0 && SkillManager.progress % 2 == 0)
                                        {
                                            frameIndex++;
                                            UiResources.drawNumberString(g, UiResources.loseBloodPicture, (new StringBuffer()).append("-").append(String.valueOf(r)).toString(), px2, (py2 + 10) - bounceOffsets[frameIndex], 14, 14);
                                            if (frameIndex == bounceOffsets.length - 1)
                                            {
                                                frameIndex = 0;
                                                BattleScene.damageShown = true;
                                                SkillManager.progress = 0;
                                            }
                                        }
                                        break;
                                    }
                                    break;
                                }

                                case 1:
                                    // An area skill animates over each hero not at status 3.
                                    for (int i = 0; i < heroes.size(); i++)
                                    {
                                        if (((CombatStats)heroes.elementAt(i)).getStatus() == 3)
                                        {
                                            continue;
                                        }
                                        int px = ((CombatStats)heroes.elementAt(i)).getX() + 15;
                                        int py = ((CombatStats)heroes.elementAt(i)).getY() + 15;
                                        skillManager.applySkillAction(g, this, multiplier, skillCode, px, py);
                                    }

                                    break;
                                }
                                break;

                            case 3:
                                // The spawn skill hands each frame to spawnEnemies, which ends the
                                // turn itself.
                                spawnEnemies();
                                return;

                            case 1:
                                // A heal animates at the chosen actor's positionX and base Y.
                                int targetX = ((BattleUnit)session.actors.elementAt(selectedIndex)).positionX;
                                int targetY = ((BattleUnit)session.actors.elementAt(selectedIndex)).getBaseY();
                                skillManager.applySkillAction(g, this, multiplier, skillCode, targetX, targetY);
                                break;
                            }
                        } else
                        {
                            switch (skillType)
                            {
                            case 0:
                                // Once the animation is done, a damage skill moves on to the hit
                                // pose.
                                phase = 3;
                                break;

                            case 1:
                                int maxHp = ((BattleUnit)session.actors.elementAt(selectedIndex)).getMaxHealth();
                                // A heal restores 60% of max health (max 250 gives 150) and ends
                                // the turn without any damage phases.
                                int healAmount = (maxHp * 6) / 10;
                                ((BattleUnit)session.actors.elementAt(selectedIndex)).addHealth(healAmount);
                                ((BattleUnit)session.actors.elementAt(currentIndex)).actorState = 1;
                                resetTurn();
                                break;

                            case 2:
                            default:
                                break;
                            }
                        }
                        break;

                    case 6:
                        announceFallen(g);
                        break;

                    case 3:
                        showAttackMessage(g);
                        setHitState();
                        break;

                    case 4:
                        // Dead heroes are counted on the first frame of phase 4 only.
                        if (!countedFallen)
                        {
                            fallenCount = countDead();
                            countedFallen = true;
                        }
                        // The attack message is hidden only when all three heroes take an area hit
                        // and none has fallen. That leaves room for the three damage lines, which
                        // drawDamage starts higher.
                        if (heroes.size() != 3 || targetMode != 1 || fallenCount > 0)
                        {
                            showAttackMessage(g);
                        }
                        drawDamage(g);
                        break;

                    case 5:
                        // damageUnit moves the phase on to 6.
                        applyAttack();
                        break;

                    case 7:
                        showStatusEffect(g);
                        break;

                    case 8:
                        resetTurn();
                        break;
                    }
                    break;

                case 2:
                    // Reached from decideAction's low roll.
                    if (session.actors.size() > 0)
                    {
                        if (!enemiesCannotFlee)
                        {
                            // Applies below a tenth of max health: with max 120, health under 12.
                            // Message 49 shows until the timer fires, then actorState 5 is set and
                            // subState returns to 0.
                            if (((BattleUnit)session.actors.elementAt(currentIndex)).getHealth() < ((BattleUnit)session.actors.elementAt(currentIndex)).getMaxHealth() / 10)
                            {
                                UiResources.waitTimer.tick();
                                UiResources.waitTimer.setThreshold(4);
                                if (UiResources.waitTimer.checkAndReset())
                                {
                                    subState = 0;
                                    ((BattleUnit)session.actors.elementAt(currentIndex)).actorState = 5;
                                    waitState = 0;
                                } else
                                {
                                    UiResources.showMessage(g, 49, ((BattleUnit)session.actors.elementAt(currentIndex)).getName(), null, 0);
                                }
                            } else
                            {
                                subState = 1;
                            }
                        } else
                        {
                            subState = 1;
                        }
                    }
                    break;
                }
                break;

            case 2:
                // waitState 0 applies the bleed, 1 waits on death messages, 2 sends the unit back
                // to act.
                if (waitState == 0)
                {
                    int unitIndex = currentIndex;
                    int lostHealth = amount;
                    boolean activated = false;
                    UiResources.waitTimer.tick();
                    UiResources.waitTimer.setThreshold(4);
                    // Health is removed only when the timer fires; until then message 34 shows the
                    // loss.
                    if (UiResources.waitTimer.checkAndReset())
                    {
                        ((BattleUnit)session.actors.elementAt(unitIndex)).addHealth(-lostHealth);
                        ((BattleUnit)session.actors.elementAt(unitIndex)).incrementCounterB(1);
                        // Bleed lasts three applications, counted by counterB.
                        if (((BattleUnit)session.actors.elementAt(unitIndex)).getCounterB() == 3)
                        {
                            ((BattleUnit)session.actors.elementAt(unitIndex)).applyBleed(0);
                            ((BattleUnit)session.actors.elementAt(unitIndex)).resetCounterB(0);
                        }
                        activated = true;
                    } else
                    {
                        UiResources.showMessage(g, 34, ((BattleUnit)session.actors.elementAt(unitIndex)).getName(), null, lostHealth);
                    }
                    if (activated)
                    {
                        // With effectState 1, applyStatusEffect is run for the bleeding unit
                        // before deaths are announced.
                        session.state.effectState = 1;
                        session.state.applyStatusEffect(currentIndex);
                        waitState = 1;
                    }
                } else
                if (waitState == 1)
                {
                    announceEnemyDeaths(g);
                } else
                if (waitState == 2)
                {
                    // No actor was at actorState 6, so the bleeding unit now goes on to act in
                    // state 1.
                    state = 1;
                    session.state.effectState = 0;
                    waitState = 0;
                }
                break;
            default:
                break;
            }
    }

    /**
     * Stores damage, or damages for area skills, before the target is shown. For example, attack
     * 40 with critRoll 7 becomes 80 before calcDamageTo subtracts defense.
     */
    private void calculateDamage()
    {
        if (stage < 2)
        {
            int mult = 1;
            int resist = 0;
            mult = ((BattleUnit)session.actors.elementAt(currentIndex)).getAttackValue();
            if (critRoll < 10)
            {
                // The shift doubles the attack value on a crit.
                resist = mult << 1;
            } else
            {
                resist = mult;
            }
            damage = calcDamageTo(targetUnit, resist);
        } else
        {
            int mult = 1;
            int resist = 0;
            mult = ((BattleUnit)session.actors.elementAt(currentIndex)).getAttackValue();
            switch (targetMode)
            {
            default:
                break;

            case 1:
                // Computed for every hero, fallen ones included. Each call also advances that
                // hero's defense-up counter.
                damages = new int[heroes.size()];
                for (int i = 0; i < heroes.size(); i++)
                {
                    damages[i] = calcDamageTo(i, mult);
                }

                break;

            case 0:
                damage = calcDamageTo(targetUnit, mult);
                break;
            }
        }
    }

    /**
     * Draws a random hero. If that hero is at status 3, it steps to the next index (wrapping to 0)
     * and returns false without checking the new one. Example: with 3 heroes, drawing fallen index
     * 2 gives targetUnit 0 and false.
     */
    private boolean pickTarget()
    {
        targetUnit = GameUtils.randomInt(0, heroes.size() - 1);
        if (((CombatStats)heroes.elementAt(targetUnit)).getStatus() == 3)
        {
            targetUnit++;
            if (targetUnit > heroes.size() - 1)
            {
                targetUnit = 0;
            }
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Shows message 16 for a normal hit, 17 for a crit, or 18 with skillName. Until rolled is set,
     * it also picks the target. The second pickTarget's result is ignored, so rolled stays false
     * and the next frame tries again.
     */
    private void showAttackMessage(ScreenGraphics g)
    {
        int messageKey = 0;
        if (stage < 2)
        {
            if (critRoll < 10)
            {
                messageKey = 17;
            } else
            {
                messageKey = 16;
            }
        } else
        {
            messageKey = 18;
        }
        UiResources.showMessage(g, messageKey, ((BattleUnit)session.actors.elementAt(currentIndex)).getName(), skillName, 0);
        if (!rolled)
        {
            if (pickTarget())
            {
                phase = 1;
                rolled = true;
            } else
            {
                pickTarget();
            }
        }
    }

    /**
     * Waits each frame while MapCanvas.checkFirstKey() is true. It then loads units 84 and 86 from
     * /enemy.db and inserts them at positions 0 and 2.
     */
    private void spawnEnemies()
    {
        if (MapCanvas.checkFirstKey())
        {
            return;
        }
        BattleUnit e1 = createEnemy("/enemy.db", 1, 1, 84, 84);
        BattleUnit e2 = createEnemy("/enemy.db", 1, 1, 86, 86);
        session.actors.insertElementAt(e1, 0);
        session.actors.insertElementAt(e2, 2);
        // The copied array passes through BattleUnit.arrange and is shared by session.actorArray
        // and session.state.units.
        BattleUnit arr[] = new BattleUnit[session.actors.size()];
        session.actors.copyInto(arr);
        BattleUnit.arrange(arr, arr.length);
        session.actorArray = arr;
        session.state.units = arr;
        for (int i = 0; i < arr.length; i++)
        {
            session.actorArray[i].actorState = 1;
        }

        // currentIndex advances here and again in resetTurn, two steps in all, after the insert at
        // 0 has already moved the caster up one place.
        currentIndex++;
        resetTurn();
    }

    /**
     * Builds count units, each from dbFile with a random id between idStart and idEnd. Only the
     * last is returned, and null if the loop never runs. The two middle parameters are not read.
     */
    private static BattleUnit createEnemy(String dbFile, int unusedA, int unusedB, int idStart, int idEnd)
    {
        BattleUnit unit = null;
        int count = GameUtils.randomInt(1, 1);
        for (int k = 0; k < count; k++)
        {
            int id = GameUtils.randomInt(idStart, idEnd);
            unit = new BattleUnit();
            unit.loadUnit(dbFile, id);
        }

        return unit;
    }

    /**
     * Puts the target, or every living hero, into state 2 on each frame. It waits for
     * CombatStats.ready, clears that flag, then moves to phase 4.
     */
    private void setHitState()
    {
        switch (targetMode)
        {
        default:
            break;

        case 1:
            for (int i = 0; i < heroes.size(); i++)
            {
                if (((CombatStats)heroes.elementAt(i)).getStatus() != 3)
                {
                    ((CombatStats)heroes.elementAt(i)).setState(2);
                }
            }

            break;

        case 0:
            ((CombatStats)heroes.elementAt(targetUnit)).setState(2);
            break;
        }
        if (CombatStats.ready)
        {
            phase = 4;
            CombatStats.ready = false;
        }
    }

    /**
     * Draws the damage messages and rising numbers for one frame. After the last offset and a
     * one-tick pause, it moves to phase 5 and clears the shared message offsets.
     */
    private void drawDamage(ScreenGraphics g)
    {
        if (!animationDone)
        {
            frameIndex++;
        }
        switch (targetMode)
        {
        default:
            break;

        case 0:
            ((CombatStats)heroes.elementAt(targetUnit)).setState(1);
            int displayDamage = 0;
            // The message shows the amount damageUnit will subtract, doubled when multiplier is 1.
            // The rising number shows damage as stored.
            if (multiplier == 1)
            {
                displayDamage = damage << 1;
            } else
            {
                displayDamage = damage;
            }
            UiResources.showMessage(g, 21, ((CombatStats)heroes.elementAt(targetUnit)).getName(), null, displayDamage);
            UiResources.drawNumberString(g, UiResources.loseBloodPicture, (new StringBuffer()).append("-").append(String.valueOf(damage)).toString(), ((CombatStats)heroes.elementAt(targetUnit)).getX(), (((CombatStats)heroes.elementAt(targetUnit)).getY() + 10) - bounceOffsets[frameIndex], 14, 14);
            break;

        case 1:
            int labelIndex = 0;
            UiResources.messageYOffset = 0;
            for (int i = 0; i < heroes.size(); i++)
            {
                if (((CombatStats)heroes.elementAt(i)).getStatus() == 3)
                {
                    continue;
                }
                // With more than two heroes and none fallen, the lines start one font height
                // higher so three fit.
                if (heroes.size() > 2 && fallenCount == 0)
                {
                    UiResources.messageY = UiResources.defaultMessageY - MainGame.fontHeight;
                }
                ((CombatStats)heroes.elementAt(i)).setState(1);
                UiResources.showMessage(g, 21, ((CombatStats)heroes.elementAt(i)).getName(), null, damages[i]);
                UiResources.drawNumberString(g, UiResources.loseBloodPicture, (new StringBuffer()).append("-").append(String.valueOf(damages[i])).toString(), ((CombatStats)heroes.elementAt(i)).getX(), (((CombatStats)heroes.elementAt(i)).getY() + 10) - bounceOffsets[frameIndex], 14, 14);
                // With 2 or 3 heroes each line drops one font height. With 3 alive the offsets are
                // 0, h and 2h, then labelIndex 3 exceeds 2 and they wrap to 0.
                switch (heroes.size())
                {
                case 3:
                case 2:
                    labelIndex++;
                    UiResources.messageYOffset += MainGame.fontHeight;
                    if (labelIndex > heroes.size() - (fallenCount + 1))
                    {
                        labelIndex = 0;
                        UiResources.messageYOffset = 0;
                    }
                    break;
                }
            }

            break;
        }
        if (frameIndex == bounceOffsets.length - 1)
        {
            animationDone = true;
            UiResources.waitTimer.tick();
            UiResources.waitTimer.setThreshold(1);
            if (UiResources.waitTimer.checkAndReset())
            {
                phase = 5;
                countedFallen = false;
                deadCount = 0;
                UiResources.messageYOffset = 0;
                UiResources.messageY = UiResources.defaultMessageY;
                frameIndex = 0;
            }
        }
    }

    /**
     * Adds the number of status-3 heroes to deadCount and returns the sum. It is correct only when
     * deadCount starts at 0.
     */
    private int countDead()
    {
        for (int i = 0; i < heroes.size(); i++)
        {
            if (((CombatStats)heroes.elementAt(i)).getStatus() == 3)
            {
                deadCount++;
            }
        }

        return deadCount;
    }

    /**
     * Applies damage to the one target or to each living hero. Fallen heroes are skipped, so their
     * damages entries go unused.
     */
    private void applyAttack()
    {
        switch (targetMode)
        {
        default:
            break;

        case 0:
            damageUnit(targetUnit, damage);
            break;

        case 1:
            for (int i = 0; i < heroes.size(); i++)
            {
                if (((CombatStats)heroes.elementAt(i)).getStatus() != 3)
                {
                    damageUnit(i, damages[i]);
                }
            }

            break;
        }
    }

    /**
     * Announces each hero at status 3 that is not yet flagged, with message 36 stacked by font
     * height and wrapped after three lines. When the timer fires, every status-3 hero is flagged
     * so none is announced twice. The timer is ticked once per unannounced hero each frame.
     */
    private void announceFallen(ScreenGraphics g)
    {
        boolean flag = false;
        for (int i = 0; i < heroes.size(); i++)
        {
            if (((CombatStats)heroes.elementAt(i)).getStatus() == 3)
            {
                flag = true;
                break;
            }
        }

        if (flag == true)
        {
            flag = false;
            for (int i = 0; i < heroes.size(); i++)
            {
                if (((CombatStats)heroes.elementAt(i)).getStatus() == 3 && !((CombatStats)heroes.elementAt(i)).isFlagged())
                {
                    flag = true;
                    break;
                }
            }

            if (flag == true)
            {
                int yOffset = 0;
                UiResources.messageYOffset = 0;
                for (int i = 0; i < heroes.size(); i++)
                {
                    if (((CombatStats)heroes.elementAt(i)).getStatus() != 3 || ((CombatStats)heroes.elementAt(i)).isFlagged())
                    {
                        continue;
                    }
                    UiResources.waitTimer.tick();
                    UiResources.waitTimer.setThreshold(4);
                    if (!UiResources.waitTimer.checkAndReset())
                    {
                        UiResources.showMessage(g, 36, ((CombatStats)heroes.elementAt(i)).getName(), null, 0);
                        yOffset++;
                        UiResources.messageYOffset = yOffset * MainGame.fontHeight;
                        if (yOffset > 2)
                        {
                            yOffset = 0;
                            UiResources.messageYOffset = 0;
                        }
                    } else
                    {
                        UiResources.messageYOffset = 0;
                        for (int j = 0; j < heroes.size(); j++)
                        {
                            if (((CombatStats)heroes.elementAt(j)).getStatus() == 3)
                            {
                                ((CombatStats)heroes.elementAt(j)).setFlagged(true);
                            }
                        }

                        phase = 7;
                    }
                }

            } else
            {
                phase = 7;
            }
        } else
        {
            phase = 7;
        }
    }

    /**
     * Shows message 35 for each actor at actorState 6 until the timer fires, then sets it to
     * actorState 3 and ends the turn. With none at 6, it sets waitState 2 so the bleeding unit can
     * act.
     */
    private void announceEnemyDeaths(ScreenGraphics g)
    {
        boolean anyDying = false;
        for (int i = 0; i < session.actors.size(); i++)
        {
            if (((BattleUnit)session.actors.elementAt(i)).actorState == 6)
            {
                anyDying = true;
                break;
            }
        }

        if (anyDying == true)
        {
            for (int i = 0; i < session.actors.size(); i++)
            {
                if (((BattleUnit)session.actors.elementAt(i)).actorState != 6)
                {
                    continue;
                }
                UiResources.waitTimer.tick();
                UiResources.waitTimer.setThreshold(4);
                if (!UiResources.waitTimer.checkAndReset())
                {
                    UiResources.showMessage(g, 35, ((BattleUnit)session.actors.elementAt(i)).getName(), null, 0);
                    continue;
                }
                ((BattleUnit)session.actors.elementAt(i)).actorState = 3;
                skillAnimDone = 0;
                session.state.effectState = 0;
                resetTurn();
            }

        } else
        {
            waitState = 2;
        }
    }

    /**
     * Only a statusRoll of 1 from damageUnit shows a message, naming statusTarget. When the timer
     * fires, statusKind and statusRoll are cleared; in every other case the turn goes to phase 8.
     */
    private void showStatusEffect(ScreenGraphics g)
    {
        if (statusRoll != 1)
        {
            phase = 8;
            return;
        }
        UiResources.waitTimer.tick();
        UiResources.waitTimer.setThreshold(4);
        if (UiResources.waitTimer.checkAndReset())
        {
            statusKind = 0;
            statusRoll = 0;
            phase = 8;
            return;
        }
        for (int i = 0; i < heroes.size(); i++)
        {
            heroes.elementAt(i);
            heroes.elementAt(i);
            heroes.elementAt(i);
            heroes.elementAt(i);
        }

        int msgId = 0;
        switch (statusKind)
        {
        case 1:
            msgId = 37;
            break;

        case 2:
            msgId = 38;
            break;

        case 3:
            msgId = 39;
            break;

        case 4:
            msgId = 40;
            break;
        }
        UiResources.showMessage(g, msgId, ((CombatStats)heroes.elementAt(statusTarget)).getName(), null, 0);
    }

    // a slot value of 100 means the equipment slot is empty
    public static int calcDodge(int unitIndex, int useEnhanced)
    {
        // Sums the attack (or enhanced attack) of worn items in slots 2 to 6, plus getCost or
        // getRange. Items of 5 and 7 with a stat of 20 give 32, which phase 1 uses as evasion.
        int eq1 = 0;
        int eq2 = 0;
        int eq3 = 0;
        int eq4 = 0;
        int eq5 = 0;
        EquipItem equip[] = EquipManager.getItems(unitIndex);
        if (EquipManager.findWornIndex(unitIndex, 2) != 100)
        {
            if (useEnhanced == 0)
            {
                eq1 = equip[EquipManager.findWornIndex(unitIndex, 2)].getAttack();
            } else
            {
                eq1 = equip[EquipManager.findWornIndex(unitIndex, 2)].getEnhancedAttack();
            }
        }
        if (EquipManager.findWornIndex(unitIndex, 3) != 100)
        {
            if (useEnhanced == 0)
            {
                eq2 = equip[EquipManager.findWornIndex(unitIndex, 3)].getAttack();
            } else
            {
                eq2 = equip[EquipManager.findWornIndex(unitIndex, 3)].getEnhancedAttack();
            }
        }
        if (EquipManager.findWornIndex(unitIndex, 4) != 100)
        {
            if (useEnhanced == 0)
            {
                eq3 = equip[EquipManager.findWornIndex(unitIndex, 4)].getAttack();
            } else
            {
                eq3 = equip[EquipManager.findWornIndex(unitIndex, 4)].getEnhancedAttack();
            }
        }
        if (EquipManager.findWornIndex(unitIndex, 5) != 100)
        {
            if (useEnhanced == 0)
            {
                eq4 = equip[EquipManager.findWornIndex(unitIndex, 5)].getAttack();
            } else
            {
                eq4 = equip[EquipManager.findWornIndex(unitIndex, 5)].getEnhancedAttack();
            }
        }
        if (EquipManager.findWornIndex(unitIndex, 6) != 100)
        {
            if (useEnhanced == 0)
            {
                eq5 = equip[EquipManager.findWornIndex(unitIndex, 6)].getAttack();
            } else
            {
                eq5 = equip[EquipManager.findWornIndex(unitIndex, 6)].getEnhancedAttack();
            }
        }
        int stat = 0;
        if (useEnhanced == 0)
        {
            stat = ((CombatStats)MainGame.actors.elementAt(unitIndex)).getCost();
        } else
        {
            stat = ((CombatStats)MainGame.actors.elementAt(unitIndex)).getRange();
        }
        return eq1 + eq2 + eq3 + eq4 + eq5 + stat;
    }

    /**
     * Subtracts defense from the attack value, with a floor of 10. Attack 80 against defense 55
     * gives 25; attack 40 against 55 gives 10.
     */
    private int calcDamageTo(int targetIndex, int bonus)
    {
        int shield = 0;
        if (stage < 2)
        {
            shield = calcDefense(targetIndex, 0);
        } else
        {
            shield = calcDefense(targetIndex, 1);
        }
        int extraBonus = 0;
        // Defense-up adds 20% of the target's getAttack, or getDistance for skills. Each call
        // counts one use, and the third clears it.
        if (((CombatStats)MainGame.actors.elementAt(targetIndex)).isDefenseUp())
        {
            if (stage < 2)
            {
                extraBonus = (((CombatStats)MainGame.actors.elementAt(targetIndex)).getAttack() * 20) / 100;
            } else
            {
                extraBonus = (((CombatStats)MainGame.actors.elementAt(targetIndex)).getDistance() * 20) / 100;
            }
            ((CombatStats)MainGame.actors.elementAt(targetIndex)).incrementDefenseUpTurns(1);
            if (((CombatStats)MainGame.actors.elementAt(targetIndex)).getDefenseUpTurns() == 3)
            {
                ((CombatStats)MainGame.actors.elementAt(targetIndex)).setDefenseUp(false);
                ((CombatStats)MainGame.actors.elementAt(targetIndex)).resetDefenseUpTurns(0);
            }
        }
        int result = bonus - (shield + extraBonus);
        if (result <= 10)
        {
            result = 10;
        }
        return result;
    }

    /**
     * Adds the equipment defense from sumStats to getPower, or getArmor for skills. A slot-6 item
     * of type 6 or 11 (column 16) adds the column 15 percent. The bonus is at least 1, so subtotal
     * 50 gives 51, or 60 at 20%.
     */
    public static int calcDefense(int unitIndex, int useEnhanced)
    {
        int eq1 = 0;
        int eq2 = 0;
        if (useEnhanced == 0)
        {
            eq1 = sumStats(unitIndex, useEnhanced);
            eq2 = ((CombatStats)MainGame.actors.elementAt(unitIndex)).getPower();
        } else
        {
            eq1 = sumStats(unitIndex, useEnhanced);
            eq2 = ((CombatStats)MainGame.actors.elementAt(unitIndex)).getArmor();
        }
        int subtotal = eq1 + eq2;
        int eq3 = 0;
        EquipItem equip[] = EquipManager.getItems(unitIndex);
        if (EquipManager.findWornIndex(unitIndex, 6) != 100)
        {
            int itemId = equip[EquipManager.findWornIndex(unitIndex, 6)].getId();
            int eq = Integer.parseInt(TextLookup.lookup("/allEquip.db", String.valueOf(itemId), 16));
            if (eq == 6 || eq == 11)
            {
                int pct = Integer.parseInt(TextLookup.lookup("/allEquip.db", String.valueOf(itemId), 15));
                eq3 = (subtotal * pct) / 100;
            }
        }
        if (eq3 < 1)
        {
            eq3 = 1;
        }
        return subtotal + eq3;
    }

    /**
     * Scans slots 2 to 6 the same way calcDodge does, summing normal or enhanced defense of worn
     * items.
     */
    private static int sumStats(int unitIndex, int useEnhanced)
    {
        int eq1 = 0;
        int eq2 = 0;
        int eq3 = 0;
        int eq4 = 0;
        int eq5 = 0;
        EquipItem equip[] = EquipManager.getItems(unitIndex);
        if (EquipManager.findWornIndex(unitIndex, 2) != 100)
        {
            if (useEnhanced == 0)
            {
                eq1 = equip[EquipManager.findWornIndex(unitIndex, 2)].getDefense();
            } else
            {
                eq1 = equip[EquipManager.findWornIndex(unitIndex, 2)].getEnhancedDefense();
            }
        }
        if (EquipManager.findWornIndex(unitIndex, 3) != 100)
        {
            if (useEnhanced == 0)
            {
                eq2 = equip[EquipManager.findWornIndex(unitIndex, 3)].getDefense();
            } else
            {
                eq2 = equip[EquipManager.findWornIndex(unitIndex, 3)].getEnhancedDefense();
            }
        }
        if (EquipManager.findWornIndex(unitIndex, 4) != 100)
        {
            if (useEnhanced == 0)
            {
                eq3 = equip[EquipManager.findWornIndex(unitIndex, 4)].getDefense();
            } else
            {
                eq3 = equip[EquipManager.findWornIndex(unitIndex, 4)].getEnhancedDefense();
            }
        }
        if (EquipManager.findWornIndex(unitIndex, 5) != 100)
        {
            if (useEnhanced == 0)
            {
                eq4 = equip[EquipManager.findWornIndex(unitIndex, 5)].getDefense();
            } else
            {
                eq4 = equip[EquipManager.findWornIndex(unitIndex, 5)].getEnhancedDefense();
            }
        }
        if (EquipManager.findWornIndex(unitIndex, 6) != 100)
        {
            if (useEnhanced == 0)
            {
                eq5 = equip[EquipManager.findWornIndex(unitIndex, 6)].getDefense();
            } else
            {
                eq5 = equip[EquipManager.findWornIndex(unitIndex, 6)].getEnhancedDefense();
            }
        }
        return eq1 + eq2 + eq3 + eq4 + eq5;
    }

    /**
     * Ends the turn: puts the target hero back to state 1 unless fallen, moves to the next actor
     * and clears the phase counters. stage, multiplier and frameIndex are left for subState 0 or
     * the callers to reset.
     */
    public final void resetTurn()
    {
        if (((CombatStats)heroes.elementAt(targetUnit)).getStatus() != 3)
        {
            ((CombatStats)heroes.elementAt(targetUnit)).setState(1);
        }
        currentIndex++;
        phase = 0;
        rolled = false;
        animationDone = false;
        skillAnimDone = 0;
        subState = 0;
        targetMode = 0;
        turnDone = 0;
        waitState = 0;
        targetMode = 0;
        state = 0;
    }

    /**
     * With multiplier 1 twice the damage is subtracted: negation binds before the shift, so 25
     * removes 50. A hero whose health runs out is set to status 3, which the targeting, hit-pose
     * and announce steps check.
     */
    private void damageUnit(int targetIndex, int dmg)
    {
        if (multiplier == 1)
        {
            ((CombatStats)heroes.elementAt(targetIndex)).addHealth(-dmg << 1);
        } else
        {
            ((CombatStats)heroes.elementAt(targetIndex)).addHealth(-dmg);
        }
        if (!((CombatStats)heroes.elementAt(targetIndex)).isAlive())
        {
            ((CombatStats)heroes.elementAt(targetIndex)).setState(3);
        } else
        if (stage >= 2 && statusType != 0)
        {
            // one in ten chance to inflict the skill's status effect
            statusRoll = GameUtils.randomInt(1, 10);
            if (statusRoll == 1)
            {
                switch (statusType)
                {
                case 1:
                case 2:
                case 3:
                case 4:
                    applyStatus(targetIndex, statusType);
                    break;

                case 5:
                    // Status type 5 picks one of the four effects at random.
                    applyStatus(targetIndex, GameUtils.randomInt(1, 4));
                    break;
                }
            }
        }
        phase = 6;
    }

    /**
     * Sets the effect only if the hero lacks it, storing statusType as its value, so a random pick
     * under type 5 stores 5. statusTarget is recorded even when nothing was set.
     */
    private void applyStatus(int targetIndex, int whichStatus)
    {
        switch (whichStatus)
        {
        default:
            break;

        case 1:
            if (((CombatStats)heroes.elementAt(targetIndex)).getSilence() == 0)
            {
                ((CombatStats)heroes.elementAt(targetIndex)).setSilence(statusType);
                statusKind = 1;
            }
            break;

        case 2:
            if (((CombatStats)heroes.elementAt(targetIndex)).getPoison() == 0)
            {
                ((CombatStats)heroes.elementAt(targetIndex)).setPoison(statusType);
                statusKind = 2;
            }
            break;

        case 3:
            if (((CombatStats)heroes.elementAt(targetIndex)).getBlind() == 0)
            {
                ((CombatStats)heroes.elementAt(targetIndex)).setBlind(statusType);
                statusKind = 3;
            }
            break;

        case 4:
            if (((CombatStats)heroes.elementAt(targetIndex)).getSleep() == 0)
            {
                ((CombatStats)heroes.elementAt(targetIndex)).setSleep(statusType);
                statusKind = 4;
            }
            break;
        }
        statusTarget = targetIndex;
    }

}
