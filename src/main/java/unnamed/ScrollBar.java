/*
 * Keeps a bar's position and fill in pixels and paints it as an outlined track with a filled
 * inset. setValue scales a count against getMax() into pixels, and every fill change asks
 * MainController for a repaint.
 */
package unnamed;

/**
 * A horizontal progress bar: a track of getTrackLength() pixels at (x, y) filled up to the
 * progress. As a transfer bar it counts values up to getMax().
 */
public final class ScrollBar
{
    public int spacing = 2;

    private int x;
    private int y;
    private int track = 100;
    private int progress;
    private int max = 100;

    /** The track length in pixels. */
    public int getTrackLength()
    {
        return track;
    }

    public int getHeight()
    {
        return 8;
    }

    public int getMarginWidth()
    {
        return 2;
    }

    public int getPadding()
    {
        return 2;
    }

    public void setY(int y)
    {
        this.y = y;
    }

    public int getY()
    {
        return y;
    }

    public void setX(int x)
    {
        this.x = x;
    }

    public int getX()
    {
        return x;
    }

    /** Fills the track up to px pixels. */
    public void setProgress(int px)
    {
        // Capped at the track so the fill stays inside the outline: setValue(150) with max 100
        // still gives 100 px.
        progress = Math.min(px, track);
        MainController.repaint();
    }

    public void reset()
    {
        progress = 0;
    }

    public int getMax()
    {
        return max;
    }

    public void setValue(int value)
    {
        // Integer scaling: value 37 of max 100 on a 100 px track fills 37 px.
        setProgress(value * track / max);
    }

    public void complete()
    {
        setProgress(track);
    }

    public void paint(Graphics2 g)
    {
        g.setColor(0);
        g.drawRect(x, y, track + 2 * getPadding(), getHeight());
        g.setColor(0x336699);
        // Inset by the padding on every side: with padding 2 and height 8 the fill is 5 px high,
        // starting at y + 2.
        g.fillRect(x + getPadding(), y + getPadding(), progress, getHeight() - 2 * getPadding() + 1);
    }
}
