/*
 * Holds one battle participant loaded from a text table row: loadUnit fills its stats, skill slots
 * and sprite, arrange places up to three units on screen, and the draw methods paint the sprite at
 * that spot. Each of the four status values has its own counter, and drawStatusIcons marks every
 * nonzero status. Layout and the side-to-side bob are static, so every unit shares them: the last
 * row loaded decides single-unit placement, and one bob sequence serves all units.
 */
package battle;

import app.text.TextLookup;
import game.MapCanvas;

public final class BattleUnit {
    private int gold;
    /**
     * Static, so each loadUnit call overwrites it for all units, and arrange reads whatever the
     * most recent load left.
     */
    private static int layout;
    /**
     * Shared by every instance: update steps bobIndex through bobOffsets and drawBob reads
     * bobOffset, so calling update on several units in one frame advances the one sequence several
     * times.
     */
    private static int bobOffset;
    public static int bobIndex;
    public static boolean bobDone;
    public int positionX;
    private int positionY;
    public int actorState;
    private int exp;
    int tick;
    RenroNex.AnimatedSprite sprite;
    private String name;
    private boolean dodged;
    public boolean done;
    public int limit;
    private int health;
    private int maxHealth;
    private int defense;
    private int attack;
    private int skillSlotA;
    private int skillSlotB;
    private int skillSlotC;
    private int statusA;
    private int counterA;
    private int statusB;
    private int counterB;
    private int statusC;
    private int counterC;
    private int statusD;
    private int counterD;
    private int[] bobOffsets = {3, -3, 2, -2, 0};
    private int level;

    /**
     * Reads columns 0 to 18, so the row must supply at least 19 entries. Any integer column that
     * fails to parse throws NumberFormatException, including columns 8, 9, 12, 14, 16 and 18,
     * whose values are discarded. Health starts equal to maxHealth.
     */
    public final void loadUnit(String table, int row) {
        String[] fields = TextLookup.lookupRow(table, String.valueOf(row), 0, 18);
        layout = Integer.parseInt(fields[0]);
        this.gold = Integer.parseInt(fields[1]);
        this.name = fields[2];
        this.defense = Integer.parseInt(fields[3]);
        this.attack = Integer.parseInt(fields[4]);
        this.health = Integer.parseInt(fields[5]);
        this.maxHealth = Integer.parseInt(fields[5]);
        this.exp = Integer.parseInt(fields[6]);
        this.level = Integer.parseInt(fields[7]);
        Integer.parseInt(fields[8]);
        Integer.parseInt(fields[9]);
        String spritePath = fields[11];
        this.sprite = MapCanvas.loadSpriteResource(spritePath, fields[10]);
        Integer.parseInt(fields[12]);
        this.skillSlotA = Integer.parseInt(fields[13]);
        Integer.parseInt(fields[14]);
        this.skillSlotB = Integer.parseInt(fields[15]);
        Integer.parseInt(fields[16]);
        this.skillSlotC = Integer.parseInt(fields[17]);
        Integer.parseInt(fields[18]);
    }

    /**
     * Places the first count units, and other counts change nothing. A single unit goes to (120,
     * 180), or to (120, 240) when the last loaded row had 79 in column 0. With three units, the
     * outer two sit 15 pixels lower than the middle one.
     */
    public static void arrange(BattleUnit[] units, int count) {
        switch (count) {
            case 1:
                int centerY = 180;
                if (layout == 79) {
                    centerY = 240;
                }
                units[0].setPosition(120, centerY);
                break;
            case 2:
                units[0].setPosition(65, 180);
                units[1].setPosition(155, 180);
                break;
            case 3:
                units[0].setPosition(40, 195);
                units[1].setPosition(120, 180);
                units[2].setPosition(200, 195);
                break;
        }
    }

    public final int getGold() {
        return gold;
    }

    public final String getName() {
        return this.name;
    }

    public final int getHealth() {
        return this.health;
    }

    /**
     * Only the upper bound is clamped, e.g. health 5 of 40 plus 50 gives 40. A negative amount can
     * push health below zero, which isAlive reports as not alive.
     */
    public final void addHealth(int amount) {
        this.health += amount;
        if (this.health >= this.maxHealth) {
            this.health = this.maxHealth;
        }
    }

    public final boolean isAlive() {
        return this.health > 0;
    }

    public final int getExp() {
        return this.exp;
    }

    public final int getSkillSlotA() {
        return this.skillSlotA;
    }

