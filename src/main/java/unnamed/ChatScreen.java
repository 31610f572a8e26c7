package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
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
    private static String query = "";

    RosterPanel panel;
    private RosterItem current;
    private ContactSummary summary;
    private CaretMonitor caret;
    private FieldManager searchField = new FieldManager(this);
    private Font font = EncodingUtil.getDefaultFont();

    public static ChatScreen getInstance()
    {
        if (instance == null)
        {
            instance = new ChatScreen();
            instance.panel = new RosterPanel(getWidth(), instance.getVisibleHeight(), 0, 0, null, instance);
            instance.panel.focusable = true;
            instance.summary = new ContactSummary(instance, getWidth(), instance.font.getHeight() + 4);
            instance.showRoster();
            instance.panel.reloadItems();
        }
        return instance;
    }

    /**
     * The roster or a contact's presence changed: its row is laid out again and the list
     * rebuilt.
     */
    static void rosterChanged(ContactEntry2 contact)
    {
        if (instance == null)
            return;
        if (contact != null && contact.rosterItem != null)
            instance.panel.refreshContact(contact.rosterItem);
        instance.panel.refreshItems();
        MainController.repaint();
    }

    RosterItem getCurrent()
    {
        return current;
    }

    private void showRoster()
    {
        current = null;
        beginUpdate();
        addLayer(panel);
        title = AppState.getSession().user;
        setLeftLabel(null);
        setRightLabel(AppState.getText((short) 9));
        endUpdate();
    }

    public void onBack()
    {
        if (current != null)
        {
            showRoster();
            panel.refreshItems();
        } else
            AppState.runCommand(41, null);
    }

    public void openOwnProfile()
    {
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

    /**
     * Shows the chat with the contact; its messages count as read.
     */
    public void startChat(RosterItem item)
    {
        current = item;
        title = item.getDisplayName();
        ChatManager.addMessage(item, "", false);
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
        if (current == null && text.length() == 0)
            title = AppState.getSession().user;
        panel.refreshItems();
        MainController.repaint();
    }

    static boolean matches(String name)
    {
        if (query.length() > name.length())
            return false;
        for (int i = 0; i < query.length(); i++)
        {
            char c = Character.toLowerCase(name.charAt(i));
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
                searchField.type((char) keyCode);
                title = searchField.getText();
            } else
                super.keyPressed(keyCode);
            return;
        }
        int action = keyCode == RIGHT_SOFT_KEY || keyCode == LEFT_SOFT_KEY ? 0
            : MainController.getCanvas().getGameAction(keyCode);
        Vector chats = ChatManager.getRosterItems();
        int i = chats.indexOf(current);
        if (keyCode == LEFT_SOFT_KEY || action == Canvas.FIRE)
            write();
        else if ((action == Canvas.LEFT || action == Canvas.RIGHT) && chats.size() > 1)
        {
            Object next = chats.elementAt((i + (action == Canvas.LEFT ? chats.size() - 1 : 1)) % chats.size());
            if (next instanceof RosterItem)
                startChat((RosterItem) next);
        } else
            super.keyPressed(keyCode);
    }

    /**
     * Opens the editor for a message to the current contact; a caret monitor sends the typing
     * events while it is open.
     */
    private void write()
    {
        TextInputScreen editor = new TextInputScreen(current.getDisplayName(), "", 500, TextField.ANY, this);
        caret = new CaretMonitor();
        caret.start();
        caret.setTextBox(editor);
        caret.setRosterItem(current);
        MainController.getDisplay().setCurrent(editor);
    }

    /**
     * The editor closed: the typing events stop, and the text, if any, is sent.
     */
    public void onTextEntered(String text)
    {
        caret.reset(false);
        if (text != null && text.trim().length() > 0)
        {
            AppState.addHistory(1, new MainController(0, current.getJid(), current.getDisplayName(), null, false), text);
            MainController.sendMessage(current.getFullJid(), text);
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
        if (chats.indexOf(current) >= 0)
        {
            summary.show(g, chats, chats.indexOf(current), 0, top, summary.getHeight());
            top += summary.getHeight() + 2;
        }
        Vector history = AppState.getHistory(current.getJid());
        Vector lines = new Vector();
        for (int i = 0; i < history.size(); i++)
        {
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
            g.drawString((String) lines.elementAt(i), 2, top, 20);
            top += font.getHeight();
        }
        g.setClip(0, 0, getWidth(), getHeight());
    }
}
