/*
 * Base of markup page components. The parent sets the position, validate fixes width and height
 * from the preferred or minimum size, and paint draws at the origin. Focus changes go through the
 * layer manager from HttpPage.getDefault(), and repaint marks the whole page for painting.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A component of a markup page: placed by its parent at x, y (relative to the parent), painted
 * with the parent's translation and clip. Layers of HttpPage.getDefault() are widgets too.
 */
public abstract class Widget
{
    public int x;
    public int y;
    public int width;
    public int height;
    /** False until the widget's size is up to date. */
    public boolean valid;
    public boolean visible = true;
    public boolean focused;
    public Widget parent;
    public Font font = EncodingUtil.getDefaultFont();
    /** Vertical alignment of the content: 8 top, 16 bottom, 32 middle (HttpPage.parseVAlign). */
    public int valign = 8;

    private int[] preferredSize;

    /**
     * Brings the size up to date: the preferred size if set, else the minimum size.
     */
    public void validate()
    {
        int[] size = getPreferredSize();

        if (size == null)
            size = getMinSize();
        // An explicit preferred size wins; setPreferredSize resets valid so this runs again.
        width = size[0];
        height = size[1];
        valid = true;
    }

    /** Asks for the layers to be painted again. */
    public void repaint()
    {
        // The flag is set before the request so the coming paint redraws the layers.
        HttpPage.setNeedsPaint(true);
        HttpPage.requestRepaint();
    }

    public boolean isFocusable()
    {
        return false;
    }

    public void keyPressed(int keyCode)
    {
    }

    public void keyReleased(int keyCode)
    {
    }

    /**
     * Gaining the focus makes this widget the focused one of the layer manager (which takes it
     * from the one before).
     */
    public void setFocused(boolean focused)
    {
        this.focused = focused;

        // Losing focus only clears the flag; the layer manager is not told.
        if (focused)
            HttpPage.getDefault().setFocus(this);
        repaint();
    }

    public boolean intersects(int rx, int ry, int rw, int rh)
    {
        // Edges are exclusive: a widget at x 0 with width 10 does not meet a rectangle starting at
        // x 10.
        return x < rx + rw && rx < x + width && y < ry + rh && ry < y + height;
    }

    /** Paints at 0,0; the caller has translated and clipped the graphics to the widget. */
    public abstract void paint(Graphics g);

    /** The preferred {width, height}, or null when unset. */
    public int[] getPreferredSize()
    {
        // Returns the stored array itself, not a copy.
        return preferredSize;
    }

    public void setPreferredSize(int w, int h)
    {
        preferredSize = new int[] { w, h };
        valid = false;
    }

    /** A new {width, height} array the caller may change. */
    public int[] getMinSize()
    {
        return new int[] { 0, 0 };
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int h)
    {
        // Leaves valid alone; the next validate sets height from the size again.
        height = h;
    }

    /** The room the widget takes in a line of a table cell. */
    public int getLayoutWidth()
    {
        return width;
    }

    public int getLayoutHeight()
    {
        return height;
    }

    public int getValign()
    {
        return valign;
    }
}
