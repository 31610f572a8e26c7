package unnamed;

/**
 * Runs connect(domain) on its own thread. Only OutOfMemoryError is caught; anything else ends the
 * thread.
 */
final class ConnectThread extends Thread
{
    
    private final MainController controller;
    private final String domain;

    ConnectThread(MainController mainController, String domain)
    {
        controller = mainController;
        this.domain = domain;
    }

    public final void run()
    {
        try
        {
            MainController.getConnection(controller).connect(domain);
        }
        catch(OutOfMemoryError e)
        {
            MainController.handleOutOfMemory();
        }
    }
}
