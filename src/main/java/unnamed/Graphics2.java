/*
 * Wraps an LCDUI Graphics so that painting code can keep one long-lived painter while the canvas
 * swaps in the Graphics of each paint call through setGraphics. Every drawing method forwards to
 * whichever Graphics is current when it is called.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The painter handed to screens and items: a thin wrapper that MainCanvas re-points at the
 * Graphics of each paint call.
 */
public final class Graphics2
{
    /** 1 while the key layout is rotated; MainCanvas then swaps two key codes. */
    public static int keyLayout = 0;

    /**
     * Replaced on every paint, so calls made between paints draw on the last Graphics set; while
     * it is null, every forwarding method throws NullPointerException.
     */
    private Graphics g;

    public Graphics2(Graphics graphics)
    {
        g = graphics;
    }

    public final void setGraphics(Graphics graphics)
    {
        g = graphics;
    }

    /**
     * Gives direct access for drawing calls the wrapper does not forward, such as fillTriangle.
     */
    public final Graphics getGraphics()
    {
        return g;
    }

    public final void setColor(int rgb)
    {
        g.setColor(rgb);
    }

    public final void setFont(Font font)
    {
        g.setFont(font);
    }

    public final Font getFont()
    {
        return g.getFont();
    }

    public final void drawString(String s, int x, int y, int anchor)
    {
        g.drawString(s, x, y, anchor);
    }

    public final void drawImage(Image image, int x, int y, int anchor)
    {
        g.drawImage(image, x, y, anchor);
    }

    public final void drawLine(int x1, int y1, int x2, int y2)
    {
        g.drawLine(x1, y1, x2, y2);
    }

    public final void drawRect(int x, int y, int w, int h)
    {
        g.drawRect(x, y, w, h);
    }

    public final void fillRect(int x, int y, int w, int h)
    {
        g.fillRect(x, y, w, h);
    }

    public final void setClip(int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
    }
}
