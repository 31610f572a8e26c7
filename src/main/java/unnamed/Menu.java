/*
 * Shows a Panel through a clip inside a frame of border pixels, shifted vertically by the panel's
 * own y, which is the scroll position. Key releases drive it: UP and DOWN ask the panel to move
 * the shared focus and, when scrollable, either bring the newly focused widget into the frame or
 * shift the list by one font line. LEFT and RIGHT go to the MenuListener. validate must run before
 * painting or scrolling, since both use the sizes it sets.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A popup list over a panel of widgets, shown as a layer. UP and DOWN move the focus through
 * its widgets; LEFT and RIGHT are reported to the listener, which closes the popup.
 */
public class Menu extends Widget
{
    private Panel panel;
    private int border;
    private boolean cyclic;
    private boolean scrollable;
    private MenuListener listener;

    /**
     * border is the frame width in pixels; cyclic makes the focus wrap round at the ends.
     */
    public Menu(Panel panel, int border, boolean cyclic)
    {
        this.panel = panel;
        this.border = border;
        this.cyclic = cyclic;
        panel.parent = this;
    }

    public void setListener(MenuListener listener)
    {
        this.listener = listener;
    }

    /**
     * A scrollable menu may be lower than its list and follows the focus, moving the list by its
     * y so that the widgets in it know their place on the screen; where the focus moves no further,
     * UP and DOWN scroll the list by a line.
     */
    public void setScrollable(boolean scrollable)
    {
        this.scrollable = scrollable;
    }

    public boolean isFocusable()
    {
        return true;
    }

    public int[] getMinSize()
    {
        int[] size = panel.getMinSize();
        size[0] += 2 * border;
        size[1] += 2 * border;
        return size;
    }

    /** Sizes the menu, then lays the list out inside the frame. */
    public void validate()
    {
        super.validate();
        // The inner height is the frame less both borders; a scrollable menu lets the list take
        // the full height its children need, so it can run past the frame and be moved through
        // panel.y.
        int h = height - 2 * border;

        if (scrollable)
            h = Math.max(h, panel.getMinSize()[1]);
        panel.setPreferredSize(width - 2 * border, h);
        panel.validate();
    }

    public void keyReleased(int keyCode)
    {
        int action = HttpPage.getGameAction(keyCode);

        if (action == Canvas.UP || action == Canvas.DOWN)
        {
            // The focus before the move shows whether it moved: at a non-cyclic end moveFocus
            // leaves it on the same widget, or returns null when nothing is focusable, and then
            // the list scrolls by a line instead.
            Widget before = HttpPage.getDefault().getFocused();
            Widget w = panel.moveFocus(action == Canvas.DOWN ? 1 : -1, cyclic);

            if (w != null && w != before && scrollable)
                scrollTo(w);
            else if (scrollable)
                scrollBy(action == Canvas.DOWN ? font.getHeight() : -font.getHeight());
        }
        else if ((action == Canvas.LEFT || action == Canvas.RIGHT) && listener != null)
        {
            listener.onMenuClosed(keyCode, this);
        }
    }

    /** Scrolls so that the widget is inside the frame. */
    private void scrollTo(Widget w)
    {
        // Adds the y of the widget and of each ancestor below the list, which gives the widget's
        // top in list coordinates, independent of the current scroll.
        int top = 0;

        for (Widget p = w; p != panel; p = p.parent)
            top += p.y;
        int room = height - 2 * border;

        // The frame shows list rows from -panel.y to room - panel.y. A widget above that range is
        // aligned to the top and one running past the bottom is aligned to the bottom: with room
        // 100, panel.y 0, top 120 and height 20, panel.y becomes -40 and the widget shows at 80 to
        // 100.
        if (top < -panel.y)
            panel.y = -top;
        else if (top + w.height > room - panel.y)
            panel.y = room - top - w.height;
        repaint();
    }

    /** Moves the list by dy pixels, no further than its ends. */
    private void scrollBy(int dy)
    {
        // Clamps panel.y between the frame height minus the list height and 0: a frame of 100 over
        // a list of 300 allows -200 to 0, and DOWN (positive dy) lowers y. A list shorter than the
        // frame gives a positive lower bound, and min holds y at 0.
        panel.y = Math.min(0, Math.max(height - 2 * border - panel.height, panel.y - dy));
        repaint();
    }

    public void paint(Graphics g)
    {
        // The caller's clip is saved so it can be restored after the list has been clipped to the
        // inside of the frame.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(border, border, width - 2 * border, height - 2 * border);
        // The panel.y shift is what makes scrolling visible; it is undone before the frame is
        // drawn, so the border does not move.
        g.translate(border, border + panel.y);
        panel.paint(g);
        g.translate(-border, -border - panel.y);
        g.setClip(cx, cy, cw, ch);
        g.setColor(0);

        // Draws border nested one-pixel rectangles, each a pixel further in; a border of 0 draws
        // no frame.
        for (int i = 0; i < border; i++)
            g.drawRect(i, i, width - 1 - 2 * i, height - 1 - 2 * i);
    }
}
