/*
 * Runs the tile-map exploration screen. Each tick() advances the map, the actors and the camera
 * according to state: 1 blocks player input while a script runs, 2 pans the camera to a fixed
 * point, 3 is free play with roaming enemies, and 4 keeps the camera on a chosen actor. drawScene
 * and drawMap paint the map with the actors sorted by drawing Y. Actors live in separate Vectors
 * by kind and are flattened into allSprites, which has to be rebuilt after those lists change.
 * Scripts drive the canvas through handle(), and touching or stepping on things calls back into
 * scripts. Save and load methods write and read record stores in one fixed field order, and the
 * second constructor instead shows a logo taken from a bundled, encrypted and checksummed resource
 * before resuming the host application.
 */
package game;

import RenroNex.KApp;
import RenroNex.ResourceArchive;

import app.script.GameData;
import app.script.ScriptEntry;
import app.script.TimedEffect;
import app.tilemap.TileSetEntry;
import app.tilemap.Tile;
import app.tilemap.TileMap;

import battle.BattleScene;
import battle.SkillEffect;
import battle.UiResources;

import game.actor.BaseActor;
import game.actor.CallbackActor;
import game.actor.ChaseActor;
import game.actor.MovingActor;
import game.actor.PatrolActor;
import game.actor.ScriptedActor;
import game.actor.ShadowActor;

import script.CommandHandler;
import script.ScriptContext;

import screen.SpriteCursor;

import ui.Typewriter;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Implements CommandHandler so scripts can send named commands to handle(), and Runnable for the
 * logo loop in run(). The normal constructor registers the instance as the tile map's object and
 * render listener.
 */
