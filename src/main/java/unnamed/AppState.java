/*
 * Holds the program's shared state in static fields and serves it to the screens and the
 * connection code: the texts table, the session state number, the roster vector, the conversation
 * histories, the pending subscription requests and the login screen. Four records (session,
 * settings, pending, main) are AppState instances made lazily. Each loads from, and is saved to, a
 * record store of its own name with the same field layout. The stanza handlers (setRoster,
 * onPresence, onMessage) update the roster and then call ChatScreen.rosterChanged so the views
 * repaint. The state number is 0 after logout, 2 while connecting, 3 while reconnecting, and 4 or
 * 5 as setSyncing sets it; isLoggedIn checks for 5.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import com.nimbuzz.Nimbuzz;
import com.nimbuzz.controller.datatypes.RosterItem;

/**
 * The program's state: texts, settings, the stores kept in RMS, the roster and the session.
 * Instances are records: a store (session, settings, pending, main), the row info of a chat,
 * or the style holder of the markup pages.
 */
public final class AppState
{
    /**
     * Maps a text id to its text and is filled by setTexts. Entries are never removed, so an id
     * missing from a later language file keeps its earlier text.
     */
    private static Hashtable texts = new Hashtable();
    private static AppState instance;
    private static AppState session;
    private static AppState settings;
    private static AppState pending;
    private static AppState store;
    /**
     * needsClear is true while this is non-null. It is set and read only through setQueue and
     * getQueue.
     */
    private static Vector queue;
    /**
     * After a full roster, index 0 is the AccountEntry and index 1 the default group, followed by
     * one ContactGroup per group name. setRoster synchronizes on this vector while it changes it.
     */
    private static Vector roster = new Vector();
    /**
     * ChangeListener objects added by register. setRoster tells each of them after every roster
     * result or push.
     */
    private static Vector listeners = new Vector();
    /**
     * BoshConnection rows for subscription requests, at most one per sender jid.
     */
    private static Vector pendingItems = new Vector();
    /**
     * Conversation lines keyed by jid or room address. Each value is a Vector of "name: text"
     * strings.
     */
    private static Hashtable history = new Hashtable();
    private static Timer timer = new Timer();
    /** Takes what a task of the timer schedules: MicroEmulator's timer misses a task added while it runs one. */
    static Timer retryTimer = new Timer();
    private static HttpManager httpManager = new HttpManager();
    /**
     * The group picked on the group list. getListedGroup uses it only while the roster still holds
     * this same object.
     */
    private static ContactGroup selectedGroup;
    private static ContactGroupScreen groupScreen;
    /**
     * Remembered by removeChat so that clearChatHistory knows which room's lines to drop.
     */
    private static ChatEntry removedChat;
    private static SelfInfo selfInfo = new SelfInfo();
    /**
     * Built by showLogin and set back to null by setTexts, so new texts lead to a rebuilt screen.
     */
    private static Screen login;
    private static LabeledTextField userField;
    private static LabeledTextField passwordField;
    private static Image splashImage;
    /**
     * The session state number read by isLoggedIn, isConnecting and isSynced.
     */
    private static int state;
    /**
     * Grows with every addReceivedBytes call; nothing here resets it.
     */
    private static int receivedBytes;

    public static Image defaultAvatarImage;
    public static Image splashIcon;
    public static long lastLoginTime;
    public static long lastSyncTime;
    public static Object sessionToken;
    public static Object cachedAvatars;

    // record fields of a store
    public String name;
    /**
     * Of the record fields, only user, password, linkedAccount, enabled, linked, countryCode,
     * countryName and mode are written by saveStore and read back by load. The name field only
     * picks the record store.
     */
    public String user;
    public String password;
    public boolean flagged;
    public Object contactOptions;
    public String linkedAccount = "";
    public boolean enabled;
    public boolean linked;
    public String countryCode = "";
    public String countryName = "";
    public boolean changed;
    public int mode;
    public int flags;
    public Object options;
    public Hashtable values = new Hashtable();

    // row info of a chat
    public String displayName;
    public String statusText;

    /** A store record kept in the record store of that name. */
    private AppState(String name)
    {
        // name must be set before load, because load opens the record store of that name.
        this.name = name;
        load();
    }

    public AppState(ChatEntry chat)
    {
    }

    /** The style holder of the markup pages. */
    public AppState(boolean a, boolean b, boolean c, boolean d, boolean e)
    {
    }

    public static AppState getInstance()
    {
        // Created on first use. getGroupDefaults changes the flags of this shared object.
        if (instance == null)
            instance = new AppState(false, false, false, false, false);
        return instance;
    }

    // ---- texts

