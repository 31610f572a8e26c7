package unnamed;

/**
 * Runs connect(text) on its own thread. Only OutOfMemoryError is caught; anything else ends the
 * thread.
 */
final class ConnectThread extends Thread
{
    
    private final MainController controller;
    private final String text;

    ConnectThread(MainController mainController, String s)
    {
        controller = mainController;
        text = s;
    }

    public final void run()
    {
        try
        {
            MainController.getConnection(controller).connect(text);
        }
        catch(OutOfMemoryError e)
        {
            MainController.handleOutOfMemory();
        }
    }
}
