/*
 * Runs the application for the MIDlet. Static state holds the display, the canvas, the current
 * screen, a back stack of earlier screens and at most one dialog painted over the screen. Key
 * presses go to the dialog when one is open and to the screen otherwise. Outgoing stanzas (roster
 * sets, room presence, messages, chat states, link and notifiable iqs, BOSH bodies and
 * file-transfer chunks) are built here and sent through one connection created on first use.
 * Incoming iqs reach onIq, which first wakes a waiting chunk sender and otherwise forwards the iq
 * to the one registered callback. Instances other than the singleton serve only as records.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;
import com.nimbuzz.controller.datatypes.RosterItem;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The controller: owns the display, the canvas and the screen stack, paints the current screen
 * with its dialog, routes keys, and builds and sends the stanzas of the session. An instance made
 * with the five-argument constructor is a history or request record instead.
 */
public final class MainController implements RequestCallback
{
    public static int swapKeyA = -1;
    public static int swapKeyB = -1;
    /** Pending counts per slot, for the blinking indicator. */
    public static int[] slots = new int[4];
    /** The 1-based slot shown, 0 none, -1 unset. */
    public static short selectedIndex = -1;
    public static boolean blinkEnabled;
    public static boolean blinkState;
    public static boolean offline;
    public static boolean useAvatar;
    /**
     * A FileConnection while a file or avatar is being sent; finishTransfer closes and clears it.
     */
    public static Object pendingFile;
    public static ScrollBar progressBar;

    /**
     * Created on first use by getInstance; start hands it to the canvas and uses it as the
     * splash-text callback.
     */
    private static MainController instance;
    private static Nimbuzz midlet;
    private static Display display;
    private static MainCanvas canvas;
    private static Screen currentScreen;
    /**
     * The back stack: show pushes the screen being replaced, and goBack takes the last one. show
     * removes the incoming screen first, so no screen is held twice.
     */
    private static Vector screens = new Vector();
    /**
     * At most one dialog; showDialog replaces any open one, and key presses go to it rather than
     * to the screen.
     */
    private static Screen dialog;
    /** The last key press went to a dialog, so its release goes nowhere. */
    private static boolean pressedOnDialog;
    private static Timer blinkTimer;
    private static BlinkingTimerTask blinkTask;
    private static HttpPage page;
    /**
     * Only one iq callback at a time; setCallback replaces the previous one.
     */
    private static Callback callback;
    /**
     * Kept in insertion order without duplicates; getFeatures joins them in that order.
     */
    private static Vector features = new Vector();
    /**
     * Created by the first getConnection call; every stanza goes out through it.
     */
    private static MidletContext connection;
    private static ChatManager chatManager = new ChatManager();
    private static AvatarCache avatarCache = new AvatarCache();
    /** The language list shown, and the language whose file was asked for. */
    static Vector languages;
    /**
     * Element 1 is the language id that onData stores, so this must be set before the language
     * file arrives.
     */
    static String[] language;

    public boolean rosterLoaded;
    public int totalChunks;
    /**
     * readChunk marks the last chunk when the bytes read reach this size, so it must be set before
     * send starts.
     */
    public long fileSize;

    // a record: a history entry or an incoming request
    public int status;
    public int type;
    public long time;
    public String sessionId;
    public String sender;
    public String title;
    public String firstName;
    public String lastName;

    private MainController()
    {
    }

    /**
     * A history entry (kind, jid, title) or an incoming request record.
     */
    public MainController(int kind, String jid, String title, Object data, boolean incoming)
    {
        type = kind;
        sender = jid;
        this.title = title;
        // The record is stamped with the time it was made.
        time = System.currentTimeMillis();
    }

    /**
     * Starts the program for the MIDlet: the controller, the canvas, the blink timer and the
     * session thread that restores a stored session or shows the login.
     */
    public static void start(Nimbuzz m)
    {
        // The canvas is created and made current before the texts and default avatar load. The
        // blink timer and splash-text request run on the singleton, and the session thread starts
        // last.
        midlet = m;
        display = Display.getDisplay(m);
        canvas = new MainCanvas(getInstance());
        display.setCurrent(canvas);
        AppState.loadTexts();
        AppState.defaultAvatarImage = EncodingUtil.loadImage("avatar");
        getInstance().scheduleBlink();
        HttpPage.requestSplashText(getInstance());
        new SessionStartThread().start();
    }

    public static MainController getInstance()
    {
        if (instance == null)
            instance = new MainController();
        return instance;
    }

    /**
     * Ends the session and keeps the stores in RMS for the next start.
     */
    public static void exit()
    {
        // Disconnects only an established connection. join then holds the caller until the cleanup
        // thread has finished storing; an interrupt ends the wait early.
        if (getConnection(null).isConnected())
            connection.disconnect();
        Thread cleanup = new SessionCleanupThread();
        cleanup.start();
        try
        {
            cleanup.join();
        }
        catch (InterruptedException e)
        {
        }
    }

    public static Nimbuzz getMidlet()
    {
        return midlet;
    }

    public static Display getDisplay()
    {
        return display;
    }

    public static MainCanvas getCanvas()
    {
        return canvas;
    }

    public static Screen getCurrentScreen()
    {
        return currentScreen;
    }