    /**
     * Reads the shipped texts, one "id=text" line each, in UTF-8.
     */
    public static void loadTexts()
    {
        try
        {
            // A missing resource gives a null stream, and the exception that follows lands in the
            // catch below like any read error.
            InputStream in = AppState.class.getResourceAsStream("/texts.txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Copies the stream in chunks of up to 1024 bytes until read returns 0 or -1.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            in.close();
            setTexts(out.toByteArray());
        }
        catch (Exception e)
        {
            HttpPage.handleError(e, "AppState.loadTexts()");
        }
    }

    /**
     * Replaces the texts with those of a language file's data ("id=text" lines, UTF-8); the login
     * screen is built again with them.
     */
    public static void setTexts(byte[] data) throws java.io.UnsupportedEncodingException
    {
        // Dropping the login screen makes the next showLogin rebuild it with the new texts.
        login = null;
        String all = new String(data, "UTF-8");
        int start = 0;
        // Lines are cut at '\n', and trim removes a trailing '\r', so "12 = Hello\r" stores id 12
        // with the text "Hello".
        while (start < all.length())
        {
            int end = all.indexOf('\n', start);
            if (end < 0)
                end = all.length();
            String line = all.substring(start, end);
            int eq = line.indexOf('=');
            // A line with no '=', or with '=' at its start, is skipped. A key that is not a number
            // throws NumberFormatException out of the method, and the lines after it are not read.
            // Ids are stored into the existing table, so ids absent from the data keep their old
            // text.
            if (eq > 0)
                texts.put(Integer.valueOf(line.substring(0, eq).trim()), line.substring(eq + 1).trim());
            start = end + 1;
        }
    }

    public static String getText(short id)
    {
        // Unknown ids give "" rather than null.
        String s = (String) texts.get(new Integer(id));
        return s == null ? "" : s;
    }

    /**
     * The text with "%s" replaced by the argument.
     */
    public static String getText(short id, String arg)
    {
        String s = getText(id);
        int i = s.indexOf("%s");
        // Only the first "%s" is replaced, so "Hi %s!" with "Ann" gives "Hi Ann!". A text without
        // "%s" gets the argument after a space, as in "Hi Ann".
        return i < 0 ? s + " " + arg : s.substring(0, i) + arg + s.substring(i + 2);
    }

    /**
     * A value as shown: kind 6 is the text of a request's status.
     */
    public static String format(int kind, int value)
    {
        // Kind 6 maps the value onto text ids counted from 22, so value 1 gives text 23. Any other
        // kind gives the plain number.
        return kind == 6 ? getText((short) (22 + value)) : String.valueOf(value);
    }

    // ---- settings and the program

    /**
     * The messaging domain: the system property "domain", else the MIDlet property "Domain",
     * else "example".
     */
    public static String getDomain()
    {
        String d = Nimbuzz.getSetting("domain", "Domain");
        // An empty setting counts as unset, so both a missing property and "" give "example".
        return d.length() == 0 ? "example" : d;
    }

    public static Nimbuzz getMidlet()
    {
        return MainController.getMidlet();
    }

    public static HttpManager getHttpManager()
    {
        return httpManager;
    }

    public static Timer getTimer()
    {
        return timer;
    }

    public static boolean isPredictiveInput()
    {
        return false;
    }

    /** The avatar setting: the selected contact's avatar is fetched and shown on its row. */
    public static boolean showAvatars()
    {
        return true;
    }

    public static boolean canEditGroups()
    {
        return true;
    }

    public static void addReceivedBytes(int n)
    {
        receivedBytes += n;
    }

    public static void resetIdleTimer()
    {
    }

    /**
     * Every key gives the same colour, 0xeeeeee.
     */
    public int getColor(String key)
    {
        return 0xeeeeee;
    }

    /**
     * Loads a markup page (a form is sent this way too); the reply is shown as a page.
     */
    public void sendRequest(String url, String method, Hashtable headers, byte[] body)
    {
        // The URL goes into adText and the upper-cased method into contentType, so "get" becomes
        // "GET".
        HttpPage request = new HttpPage(false, false, false, false, false, false);
        request.adText = url;
        request.contentType = method.toUpperCase();
        request.body = body;
        // Without headers, the request keeps the headers the new HttpPage starts with.
        if (headers != null)
            request.headers = headers;
        // A new PageScreen is made for every request, so each reply gets its own page.
        request.listener = new PageScreen();
        // Handed to the single HttpManager shared by every page request.
        httpManager.send(request);
    }

    public static void setSplashImage(Image image)
    {
        // The picture is stored first, so showSplash can add it whether or not the login screen
        // exists yet; showLogin calls showSplash again later.
        splashImage = image;
        showSplash();
    }

    /**
     * Shows the ad picture and the splash text under the login fields, once both the picture
     * and the login screen are there.
     */
    private static synchronized void showSplash()
    {
        // Before the splash is added, the login screen holds its two fields, so more than two
        // items means the splash is already there and it is never added twice. synchronized keeps
        // two callers from both passing this check.
        if (login == null || splashImage == null || login.getItemCount() > 2)
            return;
        // The ad text is wrapped to the screen width less 4 pixels, for the first line and for the
        // later ones alike.
        String[] lines = MainController.wrapText(SplashInfo.getAd().adText, EncodingUtil.getDefaultFont(),
            Screen.getWidth() - 4, Screen.getWidth() - 4, true);
        // Index -1 adds the picture with empty text, and each later index adds one wrapped line
        // without a picture. None of these items takes focus, so the fields keep it.
        for (int i = -1; i < lines.length; i++)
        {
            BaseItem item = new IconTextItem(0, 0, 2, 2, i < 0 ? 4 : 0, 0, login, null,
                i < 0 ? splashImage : null, null, null, i < 0 ? "" : lines[i]);
            item.focusable = false;
            login.addLayer(item);
        }
        MainController.repaint();
    }

    // ---- the stores

    public static AppState getSession()
    {
        // Made on first use by loading the "session" store. The other store getters follow the
        // same pattern with their own names.
        if (session == null)
            session = new AppState("session");
        return session;
    }

    public static AppState getSettings()
    {
        if (settings == null)
            settings = new AppState("settings");
        return settings;
    }

    public static AppState getPending()
    {
        if (pending == null)
            pending = new AppState("pending");
        return pending;
    }

    public static AppState getStore()
    {
        if (store == null)
            store = new AppState("main");
        return store;
    }

    public static void saveSettings()
    {
        // Only the settings record is saved here; the session, pending and main records need their
        // own saveStore calls.
        saveStore(getSettings());
    }

    public static boolean needsClear()
    {
        return queue != null;
    }

    public static Vector getQueue()
    {
        return queue;
    }

    public static void setQueue(Vector v)
    {
        queue = v;
    }

    /**
     * Writes the record's fields to its record store, replacing what was there.
     */
    public static void saveStore(AppState s)
    {
        try
        {
            // The order of writes here is the record layout and must match load exactly. A new
            // field has to be written and read at the same position on both sides.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // A null user or password is written as "". load turns an empty user back into null
            // but keeps an empty password as "".
            out.writeUTF(s.user == null ? "" : s.user);
            out.writeUTF(s.password == null ? "" : s.password);
            out.writeUTF(s.linkedAccount);
            out.writeBoolean(s.enabled);
            out.writeBoolean(s.linked);
            out.writeUTF(s.countryCode);
            out.writeUTF(s.countryName);
            out.writeInt(s.mode);
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(s.name, true);
            // Each store keeps a single record. The first save adds it, and RMS numbers the first
            // record 1, so later saves overwrite record 1.
            if (rs.getNumRecords() == 0)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            HttpPage.handleError(e, "AppState.saveStore()");
        }
    }

    private void load()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            // A new or empty store leaves every field at its default.
            if (rs.getNumRecords() > 0)
            {
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(1)));
                user = in.readUTF();
                password = in.readUTF();
                linkedAccount = in.readUTF();
                enabled = in.readBoolean();
                linked = in.readBoolean();
                countryCode = in.readUTF();
                countryName = in.readUTF();
                mode = in.readInt();
                // An empty user means none was stored, matching saveStore, which writes null as
                // "".
                if (user.length() == 0)
                    user = null;
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            HttpPage.handleError(e, "AppState.load()");
        }
    }

    // ---- session

    public static AppState getCurrentUser()
    {
        // The session record counts as a user only once a user name is stored.
        return getSession().user == null ? null : getSession();
    }

    /**
     * Logs the stored user in again, if there is one.
     */
    public static void startSession(AppState user)
    {
        // Nothing happens without a stored user and password; otherwise the login handler connects
        // with them.
        if (user != null && user.password != null)
            getLoginHandler().connect(user.user, user.password);
    }

    public static boolean isLoggedIn()
    {
        return state == 5;
    }

    public static int getState()
    {
        return state;
    }

    public static void setState(int s)
    {
        state = s;
    }

    public static boolean isConnecting()
    {
        return state == 2;
    }

    public static boolean isSynced()
    {
        return state == 5;
    }

    public static boolean isWaiting()
    {
        return false;
    }

    public static MainController getLoginHandler()
    {
        return MainController.getInstance();
    }

    /**
     * State 3: the reconnection manager tries the servers.
     */
    public static void reconnect()
    {
        // The state becomes 3 before the reconnection starts, so isConnecting and isLoggedIn are
        // both false while it runs.
        state = 3;
        MainController.getConnection(null).reconnection.startReconnection();
    }

    public static void setOffline(boolean off)
    {
        MainController.offline = off;
    }

    public static void setLoading(boolean loading)
    {
    }

    public static void setRequesting(boolean requesting)
    {
    }

    public static Object getPendingRequest()
    {
        return null;
    }

    public static void setSyncing(boolean syncing)
    {
        // true sets state 5, which both isLoggedIn and isSynced read; false sets 4.
        state = syncing ? 5 : 4;
    }

    public static void resetTimers()
    {
    }

    public static int getRetryCount()
    {
        return 0;
    }

    public static void scheduleRetry()
    {
        // A delay of 0 runs the TimeoutTimerTask at once on retryTimer rather than on timer.
        retryTimer.schedule(new TimeoutTimerTask((short) 0), 0);
    }

    /**
     * Ends the session; the next login uses the transport of the settings again.
     */
    public static void logout()
    {
        MidletContext connection = MainController.getConnection(null);
        // Disconnecting comes first. The server choice and state 0 apply only to the next login,
        // which showLogin then offers.
        connection.disconnect();
        connection.selectServer(connection.getDefaultServer());
        state = 0;
        MainController.getInstance().closeDialog();
        showLogin();
    }

    public static ContactEntry2[] getPendingContacts()
    {
        return null;
    }

    public static void sendContacts(ContactEntry2[] contacts, Object options, boolean add)
    {
    }

    /**
     * The own account's entry of the roster, once logged in.
     */
    public static AccountEntry getAccount()
    {
        // Element 0 is the AccountEntry that setRoster puts first on a full roster. Before the
        // state reaches 5 this returns null, and callers check for that.
        return isLoggedIn() ? (AccountEntry) roster.elementAt(0) : null;
    }

    public static String getOwnJid()
    {
        // Joins the stored user name and the domain, so "ann" with default settings gives
        // "ann@example".
        return getSession().user + "@" + getDomain();
    }

    public static SelfInfo getSelfInfo()
    {
        return selfInfo;
    }

    // ---- screens

    /**
     * Shows the login screen: the user name and the masked password.
     */
    public static void showLogin()
    {
        // The screen is built once per set of texts, while the user field is filled again from the
        // session on every call.
        if (login == null)
        {
            login = new Screen();
            login.title = getText((short) 3);
            userField = new LabeledTextField(0, 0, 2, 2, 0, 0, login, null, TextField.ANY, 64, getText((short) 4));
            passwordField = new LabeledTextField(0, 0, 2, 2, 0, 0, login, null, TextField.PASSWORD, 64, getText((short) 5));
            login.addLayer(userField);
            login.addLayer(passwordField);
            // The first number of each entry is the command id that runCommand receives. Each
            // label is the text of the same id, except exit (41), which uses text 9.
            login.showMenu(new FieldManager[] {new FieldManager(40, getText((short) 3), null, true, false),
                new FieldManager(60, getText((short) 60), null, true, false),
                new FieldManager(64, getText((short) 64), null, true, false),
                new FieldManager(72, getText((short) 72), null, true, false),
                new FieldManager(75, getText((short) 75), null, true, false),
                new FieldManager(41, getText((short) 9), null, true, false),
                new FieldManager(80, getText((short) 80), null, true, false)});
            login.setLeftLabel(getText((short) 10));
            login.setRightLabel(getText((short) 9));
        }
        // A stored user name goes into the user field; the password field is left as it is.
        if (getSession().user != null)
            userField.onTextEntered(getSession().user);
        MainController.show(login);
        // Called last, so the splash lands under the fields when the picture has already arrived.
        showSplash();
    }

    /**
     * Shows a screen of the session: 2 the group list; 7 and 8 the contacts as a check list,
     * whose picked ones get a message (7) or are invited to a new group chat (8).
     */
    public static void showScreen(final int id)
    {
        if (id == 2)
        {
            // The group screen is made once and reused. It is set back to mode 2 each time because
            // showGroupMembers switches it to mode 1.
            if (groupScreen == null)
                groupScreen = new ContactGroupScreen(2);
            groupScreen.setMode(2);
            groupScreen.reload();
        } else if (id == 7 || id == 8)
        {
            // The contacts are taken once, when the screen opens. The check list's indexes match
            // this Vector because the names below are built from it in the same order.
            final Vector contacts = getContacts(false);
            class Picker extends Screen implements ListListener
            {
                ContactListView list = new ContactListView(display, viewHeight, 4, this, 1, this);

                public void applySelection()
                {
                    // The picked contacts go into a temporary Contact2 named with text 200, not
                    // into the roster.
                    Contact2 picked = new Contact2(getText((short) 200));
                    for (int i = 0; i < contacts.size(); i++)
                        if (list.checked[i])
                            picked.getMembers().addElement(contacts.elementAt(i));
                    // With nothing checked, a dialog is shown and the picker stays open.
                    if (picked.getTotalCount() == 0)
                    {
                        controller.showDialog(3, null, getText((short) 202), null);
                        return;
                    }
                    // A single pick takes the contact's display name as the group's name.
                    if (picked.getTotalCount() == 1)
                        picked.name = ((ContactEntry2) picked.getMembers().elementAt(0)).getDisplayName();
                    // The picker is left before the message prompt or the group chat opens.
                    controller.goBack();
                    if (id == 7)
                        controller.getPage().promptGroupMessage(picked);
                    else
                        controller.getPage().createGroupChat(picked);
                }

                public void onIndexChanged(int index)
                {
                }
            }
            Picker picker = new Picker();
            String[] names = new String[contacts.size()];
            for (int i = 0; i < names.length; i++)
                names[i] = ((ContactEntry2) contacts.elementAt(i)).getDisplayName();
            picker.list.setItems(names);
            picker.list.setTitle(getText((short) 259), picker);
            picker.addLayer(picker.list);
            // Commands 7 and 8 share the same picker and differ only in the title and in what
            // applySelection does.
            picker.title = getText((short) (id == 7 ? 357 : 366));
            picker.setLeftLabel(getText((short) 1));
            picker.setRightLabel(getText((short) 8));
            MainController.show(picker);
        }
    }

    /**
     * The group screen turns to the check list of the group's members.
     */
    public static void showGroupMembers(ContactGroup group)
    {
        groupScreen.setMode(1);
        groupScreen.setGroup(group);
        groupScreen.reload();
    }

    /**
     * Runs a program command: 40 logs in with the login fields, 41 and the right soft key of the
     * login screen exit, 20 shows the pending requests; 60 asks for the registration picture and 61 registers with the fields
     * of its screen; 64 opens and 65 sends the forgotten password form; 72 asks for the language
     * list and 73 for the file of the language chosen there; 75 checks for an update; 80 opens the page of the setting "page" (index.xml) of
     * the services.
     */
    public static void runCommand(int command, Vector data)
    {
        MainController controller = getLoginHandler();
        Screen current = MainController.getCurrentScreen();
        // Command ids not listed do nothing. Command 61 reads items 1 to 3 of the current screen,
        // index 0 being the picture that showForm adds first when given one. Command 65 reads item
        // 0 of the forgotten-password form, which has no picture. Command 60 asks for a picture as
        // wide as the screen less 8 pixels and 32 pixels high.
        if (command == 40)
            getLoginHandler().connect(userField.text, passwordField.text);
        else if (command == 41)
            new ExitThread().start();
        else if (command == 20)
            showRequests();
        else if (command == 60)
            HttpPage.requestSessionImage(Screen.getWidth() - 8, 32, controller);
        else if (command == 61)
            HttpPage.register(field(current, 1), field(current, 2), null, field(current, 3), controller);
        else if (command == 64)
            showForm((short) 64, null, new short[] {77}, 65);
        else if (command == 65)
            HttpPage.forgotPassword(field(current, 0), controller);
        else if (command == 72)
            HttpPage.requestLanguageList(controller);
        else if (command == 73)
        {
            // The focused row of the current language list picks the entry, and element 3 of that
            // entry is what requestLanguageFile receives.
            MainController.language = (String[]) MainController.languages.elementAt(current.focusIndex);
            HttpPage.requestLanguageFile(MainController.language[3], controller);
        }
        else if (command == 75)
            HttpPage.checkForUpdate();
        else if (command == 80)
        {
            String page = Nimbuzz.getSetting("page", "Page");
            HttpPage.getDefault();
            HttpPage.getSessionHolder().sendRequest("http://services." + getDomain() + "/pages/"
                + (page.length() == 0 ? "index.xml" : page), "GET", null, null);
        }
    }

    private static String field(Screen form, int index)
    {
        // The cast throws ClassCastException when the item at that index is not a
        // LabeledTextField.
        return ((LabeledTextField) form.getItem(index)).text;
    }

    /**
     * Shows a screen of text fields (the password one masked) under the picture, if any; its
     * menu entry OK runs the command.
     */
    static Screen showForm(short title, Image picture, short[] labels, int command)
    {
        Screen form = new Screen();
        form.title = getText(title);
        // A picture, when given, becomes the non-focusable item 0, so the fields start at index 1
        // instead of 0.
        if (picture != null)
        {
            BaseItem item = new IconTextItem(0, 0, 4, 4, 2, 2, form, null, picture, null, null, "");
            item.focusable = false;
            form.addLayer(item);
        }
        // A field labelled with text id 5 is masked as a password. Every field takes at most 64
        // characters.
        for (int i = 0; i < labels.length; i++)
            form.addLayer(new LabeledTextField(0, 0, 2, 2, 0, 0, form, null,
                labels[i] == 5 ? TextField.PASSWORD : TextField.ANY, 64, getText(labels[i])));
        // The only menu entry carries the given command id, under the label of text 1.
        form.showMenu(new FieldManager[] {new FieldManager(command, getText((short) 1), null, true, false)});
        form.setLeftLabel(getText((short) 10));
        form.setRightLabel(getText((short) 6));
        MainController.show(form);
        return form;
    }

    /**
     * The roster is in: the session is up and the roster screen shows it; another user than
     * the last one starts on the roster, titled with the new user.
     */
    static void onLoggedIn()
    {
        // The state is set to 5 first, because updateStatus below sends nothing in any other
        // state.
        state = 5;
        lastLoginTime = System.currentTimeMillis();
        lastSyncTime = lastLoginTime;
        // The check has to come before selfInfo.userName is overwritten below. A user other than
        // the last one, including on the first login, gets showRoster.
        if (!getSession().user.equals(selfInfo.userName))
            ChatScreen.getInstance().showRoster();
        selfInfo.userName = getSession().user;
        MainController.offline = false;
        updateStatus(0);
        MainController.getInstance().closeDialog();
        // the open chats are listed once the session is up
        ChatScreen.rosterChanged(null);
        MainController.show(ChatScreen.getInstance());
    }

    /**
     * The resource of this client: the setting "resource", else "mobile".
     */
    static String getResource()
    {
        String r = Nimbuzz.getSetting("resource", "Resource");
        return r.length() == 0 ? "mobile" : r;
    }

    /**
     * Takes the items of a roster result (push false: the whole roster) or of a roster push. The
     * roster holds the own account, the default group with every contact, then one group per
     * group name. A pushed contact keeps its place, and its subscription when the item has none.
     * The registered listeners are told: change 2 for a push, 3 for the whole roster.
     */
    static void setRoster(Vector items, boolean push)
    {
        // The whole update holds the roster's lock, and the listeners are told only after it is
        // released.
        synchronized (roster)
        {
            if (!push)
            {
                // Only a full roster resets the per-user data, comparing with the user that
                // onLoggedIn last stored.
                if (!getSession().user.equals(selfInfo.userName))
                {
                    // another user: none of the previous user's chats, and the own avatar is asked for
                    ChatManager.getRosterItems().removeAllElements();
                    ChatManager.getPendingMessages().removeAllElements();
                    history.clear();
                    selfInfo.avatar = MainController.getAvatarCache().getAvatar(getOwnJid());
                    MainController.getAvatarCache().requestAvatar(getOwnJid());
                }
                // A full roster rebuilds the vector from scratch: the account first, then the
                // default group named with text 257, with flags 1 and 4.
                roster.removeAllElements();
                AccountEntry account = new AccountEntry();
                account.name = getSession().user;
                roster.addElement(account);
                ContactGroup all = new ContactGroup(getText((short) 257));
                all.flags = 1 | 4;
                roster.addElement(all);
            }
            // For a push, the default group is the one left by the last full roster.
            ContactGroup all = getDefaultGroup();
            for (int i = 0; i < items.size(); i++)
            {
                XmlStanza item = (XmlStanza) items.elementAt(i);
                String jid = item.getAttribute("jid");
                ContactEntry2 contact = findContact(jid);
                // The contact's index in the default group is taken before the removal, so the
                // contact can go back to the same place. A contact at index 2 is removed from
                // every group and then inserted at index 2 again.
                int place = all.getMembers().indexOf(contact);
                if (contact != null)
                    for (int g = 0; g < roster.size(); g++)
                        if (roster.elementAt(g) instanceof ContactGroup)
                            ((ContactGroup) roster.elementAt(g)).removeContact(contact);
                // A removed contact is already out of every group and is simply not added back.
                if ("remove".equals(item.getAttribute("subscription")))
                    continue;
                String name = item.getAttribute("name");
                // a contact with an open chat keeps it, offline until its presence comes
                Vector chats = ChatManager.getRosterItems();
                // Only for a jid not in the roster: the contact object of an open chat is reused,
                // so the chat keeps pointing at the roster entry.
                for (int c = 0; contact == null && c < chats.size(); c++)
                    if (chats.elementAt(c) instanceof RosterItem && ((RosterItem) chats.elementAt(c)).getJid().equals(jid))
                        (contact = ((RosterItem) chats.elementAt(c)).getContact()).presence = 5;
                if (contact == null)
                {
                    // offline until its presence comes
                    contact = new ContactEntry2(jid, name == null ? jid : name);
                    contact.presence = 5;
                } else if (name != null)
                    contact.name = name;
                // When the item has no subscription attribute, the contact keeps the one it had.
                if (item.getAttribute("subscription") != null)
                    contact.subscription = item.getAttribute("subscription");
                Vector children = item.getChildren();
                // The groups array is rebuilt from the item's child elements, one group name each.
                contact.groups = new String[children.size()];
                // A new contact, with place -1, goes at the end of the default group.
                all.getMembers().insertElementAt(contact, place < 0 ? all.getCount() : place);
                for (int g = 0; g < children.size(); g++)
                {
                    String groupName = ((XmlStanza) children.elementAt(g)).getText();
                    contact.groups[g] = groupName;
                    ContactGroup group = findGroup(groupName);
                    // A group name not seen before becomes a new group at the end of the roster,
                    // with the defaults of user-made groups (flag 16).
                    if (group == null)
                    {
                        group = new ContactGroup(groupName);
                        group.setDefaults(getGroupDefaults().flags, getGroupDefaults().options);
                        roster.addElement(group);
                    }
                    group.addContact(contact);
                }
            }
        }
        ChatScreen.rosterChanged(null);
        for (int i = 0; i < listeners.size(); i++)
            ((ChangeListener) listeners.elementAt(i)).onRosterChanged(null, null, push ? 2 : 3);
    }

    /**
     * A contact's presence: its show, status and features, or a subscription request.
     */
    static void onPresence(PresenceStanza p)
    {
        String from = p.getAttribute("from");
        if (from == null)
            return;
        // The lookup uses the bare jid, so any resource of a roster contact updates the same
        // entry.
        ContactEntry2 contact = findContact(RosterItem.toBareJid(from));
        String type = p.getAttribute("type");
        // A subscription request is handled even when the sender is not in the roster, so contact
        // may be null there.
        if ("subscribe".equals(type))
        {
            onSubscriptionRequest(from, contact);
            return;
        }
        if (contact == null)
            return;
        // The RosterItem is created on the first presence and kept on the contact, so chats and
        // the unread list share the same object.
        if (contact.rosterItem == null)
            contact.rosterItem = new RosterItem(contact);
        // Only "unavailable" and a missing type change the contact; any other type returns before
        // the repaint.
        if ("unavailable".equals(type))
            contact.presence = 5;
        else if (type == null)
        {
            XmlStanza show = p.getChild("show");
            String s = show == null ? "" : show.getText();
            // "away" gives 2, "xa" 3 and "dnd" 4. No show element, or any other value, gives 1.
            contact.presence = "away".equals(s) ? 2 : "xa".equals(s) ? 3 : "dnd".equals(s) ? 4 : 1;
            XmlStanza status = p.getChild("status");
            contact.statusMessage = status == null || status.getText() == null ? "" : status.getText();
            int slash = from.indexOf('/');
            // The resource is whatever follows the first slash of the full jid, or null when there
            // is no slash.
            contact.resource = slash < 0 ? null : from.substring(slash + 1);
            XmlStanza c = p.getChild("c");
            // A space is appended so the loop below also takes the last word. A ver of "a b"
            // becomes "a b " and yields the features "a" and "b"; a missing ver yields none.
            String ver = c == null || c.getAttribute("ver") == null ? "" : c.getAttribute("ver") + " ";
            contact.features.removeAllElements();
            for (int i = ver.indexOf(' '); i >= 0; ver = ver.substring(i + 1), i = ver.indexOf(' '))
                contact.features.addElement(ver.substring(0, i));
        } else
            return;
        ChatScreen.rosterChanged(contact);
    }

    /**
     * A chat message: it goes to the contact's conversation and counts as unread unless that
     * chat is open.
     */
    static void onMessage(MessageStanza m)
    {
        XmlStanza body = m.getChild("body");
        String from = m.getAttribute("from");
        // A group chat line with a body goes only to the room handler.
        if ("groupchat".equals(m.getAttribute("type")) && body != null)
        {
            onRoomMessage(from, body.getText());
            return;
        }
        XmlStanza x = m.getChild("x");
        // getAccount is null unless the state is 5, so invitations that arrive before login are
        // dropped.
        if (x != null && x.getChild("invite") != null && getAccount() != null)
        {
            // an invitation to the room it comes from: a room of the account, not joined yet,
            // listed once and not while its group chat is open
            Vector rooms = getAccount().chats;
            for (int i = 0; i < rooms.size(); i++)
                if (((ChatEntry) rooms.elementAt(i)).name.equals(from))
                    return;
            rooms = ChatManager.getRosterItems();
            for (int i = 0; i < rooms.size(); i++)
                if (rooms.elementAt(i) instanceof Contact2 && MainController.roomAddress(((Contact2) rooms.elementAt(i)).jid).equals(from))
                    return;
            ChatEntry chat = new ChatEntry();
            chat.name = from;
            getAccount().chats.addElement(chat);
            ChatScreen.rosterChanged(null);
            return;
        }
        ContactEntry2 contact = from == null ? null : findContact(RosterItem.toBareJid(from));
        // Messages without text, and messages from senders outside the roster, are dropped.
        if (body == null || body.getText() == null || contact == null)
            return;
        if (contact.rosterItem == null)
            contact.rosterItem = new RosterItem(contact);
        RosterItem item = contact.rosterItem;
        // Kind 0 stores the line under the contact's jid, with the contact's display name as the
        // speaker.
        addHistory(0, new MainController(0, contact.jid, contact.getDisplayName(), null, true), body.getText());
        // The message counts as unread unless the chat screen is showing and its current item is
        // this very one.
        boolean open = MainController.getCurrentScreen() == ChatScreen.getInstance() && ChatScreen.getInstance().getCurrent() == item;
        ChatManager.addMessage(item, body.getText(), !open);
        MainController.updateSlots();
        ChatScreen.rosterChanged(contact);
    }

    /**
     * A message of a group chat room: it goes to the open group chat of that room, under the
     * sender's nick.
     */
    static void onRoomMessage(String from, String text)
    {
        // "room@conf/ann" gives the room "room@conf" and the nick "ann".
        String room = RosterItem.toBareJid(from);
        Vector chats = ChatManager.getRosterItems();
        // The loop does not stop at a match, so every open group chat with that room address gets
        // the line. When none is open, the message is dropped.
        for (int i = 0; i < chats.size(); i++)
        {
            Object chat = chats.elementAt(i);
            if (chat instanceof Contact2 && MainController.roomAddress(((Contact2) chat).jid).equals(room))
            {
                addHistory(0, new MainController(0, room, from.substring(room.length() + 1), null, true), text);
                ChatManager.addMessage(chat, text, !(MainController.getCurrentScreen() == ChatScreen.getInstance()
                    && ChatScreen.getInstance().getCurrent() == chat));
                MainController.updateSlots();
                ChatScreen.rosterChanged(null);
            }
        }
    }

    /**
     * A request to see the user's presence becomes a pending item of the roster's banner, once
     * per sender.
     */
    static void onSubscriptionRequest(String from, ContactEntry2 contact)
    {
        // A repeat request from the same sender jid is ignored while the first one is pending.
        for (int i = 0; i < pendingItems.size(); i++)
            if (from.equals(((BoshConnection) pendingItems.elementAt(i)).fromJid))
                return;
        if (contact != null && contact.rosterItem == null)
            contact.rosterItem = new RosterItem(contact);
        // The sender is also set as sessionId before the banner row is built from the request.
        MainController request = new MainController(1, from, null, null, true);
        request.sessionId = from;
        pendingItems.addElement(BoshConnection.fromRequest(request));
        ChatScreen.rosterChanged(null);
    }

    /**
     * The pending requests, one row each; FIRE on a row asks whether to accept it, and the
     * answer (subscribed, or unsubscribed for Cancel) goes to the sender.
     */
    static void showRequests()
    {
        Screen requests = new Screen()
        {
            public void onFire()
            {
                // selectedRow indexes pendingItems directly, because buildScreen adds one row per
                // item in the same order.
                BoshConnection request = (BoshConnection) pendingItems.elementAt(selectedRow);
                controller.showDialog(7, null, getText((short) 24, request.getDisplayJid()), this);
            }

            public void onDialogClosed(int keyCode)
            {
                // Closing the dialog answers as choice 0, which sends "unsubscribed".
                onConfirm(0);
            }

            public void onConfirm(int choice)
            {
                BoshConnection request = (BoshConnection) pendingItems.elementAt(selectedRow);
                Hashtable attributes = new Hashtable();
                attributes.put("to", request.fromJid);
                // Only choice 1 accepts; any other value refuses.
                attributes.put("type", choice == 1 ? "subscribed" : "unsubscribed");
                MainController.getConnection(null).send(new PresenceStanza(attributes));
                // The request is dropped after the answer is sent, and then the rows are rebuilt
                // and the banner repainted.
                pendingItems.removeElement(request);
                reload();
                ChatScreen.rosterChanged(null);
            }

            public void buildScreen()
            {
                for (int i = 0; i < pendingItems.size(); i++)
                {
                    BoshConnection request = (BoshConnection) pendingItems.elementAt(i);
                    addLayer(new IconTextItem(0, Graphics.TOP | Graphics.LEFT, 2, 2, 2, 2, this, this, null, null, null,
                        request.getDisplayJid() + " " + request.cookie));
                }
            }
        };
        requests.title = getText((short) 23);
        requests.setRightLabel(getText((short) 6));
        requests.reload();
    }

    public static void register(ChangeListener listener)
    {
        // There is no way to remove a listener, and one registered twice is told twice.
        listeners.addElement(listener);
    }

    // ---- roster

    public static Vector getRoster()
    {
        return roster;
    }

    public static Vector getRosterEntries()
    {
        // Returns the same vector as getRoster, not a copy.
        return roster;
    }

    /**
     * The contacts of the default group (only those online when asked), in a new Vector.
     */
    public static Vector getContacts(boolean online)
    {
        Vector contacts = new Vector();
        Vector members = getDefaultGroup().getMembers();
        for (int i = 0; i < members.size(); i++)
        {
            ContactEntry2 contact = (ContactEntry2) members.elementAt(i);
            // Online means presence 1 to 4, so 0 and 5 are left out when online is true.
            if (!online || contact.presence >= 1 && contact.presence <= 4)
                contacts.addElement(contact);
        }
        return contacts;
    }

    public static ContactGroup getSelectedGroup()
    {
        return selectedGroup;
    }

    public static void selectGroup(ContactGroup group)
    {
        selectedGroup = group;
    }

    public static ContactGroup findGroup(String name)
    {
        for (int i = 0; i < roster.size(); i++)
        {
            Object entry = roster.elementAt(i);
            // Returns the first group with exactly that name, which may be the default group
            // itself.
            if (entry instanceof ContactGroup && ((ContactGroup) entry).name.equals(name))
                return (ContactGroup) entry;
        }
        return null;
    }

    public static ContactGroup getDefaultGroup()
    {
        // The default group is found by its name, text 257.
        return findGroup(getText((short) 257));
    }

    /**
     * The group the roster lists: the one chosen on the group list while the roster holds it,
     * else the default group.
     */
    public static Contact2 getListedGroup()
    {
        // A full roster replaces every group object, so an earlier selection no longer counts and
        // the default group is listed.
        return roster.contains(selectedGroup) ? selectedGroup : getDefaultGroup();
    }

    /**
     * What a group made by the user takes: flag 16, its contacts can be imported.
     */
    public static AppState getGroupDefaults()
    {
        // Sets flag 16 on the shared instance on every call. The options are whatever that
        // instance holds.
        getInstance().flags = 16;
        return getInstance();
    }

    /**
     * The contact of that bare jid in the default group, or null.
     */
    public static ContactEntry2 findContact(String jid)
    {
        // Only the default group is searched, since it holds every contact. The result is null
        // before the first roster.
        ContactGroup all = getDefaultGroup();
        if (all != null)
        {
            Vector members = all.getMembers();
            for (int i = 0; i < members.size(); i++)
                if (((ContactEntry2) members.elementAt(i)).jid.equals(jid))
                    return (ContactEntry2) members.elementAt(i);
        }
        return null;
    }

    public static Vector getPendingItems()
    {
        return pendingItems;
    }

    public static void clearPending()
    {
    }

    /**
     * Takes the room out of the account's rooms; clearChatHistory then drops what was said in it.
     */
    public static void removeChat(ChatEntry chat)
    {
        // removeChat must run before clearChatHistory, which reads the room remembered here.
        getAccount().chats.removeElement(chat);
        removedChat = chat;
    }

    public static void clearChatHistory()
    {
        // The history is keyed by the room address, not by the stored name.
        history.remove(MainController.roomAddress(removedChat.name));
    }

    /**
     * Adds a line to the conversation with entry.sender: kind 1 or 2 is the user's own message,
     * 0 one received.
     */
    public static void addHistory(int kind, MainController entry, String text)
    {
        // A line received from Ann is stored as "Ann: hi". Own lines use the user name that
        // onLoggedIn stored.
        getHistory(entry.sender).addElement((kind == 0 ? entry.title : selfInfo.userName) + ": " + text);
    }

    static Vector getHistory(String jid)
    {
        Vector lines = (Vector) history.get(jid);
        // The first use of a jid creates and stores an empty history.
        if (lines == null)
        {
            lines = new Vector();
            history.put(jid, lines);
        }
        return lines;
    }

    /**
     * Sends the own presence: the show of the own status, its message and the features.
     */
    public static void updateStatus(int reason)
    {
        MidletContext connection = MainController.getConnection(null);
        // Nothing is sent unless the state is 5.
        if (state != 5)
            return;
        Hashtable attributes = new Hashtable();
        // An own presence of 5 is sent with type "invisible"; 2 adds show "away" and 4 adds show
        // "dnd". Any other value sends a plain presence with no show.
        if (selfInfo.presence == 5)
            attributes.put("type", "invisible");
        PresenceStanza presence = new PresenceStanza(attributes);
        if (selfInfo.presence == 2 || selfInfo.presence == 4)
        {
            XmlStanza show = new XmlStanza("show", null);
            show.appendText(selfInfo.presence == 2 ? "away" : "dnd");
            presence.addChild(show);
        }
        if (selfInfo.statusMessage.length() > 0)
        {
            XmlStanza status = new XmlStanza("status", null);
            status.appendText(selfInfo.statusMessage);
            presence.addChild(status);
        }
        // The own features go out in the ver attribute of "c", the same attribute onPresence reads
        // from contacts.
        presence.addChild(StreamController.element("c", new String[] {"xmlns", "urn:app:features",
            "ver", MainController.getFeatures()}));
        connection.send(presence);
    }

    // ---- transfers

    public static MainController getFileSender()
    {
        return MainController.getInstance();
    }

    /**
     * A new transaction starts with a new progress bar.
     */
    public static void resetTransfer()
    {
        MainController.progressBar = new ScrollBar();
    }

    /**
     * Runs a queued transaction: type 1 saves a Download; 3 sends a file to a contact and 4
     * makes it the own avatar, data being {file URL, jid}. A file is sent by its own thread
     * while a screen shows its progress; Back there stops it. False when nothing stays in
     * flight.
     */
    public static boolean sendTransaction(Object data, int type)
    {
        if (type == 1)
        {
            // A download is handled on the calling thread and nothing stays in flight, so false is
            // returned whether or not it fails.
            try
            {
                new HttpPage(false).handleResponse((Download) data);
            }
            catch (Throwable e)
            {
                HttpPage.handleError(e, "AppState.sendTransaction()");
            }
            return false;
        }
        String[] file = (String[]) data;
        MainController controller = MainController.getInstance();
        FileConnection connection;
        try
        {
            // The file is opened read-only to learn its size. If that fails, the transaction ends
            // with false.
            connection = (FileConnection) Connector.open(file[0], Connector.READ);
            controller.fileSize = connection.fileSize();
        }
        catch (Exception e)
        {
            HttpPage.handleError(e, "AppState.sendTransaction()");
            return false;
        }
        // These statics hand the open file, the avatar flag and the target jid to the
        // FileTransferTask, so they are set before the task starts.
        MainController.pendingFile = connection;
        MainController.useAvatar = type == 4;
        MainController.transferTo = file[1];
        final FileTransferTask task = new FileTransferTask(controller);
        Screen progress = new Screen()
        {
            /** Back stops the transfer. */
            public void onBack()
            {
                // The task is cancelled before the screen is left.
                task.cancel();
                super.onBack();
            }
        };
        // Avatar uploads (type 4) and file sends get different titles.
        progress.title = getText((short) (type == 4 ? 101 : 100));
        progress.addLayer(new BoxItem(progress, Screen.getWidth() - 8, progress.getVisibleHeight(), null,
            MainController.progressBar, false, connection.getName(), file[1]));
        progress.setRightLabel(getText((short) 6));
        // The progress screen is shown before the task starts.
        MainController.show(progress);
        task.start();
        return true;
    }
}
