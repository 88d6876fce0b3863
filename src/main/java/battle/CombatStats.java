/*
 * Holds one combatant's numbers: loadUnit seeds them from a text table row, and battle code then
 * reads and adjusts them through set, get and add methods. Some add methods clamp: health and
 * energy to 0 through their maximum, money to 0 through 99999, level to at most 99, and experience
 * to at least 0. Others add without bounds. Money, gems, two boolean flags and the wobble sequence
 * are static and shared by all instances. Several accessors consult MapCanvas key checks and then
 * return a fixed value or skip the write instead.
 */
package battle;

import app.text.TextLookup;
import game.MapCanvas;

public final class CombatStats {
    public static int baseSpacing = 15;
    public static int baseOffset = 30;
    /**
     * Together with sequenceIndex this drives the wobble shared by all instances. updateWobble
     * sets it to true when the pattern finishes, and it must be set back to false before another
     * wobble can run.
     */
    public static boolean ready = false;
    private static int sequenceIndex;
    private String label;
    private int health;
    private int maxHealth;
    private int energy;
    private int maxEnergy;
    private int phase;
    /**
     * This field is what setLevel, getLevel and addLevel expose as the level, while the level
     * field holds the id read from column 0 and returned by getRoleId.
     */
    private int turns;
    private int level;
    private int attack;
    private int defense;
    private int cost;
    private int range;
    private int reach;
    private int power;
    private int armor;
    private int shield;
    private int distance;
    private int speed;
    /**
     * Starts at 50 and stays within 0 to 99999 when changed through addMoney, while setMoney
     * writes without bounds.
     */
    private static int money = 50;
    private int exp;
    private int duration;
    private int ticks;
    private int cooldown;
    private int minRoll;
    private int maxRoll;
    private int critChance;
    private int hits;
    private int misses;
    private int silence;
    private int counter;
    private int poison;
    private int poisonTurns;
    private int blind;
    private int blindTurns;
    private int resetValue;
    private int resetCount;
    private boolean attackUp;
    private boolean flagged;
    private int attackUpTurns;
    private boolean active;
    private int rollCount;
    private boolean defenseUp;
    private int defenseUpTurns;
    private static int gems;
    private int iconId;
    private int iconIndex;
    private static boolean soundOn;
    private static boolean musicOn;
    private int wobble;
    private int[] pattern = {3, -3, 2, -2, 0};
    private int offsetX;
    private int offsetY;

    public final void setName(String name) {
        this.label = name;
    }

    /**
     * Returns null instead of the label whenever checkSecondKey() is true, so callers must handle
     * a null name.
     */
    public final String getName() {
        if (MapCanvas.checkSecondKey()) {
            return null;
        }
        return this.label;
    }

    public final void setLevel(int t) {
        this.turns = t;
    }

    public final int getLevel() {
        return this.turns;
    }

    /**
     * Adds exactly one whatever step is passed, capped at 99, so from 98 two calls give 99 and
     * then 99.
     */
    public final void addLevel(int step) {
        this.turns++;
        if (this.turns >= 99) {
            this.turns = 99;
        }
    }

    /**
     * Reads columns 0 to 12, so the row must supply at least 13 entries, and a column that fails
     * to parse throws NumberFormatException. Several fields start from one shared column: 2 gives
     * health and maxHealth, 3 energy and maxEnergy, 5 attack and defense, 7 cost, range and reach,
     * and 8 power, armor and shield. Level (turns) and phase both start at 1, so updateWobble does
     * nothing until phase is set to 2.
     */
    public final void loadUnit(String table, int row) {
        String[] fields = TextLookup.lookupRow(table, String.valueOf(row), 0, 12);
        this.level = Integer.parseInt(fields[0]);
        this.label = fields[1];
        this.health = Integer.parseInt(fields[2]);
        this.maxHealth = Integer.parseInt(fields[2]);
        this.energy = Integer.parseInt(fields[3]);
        this.maxEnergy = Integer.parseInt(fields[3]);
        this.iconId = Integer.parseInt(fields[4]);
        this.iconIndex = Integer.parseInt(fields[4]);
        this.attack = Integer.parseInt(fields[5]);
        this.defense = Integer.parseInt(fields[5]);
        this.distance = Integer.parseInt(fields[6]);
        this.speed = Integer.parseInt(fields[6]);
        this.cost = Integer.parseInt(fields[7]);
        this.range = Integer.parseInt(fields[7]);
        this.reach = Integer.parseInt(fields[7]);
        this.power = Integer.parseInt(fields[8]);
        this.armor = Integer.parseInt(fields[8]);
        this.shield = Integer.parseInt(fields[8]);
        this.ticks = Integer.parseInt(fields[9]);
        this.minRoll = Integer.parseInt(fields[10]);
        this.maxRoll = Integer.parseInt(fields[10]);
        this.hits = Integer.parseInt(fields[11]);
        this.misses = Integer.parseInt(fields[11]);
        this.duration = Integer.parseInt(fields[12]);
        this.turns = 1;
        this.phase = 1;
    }

