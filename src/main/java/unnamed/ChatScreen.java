/*
 * One lazily created screen serves both the roster and a chat, switched by current. When current
 * is null it shows the roster panel with its menu and digit search; otherwise it shows the chat's
 * title strip and the last lines of its history. startChat enters a chat and marks it read through
 * ChatManager, and onBack returns to the roster. The text editor's result comes back through
 * onTextEntered in either mode. The static matches filter, set by search, decides which contacts
 * the roster panel lists.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * The roster screen of the session: the roster panel, or the chat with the current contact.
 * In a chat the title bar switches between the open chats (LEFT, RIGHT), the conversation
 * shows its last lines, FIRE or the left soft key writes a message, the right one goes back to
 * the roster.
 */
public final class ChatScreen extends Screen implements Focusable, SearchListener
{
    /** The keypad digit of each letter a to z. */
    private static final String KEYS = "22233344455566677778889999";

    private static ChatScreen instance;
    /**
     * Lowercase digits typed so far; static so matches works without the instance. An empty query
     * matches every name.
     */
    private static String query = "";

    RosterPanel panel;
    /** The chat shown: a contact's RosterItem or a group chat's Contact2; null on the roster. */
    private Object current;
    private ContactSummary summary;
    private CaretMonitor caret;
    private FieldManager searchField = new FieldManager(this);
    private Font font = EncodingUtil.getDefaultFont();

    public static ChatScreen getInstance()
    {
        if (instance == null)
        {
            instance = new ChatScreen();
            // The panel is built after the instance is assigned because it takes the instance as
            // its screen.
            instance.panel = new RosterPanel(getWidth(), instance.getVisibleHeight(), 0, 0, null, instance);
            instance.panel.focusable = true;
            instance.summary = new ContactSummary(instance, getWidth(), instance.font.getHeight() + 4);
            // Roster mode is set up before the first reloadItems fills the panel.
            instance.showRoster();
            instance.panel.reloadItems();
        }
        return instance;
    }

    /**
     * The roster or a contact's presence changed: its row and the group headers are laid out
     * again, the list rebuilt, and a selected contact's status scrolls anew.
     */
    static void rosterChanged(ContactEntry2 contact)
    {
        if (instance == null)
            return;
        // Only a contact with a roster item gets its row refreshed; a null contact just rebuilds
        // the list.
        if (contact != null && contact.rosterItem != null)
            instance.panel.refreshContact(contact.rosterItem);
        if (contact != null && contact == instance.panel.getSelectedItem())
            instance.panel.needsRelayout = true;
        instance.panel.refreshItems();
        MainController.repaint();
    }

    Object getCurrent()
    {
        return current;
    }

    private String getChatName()
    {
        // current must not be null here; anything that is not a RosterItem is taken for a
        // Contact2.
        return current instanceof RosterItem ? ((RosterItem) current).getDisplayName() : ((Contact2) current).name;
    }

    /** The address the conversation is kept under. */
    private String getChatJid()
    {
        return current instanceof RosterItem ? ((RosterItem) current).getJid()
            : MainController.roomAddress(((Contact2) current).jid);
    }

    void showRoster()
    {
        current = null;
        // beginUpdate and endUpdate bracket the layer, title, menu and label changes as one
        // update.
        beginUpdate();
        addLayer(panel);
        title = AppState.getSession().user;
        // Each menu id reuses its text id: 100 sends a file, 101 sets the avatar, 102 downloads,
        // 19 writes.
        showMenu(new FieldManager[] {new FieldManager(100, AppState.getText((short) 100), null, true, false),
            new FieldManager(101, AppState.getText((short) 101), null, true, false),
            new FieldManager(102, AppState.getText((short) 102), null, true, false),
            new FieldManager(19, AppState.getText((short) 19), null, true, false)});
        setLeftLabel(AppState.getText((short) 10));
        setRightLabel(AppState.getText((short) 9));
        endUpdate();
    }

    public void onBack()
    {
        if (current != null)
        {
            // the chat was read: its row no longer shows the last message
            if (current instanceof RosterItem)
                panel.refreshContact((RosterItem) current);
            showRoster();
            panel.refreshItems();
        } else
            AppState.runCommand(41, null);
    }

