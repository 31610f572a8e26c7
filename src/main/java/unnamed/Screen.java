/*
 * Keeps its items in a Vector laid out top to bottom from the title bar plus a scroll offset, with
 * one focused index. A key press passes through fixed stages: an open dialog closes and reports
 * it, an open menu takes it, the soft keys open the menu or go back, the focused item may consume
 * it, and only after that do UP, DOWN and FIRE move the focus or call onFire. reload clears the
 * screen, has buildScreen fill it again and lays it out; subclasses override the empty hooks. The
 * screen size is static and shared by every screen.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A full-canvas screen: a title bar, items laid out one below the other between it and the
 * soft-key bar, the two soft-key labels and an optional menu. The left soft key opens the menu
 * (or calls applySelection when there is none), the right one calls onBack, UP and DOWN move
 * the focus, FIRE on an item that does not use it calls onFire. A screen made with the
 * dialog constructor shows a BoxItem and reports the closing key to its listener.
 */
public class Screen
{
    public static final int LEFT_SOFT_KEY = -6;
    public static final int RIGHT_SOFT_KEY = -7;

    /**
     * Shared by all screens; setSize changes it for every one, and these defaults apply until
     * then.
     */
    private static int screenWidth = 176;
    private static int screenHeight = 208;

    public String title;
    public Display display;
    /**
     * -1 when no item is focused; selectedRow follows it.
     */
    public int focusIndex = -1;
    public int selectedRow = -1;
    /**
     * Computed once, at construction, from the screen size in force then.
     */
    public int viewHeight;
    public Screen panel;
    public int state = -1;
    public MainController controller;
    public FieldManager command;
    public String commandLabel;
    public boolean ready;

    protected Vector items = new Vector();
    private String leftLabel;
    private String rightLabel;
    /**
     * menu is the soft-key menu. openMenu is the list on screen, with menuIndex as its highlighted
     * row, and parentMenu is where the right soft key returns.
     */
    private FieldManager[] menu;
    private FieldManager[] openMenu;
    private FieldManager[] parentMenu;
    private int menuIndex;
    /**
     * Added to the top of every item in layoutItems; moveFocus changes it to keep the focused item
     * inside the content area.
     */
    private int scroll;
    /**
     * 0 for an ordinary screen. The dialog constructor sets the kind, and keyPressed then treats
     * every key as closing the dialog.
     */
    private int dialogKind;
    private Object listener;
    private Font font = Font.getDefaultFont();

    public Screen()
    {
        panel = this;
        display = MainController.getDisplay();
        controller = MainController.getInstance();
        viewHeight = getVisibleHeight();
    }

    /**
     * A dialog of the given kind showing the text under the title in a BoxItem.
     */
    Screen(int kind, String title, String text, Object listener)
    {
        this();
        dialogKind = kind;
        this.listener = listener;
        this.title = title;
        // The box is 8 pixels narrower than the screen and as tall as the content area; kind 1 is
        // passed on as one of its flags.
        addLayer(new BoxItem(false, 2, 2, this, screenWidth - 8, viewHeight, null, text, null,
            false, false, null, kind == 1, title));
        // Kind 7 gets two soft labels, and its left key confirms; other kinds get only a right
        // label, though any key closes them.
        if (kind == 7)
        {
            setLeftLabel(AppState.getText((short) 1));
            setRightLabel(AppState.getText((short) 2));
        } else
        {
            setRightLabel(AppState.getText((short) 1));
        }
    }

    public static int getWidth()
    {
        return screenWidth;
    }

    public static int getHeight()
    {
        return screenHeight;
    }

    public static void setSize(int w, int h)
    {
        screenWidth = w;
        screenHeight = h;
    }

    public static int getCenterWidth()
    {
        return getScrollBarWidth();
    }

    public static int getScrollBarWidth()
    {
        return 4;
    }

    public int getTitleHeight()
    {
        return font.getHeight() + 4;
    }

