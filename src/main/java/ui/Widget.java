/*
 * Base node of a small widget tree: each widget keeps a list of children, a parent set by
 * attachTo, bounds and an optional FrameLayout skin. Keys go through the static dispatchPress and
 * dispatchRelease. These do nothing while root is null and otherwise pass the key only to the
 * single static focused widget. Subclasses override onKeyDown, onKeyUp and paint. fireAction
 * reports actions to the listener of the widget it is called on.
 */
package ui;

import RenroNex.IntQuadCallback;
import RenroNex.ScreenGraphics;
import RenroNex.Sprite;
import battle.UiResources;

import java.util.Vector;

public class Widget extends Sprite
{

    public Widget()
    {
        super(0, 0);
        children = new Vector(0);
    }

    public final void setActionId(int i)
    {
        actionId = i;
    }

    public final void setListener(IntQuadCallback intquadcallback)
    {
        listener = intquadcallback;
    }

    public static final void dispatchPress(int i)
    {
        if(root == null)
            return;
        int j = root.children.size();
        for(int k = 0; k < j; k++)
            root.children.elementAt(k);

        if(focused != null)
            focused.onKeyDown(i);
    }

    public static final void dispatchRelease(int i)
    {
        if(root == null)
            return;
        int j = root.children.size();
        for(int k = 0; k < j; k++)
            root.children.elementAt(k);

        if(focused != null)
            focused.onKeyUp(i);
    }

    /**
     * Only k, l and i1 are used, as y, width and height; x is always 0, and the colour is reset to
     * white.
     */
    public final boolean attachTo(Widget widget, int i, int j, int k, int l, int i1)
    {
        parent = widget;
        setBounds(0, k, l, i1);
        widget.children.addElement(this);
        color = ScreenGraphics.WHITE;
        return true;
    }

    public final void setLabel(String s)
    {
        label = s;
    }

    public final void setColor(int i)
    {
        color = i;
    }

    public final void setBounds(int x, int y, int w, int h)
    {
        posX = x;
        posY = y;
        width = w;
        height = h;
    }

    /**
     * focused is static, so focusing one widget takes focus from every other.
     */
    public final boolean focus()
    {
        focused = this;
        return true;
    }

    public void onKeyDown(int i)
    {
    }

    public void onKeyUp(int i)
    {
    }

    /**
     * A widget is drawn in its parent's coordinates. The origin then moves to its own corner so
     * children are placed relative to it, and moves back afterwards. Widgets without a skin are
     * not drawn, but their children still are.
     */
    public final void renderTree(ScreenGraphics screengraphics)
    {
        if(skinned)
            paint(screengraphics);
        screengraphics.translate(posX, posY);
        int i = children.size();
        for(int j = 0; j < i; j++)
        {
            ((Widget)children.elementAt(j)).renderTree(screengraphics);
        }

        screengraphics.translate(-posX, -posY);
    }

    public final void setSkin(FrameLayout framelayout)
    {
        if(framelayout == null)
        {
            skin = null;
            skinned = false;
        } else
        {
            skin = framelayout;
            skinned = true;
        }
    }

    /**
     * renderTree calls this only when a skin is set, which skin.draw relies on. The focused widget
     * gets a different fill colour.
     */
    public void paint(ScreenGraphics screengraphics)
    {
        screengraphics.saveState();
        if(focused == this)
            UiResources.fillColorRect(screengraphics, 0xff5e1b00, posX, posY, width, height);
        else
            UiResources.fillColorRect(screengraphics, 0xff371104, posX, posY, width, height);
        skin.draw(screengraphics, posX, posY, width, height);
        screengraphics.restoreState();
    }

    /**
     * The listener gets this widget's actionId followed by i, j and k. With no listener set,
     * nothing happens.
     */
    public final void fireAction(Widget widget, int i, int j, int k)
    {
        if(listener != null)
            listener.accept(actionId, i, j, k);
    }

    protected Widget parent;
    protected int color;
    protected int actionId;
    private boolean skinned;
    private FrameLayout skin;
    private IntQuadCallback listener;
    static Widget focused;
    public static Widget root;
    protected String label;
    private Vector children;
}
