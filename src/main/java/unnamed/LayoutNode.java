/*
 * Pairs a panel with its own layout, which is this node. The width the node is laid out to is kept
 * within maxWidth. layout pushes that width to the panel and marks the panel for a new layout,
 * while layoutChildren only gives the panel its preferred size when one exists.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * A block of a markup page (a table, row or cell): a panel whose children keep the places they
 * are given (the node is its layout), the width it is laid out to (at most maxWidth) and the
 * font of its text.
 */
public class LayoutNode implements Layout
{
    /**
     * Created before the constructor body runs, so width, maxWidth and font are still 0 and null
     * if the panel calls this node while it is being built.
     */
    private Panel panel = new Panel(this);
    private int width;
    private int maxWidth;
    private Font font;

    public LayoutNode(int maxWidth, Font font)
    {
        this.maxWidth = maxWidth;
        this.width = maxWidth;
        this.font = font;
    }

    public Panel getPanel()
    {
        return panel;
    }

    /** The room the node may take; the node spreads over it. */
    public void setMaxWidth(int w)
    {
        maxWidth = w;
        width = w;
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int w)
    {
        // Clamped to the room allowed: with maxWidth 200, setWidth(250) gives 200 and
        // setWidth(120) gives 120.
        width = Math.min(w, maxWidth);
    }

    public Font getFont()
    {
        return font;
    }

    /** Fits the panel to the node's width; the panel is laid out again when next validated. */
    public void layout()
    {
        panel.width = width;
        panel.valid = false;
    }

    /** The children keep their places; the panel takes its preferred size. */
    public void layoutChildren(Panel parent)
    {
        // Without a preferred size the panel keeps its current size, and measureChildren reports
        // that size back.
        if (parent.getPreferredSize() != null)
        {
            parent.width = parent.getPreferredSize()[0];
            parent.height = parent.getPreferredSize()[1];
        }
    }

    public int[] measureChildren(Panel parent)
    {
        return new int[] { parent.width, parent.height };
    }
}
