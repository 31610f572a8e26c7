/*
 * Wraps a string into a Vector of lines for a markup layout and paints them. The caller runs wrap
 * with the available width and the point where the run starts; validate wraps once with the stored
 * values if that never happened. The first fittingLines lines start at indent and are narrowed by
 * it, while later lines start at 0. A block marked continued keeps the lines from its first wrap.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A run of text wrapped into lines. The first fittingLines lines start indent pixels in (beside
 * the inline content before the run); the others use the whole wrap width. A link run is
 * underlined and takes the focus.
 */
public class TextBlock extends Widget
{
    /** The wrapped lines (Strings). */
    public Vector lines;
    /** How many lines sit beside the content before the run. */
    public int fittingLines;
    public int wrapWidth;
    public int indent;
    /** Target of a link run, else null. */
    Object link;

    private String text;
    private Font textFont;
    private int lineHeight;
    private int color;
    private int align = 4;
    private boolean continued;

    public TextBlock(int width, int indent)
    {
        wrapWidth = width;
        this.indent = indent;
    }

    public void setText(String text)
    {
        this.text = text;
        valid = false;
    }

    /** The run goes on in the next block: its lines are final. */
    public void setContinued(boolean continued)
    {
        this.continued = continued;
        valid = false;
    }

    public Object getLink()
    {
        return link;
    }

    public boolean isFocusable()
    {
        return link != null;
    }

    /** FIRE opens the page the link names; the other keys give up the focus. */
    public void keyReleased(int keyCode)
    {
        if (HttpPage.getGameAction(keyCode) == Canvas.FIRE)
            HttpPage.getSessionHolder().sendRequest((String) link, "GET", null, null);
        else
            setFocused(false);
    }

    /** The text's own font, else the font the widget got from its cell. */
    public Font getFont()
    {
        return textFont != null ? textFont : font;
    }

    public void setFont(Font f)
    {
        textFont = f;
        valid = false;
    }

    /** Sets the line height; 0 means the font height. */
    public void setLineHeight(int h)
    {
        lineHeight = h;
        valid = false;
    }

    public int getHeightHint()
    {
        return lineHeight;
    }

    public void setColor(int color)
    {
        // Leaves valid set: color changes only painting, not size.
        this.color = color;
    }

    public int getColor()
    {
        return color;
    }

    /** 1 center, 2 right, 4 left (HttpPage.parseAlign). */
    public void setAlign(int align)
    {
        this.align = align;
    }

    public int getAlign()
    {
        return align;
    }

    private int lineHeight()
    {
        return lineHeight > 0 ? lineHeight : getFont().getHeight();
    }

    /**
     * Wraps the text to width pixels, the run starting x pixels in on the line at y. Lines above
     * lineTop (where the content before the run ends) are laid beside it; at least the first is.
     * The first line is left empty when not even a word fits beside the content.
     */
    public void wrap(int width, int x, int y, int lineTop)
    {
        if (continued && lines != null)
            return;
        Font f = getFont();
        int lh = lineHeight();
        // Rounds up: content ending at lineTop 30, with y 0 and 12 px lines, gives (30 + 11) / 12
        // = 3 lines beside it; content ending at or above y gives 1.
        int beside = lineTop > y ? (lineTop - y + lh - 1) / lh : 1;
        // Null text wraps as empty, and the do loop still adds one empty line.
        String rest = text == null ? "" : text;
        wrapWidth = width;
        indent = x;
        lines = new Vector();

        do
        {
            boolean narrow = lines.size() < beside;
            // Only the very first line may come back empty, and only when something sits before
            // the run; every other call advances at least one character, which keeps the loop
            // ending.
            int end = fit(rest, f, narrow ? width - x : width, narrow && x > 0 && lines.size() == 0);
            lines.addElement(rest.substring(0, end));
            int next = end;

            // A single line break ends a line and is consumed; the spaces that ended the line are
            // dropped so the next line does not start with them.
            if (next < rest.length() && rest.charAt(next) == '\n')
                next++;

            while (next < rest.length() && rest.charAt(next) == ' ')
                next++;
            rest = rest.substring(next);
        }
        while (rest.length() > 0);
        // Capped by the line count: a one-line text beside three lines of content has fittingLines
        // 1.
        fittingLines = Math.min(beside, lines.size());
        valid = false;
    }

    /**
     * The length of the start of s that fits in room pixels, ending at a space or line break where
     * possible; 0 only when mayBeEmpty or s starts with a line break.
     */
    private static int fit(String s, Font f, int room, boolean mayBeEmpty)
    {
        int limit = s.indexOf('\n');

        if (limit < 0)
            limit = s.length();

        // The whole rest up to the line break fits: "ab\ncd" gives 2, leaving the break for wrap
        // to skip.
        if (f.substringWidth(s, 0, limit) <= room)
            return limit;
        int end = 0;

        // Starts at 1 so a leading space is never a break point. It keeps the last space whose
        // prefix fits: "ab cd" with room only for "ab" gives 2.
        for (int i = 1; i < limit; i++)
        {
            if (s.charAt(i) == ' ')
            {
                if (f.substringWidth(s, 0, i) > room)
                    break;
                end = i;
            }
        }

        if (end == 0 && !mayBeEmpty && limit > 0)
        {
            // No word fits: break inside it.
            end = 1;

            // Adds characters while the prefix still fits; the first character is taken even when
            // it alone is wider than room.
            while (end < limit && f.substringWidth(s, 0, end + 1) <= room)
                end++;
        }
        return end;
    }

    public void validate()
    {
        // On the first validate it lays out from the stored width and indent at y 0, so only the
        // first line sits beside the indent.
        if (lines == null)
            wrap(wrapWidth, indent, 0, 0);
        super.validate();
    }

    public int[] getMinSize()
    {
        return new int[] { wrapWidth, getLayoutHeight() };
    }

    /** One line takes its own width; more take the whole wrap width. */
    public int getLayoutWidth()
    {
        if (lines == null || lines.size() == 0)
            return 0;

        if (lines.size() > 1)
            return wrapWidth;
        return getFont().stringWidth((String) lines.elementAt(0));
    }

    public int getLayoutHeight()
    {
        return lines == null ? 0 : lines.size() * lineHeight();
    }

    public void paint(Graphics g)
    {
        Font f = getFont();
        int lh = lineHeight();
        g.setFont(f);
        g.setColor(focused ? 0x3366CC : color);

        // Expects lines to exist, so the block must have been wrapped or validated first.
        for (int i = 0; i < lines.size(); i++)
        {
            String line = (String) lines.elementAt(i);
            int left = i < fittingLines ? indent : 0;
            int w = f.stringWidth(line);

            // Centering works in the room after the indent: wrap width 100, indent 20 and text
            // width 40 give left 20 + 20 = 40. Right alignment ignores the indent.
            if (align == 1)
                left += (wrapWidth - left - w) / 2;
            else if (align == 2)
                left = wrapWidth - w;
            g.drawString(line, left, i * lh, Graphics.TOP | Graphics.LEFT);

            if (link != null)
                g.drawLine(left, i * lh + f.getBaselinePosition() + 1, left + w, i * lh + f.getBaselinePosition() + 1);
        }
    }
}
