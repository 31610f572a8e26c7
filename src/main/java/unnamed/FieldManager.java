/*
 * Serves several kinds of screen element depending on the constructor: a menu entry, a separator,
 * a screen's command bar or a search field. For a search field, typed keys build up the text and
 * stamp the time of the last input. The first key starts an IdleWatchdog thread and a
 * FieldWatchdog, and they stay running until onIdle clears the watchdog. A timeout empties the
 * query and sends "" to the search listener.
 */
package unnamed;

/**
 * A menu entry (id, label, enabled, opens a submenu), a separator, the command bar of a screen,
 * or a search field whose typed text a watchdog hands to its search listener.
 */
public final class FieldManager
{
    public int id;
    public String label;
    public boolean enabled;
    public boolean submenu;
    /**
     * False by default, so a new entry takes no height until setVisible(true).
     */
    public boolean visible;
    public String title;
    public long lastInputTime;

    private String text = "";
    private String lastQuery = "";
    /**
     * Set only by the search constructor, so onInputTimeout must only run on a search field.
     */
    private SearchListener searchListener;
    private boolean editing;
    private IdleWatchdog watchdog;

    public FieldManager(int id, String label, Object icon, boolean enabled, boolean submenu)
    {
        this.id = id;
        this.label = label;
        this.enabled = enabled;
        this.submenu = submenu;
    }

    /**
     * A search field: its typed text goes to the listener once typing pauses.
     */
    public FieldManager(SearchListener listener)
    {
        searchListener = listener;
    }

    /**
     * A separator line.
     */
    public FieldManager(boolean separator)
    {
        // Id -1 marks the separator; every other field keeps its default.
        id = -1;
    }

    /**
     * The command bar of a screen.
     */
    public FieldManager(int id, Screen panel, String label, Object listener)
    {
        // The command bar is an enabled entry with no submenu.
        this(id, label, null, true, false);
    }

    /**
     * The entries of a menu under a title.
     */
    public static FieldManager[] createMenu(FieldManager[] items, Object listener, Object owner, String title)
    {
        // The title is kept on the first entry only, and an empty array comes back untouched; the
        // same array is returned, not a copy.
        if (items.length > 0)
            items[0].title = title;
        return items;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public int getHeight()
    {
        // Visible rows are the default font height plus 4 pixels.
        return visible ? EncodingUtil.getDefaultFont().getHeight() + 4 : 0;
    }

    public String getText()
    {
        return text;
    }

    /**
     * A key typed into the search field. The first key of a search starts the watchdogs: the
     * text goes to the listener after a pause, not while it is being typed.
     */
    public void type(char c)
    {
        text += c;
        lastQuery = text;
        lastInputTime = System.currentTimeMillis();
        // A running watchdog is reused, so only the first key of a search starts threads and the
        // later keys just refresh the text and the time.
        if (watchdog == null)
        {
            watchdog = new IdleWatchdog(this);
            new Thread(watchdog).start();
            new FieldWatchdog(this).start();
        }
    }

    /** The search thread has ended; the next key starts another. */
    public void onIdle()
    {
        watchdog = null;
    }

    /** Nothing was typed for a while: the search is over and the listener shows everything. */
    public void onInputTimeout()
    {
        text = "";
        lastQuery = "";
        // Sending the empty text tells the listener to drop its filter.
        searchListener.search(text);
    }

    public static String getLastQuery(FieldManager field)
    {
        return field.lastQuery;
    }

    public static void setLastQuery(FieldManager field, String query)
    {
        field.lastQuery = query;
    }

    public static SearchListener getSearchListener(FieldManager field)
    {
        return field.searchListener;
    }

    public static boolean isEditing(FieldManager field)
    {
        return field.editing;
    }
}