public final class MapCanvas extends Canvas
		implements CommandHandler, Runnable
{
    /**
     * Raw bundled resource, filled once when the class loads. loadData replaces it with the
     * decrypted bytes and then sets it to null. A single read call fills as much of the fixed-size
     * buffer as the stream returns.
     */
    private static byte[] data = new byte[4568];

    static {
        // A read failure is swallowed and leaves the buffer all zeros. decryptData then rejects it
        // because byte 0 does not equal magic (2), so loadData ends the MIDlet.
        try {
            InputStream in = "".getClass().getResourceAsStream("/_bb");
            in.read(data);
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the player cursor. It is null until rebuildSpriteArrayWithFocus finds a registered
     * SpriteCursor or loadMapState creates one, so callers must cope with null.
     */
    public final SpriteCursor getFocusPlayer()
    {
        return this.focusPlayer;
    }

    /**
     * Sets up the canvas for normal play: the camera pans 4 pixels per tick on each axis, control
     * is enabled and every actor list starts empty. It stays in state 0, where tick() and
     * drawScene() do nothing until setState, a script command or loadMapState picks a mode.
     */
    public MapCanvas(MainGame mainGame)
    {
        cameraSpeedX = 4;
        cameraSpeedY = 4;
        controlEnabled = true;
        this.owner = mainGame;
        this.npcs = new Vector();
        this.movers = new Vector();
        this.shadows = new Vector();
        this.objects = new Vector();
        this.routeNpcs = new Vector();
        this.scriptTiles = new Vector();
        this.triggers = new Vector();
        this.enemies = new Vector();
        this.tileMap = new TileMap();
        // The tile map gets this canvas as both object listener and render listener, so it can
        // call back into this class while it loads and draws.
        this.tileMap.setObjectListener(this);
        this.tileMap.setRenderListener(this);
        this.state = 0;
    }

    private void addRouteNpc(PatrolActor npc)
    {
        this.routeNpcs.addElement(npc);
    }

    /**
     * Sets the pan target and caps it so the view never runs past the map's right or bottom edge.
     * Callers floor it at 0 with Math.max first. Example: 40 columns of 16-pixel tiles on a
     * 240-pixel-wide screen give maxX = 640 - 240 = 400, so a request for 450 becomes 400.
     */
    private void clampCamera(int x, int y)
    {
        int maxX = (this.tileMap.getColumns() * BaseActor.tileWidth) - RenroNex.GameCanvas.getScreenWidth();
        int maxY = (this.tileMap.getRows() * BaseActor.tileHeight) - RenroNex.GameCanvas.getScreenHeight();
        x = Math.min(maxX, x);
        y = Math.min(maxY, y);
        this.cameraTargetX = x;
        this.cameraTargetY = y;
    }

    /**
     * Pixels per tick the camera may move toward cameraTargetX/Y while panning in states 2 and 4.
     * clampCameraToFocus ignores these values.
     */
    public final void setCameraSpeed(int speedX, int speedY)
    {
        this.cameraSpeedX = speedX;
        this.cameraSpeedY = speedY;
    }

    /**
     * Switches the mode that tick() and drawScene() run. See the state field for what 0 to 4 mean.
     */
    public final void setState(int state)
    {
        this.state = state;
    }

    /**
     * Flattens npcs, movers, shadows, route NPCs and enemies, in that order, into a new allSprites
     * that holds no SpriteCursor entries. It is used when the player takes off, so the player is
     * then painted only by the separate focusPlayer.paint call in drawMap, before the sorted
     * actors. Example: 2 NPCs, 1 mover, 0 shadows, 3 route NPCs and 1 enemy make a 7-slot array
     * with the enemy at index 6.
     */
    private void rebuildSpriteArray()
    {
        int nNpcs = this.npcs.size();
        int nMovers = this.movers.size();
        int nShadows = this.shadows.size();
        int nRoutes = this.routeNpcs.size();
        int nEnemies = this.enemies.size();
        int total = nNpcs + nMovers + nShadows + nRoutes + nEnemies;
        this.allSprites = new BaseActor[total];
        int i = 0;
        for (i = 0; i < nNpcs; i++) {
            this.allSprites[i] = (BaseActor)this.npcs.elementAt(i);
        }
        for (i = 0; i < nMovers; i++) {
            this.allSprites[(i + nNpcs)] = (BaseActor)this.movers.elementAt(i);
        }
        for (i = 0; i < nShadows; i++) {
            this.allSprites[(nNpcs + i + nMovers)] = (BaseActor)this.shadows.elementAt(i);
        }
        for (i = 0; i < nRoutes; i++) {
            this.allSprites[(nNpcs + i + nMovers + nShadows)] = (BaseActor)this.routeNpcs.elementAt(i);
        }
        for (i = 0; i < nEnemies; i++)
        {
            this.allSprites[(nNpcs + i + nMovers + nShadows + nRoutes)] = (BaseActor)this.enemies.elementAt(i);
        }
    }

    /**
     * Builds allSprites with every registered SpriteCursor in front of the same groups as
     * rebuildSpriteArray. Every other group is shifted by the number of cursors. Example: 3
     * cursors and 2 NPCs put the cursors at 0 to 2 and the NPCs at 3 and 4. With no cursors
     * registered, focusPlayer keeps its old value.
     */
    public final void rebuildSpriteArrayWithFocus() {
        Vector cursorInstances = SpriteCursor.getInstances();
        int nFollowers = cursorInstances.size();
        int nNpcs = this.npcs.size();
        int nMovers = this.movers.size();
        int nShadows = this.shadows.size();
        int nRoutes = this.routeNpcs.size();
        int nEnemies = this.enemies.size();
        int total = nNpcs + nMovers + nShadows + nRoutes + nEnemies + nFollowers;

        this.allSprites = new BaseActor[total];
        // The first registered cursor becomes focusPlayer and takes slot 0. The follower loop
        // starts at 1 so it leaves that slot alone.
        if (cursorInstances.size() > 0)
        {
            this.focusPlayer = ((SpriteCursor)cursorInstances.elementAt(0));
            this.allSprites[0] = this.focusPlayer;
        }
        for (int j = 1; j < nFollowers; j++) {
            SpriteCursor f = (SpriteCursor)cursorInstances.elementAt(j);
            this.allSprites[j] = f;
        }
        int i = 0;

        for (i = 0; i < nNpcs; i++) {
            this.allSprites[(i + nFollowers)] = ((BaseActor)this.npcs.elementAt(i));
        }
        for (i = 0; i < nMovers; i++) {
            this.allSprites[(i + nNpcs + nFollowers)] = ((BaseActor)this.movers.elementAt(i));
        }
        for (i = 0; i < nShadows; i++) {
            this.allSprites[(i + nNpcs + nMovers + nFollowers)] = ((BaseActor)this.shadows.elementAt(i));
        }
        for (i = 0; i < nRoutes; i++) {
            this.allSprites[(i + nNpcs + nMovers + nShadows + nFollowers)] = ((BaseActor)this.routeNpcs.elementAt(i));
        }
        for (i = 0; i < nEnemies; i++) {
            this.allSprites[(i + nNpcs + nMovers + nShadows + nRoutes + nFollowers)] = ((BaseActor)this.enemies.elementAt(i));
        }
    }

    private void addNpc(MovingActor npc)
    {
        this.npcs.addElement(npc);
    }

    private void addObject(BaseActor sprite)
    {
        this.objects.addElement(sprite);
    }

    /**
     * Sets the dead zone, in screen pixels relative to the view, inside which the player can move
     * before clampCameraToFocus scrolls. The parameter order is Y bounds first, then X bounds.
     */
    public final void setScrollBounds(int minY, int maxY, int minX, int maxX)
    {
        this.minY = minY;
        this.maxY = maxY;
        this.minX = minX;
        this.maxX = maxX;
    }

    /**
     * Loads the named map's tiles from the archive at ResourceArchive.archivePath into the tile
     * map.
     */
    public final void setMapName(String mapName)
    {
        this.mapName = mapName;
        this.tileMap.load(mapName, ResourceArchive.archivePath);
    }

    /**
     * Only width and height reach the viewport. left and top are ignored, so the view starts at
     * 0,0 after this call.
     */
    public final void setViewSize(int left, int top, int width, int height)
    {
        this.tileMap.setViewport(0, 0, width, height);
    }

    /**
     * Sets the player movement phase that handleInput reads: 1 reads keys while the player stands,
     * and 2 carries on a step that is already under way.
     */
    public final void setPendingAction(int action)
    {
        this.pendingAction = action;
    }

    /**
     * Advances one frame, with the state choosing which parts run. States 1 and 3 update NPCs,
     * movers, objects and route NPCs and keep the camera on the player through the dead zone.
     * States 2 and 4 pan toward a target and skip movers and objects. Only state 3 moves enemies
     * and checks them for contact. State 0 does nothing.
     */
    public final void tick()
    {
        switch (this.state) {
        case 1:
            this.tileMap.updateAnimations();
            tickNpcs();
            tickMovers();
            // The dead-zone scroll runs before handleInput moves the player, so it reacts to the
            // position left by the previous frame's step.
            clampCameraToFocus();
            handleInput();
            tickObjects();
            tickRouteNpcs();
            break;
        case 2:
            this.tileMap.updateAnimations();
            moveCameraToFocus();
            tickNpcs();
            handleInput();
            tickRouteNpcs();
            break;
        case 3:
            this.tileMap.updateAnimations();
            tickNpcs();
            tickMovers();
            clampCameraToFocus();
            handleInput();
            tickObjects();
            tickRouteNpcs();
            // Enemies are neither moved nor checked while keyHeld is set. handleInput sets that
            // flag on a key-256 press and clears it when the hold is released.
            if (!this.keyHeld) {
                int n = this.enemies.size();
                int i = 0;
                ChaseActor enemy;
                for (; i < n; i++) {
                    enemy = (ChaseActor)this.enemies.elementAt(i);
                    enemy.update();
                    // Contact needs a focus player, an active enemy, the fly flag
                    // (SoundSettings.isSoundOn) off, and the enemy's current tile equal to the
                    // player's tile. A flying player therefore never triggers enemies.
                    if ((this.focusPlayer != null) && (enemy.isActive()) && (!SoundSettings.isSoundOn()) && (enemy.currentTileX == this.focusPlayer.getTileX()) && (enemy.currentTileY == this.focusPlayer.getTileY()))
                    {
                        // On contact the enemy's touch script runs and the map drops to state 1,
                        // which blocks input. The enemy goes inactive and starts respawning, and
                        // the player is snapped back to its tile anchor (8 px right of and 16 px
                        // below the tile corner) and made to stand. The break stops checking the
                        // other enemies this frame.
                        enemy.script.callByName("touchScript");
                        this.state = 1;
                        enemy.setActive(false);
                        enemy.beginRespawn();
                        int tx = this.focusPlayer.getTileX();
                        int ty = this.focusPlayer.getTileY();
                        this.focusPlayer.setTile(tx, ty);
                        this.focusPlayer.setPixel(tx * BaseActor.tileWidth + 8, ty * BaseActor.tileHeight + 16);
                        this.pendingAction = 1;
                        this.focusPlayer.stand();
                        break;
                    }
                }
            }
            break;
        case 4:
            // State 4 recomputes the target every frame, so the camera keeps following a
            // focusTarget that moves. The target centres the actor on screen, is floored at 0 and
            // is capped at the far edges by clampCamera.
            clampCamera(Math.max(this.focusTarget.getPixelX() - RenroNex.GameCanvas.getScreenWidth() / 2, 0), Math.max(this.focusTarget.getPixelY() - RenroNex.GameCanvas.getScreenHeight() / 2, 0));
            boolean doneX = false;
            boolean doneY = false;
            // Each axis moves at most cameraSpeed pixels per frame and never overshoots. With view
            // Y 100, target 110 and speed 4, the steps are 4, 4 and then 2.
            if (this.tileMap.getViewY() != this.cameraTargetY) {
                if (this.tileMap.getViewY() < this.cameraTargetY)
                    this.tileMap.scroll(0, Math.min(this.cameraSpeedY, this.cameraTargetY - this.tileMap.getViewY()));
                else
                    this.tileMap.scroll(0, Math.max(-this.cameraSpeedY, this.cameraTargetY - this.tileMap.getViewY()));
            }
            else {
                doneY = true;
            }
            if (this.tileMap.getViewX() != this.cameraTargetX) {
                if (this.tileMap.getViewX() < this.cameraTargetX)
                    this.tileMap.scroll(Math.min(this.cameraSpeedX, this.cameraTargetX - this.tileMap.getViewX()), 0);
                else
                    this.tileMap.scroll(Math.max(-this.cameraSpeedX, this.cameraTargetX - this.tileMap.getViewX()), 0);
            }
            else {
                doneX = true;
            }
            // The done flags are set only on a frame where no scroll was needed, so arrival is
            // noticed one frame after the last move. Only a waiting script is resumed and the
            // saved state restored. Without one, state 4 stays in force.
            if ((doneX) && (doneY)) {
                if (this.focusCallback != null) {
                    this.focusCallback.setRunning(true);
                    this.state = this.savedState;
                    this.focusCallback = null;
                }
            }
            this.tileMap.updateAnimations();
            tickNpcs();
            handleInput();
            tickRouteNpcs();
        }
    }

    private void tickRouteNpcs()
    {
        // Route NPCs are updated in every active state, including 2 and 4 when the camera is
        // panning.
        int n = this.routeNpcs.size();
        for (int i = 0; i < n; i++) {
            PatrolActor npc = (PatrolActor)this.routeNpcs.elementAt(i);
            npc.update();
        }
    }

    /**
     * Static objects, such as those placed by addArrow or read back from a save, are updated only
     * in states 1 and 3.
     */
    private void tickObjects()
    {
        int n = this.objects.size();
        for (int i = 0; i < n; i++) {
            BaseActor npc = (BaseActor)this.objects.elementAt(i);
            npc.update();
        }
    }

    /**
     * Uses the same stepping and arrival handling as state 4, but toward a target fixed once by
     * setFocusToSite. Used by state 2.
     */
    private void moveCameraToFocus()
    {
        boolean doneX = false;
        boolean doneY = false;
        if (this.tileMap.getViewY() != this.cameraTargetY) {
            if (this.tileMap.getViewY() < this.cameraTargetY)
                this.tileMap.scroll(0, Math.min(this.cameraSpeedY, this.cameraTargetY - this.tileMap.getViewY()));
            else
                this.tileMap.scroll(0, Math.max(-this.cameraSpeedY, this.cameraTargetY - this.tileMap.getViewY()));
        }
        else {
            doneY = true;
        }
        if (this.tileMap.getViewX() != this.cameraTargetX) {
            if (this.tileMap.getViewX() < this.cameraTargetX)
                this.tileMap.scroll(Math.min(this.cameraSpeedX, this.cameraTargetX - this.tileMap.getViewX()), 0);
            else
                this.tileMap.scroll(Math.max(-this.cameraSpeedX, this.cameraTargetX - this.tileMap.getViewX()), 0);
        }
        else {
            doneX = true;
        }
        if ((doneX) && (doneY)) {
            if (this.focusCallback != null) {
                this.focusCallback.setRunning(true);
                this.state = this.savedState;
                this.focusCallback = null;
            }
        }
    }

    /**
     * Every element is cast to ScriptedActor here, while other methods cast the same list to
     * MovingActor, so only actors that pass both casts may go into npcs.
     */
    private void tickNpcs()
    {
        int n = this.npcs.size();
        for (int i = 0; i < n; i++) {
            ScriptedActor npc = (ScriptedActor)this.npcs.elementAt(i);
            npc.update();
        }
    }

    /**
     * Movers are updated only in states 1 and 3. They are neither saved nor checked by canMoveTo.
     */
    private void tickMovers()
    {
        int n = this.movers.size();
        for (int i = 0; i < n; i++) {
            CallbackActor npc = (CallbackActor)this.movers.elementAt(i);
            npc.update();
        }
    }

    /**
     * Picks one free neighbouring cell for a CallbackActor that is not already on a route and
     * keeps its facing where it can. Facing 0/4 tries down, right, left, up; 1/5 tries left, up,
     * down, right; 2/6 tries up, right, left, down; 3/7 tries right, up, down, left. The step is
     * set as a one-cell route such as "D1", together with the walk animation for that direction (4
     * down, 5 left, 6 up, 7 right). When every neighbour is blocked, nothing changes.
     */
    public final void pickMoveDirection(CallbackActor actor)
    {
        // An actor that is still walking keeps its route; a new step is chosen only once it has
        // stopped.
        if (actor.routeActive)
            return;
        switch (actor.getAnimation())
        {
        case 0:
        case 4:
            // isFreeCell also refuses the player's tile, so a mover never picks the cell the
            // player stands on.
            if (isFreeCell(actor.getTileX(), actor.getTileY() + 1)) {
                actor.setAnimation(4);
                actor.setRoute("D1");
                return;
            }
            if (isFreeCell(actor.getTileX() + 1, actor.getTileY())) {
                actor.setAnimation(7);
                actor.setRoute("R1");
                return;
            }
            if (isFreeCell(actor.getTileX() - 1, actor.getTileY())) {
                actor.setAnimation(5);
                actor.setRoute("L1");
                return;
            }
            if (isFreeCell(actor.getTileX(), actor.getTileY() - 1)) {
                actor.setAnimation(6);
                actor.setRoute("U1");
                return;
            }
            break;
        case 1:
        case 5:
            if (isFreeCell(actor.getTileX() - 1, actor.getTileY())) {
                actor.setAnimation(5);
                actor.setRoute("L1");
                return;
            }
            if (isFreeCell(actor.getTileX(), actor.getTileY() - 1)) {
                actor.setAnimation(6);
                actor.setRoute("U1");
                return;
            }
            if (isFreeCell(actor.getTileX(), actor.getTileY() + 1)) {
                actor.setAnimation(4);
                actor.setRoute("D1");
                return;
            }
            if (isFreeCell(actor.getTileX() + 1, actor.getTileY())) {
                actor.setAnimation(7);
                actor.setRoute("R1");
                return;
            }
            break;
        case 2:
        case 6:
            if (isFreeCell(actor.getTileX(), actor.getTileY() - 1)) {
                actor.setAnimation(6);
                actor.setRoute("U1");
                return;
            }
            if (isFreeCell(actor.getTileX() + 1, actor.getTileY())) {
                actor.setAnimation(7);
                actor.setRoute("R1");
                return;
            }
            if (isFreeCell(actor.getTileX() - 1, actor.getTileY())) {
                actor.setAnimation(5);
                actor.setRoute("L1");
                return;
            }
            if (isFreeCell(actor.getTileX(), actor.getTileY() + 1)) {
                actor.setAnimation(4);
                actor.setRoute("D1");
                return;
            }
            break;
        case 3:
        case 7:
            if (isFreeCell(actor.getTileX() + 1, actor.getTileY())) {
                actor.setAnimation(7);
                actor.setRoute("R1");
                return;
            }
            if (isFreeCell(actor.getTileX(), actor.getTileY() - 1)) {
                actor.setAnimation(6);
                actor.setRoute("U1");
                return;
            }
            if (isFreeCell(actor.getTileX(), actor.getTileY() + 1)) {
                actor.setAnimation(4);
                actor.setRoute("D1");
                return;
            }
            if (isFreeCell(actor.getTileX() - 1, actor.getTileY()))
            {
                actor.setAnimation(5);
                actor.setRoute("L1");
                return;
            }
        }
    }

    /**
     * Scrolls just enough to bring the player back inside the minX..maxX and minY..maxY dead zone,
     * measured from the view's top-left corner. Example: with minY 104 and the player 90 pixels
     * below the view top, the view scrolls by 90 - 104 = -14, that is up by 14. Without a player
     * it does nothing.
     */
    private void clampCameraToFocus()
    {
        if (this.focusPlayer == null) {
            return;
        }

        if (this.focusPlayer.getPixelY() - this.tileMap.getViewY() < this.minY) {
            this.tileMap.scroll(0, this.focusPlayer.getPixelY() - this.tileMap.getViewY() - this.minY);
        }

        if (this.focusPlayer.getPixelY() - this.tileMap.getViewY() > this.maxY) {
            this.tileMap.scroll(0, this.focusPlayer.getPixelY() - this.tileMap.getViewY() - this.maxY);
        }

        if (this.focusPlayer.getPixelX() - this.tileMap.getViewX() < this.minX) {
            this.tileMap.scroll(this.focusPlayer.getPixelX() - this.tileMap.getViewX() - this.minX, 0);
        }

        if (this.focusPlayer.getPixelX() - this.tileMap.getViewX() > this.maxX) {
            this.tileMap.scroll(this.focusPlayer.getPixelX() - this.tileMap.getViewX() - this.maxX, 0);
        }
    }

    /**
     * Moves the player each frame. The player always updates first. In state 1, or while it
     * follows a script route, nothing else happens. pendingAction 1 reads keys while the player
     * stands. pendingAction 2 finishes the current step and, on arrival, fires tile events and
     * decides whether to keep walking.
     */
    private synchronized void handleInput()
    {
        if (this.focusPlayer == null) {
            return;
        }

        this.focusPlayer.update();

        if (this.state == 1) {
            return;
        }

        if (this.focusPlayer.routeActive) {
            return;
        }

        switch (this.pendingAction)
        {
        case 1:
            if ((this.state != 1) && (!this.focusPlayer.routeActive)) {
                // A hold is active when holdFrames is 1 and control is off. Pressing mask 256 or
                // 524288 then ends it: enemies move again, control returns and the counter goes
                // back to 0.
                if ((this.holdFrames == 1) && (!this.controlEnabled) && ((RenroNex.GameCanvas.isKeyPressed(256)) || (RenroNex.GameCanvas.isKeyPressed(524288))))
                {
                    this.keyHeld = false;
                    this.controlEnabled = true;
                    this.holdFrames = 0;
                    return;
                }
                // While controlEnabled is false, whether from a hold or the setControlAble
                // command, every other key is ignored.
                if (this.controlEnabled) {
                    // Mask 1024 toggles flying, but only while the map allows it (the
                    // SoundSettings.isMusicOn flag that setMapCanFly sets). Otherwise the purchase
                    // note screen opens with model 2 and count 1.
                    if (RenroNex.GameCanvas.isKeyPressed(1024))
                    {
                        if (SoundSettings.isMusicOn()) {
                            SoundSettings.setMusicOn(true);
                            // flyToggleCount alternates between 1 and 0. From 0 the player takes
                            // the flying sprite and leaves the sorted array; from 1 it takes the
                            // walking sprite again and rejoins the array at slot 0. The facing is
                            // read before each sprite reload and restored afterwards so the player
                            // keeps its direction.
                            MapCanvas.flyToggleCount += 1;
                            if (MapCanvas.flyToggleCount == 1) {
                                int anim = this.focusPlayer.getAnimation();
                                rebuildSpriteArray();
                                this.focusPlayer.loadSprite("/fly.sprite", "/fly.png", null, null);

                                this.focusPlayer.setAnimation(anim);
                                SoundSettings.setSoundOn(true);
                                this.focusPlayer.setMoveSpeed(4000, 4000);
                            }
                            else {
                                MapCanvas.flyToggleCount = 0;
                                int anim = this.focusPlayer.getAnimation();

                                rebuildSpriteArrayWithFocus();
                                this.focusPlayer.loadSprite("/zhujue1.sprite", "/zhujue1.png", null, null);

                                this.focusPlayer.setAnimation(anim);
                                SoundSettings.setSoundOn(false);
                                this.focusPlayer.setMoveSpeed(4000, 4000);
                            }
                        }
                        else {
                            SmsPurchaseScreen.noteModel = 2;
                            SmsPurchaseScreen.noteCount = 1;
                            MainGame.smsScreen.init();
                        }
                        break;
                    }

                    // Direction keys use isKeyActive, so a held key keeps counting. They are
                    // tested in the order left, right, down, up, and the first one held wins.
                    if (RenroNex.GameCanvas.isKeyActive(32800)) {
                        moveFocusLeft();
                        break;
                    }
                    if (RenroNex.GameCanvas.isKeyActive(65664)) {
                        moveFocusRight();
                        break;
                    }
                    if (RenroNex.GameCanvas.isKeyActive(16896)) {
                        moveFocusDown();
                        break;
                    }
                    if (RenroNex.GameCanvas.isKeyActive(8200)) {
                        moveFocusUp();
                        break;
                    }
                    // Masks 262144 or 4 bind and reset the game menu and set custom flag 3 on the
                    // game canvas.
                    if ((RenroNex.GameCanvas.isKeyPressed(262144)) || (RenroNex.GameCanvas.isKeyPressed(4)))
                    {
                        this.owner.bindGameMenu();
                        MainGame.gameMenu.reset();

                        RenroNex.GameCanvas.setCustomFlags(3);
                        break;
                    }
                    // Masks 524288 or 16 open the purchase note screen with model 1 and count 6.
                    if ((RenroNex.GameCanvas.isKeyPressed(524288)) || (RenroNex.GameCanvas.isKeyPressed(16)))
                    {
                        SmsPurchaseScreen.noteModel = 1;
                        SmsPurchaseScreen.noteCount = 6;
                        MainGame.smsScreen.init();
                        break;
                    }
                    // A press of mask 256 starts a hold: keyHeld freezes enemies, holdFrames goes
                    // from 0 to 1 and control is switched off, so the next qualifying press goes
                    // through the release branch above.
                    if (RenroNex.GameCanvas.isKeyPressed(256)) {
                        this.keyHeld = true;
                        this.holdFrames += 1;
                        this.controlEnabled = false;
                    }
                }
            }
            break;
        // Case 2: the player is mid-step. Until atTarget reports arrival, only the accumulate and
        // step calls at the end run.
        case 2:
            if (this.focusPlayer.atTarget()) {
                // The movement accumulator is reset on arrival, before any follow-up step is
                // queued.
                this.focusPlayer.resetAccum();
                int sx = this.focusPlayer.getTileX();
                int sy = this.focusPlayer.getTileY();
                int n = this.shadows.size();
                for (int i = 0; i < n; i++) {
                    ShadowActor shadow = (ShadowActor)this.shadows.elementAt(i);
                    int dx = Math.abs(sx - shadow.getTileX());
                    int dy = Math.abs(sy - shadow.getTileY());
                    // A shadow is visible only while the player is within 3 tiles of it on both
                    // axes. At dx 3, dy 2 it shows; at dx 4 it hides.
                    if ((dx >= 4) || (dy >= 4)) {
                        shadow.visible = false;
                    }
                    else {
                        shadow.visible = true;
                    }
                }

                int tile_x = this.focusPlayer.getTileX();
                int tile_y = this.focusPlayer.getTileY();
                // A map object on the arrival tile takes priority over script tiles. Its script is
                // built afresh from the object's name, and the player is stopped and the map put
                // into state 1 before main runs, so the script starts with input blocked.
                if (this.tileMap.findObject(tile_x, tile_y) != null) {
                    TileSetEntry object = this.tileMap.findObject(this.focusPlayer.getTileX(), this.focusPlayer.getTileY());
                    object.script = MainGame.createTileScript(object.getName(), object);
                    this.pendingAction = 1;
                    this.state = 1;
                    this.focusPlayer.stand();
                    object.script.callByName("main");
                }
                else {
                    tile_x = this.focusPlayer.getTileX();
                    tile_y = this.focusPlayer.getTileY();
                    // Every script tile on the arrival tile fires, not only the first one. Each
                    // keeps the context it builds the first time, so later visits reuse it.
                    for (int i = 0; i < this.scriptTiles.size(); i++) {
                        ScriptEntry script = (ScriptEntry)this.scriptTiles.elementAt(i);
                        if ((script.getTileX() == tile_x) && (script.getTileY() == tile_y)) {
                            this.pendingAction = 1;
                            this.state = 1;
                            this.focusPlayer.stand();
                            if (script.context == null) {
                                script.context = MainGame.createTileScript(script.getName(), script);
                            }
                            script.context.callByName("main");
                        }
                    }

                    // This also runs after a script tile fired. If the key for the current walk
                    // direction is still held (6 up, 7 right, 4 down, 5 left), the next step
                    // starts at once; otherwise the player stands and goes back to reading keys.
                    int anim = this.focusPlayer.getAnimation();
                    switch (anim) {
                    case 6:
                        if (RenroNex.GameCanvas.isKeyActive(8200)) {
                            moveFocusUp();
                        }
                        else {
                            this.pendingAction = 1;
                            this.focusPlayer.stand();
                        }
                        break;
                    case 7:
                        if (RenroNex.GameCanvas.isKeyActive(65664)) {
                            moveFocusRight();
                        }
                        else {
                            this.pendingAction = 1;
                            this.focusPlayer.stand();
                        }
                        break;
                    case 4:
                        if (RenroNex.GameCanvas.isKeyActive(16896)) {
                            moveFocusDown();
                        }
                        else {
                            this.pendingAction = 1;
                            this.focusPlayer.stand();
                        }
                        break;
                    case 5:
                        if (RenroNex.GameCanvas.isKeyActive(32800))
                            moveFocusLeft();
                        else {
                            this.pendingAction = 1;
                            this.focusPlayer.stand();
                        }
                        break;
                    }
                }
            }
            // Accumulation and stepping run on every case-2 frame, including the arrival frame,
            // after any new target has been set.
            this.focusPlayer.accumulateMove();
            this.focusPlayer.stepTowardTarget();
        }
    }

    /**
     * Replaces the store save<index> with the global flags. Deleting it first means no stale
     * records remain before it is reopened with mode 6 and written by writeFlags. Example: index
     * "1" writes the store save1.
     */
    public final void saveGameData(String index)
    {
        RenroNex.RecordStorage file = new RenroNex.RecordStorage();
        RenroNex.RecordStorage.deleteStore("save" + index);
        file.open("save" + index, 6);
        try {
            writeFlags(file);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        file.close();
    }

    /**
     * Writes the map name, the player's tile, then NPCs, route NPCs, objects, enemies and script
     * tiles, then the state and the player's animation. loadMapState reads in exactly this order,
     * so a field added here must be added there at the same place. Movers, shadows and triggers
     * are not written.
     */
    public final void saveMapState(String index) {
        RenroNex.RecordStorage file = new RenroNex.RecordStorage();
        RenroNex.RecordStorage.deleteStore("mapMessage" + index);
        file.open("mapMessage" + index, 6);
        try {
            file.writeUTF(MainGame.getMapName());
            file.writeInt(this.focusPlayer.getTileX());
            file.writeInt(this.focusPlayer.getTileY());
            writeNpcs(file);
            writeRouteNpcs(file);
            writeObjects(file);
            writeEnemies(file);
            writeScriptTiles(file);
            file.writeInt(this.state);
            file.writeInt(this.focusPlayer.getAnimation());
        } catch (Exception e) {
            e.printStackTrace();
        }
        file.close();
    }

    /**
     * Per entry: name, then tile x and y. The script contexts are not written.
     */
    private void writeScriptTiles(RenroNex.RecordStorage rs)
    {
        try {
            int n = this.scriptTiles.size();
            rs.writeInt(n);
            for (int i = 0; i < n; i++) {
                ScriptEntry e = (ScriptEntry)this.scriptTiles.elementAt(i);
                rs.writeUTF(e.getName());
                rs.writeInt(e.getTileX());
                rs.writeInt(e.getTileY());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Per NPC: script name, name, sprite file, image file, active flag, tile x/y, pixel x/y and
     * animation, which is the order readNpcs reads. Errors are printed and rethrown, so
     * saveMapState skips the rest of the record and goes straight to closing the store.
     */
    private void writeNpcs(RenroNex.RecordStorage rs) throws java.io.IOException
    {
        try {
            int n = this.npcs.size();
            rs.writeInt(n);
            for (int i = 0; i < n; i++) {
                MovingActor npc = (MovingActor)this.npcs.elementAt(i);
                rs.writeUTF(npc.scriptName);
                rs.writeUTF(npc.getName());
                rs.writeUTF(npc.getSpriteFile());
                rs.writeUTF(npc.getImageFile());
                rs.writeBoolean(npc.isActive());
                rs.writeInt(npc.getTileX());
                rs.writeInt(npc.getTileY());
                rs.writeInt(npc.getPixelX());
                rs.writeInt(npc.getPixelY());
                rs.writeInt(npc.getAnimation());
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Per route NPC: script name, tile, pixel, animation, patrol index, mode and saved animation,
     * then the route as a point count followed by x,y pairs. Example: a 3-point route writes 3 and
     * then six ints. Errors are rethrown as in writeNpcs.
     */
    private void writeRouteNpcs(RenroNex.RecordStorage rs) throws java.io.IOException
    {
        try {
            int n = this.routeNpcs.size();
            rs.writeInt(n);
            for (int i = 0; i < n; i++) {
                PatrolActor npc = (PatrolActor)this.routeNpcs.elementAt(i);
                rs.writeUTF(npc.scriptName);
                rs.writeInt(npc.getTileX());
                rs.writeInt(npc.getTileY());
                rs.writeInt(npc.getPixelX());
                rs.writeInt(npc.getPixelY());
                rs.writeInt(npc.getAnimation());
                rs.writeInt(npc.patrolIndex);
                rs.writeInt(npc.mode);
                rs.writeInt(npc.savedAction);
                rs.writeInt(npc.patrolRoute.length);
                for (int j = 0; j < npc.patrolRoute.length; j++) {
                    rs.writeInt(npc.patrolRoute[j][0]);
                    rs.writeInt(npc.patrolRoute[j][1]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Only sprite and image names, pixel position and animation are written. readObjects makes
     * every object active again on load.
     */
    private void writeObjects(RenroNex.RecordStorage rs)
    {
        try {
            int n = this.objects.size();
            rs.writeInt(n);
            for (int i = 0; i < n; i++) {
                BaseActor npc = (BaseActor)this.objects.elementAt(i);
                rs.writeUTF(npc.getSpriteFile());
                rs.writeUTF(npc.getImageFile());
                rs.writeInt(npc.getPixelX());
                rs.writeInt(npc.getPixelY());
                rs.writeInt(npc.getAnimation());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each enemy's home tile and home pixel are written, not where it has wandered to, so a reload
     * puts every enemy back at home. Range, speed, timer and movement state follow.
     */
    private void writeEnemies(RenroNex.RecordStorage rs)
    {
        try {
            int n = this.enemies.size();
            rs.writeInt(n);
            for (int i = 0; i < n; i++) {
                ChaseActor enemy = (ChaseActor)this.enemies.elementAt(i);
                rs.writeUTF(enemy.scriptName);
                rs.writeInt(enemy.homeTileX);
                rs.writeInt(enemy.homeTileY);
                rs.writeInt(enemy.homePixelX);
                rs.writeInt(enemy.homePixelY);
                rs.writeInt(enemy.getAnimation());
                rs.writeInt(enemy.moveRange);
                rs.writeInt(enemy.moveSpeed);
                rs.writeInt(enemy.moveTimer);
                rs.writeInt(enemy.moveState);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the main event number followed by length-prefixed arrays: int arrays from GameData,
     * then the boolean box labels. This is the layout readFlags reads.
     */
    private static void writeFlags(RenroNex.RecordStorage rs)
    {
        try {
            rs.writeInt(GameData.getMainEventNum());
            int n = GameData.mainLabels.length;
            rs.writeInt(n);
            for (int i = 0; i < n; i++) {
                rs.writeInt(GameData.mainLabels[i]);
            }
            n = GameData.mainLabels.length;
            rs.writeInt(n);
            for (int i = 0; i < n; i++) {
                rs.writeInt(GameData.mainLabels[i]);
            }
            n = GameData.boxLabels.length;
            rs.writeInt(n);
            for (int i = 0; i < n; i++) {
                rs.writeBoolean(GameData.boxLabels[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Allocates the GameData arrays at the lengths stored in the save, so their sizes come from
     * the save and not from GameData's defaults. If a read fails, whatever was assigned before the
     * failure is kept.
     */
    private static void readFlags(RenroNex.RecordStorage rs) {
        try {
            GameData.setMainEventNum(rs.readInt());
            int n = rs.readInt();
            GameData.mainLabels = new int[n];
            for (int i = 0; i < n; i++) {
                GameData.mainLabels[i] = rs.readInt();
            }
            n = rs.readInt();
            GameData.mainLabels = new int[n];
            for (int i = 0; i < n; i++) {
                GameData.mainLabels[i] = rs.readInt();
            }
            n = rs.readInt();
            GameData.boxLabels = new boolean[n];
            for (int i = 0; i < n; i++) {
                GameData.boxLabels[i] = rs.readBoolean();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns without changes if save<index> cannot be opened. Otherwise it replaces the global
     * flags with the saved ones.
     */
    public final void loadGameData(String index)
    {
        RenroNex.RecordStorage file = new RenroNex.RecordStorage();
        if (!file.open("save" + index, 1)) {
            return;
        }
        try
        {
            readFlags(file);
            file.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores a saved map. It clears the current actors and the sprite cache, reloads the map,
     * and resets camera speed, viewport and a 32-pixel dead zone around the screen centre. It then
     * places the player, clamps the camera to it and reads the actor lists, and rebuilds
     * allSprites before the saved state takes effect.
     */
    public final void loadMapState(String index)
    {
        RenroNex.RecordStorage file = new RenroNex.RecordStorage();
        if (!file.open("mapMessage" + index, 1)) {
            return;
        }
        try {
            String name = file.readUTF();
            int tx = file.readInt();
            int ty = file.readInt();
            clearMap();
            RenroNex.AnimatedSprite.clearCache();
            setMapName(name);
            MainGame.mapName = name;
            setCameraSpeed(4, 4);
            setViewSize(0, 0, RenroNex.GameCanvas.getScreenWidth(), RenroNex.GameCanvas.getScreenHeight());
            // On a 240x320 screen these bounds give Y 144..176 and X 104..136, a 32-pixel box
            // around the centre.
            setScrollBounds(RenroNex.GameCanvas.getScreenHeight() / 2 - 16, RenroNex.GameCanvas.getScreenHeight() / 2 + 16, RenroNex.GameCanvas.getScreenWidth() / 2 - 16, RenroNex.GameCanvas.getScreenWidth() / 2 + 16);

            // State 3 applies while loading; the state read at the end replaces it.
            this.state = 3;
            // With no player yet, the cursor registry is emptied and a new cursor loaded from
            // /person.db and registered. That makes it slot 0 when rebuildSpriteArrayWithFocus
            // runs below.
            if (this.focusPlayer == null) {
                SpriteCursor.getInstances().removeAllElements();
                SpriteCursor f = new SpriteCursor();
                f.setName("卫道");
                f.loadSprites("/person.db", null);
                this.focusPlayer = f;
                SpriteCursor.register(f);
            }
            this.focusPlayer.setTile(tx, ty);
            // The tile anchor is 8 px right of and 16 px below the tile corner. With 16-pixel
            // tiles, tile (3,5) becomes pixel (56,96).
            this.focusPlayer.setPixel(tx * BaseActor.tileWidth + 8, ty * BaseActor.tileHeight + 16);
            this.pendingAction = 1;
            clampCameraToFocus();
            this.focusPlayer.setActive(true);

            readNpcs(file);
            readRouteNpcs(file);
            readObjects(file);
            readEnemies(file);
            readScriptTiles(file);
            rebuildSpriteArrayWithFocus();
            int st = file.readInt();
            // The saved player animation is read only to move past it.
            file.readInt();
            this.state = st;
        } catch (Exception e) {
            e.printStackTrace();
        }
        file.close();
    }

    /**
     * Clears npcs first, so a read error halfway leaves only the NPCs read so far. The script is
     * created before name and sprite are set, and init is not run, unlike an NPC placed by
     * addMapObject.
     */
    private void readNpcs(RenroNex.RecordStorage rs)
    {
        this.npcs.removeAllElements();
        try {
            int n = rs.readInt();
            for (int i = 0; i < n; i++) {
                MovingActor npc = new MovingActor();
                npc.scriptName = rs.readUTF();
                npc.script = MainGame.createActorScript(npc.scriptName, npc);
                npc.setName(rs.readUTF());
                // Java evaluates arguments left to right, so the first string read is the sprite
                // file and the second the image file, matching writeNpcs.
                npc.loadSprite(rs.readUTF(), rs.readUTF());
                npc.setActive(rs.readBoolean());
                int tileX = rs.readInt();
                int tileY = rs.readInt();
                int pixelX = rs.readInt();
                int pixelY = rs.readInt();
                int anim = rs.readInt();
                npc.setTile(tileX, tileY);
                npc.setPixel(pixelX, pixelY);
                npc.setAnimation(anim);
                addNpc(npc);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Route NPCs run init before the saved position, animation and patrol data are applied, so the
     * saved values replace whatever init set.
     */
    private void readRouteNpcs(RenroNex.RecordStorage rs)
    {
        this.routeNpcs.removeAllElements();
        try {
            int n = rs.readInt();
            for (int i = 0; i < n; i++) {
                PatrolActor npc = new PatrolActor();
                npc.setMap(this);
                npc.scriptName = rs.readUTF();
                npc.script = MainGame.createActorScript(npc.scriptName, npc);
                npc.runScript("init", false);
                int tileX = rs.readInt();
                int tileY = rs.readInt();
                int pixelX = rs.readInt();
                int pixelY = rs.readInt();
                int anim = rs.readInt();
                npc.setTile(tileX, tileY);
                npc.setPixel(pixelX, pixelY);
                npc.setAnimation(anim);
                npc.patrolIndex = rs.readInt();
                npc.mode = rs.readInt();
                npc.savedAction = rs.readInt();
                int points = rs.readInt();
                npc.patrolRoute = new int[points][2];
                for (int j = 0; j < points; j++) {
                    npc.patrolRoute[j][0] = rs.readInt();
                    npc.patrolRoute[j][1] = rs.readInt();
                }
                addRouteNpc(npc);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds each object from its sprite and image names. The two reads for setPixel run left to
     * right, x first and then y.
     */
    private void readObjects(RenroNex.RecordStorage rs)
    {
        this.objects.removeAllElements();
        try {
            int n = rs.readInt();
            for (int i = 0; i < n; i++) {
                BaseActor npc = new BaseActor();
                npc.loadSprite(rs.readUTF(), rs.readUTF(), null, null);
                npc.setPixel(rs.readInt(), rs.readInt());
                npc.setAnimation(rs.readInt());
                npc.setActive(true);
                addObject(npc);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The saved home pixel becomes the current pixel and the home tile the current tile. The saved
     * movement fields are applied first and init runs last, so anything init sets replaces them.
     */
    private void readEnemies(RenroNex.RecordStorage rs)
    {
        this.enemies.removeAllElements();
        try {
            int n = rs.readInt();
            for (int i = 0; i < n; i++) {
                ChaseActor enemy = new ChaseActor();
                enemy.scriptName = rs.readUTF();
                int homeX = rs.readInt();
                int homeY = rs.readInt();
                int pixelX = rs.readInt();
                int pixelY = rs.readInt();
                int anim = rs.readInt();
                enemy.moveRange = rs.readInt();
                enemy.moveSpeed = rs.readInt();
                enemy.moveTimer = rs.readInt();
                enemy.moveState = rs.readInt();
                enemy.homeTileX = homeX;
                enemy.homeTileY = homeY;
                enemy.currentTileX = enemy.homeTileX;
                enemy.currentTileY = enemy.homeTileY;
                enemy.homePixelX = pixelX;
                enemy.homePixelY = pixelY;
                enemy.setPixel(enemy.homePixelX, enemy.homePixelY);
                enemy.setAnimation(anim);
                enemy.setMap(this);
                enemy.script = MainGame.createActorScript(enemy.scriptName, enemy);
                enemy.runScript("init", false);
                addEnemy(enemy);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only names and tiles come back. Contexts are built on demand in handleInput the first time
     * the player steps on each tile.
     */
    private void readScriptTiles(RenroNex.RecordStorage rs)
    {
        this.scriptTiles.removeAllElements();
        try {
            int n = rs.readInt();
            for (int i = 0; i < n; i++) {
                ScriptEntry script = new ScriptEntry();
                script.setName(rs.readUTF());
                script.setTile(rs.readInt(), rs.readInt());
                addScriptTile(script);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Interacts with whatever stands one or two cells in front of the player.
    private void touchFront()
    {
        int scanX;
        int scanY;
        int farX;
        int farY;
        boolean hit = false;
        int n = 0;

        // Only a standing facing 0 to 3 (down, left, up, right) picks a direction. A walking
        // animation (4 to 7) returns without touching anything.
        int action = this.focusPlayer.getAnimation();
        switch (action) {
        case 0:
            scanX = this.focusPlayer.getTileX();
            scanY = this.focusPlayer.getTileY() + 1;
            farX = scanX;
            farY = scanY + 1;
            break;
        case 1:
            scanX = this.focusPlayer.getTileX() - 1;
            scanY = this.focusPlayer.getTileY();
            farX = scanX - 1;
            farY = scanY;
            break;
        case 2:
            scanX = this.focusPlayer.getTileX();
            scanY = this.focusPlayer.getTileY() - 1;
            farX = scanX;
            farY = scanY - 1;
            break;
        case 3:
            scanX = this.focusPlayer.getTileX() + 1;
            scanY = this.focusPlayer.getTileY();
            farX = scanX + 1;
            farY = scanY;
            break;
        default:
            return;
        }

        // An active NPC in the next cell takes priority, then an active route NPC, then triggers.
        if (!noActorAt(scanX, scanY)) {
            touchNpcAt(scanX, scanY, action);
            return;
        }

        if (!noRouteNpcAt(scanX, scanY)) {
            touchRouteNpcAt(scanX, scanY, action);
            return;
        }

        // Two passes: the first only finds out whether a trigger stands on the cell, and the
        // second fires every trigger there, so stacked triggers all run.
        n = this.triggers.size();
        for (int i = 0; i < n; i++) {
            ScriptedActor npc = (ScriptedActor)this.triggers.elementAt(i);
            if ((npc.getTileX() == scanX) && (npc.getTileY() == scanY)) {
                hit = true;
                break;
            }
        }
        if (hit) {
            n = this.triggers.size();
            for (int i = 0; i < n; i++) {
                ScriptedActor npc = (ScriptedActor)this.triggers.elementAt(i);
                if ((npc.getTileX() == scanX) && (npc.getTileY() == scanY)) {
                    npc.script.callByName("touchScript");
                    this.state = 1;
                }
            }
            return;
        }

        // The far cell is reached only across a near cell the player cannot enter. Example: facing
        // right from (4,2) with a wall at (5,2) and an NPC at (6,2) touches that NPC.
        if (!noActorAt(farX, farY) && !canMoveTo(scanX, scanY)) {
            touchNpcAt(farX, farY, action);
            return;
        }

        if (!noRouteNpcAt(farX, farY) && !canMoveTo(scanX, scanY)) {
            touchRouteNpcAt(farX, farY, action);
        }
    }

    /**
     * Turns the NPC to face the player (player facing 0 gives 2, 1 gives 3, 2 gives 0, 3 gives 1),
     * runs its touch script and blocks input with state 1. The search keeps the last element it
     * looked at, so callers check with noActorAt that an NPC occupies the cell first.
     */
    private void touchNpcAt(int scanX, int scanY, int action)
    {
        MovingActor npc = null;

        int n = this.npcs.size();
        for (int i = 0; i < n; i++) {
            npc = (MovingActor)this.npcs.elementAt(i);
            if ((npc.getTileX() == scanX) && (npc.getTileY() == scanY)) {
                break;
            }
        }
        switch (action) {
        case 0:
            npc.setAnimation(2);
            break;
        case 1:
            npc.setAnimation(3);
            break;
        case 2:
            npc.setAnimation(0);
            break;
        case 3:
            npc.setAnimation(1);
        }

        npc.script.callByName("touchScript");
        this.state = 1;
    }

    /**
     * Same turn and touch as touchNpcAt. In addition it stores the route NPC's current animation
     * in savedAction and sets its state to 2 before turning it, and writeRouteNpcs saves both
     * fields.
     */
    private void touchRouteNpcAt(int scanX, int scanY, int action)
    {
        PatrolActor npc = null;

        int n = this.routeNpcs.size();
        for (int i = 0; i < n; i++) {
            npc = (PatrolActor)this.routeNpcs.elementAt(i);
            if ((npc.getTileX() == scanX) && (npc.getTileY() == scanY)) {
                break;
            }
        }
        npc.savedAction = npc.getAnimation();
        npc.setState(2);
        switch (action) {
        case 0:
            npc.setAnimation(2);
            break;
        case 1:
            npc.setAnimation(3);
            break;
        case 2:
            npc.setAnimation(0);
            break;
        case 3:
            npc.setAnimation(1);
        }

        npc.script.callByName("touchScript");
        this.state = 1;
    }

    /**
     * True when any layer at the cell holds a tile with depth above 0. Cells outside the map give
     * false.
     */
    private boolean hasDepthTile(int x, int y)
    {
        if ((x < 0) || (y < 0) || (x > this.tileMap.getColumns() - 1) || (y > this.tileMap.getRows() - 1)) {
            return false;
        }
        int depth = this.tileMap.getLayerCount();
        for (int i = 0; i < depth; i++) {
            Tile cell = this.tileMap.getTile(i, x, y);
            if (cell != null) {
                if (cell.getDepth() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A cell can be entered when it is inside the map, walkable and free of active NPCs and active
     * route NPCs. Enemies, movers, shadows, objects and the player are not checked here.
     */
    private boolean canMoveTo(int x, int y)
    {
        boolean ok = false;
        if ((x < 0) || (y < 0) || (x > this.tileMap.getColumns() - 1) || (y > this.tileMap.getRows() - 1)) {
            return false;
        }
        ok = isWalkable(x, y);
        if (!ok) {
            return false;
        }
        ok = noActorAt(x, y);
        if (!ok) {
            return false;
        }
        ok = noRouteNpcAt(x, y);
        if (!ok) {
            return false;
        }

        return true;
    }

    /**
     * Like canMoveTo, but the player's own tile also counts as blocked. pickMoveDirection uses it
     * so movers avoid the player.
     */
    private boolean isFreeCell(int x, int y)
    {
        boolean ok = false;

        if ((this.focusPlayer.getTileX() == x) && (this.focusPlayer.getTileY() == y)) {
            return false;
        }
        ok = canMoveTo(x, y);

        return ok;
    }

    /**
     * Inactive NPCs stay in the list but do not block.
     */
    private boolean noActorAt(int x, int y)
    {
        int n = this.npcs.size();
        for (int i = 0; i < n; i++) {
            ScriptedActor npc = (ScriptedActor)this.npcs.elementAt(i);
            if ((npc.getTileX() == x) && (npc.getTileY() == y) && 
                (npc.isActive())) {
                return false;
            }
        }

        return true;
    }

    private boolean noRouteNpcAt(int x, int y)
    {
        int n = this.routeNpcs.size();
        for (int i = 0; i < n; i++) {
            PatrolActor npc = (PatrolActor)this.routeNpcs.elementAt(i);
            if ((npc.getTileX() == x) && (npc.getTileY() == y) && 
                (npc.isActive())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Outside the map nothing is walkable. Inside, any layer with a non-walkable tile blocks the
     * cell; while TileMap.bufferBg2 is set, any tile with depth above 0 blocks too; and an active
     * NPC blocks last of all.
     */
    public final boolean isWalkable(int x, int y)
    {
        if ((x < 0) || (y < 0) || (x > this.tileMap.getColumns() - 1) || (y > this.tileMap.getRows() - 1)) {
            return false;
        }
        int len = this.tileMap.getLayerCount();
        for (int i = 0; i < len; i++) {
            Tile cell = this.tileMap.getTile(i, x, y);
            if ((cell != null) && 
                (!cell.isWalkable())) {
                return false;
            }

        }

        if (TileMap.bufferBg2) {
            if (hasDepthTile(x, y)) {
                return false;
            }
        }

        boolean ok = noActorAt(x, y);
        if (!ok) {
            return false;
        }

        return true;
    }

    /**
     * Handles an up request while the player stands. An active NPC directly above only turns the
     * player to face up (2) and, when touchScriptType is 1, touches it. An open cell starts a
     * step: followers are sent to the current pixel, the old tile is recorded, the walk animation
     * 6 is set, the tile changes at once and the pixel target is set one tile up, with
     * pendingAction 2 so handleInput finishes the step. Changing the tile first makes collision
     * checks treat the destination as taken during the walk.
     */
    private void moveFocusUp()
    {
        if (!noActorAt(this.focusPlayer.getTileX(), this.focusPlayer.getTileY() - 1)) {
            this.focusPlayer.setAnimation(2);
            this.pendingAction = 1;
            if (RenroNex.GameCanvas.touchScriptType == 1) {
                touchFront();
                return;
            }
        }
        else
        {
            if (canMoveTo(this.focusPlayer.getTileX(), this.focusPlayer.getTileY() - 1)) {
                this.focusPlayer.followTo(this.focusPlayer.getPixelX(), this.focusPlayer.getPixelY());
                this.focusPlayer.setPreviousTile(this.focusPlayer.getTileX(), this.focusPlayer.getTileY());
                this.focusPlayer.setAnimation(6);
                this.focusPlayer.setTile(this.focusPlayer.getTileX(), this.focusPlayer.getTileY() - 1);
                this.focusPlayer.setTarget(this.focusPlayer.getPixelX(), this.focusPlayer.getPixelY() - BaseActor.tileHeight);
                this.pendingAction = 2;
                return;
            }

            // Straight up is blocked but both upper diagonal cells are open: the player only turns
            // to face up, unless it is already walking up (6).
            if ((canMoveTo(this.focusPlayer.getTileX() - 1, this.focusPlayer.getTileY() - 1)) && (canMoveTo(this.focusPlayer.getTileX() + 1, this.focusPlayer.getTileY() - 1))) {
                if (this.focusPlayer.getAnimation() != 6) {
                    this.focusPlayer.setAnimation(2);
                    if (RenroNex.GameCanvas.touchScriptType == 1) {
                        touchFront();
                        return;
                    }
                }
            }
            else
            {
                // If the cell above is not walkable and the cells left and up-left are open, the
                // request turns into a step left so the player slides round a corner. Example: a
                // wall at (x, y-1) with (x-1, y) and (x-1, y-1) open sends the player left. Left
                // is tried before right.
                if ((!isWalkable(this.focusPlayer.getTileX(), this.focusPlayer.getTileY() - 1)) && (canMoveTo(this.focusPlayer.getTileX() - 1, this.focusPlayer.getTileY())) && (canMoveTo(this.focusPlayer.getTileX() - 1, this.focusPlayer.getTileY() - 1)))
                {
                    moveFocusLeft();
                    return;
                }

                if ((!isWalkable(this.focusPlayer.getTileX(), this.focusPlayer.getTileY() - 1)) && (canMoveTo(this.focusPlayer.getTileX() + 1, this.focusPlayer.getTileY())) && (canMoveTo(this.focusPlayer.getTileX() + 1, this.focusPlayer.getTileY() - 1)))
                {
                    moveFocusRight();
                    return;
                }

                // No way round: the player faces up, goes back to reading keys, and touches what
                // is in front when touchScriptType is 1.
                this.focusPlayer.setAnimation(2);
                this.pendingAction = 1;
                if (RenroNex.GameCanvas.touchScriptType == 1)
                    touchFront();
            }
        }
    }

    /**
     * Mirror of moveFocusUp for the cell below, with facing 0 and walk animation 4. The corner
     * slide also tries left before right.
     */
    private void moveFocusDown()
    {
        if (!noActorAt(this.focusPlayer.getTileX(), this.focusPlayer.getTileY() + 1)) {
            this.focusPlayer.setAnimation(0);
            this.pendingAction = 1;
            if (RenroNex.GameCanvas.touchScriptType == 1) {
                touchFront();
                return;
            }
        }
        else
        {
            if (canMoveTo(this.focusPlayer.getTileX(), this.focusPlayer.getTileY() + 1)) {
                this.focusPlayer.followTo(this.focusPlayer.getPixelX(), this.focusPlayer.getPixelY());
                this.focusPlayer.setPreviousTile(this.focusPlayer.getTileX(), this.focusPlayer.getTileY());
                this.focusPlayer.setAnimation(4);
                this.focusPlayer.setTile(this.focusPlayer.getTileX(), this.focusPlayer.getTileY() + 1);
                this.focusPlayer.setTarget(this.focusPlayer.getPixelX(), this.focusPlayer.getPixelY() + BaseActor.tileHeight);
                this.pendingAction = 2;
                return;
            }

            if ((canMoveTo(this.focusPlayer.getTileX() - 1, this.focusPlayer.getTileY() + 1)) && (canMoveTo(this.focusPlayer.getTileX() + 1, this.focusPlayer.getTileY() + 1))) {
                if (this.focusPlayer.getAnimation() != 4) {
                    this.focusPlayer.setAnimation(0);
                    if (RenroNex.GameCanvas.touchScriptType == 1) {
                        touchFront();
                        return;
                    }
                }
            }
            else
            {
                if ((!isWalkable(this.focusPlayer.getTileX(), this.focusPlayer.getTileY() + 1)) && (canMoveTo(this.focusPlayer.getTileX() - 1, this.focusPlayer.getTileY())) && (canMoveTo(this.focusPlayer.getTileX() - 1, this.focusPlayer.getTileY() + 1)))
                {
                    moveFocusLeft();
                    return;
                }

                if ((!isWalkable(this.focusPlayer.getTileX(), this.focusPlayer.getTileY() + 1)) && (canMoveTo(this.focusPlayer.getTileX() + 1, this.focusPlayer.getTileY())) && (canMoveTo(this.focusPlayer.getTileX() + 1, this.focusPlayer.getTileY() + 1)))
                {
                    moveFocusRight();
                    return;
                }

                this.focusPlayer.setAnimation(0);
                this.pendingAction = 1;
                if (RenroNex.GameCanvas.touchScriptType == 1)
                    touchFront();
            }
        }
    }

    /**
     * Mirror of moveFocusUp for the cell to the left, with facing 1 and walk animation 5. Corner
     * slides try up before down. When neither slide applies, nothing more happens.
     */
    private void moveFocusLeft() {
        if (!noActorAt(this.focusPlayer.getTileX() - 1, this.focusPlayer.getTileY())) {
            this.focusPlayer.setAnimation(1);
            this.pendingAction = 1;
            if (RenroNex.GameCanvas.touchScriptType == 1) {
                touchFront();
                return;
            }
        }
        else
        {
            if (canMoveTo(this.focusPlayer.getTileX() - 1, this.focusPlayer.getTileY())) {
                this.focusPlayer.followTo(this.focusPlayer.getPixelX(), this.focusPlayer.getPixelY());
                this.focusPlayer.setPreviousTile(this.focusPlayer.getTileX(), this.focusPlayer.getTileY());
                this.focusPlayer.setAnimation(5);
                this.focusPlayer.setTile(this.focusPlayer.getTileX() - 1, this.focusPlayer.getTileY());
                this.focusPlayer.setTarget(this.focusPlayer.getPixelX() - BaseActor.tileWidth, this.focusPlayer.getPixelY());
                this.pendingAction = 2;
                return;
            }

            if ((canMoveTo(this.focusPlayer.getTileX() - 1, this.focusPlayer.getTileY() - 1)) && (canMoveTo(this.focusPlayer.getTileX() - 1, this.focusPlayer.getTileY() + 1))) {
                if (this.focusPlayer.getAnimation() != 5) {
                    this.focusPlayer.setAnimation(1);
                    if (RenroNex.GameCanvas.touchScriptType == 1) {
                        touchFront();
                        return;
                    }
                }
            }
            else
            {
                if ((!isWalkable(this.focusPlayer.getTileX() - 1, this.focusPlayer.getTileY())) && (canMoveTo(this.focusPlayer.getTileX(), this.focusPlayer.getTileY() - 1)) && (canMoveTo(this.focusPlayer.getTileX() - 1, this.focusPlayer.getTileY() - 1)))
                {
                    moveFocusUp();
                    return;
                }

                if ((!isWalkable(this.focusPlayer.getTileX() - 1, this.focusPlayer.getTileY())) && (canMoveTo(this.focusPlayer.getTileX(), this.focusPlayer.getTileY() + 1)) && (canMoveTo(this.focusPlayer.getTileX() - 1, this.focusPlayer.getTileY() + 1)))
                {
                    moveFocusDown();
                }
            }
        }
    }

    /**
     * Mirror of moveFocusUp for the cell to the right, with facing 3 and walk animation 7. Corner
     * slides try up before down, and if neither applies the player faces right and may touch what
     * is in front.
     */
    private void moveFocusRight()
    {
        if (!noActorAt(this.focusPlayer.getTileX() + 1, this.focusPlayer.getTileY())) {
            this.focusPlayer.setAnimation(3);
            this.pendingAction = 1;
            if (RenroNex.GameCanvas.touchScriptType == 1) {
                touchFront();
                return;
            }
        }
        else
        {
            if (canMoveTo(this.focusPlayer.getTileX() + 1, this.focusPlayer.getTileY())) {
                this.focusPlayer.followTo(this.focusPlayer.getPixelX(), this.focusPlayer.getPixelY());
                this.focusPlayer.setPreviousTile(this.focusPlayer.getTileX(), this.focusPlayer.getTileY());
                this.focusPlayer.setAnimation(7);
                this.focusPlayer.setTile(this.focusPlayer.getTileX() + 1, this.focusPlayer.getTileY());
                this.focusPlayer.setTarget(this.focusPlayer.getPixelX() + BaseActor.tileWidth, this.focusPlayer.getPixelY());
                this.pendingAction = 2;
                return;
            }

            if ((canMoveTo(this.focusPlayer.getTileX() + 1, this.focusPlayer.getTileY() - 1)) && (canMoveTo(this.focusPlayer.getTileX() + 1, this.focusPlayer.getTileY() + 1))) {
                if (this.focusPlayer.getAnimation() != 7) {
                    this.focusPlayer.setAnimation(3);
                    if (RenroNex.GameCanvas.touchScriptType == 1) {
                        touchFront();
                        return;
                    }
                }
            }
            else
            {
                if ((!isWalkable(this.focusPlayer.getTileX() + 1, this.focusPlayer.getTileY())) && (canMoveTo(this.focusPlayer.getTileX(), this.focusPlayer.getTileY() - 1)) && (canMoveTo(this.focusPlayer.getTileX() + 1, this.focusPlayer.getTileY() - 1)))
                {
                    moveFocusUp();
                    return;
                }

                if ((!isWalkable(this.focusPlayer.getTileX() + 1, this.focusPlayer.getTileY())) && (canMoveTo(this.focusPlayer.getTileX(), this.focusPlayer.getTileY() + 1)) && (canMoveTo(this.focusPlayer.getTileX() + 1, this.focusPlayer.getTileY() + 1)))
                {
                    moveFocusDown();
                    return;
                }

                this.focusPlayer.setAnimation(3);
                this.pendingAction = 1;
                if (RenroNex.GameCanvas.touchScriptType == 1)
                    touchFront();
            }
        }
    }

    /**
     * States 1 to 4 all draw the same way: the optional shake offset, then the tile map, which
     * calls drawMap for the actors. State 0 draws nothing.
     */
    public final void drawScene(RenroNex.ScreenGraphics g)
    {
        switch (this.state) {
        case 1:
            shakeScreen(g);

            this.tileMap.draw(g);

            break;
        case 2:
            shakeScreen(g);

            this.tileMap.draw(g);

            break;
        case 3:
            shakeScreen(g);

            this.tileMap.draw(g);

            break;
        case 4:
            shakeScreen(g);

            this.tileMap.draw(g);
        }
    }

    /**
     * While MainGame.mapShake is set, every third frame moves the drawing origin 2 left and 2
     * down; the other frames translate by zero. frameCounter only advances while shaking.
     */
    private void shakeScreen(RenroNex.ScreenGraphics g)
    {
        if (MainGame.mapShake) {
            this.frameCounter += 1;
            if (this.frameCounter % 3 == 0) {
                g.translate(-2, 2);
            }
            else
                g.translate(0, 0);
        }
    }

    /**
     * Turns a placed map object into an actor by type code: 44 enemy, 0 NPC, 33 route NPC, 77
     * mover, 55 shadow, 11 trigger; other codes do nothing. Pixel positions become tiles by
     * integer division and are re-anchored at +8, +16. Example: x 70, y 40 with 16-pixel tiles is
     * tile (4,2) at pixel (72,48). Every path returns true.
     */
    public final boolean addMapObject(int type, int x, int y, String param)
    {
        param = param.trim();
        if (type == 44) {
            spawnEnemy(null, param, x / BaseActor.tileWidth, y / BaseActor.tileHeight);
        }
        else if (type == 0) {
            MovingActor npc = new MovingActor();
            // A blank parameter skips NPC and route NPC creation. Movers, shadows, triggers and
            // enemies are created even then.
            if ((param == null) || (param.length() < 1)) {
                return true;
            }
            npc.scriptName = param;
            npc.script = MainGame.createActorScript(param, npc);
            npc.runScript("init", false);
            int tile_x = x / BaseActor.tileWidth;
            int tile_y = y / BaseActor.tileHeight;
            npc.setPixel(tile_x * BaseActor.tileWidth + 8, tile_y * BaseActor.tileHeight + 16);
            npc.setTile(tile_x, tile_y);
            addNpc(npc);
        }
        else if (type == 33) {
            PatrolActor npc = new PatrolActor();
            if ((param == null) || (param.length() < 1)) {
                return true;
            }
            npc.setMap(this);
            npc.scriptName = param;
            npc.script = MainGame.createActorScript(param, npc);
            npc.runScript("init", false);
            int tile_x = x / BaseActor.tileWidth;
            int tile_y = y / BaseActor.tileHeight;
            npc.setPixel(tile_x * BaseActor.tileWidth + 8, tile_y * BaseActor.tileHeight + 16);
            npc.setTile(tile_x, tile_y);
            addRouteNpc(npc);
        }
        else if (type == 77) {
            CallbackActor npc = new CallbackActor();
            npc.setMap(this);
            npc.script = MainGame.createActorScript(param, npc);
            npc.runScript("init", false);
            int tile_x = x / BaseActor.tileWidth;
            int tile_y = y / BaseActor.tileHeight;
            npc.setPixel(tile_x * BaseActor.tileWidth + 8, tile_y * BaseActor.tileHeight + 16);
            npc.setTile(tile_x, tile_y);
            // Movers are added straight to their list. Like the other new actors, they are drawn
            // only after allSprites is rebuilt.
            this.movers.addElement(npc);
        }
        else if (type == 55) {
            ShadowActor shadow = new ShadowActor();
            shadow.script = MainGame.createActorScript(param, shadow);
            shadow.runScript("init", false);
            int tile_x = x / BaseActor.tileWidth;
            int tile_y = y / BaseActor.tileHeight;
            shadow.setPixel(tile_x * BaseActor.tileWidth + 8, tile_y * BaseActor.tileHeight + 16);
            shadow.setTile(tile_x, tile_y);
            this.shadows.addElement(shadow);
        }
        else if (type == 11) {
            ScriptedActor trigger = new ScriptedActor();
            trigger.scriptName = param;
            trigger.script = MainGame.createActorScript(param, trigger);
            trigger.setTile(x / BaseActor.tileWidth, y / BaseActor.tileHeight);
            addTrigger(trigger);
        }
        return true;
    }

    /**
     * The layer and depth arguments choose the pass. Actors are painted when layer 1 reports a
     * positive depth, when layer 1 reports -1 after a depth of 0 or less, or when layer 100
     * reports 100 for both. Each such pass paints the objects, then the player, then allSprites
     * sorted by drawing Y so lower actors cover higher ones. The -1/-1/-1 call paints each actor's
     * look overlay on top.
     */
    public final void drawMap(RenroNex.ScreenGraphics g, int layer, int lastDepth, int depth, TileMap map)
    {
        if (((layer == 1) && (depth > 0)) || ((layer == 1) && (depth == -1) && (lastDepth <= 0)) || ((layer == 100) && (lastDepth == 100) && (depth == 100))) {
            // An empty or missing array skips the whole pass, objects and player included.
            if ((this.allSprites == null) || (this.allSprites.length < 1)) {
                return;
            }

            int n = this.objects.size();
            for (int i = 0; i < n; i++) {
                BaseActor npc = (BaseActor)this.objects.elementAt(i);
                npc.paint(g, npc.getPixelX() - this.tileMap.getViewX(), npc.getPixelY() - this.tileMap.getViewY());
            }

            this.focusPlayer.paint(g, this.focusPlayer.getPixelX() - map.getViewX(), this.focusPlayer.getPixelY() - map.getViewY());

            // Sorts the array in place on every actor pass, using compare() with order type 100,
            // so the order always matches the current positions.
            RenroNex.GameUtils.sortArray(this.allSprites, 0, this.allSprites.length - 1, false, 100, this);

            int allSpritesLen = this.allSprites.length;
            for (int i = 0; i < allSpritesLen; i++) {
                this.allSprites[i].paint(g, this.allSprites[i].getPixelX() - map.getViewX(), this.allSprites[i].getPixelY() - map.getViewY());
            }

            g.resetClip();
        }

        if ((layer == -1) && (lastDepth == -1) && (depth == -1)) {
            // The overlay pass assumes allSprites has already been built.
            int allSpritesLen = this.allSprites.length;
            for (int i = 0; i < allSpritesLen; i++) {
                this.allSprites[i].paintLook(g, this.allSprites[i].getPixelX() - map.getViewX(), this.allSprites[i].getPixelY() - map.getViewY());
            }
        }
    }

    /**
     * Orders two actors by getDrawY, ascending, or descending when desc is set. An inactive actor
     * or one without a sprite compares equal to everything, so where it ends up depends on the
     * sort. Any order type other than 100 returns 0.
     */
    public final int compare(Object p0, Object p1, int orderType, boolean desc)
    {
        if (orderType == 100) {
            BaseActor n0 = (BaseActor)p0;
            BaseActor n1 = (BaseActor)p1;
            if ((!n0.isActive()) || (!n1.isActive())) {
                return 0;
            }
            if ((n0.getSprite() == null) || (n1.getSprite() == null)) {
                return 0;
            }
            if (n0.getDrawY() < n1.getDrawY()) {
                if (desc) {
                    return 1;
                }
                return -1;
            }
            if (n0.getDrawY() > n1.getDrawY()) {
                if (desc) {
                    return -1;
                }
                return 1;
            }
        }
        return 0;
    }

    /**
     * Runs a script command by name. Arguments are popped in the reverse of the order the script
     * passed them, so the last argument comes off first. Commands that must wait stop the context
     * with setRunning(false) and store it where the route, animation or camera code can resume it
     * later.
     */
    public final void handle(ScriptContext p, String cmd)
    {
        if (cmd.equals("hideEnemy")) {
            int n = this.enemies.size();
            for (int i = 0; i < n; i++) {
                ChaseActor npc = (ChaseActor)this.enemies.elementAt(i);
                npc.setActive(false);
            }

        }

        else if (cmd.equals("showEnemy")) {
            int n = this.enemies.size();
            for (int i = 0; i < n; i++) {
                ChaseActor npc = (ChaseActor)this.enemies.elementAt(i);
                npc.setActive(true);
            }
        }

        else if (cmd.equals("hideRouteNpc")) {
            int n = this.routeNpcs.size();
            for (int i = 0; i < n; i++) {
                PatrolActor npc = (PatrolActor)this.routeNpcs.elementAt(i);
                npc.setActive(false);
            }

        }

        else if (cmd.equals("showRouteNpc")) {
            int n = this.routeNpcs.size();
            for (int i = 0; i < n; i++) {
                PatrolActor npc = (PatrolActor)this.routeNpcs.elementAt(i);
                npc.setActive(true);
            }

        }

        else if (cmd.equals("addArrow")) {
            // Pops the animation, tile y, tile x, image name and sprite name, then places a static
            // object at the tile's centre. If the archive lookup returns null, both data entries
            // stay null and the sprite loads from the names alone.
            int action = p.popInt();
            int ty = p.popInt();
            int tx = p.popInt();
            String image_name = p.popString();
            String sprite_name = p.popString();
            String[] file_names = new String[2];
            file_names[0] = image_name;
            file_names[1] = sprite_name;
            byte[][] data = new byte[2][];
            byte[][] tmp = ResourceArchive.loadEntries(file_names);
            if (tmp != null) {
                data = tmp;
            }
            BaseActor npc = new BaseActor();
            npc.loadSprite(file_names[1], file_names[0], data[1], data[0]);
            npc.setPixel(tx * BaseActor.tileWidth + BaseActor.tileWidth / 2, ty * BaseActor.tileHeight + BaseActor.tileHeight / 2);
            npc.setAnimation(action);
            npc.setActive(true);
            addObject(npc);
        }

        else if (cmd.equals("setMapCanFly")) {
            // The map's fly permission is kept in SoundSettings' music flag, which the fly key
            // checks before toggling.
            boolean can_fly = p.popBoolean();
            SoundSettings.setMusicOn(can_fly);
        }

        else if (cmd.equals("getMapCanFly")) {
            p.setResultBoolean(SoundSettings.isMusicOn());
        }

        else if (cmd.equals("setFocusPlayerFly")) {
            // Taking off needs the map to allow flying. Landing needs the current tile to be
            // walkable, without a depth tile and without an active NPC; otherwise the player stays
            // airborne. flyToggleCount is set to 0 on any landing request, so the next fly key
            // press goes through the take-off branch.
            boolean can_fly = p.popBoolean();
            if (can_fly) {
                if (SoundSettings.isMusicOn()) {
                    rebuildSpriteArray();
                    this.focusPlayer.loadSprite("/fly.sprite", "/fly.png", null, null);
                    SoundSettings.setSoundOn(true);
                    this.focusPlayer.setMoveSpeed(4000, 4000);
                }
            }
            else {
                MapCanvas.flyToggleCount = 0;
                int sx = this.focusPlayer.getTileX();
                int sy = this.focusPlayer.getTileY();
                boolean ok = isWalkable(sx, sy);
                if ((!hasDepthTile(sx, sy)) && (ok) && (noActorAt(sx, sy))) {
                    rebuildSpriteArrayWithFocus();
                    this.focusPlayer.loadSprite("/zhujue1.sprite", "/zhujue1.png", null, null);

                    SoundSettings.setSoundOn(false);
                    this.focusPlayer.setMoveSpeed(4000, 4000);
                }
            }

        }

        else if (cmd.equals("setControlAble")) {
            this.controlEnabled = p.popBoolean();
        }

        else if (cmd.equals("setFocusPlayerLook")) {
            // Pops the timeout and then the animation, loads the face sheet and shows it 5 pixels
            // above the player for that timeout.
            int timeout = p.popInt();
            int action = p.popInt();
            String image_name = "/npcface.png";
            String sprite_name = "/npcface.sprite";
            String[] file_names = new String[2];
            file_names[0] = image_name;
            file_names[1] = sprite_name;
            byte[][] data = new byte[2][];
            byte[][] tmp = ResourceArchive.loadEntries(file_names);
            if (tmp != null) {
                data = tmp;
            }
            TimedEffect look = new TimedEffect();
            look.load(sprite_name, image_name, data[1], data[0], 0, 0);
            look.setAction(action);
            look.start(timeout);
            this.focusPlayer.setLook(look);
            this.focusPlayer.setLookOffset(0, -5);
        }

        else if (cmd.equals("closeFocusPlayerLook")) {
            this.focusPlayer.clearLook();
        }

        else if (cmd.equals("setFocusPlayerSpeed")) {
            // Pops Y before X because the script passes X first.
            int speedY = p.popInt();
            int speedX = p.popInt();
            this.focusPlayer.setMoveSpeed(speedX, speedY);
        }

        // A second if-chain starts here. None of the commands above reappear below, so each
        // command still runs once.
        if (cmd.equals("showFocusPlayer")) {
            this.focusPlayer.setActive(true);
        }

        else if (cmd.equals("hideFocusPlayer"))
        {
            this.focusPlayer.setActive(false);
        }

        else if (cmd.equals("setFocusPlayerRoute")) {
            // Duration and wait are popped first, the route name only after the callback is
            // stored. With wait, the script pauses until the player's route calls it back.
            int duration = p.popInt();
            boolean wait = p.popBoolean();
            String script_name = null;
            if (wait) {
                this.focusPlayer.setRouteCallback(p);
                p.setRunning(false);
            }
            this.focusPlayer.setRouteDuration(duration);
            this.focusPlayer.setRouteWait(wait);
            script_name = p.popString();
            this.focusPlayer.setRoute(script_name);
        }

        else if (cmd.equals("setFocusPlayerAction")) {
            int action = p.popInt();
            this.focusPlayer.setAnimation(action);
        }

        else if (cmd.equals("getFocusPlayerAction")) {
            p.setResultInt(this.focusPlayer.getAnimation());
        }

        else if (cmd.equals("getFocusPlayerSiteX")) {
            p.setResultInt(this.focusPlayer.getTileX());
        }

        else if (cmd.equals("getFocusPlayerSiteY")) {
            p.setResultInt(this.focusPlayer.getTileY());
        }

        else if (cmd.equals("setFocusPlayerSite")) {
            // Moves the player and snaps every registered cursor, followers included, to the same
            // tile and pixel, then calls updateFollower.
            int ty = p.popInt();
            int tx = p.popInt();
            this.focusPlayer.setTile(tx, ty);
            this.focusPlayer.setPixel(tx * BaseActor.tileWidth + 8, ty * BaseActor.tileHeight + 16);
            this.focusPlayer.setActive(true);

            int size = SpriteCursor.getInstances().size();
            for (int i = 0; i < size; i++) {
                SpriteCursor follower = (SpriteCursor)SpriteCursor.getInstances().elementAt(i);
                follower.setTile(this.focusPlayer.getTileX(), this.focusPlayer.getTileY());
                follower.setPixel(this.focusPlayer.getPixelX(), this.focusPlayer.getPixelY());
            }

            this.focusPlayer.updateFollower();
        }

        else if (cmd.equals("setNpcRoute")) {
            // The script pauses only after the NPC is found, so an unknown name lets it carry on
            // even when wait was requested.
            int duration = p.popInt();
            boolean wait = p.popBoolean();
            String script_name = p.popString();
            String npc_name = p.popString();
            if (wait) {
                MovingActor npc = findNpc(npc_name);
                if (npc != null) {
                    npc.setRouteDuration(duration);
                    npc.setRoute(script_name);
                    npc.setRouteWait(true);
                    npc.setRouteCallback(p);
                    p.setRunning(false);
                }
            }
            else {
                MovingActor npc = findNpc(npc_name);
                if (npc != null) {
                    npc.setRouteDuration(duration);
                    npc.setRoute(script_name);
                    npc.setRouteWait(false);
                }
            }
        }
        else if (cmd.equals("setNpcMoveSpeed")) {
            // Pops Y, then X, then the NPC name. An unknown name changes nothing.
            int speedY = p.popInt();
            int speedX = p.popInt();
            MovingActor npc = findNpc(p.popString());
            if (npc != null) {
                npc.setMoveSpeed(speedX, speedY);
            }
        }
        else if (cmd.equals("setNpcAction")) {
            int action = p.popInt();
            String npc_name = p.popString();
            MovingActor npc = findNpc(npc_name);
            if (npc != null) {
                npc.setAnimation(action);
            }
        }
        else if (cmd.equals("setNpcActionPlay")) {
            // Pauses the script before popping. setAnimationAndWait receives the context so the
            // animation can resume it.
            p.setRunning(false);
            int action = p.popInt();
            String npc_name = p.popString();
            MovingActor npc = findNpc(npc_name);
            if (npc != null) {
                npc.setAnimationAndWait(action, p);
            }
        }
        else if (cmd.equals("setNpcLook")) {
            int duration = p.popInt();
            int n = p.popInt();
            // Pops duration, animation and name, then shows the face overlay through setNpcLook.
            setNpcLook(p.popString(), "/npcface.sprite", "/npcface.png", duration, n);
        }
        else if (cmd.equals("closeNpcLook")) {
            MovingActor npc = findNpc(p.popString());
            npc.clearLook();
        }
        else if (cmd.equals("setNpcAlive")) {
            boolean alive = p.popBoolean();
            MovingActor npc = findNpc(p.popString());
            npc.setActive(alive);
        }
        else if (cmd.equals("setNpcSite")) {
            int ty = p.popInt();
            int tx = p.popInt();
            MovingActor npc = findNpc(p.popString());
            npc.setTile(tx, ty);
            npc.setPixel(tx * BaseActor.tileWidth + 8, ty * BaseActor.tileHeight + 16);
        }
        else if (cmd.equals("setFocusToSite")) {
            // Pans so the given tile sits at the screen centre. With wait, the current state is
            // saved, the script pauses and state 2 runs the pan, restoring the state on arrival.
            // Without wait only the target changes, so the camera moves only if a panning state is
            // already active.
            boolean wait = p.popBoolean();
            int ty = p.popInt();
            int tx = p.popInt();
            int pixelY = ty * BaseActor.tileHeight;
            int pixelX = tx * BaseActor.tileWidth;
            clampCamera(Math.max(pixelX - RenroNex.GameCanvas.getScreenWidth() / 2, 0), Math.max(pixelY - RenroNex.GameCanvas.getScreenHeight() / 2, 0));
            if (wait) {
                this.focusCallback = p;
                this.savedState = this.state;
                p.setRunning(false);
                this.state = 2;
            }
        }
        else if (cmd.equals("setFocusToNpc")) {
            // Enters state 4 even without wait. It then stays in state 4 until another command
            // changes it, because only a waiting callback brings back savedState.
            boolean wait = p.popBoolean();
            MovingActor npc = findNpc(p.popString());
            if (npc != null) {
                if (wait) {
                    this.focusCallback = p;
                    this.savedState = this.state;
                    p.setRunning(false);
                }
                this.focusTarget = npc;
                this.state = 4;
            }
        }
        else if (cmd.equals("setFocusToPlayer")) {
            boolean wait = p.popBoolean();
            if (this.focusPlayer != null) {
                if (wait) {
                    this.focusCallback = p;
                    this.savedState = this.state;
                    p.setRunning(false);
                }
                this.focusTarget = this.focusPlayer;
                this.state = 4;
            }
        }
        else if (cmd.equals("setCameraMoveSpeed")) {
            int speedY = p.popInt();
            int speedX = p.popInt();
            this.cameraSpeedX = speedX;
            this.cameraSpeedY = speedY;
        }
        else if (cmd.equals("setState")) {
            // Besides setting the state, it re-enables control and clears the dialogue portrait
            // and UI frames, so a scene can return the player to normal play.
            int st = p.popInt();
            this.state = st;
            this.controlEnabled = true;
            Typewriter.clearPortrait();
            UiResources.updateFrames();
        }
        else if (cmd.equals("addNpc")) {
            // Pops tile y, tile x, script name and type. NPCs and route NPCs pause the calling
            // script and store it in nextScript before init runs. Triggers are added without
            // pausing.
            int ty = p.popInt();
            int tx = p.popInt();
            String script_name = p.popString();
            int type = p.popInt();
            if (type == 44) {
                spawnEnemy(p, script_name, tx, ty);
            }
            else if (type == 0) {
                p.setRunning(false);
                MovingActor npc = new MovingActor();
                npc.nextScript = p;
                npc.scriptName = script_name;
                npc.script = MainGame.createActorScript(script_name, npc);
                npc.setPixel(tx * BaseActor.tileWidth + 8, ty * BaseActor.tileHeight + 16);
                npc.setTile(tx, ty);
                npc.runScript("init", false);
                addNpc(npc);
            }
            else if (type == 33) {
                p.setRunning(false);
                PatrolActor npc = new PatrolActor();
                npc.nextScript = p;
                npc.scriptName = script_name;
                npc.script = MainGame.createActorScript(script_name, npc);
                npc.setPixel(tx * BaseActor.tileWidth + 8, ty * BaseActor.tileHeight + 16);
                npc.setTile(tx, ty);
                npc.setMap(this);
                npc.runScript("init", false);
                addRouteNpc(npc);
            }
            else if (type == 11) {
                ScriptedActor trigger = new ScriptedActor();
                trigger.scriptName = script_name;
                trigger.script = MainGame.createActorScript(script_name, trigger);
                trigger.setTile(tx, ty);
                addTrigger(trigger);
            }
        }
        else if (cmd.equals("resetNpc")) {
            // Rebuilds allSprites with the cursors in front. Actors added through addNpc are drawn
            // only after this or another rebuild.
            rebuildSpriteArrayWithFocus();
        }
        else if (cmd.equals("addScriptTile")) {
            int ty = p.popInt();
            int tx = p.popInt();
            String script_name = p.popString();
            ScriptEntry script = new ScriptEntry();
            script.setName(script_name);
            script.setTile(tx, ty);
            addScriptTile(script);
        }
        else if (cmd.equals("deleteScriptTile")) {
            // Walks backwards so a removal does not skip the entry that slides into its place.
            // Every tile with the name is removed.
            String tag = p.popString();
            int i = this.scriptTiles.size() - 1;
            ScriptEntry e = null;
            for (; i >= 0; i--) {
                e = (ScriptEntry)this.scriptTiles.elementAt(i);
                if (e.getName().equals(tag)) {
                    this.scriptTiles.removeElementAt(i);
                }
            }
        } else if (cmd.equals("deleteNpc")) {
            // Rebuilds allSprites in the layout that matches the fly flag: without cursors while
            // flying, with them otherwise.
            MovingActor npc = findNpc(p.popString());

            npc.setActive(false);
            this.npcs.removeElement(npc);
            if (SoundSettings.isSoundOn())
                rebuildSpriteArray();
            else
                rebuildSpriteArrayWithFocus();
        }
        else if (cmd.equals("deleteEnemy")) {
            // Removes every enemy, whatever its name, and rebuilds the array the same way as
            // deleteNpc.
            this.enemies.removeAllElements();
            if (SoundSettings.isSoundOn())
                rebuildSpriteArray();
            else
                rebuildSpriteArrayWithFocus();
        }
    }

    /**
     * Shows the face overlay above the player, as setFocusPlayerLook does, but starts it with -1
     * instead of a popped timeout.
     */
    public final void showPlayerLook(int duration, int action)
    {
        String sprite_name = "/npcface.sprite";
        String image_name = "/npcface.png";

        String[] file_names = new String[2];
        file_names[0] = image_name;
        file_names[1] = sprite_name;
        byte[][] data = new byte[2][];
        byte[][] tmp = ResourceArchive.loadEntries(file_names);
        if (tmp != null) {
            data = tmp;
        }
        TimedEffect look = new TimedEffect();
        look.load(sprite_name, image_name, data[1], data[0], 0, 0);
        look.setAction(action);
        look.start(-1);
        this.focusPlayer.setLook(look);
        this.focusPlayer.setLookOffset(0, -5);
    }

    /**
     * Style 0 looks the name up among NPCs; any other style looks among route NPCs. Both start the
     * overlay with -1.
     */
    public final void showNpcLook(String tag, int duration, int action, int style)
    {
        if (style == 0) {
            setNpcLook(tag, "/npcface.sprite", "/npcface.png", -1, action);
        }
        else
        {
            String sprite_name = "/npcface.sprite";
            String image_name = "/npcface.png";
            MovingActor npc = findRouteNpc(tag);
            if (npc != null) {
                String[] file_names = new String[2];
                file_names[0] = image_name;
                file_names[1] = sprite_name;
                byte[][] data = new byte[2][];
                byte[][] tmp = ResourceArchive.loadEntries(file_names);
                if (tmp != null) {
                    data = tmp;
                }
                TimedEffect look = new TimedEffect();
                look.load(sprite_name, image_name, data[1], data[0], 0, 0);
                look.setAction(action);
                look.start(-1);
                npc.setLook(look);
                npc.setLookOffset(0, -5);
            }
        }
    }

    /**
     * Creates a ChaseActor at the tile anchor, with home and current position both set there and
     * its tag set to the script name. init runs with nextScript pointing at the calling context,
     * which is paused when present. Both branches create and add a new enemy, so spawning the same
     * script name twice gives two enemies.
     */
    private void spawnEnemy(ScriptContext p, String script_name, int tx, int ty)
    {
        ChaseActor enemy = null;
        int index = -1;

        int n = this.enemies.size();
        for (int i = 0; i < n; i++) {
            enemy = (ChaseActor)this.enemies.elementAt(i);
            if (script_name.equals(enemy.getTag())) {
                index = i;
                break;
            }
        }
        if (index != -1)
        {
            enemy = new ChaseActor();
            enemy.scriptName = script_name;
            enemy.homeTileX = tx;
            enemy.homeTileY = ty;
            enemy.currentTileX = tx;
            enemy.currentTileY = ty;
            enemy.setPixel(tx * BaseActor.tileWidth + 8, ty * BaseActor.tileHeight + 16);
            enemy.homePixelX = enemy.getPixelX();
            enemy.homePixelY = enemy.getPixelY();
            enemy.setTag(script_name);
            if (p != null)
                p.setRunning(false);
        }
        else
        {
            enemy = new ChaseActor();
            enemy.homeTileX = tx;
            enemy.homeTileY = ty;
            enemy.currentTileX = tx;
            enemy.currentTileY = ty;
            enemy.setPixel(tx * BaseActor.tileWidth + 8, ty * BaseActor.tileHeight + 16);
            enemy.homePixelX = enemy.getPixelX();
            enemy.homePixelY = enemy.getPixelY();
            enemy.setTag(script_name);
            if (p != null) {
                p.setRunning(false);
            }
            enemy.scriptName = script_name;
        }

        enemy.script = MainGame.createActorScript(script_name, enemy);
        enemy.nextScript = p;
        enemy.runScript("init", false);
        enemy.setActive(true);
        enemy.setMap(this);
        addEnemy(enemy);
    }

    /**
     * Loads the face sheet and shows it 5 pixels above the named NPC for the given duration. An
     * unknown name does nothing.
     */
    private void setNpcLook(String tag, String sprite_name, String image_name, int duration, int action)
    {
        MovingActor npc = findNpc(tag);
        if (npc != null) {
            String[] file_names = new String[2];
            file_names[0] = image_name;
            file_names[1] = sprite_name;
            byte[][] data = new byte[2][];
            byte[][] tmp2 = ResourceArchive.loadEntries(file_names);
            if (tmp2 != null) {
                data = tmp2;
            }
            TimedEffect look = new TimedEffect();
            look.load(sprite_name, image_name, data[1], data[0], 0, 0);
            look.setAction(action);
            look.start(duration);
            npc.setLook(look);
            npc.setLookOffset(0, -5);
        }
    }

    /**
     * Returns the first NPC whose name matches exactly, or null.
     */
    public final MovingActor findNpc(String tag)
    {
        int n = this.npcs.size();
        for (int i = 0; i < n; i++) {
            MovingActor npc = (MovingActor)this.npcs.elementAt(i);
            if (npc.getName().equals(tag)) {
                return npc;
            }
        }
        return null;
    }

    /**
     * Like findNpc, but over route NPCs, each cast to MovingActor.
     */
    public final MovingActor findRouteNpc(String tag)
    {
        int n = this.routeNpcs.size();
        for (int i = 0; i < n; i++) {
            MovingActor npc = (MovingActor)this.routeNpcs.elementAt(i);
            if (npc.getName().equals(tag)) {
                return npc;
            }
        }
        return null;
    }

    private void addScriptTile(ScriptEntry script)
    {
        this.scriptTiles.addElement(script);
    }

    private void addTrigger(ScriptedActor trigger)
    {
        this.triggers.addElement(trigger);
    }

    private void addEnemy(ChaseActor enemy)
    {
        this.enemies.addElement(enemy);
    }

    /**
     * Empties every actor list and frees the sprite data of every drawn actor except the player,
     * so the player survives a map change. It then drops allSprites and releases the map's tiles.
     */
    public final void clearMap()
    {
        this.npcs.removeAllElements();
        this.movers.removeAllElements();
        this.shadows.removeAllElements();
        this.routeNpcs.removeAllElements();
        this.triggers.removeAllElements();
        this.scriptTiles.removeAllElements();
        this.objects.removeAllElements();
        this.enemies.removeAllElements();
        if (this.allSprites != null) {
            int i = 0;
            for (int n = this.allSprites.length; i < n; i++) {
                if (this.allSprites[i] != this.focusPlayer) {
                    this.allSprites[i].clearSprite();
                }
            }
            this.allSprites = null;
        }
        this.tileMap.release();
    }

    /**
     * Counts an actor in allSprites as occupying its tile whether or not it is active. allSprites
     * must have been built first.
     */
    public final boolean isCellFree(int tx, int ty)
    {
        int n = this.allSprites.length;
        for (int i = 0; i < n; i++) {
            if ((this.allSprites[i].getTileX() == tx) && (this.allSprites[i].getTileY() == ty))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns 0 when there is no player, as getFocusY does.
     */
    public final int getFocusX()
    {
        if (this.focusPlayer != null) {
            return this.focusPlayer.getTileX();
        }
        return 0;
    }

    public final int getFocusY()
    {
        if (this.focusPlayer != null) {
            return this.focusPlayer.getTileY();
        }
        return 0;
    }

    /**
     * Reads the image and sprite entries in a single archive open. If the archive is missing or
     * reading fails, both byte arrays stay null and the sprite is built from the names alone.
     */
    public static RenroNex.AnimatedSprite loadSpriteResource(String spriteName, String imageName)
    {
        byte[] image_data = null;
        byte[] sprite_data = null;
        String[] file_names = new String[2];
        file_names[0] = imageName;
        file_names[1] = spriteName;
        try
        {
            ResourceArchive file = ResourceArchive.open(ResourceArchive.archivePath);
            byte[][] data = new byte[2][0];
            if (file != null) {
                byte[][] tmp = file.readEntries(file_names);
                if (tmp != null) {
                    data = tmp;
                }
                image_data = data[0];
                sprite_data = data[1];
                file.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        RenroNex.AnimatedSprite sprite = new RenroNex.AnimatedSprite(spriteName, imageName, sprite_data, image_data);


        return sprite;
    }

    /**
     * True while the fly flag (SoundSettings.isSoundOn) is off.
     */
    public final boolean isControlFree()
    {
        if (!SoundSettings.isSoundOn()) {
            return true;
        }
        return false;
    }

    /**
     * Counts down from duration seconds since startTime and draws mm:ss as four digit images in an
     * 80-pixel-wide box; a duration of 60 or less shows only seconds. Example: duration 300 with
     * 75 seconds gone leaves 225, drawn as 0, 3:, 4, 5, that is 03:45. At 0 the map timer stops,
     * any battle screen is dropped and the fixed script runs its main function synchronously.
     */
    public final void drawTimer(RenroNex.ScreenGraphics g, int duration, int x, int y, int width, int height, int textX, int textY)
    {
        // Both times are cut to whole seconds before subtracting. currentTimeMillis returns 0
        // until stage reaches 1, so this value is meaningful only after the logo stage.
        int current = (int)(currentTimeMillis() / 1000 - MapCanvas.startTime / 1000);
        int min = 0;
        int second = 0;
        remainingTime = duration - current;

        if (duration > 60) {
            if (duration / 60 == 0) {
                min = remainingTime / 60 - 1;
                second = 60;
            }
            else {
                min = remainingTime / 60;
                second = remainingTime % 60;
            } 

        } 
        else
            second = remainingTime;
        if (remainingTime <= 0) {
            MainGame.mapTimerOn = false;
            if (MainGame.battleScreen != null) {
                RenroNex.GameCanvas.setCustomFlags(2);
                BattleScene.targetMode = 0;
                MainGame.battleScreen = null;
            }

            MainGame.currentScript = MainGame.scriptManager.create("/ceshi/taopao.s", this);
            MainGame.currentScript.callByNameSync("main", false);
        }

        UiResources.fillColorRect(g, -13168380, x, y, 80, height);
        UiResources.frame3.draw(g, x, y, 80, height);

        int tens = min / 10;
        int unit = min % 10;
        int tens2 = second / 10;
        int unit2 = second % 10;

        UiResources.drawNumberString(g, UiResources.loseBloodPicture, String.valueOf(tens), textX, textY, 14, 14);

        UiResources.drawNumberString(g, UiResources.loseBloodPicture, String.valueOf(unit) + ":", textX + 15, textY, 14, 14);

        UiResources.drawNumberString(g, UiResources.loseBloodPicture, String.valueOf(tens2), textX + 40, textY, 14, 14);

        UiResources.drawNumberString(g, UiResources.loseBloodPicture, String.valueOf(unit2), textX + 55, textY, 14, 14);
    }

    /**
     * Adds count falling leaves at random x between 25 and 185. Before the first timed spawn, leaf
     * i starts at a random height times i, so leaf 0 starts at the top edge. Later leaves start 10
     * to 15 pixels above the screen. A random direction of 0 gives step 3, anything else step 2,
     * and also picks the starting frame.
     */
    public final void spawnLeaves(int count)
    {
        for (int i = 0; i < count; i++) {
            SkillEffect leaf = new SkillEffect();
            // The leaf sprite is loaded from the archive again for every leaf.
            MapCanvas.leafSprite = loadSpriteResource("/picture/fengYe.sprite", "/picture/fengYe.png");
            leaf.animation = (RenroNex.AnimatedSprite) MapCanvas.leafSprite;
            leaf.activate(1);
            int posX = RenroNex.GameUtils.randomInt(25, 185);
            int posY;
            if (!this.leavesStarted)
                posY = RenroNex.GameUtils.randomInt(20, 200) * i;
            else
                posY = -RenroNex.GameUtils.randomInt(10, 15);
            leaf.setPosition(posX, posY);
            leaf.baseValue = posY;
            int direction = RenroNex.GameUtils.randomInt(0, 1);
            if (direction == 0)
                leaf.step = 3;
            else
                leaf.step = 2;
            leaf.syncFrame(direction);
            MapCanvas.particles.addElement(leaf);
        }
    }

    /**
     * Moves each leaf down one pixel per frame and removes it once it is 25 pixels below the
     * screen; stepping i back after a removal keeps the next leaf from being skipped. It also
     * reveals one more title character every 4 frames and spawns one leaf every 70 frames. Once
     * every character is shown, key mask 131072 marks the text done.
     */
    public final void updateLeaves()
    {
        if (MapCanvas.particles.size() > 0) {
            for (int i = 0; i < MapCanvas.particles.size(); i++) {
                SkillEffect particle = (SkillEffect)MapCanvas.particles.elementAt(i);
                particle.growth += 1;
                particle.playStep();
                particle.posY += 1;
                if (((SkillEffect)MapCanvas.particles.elementAt(i)).posY >= MainGame.screenHeight + 25) {
                    MapCanvas.particles.removeElementAt(i--);
                }
            }

        }

        this.textTick += 1;
        if (this.textTick > 3) {
            this.textIndex += 1; this.textTick = 0;
        }

        this.leafTick += 1;

        if (this.leafTick % 70 == 0) {
            this.leavesStarted = true;
            spawnLeaves(RenroNex.GameUtils.randomInt(1, 1)); this.leafTick = 0;
        }

        if (this.textChars != null) {
            if (this.textIndex >= this.textChars.length) {
                // Clamping textIndex at the text length stops drawTitle from reading past the last
                // character.
                this.textIndex = this.textChars.length;
            }

            if ((this.textIndex == this.textChars.length) && (RenroNex.GameCanvas.isKeyPressed(131072)))
                this.textDone = true;
        }
    }

    /**
     * Draws a letterboxed title card: dark bars with film-strip edges at top and bottom, the
     * falling leaves, and the word revealed up to textIndex. Text runs in vertical columns: each
     * character goes fontHeight lower, and '/' starts a new column dis pixels to the left.
     * Example: "ab/c" puts a at (tx, ty+h), b at (tx, ty+2h) and c at (tx-dis, ty+h).
     */
    public final void drawTitle(RenroNex.ScreenGraphics g, String word, int tx, int ty, int dis, int color)
    {
        int yCount = 0;
        int xCount = 0;

        g.setColor(-16704724);
        g.drawImage(UiResources.mapWordsPicture, 0, 63, 20);

        g.fillRect(0, 0, MainGame.screenWidth, 68 + this.slideTop);
        g.fillRect(0, MainGame.screenHeight - 68 - this.slideBottom, MainGame.screenWidth, 68 + this.slideBottom);

        for (int i = 0; i < 3; i++) {
            g.drawImage(UiResources.movie1Picture, i * UiResources.movie1Picture.getWidth(), 68 - UiResources.movie1Picture.getHeight() + 4 + this.slideTop, 20);

            g.drawImage(UiResources.movie2Picture, i * UiResources.movie2Picture.getWidth(), MainGame.screenHeight - 72 - this.slideBottom, 20);
        }

        // Once the text is done, both bars grow by 5 pixels per frame. At 100 each, the waiting
        // script resumes, custom flag 2 is set and all title state resets for the next card.
        if (this.textDone) {
            this.slideBottom += 5;
            this.slideTop += 5;
        }

        if ((this.slideBottom >= 100) && (this.slideTop >= 100)) {
            this.focusCallback.setRunning(true);
            RenroNex.GameCanvas.setCustomFlags(2);

            UiResources.mapWordsPicture = null;

            this.textTick = 0;
            this.leafTick = 0;
            this.textIndex = 0;
            this.leavesStarted = false;
            MapCanvas.leafSprite = null;
            this.textDone = false;
            this.slideBottom = 0;
            this.slideTop = 0;
        }

        if (MapCanvas.particles.size() > 0) {
            for (int i = 0; i < MapCanvas.particles.size(); i++) {
                SkillEffect particle = (SkillEffect)MapCanvas.particles.elementAt(i);
                particle.render(g);
            }

        }

        if (!this.textDone) {
            g.setColor(color);
            this.textChars = word.toCharArray();
            int i = 0;
            yCount = 0;
            xCount = 0;
            for (; i < this.textIndex; i++) {
                if (String.valueOf(this.textChars[i]).equals("/")) {
                    yCount++;
                    xCount = 0;
                }
                else {
                    xCount++;
                }

                if (!String.valueOf(this.textChars[i]).equals("/"))
                    g.drawChar(this.textChars[i], tx - yCount * dis, ty + xCount * MainGame.fontHeight, 20);
            }
        }
        // The prompt string appears once the whole text is shown, anchored at the bottom centre
        // (33 is HCENTER|BOTTOM).
        if (this.textIndex == this.textChars.length) {
            g.setColor(-1);
            g.drawString("按确定键继续", MainGame.screenWidth / 2, MainGame.screenHeight, 33);
        }
    }

    /**
     * Phase 0 grows the bars by movieDelay and movieDuration per frame up to movieWidth and
     * movieHeight, then resumes the waiting script and moves to phase 1, where the bars stay put.
     * Phase 2 grows both by 5 per frame up to half the screen height each, covering the screen,
     * then resumes the script and moves to phase 3.
     */
    public final void drawIntro(RenroNex.ScreenGraphics g)
    {
        g.setColor(-16704724);

        g.fillRect(0, 0, MainGame.screenWidth, this.barTop);
        g.fillRect(0, MainGame.screenHeight - this.barBottom, MainGame.screenWidth, this.barBottom);

        for (int i = 0; i < 3; i++) {
            g.drawImage(UiResources.movie1Picture, i * UiResources.movie1Picture.getWidth(), -UiResources.movie1Picture.getHeight() + 4 + this.barTop, 20);

            g.drawImage(UiResources.movie2Picture, i * UiResources.movie2Picture.getWidth(), MainGame.screenHeight - 4 - this.barBottom, 20);
        }

        if (this.introPhase == 0) {
            this.barTop += MainGame.movieDelay;
            this.barBottom += MainGame.movieDuration;

            if (this.barTop >= MainGame.movieWidth) {
                this.barTop = MainGame.movieWidth;
            }
            if (this.barBottom >= MainGame.movieHeight) {
                this.barBottom = MainGame.movieHeight;
            }
            if ((this.barTop == MainGame.movieWidth) && (this.barBottom == MainGame.movieHeight)) {
                this.focusCallback.setRunning(true);
                this.introPhase = 1;
            }

        }
        else if (this.introPhase == 2) {
            this.barTop += 5;
            this.barBottom += 5;

            if (this.barTop >= MainGame.screenHeight / 2) {
                this.barTop = (MainGame.screenHeight / 2);
            }
            if (this.barBottom >= MainGame.screenHeight / 2) {
                this.barBottom = (MainGame.screenHeight / 2);
            }
            if ((this.barTop == MainGame.screenHeight / 2) && (this.barBottom == MainGame.screenHeight / 2)) {
                this.focusCallback.setRunning(true);
                this.introPhase = 3;
            }
        }
    }

    // RC4 key schedule
    private void initCipher(byte[] key) {
        // Fills the 256-byte state with 0..255, then swaps each entry with one picked by a running
        // sum of state and key bytes, repeating the key as needed. Java bytes are signed, but
        // masking the whole sum with 0xFF gives the same index as unsigned addition mod 256. The
        // stream position restarts at 0.
        for (int i = 0; i < 256; i++) {
            this.rc4State[i] = (byte)i;
        }
        int i = 0; int k = 0; int n = 256;
        for (; i < n; i++) {
            k = k + this.rc4State[i] + key[(i % key.length)] & 0xFF;
            byte tmp = this.rc4State[i];
            this.rc4State[i] = this.rc4State[k];
            this.rc4State[k] = tmp;
        }
        this.rc4I = 0;
        this.rc4J = 0;
    }

    /**
     * Hashes the string's default-encoding bytes from last to first. Starting at 147, each byte
     * multiplies the hash by 147 and XORs in the signed byte, and int overflow wraps. Example: a
     * single byte 65 gives 147*147 ^ 65 = 21609 ^ 65 = 21544.
     */
    private static final int hashString(String p0)
    {
        byte[] buffer = p0.getBytes();
        int hash = 147;
        try {
            for (int i = buffer.length; i > 0; ) { i--; hash = hash * 147 ^ buffer[i]; }
        } catch (Exception e) {
        }
        return hash;
    }

    /**
     * Returns the system clock only once stage has reached 1, after the logo loop; before that it
     * returns 0.
     */
    public static long currentTimeMillis()
    {
        if (MapCanvas.stage >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * Returns null before stage 1. Given a class, it resolves the path relative to that class;
     * without one it adds a leading '/' when needed and loads from the root, so "map.dat" becomes
     * "/map.dat".
     */
    public static InputStream openResource(Class currentClass, String path)
    {
        if (MapCanvas.stage >= 1) {
            if (currentClass != null) {
                return currentClass.getResourceAsStream(path);
            }
            if (!path.startsWith("/"))
                path = "/" + path;
            return "".getClass().getResourceAsStream(path);
        }
        return null;
    }

    /**
     * Undoes a per-character transform: each char has 1 subtracted and is then XORed with its
     * index 0, 1, 2 and so on. Example: "bc" becomes ('b'-1)^0 = 'a' and ('c'-1)^1 = 'b'^1 = 'c',
     * giving "ac".
     */
    private String decodeString(String str) {
        char[] value = new char[str.length()];
        str.getChars(0, str.length(), value, 0);
        char k = '\000';
        for (int i = 0; i < value.length; i++) {
            value[i] = (char)(value[i] - '\001' ^ k++);
        }
        return new String(value);
    }

    /**
     * Produces keystream bytes from the current state and XORs them over length bytes from src
     * into dst. i and j are written back to the fields, so a second call continues the same
     * stream. The same call both encrypts and decrypts.
     */
    private void cryptBlock(byte[] src, int srcOff, byte[] dst, int dstOff, int length) {
        byte i = (byte)this.rc4I;
        byte j = (byte)this.rc4J;
        for (int k = 0; k < length; k++) {
            i = (byte)(i + 1 & 0xFF);
            j = (byte)(j + this.rc4State[(i & 0xFF)] & 0xFF);
            byte tmp = this.rc4State[(i & 0xFF)];
            this.rc4State[(i & 0xFF)] = this.rc4State[(j & 0xFF)];
            this.rc4State[(j & 0xFF)] = tmp;
            dst[(dstOff + k)] = (byte)(src[(srcOff + k)] ^ this.rc4State[((this.rc4State[(i & 0xFF)] & 0xFF) + (this.rc4State[(j & 0xFF)] & 0xFF) & 0xFF)]);
        }

        this.rc4I = i;
        this.rc4J = j;
    }

    /**
     * Resets the chaining values to the SHA-1 starting constants and clears the bit count and
     * buffer position. It must run before updateDigest, because it allocates the 64-byte buffer
     * and the 80-word schedule that finishDigest later releases.
     */
    private final void initDigest() { this.digestA = 1732584193;
        this.digestB = -271733879;
        this.digestC = -1732584194;
        this.digestD = 271733878;
        this.digestE = 0;
        this.digestCount = 0L;
        this.digestPos = 0;
        this.digestE = -1009589776;
        this.digestBuffer = new byte[64];
        this.digestWords = new int[80];
    }

    /**
     * Stores value big-endian: 0x01020304 becomes the bytes 1, 2, 3, 4.
     */
    private static void writeInt(byte[] output, int offset, int value) {
        output[offset] = (byte)(value >>> 24);
        output[(offset + 1)] = (byte)(value >>> 16);
        output[(offset + 2)] = (byte)(value >>> 8);
        output[(offset + 3)] = (byte)value;
    }

    // SHA-1 compression of one 64-byte block
    private void processDigestBlock(byte[] buffer, int offset) {
        // Loads 16 big-endian words, expands them to 80 by XOR and a one-bit left rotation, runs
        // four 20-round stages each with its own mixing function and constant, adds the result
        // into the chaining values and counts 512 more bits.
        int[] W = this.digestWords;
        int i = 0; for (int j = offset; i < 16; j += 4) {
            W[i] = (buffer[j] << 24 | (buffer[(j + 1)] & 0xFF) << 16 | (buffer[(j + 2)] & 0xFF) << 8 | buffer[(j + 3)] & 0xFF);

            i++;
        }
        for (i = 16; i < 80; i++) {
            int t = W[(i - 3)] ^ W[(i - 8)] ^ W[(i - 14)] ^ W[(i - 16)];

            W[i] = (t << 1 | t >>> 31);
        }

        int A = this.digestA;
        int B = this.digestB;
        int C = this.digestC;
        int D = this.digestD;
        int E = this.digestE;

        for (i = 0; i < 20; i++) {
            int t = (A << 5 | A >>> 27) + (B & C | (B ^ 0xFFFFFFFF) & D) + E + W[i] + 1518500249;

            E = D;
            D = C;
            C = (B << 30 | B >>> 2);
            B = A;
            A = t;
        }
        for (i = 20; i < 40; i++) {
            int t = (A << 5 | A >>> 27) + (B ^ C ^ D) + E + W[i] + 1859775393;

            E = D;
            D = C;
            C = (B << 30 | B >>> 2);
            B = A;
            A = t;
        }
        for (i = 40; i < 60; i++) {
            int t = (A << 5 | A >>> 27) + (B & C | B & D | C & D) + E + W[i] + -1894007588;

            E = D;
            D = C;
            C = (B << 30 | B >>> 2);
            B = A;
            A = t;
        }
        for (i = 60; i < 80; i++) {
            int t = (A << 5 | A >>> 27) + (B ^ C ^ D) + E + W[i] - 899497514;

            E = D;
            D = C;
            C = (B << 30 | B >>> 2);
            B = A;
            A = t;
        }

        this.digestA += A;
        this.digestB += B;
        this.digestC += C;
        this.digestD += D;
        this.digestE += E;
        this.digestCount += 512L; }

    /**
     * Pads the pending bytes with 0x80 and zeros up to byte 56, using one extra block when 56 or
     * more bytes were pending, then appends the total bit length big-endian and processes the
     * final block. Example: 3 pending bytes put 0x80 at index 3, zeros up to 55 and a length of 24
     * bits. The five words are then written to output; the buffers are released, so a second call
     * writes the same values again.
     */
    private final void finishDigest(byte[] output, int offset) {
        byte[] buffer = this.digestBuffer;
        if (buffer != null) {
            int pos = this.digestPos;
            long count = this.digestCount + (pos << 3);
            buffer[(pos++)] = Byte.MIN_VALUE;
            if (pos > 56) {
                while (pos < 64) buffer[(pos++)] = 0;
                processDigestBlock(buffer, 0);
                pos = 0;
            }
            while (pos < 56) buffer[(pos++)] = 0;
            writeInt(buffer, 56, (int)(count >> 32));
            writeInt(buffer, 60, (int)count);
            processDigestBlock(buffer, 0);
            this.digestBuffer = null;
            this.digestWords = null;
        }
        writeInt(output, offset, this.digestA);
        writeInt(output, offset + 4, this.digestB);
        writeInt(output, offset + 8, this.digestC);
        writeInt(output, offset + 12, this.digestD);
        writeInt(output, offset + 16, this.digestE);
    }

    /**
     * Returns the finished 20-byte digest in a new array.
     */
    private final byte[] digestBytes() {
        byte[] dst = new byte[20];
        finishDigest(dst, 0);
        return dst;
    }

    /**
     * First tops up a partly filled buffer to 64 bytes and processes it, then processes whole
     * 64-byte blocks straight from the input, then keeps the remainder. Example: with 10 bytes
     * pending, 100 new bytes fill the buffer with 54, and the last 46 are kept.
     */
    private final void updateDigest(byte[] buffer, int offset, int count) {
        if (this.digestPos > 0) {
            int offset2 = 64 - this.digestPos;
            if (count >= offset2) {
                System.arraycopy(buffer, offset, this.digestBuffer, this.digestPos, offset2);

                processDigestBlock(this.digestBuffer, 0);
                this.digestPos = 0;
                offset += offset2;
                count -= offset2;
            }
        }
        while (count >= 64) {
            processDigestBlock(buffer, offset);
            offset += 64;
            count -= 64;
        }
        System.arraycopy(buffer, offset, this.digestBuffer, this.digestPos, count);

        this.digestPos += count;
    }

    /**
     * Returns null when nothing is on screen or before stage 1; otherwise the displayable that is
     * currently shown.
     */
    public static Displayable currentDisplayable()
    {
        if (Display.getDisplay(MapCanvas.midlet).getCurrent() == null) {
            return null;
        }
        
        if (MapCanvas.stage < 1)
            return null;
        return Display.getDisplay(MapCanvas.midlet).getCurrent();
    }



    /**
     * Moves past the logo stage, after which currentTimeMillis, openResource and
     * currentDisplayable return real values.
     */
    private void incrementStage()
    {
        MapCanvas.stage += 1;
    }

    /**
     * Reads four bytes big-endian into an int, masking each so sign extension does not spill into
     * higher bits.
     */
    private static int readInt(int offset, byte[] data) {
        return (data[offset] & 0xFF) << 24 | (data[(offset + 1)] & 0xFF) << 16 | (data[(offset + 2)] & 0xFF) << 8 | data[(offset + 3)] & 0xFF;
    }

    // Decrypts the bundled resource and verifies its SHA-1 checksum.
    private byte[] decryptData(byte[] key, byte[] data)
    {
        // Byte 0 must equal magic. SHA-1 over bytes 1 to 7 and the key gives the cipher key, which
        // decrypts everything from byte 8 on. The decrypted block holds a 4-byte output length, a
        // 4-byte token, the payload, and a 20-byte SHA-1 over the 8 raw header bytes and all
        // decrypted bytes before it. Token -1 copies the payload out; a bad checksum or any other
        // token throws IllegalArgumentException. Example: 4568 input bytes give 4560 decrypted
        // bytes: 8 header, 4532 payload, 20 checksum.
        int len = data.length;
        // The 36-byte minimum is 8 raw header bytes, 8 decrypted header bytes and the 20-byte
        // checksum, so an empty payload still passes.
        if ((len < 36) || (data[0] != this.magic)) {
            throw new IllegalArgumentException();
        }
        initDigest();
        updateDigest(data, 1, 7);
        updateDigest(key, 0, key.length);
        initCipher(digestBytes());
        // The decrypted copy leaves the 8 raw header bytes out, so tmp offsets are 8 lower than
        // those in data.
        byte[] tmp = new byte[len - 8];
        cryptBlock(data, 8, tmp, 0, len - 8);

        initDigest();
        updateDigest(data, 0, 8);
        updateDigest(tmp, 0, len - 28);
        byte[] hash = digestBytes();
        for (int i = 0; i < 20; i++) {
            if (hash[i] != tmp[(len - 28 + i)])
                throw new IllegalArgumentException();
        }
        int dataLength = readInt(0, tmp);
        int token = readInt(4, tmp);
        byte[] output = new byte[dataLength];
        if (token == -1) {
            System.arraycopy(tmp, 8, output, 0, len - 36);
            return output;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Builds a 16-byte key from two decoded 8-byte halves and decrypts the class-loaded data. Any
     * failure, including a half shorter than 8 bytes, returns null.
     */
    private byte[] loadKey()
    {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("8e7gc12g").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("ch6;=462").getBytes(), 0, key, 8, 8);
            return decryptData(key, MapCanvas.data);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Decrypts the bundled data, turns its first 20 big-endian four-byte numbers into decimal
     * strings, and decodes an image from byte 80 on as the logo; 20 entries of 4 bytes end exactly
     * at 80. The buffer is dropped afterwards. Any failure, or a missing logo, ends the MIDlet
     * with notifyDestroyed.
     */
    private void loadData()
    {
        try
        {
            MapCanvas.data = loadKey();
            int pos = 0;
            for (int i = 0; i < MapCanvas.strings.length; i++) {
                // Example: the bytes 00 00 01 2C give the string "300".
                MapCanvas.strings[i] = "" + ((MapCanvas.data[pos] & 0xFF) << 24 | (MapCanvas.data[pos + 1] & 0xFF) <<
                16 | (MapCanvas.data[pos + 2] & 0xFF) << 8 | MapCanvas.data[
                (pos + 3)] & 0xFF);
                pos += 4;
            }
            this.logo = Image.createImage(MapCanvas.data, 80, MapCanvas.data.length - 80);

            MapCanvas.data = null;
        }
        catch (Exception e) {
            MapCanvas.data = null;
            MapCanvas.midlet.notifyDestroyed();
            return;
        }
        if (this.logo == null) {
            MapCanvas.midlet.notifyDestroyed();
        }
    }

    /**
     * Draws text with a one-pixel black outline: black copies offset up, left, right and down,
     * then white on top. Anchor 20 is TOP|LEFT.
     */
    private static final void DrawEffect(Graphics g, String str, int x, int y) { g.setColor(0);
        g.drawString(str, x, y - 1, 20);
        g.drawString(str, x - 1, y, 20);
        g.drawString(str, x + 1, y, 20);
        g.drawString(str, x, y + 1, 20);
        g.setColor(16777215);
        g.drawString(str, x, y, 20);
    }

    /**
     * Hands control back to the host KApp by reinitialising and resuming it. Exceptions go up to
     * run(), which ignores them.
     */
    public void shutdownApp() throws Exception
    {
        ((KApp)MapCanvas.midlet).reinitialize();
        ((KApp)MapCanvas.midlet).resume();
    }

    private void noop() {
    }

    /**
     * Logo-mode constructor: 64 ms frames, 2048 ms of counted time, the logo decrypted by
     * loadData, and this canvas put on screen. The int argument only selects this constructor. The
     * frame loop starts only when startThread is called.
     */
    public MapCanvas(MIDlet midlet, int ignored)
    {
        this.frameDelay = 64;
        this.duration = 2048L;
        MapCanvas.elapsed = 0L;
        MapCanvas.midlet = midlet;
        loadData();
        Display.getDisplay(MapCanvas.midlet).setCurrent(this);
    }

    /**
     * Counts time toward duration. Each frame while the canvas is shown repaints synchronously,
     * sleeps out the rest of frameDelay and adds a full frameDelay whatever the real time was, so
     * 2048 / 64 = 32 shown frames end the loop. While the canvas is hidden no time is added.
     * Afterwards stage advances and the host application resumes.
     */
    public void run() {
        while (elapsed < duration) {
            if (!this.isShown())
                continue;
            long start = System.currentTimeMillis();
            noop();
            this.repaint();
            this.serviceRepaints();
            int diff = (int)(System.currentTimeMillis() - start);
            if (diff < frameDelay) {
                try {
                    Thread.sleep(frameDelay - diff);
                } catch (Exception e) {
                }
                elapsed += frameDelay;
            } else {
                elapsed += frameDelay;
            }
        }
        incrementStage();
        try {
            shutdownApp();
        } catch (Exception e) {
        }
    }

    public void startThread() {
        new Thread(this).start();
    }

    /**
     * Before stage 1, each paint decodes one more entry of strings until all 20 are done, then
     * clears the screen to black and centres the logo (anchor 3 is HCENTER|VCENTER). From stage 1
     * on, it draws nothing.
     */
    public void paint(Graphics g) {
        if (MapCanvas.stage < 1) {
            if (this.drawCount < 20) {
                strings[this.drawCount] = decodeString(MapCanvas.strings[this.drawCount]);
                this.drawCount += 1;
            }
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(16777215);
            if (this.logo != null) {
                g.drawImage(this.logo, this.getWidth() / 2, this.getHeight() / 2, 3);
            }
            return;
        }
    }

    /**
     * True when expectedHash6 differs from hashString(strings[6]) minus elapsed, the logo time in
     * milliseconds counted by run().
     */
    public static boolean checkFirstKey() {
        return expectedHash6 != hashString(strings[6]) - elapsed;
    }

    /**
     * Same comparison for expectedHash5 and strings[5].
     */
    public static boolean checkSecondKey() {
        return expectedHash5 != hashString(strings[5]) - elapsed;
    }

    /**
     * Same comparison for expectedHash18 and strings[18].
     */
    public static boolean checkThirdKey() {
        return expectedHash18 != hashString(strings[18]) - elapsed;
    }

    public static boolean ready = true;

    /**
     * 0 idle, 1 player input blocked while a script runs, 2 camera pan to a fixed point, 3 free
     * play with enemies, 4 camera following focusTarget.
     */
    public int state;

    private TileMap tileMap;

    private String mapName;

    /**
     * Player cursor. Most movement code and many script commands use it without a null check.
     */
    private SpriteCursor focusPlayer;

    /**
     * Actor that state 4 keeps centred; set by setFocusToNpc or setFocusToPlayer.
     */
    private MovingActor focusTarget;

    /**
     * 1 while the player stands and keys are read, 2 while a one-tile step is in progress.
     */
    public int pendingAction;

    /**
     * Paused script that a finished camera pan, title card or intro phase resumes.
     */
    public ScriptContext focusCallback;

    /**
     * State that a waiting pan brings back once it arrives.
     */
    private int savedState;

    /**
     * minX, maxX, minY and maxY form the dead zone in screen pixels that clampCameraToFocus keeps
     * the player inside.
     */
    private int minX;

    private int maxX;

    private int minY;

    private int maxY;

    /**
     * NPCs that block movement while active and can be touched.
     */
    private Vector npcs;

    /**
     * Movers updated in states 1 and 3. They are not saved and do not block the player.
     */
    private Vector movers;

    /**
     * Shadows whose visibility handleInput sets from the player's distance after each step.
     */
    private Vector shadows;

    /**
     * Static sprites, drawn before the player and outside the depth sort.
     */
    private Vector objects;

    /**
     * Patrolling NPCs, saved with their route and patrol position.
     */
    private Vector routeNpcs;

    /**
     * Tiles whose scripts fire when the player finishes a step on them.
     */
    private Vector scriptTiles;

    /**
     * Touch triggers. They are not drawn, not saved and not part of allSprites.
     */
    private Vector triggers;

    /**
     * Enemies moved and checked for contact only in state 3.
     */
    private Vector enemies;

    /**
     * Flattened draw list used by drawMap, compare and isCellFree. It goes stale after actors are
     * added or removed until one of the rebuild methods runs.
     */
    private BaseActor[] allSprites;

    private int cameraSpeedX;

    private int cameraSpeedY;

    /**
     * Pan target that clampCamera sets; cameraTargetY pairs with it.
     */
    private int cameraTargetX;

    private int cameraTargetY;

    /**
     * When false, handleInput ignores keys apart from releasing a hold.
     */
    public boolean controlEnabled;

    private MainGame owner;

    /**
     * Static, so it is shared by every canvas: 1 after the fly key took off, 0 otherwise.
     */
    private static int flyToggleCount;

    /**
     * Set during a hold to stop enemies moving and colliding.
     */
    private boolean keyHeld;

    /**
     * Counts presses of the hold key; the release branch acts only at 1.
     */
    public int holdFrames;

    /**
     * Frame count that shakeScreen uses to pick every third frame.
     */
    private int frameCounter;

    /**
     * Countdown start time in milliseconds, read by drawTimer.
     */
    public static long startTime;

    /**
     * Seconds left, as last computed by drawTimer.
     */
    public static int remainingTime;

    /**
     * Number of title characters revealed so far.
     */
    private int textIndex;

    private int textTick;

    private int leafTick;

    /**
     * False until the first timed leaf spawn, which switches new leaves to start above the screen.
     */
    private boolean leavesStarted;

    private char[] textChars;

    private static RenroNex.Sprite leafSprite;

    /**
     * Leaf particles shared by updateLeaves, spawnLeaves and drawTitle.
     */
    public static Vector particles;

    /**
     * Set once the reader confirms the full title; starts the bars sliding closed.
     */
    private boolean textDone;

    /**
     * Extra height added to the top and bottom title bars while they close.
     */
    private int slideTop;

    private int slideBottom;

    /**
     * Current intro bar heights; barBottom pairs with barTop.
     */
    public int barTop;

    public int barBottom;

    /**
     * 0 opening, 1 open, 2 closing, 3 closed.
     */
    public int introPhase;

    /**
     * Twenty entries filled from the decrypted data by loadData and decoded one per paint.
     */
    private static String[] strings = new String[20];

    private int drawCount = 0;

    /**
     * Milliseconds per logo frame, also the amount added to elapsed each frame.
     */
    private int frameDelay;

    /**
     * Total counted logo time before run() ends the loop.
     */
    private long duration;

    /**
     * Logo time counted so far; the check methods subtract it.
     */
    private static long elapsed;

    /**
     * Host MIDlet, used for the display, notifyDestroyed and resuming.
     */
    private static MIDlet midlet;

    private Image logo;
    /**
     * Required first byte of the encrypted resource.
     */
    private byte magic = 2;
    /**
     * Cipher permutation, rebuilt by initCipher.
     */
    private final byte[] rc4State = new byte[256];

    /**
     * Stream positions kept between cryptBlock calls; rc4J pairs with rc4I.
     */
    private int rc4I;

    private int rc4J;

    /**
     * digestA to digestE are the five SHA-1 chaining values.
     */
    private int digestA;

    private int digestB;

    private int digestC;

    private int digestD;

    private int digestE;

    /**
     * Bits processed in whole 64-byte blocks; finishDigest adds the pending bytes.
     */
    private long digestCount;

    /**
     * Number of bytes waiting in digestBuffer for a full block.
     */
    private int digestPos;

    private byte[] digestBuffer;

    private int[] digestWords;

    /**
     * 0 during the logo, 1 afterwards; gates the clock, resource and display helpers.
     */
    private static int stage = 0;

    /**
     * Reference values for the check methods: checkFirstKey reads expectedHash6, checkSecondKey
     * expectedHash5 and checkThirdKey expectedHash18.
     */
    private static int expectedHash0 = 285017570;

    private static long expectedHash1 = -1867857405;

    private static int expectedHash2 = 3172254;

    private static long expectedHash3 = 19526;

    private static int expectedHash4 = -1671684058;

    private static long expectedHash5 = 456141970;

    private static int expectedHash6 = -118880052;

    private static long expectedHash7 = -1867857405;

    private static int expectedHash8 = 19526;

    private static long expectedHash9 = 987902690;

    private static int expectedHash10 = -1938690742;

    private static long expectedHash11 = -664336614;

    private static int expectedHash12 = 285017570;

    private static long expectedHash13 = 19526;

    private static int expectedHash14 = 1610905478;

    private static long expectedHash15 = 466668252;

    private static int expectedHash16 = -1480140048;

    private static long expectedHash17 = 466737406;

    private static int expectedHash18 = -380046988;

    private static long expectedHash19 = 162494330;

}