    /**
     * Makes the screen current; the one before it is kept for goBack.
     */
    public static void show(Screen screen)
    {
        // Switching deactivates the old screen, takes the new one out of the stack and pushes the
        // old one, so returning forward to a stacked screen moves it instead of duplicating it.
        // With stack [A] and current B, show(A) leaves stack [B] and current A. Showing the
        // current screen again only reactivates and repaints it.
        if (currentScreen != null && currentScreen != screen)
        {
            currentScreen.setActive(false);
            screens.removeElement(screen);
            screens.addElement(currentScreen);
        }
        currentScreen = screen;
        screen.setActive(true);
        if (display != null && display.getCurrent() != canvas)
            display.setCurrent(canvas);
        repaint();
    }

    public void goBack()
    {
        // With an empty stack nothing happens.
        if (screens.size() > 0)
        {
            Screen previous = (Screen) screens.lastElement();
            screens.removeElement(previous);
            // Clearing the current screen first keeps show from pushing the screen being left, so
            // that screen drops out of the history.
            currentScreen = null;
            show(previous);
        }
    }

    public static void handleOutOfMemory()
    {
        System.gc();
    }

    public static void repaint()
    {
        if (canvas != null)
            canvas.repaint();
    }

    public static void repaintScreen()
    {
        repaint();
    }

    public static void refreshAll()
    {
        if (currentScreen != null)
            currentScreen.layoutItems();
        repaint();
    }

    public static void refreshLayout()
    {
        if (currentScreen != null)
            currentScreen.layoutItems();
    }

    public static void refreshScreen()
    {
        refreshAll();
    }

    public static void updateView()
    {
        repaint();
    }

    public void refresh()
    {
        refreshAll();
    }

    /**
     * Paints the current screen and, over it, the open dialog.
     */
    public static void paint(Graphics2 g)
    {
        // The screen is read once into a local, so it cannot change between the null check and the
        // paint. The dialog is painted afterwards so it lies on top.
        Screen s = currentScreen;
        if (s != null)
            s.paint(g);
        if (dialog != null)
            dialog.paint(g);
    }

    public static void notifyKey(int keyCode)
    {
        AppState.resetIdleTimer();
    }

    public static void handleKeyPressed(int keyCode)
    {
        // Records whether this press went to a dialog, so its release and repeats can be ignored
        // even after the press closed that dialog.
        pressedOnDialog = dialog != null;
        Screen s = dialog != null ? dialog : currentScreen;
        if (s != null)
            s.keyPressed(keyCode);
        repaint();
    }

    /**
     * A released key goes to the widgets of a page, unless its press went to a dialog.
     */
    public static void handleKeyReleased(int keyCode)
    {
        // Only page screens take key releases; other screens act on presses alone.
        if (dialog == null && !pressedOnDialog && currentScreen instanceof PageScreen)
            ((PageScreen) currentScreen).keyReleased(keyCode);
        repaint();
    }

    /** A key held on a dialog that its press closed repeats on nothing. */
    public static void handleKeyRepeated(int keyCode)
    {
        // Repeats pass while a dialog is open or when the press went to a screen. A press that
        // closed a dialog leaves dialog null and pressedOnDialog true, so its repeats are dropped.
        if (dialog != null || !pressedOnDialog)
            handleKeyPressed(keyCode);
    }

    public void handleKeyRepeat()
    {
        repaint();
    }

    /**
     * Shows a dialog box over the current screen. Type 1 is a wait box, 3 a notice closed by any
     * key, 7 a question; the listener's onConfirm gets 1 for yes, onDialogClosed the key that closed a
     * notice or answered no (the right soft key).
     */
    public void showDialog(int kind, Object data, String title, String text, Object listener)
    {
        // Replaces any open dialog without closing it first; only one is ever shown.
        dialog = new Screen(kind, title, text, listener);
        repaint();
    }

    public void showDialog(int kind, Object data, String text, Object listener)
    {
        showDialog(kind, data, null, text, listener);
    }

    /**
     * Closes the open dialog.
     */
    public void closeDialog()
    {
        dialog = null;
        repaint();
    }

    static void closeDialog(Screen box)
    {
        // Closes only if that box is still the open dialog, so an older box closing itself cannot
        // remove a newer dialog.
        if (dialog == box)
            dialog = null;
        repaint();
    }

    public void showError(short textId, boolean fatal)
    {
        showDialog(3, null, AppState.getText((short) 25), AppState.getText(textId), null);
    }

    public void showAlert(String text, boolean error, boolean modal)
    {
        showDialog(3, null, text, null);
    }

    public static Alert createAlert(String title, Display d, String text)
    {
        return new Alert(title, text, null, AlertType.INFO);
    }

    /**
     * Opens the full-screen text editor; the listener gets the text back, or null on cancel.
     */
    public void showTextInput(Object owner, Focusable listener, String title, String text, int maxLength,
        int constraints, boolean flag, Object a, Object b, boolean predictive)
    {
        // The editor takes over the display from the canvas; dismissInput puts the canvas back.
        display.setCurrent(new TextInputScreen(title, text, maxLength, constraints, listener));
    }

    public static void dismissInput()
    {
        // Switches only when something other than the canvas is shown.
        if (display.getCurrent() != canvas)
            display.setCurrent(canvas);
    }

    /**
     * (Re)starts the blink task: every 500 ms after the first second.
     */
    public void scheduleBlink()
    {
        if (blinkTimer == null)
            blinkTimer = new Timer();
        // A cancelled TimerTask cannot be scheduled again, so every call cancels the old task and
        // schedules a new one on the same timer.
        if (blinkTask != null)
            blinkTask.cancel();
        blinkTask = new BlinkingTimerTask(this);
        blinkTimer.schedule(blinkTask, 1000, 500);
    }

    /**
     * The sum over all slots, which is the total of unread messages counted by updateSlots.
     */
    public static int getPendingCount()
    {
        int n = 0;
        for (int i = 0; i < slots.length; i++)
            n += slots[i];
        return n;
    }

