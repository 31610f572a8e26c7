/*
 * Callbacks from MidletContext: onStateChanged(false) on failure, onStatusUpdate on refusal,
 * prepareReconnect on success.
 */
package unnamed;

/**
 * Told by the server connection when a connection attempt failed or succeeded.
 */
public interface ReconnectionListener
{
    public void onStateChanged(boolean connected);

    public void onStateRefresh();

    public void onStatusUpdate();

    public void prepareReconnect();
}
