/*
 * Saves application state on a background thread. If the session is flagged and needsClear is
 * true, the main store is saved and the queue emptied and set to null; the session and pending
 * stores are saved in every case. Only out-of-memory errors are caught.
 */
package unnamed;

final class SessionCleanupThread extends Thread
{

    public final void run()
    {
        try
        {
        if(AppState.getSession().flagged && AppState.needsClear())
        {
            AppState.saveStore(AppState.getStore());
            if(AppState.getQueue() != null)
            {
                AppState.getQueue().removeAllElements();
                AppState.setQueue(null);
            }
        }
        AppState.saveStore(AppState.getSession());
        AppState.saveStore(AppState.getPending());
        
        }
        catch(OutOfMemoryError e)
        {
            
            MainController.handleOutOfMemory();
        }
    }
}