    public static SplashInfo getProgressListener()
    {
        return HttpPage.progressListener;
    }

    public HttpPage getPage()
    {
        // Created on first use and then shared.
        if (page == null)
            page = new HttpPage(false, false, false);
        return page;
    }

    /**
     * Cuts the text to the width, ending it with "..." when it does not fit.
     */
    public static String truncate(Font font, int width, String text)
    {
        // Returns null or a fitting text unchanged.
        if (text == null || font.stringWidth(text) <= width)
            return text;
        int n = text.length();
        // Drops one character at a time from the end until the shortened text plus "..." fits. If
        // nothing fits, n reaches 0 and "..." alone is returned, even when it is wider than width.
        while (n > 0 && font.stringWidth(text.substring(0, n) + "...") > width)
            n--;
        return text.substring(0, n) + "...";
    }

    /**
     * Breaks the text into lines: the first fits firstWidth, the others width.
     */
    public static String[] wrapText(String text, Font font, int firstWidth, int width, boolean words)
    {
        // Each pass builds one line: it adds characters from start while they fit the limit and no
        // newline comes, and remembers the last space. For "aa bb" with room for four characters,
        // the result is "aa" and then "bb".
        Vector lines = new Vector();
        int start = 0;
        int limit = firstWidth;
        while (start < text.length())
        {
            int end = start;
            int lastSpace = -1;
            // substringWidth measures the whole candidate line each time, because character widths
            // do not simply add up in every font.
            while (end < text.length() && text.charAt(end) != '\n'
                && font.substringWidth(text, start, end - start + 1) <= limit)
            {
                if (text.charAt(end) == ' ')
                    lastSpace = end;
                end++;
            }
            // When the line stopped in the middle of the text and not at a newline, it breaks at
            // the last space after start; a word longer than the line is cut where it stopped.
            if (end < text.length() && text.charAt(end) != '\n' && lastSpace > start)
                end = lastSpace;
            // A newline at the start of a pass gives an empty line, so blank lines are kept. A
            // single character wider than the limit is placed alone on a line, so the loop always
            // moves forward.
            if (end == start && text.charAt(end) != '\n')
                end++;
            lines.addElement(text.substring(start, end));
            start = end;
            // One space or newline after the break is skipped, so the next line does not start
            // with it.
            if (start < text.length() && (text.charAt(start) == ' ' || text.charAt(start) == '\n'))
                start++;
            // Only the first line uses firstWidth; every later line uses width.
            limit = width;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static int indexOfName(String[] names, String name)
    {
        for (int i = 0; i < names.length; i++)
            if (names[i].equals(name))
                return i;
        return -1;
    }

    public static void fillTriangle(Graphics2 g, int x1, int y1, int x2, int y2, int x3, int y3)
    {
        g.getGraphics().fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * A grey copy of the image, with its transparency kept.
     */
    public static Image toGrayscale(Image image)
    {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        // Reads the whole image into one ARGB int per pixel, row by row.
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++)
        {
            int p = rgb[i];
            // Weighs red, green and blue by 30, 59 and 11 hundredths: pure red 255 gives 76.
            int grey = (((p >> 16) & 0xff) * 30 + ((p >> 8) & 0xff) * 59 + (p & 0xff) * 11) / 100;
            // The alpha byte is kept, and the grey value goes into all three colour bytes.
            rgb[i] = (p & 0xff000000) | (grey << 16) | (grey << 8) | grey;
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    public static String normalizePhoneNumber(String number)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < number.length(); i++)
        {
            char c = number.charAt(i);
            // Keeps digits, and a '+' only while nothing has been kept yet: "+12 (34) 5-6" gives
            // "+123456", and "a+1" gives "+1".
            if ((c >= '0' && c <= '9') || (c == '+' && sb.length() == 0))
                sb.append(c);
        }
        return sb.toString();
    }

    // ---- screens opened by the program's own classes

    public void showScreen(int id)
    {
        AppState.showScreen(id);
    }

    public void openScreen(int id, int arg)
    {
        AppState.showScreen(id);
    }

    public void dispatch(int id, ContactGroup group)
    {
        AppState.showGroupMembers(group);
    }

    /**
     * The height of the own-profile area at the top of the roster: the avatar's.
     */
    public int getHeaderHeight()
    {
        return AppState.defaultAvatarImage.getHeight();
    }

    /**
     * Runs a program command: 20 opens the pending requests, 40 logs in with the login screen's
     * fields, 41 exits.
     */
    public void runCommand(int command, Vector data)
    {
        AppState.runCommand(command, data);
    }

    public void onNoUpdate()
    {
        showDialog(3, null, AppState.getText((short) 78), null);
    }

    public void onUpdateAvailable(String version, String url)
    {
        showDialog(3, null, AppState.getText((short) 79, version) + " " + url, null);
    }

    // RequestCallback for the service requests the controller itself makes

    /**
     * The registration picture came: the registration screen shows it over its fields.
     */
    public void onImage(Image image)
    {
        AppState.showForm((short) 60, image, new short[] {4, 5, 76}, 61);
    }

    /**
     * A request failed: its message is text 60 + code.
     */
    public void onError(int code)
    {
        // The message text id is 60 plus the code, so code 1 shows text 61.
        showDialog(3, null, AppState.getText((short) (60 + code)), null);
    }

    /**
     * 5 the password was sent, 6 the account was made: the form closes and the message (text
     * 60 + code) shows. The splash parser's 11 and 12 need nothing.
     */
    public void onSuccess(int code)
    {
        if (code == 5 || code == 6)
        {
            // The form closes before the dialog opens, so the message appears over the screen
            // underneath.
            goBack();
            showDialog(3, null, AppState.getText((short) (60 + code)), null);
        }
    }

    /**
     * Shows the languages of the list ({name, id, title, file} each); OK asks for the file of
     * the focused one.
     */
    public void onList(Vector list)
    {
        languages = list;
        Screen s = AppState.showForm((short) 72, null, new short[0], 73);
        // Rows are added in list order, so a row's position is its index into languages; each
        // label is element 0 of its entry.
        for (int i = 0; i < list.size(); i++)
            s.addLayer(new IconTextItem(0, 0, 2, 2, 2, 2, s, null, null, null, null,
                ((String[]) list.elementAt(i))[0]));
        repaint();
    }

    /**
     * The language file came: its texts replace the others and the login screen shows them. An id
     * the file lacks keeps the program's own text, not the last language's.
     */
    public void onData(byte[] data)
    {
        try
        {
            // Reloading the built-in texts first means that ids missing from the file keep those
            // texts. If the file fails to load, the built-in texts stay, and the language id below
            // is still switched.
            AppState.loadTexts();
            AppState.setTexts(data);
        }
        catch (IOException e)
        {
            HttpPage.handleError(e, "MainController.onData()");
        }
        // Records the id of the requested language once its file has been applied.
        LanguageSettings.languageId = language[1];
        AppState.showLogin();
        // The stack is cleared after the login is shown, so going back cannot return to the
        // language screens.
        screens.removeAllElements();
    }

    // ---- roster and chats

    public static Object getAccount()
    {
        return AppState.getAccount();
    }

    public static Object prepareRoster()
    {
        return null;
    }

    public static void refreshRoster()
    {
        repaint();
    }

    /**
     * The roster lists the chosen group again.
     */
    public static void refreshContacts()
    {
        ChatScreen.rosterChanged(null);
    }

    public static ChatManager getChatManager()
    {
        return chatManager;
    }

    public static AvatarCache getAvatarCache()
    {
        return avatarCache;
    }

    /**
     * Opens the chat with a contact (RosterItem) or a group chat (Contact2), closing the wait box.
     */
    public void openChat(Object target)
    {
        closeDialog();
        ChatScreen.getInstance().startChat(target);
    }

    /**
     * Shows the wait box with the title until the chat opens.
     */
    public void openChat(int kind, Object a, Object b, String title, ChatScreen screen)
    {
        showDialog(1, null, null, title, null);
    }

    /**
     * Joins the room of that address under the user's name, lists it as a joined room of the
     * account and opens its chat.
     */
    public static void openChatWith(String name)
    {
        ChatEntry chat = new ChatEntry();
        chat.name = name;
        chat.joined = true;
        // The room is listed as joined in the account before the join presence goes out.
        AppState.getAccount().chats.addElement(chat);
        Contact2 room = new Contact2(name);
        room.setJid(name);
        // Joins under the account's name without asking to create the room.
        joinRoom(name, AppState.getAccount().name, false, null);
        getInstance().openChat(room);
    }

    /**
     * Opens the chat of a joined room.
     */
    public void openRoomChat(ChatEntry chat)
    {
        openChat(ChatManager.findGroupChat(chat.name));
    }

    /**
     * Opens the chat of an open-chat row.
     */
    public void handleRosterItem(Object item)
    {
        ChatScreen.getInstance().startChat((RosterItem) item);
    }

    /**
     * Sends one roster set with an item per contact (address, the name of the contact of that
     * id, its group list) and takes it into the roster as a push.
     */
    public static void saveRoster(String[] ids, String[] addresses, String[][] groupLists)
    {
        XmlStanza query = StreamController.element("query", new String[] {"xmlns", "jabber:iq:roster"});
        for (int i = 0; i < ids.length; i++)
        {
            // A contact unknown by that id is named by its address.
            ContactEntry2 contact = AppState.findContact(ids[i]);
            XmlStanza item = StreamController.element("item", new String[] {"jid", addresses[i],
                "name", contact == null ? addresses[i] : contact.name});
            // A null group list gives an item with no group elements.
            for (int g = 0; groupLists[i] != null && g < groupLists[i].length; g++)
            {
                XmlStanza group = new XmlStanza("group", null);
                group.appendText(groupLists[i][g]);
                item.addChild(group);
            }
            query.addChild(item);
        }
        // The id is "roster_" plus the current milliseconds.
        getConnection(null).send(StreamController.iq("set", "roster_" + System.currentTimeMillis(), query));
        // The same items are applied to the local roster at once as a push, without waiting for
        // the server's reply.
        AppState.setRoster(query.getChildren(), true);
    }

    public boolean supportsGroupChat()
    {
        return true;
    }

    public void setContacts(Contact2[] contacts)
    {
    }

    /**
     * Event 19 takes every contact of the default group out of the roster.
     */
    public void post(int event, int arg)
    {
        if (event == 19)
            removeContacts(AppState.getDefaultGroup().getContactsArray());
    }

    /**
     * Op 0 adds the picked addresses that are no contacts yet to the roster.
     */
    public void startOp(int op, Vector selection, boolean all, Contact2[] members, int arg)
    {
        if (op != 0)
            return;
        Vector added = new Vector();
        // Addresses already in the roster are skipped. Each new address serves as both id and jid,
        // and the empty group lists add no groups. Nothing is sent when every address is known.
        for (int i = 0; i < selection.size(); i++)
            if (AppState.findContact((String) selection.elementAt(i)) == null)
                added.addElement(selection.elementAt(i));
        String[] jids = new String[added.size()];
        added.copyInto(jids);
        if (jids.length > 0)
            saveRoster(jids, jids, new String[jids.length][]);
    }

    public void checkContacts(Contact2[] contacts)
    {
    }

    public boolean canProceed(boolean all)
    {
        return true;
    }

    /**
     * Takes the contacts out of the roster: one roster set with a removal item for each.
     */
    public void removeContacts(Contact2[] contacts)
    {
        XmlStanza query = StreamController.element("query", new String[] {"xmlns", "jabber:iq:roster"});
        // One removal item per contact, all in a single roster set; they are also applied locally
        // at once.
        for (int i = 0; i < contacts.length; i++)
            query.addChild(StreamController.element("item", new String[] {"jid", contacts[i].address, "subscription", "remove"}));
        getConnection(null).send(StreamController.iq("set", "roster_" + System.currentTimeMillis(), query));
        AppState.setRoster(query.getChildren(), true);
    }

    /**
     * The members that are online (when asked), without the excluded one and the user.
     */
    public static Vector filterMembers(Vector members, boolean online, Object exclude, boolean withoutSelf)
    {
        Vector result = new Vector();
        for (int i = 0; i < members.size(); i++)
        {
            ContactEntry2 member = (ContactEntry2) members.elementAt(i);
            int presence = member.getPresence();
            // Online means presence 1 to 4; exclude is compared by identity, and the user is
            // matched by their own jid.
            if ((!online || presence >= 1 && presence <= 4) && member != exclude
                && !(withoutSelf && member.jid.equals(AppState.getOwnJid())))
                result.addElement(member);
        }
        return result;
    }

    /**
     * The address of a group chat room: its name at the conference host of the domain.
     */
    static String roomAddress(String room)
    {
        // A name without '@' gets the conference host of the domain, so "team" becomes
        // "team@conference." plus the domain; a full address is kept as it is.
        return room.indexOf('@') < 0 ? room + "@conference." + AppState.getDomain() : room;
    }

    /**
     * Joins the room with the nick; creating it also asks for an instant room, whose reply goes
     * to the registered callback.
     */
    public static void joinRoom(String roomJid, String nick, boolean create, Object password)
    {
        String room = roomAddress(roomJid);
        PresenceStanza presence = new PresenceStanza(null);
        // The presence goes to room/nick, which chooses the nick, and the muc child marks it as a
        // join.
        presence.setAttribute("to", room + "/" + nick);
        presence.addChild(StreamController.element("x", new String[] {"xmlns", "http://jabber.org/protocol/muc"}));
        getConnection(null).send(presence);
        if (create)
        {
            // Creation sends an owner query holding an empty submitted data form, which requests
            // an instant room. Its id is "room_" plus the name exactly as given, not the expanded
            // address.
            IqStanza iq = StreamController.iq("set", "room_" + roomJid, StreamController.element("query",
                new String[] {"xmlns", "http://jabber.org/protocol/muc#owner"}));
            iq.setAttribute("to", room);
            iq.getChild("query").addChild(StreamController.element("x", new String[] {"xmlns", "jabber:x:data", "type", "submit"}));
            getConnection(null).send(iq);
        }
    }

    public static void inviteMembers(String roomJid, String[] jids)
    {
        MessageStanza message = new MessageStanza(null);
        message.setAttribute("to", roomAddress(roomJid));
        XmlStanza x = StreamController.element("x", new String[] {"xmlns", "http://jabber.org/protocol/muc#user"});
        // All invitations go in one message to the room, one invite child per address.
        for (int i = 0; i < jids.length; i++)
            x.addChild(StreamController.element("invite", new String[] {"to", jids[i]}));
        message.addChild(x);
        getConnection(null).send(message);
    }

    public static void sendToAll(String[] jids, String text)
    {
        for (int i = 0; i < jids.length; i++)
            sendMessage(jids[i], text);
    }

    /**
     * Sends a message to a group chat room.
     */
    static void sendGroupMessage(String roomJid, String text)
    {
        sendBody(roomAddress(roomJid), "groupchat", text);
    }

    public static void sendDirect(RosterItem item, String text, int kind, boolean flag)
    {
    }

    /**
     * Sends a chat message.
     */
    public static void sendMessage(String jid, String text)
    {
        sendBody(jid, "chat", text);
    }

    private static void sendBody(String to, String type, String text)
    {
        MessageStanza message = new MessageStanza(null);
        message.setAttribute("to", to);
        message.setAttribute("type", type);
        XmlStanza body = new XmlStanza("body", null);
        body.appendText(text);
        message.addChild(body);
        getConnection(null).send(message);
    }

    /**
     * Sends a chat state to the contact: 12 composing, 14 paused.
     */
    public static void sendRosterEvent(RosterItem item, Object data, short event, boolean flag)
    {
        MessageStanza message = new MessageStanza(null);
        message.setAttribute("to", item.getFullJid());
        message.setAttribute("type", "chat");
        // Any event other than 12 sends paused.
        message.addChild(StreamController.element(event == 12 ? "composing" : "paused",
            new String[] {"xmlns", "http://jabber.org/protocol/chatstates"}));
        getConnection(null).send(message);
    }

    /**
     * Counts the unread messages of the first open chats into the blink slots.
     */
    static void updateSlots()
    {
        // Only as many open chats as there are slots are counted, in the order ChatManager lists
        // them.
        Vector chats = ChatManager.getRosterItems();
        Vector pending = ChatManager.getPendingMessages();
        for (int i = 0; i < slots.length; i++)
        {
            slots[i] = 0;
            // Counts the pending entries that are the same object as the slot's chat. A slot past
            // the number of open chats stays 0 because the inner condition fails at once.
            for (int j = 0; i < chats.size() && j < pending.size(); j++)
                if (pending.elementAt(j) == chats.elementAt(i))
                    slots[i]++;
        }
    }

    public void updateStatus(int reason)
    {
        AppState.updateStatus(reason);
    }

    /**
     * The features this client advertises, separated by spaces.
     */
    static String getFeatures()
    {
        StringBuffer sb = new StringBuffer();
        // Joins the features with single spaces: "a", "b" gives "a b".
        for (int i = 0; i < features.size(); i++)
            sb.append(i == 0 ? "" : " ").append(features.elementAt(i));
        return sb.toString();
    }

    public static void setOnline(boolean online)
    {
    }

    /**
     * Logs in again with the stored user, going offline first.
     */
    public static void retryLogin()
    {
        // A delay of 0 runs the task at once on the retry timer's thread, not on the caller's.
        AppState.retryTimer.schedule(new TimeoutTimerTask((short) 4), 0);
    }

    /**
     * Closes the lost link.
     */
    public static void stopSync()
    {
        getConnection(null).closeConnection();
    }

    public static MidletContext getConnection(MainController controller)
    {
        // Every caller gets the same connection, created on first use.
        if (connection == null)
            connection = new MidletContext();
        return connection;
    }

    /**
     * Logs in with the user name and password, off the caller's thread.
     */
    public void connect(String user, String password)
    {
        AppState session = AppState.getSession();
        session.user = user;
        session.password = password;
        // The credentials and state 2 are set before the wait box appears and the login thread
        // starts, so that thread reads them.
        AppState.setState(2);
        showDialog(1, null, AppState.getText((short) 3), AppState.getText((short) 14), null);
        new ConnectThread(this, AppState.getDomain()).start();
    }

    /**
     * An iq the stream logic does not handle itself goes to the registered callback: 3 for a
     * result or a push, 4 for an error. The screen is painted again with what it changed.
     */
    static void onIq(IqStanza iq)
    {
        // A chunk result is used by the transfer and never reaches the callback.
        if (onTransferResult(iq))
            return;
        Callback c = callback;
        // An error iq gives 4 and any other type gives 3; without a callback the iq is dropped,
        // but the screen still repaints.
        if (c != null)
            c.handleResponse(iq, "error".equals(iq.getAttribute("type")) ? 4 : 3);
        repaint();
    }

    public void setCallback(Callback c)
    {
        callback = c;
    }

    public void setEditListener(EditListener listener)
    {
    }

    // ---- features, link and notifiable iq's

    public static void addFeature(String feature)
    {
        // Adding a feature already present changes nothing.
        if (!features.contains(feature))
            features.addElement(feature);
    }

    public static void removeFeature(String feature)
    {
        features.removeElement(feature);
    }

    /**
     * Sends the notifiable mode on or off; its reply has the id "notifiable".
     */
    public static void setNotifiable(boolean on)
    {
        // String.valueOf gives the enabled attribute as "true" or "false".
        getConnection(null).send(StreamController.iq("set", "notifiable", StreamController.element("notifiable",
            new String[] {"xmlns", "urn:app:notifiable", "enabled", String.valueOf(on)})));
    }

    /**
     * Sends a link iq: "get" is the link query, "set" the link request of the account in that
     * country ("" unlinks). The reply has the id "link_" + type.
     */
    public static void sendLinkRequest(String type, String account, String unused, String countryCode)
    {
        XmlStanza link = StreamController.element("link", new String[] {"xmlns", "urn:app:link"});
        // Without an account, the link element carries only its namespace, which is the query
        // form; a null country becomes "".
        if (account != null)
        {
            link.setAttribute("account", account);
            link.setAttribute("cc", countryCode == null ? "" : countryCode);
        }
        getConnection(null).send(StreamController.iq(type, "link_" + type, link));
    }

    /**
     * Confirms the account just linked; the reply (id "link_confirm") is a link result that
     * comes enabled, so it is not confirmed again.
     */
    public static void confirmLink(String account, String unused, String countryCode)
    {
        getConnection(null).send(StreamController.iq("set", "link_confirm", StreamController.element("link",
            new String[] {"xmlns", "urn:app:link", "account", account, "cc", countryCode == null ? "" : countryCode,
            "confirm", "true"})));
    }

    /**
     * A link request handed to the link callback: a set carrying a link without confirm.
     */
    public static boolean isLinkRequest(IqStanza iq)
    {
        XmlStanza link = iq.getChild("link");
        return "set".equals(iq.getAttribute("type")) && link != null && !"true".equals(link.getAttribute("confirm"));
    }

    /**
     * A set carrying a confirmed link: the update of a link.
     */
    public static boolean isLinkUpdate(IqStanza iq)
    {
        XmlStanza link = iq.getChild("link");
        // This differs from isLinkRequest only by confirm="true", so every set that carries a link
        // is exactly one of the two.
        return "set".equals(iq.getAttribute("type")) && link != null && "true".equals(link.getAttribute("confirm"));
    }

    /**
     * The reply to a link request or its confirmation that carries its linkresult (an error
     * carries none).
     */
    public static boolean isLinkResult(IqStanza iq)
    {
        String id = iq.getAttribute("id");
        return ("link_set".equals(id) || "link_confirm".equals(id)) && iq.getChild("linkresult") != null;
    }

    public static boolean isLinkQuery(IqStanza iq)
    {
        return "link_get".equals(iq.getAttribute("id"));
    }

    public static boolean isNotifiableResult(IqStanza iq)
    {
        return "notifiable".equals(iq.getAttribute("id"));
    }

    /**
     * The first child of the iq: the link or linkresult of a reply, or null.
     */
    private static XmlStanza firstChild(IqStanza iq)
    {
        Vector children = iq.getChildren();
        // Takes the first child, not a named one, so link and linkresult replies are read by the
        // same code.
        return children.size() == 0 ? null : (XmlStanza) children.elementAt(0);
    }

    public static boolean isEnabled(IqStanza iq)
    {
        XmlStanza link = firstChild(iq);
        // Only the exact value "true" counts as enabled.
        return link != null && "true".equals(link.getAttribute("enabled"));
    }

    public static String getRequestedAccount(IqStanza iq)
    {
        return getLinkedAccount(iq);
    }

    /**
     * The account of the link or linkresult, "" when unlinked.
     */
    public static String getLinkedAccount(IqStanza iq)
    {
        XmlStanza link = firstChild(iq);
        return link == null || link.getAttribute("account") == null ? "" : link.getAttribute("account");
    }

    /**
     * The country of a link query's reply: attribute cc, the name as text; or null.
     */
    public static XmlStanza getCountryElement(IqStanza iq)
    {
        XmlStanza link = iq.getChild("link");
        return link == null ? null : link.getChild("country");
    }

    /**
     * The code of an error reply, 0 when there is none.
     */
    public static int getErrorCode(IqStanza iq)
    {
        XmlStanza error = iq.getChild("error");
        try
        {
            // With no error child, "" is parsed; with a missing code, null is parsed. Both throw
            // NumberFormatException, as does a non-numeric code, and all of these end as 0.
            return Integer.parseInt(error == null ? "" : error.getAttribute("code"));
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * True for the reply that a group chat room was created.
     */
    public static boolean isSuccess(IqStanza iq)
    {
        String from = iq.getAttribute("from");
        return "result".equals(iq.getAttribute("type")) && from != null && from.indexOf("@conference.") > 0;
    }

    /**
     * The text of an iq error, or null.
     */
    public static String getErrorText(IqStanza iq)
    {
        XmlStanza error = iq.getChild("error");
        return error == null ? null : error.getText();
    }

    // ---- BOSH bodies

    static final String HTTPBIND = "http://jabber.org/protocol/httpbind";

    public static XmlStanza createSessionBody(String domain)
    {
        // hold 1 and wait 60 ask the connection manager to keep at most one request waiting, for
        // up to 60 seconds each.
        return StreamController.element("body", new String[] {"content", "text/xml; charset=utf-8",
            "hold", "1", "to", domain, "ver", "1.6", "wait", "60", "xml:lang", "en", "xmlns", HTTPBIND,
            "xmlns:xmpp", "urn:xmpp:xbosh", "xmpp:version", "1.0"});
    }

    /**
     * The first body of the session: the user's hskauth, answered by a challenge.
     */
    public static XmlStanza createAuthBody()
    {
        XmlStanza body = createEmptyBody();
        body.addChild(StreamController.element("hskauth", new String[] {"xmlns", StreamController.HSK,
            "user", AppState.getSession().user}));
        return body;
    }

    public static XmlStanza createRestartBody(String domain)
    {
        // xmpp:restart asks the connection manager for a new stream on the same session.
        return StreamController.element("body", new String[] {"sid", "", "to", domain, "xml:lang", "en",
            "xmpp:restart", "true", "xmlns", HTTPBIND, "xmlns:xmpp", "urn:xmpp:xbosh"});
    }

    public static XmlStanza createEmptyBody()
    {
        return StreamController.element("body", new String[] {"sid", "", "xmlns", HTTPBIND});
    }

    public static XmlStanza createTerminateBody()
    {
        return StreamController.element("body", new String[] {"sid", "", "type", "terminate", "xmlns", HTTPBIND});
    }

    public static XmlStanza wrapStanzas(Vector stanzas)
    {
        XmlStanza body = createEmptyBody();
        // The stanzas go into a single body in their order in the vector.
        for (int i = 0; i < stanzas.size(); i++)
            body.addChild((XmlStanza) stanzas.elementAt(i));
        return body;
    }

    // ---- file and avatar sending

    private static Vector pendingChunks;
    private static InputStream transferInput;
    /** The contact the file goes to, or the own jid for the avatar. */
    static String transferTo;
    private static String transferSid;
    private static int transferSeq;
    private static long transferRead;
    private static boolean transferDone;

    /**
     * Starts sending the file (pendingFile, a FileConnection), as the file sender of the
     * transfer: the first chunk is read into the pending chunks.
     */
    public void send(Object file)
    {
        try
        {
            transferInput = ((FileConnection) file).openInputStream();
            // A new transfer id comes from the current milliseconds, and the sequence, byte count
            // and queue all start again.
            transferSid = "t" + System.currentTimeMillis();
            transferSeq = 0;
            transferRead = 0;
            pendingChunks = new Vector();
            readChunk();
        }
        catch (IOException e)
        {
            HttpPage.handleError(e, "MainController.send()");
            finishTransfer();
        }
    }

    /**
     * Reads the next 8192 bytes of the file and queues them in base64; the last chunk is the
     * one that reaches the file size.
     */
    private static void readChunk() throws IOException
    {
        byte[] buffer = new byte[8192];
        int n = 0;
        int r;
        // Loops because a single read can return fewer bytes than asked; it stops at a full
        // 8192-byte buffer or at the end of the file.
        while (n < buffer.length && (r = transferInput.read(buffer, n, buffer.length - n)) > 0)
            n += r;
        transferRead += n;
        // The chunk is the last when the buffer came back short or the total reached fileSize. A
        // 20000-byte file gives chunks of 8192, 8192 and 3616, and the third is marked last; a
        // file of exactly 16384 bytes ends on its second chunk through fileSize.
        transferDone = n < buffer.length || transferRead >= getInstance().fileSize;
        pendingChunks.addElement(toBase64(buffer, n));
    }

    /**
     * The bytes in base64 with padding.
     */
    private static String toBase64(byte[] data, int length)
    {
        String digits = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i += 3)
        {
            // Three bytes form a 24-bit group that is cut into four 6-bit digits; missing bytes
            // count as zero, and their digits become '='. A single 'M' (77) gives "TQ==".
            int n = (data[i] & 0xff) << 16 | (i + 1 < length ? (data[i + 1] & 0xff) << 8 : 0)
                | (i + 2 < length ? data[i + 2] & 0xff : 0);
            sb.append(digits.charAt(n >> 18)).append(digits.charAt(n >> 12 & 63));
            sb.append(i + 1 < length ? digits.charAt(n >> 6 & 63) : '=');
            sb.append(i + 2 < length ? digits.charAt(n & 63) : '=');
        }
        return sb.toString();
    }

    /**
     * Ends the transfer: the file is closed and nothing is pending any more.
     */
    public void finishTransfer()
    {
        // Errors while closing are ignored, so the fields are cleared and the avatar mode ends in
        // every case.
        try
        {
            if (transferInput != null)
                transferInput.close();
            if (pendingFile != null)
                ((FileConnection) pendingFile).close();
        }
        catch (IOException e)
        {
        }
        transferInput = null;
        pendingFile = null;
        useAvatar = false;
    }

    public static Object getPending(MainController controller)
    {
        return pendingFile;
    }

    /**
     * The chunks read and not yet sent; the sending thread waits on it for each chunk's
     * result.
     */
    public static Vector getPendingChunks(MainController controller)
    {
        return pendingChunks;
    }

    /**
     * Sends one chunk of the transfer, numbered by its sequence.
     */
    public static void sendChunk(String mode, String data, String fromJid, String toJid)
    {
        XmlStanza chunk = StreamController.element("chunk", new String[] {"xmlns", "urn:app:transfer",
            "mode", mode, "sid", transferSid, "seq", String.valueOf(transferSeq), "to", toJid});
        chunk.appendText(data);
        // Each chunk's id is "file_" plus its sequence number.
        IqStanza iq = StreamController.iq("set", "file_" + transferSeq, chunk);
        iq.setAttribute("from", fromJid);
        // The iq goes to the files host of the domain; the real recipient travels in the chunk's
        // to attribute.
        iq.setAttribute("to", "files." + AppState.getDomain());
        getConnection(null).send(iq);
    }

    public static String getFromJid(MainController controller)
    {
        return AppState.getOwnJid() + "/" + AppState.getResource();
    }

    public static String getToJid(MainController controller)
    {
        return transferTo;
    }

    /**
     * The chunk was sent: the next one is read, unless the last one was.
     */
    public static void advanceQueue(MainController controller)
    {
        // The sequence moves on before the next read, so the next chunk sent carries the following
        // number.
        transferSeq++;
        try
        {
            // After the last chunk nothing more is read.
            if (!transferDone)
                readChunk();
        }
        catch (IOException e)
        {
            HttpPage.handleError(e, "MainController.advanceQueue()");
            controller.finishTransfer();
        }
    }

    public static boolean isFinishedSending(MainController controller)
    {
        return transferDone;
    }

    /**
     * Tells the file service that every chunk was sent; it stores the file under its name. A
     * sent avatar becomes the own picture, scaled as a contact's is.
     */
    public static void sendDone(String mode, String toJid)
    {
        IqStanza iq = StreamController.iq("set", "file_done", StreamController.element("done", new String[] {
            "xmlns", "urn:app:transfer", "mode", mode, "sid", transferSid, "to", toJid,
            "name", ((FileConnection) pendingFile).getName()}));
        iq.setAttribute("to", "files." + AppState.getDomain());
        getConnection(null).send(iq);
        // For an avatar, the stream used by the transfer is closed and the file is opened again,
        // because the transfer read it to the end.
        if (useAvatar)
            try
            {
                // the file is read once more for the picture
                transferInput.close();
                ContactInfo picture = new ContactInfo();
                picture.image = Image.createImage(transferInput = ((FileConnection) pendingFile).openInputStream());
                // run is called directly, so the picture is processed on this thread before it is
                // stored as the own avatar and cached under the own jid.
                new ContactImageThread(picture).run();
                getAvatarCache().avatars.put(AppState.getOwnJid(), AppState.getSelfInfo().avatar = picture.image);
            }
            catch (Exception e)
            {
                HttpPage.handleError(e, "MainController.sendDone()");
            }
    }

    /**
     * The result of a chunk lets the sending thread go on.
     */
    static boolean onTransferResult(IqStanza iq)
    {
        String id = iq.getAttribute("id");
        Vector chunks = pendingChunks;
        // Any id starting with "file_", including file_done, counts while a queue exists; without
        // a queue such ids fall through to the callback.
        if (id == null || !id.startsWith("file_") || chunks == null)
            return false;
        // notify needs the queue's monitor, and it wakes one thread waiting on that queue.
        synchronized (chunks)
        {
            chunks.notify();
        }
        return true;
    }
}