    public final int getSkillSlotB() {
        return this.skillSlotB;
    }

    public final int getSkillSlotC() {
        return this.skillSlotC;
    }

    public final int getLevel() {
        return this.level;
    }

    public final int getAttackValue() {
        return this.attack;
    }

    public final int getDefense() {
        return this.defense;
    }

    public final int getMaxHealth() {
        return this.maxHealth;
    }

    private void setPosition(int x, int y) {
        this.positionX = x;
        this.positionY = y;
    }

    public final int getBaseY() {
        return this.positionY;
    }

    public final void applyStun(int value) {
        this.statusA = value;
    }

    public final int getStun() {
        return this.statusA;
    }

    /**
     * Clears counterA to 0 without reading amount, and incrementCounterA adds exactly one.
     * Statuses B, C and D follow the same pattern.
     */
    public final void resetCounterA(int amount) {
        this.counterA = 0;
    }

    public final int getCounterA() {
        return this.counterA;
    }

    public final void incrementCounterA(int amount) {
        this.counterA++;
    }

    public final void applyBleed(int value) {
        this.statusB = value;
    }

    public final int getBleed() {
        return this.statusB;
    }

    public final void resetCounterB(int amount) {
        this.counterB = 0;
    }

    public final int getCounterB() {
        return this.counterB;
    }

    public final void incrementCounterB(int amount) {
        this.counterB++;
    }

    public final void applyBlind(int value) {
        this.statusC = value;
    }

    public final int getBlind() {
        return this.statusC;
    }

    public final void resetCounterC(int amount) {
        this.counterC = 0;
    }

    public final int getCounterC() {
        return this.counterC;
    }

    public final void incrementCounterC(int amount) {
        this.counterC++;
    }

    public final void applySeal(int value) {
        this.statusD = value;
    }

    public final int getSeal() {
        return this.statusD;
    }

    public final void resetCounterD(int amount) {
        this.counterD = 0;
    }

    public final int getCounterD() {
        return this.counterD;
    }

    public final void incrementCounterD(int amount) {
        this.counterD++;
    }

    public final void setDodged(boolean v) {
        this.dodged = v;
    }

    public final boolean isDodged() {
        return this.dodged;
    }

    /**
     * Clearing done and reloading limit from the new animation's frame count keeps both in step
     * with the newly selected animation.
     */
    public final void setAnimation(int frame) {
        this.sprite.setAnimIndex(frame);
        this.done = false;
        this.limit = this.sprite.getFrameCount();
    }

    /**
     * The sprite advances on every call, but the bob only while bobDone is false. Successive calls
     * give offsets 3, -3, 2, -2, 0, and on the fifth call bobIndex reaches 5, so it wraps to 0,
     * bobOffset returns to 0 and bobDone turns true. Setting bobDone to false restarts it.
     */
    public final void update() {
        this.sprite.update();
        if (!bobDone) {
            bobOffset = this.bobOffsets[bobIndex];
            bobIndex++;
        }
        if (bobIndex == this.bobOffsets.length) {
            bobIndex = 0;
            bobOffset = 0;
            bobDone = true;
        }
    }

    public final void draw(RenroNex.ScreenGraphics g) {
        g.resetClip();
        this.sprite.draw(g, this.positionX, this.positionY);
    }

    public final void drawBob(RenroNex.ScreenGraphics g) {
        g.resetClip();
        this.sprite.draw(g, this.positionX + bobOffset, this.positionY);
    }

    public final void drawStatic(RenroNex.ScreenGraphics g) {
        g.resetClip();
        this.sprite.draw(g, this.positionX, this.positionY);
    }

    /**
     * Icons start 33 pixels left of positionX and 15 pixels above the sprite's top, one 17-pixel
     * slot per status in fixed order. A unit at x 120 gets slots at 87, 104, 121 and 138, and an
     * inactive status leaves its slot empty.
     */
    public final void drawStatusIcons(RenroNex.ScreenGraphics g) {
        int x = this.positionX - 21 - 12;
        int y = (this.positionY - this.sprite.getHeight()) - 15;
        if (this.statusA != 0) {
            UiResources.drawTackIcon(g, x, y, 0);
        }
        if (this.statusB != 0) {
            UiResources.drawTackIcon(g, x + 17, y, 1);
        }
        if (this.statusC != 0) {
            UiResources.drawTackIcon(g, x + 34, y, 2);
        }
        if (this.statusD != 0) {
            UiResources.drawTackIcon(g, x + 51, y, 3);
        }
    }
}