    /**
     * Skips the write when checkFirstKey() is true, and getRoleId likewise returns 0 in that case
     * instead of the stored value.
     */
    public final void setId(int v) {
        if (MapCanvas.checkFirstKey()) {
            return;
        }
        this.level = v;
    }

    public final int getRoleId() {
        if (MapCanvas.checkFirstKey()) {
            return 0;
        }
        return this.level;
    }

    public final void setState(int p) {
        this.phase = p;
    }

    public final int getStatus() {
        return this.phase;
    }

    public final void setHealth(int amount) {
        this.health = amount;
    }

    public final int getHealth() {
        return this.health;
    }

    /**
     * Clamps to 0 through maxHealth, e.g. health 30 of 50 with -45 gives 0 and with +40 gives 50.
     * setHealth and setMaxHealth write without clamping, so lowering the maximum leaves a higher
     * current health in place until the next add.
     */
    public final void addHealth(int amount) {
        this.health += amount;
        if (this.health <= 0) {
            this.health = 0;
        }
        if (this.health >= this.maxHealth) {
            this.health = this.maxHealth;
        }
    }

    public final boolean isAlive() {
        return this.health > 0;
    }

    public final void setMaxHealth(int amount) {
        this.maxHealth = amount;
    }

    public final int getMaxHealth() {
        return this.maxHealth;
    }

    public final void addMaxHealth(int amount) {
        this.maxHealth += amount;
    }

    public final void setEnergy(int amount) {
        this.energy = amount;
    }

    public final int getEnergy() {
        return this.energy;
    }

    /**
     * Same clamping as addHealth, against maxEnergy.
     */
    public final void addEnergy(int amount) {
        this.energy += amount;
        if (this.energy <= 0) {
            this.energy = 0;
        }
        if (this.energy >= this.maxEnergy) {
            this.energy = this.maxEnergy;
        }
    }

    public final void setMaxEnergy(int amount) {
        this.maxEnergy = amount;
    }

    public final int getMaxEnergy() {
        return this.maxEnergy;
    }

    public final void addMaxEnergy(int amount) {
        this.maxEnergy += amount;
    }

    public final void setAttack(int amount) {
        this.attack = amount;
    }

    public final int getAttack() {
        return this.attack;
    }

    /**
     * Unbounded, unlike addHealth and addEnergy. The same holds for addCost, addPower,
     * addDistance, addMaxHealth and addMaxEnergy.
     */
    public final void addAttack(int amount) {
        this.attack += amount;
    }

    public final void setDefense(int amount) {
        this.defense = amount;
    }

    public final int getDefense() {
        return this.defense;
    }

    /**
     * Leaves cost unchanged when checkSecondKey() is true.
     */
    public final void setCost(int amount) {
        if (MapCanvas.checkSecondKey()) {
            return;
        }
        this.cost = amount;
    }

    public final int getCost() {
        return this.cost;
    }

    public final void setRange(int amount) {
        this.range = amount;
    }

    public final int getRange() {
        return this.range;
    }

    public final void setReach(int amount) {
        this.reach = amount;
    }

    public final int getReach() {
        return this.reach;
    }

    public final void addCost(int amount) {
        this.cost += amount;
    }

    public final void setArmor(int amount) {
        this.armor = amount;
    }

    public final int getArmor() {
        return this.armor;
    }

    public final void setPower(int amount) {
        this.power = amount;
    }

    public final int getPower() {
        return this.power;
    }

    public final void addPower(int amount) {
        this.power += amount;
    }

    public final void setShield(int amount) {
        this.shield = amount;
    }

    public final int getShield() {
        return this.shield;
    }

