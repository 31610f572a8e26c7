/*
 * Keeps two flags, connecting and connected, and sends every call to one of two singleton
 * transports, chosen by isTcp each time the call is made. connect raises connecting. onLoggedIn
 * swaps it for connected and starts that transport's keep-alive. A refusal, a failure or a closed
 * stream clears both flags; the result then goes to the ReconnectionListener when one is set, and
 * otherwise the app shows an error and returns to its login state. Follow-up work runs as
 * TimeoutTimerTasks queued on the app's timer with zero delay.
 */
package unnamed;

/**
 * The server connection of the session: it runs the login over BOSH or, when the setting
 * "transport" is "tcp", over a socket; it sends the stream's stanzas on that transport, tells
 * the program when the session is up, refused or dropped, and is its own status listener.
 * Server 1 is the transport of the setting, server 2 the other one; the reconnection manager
 * switches between them when the link is lost.
 */
public final class MidletContext
{
    private StreamController streamController = new StreamController(this);
    private ReconnectionListener reconnectionListener;
    /**
     * Read by isTcp on every call, so send, restart and disconnect use the transport of the server
     * selected at that moment.
     */
    private int server = 1;
    /**
     * connecting holds from connect until login, refusal or failure; connected holds from
     * onLoggedIn until a disconnect or a lost stream. onStreamClosed uses them to tell a failed
     * attempt from a dropped session.
     */
    private boolean connected;
    private boolean connecting;
    ReconnectionManager reconnection = new ReconnectionManager(this);

    public StreamController getStreamController()
    {
        return streamController;
    }

    public MidletContext getStatusListener()
    {
        return this;
    }

    boolean isTcp()
    {
        // True when the setting agrees with server 1. Setting "tcp" with server 1, or any other
        // setting with server 2, gives TCP; setting "tcp" with server 2 gives BOSH.
        return com.nimbuzz.Nimbuzz.getSetting("transport", "Transport").equals("tcp") == (server == 1);
    }

    /**
     * Starts the login to the domain on the chosen transport.
     */
    public void connect(String domain)
    {
        // The flag is raised before the transport starts, so a stream that closes during the
        // attempt counts as a failed connect.
        connecting = true;
        AppState.setState(2);
        if (isTcp())
            HttpPage.getConnectionHandler(this).connect(com.nimbuzz.Nimbuzz.getSetting("tcphost", "Tcp-Host"),
                Integer.parseInt(com.nimbuzz.Nimbuzz.getSetting("tcpport", "Tcp-Port")));
        else
            BoshConnection.getInstance(this).connect(domain, "http://bosh." + domain + "/http-bind");
    }

    public void send(XmlStanza stanza)
    {
        if (isTcp())
            HttpPage.getConnectionHandler(this).enqueueMessage(stanza);
        else
            BoshConnection.getInstance(this).enqueue(stanza);
    }

    /**
     * Restarts the stream after the handshake succeeded.
     */
    void restart()
    {
        if (isTcp())
            HttpPage.getConnectionHandler(this).restartConnection();
        else
            BoshConnection.getInstance(this).restartConnection();
    }

    public void disconnect()
    {
        // Both flags are cleared before the transport is closed, so a stream end reported
        // afterwards finds neither set and onStreamClosed does nothing.
        connected = false;
        connecting = false;
        if (isTcp())
            HttpPage.getConnectionHandler(this).disconnect();
        else
            BoshConnection.getInstance(this).disconnect();
    }

    /**
     * The roster is in: the session is up.
     */
    void onLoggedIn()
    {
        connected = true;
        connecting = false;
        if (!isTcp())
            BoshConnection.getInstance(this).startPolling();
        else
            HttpPage.getConnectionHandler(this).startKeepAlive();
        if (reconnectionListener != null)
            reconnectionListener.prepareReconnect();
        AppState.onLoggedIn();
    }

    /**
     * The server refused the user name or the password.
     */
    void loginRefused()
    {
        disconnect();
        // With a reconnection listener set, the refusal goes to it with state 3 and neither the
        // login screen nor an error appears; otherwise the login screen returns with error 12 and
        // state 0.
        if (reconnectionListener != null)
        {
            AppState.setState(3);
            reconnectionListener.onStatusUpdate();
            return;
        }
        AppState.showLogin();
        MainController.getInstance().showError((short) 12, false);
        AppState.setState(0);
    }

    /**
     * The stream ended: during a connect the attempt failed; in a session the link is lost and
     * the sync timeout runs at once.
     */
    void onStreamClosed()
    {
        // With neither flag set, as after disconnect or before any connect, the closed stream is
        // ignored.
        if (connecting)
            onConnectFailed();
        else if (connected)
        {
            connected = false;
            AppState.getTimer().schedule(new TimeoutTimerTask((short) 3), 0);
        }
    }

    public void setConnected(boolean on)
    {
        connected = on;
    }

    public void onConnectFailed()
    {
        connected = false;
        connecting = false;
        if (reconnectionListener != null)
        {
            AppState.setState(3);
            reconnectionListener.onStateChanged(false);
            return;
        }
        AppState.setState(0);
        MainController.getInstance().showError((short) 7, false);
    }

    public void onStanzaFailed(XmlStanza stanza)
    {
    }

    public void selectServer(int n)
    {
        server = n;
    }

    public int getCurrentServer()
    {
        return server;
    }

    public int getDefaultServer()
    {
        return 1;
    }

    public ReconnectionListener getReconnectionListener()
    {
        return reconnectionListener;
    }

    public void setReconnectionListener(ReconnectionListener listener)
    {
        reconnectionListener = listener;
    }

    /**
     * A reconnection attempt on the selected server: the session's login retry.
     */
    public void startConnection()
    {
        AppState.getTimer().schedule(new TimeoutTimerTask((short) 1), 0);
    }

    public void resumeConnection()
    {
    }

    public void closeConnection()
    {
        disconnect();
    }

    public boolean isConnected()
    {
        return connected;
    }

    public boolean isConnecting()
    {
        return connecting;
    }

    public void handleSecurityError()
    {
        AppState.getMidlet().handleSecurityError();
    }

    /**
     * Both servers refused the stored login: back to the default server, and the session is
     * logged out.
     */
    public void onAllServersFailed()
    {
        // Selecting the default first means the next connect uses server 1's transport.
        selectServer(getDefaultServer());
        AppState.getTimer().schedule(new TimeoutTimerTask((short) 5), 0);
    }
}
