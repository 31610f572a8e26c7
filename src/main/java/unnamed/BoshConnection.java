/*
 * Runs an XMPP-over-BOSH client link: a shared singleton owns an outgoing queue and a worker
 * thread, and stream instances made by connect() post UTF-8 XML bodies over HTTP and parse the
 * replies. Callers hand stanzas to enqueue(). run() drains them in batches of up to ten into one
 * wrapped body and sends it through the live stream, or sends an empty body to poll once
 * startPolling() has been called. Each HTTP reply reaches onHttpResponse(), which feeds the stream
 * to the parser. startElement(), characters() and endElement() rebuild stanzas on a stack and hand
 * each top-level one to the stream listener. handleResponse() reacts to account-link and
 * notifiable replies by updating and saving the app settings, and the class also serves as a data
 * holder for replies and list items.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The role depends on the constructor: the getInstance() object drives the queue and worker, the
 * (domain, url, context) object is a live stream, and the others are data holders whose fields
 * carry other meanings.
 */
public final class BoshConnection
implements Callback, XmlHandler, Runnable, Listener
{
    /**
     * Stanzas passed here are dropped; parsed stanzas reach the stream listener through
     * endElement() instead.
     */
    public void handleStanza(XmlStanza stanza) {}

    /**
     * Created lazily by getInstance() and kept from then on.
     */
    private static BoshConnection instance = null;
    private MidletContext host;
    /**
     * On the singleton, the live stream that run(), restartConnection() and disconnect() send
     * through; null before connect() sets it and after disconnect().
     */
    private BoshConnection connection;
    /**
     * Outgoing queue and the monitor the worker waits on. connect() replaces it, so enqueue()
     * before the first connect() synchronizes on null and throws NullPointerException.
     */
    private Vector pendingStanzas;
    /**
     * The only thread allowed to keep looping in run(); connect() replaces it, and an older thread
     * sees the mismatch and leaves its loop.
     */
    private Thread worker;
    private boolean resetPending;
    /**
     * On the singleton it keeps run() looping and also marks a link resend in handleResponse(). On
     * a stream it stays true until a body with authid or a terminate body arrives, and while true
     * each body's sid and polling are read.
     */
    private boolean running;
    /**
     * On a stream, the Set-Cookie value of the first reply that had one, sent back as a Cookie
     * header; on fromRequest() items it holds formatted status text.
     */
    public String cookie;
    /**
     * On a stream, the worker's wait in milliseconds. onHttpResponse() switches on it as the reply
     * status, and fromRequest() stores a raw status number here.
     */
    public int pollWaitMillis;
    public String altJid;
    public HttpPage xmlParser;
    public String sessionId;
    public StreamController streamListener;
    private RosterItem rosterItem;
    public long lastActivity;
    public short textWidth;
    /**
     * Elements opened but not yet closed, innermost on top.
     */
    public Stack stanzaStack;
    /** Value of the next "rid" attribute; incremented for every request sent. */
    public int requestId;
    public short selectedTextWidth;
    public Image icon;
    public short chatNameWidth;
    public String fromJid;
    public String toJid;
    public String[] savedSettings;
    public short chatNameX;
    /**
     * On a stream, the domain given to connect(), used for the session and restart bodies.
     */
    public String boshUrl;
    public short chatStatusX;
    int contentLength;
    InputStream responseStream;
    Hashtable headers;
    EditListener view;
    int bytesRead;
    ByteArrayOutputStream buffer;

    /**
     * When set, the worker polls: it sends an empty body on every pass that finds the queue empty.
     */
    boolean finished;

    /**
     * connect() turns polling off again, and so does a link result in handleResponse() when it
     * shows screen 2.
     */
    void startPolling()
    {
        this.finished = true;
    }
    /**
     * Case 3 tests the stanza as a link request or update, a link result, a link query and a
     * notifiable result, in that order, and runs only the first match. Case 4 handles an error,
     * and any other index does nothing.
     */
    public void handleResponse(IqStanza stanza, int index)
    {
        switch (index) {
            case 3:
                if (MainController.isLinkRequest(stanza) || MainController.isLinkUpdate(stanza))
                {
                    // An account in the request starts a link set for it; a missing or empty one
                    // just completes the view.
                    String account = MainController.getRequestedAccount(stanza);
                    if (account != null && account.length() > 0)
                    {
                        MainController.getInstance().setCallback(this);
                        // The five settings are kept as strings before the set request, so the
                        // link query branch can restore them if its reply lacks a country element.
                        // Booleans are stored as "true" or "false".
                        savedSettings = new String[5];
                        savedSettings[0] = AppState.getSettings().linkedAccount;
                        savedSettings[1] = (new StringBuffer()).append("").append(AppState.getSettings().enabled).toString();
                        savedSettings[2] = (new StringBuffer()).append("").append(AppState.getSettings().linked).toString();
                        savedSettings[3] = AppState.getSettings().countryCode;
                        savedSettings[4] = AppState.getSettings().countryName;
                        MainController.sendLinkRequest("set", account, null, AppState.getSettings().countryCode);
                        return;
                    } else
                    {
                        view.onCompleted();
                        return;
                    }
                } else
                if (MainController.isLinkResult(stanza))
                {
                    String linkedAccount = MainController.getLinkedAccount(stanza);
                    // A disabled result turns enabled off and saves only when the settings are
                    // marked changed. An enabled result sets enabled without saving here.
                    if (!MainController.isEnabled(stanza))
                    {
                        AppState.getSettings().enabled = false;
                        if (AppState.getSettings().changed)
                        {
                            AppState.getSettings().changed = false;
                            AppState.saveSettings();
                        }
                    } else
                    {
                        AppState.getSettings().enabled = true;
                    }
                    // When running was set by the link query branch, this result answers its
                    // resend and only completes the view. running is also the flag run() loops on,
                    // so on an instance whose worker is looping, clearing it ends that loop at its
                    // next check.
                    if (running)
                    {
                        view.onCompleted();
                        running = false;
                        return;
                    }
                    // A missing or empty account means unlinked. The link, session id and cookie
                    // are cleared, and enabled ends false whatever the result said.
                    if (linkedAccount == null || linkedAccount.length() == 0)
                    {
                        AppState.getSettings().linked = false;
                        AppState.getSettings().linkedAccount = "";
                        sessionId = "";
                        cookie = "";
                        // Only the unlink path sets resetPending, so a later notifiable result is
                        // consumed as the end of this reset.
                        if (AppState.getSettings().mode == 1 && AppState.getSettings().enabled)
                        {
                            resetPending = true;
                            AppState.getSettings().mode = 0;
                            MainController.getInstance().setCallback(null);
                            MainController.setNotifiable(false);
                            MainController.removeFeature("notifiable-on");
                            MainController.addFeature("notifiable-off");
                            AppState.updateStatus(0);
                        }
                        AppState.getSettings().enabled = false;
                        AppState.saveSettings();
                    } else
                    if (linkedAccount.length() > 0)
                    {
                        AppState.getSettings().linked = true;
                        AppState.getSettings().linkedAccount = linkedAccount;
                        AppState.saveSettings();
                        sessionId = "";
                        cookie = "";
                        // This is the same switch to mode 0 as in the unlink branch, but without
                        // setting resetPending.
                        if (AppState.getSettings().mode == 1 && AppState.getSettings().enabled)
                        {
                            AppState.getSettings().mode = 0;
                            MainController.getInstance().setCallback(null);
                            MainController.setNotifiable(false);
                            MainController.removeFeature("notifiable-on");
                            MainController.addFeature("notifiable-off");
                            AppState.updateStatus(0);
                        }
                        // A result that comes enabled is the reply to the confirmation.
                        AppState.getSettings().enabled = MainController.isEnabled(stanza);
                        AppState.saveSettings();
                        // A result that is not enabled asks for confirmation. It passes fromJid,
                        // which on this path holds the cc value last stored by the link query
                        // branch, if any.
                        if (!AppState.getSettings().enabled)
                            MainController.confirmLink(linkedAccount, null, fromJid);
                    }
                    // finished is the same flag that makes the worker poll, so
                    // clearing it here also stops that.
                    if (finished)
                    {
                        // When polling was on, the view goes to the controller and screen 2 is
                        // shown. Otherwise control falls out of the switch.
                        MainController.getInstance().setEditListener(view);
                        MainController.getInstance().showScreen(2);
                        finished = false;
                        return;
                    }
                } else
                if (MainController.isLinkQuery(stanza))
                {
                    // Enabled is handled the same way as in the link result branch.
                    if (!MainController.isEnabled(stanza))
                    {
                        AppState.getSettings().enabled = false;
                        if (AppState.getSettings().changed)
                        {
                            AppState.getSettings().changed = false;
                            AppState.saveSettings();
                        }
                    } else
                    {
                        AppState.getSettings().enabled = true;
                    }
                    String linkedAccount = MainController.getLinkedAccount(stanza);
                    // Only a nonempty linked account changes the link settings; the settings are
                    // saved on every path of this branch.
                    if (linkedAccount != null && linkedAccount.length() > 0)
                    {
                        AppState.getSettings().linkedAccount = linkedAccount;
                        AppState.getSettings().linked = true;
                        XmlStanza country = MainController.getCountryElement(stanza);
                        if (country == null)
                        {
                            // With no country element, the snapshot from the last set request, if
                            // any, is restored and the set request is sent again. The saved
                            // account and code are used only when both are nonempty, otherwise
                            // empty strings. Setting running makes the next link result just
                            // complete the view.
                            if (savedSettings != null)
                            {
                                AppState.getSettings().linkedAccount = savedSettings[0];
                                AppState.getSettings().enabled = savedSettings[1].equals("true");
                                AppState.getSettings().linked = savedSettings[2].equals("true");
                                AppState.getSettings().countryCode = savedSettings[3];
                                AppState.getSettings().countryName = savedSettings[4];
                            }
                            running = true;
                            if (AppState.getSettings().linkedAccount != null && !AppState.getSettings().linkedAccount.equals("") && AppState.getSettings().countryCode != null && !AppState.getSettings().countryCode.equals(""))
                            {
                                MainController.sendLinkRequest("set", AppState.getSettings().linkedAccount, null, AppState.getSettings().countryCode);
                            } else
                            {
                                MainController.sendLinkRequest("set", "", null, "");
                            }
                        } else
                        {
                            // fromJid and toJid are reused for the country code (cc attribute) and
                            // name (element text). Settings change and onUpdated() fires only when
                            // both are nonempty.
                            fromJid = country.getAttribute("cc");
                            toJid = country.getText();
                            if (fromJid != null && !fromJid.equals("") && toJid != null && !toJid.equals(""))
                            {
                                AppState.getSettings().countryCode = fromJid;
                                AppState.getSettings().countryName = toJid;
                                view.onUpdated();
                            }
                        }
                    }
                    AppState.saveSettings();
                    return;
                } else
                if (MainController.isNotifiableResult(stanza) && resetPending)
                {
                    AppState.getSettings().mode = 0;
                    resetPending = false;
                    return;
                }
                break;

            case 4:
                // index is reused for the error code. Example: a notifiable result with code 406
                // sets mode 0 and, unless it also tests as a link result, then calls onFailed(),
                // since 406 is neither 14 nor 17.
                index = MainController.getErrorCode(stanza);
                if (MainController.isNotifiableResult(stanza) && index == 406)
                    AppState.getSettings().mode = 0;
                // Any error on a link result completes the view rather than failing it.
                if (index == 14 || index == 17 || MainController.isLinkResult(stanza))
                {
                    view.onCompleted();
                    return;
                } else
                {
                    view.onFailed();
                    return;
                }
        }
    }
/**
 * Worker loop: sends queued stanzas in batches of up to ten, or an empty body
 * once finished, then waits on the queue for the poll interval.
 */
public void run()
    {
        XmlStanza stanza = null;
        // Reused on each pass; its capacity matches the batch limit.
        java.util.Vector snapshot = new java.util.Vector(10);
        try
        {
            Thread me = Thread.currentThread();
            // The loop ends when running is cleared or when connect() has started a newer worker.
            while (running && me.equals(worker))
            {
                stanza = null;
                snapshot.removeAllElements();
                synchronized(pendingStanzas)
                {
                    int i = 0;
                    // The queue is drained from the front, so order is kept, and the lock covers
                    // the whole drain. Example: 23 queued stanzas go out as 10, 10 and 3 over
                    // three passes, with no wait between them because the queue is not yet empty.
                    while (pendingStanzas.size() > 0)
                    {
                        snapshot.addElement(pendingStanzas.elementAt(0));
                        pendingStanzas.removeElementAt(0);
                        if (++i >= 10) break;
                    }
                    // The batch is wrapped into one body while the lock is still held.
                    stanza = snapshot.size() > 0
                             ? MainController.wrapStanzas(snapshot)
                             : null;
                }
                // Queued stanzas go before the empty body, so the empty body goes out only on a
                // pass that drained nothing while finished is set. Only this call passes true as
                // poll.
                if (stanza != null && connection != null)
                    connection.sendStanza(stanza, false);
                else if (finished && connection != null)
                    connection.sendStanza(MainController.createEmptyBody(), true);
                synchronized(pendingStanzas)
                {
                    try
                    {
                        // The worker waits only on an empty queue, and enqueue() or disconnect()
                        // wake it early. The wait is the stream's value: 1000 ms before the
                        // session reply, then polling times 1000. By Object.wait, a value of 0
                        // means waiting until notified.
                        if (pendingStanzas.size() == 0 && connection != null)
                            pendingStanzas.wait(connection.pollWaitMillis);
                    }
                    catch (InterruptedException e) {}
                }
            }
        }
        catch (OutOfMemoryError oome)
        {
            // An OutOfMemoryError ends the worker and goes to the controller's handler without
            // marking the batch failed.
            MainController.handleOutOfMemory();
        }
        catch (Throwable t)
        {
            HttpPage.handleError(t, "HTTPConnectionHandler.run()");
            // stanza still holds this pass's batch, if any, so the host learns it may not have
            // gone out. The status listener is then told the link is down.
            if (stanza != null)
                host.onStanzaFailed(stanza);
            host.getStatusListener().setConnected(false);
        }
        finally
        {
            // An old worker leaves the replacement that connect() started in place.
            if (worker == Thread.currentThread())
                worker = null;
        }
    }

    public void onHttpResponse(HttpPage request, BoshConnection response)
    {
        InputStreamReader reader = null;
        try
        {
            // Statuses 400, 403 and 404 skip parsing. Any other value, including the default -1,
            // is parsed. The stream is closed on every path.
            switch (response.pollWaitMillis)
            {
                case 400:
                case 403:
                case 404:
                    break;

                default:
                    // The cookie is taken only once, from the first reply that carries Set-Cookie.
                    // A reply without it leaves cookie null, so a later reply can still set it.
                    if (this.cookie == null)
                        this.cookie = response.getHeader("Set-Cookie");
                    reader = new InputStreamReader(response.responseStream, "UTF-8");
                    // The parser was built from this instance in the stream constructor. The lock
                    // keeps two replies from using it at the same time.
                    synchronized (xmlParser)
                    {
                        xmlParser.parseStream(reader);
                        xmlParser.stopRunning();
                    }
            }
        }
        catch (Exception exception)
        {
            // A read or parse error is reported, and the stream is still closed in finally.
            HttpPage.handleError(exception, "BoshStream.httpResponseReceived()");
        }
        finally
        {
            response.closeStream();
            try
            {
                if (reader != null)
                    reader.close();
            }
            catch (Exception e) { }
        }
    }

    /**
     * Stamps the session and request ids on the stanza and posts it as UTF-8 XML.
     */
    public void sendStanza(XmlStanza stanza, boolean poll)
    {
        // Only a stanza that already has a sid attribute gets the current session id; other
        // stanzas go out without one.
        if (stanza.getAttribute("sid") != null)
            stanza.setAttribute("sid", sessionId);
        // The stream constructor starts the count at 1, so the session body carries rid 1 and the
        // next request rid 2.
        stanza.setAttribute("rid", String.valueOf(requestId++));
        String data = stanza.toString();
        HttpPage request = new HttpPage(false, false, false, false, false, false);
        // On a stream, toJid is the url given to connect().
        request.adText = toJid;
        request.contentType = "POST";
        try
        {
            request.body = data.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException exception)
        {
            // If encoding fails, the error is reported and the request is still sent.
            HttpPage.handleError(exception, "BoshStream.send(String data)");
        }
        request.setHeader("Content-Type", "text/xml; charset=utf-8");
        request.setHeader("Connection", "close");
        // onHttpResponse() reads this header back through getHeader().
        request.captureHeader("Set-Cookie");
        request.listener = this;
        if (this.cookie != null)
            request.setHeader("Cookie", this.cookie);
        request.running = true;
        request.completed = poll;
        AppState.getHttpManager().send(request);
    }

    /**
     * Handles an opening tag: the BOSH body sets up the session, any other
     * element is pushed as a new stanza.
     */
    public void startElement(String name, Hashtable attributes)
    {
        XmlStanza stanza;
        // A terminate body with a condition closes the stream. A terminate body without a
        // condition is handled like any other body.
        if (name.equals("body") && attributes != null)
        {
            if (attributes.get("type") != null && attributes.get("type").equals("terminate") && attributes.get("condition") != null)
            {
                running = false;
                streamListener.onStreamClosed();
                return;
            }
            if (running)
            {
                // polling is given in seconds, so "5" gives 5000 ms. A missing or non-numeric
                // value throws NumberFormatException. A body with authid ends the wait for the
                // session and sends the auth body.
                sessionId = (String)attributes.get("sid");
                pollWaitMillis = Integer.valueOf((String)attributes.get("polling")).intValue() * 1000;
                if (attributes.get("authid") != null)
                {
                    running = false;
                    sendStanza(MainController.createAuthBody(), false);
                    return;
                }
                return;
            }
            // After the session, a body in the httpbind namespace is a wrapper and is not pushed,
            // so its children become top-level stanzas. A body without that namespace, or with
            // null attributes, is pushed like any element.
            String xmlns = (String)attributes.get("xmlns");
            if (xmlns != null && xmlns.equals("http://jabber.org/protocol/httpbind"))
                return;
        }
        // The tag name picks the stanza type. Everything else, including hskchallenge and
        // hsksuccess, becomes a plain XmlStanza.
        if (name.equals("message"))
            stanza = new MessageStanza(attributes);
        else
            if (name.equals("iq"))
                stanza = new IqStanza(attributes);
            else
                if (name.equals("presence"))
                    stanza = new PresenceStanza(attributes);
                else
                    if (name.equals("hskchallenge") || name.equals("hsksuccess"))
                        stanza = new XmlStanza(name, attributes);
                    else
                        stanza = new XmlStanza(name, attributes);
        // Every element that is not a wrapper is pushed here. endElement pops it and either
        // nests it or delivers it.
        stanzaStack.push(stanza);
    }

    /**
     * Opens a new connection and starts the worker thread, closing any
     * previous connection first.
     */
    void connect(String domain, String url)
    {
        try
        {
            // Any old stream is torn down first, which also empties and wakes the old queue.
            if (connection != null)
                disconnect();
            finished = false;
            pendingStanzas = new Vector();
            running = true;
            worker = new Thread(this);
            worker.start();
            // This constructor sends the session body before it returns, so its answer and a
            // failure's disconnect() find the queue and the worker of this connection.
            connection = new BoshConnection(domain, url, host);
            return;
        }
        catch (Exception exception)
        {
            // A SecurityException is rethrown as a new one without its message. Other failures are
            // reported, and the status listener is told the connect failed.
            if (exception instanceof SecurityException)
                throw new SecurityException();
            HttpPage.handleError(exception, "HTTPConnectionHandler.connect()");
        }
        host.getStatusListener().onConnectFailed();
    }

    /**
     * Drops partly parsed stanzas and sends a restart body on the live connection.
     */
    void restartConnection()
    {
        try
        {
            if (connection != null)
            {
                BoshConnection current = connection;
                // Clearing the stack keeps half-parsed elements of the old stream from being
                // nested or delivered after the restart.
                current.stanzaStack.removeAllElements();
                current.sendStanza(MainController.createRestartBody(current.boshUrl), false);
            }
        }
        catch (Throwable throwable)
        {
            HttpPage.handleError(throwable, "HTTPConnectionHandler.restartConnection()");
            host.getStatusListener().onConnectFailed();
        }
    }

    /**
     * Clears the queue, sends a terminate body and releases the connection's
     * stream listener, parser and stanza stack.
     */
    void disconnect()
    {
        if (pendingStanzas != null)
            synchronized (pendingStanzas)
            {
                // Emptying the queue and notifying wakes the worker, so it sees running false
                // right away instead of after the poll wait.
                pendingStanzas.removeAllElements();
                pendingStanzas.notify();
            }
        running = false;
        if (connection != null)
        {
            BoshConnection current = connection;
            try
            {
                // A stream that never got its session (sid) has nothing to terminate. If sending
                // the terminate body throws, the cleanup below still runs, but the exception
                // propagates before connection is reset to null.
                if (current.sessionId != null)
                    current.sendStanza(MainController.createTerminateBody(), false);
            }
            finally
            {
                if (current.streamListener != null)
                    current.streamListener.close();
                if (current.xmlParser != null)
                    current.xmlParser.stopRunning();
                if (current.stanzaStack != null)
                    current.stanzaStack.removeAllElements();
                AppState.getHttpManager().closeAll();
            }
            connection = null;
        }
    }

    void enqueue(XmlStanza stanza)
    {
        // connect() must already have created the queue. The notify wakes a worker waiting on an
        // empty queue, so the stanza goes out without waiting the poll interval.
        synchronized (pendingStanzas)
        {
            pendingStanzas.addElement(stanza);
            pendingStanzas.notify();
        }
    }

    public BoshConnection()
    {
        // Used for reply objects: pollWaitMillis stays -1 until a status is stored, and headers
        // holds the captured values.
        pollWaitMillis = -1;
        headers = new Hashtable();
    }

    private BoshConnection(MidletContext context)
    {
        // The singleton starts as running, so its worker loops once connect() starts it.
        running = true;
        host = context;
    }

    public static BoshConnection getInstance(MidletContext context)
    {
        // The first caller's context is kept, and later contexts are ignored.
        if (instance == null)
            instance = new BoshConnection(context);
        return instance;
    }

    public BoshConnection(boolean flag, boolean flag1)
    {
        altJid = "";
    }

    public BoshConnection(String ignored, String cookie)
    {
        this.cookie = cookie;
    }

    public BoshConnection(BaseItem container, String text, String lines[], Image image)
    {
        // Only lines is kept, as savedSettings; the other arguments are ignored.
        savedSettings = lines;
    }

    public BoshConnection(boolean flag)
    {
        toJid = "";
        fromJid = "";
        boshUrl = "";
    }


    public BoshConnection(RosterItem item)
    {
        // This is the only constructor that sets rosterItem, which getStatus(true) needs.
        rosterItem = item;
        cookie = "";
        altJid = "";
        sessionId = "";
        toJid = "";
        boshUrl = "";
    }

    /**
     * With full true, a nonzero status gives the status message, or "" when blocked or hidden.
     * Status 0 gives string 756. Needs rosterItem, which only the RosterItem constructor sets.
     */
    public final String getStatus(boolean full)
    {
        if (full)
        {
            if (rosterItem.getPresence() != 0)
                if (rosterItem.isBlocked() || rosterItem.isStatusHidden())
                    return "";
                else
                    return rosterItem.getStatusMessage();
            else
                return AppState.getText((short)756);
        } else
        {
            return sessionId;
        }
    }

    public final String getName(boolean selected)
    {
        // On fromRequest() items, false gives the formatted status, and true gives the full name
        // set for type 7.
        return !selected ? cookie : altJid;
    }

    public void onException(Throwable throwable)
    {
        // A SecurityException goes to the midlet's handler without closing the stream; any other
        // error closes it. Both are reported.
        if (throwable instanceof SecurityException)
            AppState.getMidlet().handleSecurityError();
        else
            streamListener.onStreamClosed();
        HttpPage.handleError(throwable, "BoshStream.exceptionLaunched()");
    }

    public String getHeader(String name)
    {
        // Returns null for a header that was never stored.
        return (String)headers.get(name);
    }

    /**
     * Closes the response stream, if any, and drops the reference.
     */
    public void closeStream()
    {
        if (responseStream != null)
            try
            {
                responseStream.close();
            }
            catch (Exception exception)
            {
                HttpPage.handleError(exception, "HttpResponse.close()");
            }
            finally
            {
                // Nulling the reference in finally makes a second call do nothing, even after a
                // failed close.
                responseStream = null;
            }
    }

    /**
     * The boolean and boshUrl are ignored, and boshUrl ends up null. A null activity keeps 0, and
     * an unparseable activity also gives 0.
     */
    public BoshConnection(String sessionId, boolean ignored, String boshUrl, String activity, String cookie)
    {
        this(sessionId, false, null, 0L, cookie);
        if (activity != null)
            try
            {
                lastActivity = Long.parseLong(activity);
            }
            catch (NumberFormatException e)
            {
                lastActivity = 0L;
            }
    }

    public BoshConnection(String sessionId, boolean ignored, String boshUrl, long lastActivity, String cookie)
    {
        altJid = "";
        this.sessionId = sessionId;
        this.boshUrl = boshUrl;
        this.lastActivity = lastActivity;
        this.cookie = cookie;
    }

    public BoshConnection(String domain, String url, MidletContext context)
    {
        // rid starts at 1, and the wait is 1000 ms until the session reply gives polling. The
        // stack, listener and parser are built before the session body is sent, because its reply
        // is parsed through them.
        requestId = 1;
        pollWaitMillis = 1000;
        boshUrl = domain;
        toJid = url;
        running = true;
        stanzaStack = new Stack();
        streamListener = new StreamController(context);
        xmlParser = new HttpPage(this);
        sendStanza(MainController.createSessionBody(boshUrl), false);
    }


    public static BoshConnection fromRequest(MainController request)
    {
        // Builds a display item from a controller request by reusing fields: cookie gets the
        // status formatted by AppState.format(6, ...), pollWaitMillis the raw status, and
        // lastActivity the time.
        BoshConnection item = new BoshConnection(false, false);
        item.cookie = AppState.format(6, request.status);
        item.boshUrl = null;
        item.sessionId = request.sessionId;
        item.fromJid = request.sender;
        item.pollWaitMillis = request.status;
        item.lastActivity = request.time;
        if (request.type == 7)
        {
            // The cast keeps only the low 32 bits of the time.
            item.requestId = (int)request.time;
            item.altJid = (new StringBuffer()).append(request.firstName).append(" ").append(request.lastName).toString();
        }
        return item;
    }

    public String getDisplayJid()
    {
        String jid = fromJid;
        // A bare name gets "@" and the app domain added for the lookup, so "user" is looked up as
        // "user@" plus the domain. The unsuffixed fromJid is returned when no contact or roster
        // item is found, and a null fromJid throws.
        if (jid.indexOf("@") == -1)
            jid = (new StringBuffer()).append(jid).append("@").append(AppState.getDomain()).toString();
        ContactEntry2 contact = AppState.findContact(jid);
        RosterItem item = contact == null ? null : contact.rosterItem;
        if (item != null)
            return item.getDisplayName();
        else
            return fromJid;
    }

    public void endElement(String name)
    {
        // The name is not checked, so every close pops the top element. An element with a parent
        // is nested in it, and one without is a whole stanza for the listener. With an empty
        // stack, as at the close of a wrapper body, nothing happens.
        if (!stanzaStack.empty())
        {
            XmlStanza currentStanza = (XmlStanza)stanzaStack.pop();
            if (!stanzaStack.empty())
            {
                XmlStanza parentStanza = (XmlStanza)stanzaStack.peek();
                parentStanza.addChild(currentStanza);
            } else
            {
                streamListener.onStanza(currentStanza);
            }
        }
    }

    /**
     * Appends text content to the stanza currently being parsed.
     */
    public void characters(String text)
    {
        // Text with no open element, such as text directly inside a wrapper body, is dropped.
        if (!stanzaStack.empty())
        {
            XmlStanza stz = (XmlStanza)stanzaStack.peek();
            stz.appendText(text);
        }
    }

    /**
     * The first element is the pivot. left moves right past items not above it, and right moves
     * left past items above it. The pivot is then swapped to right.
     */
    public static void quickSort(Object items[], int low, int high, byte mode)
    {
        // A range of one element or fewer, including the 0..-1 range of an empty array, returns at
        // once.
        if (high - low > 0)
        {
            Object pivot = items[low];
            int left = low;
            int right = high;
            // Example with keys [3,1,4,2]: left stops at 4 and right at 2, and they swap to
            // [3,1,2,4]. Then left reaches index 3 and right drops to 2, the loop ends, and
            // swapping the pivot gives [2,1,3,4]. Ranges 0..1 and 3..3 are sorted next.
            while (right > left)
            {
                while (left <= high && right > left && compareItems(items[left], pivot, mode) <= 0)
                    left++;
                for (; right >= low && right >= left && compareItems(items[right], pivot, mode) > 0; right--);
                if (right > left)
                    swap(items, left, right);
            }

            swap(items, low, right);
            quickSort(items, low, right - 1, mode);
            quickSort(items, right + 1, high, mode);
        }
    }

    /**
     * items must hold SortItem objects, or compareItems() throws ClassCastException.
     */
    public static void sort(Object items[], byte mode)
    {
        // mode is ignored, and keys are always compared as SortItem.
        quickSort(items, 0, items.length - 1, (byte)1);
    }

    public static void swap(Object items[], int i, int j)
    {
        Object obj = items[i];
        items[i] = items[j];
        items[j] = obj;
    }

    /**
     * The sum weights each char by its index, so the first char counts zero. "ab" gives 0*97 +
     * 1*98 = 98, and 98 % 10 = 8. An overflowing sum can give a negative result, and a modulus of
     * 0 throws ArithmeticException.
     */
    public static int hashMod(String text, int modulus)
    {
        char chars[] = text.toCharArray();
        int sum = 0;
        for (int k = 0; k < chars.length; k++)
            sum += k * chars[k];

        return sum % modulus;
    }

    public static byte compareItems(Object a, Object b, byte mode)
    {
        // Mode 1 orders by key as -1, 0 or 1. Any other mode returns -1, so in quickSort every
        // item counts as not above the pivot.
        if (mode == 1)
        {
            SortItem first = (SortItem)a;
            SortItem second = (SortItem)b;
            if (first.key < second.key)
                return -1;
            return (byte)(first.key <= second.key ? 0 : 1);
        } else
        {
            return -1;
        }
    }

    boolean isRunning()
    {
        return running;
    }

}
