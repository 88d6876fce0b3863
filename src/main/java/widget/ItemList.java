/*
 * Base for a scrollable menu: subclasses supply handleKey, and this class keeps the items, focus
 * index, selected item and first visible row. selectNext and selectPrevious slide a window of
 * visibleCount rows one at a time. scrollForward and scrollBack step through a two-column grid and
 * jump between fixed pages, writing the static MenuItem.rowOffset that every item adds to its
 * label position.
 */
package widget;

import RenroNex.ScreenGraphics;

import game.MainGame;

import java.util.Vector;

/**
 * Holds a list of MenuItem instances, tracks the focused index, the selected
 * item and the first visible row, and draws the items according to drawMode.
 * Navigation methods move the focus and adjust the scroll window and the shared
 * MenuItem.rowOffset.
 */
public abstract class ItemList {
    public Vector items = new Vector();
    public String[] labels;
    public int startY;
    /**
     * Navigation is bounded by count and labels.length, not items.size(), so both must match the
     * vector.
     */
    public int count;
    public int columnX;
    public int drawMode;
    public int visibleCount;
    public int scrollStart;
    public int rowHeight;
    public int focusIndex;
    protected Callback listener;
    protected MenuItem selected;

    public final void setListener(Callback callback) {
        this.listener = callback;
    }

    public final void setSelected(MenuItem i) {
        if (i == null) {
            selected = null;
        } else {
            selected = i;
        }

    }

    /**
     * Sets the back-reference that MenuItem's draw methods read drawMode from, so items must be
     * added here before any drawing.
     */
    public final void addItem(MenuItem item) {
        item.setList(this);
        items.addElement(item);
    }

    public final void drawAll(ScreenGraphics g) {
        switch (drawMode) {
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 15:
            case 18:
            case 22:
            case 23:
            case 26:
            case 30:
            case 33:
            case 36:
            // Free layout: items paint at their stored positions, and the selected one is drawn
            // last so it lies on top.
            case 60: {
                int items_size = items.size();

                int i;
                MenuItem item;
                for(i = 0; i < items_size; ++i) {
                    if ((item = (MenuItem)items.elementAt(i)) != selected) {
                        item.drawPlain(g, drawMode);
                    }
                }

                if (selected != null) {
                    selected.drawItem(g, drawMode);
                }

                g.resetClip();
                break;
            }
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
                // Rows run from scrollStart to count-1 at most. Each y is startY plus the row's
                // place in the window times rowHeight, so startY 40, rowHeight 20 and scrollStart
                // 3 put item 5 at 80. Nothing is drawn while selected is null, and this branch
                // returns without resetting the clip.
                for(int i = scrollStart; i < scrollStart + visibleCount && i <= count - 1; ++i) {
                    MenuItem item = (MenuItem)items.elementAt(i);
                    if (selected != null) {
                        if (item != selected) {
                            item.drawPlainAt(g, columnX, startY + (i - scrollStart) * rowHeight, drawMode);
                        } else {
                            item.drawAt(g, columnX, startY + (i - scrollStart) * rowHeight, drawMode);
                        }
                    }
                }

                return;
            case 31:
            case 32:
                for(int i = scrollStart; i < scrollStart + visibleCount && i <= count - 1; ++i) {
                    MenuItem item = (MenuItem)items.elementAt(i);
                    if (selected != null) {
                        if (item != selected) {
                            item.drawPlain(g, drawMode);
                        } else {
                            selected.drawItem(g, drawMode);
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

    public final void selectNext() {
        if (focusIndex < count - 1) {
            ++focusIndex;
            setSelected((MenuItem)items.elementAt(focusIndex));
            // Keeps focus inside the window: with visibleCount 4 and scrollStart 0, focus 4 gives
            // 4 > 3, so scrollStart becomes 1.
            if (focusIndex - scrollStart > visibleCount - 1) {
                ++scrollStart;
            }
        }

    }

    public final void selectPrevious() {
        if (focusIndex > 0) {
            --focusIndex;
            setSelected((MenuItem)items.elementAt(focusIndex));
            if (focusIndex < scrollStart) {
                scrollStart = focusIndex;
            }
        }

    }

    public final void scrollForward(int key, int menuType) {
        if (focusIndex < count - 1) {
            switch (key) {
                // Steps two rows, then clamps to the last index in the chosen column. With an even
                // label count, menuType 0 stops at length-2 and type 1 at length-1; with an odd
                // count it is the reverse. Two or fewer labels go to length-1. Six labels,
                // menuType 0: focus 4 becomes 6 and is clamped back to 4.
                case 16896:
                    focusIndex += 2;
                    if (labels.length % 2 == 0) {
                        if (menuType == 0) {
                            if (labels.length > 2) {
                                if (focusIndex > labels.length - 2) {
                                    focusIndex = labels.length - 2;
                                }
                            } else {
                                focusIndex = labels.length - 1;
                            }
                        } else if (menuType == 1 && focusIndex > labels.length - 1) {
                            focusIndex = labels.length - 1;
                        }
                    } else if (menuType == 0) {
                        if (focusIndex > labels.length - 1) {
                            focusIndex = labels.length - 1;
                        }
                    } else if (menuType == 1) {
                        if (labels.length > 2) {
                            if (focusIndex > labels.length - 2) {
                                focusIndex = labels.length - 2;
                            }
                        } else {
                            focusIndex = labels.length - 1;
                        }
                    }
                    break;
                case 65664:
                    ++focusIndex;
            }

            setSelected((MenuItem)items.elementAt(focusIndex));
            // Lists of more than six items use fixed pages: focus 6 or 7 shows from row 2 with
            // rowOffset -fontHeight, and focus 8 or more shows from row 4 with twice that, e.g.
            // -32 for a font height of 16.
            if (items.size() > 6) {
                if (focusIndex > 5 && focusIndex < 8) {
                    MenuItem.rowOffset = -MainGame.fontHeight;
                    scrollStart = 2;
                }

                if (focusIndex > 7) {
                    MenuItem.rowOffset = -MainGame.fontHeight << 1;
                    scrollStart = 4;
                }
            }
        }

    }

    public final void scrollBack(int key, int menuType) {

        if (focusIndex > 0) {
            switch (key) {
                case 8200:
                    focusIndex -= 2;
                    // menuType 0 clamps at 0; menuType 1 clamps at 1 when there is more than one
                    // label, so a two-row move from focus 1 or 2 lands on 1.
                    if (menuType == 0) {
                        if (focusIndex < 0) {
                            focusIndex = 0;
                        }
                    } else if (menuType == 1 && labels.length > 1 && focusIndex < 1) {
                        focusIndex = 1;
                    }
                    break;
                case 32800:
                    --focusIndex;
            }

            setSelected((MenuItem)items.elementAt(focusIndex));
            if (items.size() > 6) {
                // These two checks run in this order so one call can drop two pages: with
                // scrollStart 4, focus 3 stops on page 2, while focus 1 falls through to page 0.
                if (focusIndex < scrollStart && scrollStart == 4) {
                    scrollStart = 2;
                    MenuItem.rowOffset = -MainGame.fontHeight;
                }

                if (focusIndex < scrollStart && scrollStart == 2) {
                    scrollStart = 0;
                    MenuItem.rowOffset = 0;
                }
            }
        }

    }

    /**
     * ButtonItem.activate calls this with the list's drawMode, 0, the pressed key code, and either
     * the item label or null.
     */
    public abstract void handleKey(int mode, int value, int key, String text);
}
