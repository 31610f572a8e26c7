/*
 * Static helpers that the screens share: system font lookups, a cache of PNG resources loaded by
 * name, and XML entity unescaping for names. They also build colour gradients and draw the header
 * fills. Every font is the system face, and most fonts are the small size.
 */
package unnamed;

import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Fonts, images and small drawing and text helpers shared by the screens and items.
 */
public final class EncodingUtil
{
    /** Set when the bold font draws slowly; MainCanvas measures it once. */
    public static boolean slowBoldFont;

    /**
     * Keyed by the bare resource name; only successful loads are stored.
     */
    private static Hashtable images = new Hashtable();

    public static Font getDefaultFont()
    {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public static Font getFont(int face, int style, int size)
    {
        return Font.getFont(face, style, size);
    }

    public static Font getFont(int style)
    {
        return Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL);
    }

    public static int getDefaultFontStyle()
    {
        return Font.STYLE_PLAIN;
    }

    public static int getTitleFontStyle()
    {
        return Font.STYLE_BOLD;
    }

    public static int getSummaryFontStyle()
    {
        return Font.STYLE_PLAIN;
    }

    public static int getBaseline(Font font)
    {
        return font.getBaselinePosition();
    }

    public static int getFontAscent(Font font)
    {
        return font.getBaselinePosition();
    }

    public static void registerFont(Font font)
    {
    }

    /**
     * The image "/name.png" of the resources, loaded once.
     */
    public static Image loadImage(String name)
    {
        Image image = (Image) images.get(name);
        if (image == null)
        {
            try
            {
                image = Image.createImage("/" + name + ".png");
                // A failed load is passed to HttpPage.handleError and nothing is cached, so the
                // method returns null and tries again on the next call.
                images.put(name, image);
            }
            catch (java.io.IOException e)
            {
                HttpPage.handleError(e, "EncodingUtil.loadImage()");
            }
        }
        return image;
    }

    public static Image loadCommunityImage(String community)
    {
        return loadImage("community");
    }

    public static Image getCommunityIcon(String community)
    {
        return loadImage("on");
    }

    public static Image getOfflineCommunityIcon(String community)
    {
        return loadImage("off");
    }

    public static Image getNetworkIcon(String network)
    {
        return loadImage("groupchat");
    }

    /**
     * The animated header icon: a strip of six frames.
     */
    public static Image getDefaultIcon()
    {
        return loadImage("icon");
    }

    /**
     * The first of the n frames of a horizontal strip.
     */
    public static Image cropImage(Image strip, int n)
    {
        // Integer division: a 60-pixel strip with n = 6 gives the left 10-pixel frame, and any
        // remainder pixels on the right are never used.
        int w = strip.getWidth() / n;
        return Image.createImage(strip, 0, 0, w, strip.getHeight(), 0);
    }

    /**
     * Replaces the XML entities of the text by their characters.
     */
    public static String unescape(String s)
    {
        // Null and strings without '&' come back unchanged without any allocation.
        if (s == null || s.indexOf('&') < 0)
            return s;
        // "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
        String[] from = {"&lt;", "&gt;", "&quot;", "&apos;", "&amp;"};
        String[] to = {"<", ">", "\"", "'", "&"};
        for (int i = 0; i < from.length; i++)
        {
            int j;
            // Each entity is searched from the start again after every replacement, until none is
            // left.
            while ((j = s.indexOf(from[i])) >= 0)
                s = s.substring(0, j) + to[i] + s.substring(j + from[i].length());
        }
        return s;
    }

    /**
     * The name as shown: an escaped network or group name unescaped.
     */
    public static String decode(String s)
    {
        return unescape(s);
    }

    /**
     * Colours stepping from one to the other.
     */
    public static int[] createGradient(int from, int to, int steps)
    {
        int[] colors = new int[steps];
        for (int i = 0; i < steps; i++)
        {
            // Each channel is interpolated linearly. The divisor is at least 1, so steps = 1
            // yields just the start colour. From 0x000000 to 0xff0000 in 3 steps gives red 0, 127,
            // 255.
            int r = ((from >> 16) & 0xff) + (((to >> 16) & 0xff) - ((from >> 16) & 0xff)) * i / Math.max(1, steps - 1);
            int g = ((from >> 8) & 0xff) + (((to >> 8) & 0xff) - ((from >> 8) & 0xff)) * i / Math.max(1, steps - 1);
            int b = (from & 0xff) + ((to & 0xff) - (from & 0xff)) * i / Math.max(1, steps - 1);
            // Only the low 24 bits are rebuilt, so any alpha in the inputs is dropped; steps = 0
            // returns an empty array.
            colors[i] = (r << 16) | (g << 8) | b;
        }
        return colors;
    }

    /**
     * One horizontal line of each colour from y down, between x and x2.
     */
    public static void drawGradient(Graphics2 g, int x, int y, int x2, int h, int[] colors)
    {
        // One line is drawn per colour, so the gradient's height is the array length.
        for (int i = 0; i < colors.length; i++)
        {
            g.setColor(colors[i]);
            g.drawLine(x, y + i, x2, y + i);
        }
    }

    public static void drawHeader(Graphics2 g, int x, int y, int w, int h)
    {
        g.setColor(0xcecece);
        g.fillRect(x, y, w, h);
    }

    public static void drawSelectedHeader(Graphics2 g, int x, int y, int w, int h)
    {
        g.setColor(0x336699);
        g.fillRect(x, y, w, h);
    }
}
