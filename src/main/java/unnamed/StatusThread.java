/*
 * Runs controller.updateStatus(9) on its own thread, catching only out-of-memory errors.
 */
package unnamed;

final class StatusThread extends Thread
{
    private final MainController controller;

    StatusThread(MainController mainController)
    {
        controller = mainController;
    }

    public final void run()
    {
        try
        {
            controller.updateStatus(9);
        }
        catch(OutOfMemoryError e)
        {
            MainController.handleOutOfMemory();
        }
    }
}
