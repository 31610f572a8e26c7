/*
 * Holds the state of one form control (type, name, value, shown text, checked flag), together with
 * the text and flag it started with so reset can restore them. It measures itself from the font by
 * type and paints itself by type. A key release either sends the attached command to the handler
 * or gives up the focus. Setting the text marks the widget invalid so that it is measured and laid
 * out again.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A control of a markup form. FIRE runs its command through the command handler (the form);
 * the other keys give up the focus so that the panel or menu around moves it.
 */
public class InputItem extends Widget
{
    /** 1 text, 2 radio, 3 checkbox, 4 option, 6 submit, 7 reset, 8 select, 9 hidden. */
    public byte type;
    /**
     * Public so the form can read and change it; paint draws the mark from it, and reset puts back
     * the value given at construction.
     */
    public boolean checked;

    private String name;
    private String value;
    private String text;
    /**
     * Kept from construction only, so that reset can return to them.
     */
    private String initialText;
    private boolean initialChecked;
    private ActionCommand command;
    private CommandHandler2 handler;

    /**
     * value is what is sent for a control other than a text field; text is the shown text: the
     * content of a text field or select, the label of a button, radio, checkbox or option.
     */
    public InputItem(byte type, String name, String value, String text, boolean checked)
    {
        this.type = type;
        this.name = name;
        this.value = value;
        this.text = text;
        this.checked = checked;
        initialText = text;
        initialChecked = checked;
    }

    public void setCommand(ActionCommand command)
    {
        this.command = command;
    }

    public void setCommandHandler(CommandHandler2 handler)
    {
        this.handler = handler;
    }

    public String getName()
    {
        return name;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
        // Clearing valid makes the widget be measured again, because its width depends on the
        // text.
        valid = false;
    }

    /** What the form sends: the typed text of a text field, else the value. */
    public String getValue()
    {
        // A text field (1) sends what the user typed; a checkbox, for example, sends its fixed
        // value whatever its label says.
        return type == 1 ? text : value;
    }

    /** Back to the text and state the control was made with. */
    public void reset()
    {
        setText(initialText);
        checked = initialChecked;
        repaint();
    }

    public boolean isFocusable()
    {
        // Hidden controls (9) take no focus and, through getMinSize, no room.
        return type != 9;
    }

    public void keyReleased(int keyCode)
    {
        if (HttpPage.getGameAction(keyCode) == Canvas.FIRE)
        {
            // Without a handler, FIRE does nothing and the control keeps the focus.
            if (handler != null)
                handler.onCommand(command, this);
        }
        else
        {
            setFocused(false);
        }
    }

    /** Its natural size is also its preferred one unless another was set. */
    public int[] getPreferredSize()
    {
        int[] size = super.getPreferredSize();
        // When no size was set, the parent class gives null and the minimum size is used in its
        // place.
        return size != null ? size : getMinSize();
    }

    public int[] getMinSize()
    {
        if (type == 9)
            return new int[] { 0, 0 };
        int fh = font.getHeight();
        int tw = font.stringWidth(text == null ? "" : text);

        switch (type)
        {
            case 1:
                // A text field is at least eight widths of 'M' wide, plus 6 for the frame and
                // margin. With a 7-pixel 'M' and short text it is 62 wide.
                return new int[] { Math.max(tw, font.charWidth('M') * 8) + 6, fh + 4 };
            case 6:
            case 7:
                // Buttons leave 5 pixels on each side of the text and 3 above and below it.
                return new int[] { tw + 10, fh + 6 };
            case 8:
                // A select leaves a font height of extra room for the drop-down arrow, plus 8.
                return new int[] { tw + fh + 8, fh + 4 };
            default:
                // Radio, checkbox and option: a box about one font height wide before the label,
                // so fh + 4 plus the text width.
                return new int[] { fh + 4 + tw, fh + 4 };
        }
    }

    public void paint(Graphics g)
    {
        if (type == 9)
            return;
        int fh = font.getHeight();
        int frame = focused ? 0x3366CC : 0x808080;
        String s = text == null ? "" : text;
        g.setFont(font);

        if (type == 2 || type == 3 || type == 4)
        {
            // The box is 4 pixels smaller than the font height and centred vertically in the
            // item's height.
            int box = fh - 4;
            int top = (height - box) / 2;
            g.setColor(0xFFFFFF);
            g.fillRect(2, top, box, box);
            g.setColor(frame);

            if (type == 2)
                g.drawArc(2, top, box, box, 0, 360);
            else
                g.drawRect(2, top, box, box);
            g.setColor(0);

            // The mark is inset 3 pixels from the box's left and top and is box - 5 wide. With fh
            // 16, the box is 12 and the mark is 7 at (5, top + 3).
            if (checked && type == 2)
                g.fillArc(5, top + 3, box - 5, box - 5, 0, 360);
            else if (checked)
                g.fillRect(5, top + 3, box - 5, box - 5);
            g.drawString(s, fh + 4, (height - fh) / 2, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // Text fields and selects get a white fill and buttons a grey one; width - 1 and height -
        // 1 keep the frame inside the item's bounds.
        g.setColor(type == 1 || type == 8 ? 0xFFFFFF : 0xDDDDDD);
        g.fillRect(0, 0, width - 1, height - 1);
        g.setColor(frame);
        g.drawRect(0, 0, width - 1, height - 1);
        g.setColor(0);

        if (type == 8)
        {
            // The drop-down arrow at the right end.
            int ax = width - fh;
            // The arrow starts fh from the right edge, is fh / 2 high and is centred vertically.
            // With fh 16 and height 20, it spans x from width - 16 to width - 2 and y from 6 to
            // 14.
            int ay = (height - fh / 2) / 2;
            g.fillTriangle(ax, ay, ax + fh / 2, ay + fh / 2, ax + fh - 2, ay);
        }

        // Button labels are centred; all other text starts 3 pixels inside the frame.
        if (type == 6 || type == 7)
            g.drawString(s, width / 2, (height - fh) / 2, Graphics.TOP | Graphics.HCENTER);
        else
            g.drawString(s, 3, (height - fh) / 2, Graphics.TOP | Graphics.LEFT);
    }
}
