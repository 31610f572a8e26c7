/*
 * Timer task that performs one of six session actions picked by the code given to its constructor;
 * four of them first check AppState's state number. Case 1 schedules a code-2 task to follow it.
 * Errors are caught and reported, so none escapes into the timer's thread.
 */
package unnamed;

import java.util.TimerTask;

final class TimeoutTimerTask extends TimerTask
{
    private short action;

    public final void run()
    {
        try{
        switch(action)
        {
        // Reconnects only in state 4 and when no connection attempt is under way.
        case 0:
        {
            if(!AppState.isConnecting() && AppState.getState() == 4)
                AppState.reconnect();
            break;
        }
        // Runs unconditionally: marks offline, logs in again with the session's stored user and
        // password, then sets the controller online.
        case 4:
            {
                
                AppState.setOffline(true);
                AppState.getLoginHandler().connect(AppState.getSession().user, AppState.getSession().password);
                MainController.setOnline(true);
            }
            break;
        // Scheduled by case 1 five seconds earlier; it acts only if the state is still 3 and
        // contacts are pending.
        case 2:
        {
            if(AppState.getState() == 3)
            {
                ContactEntry2[] entry = AppState.getPendingContacts();
                if(entry != null)
                {
                    AppState.setLoading(true);
                    AppState.sendContacts(entry, AppState.getSession().contactOptions, true);
                    AppState.reconnect();
                }
            }
            break;
        }
        case 1:
        {
            
            // Retries only in state 3 with no pending request, and queues code 2 on retryTimer to
            // run 5000 ms later.
            if(AppState.getState() == 3 && AppState.getPendingRequest() == null)
            {
                AppState.setRequesting(true);
                AppState.retryTimer.schedule(new TimeoutTimerTask((short) 2), 5000);
                MainController.retryLogin();
            }
            break;
        }
        case 3:
        {
            
            if(AppState.isSynced() && AppState.getState() == 5)
            {
                MainController.stopSync();
                AppState.setSyncing(false);
                AppState.setOffline(true);
                AppState.resetTimers();
                MainController.refreshScreen();
                // A retry is scheduled only when the count is zero or below.
                if(AppState.getRetryCount() <= 0)
                    AppState.scheduleRetry();
                if(!AppState.isWaiting())
                {
                    long l = System.currentTimeMillis() - AppState.lastLoginTime;
                    long l1 = System.currentTimeMillis() - AppState.lastSyncTime;
                    // && binds before ||, so login counts as expired with no token and no login
                    // time, or when over a day has passed. A login 25 hours ago is expired even
                    // with a token; otherwise the stale check follows.
                    if(AppState.sessionToken == null && AppState.lastLoginTime == 0L || l > 86400000L) // one day
                        HttpPage.notifyExpired(MainController.getInstance());
                    else
                    if(AppState.cachedAvatars == null && AppState.lastSyncTime == 0L || l1 > 1209600000L) // two weeks
                        HttpPage.notifyStale(MainController.getInstance());
                }
            }
            break;
        }
        case 5:
            {
                System.out.println("TIMEOUT LOGGING OUT !");
                // Logs out unconditionally.
                AppState.logout();
            }
            break;
        }
         }
        catch(OutOfMemoryError e)
        {
            
            MainController.handleOutOfMemory();
        }
        catch(Throwable e)
        {
            HttpPage.handleError(e, "SessionController.TimeoutTimerTask.run()");
        }
    }

    public TimeoutTimerTask(short s)
    {
        action = s;
    }
}