    public final void setIconId(int amount) {
        this.iconId = amount;
    }

    public final int getIconId() {
        return this.iconId;
    }

    public final void setIconIndex(int amount) {
        this.iconIndex = amount;
    }

    public final int getIconIndex() {
        return this.iconIndex;
    }

    public final void setDistance(int amount) {
        this.distance = amount;
    }

    public final int getDistance() {
        return this.distance;
    }

    public final void addDistance(int amount) {
        this.distance += amount;
    }

    public final void setSpeed(int amount) {
        this.speed = amount;
    }

    public final int getSpeed() {
        return this.speed;
    }

    public final void setTicks(int amount) {
        this.ticks = amount;
    }

    public final int getTicks() {
        return this.ticks;
    }

    /**
     * Adds one per call and does not read step.
     */
    public final void incrementTicks(int step) {
        this.ticks++;
    }

    public static void setMoney(int amount) {
        money = amount;
    }

    public static int getMoney() {
        return money;
    }

    /**
     * E.g. money 50 with -80 gives 0, and 99990 with +20 gives 99999.
     */
    public static void addMoney(int amount) {
        money += amount;
        if (money <= 0) {
            money = 0;
        }
        if (money >= 99999) {
            money = 99999;
        }
    }

    public final void setExp(int amount) {
        this.exp = amount;
    }

    public final int getExp() {
        return this.exp;
    }

    /**
     * Floors at 0 but has no upper cap.
     */
    public final void addExp(int amount) {
        this.exp += amount;
        if (this.exp <= 0) {
            this.exp = 0;
        }
    }

    public final void setDuration(int amount) {
        this.duration = amount;
    }

    public final int getDuration() {
        return this.duration;
    }

    public final void setSilence(int amount) {
        this.silence = amount;
    }

    public final int getSilence() {
        return this.silence;
    }

    public final void resetCounter(int step) {
        this.counter = 0;
    }

    /**
     * Reports 0 while checkFirstKey() is true, even when the stored counter is nonzero.
     */
    public final int getCounter() {
        if (MapCanvas.checkFirstKey()) {
            return 0;
        }
        return this.counter;
    }

    public final void incrementCounter(int step) {
        this.counter++;
    }

    public final void setPoison(int amount) {
        this.poison = amount;
    }

    public final int getPoison() {
        return this.poison;
    }

    /**
     * Clears poisonTurns to 0 and does not read step. setBlindTurns, setSleepTurns,
     * setAttackUpTurns and the reset methods behave the same way.
     */
    public final void setPoisonTurns(int step) {
        this.poisonTurns = 0;
    }

    public final int getPoisonTurns() {
        return this.poisonTurns;
    }

    public final void addPoisonTurns(int step) {
        this.poisonTurns++;
    }

    public final void setBlind(int amount) {
        this.blind = amount;
    }

    public final int getBlind() {
        return this.blind;
    }

    public final void setBlindTurns(int step) {
        this.blindTurns = 0;
    }

    public final int getBlindTurns() {
        return this.blindTurns;
    }

    public final void addBlindTurns(int step) {
        this.blindTurns++;
    }

    /**
     * Sleep and its turn count are stored in resetValue and resetCount. This write is skipped when
     * checkFirstKey() is true, and setSleepTurns is skipped when checkSecondKey() is true.
     */
    public final void setSleep(int amount) {
        if (MapCanvas.checkFirstKey()) {
            return;
        }
        this.resetValue = amount;
    }

    public final int getSleep() {
        return this.resetValue;
    }

    public final void setSleepTurns(int step) {
        if (MapCanvas.checkSecondKey()) {
            return;
        }
        this.resetCount = 0;
    }

    public final int getSleepTurns() {
        return this.resetCount;
    }

    public final void addSleepTurns(int step) {
        this.resetCount++;
    }

    public final void setCooldown(int amount) {
        this.cooldown = amount;
    }

    public final int getCooldown() {
        return this.cooldown;
    }

    public final void setMinRoll(int amount) {
        this.minRoll = amount;
    }

    public final int getMinRoll() {
        return this.minRoll;
    }

    public final void setMaxRoll(int amount) {
        this.maxRoll = amount;
    }

    /**
     * Returns 0 while checkFirstKey() is true.
     */
    public final int getMaxRoll() {
        if (MapCanvas.checkFirstKey()) {
            return 0;
        }
        return this.maxRoll;
    }

