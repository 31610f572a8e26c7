/*
 * Shows a focusable list item that draws a title row and then one checkbox row per name,
 * highlighting the selected row. Keys move the selection or toggle its mark, and each handled key
 * adjusts a vertical scroll offset so the selection stays inside the view height. The listener
 * hears the new index, and a repaint follows. The checked array is public and is kept parallel to
 * the names by setItems.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A check list of names under a title; FIRE toggles the selected name.
 */
public final class ContactListView extends BaseItem
{
    /**
     * Index i holds the mark of names[i]; setItems replaces the array, so marks must be set after
     * the names.
     */
    public boolean[] checked = new boolean[0];
    public int selectedIndex;

    private String[] names = new String[0];
    private String title;
    private int viewHeight;
    /**
     * Zero or negative pixel shift applied to every item row but not to the title.
     */
    private int scroll;
    private ListListener listener;
    private Font font = EncodingUtil.getDefaultFont();

    public ContactListView(Display display, int viewHeight, int rows, ListListener listener, int mode, Screen panel)
    {
        super(0, Graphics.TOP | Graphics.LEFT, 2, 2, 0, 0, panel);
        this.viewHeight = viewHeight;
        this.listener = listener;
        // The item height follows the view height, here and in setViewHeight.
        focusable = true;
        height = viewHeight;
    }

    public void setTitle(String title, Screen panel)
    {
        this.title = title;
    }

    public void setItems(String[] names)
    {
        this.names = names;
        // All marks are cleared and the selection goes back to the first name whenever the list is
        // replaced.
        checked = new boolean[names.length];
        selectedIndex = 0;
    }

    public void setChecked(int i, boolean on)
    {
        checked[i] = on;
    }

    public int getCheckedCount()
    {
        int n = 0;
        for (int i = 0; i < checked.length; i++)
            if (checked[i])
                n++;
        return n;
    }

    public int getCount()
    {
        return names.length;
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    public String[] getItemNames()
    {
        return names;
    }

    public void setViewHeight(int h)
    {
        viewHeight = h;
        height = h;
    }

    public void setScroll(int s)
    {
        scroll = s;
    }

    public void redraw()
    {
        MainController.repaint();
    }

    public boolean handleKey(int keyCode, int gameAction)
    {
        // Movement stops at both ends; other keys, or FIRE on an empty list, return false so the
        // caller can handle them.
        if (gameAction == Canvas.UP && selectedIndex > 0)
            selectedIndex--;
        else if (gameAction == Canvas.DOWN && selectedIndex < names.length - 1)
            selectedIndex++;
        else if (gameAction == Canvas.FIRE && names.length > 0)
            checked[selectedIndex] = !checked[selectedIndex];
        else
            return false;
        // Row i is drawn at (i + 1) rows below the top because the title takes the first row,
        // hence the + 2 for the title and the row itself. With a font height of 14 (row 16), view
        // height 100 and selection 5: 7 * 16 = 112 > 100, so scroll becomes -12.
        int row = font.getHeight() + 2;
        if ((selectedIndex + 2) * row + scroll > viewHeight)
            scroll = viewHeight - (selectedIndex + 2) * row;
        else if (selectedIndex * row + scroll < 0)
            scroll = -selectedIndex * row;
        // The listener is told even when FIRE only toggled a mark and the index stayed the same.
        listener.onIndexChanged(selectedIndex);
        redraw();
        return true;
    }

    public void paint(Graphics2 g)
    {
        int row = font.getHeight() + 2;
        g.setFont(font);
        g.setColor(0);
        if (title != null)
            g.drawString(title, left, top, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < names.length; i++)
        {
            // Rows are drawn for every name, including those scrolled outside the view.
            int y = top + (i + 1) * row + scroll;
            if (i == selectedIndex)
            {
                g.setColor(0x336699);
                g.fillRect(x, y, width, row);
            }
            // The selected row draws its box and text in white over the highlight, the others in
            // black.
            g.setColor(i == selectedIndex ? 0xffffff : 0);
            // For a 16-pixel row the box is 10 pixels square at y + 2, and a checked mark fills 7
            // pixels at y + 4.
            g.drawRect(left, y + 2, row - 6, row - 6);
            if (checked[i])
                g.fillRect(left + 2, y + 4, row - 9, row - 9);
            g.drawString(names[i], left + row, y + 1, Graphics.TOP | Graphics.LEFT);
        }
    }
}
