package app.script;

import RenroNex.IntQuadCallback;
import RenroNex.ScreenGraphics;
import ui.FrameLayout;
import ui.Selector;
import ui.Widget;

import java.util.Vector;

public final class TextBox implements IntQuadCallback
{
    private FrameLayout skin;
    private int selected;
    private int state;
    private static int SCENE_ID;
    private Vector lines;
    private Widget scene;
    private Selector[] items;
    private int x;
    private int y;
    private int spacing;
    private int lineHeight;
    private int color;
    
    static {
        TextBox.SCENE_ID = 3;
    }
    
    public TextBox() {
        this.lines = new Vector();
        this.scene = new Widget();
        this.scene.setListener(this);
        this.scene.setActionId(TextBox.SCENE_ID);
    }
    
    public final void setColor(final int color) {
        this.color = color;
    }
    
    public final boolean isFinished() {
        return this.state == 2;
    }
    
    public final int getSelected() {
        return this.selected;
    }
    
    public final void setSkin(final FrameLayout skin) {
        this.skin = skin;
    }
    
    public final void setSpacing(final int spacing) {
        this.spacing = spacing;
    }
    
    public final void setLineHeight(final int lineHeight) {
        this.lineHeight = lineHeight;
    }
    
    public final void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }
    
    private void addLine(final String s) {
        this.lines.addElement(s);
    }
    
    public final void clear() {
        this.lines.removeAllElements();
        this.scene = null;
        this.scene = new Widget();
    }
    
    public final void setText(final String s) {
        final char[] charArray = s.toCharArray();
        final int length = charArray.length;
        int start = 0;
        // lines are separated by the BEL character
        for (int i = 0; i < length; ++i) {
            if (charArray[i] == '\u0007') {
                if (i > start) {
                    this.addLine(new String(charArray, start, i - start));
                }
                start = i + 1;
            }
            else if (i == length - 1) {
                this.addLine(new String(charArray, start, charArray.length - start));
            }
        }
        this.layout();
    }
    
    public final void attach() {
        Widget.root = this.scene;
    }
    
    private void layout() {
        final int size = this.lines.size();
        this.scene.setBounds(this.x, this.y, 0, 0);
        this.scene.setActionId(TextBox.SCENE_ID);
        this.scene.setListener(this);
        this.state = 1;
        this.items = new Selector[size];
        for (int i = 0; i < size; ++i) {
            (this.items[i] = new Selector()).attachTo(this.scene, 0, 0, (0 - i) * this.lineHeight, this.spacing, this.lineHeight);
            this.items[i].setLabel((String)this.lines.elementAt(i));
            this.items[i].setColor(this.color);
            this.items[i].setSkin(this.skin);
            this.items[i].setActionId(i);
        }
        this.items[0].focus();
    }
    
    public final void paint(final ScreenGraphics screenGraphics) {
        if (this.state == 1) {
            this.scene.renderTree(screenGraphics);
        }
    }
    
    public final void accept(final int n, final int n2, final int n3, final int n4) {
        if (n == TextBox.SCENE_ID) {
            if (n2 == 1) {
                if (n3 == 3) {
                    if (n4 < this.items.length - 1) {
                        this.items[n4 + 1].focus();
                    }
                    else {
                        this.items[0].focus();
                    }
                }
                else if (n3 == 2) {
                    if (n4 > 0) {
                        this.items[n4 - 1].focus();
                    }
                    else {
                        this.items[this.items.length - 1].focus();
                    }
                }
            }
            else if (n2 == 2) {
                this.selected = n4;
                this.state = 2;
            }
        }
    }
}