    public final void setCritChance(int amount) {
        this.critChance = amount;
    }

    public final int getCritChance() {
        return this.critChance;
    }

    public final void setHits(int amount) {
        this.hits = amount;
    }

    public final int getHits() {
        return this.hits;
    }

    public final void setMisses(int amount) {
        this.misses = amount;
    }

    public final int getMisses() {
        return this.misses;
    }

    public static void setGems(int amount) {
        gems = amount;
    }

    public static int getGems() {
        return gems;
    }

    /**
     * Unlike money, gems have no bounds.
     */
    public static void addGems(int amount) {
        gems += amount;
    }

    public final void setAttackUp(boolean v) {
        this.attackUp = v;
    }

    public final boolean isAttackUp() {
        return this.attackUp;
    }

    /**
     * setLowFlag and setHighFlag write the static flags that firstCapUnlocked and
     * secondCapUnlocked read back, in that order.
     */
    public static void setLowFlag(boolean v) {
        soundOn = v;
    }

    public static boolean firstCapUnlocked() {
        return soundOn;
    }

    public static void setHighFlag(boolean v) {
        musicOn = v;
    }

    public static boolean secondCapUnlocked() {
        return musicOn;
    }

    /**
     * Only phase 2 animates. While ready is false, each call takes the next pattern entry, 3, -3,
     * 2, -2. On the fifth call the index reaches 5, so ready turns true and both sequenceIndex and
     * wobble return to 0. Because the index is static, several phase-2 instances updated in one
     * frame advance the same sequence.
     */
    public final void updateWobble() {
        switch (this.phase) {
            case 2:
                if (!ready) {
                    this.wobble = this.pattern[sequenceIndex];
                    sequenceIndex++;
                    if (sequenceIndex == this.pattern.length) {
                        ready = true;
                        sequenceIndex = 0;
                        this.wobble = 0;
                    }
                }
                break;
        }
    }

    /**
     * Draws the strip row selected by iconId, shifted horizontally by wobble.
     */
    public final void draw(RenroNex.ScreenGraphics g) {
        drawIcon(g, this.offsetX + this.wobble, this.offsetY, this.iconId);
    }

    public final void setPosition(int dx, int dy) {
        this.offsetX = dx;
        this.offsetY = dy;
    }

    // Clips to one 35x13 cell and shifts the HUD strip up so that row `count` shows in it.
    public static void drawIcon(RenroNex.ScreenGraphics g, int x, int y, int count) {
        // Nothing is drawn while the strip image is null. For count 2 the image is placed at y -
        // 26, so its rows 26 to 38 land inside the clip.
        if (UiResources.actorNamePicture != null) {
            g.setClip(x, y, 35, 13);
            g.drawImage(UiResources.actorNamePicture, x, y - count * 13, 20);
            g.resetClip();
        }
    }

    public final int getX() {
        return this.offsetX;
    }

    public final int getY() {
        return this.offsetY;
    }

    public final void setFlagged(boolean v) {
        this.flagged = v;
    }

    public final boolean isFlagged() {
        return this.flagged;
    }

    public final void setAttackUpTurns(int step) {
        this.attackUpTurns = 0;
    }

    public final int getAttackUpTurns() {
        return this.attackUpTurns;
    }

    public final void addAttackUpTurns(int step) {
        this.attackUpTurns++;
    }

    public final void setShielded(boolean v) {
        this.active = v;
    }

    /**
     * Returns false while checkSecondKey() is true, whatever was set.
     */
    public final boolean isShielded() {
        if (MapCanvas.checkSecondKey()) {
            return false;
        }
        return this.active;
    }

    public final void resetRollCount(int step) {
        this.rollCount = 0;
    }

    public final int getRollCount() {
        return this.rollCount;
    }

    public final void incrementRollCount(int step) {
        this.rollCount++;
    }

    public final void setDefenseUp(boolean v) {
        this.defenseUp = v;
    }

    public final boolean isDefenseUp() {
        return this.defenseUp;
    }

    public final void resetDefenseUpTurns(int step) {
        this.defenseUpTurns = 0;
    }

    public final int getDefenseUpTurns() {
        return this.defenseUpTurns;
    }

    public final void incrementDefenseUpTurns(int step) {
        this.defenseUpTurns++;
    }
}