    /**
     * The roster's menu: 19 writes a message to the selected contact, 100 sends a file to the selected contact, 101 makes a file the own
     * avatar, each picked from the files of the phone's roots (ids 110, 111) and queued as a
     * transaction; 102 asks for the address of a file to download.
     */
    public void onMenuAction(FieldManager item)
    {
        Object selected = panel.getSelectedItem();
        // Writing needs a selected contact; a missing roster item is made from the entry before
        // the page is pointed at it.
        if (item.id == 19 && selected instanceof ContactEntry2)
        {
            ContactEntry2 contact = (ContactEntry2) selected;
            if (contact.rosterItem == null)
                contact.rosterItem = new RosterItem(contact);
            HttpPage page = controller.getPage();
            HttpPage.rosterState = 2;
            page.setPendingTarget(contact.rosterItem);
            page.reset();
            page.onTargetSelected();
        } else if (item.id == 101 || item.id == 100 && selected instanceof ContactEntry2)
        {
            // The submenu entries carry id + 10, so 100 becomes 110 and 101 becomes 111, and the
            // pick lands in the next branch.
            FieldManager[] files = listFiles(item.id + 10);
            if (files.length > 0)
                showSubMenu(files, item);
        } else if (item.id == 110 || item.id == 111)
            TransactionManager.getInstance().addTransaction(new String[] {"file:///" + item.label,
                item.id == 110 ? ((ContactEntry2) selected).jid : AppState.getOwnJid()}, 0, item.id == 110 ? 3 : 4);
        else if (item.id == 102)
            MainController.getInstance().showTextInput(this, this, item.label,
                "http://services." + AppState.getDomain() + "/files/", 256, TextField.URL, false, null, null, false);
        else
            super.onMenuAction(item);
    }

    /**
     * The files at the top of each root of the phone's file system, as menu entries "root/name".
     */
    private static FieldManager[] listFiles(int id)
    {
        Vector entries = new Vector();
        try
        {
            Enumeration roots = FileSystemRegistry.listRoots();
            while (roots.hasMoreElements())
            {
                String root = (String) roots.nextElement();
                FileConnection dir = (FileConnection) Connector.open("file:///" + root, Connector.READ);
                Enumeration names = dir.list();
                while (names.hasMoreElements())
                {
                    String name = (String) names.nextElement();
                    // Names ending in '/' are directories and are skipped; only the top level of
                    // each root is listed.
                    if (!name.endsWith("/"))
                        entries.addElement(new FieldManager(id, root + name, null, true, false));
                }
                dir.close();
            }
        }
        catch (Exception e)
        {
            // An error stops the listing, but the files found before it are still returned.
            HttpPage.handleError(e, "ChatScreen.listFiles()");
        }
        FieldManager[] files = new FieldManager[entries.size()];
        entries.copyInto(files);
        return files;
    }

    public void openOwnProfile()
    {
        MainController.show(new ProfileScreen());
    }

    public void setCurrentContact(RosterItem item)
    {
        current = item;
    }

    public void prepareChat()
    {
        beginUpdate();
        setLeftLabel(AppState.getText((short) 18));
        setRightLabel(AppState.getText((short) 6));
        endUpdate();
    }

    public void startChat(RosterItem item)
    {
        startChat((Object) item);
    }

    /**
     * Shows the chat with the contact or the group chat; its messages count as read.
     */
    void startChat(Object chat)
    {
        // The labels are set only when coming from the roster; switching between chats keeps them.
        if (current == null)
            prepareChat();
        current = chat;
        title = getChatName();
        // The empty, non-null text marks the chat read and also adds it to the open chats, so LEFT
        // and RIGHT can reach it.
        ChatManager.addMessage(chat, "", false);
        MainController.updateSlots();
        MainController.show(this);
    }

    /**
     * The roster narrows to the contacts whose names start with the text: each typed digit stands
     * for itself or for the letters on its key. Blank text shows them all.
     */
    public void search(String text)
    {
        query = text;
        // Only on the roster with blank text does the title go back to the user name.
        if (current == null && text.length() == 0)
            title = AppState.getSession().user;
        panel.refreshItems();
        MainController.repaint();
    }

    static boolean matches(String name)
    {
        // A query longer than the name can never match.
        if (query.length() > name.length())
            return false;
        for (int i = 0; i < query.length(); i++)
        {
            char c = Character.toLowerCase(name.charAt(i));
            // A position matches if the lowercased character equals the typed one or its letter's
            // key digit does: query 52 matches Jan, since j and a sit on keys 5 and 2. Characters
            // that are not letters only match themselves.
            if (c != query.charAt(i) && (c < 'a' || c > 'z' || KEYS.charAt(c - 'a') != query.charAt(i)))
                return false;
        }
        return true;
    }

