package unnamed;

/**
 * Polls every 300 ms. It calls onInputTimeout once, then exits, when the field manager is not
 * editing and no input has arrived for over 4 seconds.
 */
public final class FieldWatchdog implements Runnable
{
    private FieldManager fieldManager;
    public long startTime = 0;
    public int attemptCount = 0;
    public int errorCount = 0;
    private volatile boolean running;
    private Thread thread;
    public void run()
    {
        Thread self = Thread.currentThread();
        // The loop ends when stop() clears running or when start() replaces thread with a newer
        // one.
        while (thread == self && running)
        {
            try
            {
                long nowMs = System.currentTimeMillis();
                
                // A lastInputTime of 0 means no input yet, so the timeout cannot fire before the
                // first input.
                if (!FieldManager.isEditing(fieldManager) && fieldManager.lastInputTime != 0 &&
                        ((nowMs - fieldManager.lastInputTime) > (4  * 1000)))
                {
                    running = false;
                    fieldManager.onInputTimeout();
                }
                else
                {
                    try
                    {
                        Thread.sleep(300);
                    }
                    catch(InterruptedException e)
                    {
                        HttpPage.handleError(e, "InAppEditorItem.FieldManagerThread.run()");
                    }
                }
            }
            catch(OutOfMemoryError oomerror)
            {
                MainController.handleOutOfMemory();
                return;
            }
            catch(Throwable e)
            {
                HttpPage.handleError(e, "InAppEditorItem.FieldManagerThread.run()");
                return;
            }
        }
    }

    public void start()
    {
        // Set before the thread runs, so a stop() right after start() is not overwritten.
        running = true;
        thread = new Thread(this);
        thread.start();
    }
    
    public FieldWatchdog() {
        startTime = System.currentTimeMillis();
    }    
    
    FieldWatchdog(FieldManager fm) {
        this.fieldManager = fm;
    }
  
    public void stop()
    {
        running = false;
    }
}