    public int getTopOffset()
    {
        return getTitleHeight();
    }

    public int getTopInset()
    {
        return getTitleHeight();
    }

    public int getBottomOffset()
    {
        return font.getHeight() + 4;
    }

    public int getVisibleHeight()
    {
        // The screen height less both bars, each one font height plus 4: with a 14-pixel font, 208
        // - 18 - 18 = 172.
        return screenHeight - getTopOffset() - getBottomOffset();
    }

    public int getScrollHeight()
    {
        return getVisibleHeight();
    }

    /**
     * The width of the scroll bar when the content is taller than the screen, else 0.
     */
    public int getScrollBase()
    {
        // Compares the total height of the items, not the scrolled position, with the height of
        // the content area.
        return contentBottom() > getVisibleHeight() ? getScrollBarWidth() : 0;
    }

    public int getPendingCount()
    {
        return MainController.getPendingCount();
    }

    public void setLeftLabel(String label)
    {
        leftLabel = label;
    }

    public void setRightLabel(String label)
    {
        rightLabel = label;
    }

    public void addLayer(BaseItem item)
    {
        items.addElement(item);
        // The first focusable item added takes the focus, and later ones do not move it; the items
        // are laid out again after every add.
        if (focusIndex < 0 && item.isFocusable())
        {
            focusIndex = items.size() - 1;
            selectedRow = focusIndex;
            item.focused = true;
        }
        layoutItems();
    }

    /**
     * The alert's text becomes the heading of the screen, shown in its title bar.
     */
    public void showAlert(Alert alert)
    {
        title = alert.getString();
    }

    public void showAlert(String title, String text)
    {
        controller.showDialog(3, null, title, text, null);
    }

    /**
     * The screen's menu, opened by the left soft key; a menu made by FieldManager.createMenu
     * (it has a title) opens at once.
     */
    public void showMenu(FieldManager[] entries)
    {
        // A titled first entry marks a menu built to open at once; an empty array or an untitled
        // menu is only stored.
        if (entries.length > 0 && entries[0].title != null)
            showSubMenu(entries, null);
        else
            menu = entries;
    }

    /**
     * Opens the entries; with a parent entry they are its submenu, and the right soft key goes
     * back to the menu that holds the parent.
     */
    public void showSubMenu(FieldManager[] entries, FieldManager parent)
    {
        if (parent == null)
            parentMenu = null;
        openMenu = entries;
        // Each list that opens starts at its first row.
        menuIndex = 0;
    }

    public void showMenuWith(FieldManager[] entries, FieldManager parent, Object data)
    {
        showSubMenu(entries, parent);
    }

    /**
     * Builds the screen again from buildScreen, which also gives it its menu.
     */
    public void reload()
    {
        // The menu is dropped first because buildScreen sets it again. The items and the focus are
        // cleared, rebuilt, laid out and repainted, and then the screen is shown.
        menu = null;
        beginUpdate();
        buildScreen();
        endUpdate();
        MainController.show(this);
    }

    public void beginUpdate()
    {
        items.removeAllElements();
        focusIndex = -1;
        selectedRow = -1;
    }

    public void endUpdate()
    {
        layoutItems();
        MainController.repaint();
    }

    public void buildScreen()
    {
    }

    public void applySelection()
    {
    }

    public void onBack()
    {
        controller.goBack();
    }

    public void onFire()
    {
    }

    /**
     * A menu entry was chosen; by default it runs the program command of the entry's id.
     */
    public void onMenuAction(FieldManager item)
    {
        controller.runCommand(item.id, null);
    }

    public void onConfirm(int choice)
    {
    }

    public void onDialogClosed(int keyCode)
    {
    }

    public void onPause()
    {
    }

    public void onResume()
    {
    }

    public void onBlink()
    {
    }

    public void refresh()
    {
        layoutItems();
    }

