/*
 * Keeps its children in a Vector in the order they were added, which is also the order for
 * painting and for focus. validate brings invalid children up to date before the layout places
 * them, and add or remove marks the panel invalid again. Focus is global: moveFocus flattens the
 * focusable widgets here and in nested panels and looks up the focused widget of
 * HttpPage.getDefault() among them.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A widget holding other widgets. With a layout the layout places them; without one
 * (layout null) they keep the places they were given and the panel takes its preferred size.
 */
public class Panel extends Widget
{
    public Vector children = new Vector();
    public Layout layout;

    private int background;
    private boolean hasBackground;

    public Panel(Layout layout)
    {
        this.layout = layout;
    }

    public void add(Widget w)
    {
        // A widget is in one panel at a time: it leaves its old parent panel before it joins this
        // one.
        if (w.parent instanceof Panel)
            ((Panel) w.parent).remove(w);
        children.addElement(w);
        w.parent = this;
        valid = false;
    }

    public void remove(Widget w)
    {
        // Only a real child is unlinked; removing a widget that is not a child changes nothing.
        if (children.removeElement(w))
        {
            w.parent = null;
            valid = false;
        }
    }

    public void setBackground(int color)
    {
        background = color;
        hasBackground = true;
    }

    public void setLocation(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public void validate()
    {
        // Children are validated first so the layout works with their current sizes.
        for (int i = 0; i < children.size(); i++)
        {
            Widget c = (Widget) children.elementAt(i);

            if (!c.valid)
                c.validate();
        }

        if (layout != null)
        {
            layout.layoutChildren(this);
        }
        else if (getPreferredSize() != null)
        {
            width = getPreferredSize()[0];
            height = getPreferredSize()[1];
        }
        valid = true;
    }

    /** The size the children need. */
    public int[] getMinSize()
    {
        if (layout != null)
            return layout.measureChildren(this);
        // Without a layout the current size is the minimum.
        return new int[] { width, height };
    }

    public void paint(Graphics g)
    {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        if (hasBackground)
        {
            g.setColor(background);
            g.fillRect(0, 0, width, height);
        }

        for (int i = 0; i < children.size(); i++)
        {
            Widget c = (Widget) children.elementAt(i);

            // Hidden children and children outside the clip are skipped. Each child that is
            // painted is clipped to its bounds and drawn in its own coordinates, and the saved
            // clip is restored for the next one.
            if (c.visible && c.intersects(cx, cy, cw, ch))
            {
                g.clipRect(c.x, c.y, c.width, c.height);
                g.translate(c.x, c.y);
                c.paint(g);
                g.translate(-c.x, -c.y);
                g.setClip(cx, cy, cw, ch);
            }
        }
    }

    /** UP and DOWN move the focus through the focusable widgets inside. */
    public void keyReleased(int keyCode)
    {
        // Used alone, the panel moves the focus without wrapping.
        int action = HttpPage.getGameAction(keyCode);

        if (action == Canvas.UP || action == Canvas.DOWN)
            moveFocus(action == Canvas.DOWN ? 1 : -1, false);
    }

    /**
     * Focuses the focusable widget step places after the focused one (the first or last when none
     * inside is focused). Past either end it stops there, or wraps round when cyclic. Returns the
     * widget focused, or null when there is none.
     */
    Widget moveFocus(int step, boolean cyclic)
    {
        Vector list = new Vector();
        collectFocusable(list);
        int n = list.size();

        if (n == 0)
            return null;
        // A focus outside this panel gives -1, and the move then starts at the first widget (step
        // > 0) or the last. With 5 widgets, focus at index 4 and step 1, cyclic gives 0; otherwise
        // the focus stays at 4.
        int i = list.indexOf(HttpPage.getDefault().getFocused());

        if (i < 0)
            i = step > 0 ? 0 : n - 1;
        else if (cyclic)
            i = (i + step + n) % n;
        else
            i = Math.max(0, Math.min(n - 1, i + step));
        Widget w = (Widget) list.elementAt(i);
        w.setFocused(true);
        return w;
    }

    private void collectFocusable(Vector list)
    {
        for (int i = 0; i < children.size(); i++)
        {
            Widget c = (Widget) children.elementAt(i);

            // Nested panels are searched rather than listed, so a panel never takes the focus
            // here; plain widgets count only when they are visible and focusable.
            if (c instanceof Panel)
                ((Panel) c).collectFocusable(list);
            else if (c.visible && c.isFocusable())
                list.addElement(c);
        }
    }
}
