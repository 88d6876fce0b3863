/*
 * Menu button that turns the currently pressed key into a call on its owning list and paints its
 * label in a style chosen by the list's draw mode. The four neighbour links are only stored and
 * returned here. paintFocused and paintIdle are the hooks that MenuItem's draw methods call after
 * drawing any icon.
 */
package widget;

import RenroNex.GameCanvas;
import RenroNex.ScreenGraphics;

import battle.UiResources;

/**
 * A menu entry with four neighbour links. On activation it forwards the pressed
 * key to its list; its label is drawn with a colour and frame graphic chosen by
 * the list's draw mode.
 */
public final class ButtonItem extends MenuItem {
    private MenuItem upItem;
    private MenuItem downItem;
    private MenuItem leftItem;
    private MenuItem rightItem;

    public final void setNeighbors(MenuItem up, MenuItem down, MenuItem left, MenuItem right) {
        upItem = up;
        downItem = down;
        leftItem = left;
        rightItem = right;
    }

    public final MenuItem getDownItem() {
        return downItem;
    }

    public final MenuItem getUpItem() {
        return upItem;
    }

    public final MenuItem getLeftItem() {
        return leftItem;
    }

    public final MenuItem getRightItem() {
        return rightItem;
    }

    public final void setUpItem(MenuItem upItem) {
        this.upItem = upItem;
    }

    public final void setDownItem(MenuItem downItem) {
        this.downItem = downItem;
    }

    public final int getId() {
        return id;
    }

    /**
     * Keys are tested in a fixed order and only the first pressed one is forwarded. 8200 and 16896
     * are the codes ItemList moves two rows for and they carry the label; 32800 and 65664 are its
     * one-row steps and carry null. 262144 is forwarded under the code 131136.
     */
    public final void activate() {
        if (GameCanvas.isKeyPressed(8200)) {
            list.handleKey(list.drawMode, 0, 8200, label);
        } else if (GameCanvas.isKeyPressed(16896)) {
            list.handleKey(list.drawMode, 0, 16896, label);
        } else if (GameCanvas.isKeyPressed(32800)) {
            list.handleKey(list.drawMode, 0, 32800, null);
        } else if (GameCanvas.isKeyPressed(65664)) {
            list.handleKey(list.drawMode, 0, 65664, null);
        } else if (GameCanvas.isKeyPressed(131136) || GameCanvas.isKeyPressed(262144)) {
            list.handleKey(list.drawMode, 0, 131136, label);
        }

    }

    /**
     * Modes not listed leave draw false, so nothing is painted at all. The y position adds the
     * shared rowOffset, so a page scroll shifts every label together. For mode 3 with posX 100,
     * posY 50 and rowOffset -16, the frame goes at (77, 32) and the label at (100, 34).
     */
    public final void paintFocused(ScreenGraphics g, int listType) {
        boolean draw = false;
        switch (listType) {
            case 3:
                g.setColor(-2396);
                g.drawImage(UiResources.blueFramePicture, posX - 23, posY + rowOffset - 2, 20);
                draw = true;
                break;
            case 4:
                g.setColor(-2396);
                g.drawImage(UiResources.blueFramePicture, posX - 10, posY + rowOffset - 2, 20);
                draw = true;
                break;
            case 11:
                // Mode 11 depends on the static flag shared with Painter: only while it is set
                // does the item get the frame and the darker colour.
                if (Painter.skillListFocused) {
                    g.setColor(-13168380);
                    g.drawImage(UiResources.framePicture, posX - 5, posY + rowOffset - 2, 20);
                    draw = true;
                } else {
                    g.setColor(-2396);
                    draw = true;
                }
                break;
            case 14:
                g.setColor(-2396);
                g.drawImage(UiResources.blueFramePicture, posX - 6, posY + rowOffset - 2, 20);
                draw = true;
                break;
            case 19:
            case 21:
            case 25:
            case 28:
            case 35:
                g.setColor(-2396);
                draw = true;
                break;
            case 20:
            case 24:
            case 27:
            case 29:
            case 34:
                g.setColor(-2396);
                g.drawImage(UiResources.barPicture2, posX - 22, posY + rowOffset - 2, 20);
                draw = true;
                break;
            case 31:
            case 32:
                g.setColor(-13168380);
                g.drawImage(UiResources.framePicture, posX - 6, posY + rowOffset - 1, 20);
                draw = true;
                break;
            case 60:
                g.setColor(-2396);
                g.drawImage(UiResources.barPicture2, posX - 40, posY + rowOffset - 2, 20);
                draw = true;
        }

        if (label != null && draw) {
            g.drawString(label, posX, posY + rowOffset, 20);
        }

    }

    /**
     * Covers exactly the same modes as paintFocused, so a label is drawn in both states or in
     * neither. Modes 11, 31 and 32 use here the colour that most modes use when focused.
     */
    public final void paintIdle(ScreenGraphics g, int listType) {
        boolean draw = false;
        switch (listType) {
            case 3:
            case 4:
            case 14:
            case 19:
            case 20:
            case 21:
            case 24:
            case 25:
            case 27:
            case 28:
            case 29:
            case 34:
            case 35:
            case 60:
                g.setColor(-13233660);
                draw = true;
                break;
            case 11:
            case 31:
            case 32:
                g.setColor(-2396);
                draw = true;
        }

        if (label != null && draw) {
            g.drawString(label, posX, posY + rowOffset, 20);
        }

    }
}