    /**
     * On the roster the digit keys type into the search field, shown in the title bar.
     */
    public void keyPressed(int keyCode)
    {
        if (current == null)
        {
            if (keyCode >= '0' && keyCode <= '9')
            {
                // The title shows the search field's text as it is typed.
                searchField.type((char) keyCode);
                title = searchField.getText();
            } else
                super.keyPressed(keyCode);
            return;
        }
        // Soft keys are not mapped to game actions, so neither one counts as FIRE or an arrow.
        int action = keyCode == RIGHT_SOFT_KEY || keyCode == LEFT_SOFT_KEY ? 0
            : MainController.getCanvas().getGameAction(keyCode);
        Vector chats = ChatManager.getRosterItems();
        int i = chats.indexOf(current);
        if (keyCode == LEFT_SOFT_KEY || action == Canvas.FIRE)
            write();
        else if ((action == Canvas.LEFT || action == Canvas.RIGHT) && chats.size() > 1)
        {
            // Adding size - 1 steps back modulo size: with 3 chats at index 0, LEFT gives 2 and
            // RIGHT gives 1. A current chat missing from the list has index -1, so RIGHT lands on
            // 0.
            startChat(chats.elementAt((i + (action == Canvas.LEFT ? chats.size() - 1 : 1)) % chats.size()));
        } else
            super.keyPressed(keyCode);
    }

    /**
     * Opens the editor for a message to the current contact; a caret monitor sends the typing
     * events while it is open.
     */
    private void write()
    {
        TextInputScreen editor = new TextInputScreen(getChatName(), "", 500, TextField.ANY, this);
        // Cleared so that onTextEntered does not reset the monitor of an earlier editor; group
        // chats get none.
        caret = null;
        if (current instanceof RosterItem)
        {
            caret = new CaretMonitor();
            caret.start();
            caret.setTextBox(editor);
            caret.setRosterItem((RosterItem) current);
        }
        MainController.getDisplay().setCurrent(editor);
    }

    /**
     * The editor closed: on the roster it gave the address of a download, which is queued; in
     * a chat the typing events stop, and the text, if any, is sent.
     */
    public void onTextEntered(String text)
    {
        if (current == null)
        {
            // Null means the editor was cancelled, and nothing is queued.
            if (text != null)
                TransactionManager.getInstance().addTransaction(new Download(0, text), 0, 1);
            return;
        }
        // The typing events stop whether the text was sent or cancelled.
        if (caret != null)
            caret.reset(false);
        // Blank or whitespace-only text is not sent.
        if (text != null && text.trim().length() > 0)
        {
            if (current instanceof RosterItem)
            {
                // A contact message is stored under the chat address before it is sent; group
                // messages get no history entry here.
                AppState.addHistory(1, new MainController(0, getChatJid(), getChatName(), null, false), text);
                MainController.sendMessage(((RosterItem) current).getFullJid(), text);
            } else
                MainController.sendGroupMessage(((Contact2) current).jid, text);
        }
        MainController.repaint();
    }

    public void onBlink()
    {
        MainController.repaint();
    }

    public void paint(Graphics2 g)
    {
        super.paint(g);
        if (current == null)
            return;
        Vector chats = ChatManager.getRosterItems();
        int top = getTopOffset();
        // The chat strip is drawn only when the current chat is among the open chats; otherwise
        // the history starts at the top offset.
        if (chats.indexOf(current) >= 0)
        {
            summary.show(g, chats, chats.indexOf(current), 0, top, summary.getHeight());
            top += summary.getHeight() + 2;
        }
        Vector history = AppState.getHistory(getChatJid());
        Vector lines = new Vector();
        for (int i = 0; i < history.size(); i++)
        {
            // Wrapped to the screen width less 4 pixels, which leaves 2 on each side of the x
            // offset of 2.
            String[] wrapped = MainController.wrapText((String) history.elementAt(i), font, getWidth() - 4, getWidth() - 4, true);
            for (int j = 0; j < wrapped.length; j++)
                lines.addElement(wrapped[j]);
        }
        int rows = (getHeight() - getBottomOffset() - top) / font.getHeight();
        g.setClip(0, top, getWidth(), getHeight() - getBottomOffset() - top);
        g.setFont(font);
        g.setColor(0);
        for (int i = Math.max(0, lines.size() - rows); i < lines.size(); i++)
        {
            g.drawString((String) lines.elementAt(i), 2, top, Graphics.TOP | Graphics.LEFT);
            top += font.getHeight();
        }
        // The clip goes back to the full screen for whatever paints next.
        g.setClip(0, 0, getWidth(), getHeight());
    }
}
