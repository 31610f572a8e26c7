/*
 * Paints a focusable list row made of an optional icon and a one-line label, and fills the whole
 * row with the highlight colour while it is focused.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A selectable row: an icon and a label.
 */
public final class IconTextItem extends BaseItem
{
    private Image icon;
    private String label;
    private Font font = EncodingUtil.getDefaultFont();

    public IconTextItem(int anchorX, int anchor, int paddingLeft, int paddingRight, int paddingTop,
        int paddingBottom, Screen screen, Screen panel, Image icon, Object a, Object b, String label)
    {
        super(anchorX, anchor, paddingLeft, paddingRight, paddingTop, paddingBottom, screen);
        this.icon = icon;
        this.label = label;
        focusable = true;
        // The row is as tall as the taller of the font line and the icon; with no icon only the
        // font counts. A 16-pixel font and a 24-pixel icon give 24.
        height = Math.max(font.getHeight(), icon == null ? 0 : icon.getHeight());
    }

    public void paint(Graphics2 g)
    {
        if (focused)
        {
            g.setColor(0x336699);
            g.fillRect(x, top, width, getHeight());
        }
        int textX = left;
        if (icon != null)
        {
            g.drawImage(icon, left, top + getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
            // The label starts 4 pixels after the icon's right edge; with no icon it starts at
            // left.
            textX += icon.getWidth() + 4;
        }
        g.setFont(font);
        // White text on the highlight and black text otherwise, so the label stays readable in
        // both states.
        g.setColor(focused ? 0xffffff : 0);
        g.drawString(label, textX, top + paddingTop, Graphics.TOP | Graphics.LEFT);
    }
}
