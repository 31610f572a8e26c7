package unnamed;

/**
 * The server connection of the session: it runs the login over BOSH or, when the setting
 * "transport" is "tcp", over a socket; it sends the stream's stanzas on that transport, tells
 * the program when the session is up, refused or dropped, and is its own status listener.
 */
public final class MidletContext
{
    private StreamController streamController = new StreamController(this);
    private ReconnectionListener reconnectionListener;
    private int server = 1;
    private boolean connected;
    private boolean connecting;

    public StreamController getStreamController()
    {
        return streamController;
    }

    public MidletContext getStatusListener()
    {
        return this;
    }

    static boolean isTcp()
    {
        return com.nimbuzz.Nimbuzz.getSetting("transport", "Transport").equals("tcp");
    }

    /**
     * Starts the login to the domain on the chosen transport.
     */
    public void connect(String domain)
    {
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
            BoshConnection.getInstance(this).markFinished();
        AppState.onLoggedIn();
    }

    /**
     * The server refused the user name or the password.
     */
    void loginRefused()
    {
        disconnect();
        AppState.showLogin();
        MainController.getInstance().showError((short) 12, false);
        AppState.setState(0);
    }

    void onStreamClosed()
    {
        connected = false;
        connecting = false;
    }

    public void setConnected(boolean on)
    {
        connected = on;
    }

    public void onConnectFailed()
    {
        connected = false;
        connecting = false;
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

    public void startConnection()
    {
    }

    public void resumeConnection()
    {
    }

    public void closeConnection()
    {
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

    public void onAllServersFailed()
    {
    }
}
