/*
 * Holds the layout state a screen reads and sets for each item, with do-nothing defaults for
 * painting, keys and text that subclasses replace. The layout constructor sizes the item to the
 * screen width and derives left and right at once. setSize and initLayout derive them again after
 * the width changes. The paging constructor leaves every layout field at zero and controller null;
 * run reads only box, mode and period.
 */
package unnamed;

/**
 * Base of the items a screen lays out one below the other. The screen sets x, width and top;
 * updateLayout derives left and right from them. An instance made with the (BoxItem, mode,
 * period) constructor is instead the paging thread of a box: mode 1 scrolls its text up one row
 * every period while paging is active, mode 2 moves to the next entry every period.
 */
public class BaseItem implements Runnable
{
    public int anchorX;
    public int anchor;
    public int paddingLeft;
    public int paddingRight;
    public int paddingTop;
    public int paddingBottom;
    public int x;
    public int y;
    public int top;
    public int left;
    public int right;
    public int width;
    public int height;
    public int itemWidth;
    public int fullWidth;
    public int boxWidth;
    public int contentWidth;
    public int contentHeight;
    public int scrollOffset;
    public int scrollY;
    public int gap;
    public int bottomGap;
    public boolean focused;
    public boolean focusable;
    public Screen screen;
    public MainController controller;

    /**
     * Set only by the paging constructor; run dereferences it, so run is only for instances built
     * that way.
     */
    private BoxItem box;
    private int mode;
    private int period;

    public BaseItem(int anchorX, int anchor, int paddingLeft, int paddingRight, int paddingTop,
        int paddingBottom, Screen screen)
    {
        this.anchorX = anchorX;
        this.anchor = anchor;
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
        this.paddingTop = paddingTop;
        this.paddingBottom = paddingBottom;
        this.screen = screen;
        controller = MainController.getInstance();
        width = Screen.getWidth();
        itemWidth = width;
        updateLayout();
    }

    BaseItem(BoxItem box, int mode, int period)
    {
        this.box = box;
        this.mode = mode;
        this.period = period;
    }

    /**
     * Left and right follow from x, width and the paddings.
     */
    public void updateLayout()
    {
        // Example: x 10, width 100 and paddingLeft 4 give left 14 and right 110.
        left = x + paddingLeft;
        right = x + width;
    }

    /**
     * The box width becomes the item width.
     */
    public void initLayout()
    {
        width = boxWidth;
        updateLayout();
    }

    public void setTop(int y)
    {
        top = y;
        this.y = y;
    }

    public void setSize(int w, int h)
    {
        width = w;
        height = h;
        updateLayout();
    }

    public boolean isFocused()
    {
        return focused;
    }

    public boolean isEditable()
    {
        return true;
    }

    public boolean isFocusable()
    {
        return focusable;
    }

    public int getHeight()
    {
        // The paddings add to the content height: height 20 with paddings 2 and 3 reports 25.
        return height + paddingTop + paddingBottom;
    }

    /**
     * True when the key was used by the item.
     */
    public boolean handleKey(int keyCode, int gameAction)
    {
        return false;
    }

    public void paint(Graphics2 g)
    {
    }

    public void setText(String text)
    {
    }

    public void terminate()
    {
    }

    public void run()
    {
        try
        {
            // Any mode other than 1 runs the entry-cycling loop.
            if (mode == 1)
            {
                while (box.threadActive)
                {
                    Thread.sleep(period);
                    // Checked again after sleeping, so a box stopped during the wait is not
                    // scrolled one more row.
                    if (!box.threadActive)
                        break;
                    // pagingOffset drops by one default-font row per period, moving the text up.
                    box.pagingOffset -= EncodingUtil.getDefaultFont().getHeight();
                    BoxItem.refreshView(box);
                }
            } else
            {
                while (box.running)
                {
                    Thread.sleep(period);
                    // An empty or missing entry list ends the thread before the modulo below could
                    // divide by zero.
                    if (!box.running || box.entries == null || box.entries.size() == 0)
                        break;
                    // Wraps to the first entry: with 3 entries, index 2 moves to 0.
                    int i = (box.selectedIndex + 1) % box.entries.size();
                    box.selectedIndex = i;
                    // The newly selected entry starts unscrolled, with its paging offset and
                    // scroll reset.
                    box.pagingOffset = 0;
                    box.anchorY = -1;
                    BoxItem.selectEntry(box, true, i);
                    BoxItem.resetScroll(box, 0);
                    BoxItem.refreshView(box);
                }
            }
        }
        catch (InterruptedException e)
        {
        }
        catch (OutOfMemoryError e)
        {
            // Running out of memory ends the thread after MainController is told.
            MainController.handleOutOfMemory();
        }
    }
}
