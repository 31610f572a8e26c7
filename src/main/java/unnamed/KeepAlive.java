/*
 * A background thread sleeps until 60 seconds have passed since the last reset, then writes one
 * space through the handler's connection and resets the count. start replaces any running thread.
 * stop clears the thread field and interrupts the thread, and the loop ends once the field no
 * longer names its own thread.
 */
package unnamed;

/**
 * Keeps the TCP stream of a connection handler alive: a single space is sent
 * whenever nothing was sent for 60 seconds.
 */
final class KeepAlive implements Runnable
{
    private static final long IDLE_MILLIS = 60 * 1000;

    private final HttpPage handler;
    private long lastSent;
    /**
     * The current keep-alive thread. A thread that no longer matches this field exits at its next
     * check, even if the interrupt did not reach it.
     */
    private Thread thread;

    KeepAlive(HttpPage handler)
    {
        this.handler = handler;
    }

    /**
     * Starts counting the idle time, replacing a thread already running.
     */
    public void start()
    {
        stop();
        reset();
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Something was sent: the idle time starts again.
     */
    public void reset()
    {
        lastSent = System.currentTimeMillis();
    }

    public void stop()
    {
        Thread t = thread;
        thread = null;
        if (t != null)
            t.interrupt();
    }

    public void run()
    {
        Thread self = Thread.currentThread();
        try
        {
            // Compared by identity, so after a restart the old thread ends while the new one keeps
            // going.
            while (thread == self)
            {
                // The thread sleeps only for the remaining time: after 20 seconds idle it sleeps
                // 40. A reset during the sleep is seen on the next pass, which then sleeps again.
                long idle = System.currentTimeMillis() - lastSent;
                if (idle >= IDLE_MILLIS)
                {
                    HttpPage.getConnection(handler).writeRaw(" ");
                    reset();
                }
                else
                    Thread.sleep(IDLE_MILLIS - idle);
            }
        }
        catch (InterruptedException e) { }
        catch (Throwable t)
        {
            // A failed write ends the keep-alive; the reader side reports the closed stream.
            HttpPage.handleError(t, "KeepAlive.run()");
        }
    }
}
