/*
 * Starts a session for the current user off the caller's thread, then refreshes all screens after
 * a successful login or shows the login screen otherwise; only out-of-memory errors are caught.
 */
package unnamed;

final class SessionStartThread extends Thread
{

    public final void run()
    {
        try
        {
            AppState.startSession(AppState.getCurrentUser());
            if(AppState.isLoggedIn())
            {
                MainController.getInstance();
                MainController.refreshAll();
            } else
            {
                AppState.showLogin();
            }
        }
        catch(OutOfMemoryError e)
        {
            
            MainController.handleOutOfMemory();
        }
    }
}