    public void setActive(boolean active)
    {
        if (active)
            onResume();
        else
            onPause();
    }

    protected int getItemCount()
    {
        return items.size();
    }

    protected int getFocusedIndex()
    {
        return focusIndex;
    }

    public BaseItem getItem(int i)
    {
        return (BaseItem) items.elementAt(i);
    }

    /**
     * Places the items one below the other from the top of the content area.
     */
    public void layoutItems()
    {
        // Starts at the top of the content area moved by scroll, which is negative after scrolling
        // down, and stacks the items by their heights.
        int y = getTopOffset() + scroll;
        for (int i = 0; i < items.size(); i++)
        {
            BaseItem item = getItem(i);
            item.setTop(y);
            y += item.getHeight();
        }
    }

    private int contentBottom()
    {
        int h = 0;
        for (int i = 0; i < items.size(); i++)
            h += getItem(i).getHeight();
        return h;
    }

    public void paint(Graphics2 g)
    {
        // The whole screen is cleared to white before the items are drawn.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < items.size(); i++)
        {
            // The clip is reset to the content area before each item, so every item is held
            // between the bars whatever clip the previous one left.
            g.setClip(0, getTopOffset(), screenWidth, getVisibleHeight());
            getItem(i).paint(g);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        g.setColor(0x336699);
        // The bars are filled after the items and cover anything drawn under them; the open menu
        // is painted last, above everything else.
        g.fillRect(0, 0, screenWidth, getTitleHeight());
        g.fillRect(0, screenHeight - getBottomOffset(), screenWidth, getBottomOffset());
        g.setColor(0xffffff);
        if (title != null)
            g.drawString(title, screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
        int y = screenHeight - getBottomOffset() + 2;
        if (leftLabel != null)
            g.drawString(leftLabel, 2, y, Graphics.TOP | Graphics.LEFT);
        if (rightLabel != null)
            g.drawString(rightLabel, screenWidth - 2, y, Graphics.TOP | Graphics.RIGHT);
        if (openMenu != null)
            paintMenu(g);
    }

    private void paintMenu(Graphics2 g)
    {
        // Rows are the font height plus 2, and the box, three quarters of the screen wide, sits
        // just above the soft-key bar. With a 14-pixel font, 3 entries and the 208-pixel default,
        // rows are 16 high, the box is 48 high and its top is at 208 - 18 - 48 - 1 = 141.
        int rowHeight = font.getHeight() + 2;
        int h = openMenu.length * rowHeight;
        int top = screenHeight - getBottomOffset() - h - 1;
        g.setColor(0xffffff);
        g.fillRect(0, top, screenWidth * 3 / 4, h);
        g.setColor(0);
        g.drawRect(0, top, screenWidth * 3 / 4, h);
        for (int i = 0; i < openMenu.length; i++)
        {
            FieldManager item = openMenu[i];
            int y = top + i * rowHeight;
            if (i == menuIndex)
            {
                g.setColor(0x336699);
                g.fillRect(1, y + 1, screenWidth * 3 / 4 - 1, rowHeight - 1);
            }
            // The highlighted row is white on the title colour; other rows are black when enabled
            // and grey when not.
            g.setColor(i == menuIndex ? 0xffffff : item.enabled ? 0 : 0xa8a8a8);
            if (item.label != null)
                g.drawString(item.label, 4, y + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    private int gameAction(int keyCode)
    {
        try
        {
            // Canvas.getGameAction throws IllegalArgumentException for a key code the canvas does
            // not know; such keys count as no action (0).
            return MainController.getCanvas().getGameAction(keyCode);
        }
        catch (IllegalArgumentException e)
        {
            return 0;
        }
    }

    public void keyPressed(int keyCode)
    {
        // Soft keys get action 0, so on a device that also maps them to game actions they never
        // act as UP, DOWN or FIRE.
        int action = keyCode == LEFT_SOFT_KEY || keyCode == RIGHT_SOFT_KEY ? 0 : gameAction(keyCode);
        if (dialogKind != 0)
        {
            // The dialog closes before its listener hears of the key, whatever the key was. In
            // kind 7, the left soft key or FIRE confirms with 1 and the right soft key reports the
            // close, while other keys close it without a report; other kinds report every key.
            MainController.closeDialog(this);
            if (listener instanceof Screen)
            {
                if (dialogKind == 7)
                {
                    if (keyCode == LEFT_SOFT_KEY || action == Canvas.FIRE)
                        ((Screen) listener).onConfirm(1);
                    else if (keyCode == RIGHT_SOFT_KEY)
                        ((Screen) listener).onDialogClosed(keyCode);
                } else
                {
                    ((Screen) listener).onDialogClosed(keyCode);
                }
            }
            return;
        }
        // While a menu is open, every key goes to it.
        if (openMenu != null)
        {
            menuKey(keyCode, action);
            return;
        }
        if (keyCode == LEFT_SOFT_KEY)
        {
            if (menu != null)
                showSubMenu(menu, null);
            else
                applySelection();
            return;
        }
        if (keyCode == RIGHT_SOFT_KEY)
        {
            onBack();
            return;
        }
        // A focusIndex outside the items counts as no focused item. The item gets the key first,
        // and only keys it does not handle move the focus or fire.
        BaseItem item = focusIndex >= 0 && focusIndex < items.size() ? getItem(focusIndex) : null;
        if (item != null && item.handleKey(keyCode, action))
            return;
        if (action == Canvas.UP || action == Canvas.DOWN)
            moveFocus(action == Canvas.UP ? -1 : 1);
        else if (action == Canvas.FIRE && item != null)
            onFire();
    }

    private void menuKey(int keyCode, int action)
    {
        if (keyCode == RIGHT_SOFT_KEY)
        {
            // The right soft key returns to parentMenu; when there is none, the menu closes.
            openMenu = parentMenu;
            parentMenu = null;
            menuIndex = 0;
        } else if (action == Canvas.UP)
        {
            // UP and DOWN wrap: with 4 rows, UP from row 0 goes to (0 + 4 - 1) % 4 = 3, and DOWN
            // from row 3 goes to 0.
            menuIndex = (menuIndex + openMenu.length - 1) % openMenu.length;
        } else if (action == Canvas.DOWN)
        {
            menuIndex = (menuIndex + 1) % openMenu.length;
        } else if (action == Canvas.FIRE || keyCode == LEFT_SOFT_KEY)
        {
            FieldManager item = openMenu[menuIndex];
            // Disabled and unlabelled entries ignore selection. A chosen entry closes the menu,
            // keeping its list as parentMenu, before onMenuAction runs, so the action may open
            // another menu.
            if (item.enabled && item.label != null)
            {
                parentMenu = openMenu;
                openMenu = null;
                onMenuAction(item);
            }
        }
    }

    private void moveFocus(int step)
    {
        int i = focusIndex;
        // Steps from the current item until it finds a focusable one; reaching either end first
        // leaves the focus and the scroll as they were.
        while (true)
        {
            i += step;
            if (i < 0 || i >= items.size())
                return;
            if (getItem(i).isFocusable())
                break;
        }
        if (focusIndex >= 0)
            getItem(focusIndex).focused = false;
        focusIndex = i;
        selectedRow = i;
        BaseItem item = getItem(i);
        item.focused = true;
        // The scroll moves just far enough to bring the new item inside the content area. With
        // that area from 20 to 170, an item at 160 with height 20 runs over by 10, so scroll drops
        // by 10, and layoutItems then applies it.
        if (item.top + item.getHeight() > getTopOffset() + getVisibleHeight())
            scroll -= item.top + item.getHeight() - getTopOffset() - getVisibleHeight();
        else if (item.top < getTopOffset())
            scroll += getTopOffset() - item.top;
        layoutItems();
    }
}
