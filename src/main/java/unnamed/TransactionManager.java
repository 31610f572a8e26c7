/*
 * Runs transactions one at a time. addTransaction appends an entry of object, number and type (the
 * latter two as strings) to a static queue shared by every instance and starts a worker thread if
 * none is running. The worker dequeues one entry, marks it in flight with state 1 and passes it to
 * AppState.sendTransaction, then polls in 5-second sleeps until completeTransaction puts state
 * back to 0. tryCommit completes types 3 and 5 only after confirmType has matched them, and
 * commitIfTypeTen completes only type 10.
 */
package unnamed;

import java.util.Vector;

public final class TransactionManager extends Thread
{
    /**
     * 0 means idle; 1 means an entry was sent and awaits completion.
     */
    private int state = 0;
    /**
     * Type of the entry last dequeued, -1 before the first.
     */
    private int currentType = -1;
    private boolean workerRunning = false;
    private boolean initialized = false;
    private boolean confirmed = false;
    /**
     * Replaced by each new worker that addTransaction starts.
     */
    private static TransactionManager instance;
    private static Vector queue;
    
    public synchronized static TransactionManager getInstance()
    {
        if(instance == null)
            instance = new TransactionManager();
        return instance;
    }

    
    public synchronized boolean tryCommit()
    {
        // Also returns false when nothing is in flight, through completeTransaction.
        if((currentType == 3 || 
            currentType == 5) && !confirmed)
            return false;
        else
            return completeTransaction();
    }

    private synchronized boolean isRetryable()
    {
        int type = -1;
        // Peeks at the head without removing it; a null head or one with fewer than three slots
        // counts as type -1.
        Object entry[] = (Object[])queue.firstElement();
        
        if(!(entry == null || entry.length <= 2))
            type = Integer.parseInt((String)entry[2]);
        
        // These types wait while a non-chat screen is shown; others are sent regardless of the
        // screen.
        switch(type)
        {
        case 5:
        case 0:
        case 2:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
            return true;
        }
        
        return false;
    }

    private synchronized Object[] dequeue()
    {
        Object entry[] = (Object[])queue.firstElement();
        // Arrays compare by identity, so this removes exactly the head just read.
        queue.removeElement(entry);
        return entry;
    }

    public final boolean isUploading(int i)
    {
        // true whenever a type-3 entry is in flight; the argument is not read.
        return state != 0 && currentType == 3;
    }

    public final synchronized boolean isInProgress()
    {
        return state == 1;
    }

    public final synchronized boolean confirmType(int type)
    {
        // Only the in-flight type is confirmed; the next dequeue clears confirmed again.
        if(currentType == type && state == 1)
        {
            confirmed = true;
            return true;
        } else
        {
            return false;
        }
    }

    public final synchronized boolean commitIfTypeTen(int i)
    {
        if(currentType == 10)
            return completeTransaction();
        else
            return false;
    }

    public final synchronized boolean completeTransaction()
    {
        // Returns whether anything was in flight. The worker picks up the next entry on its next
        // pass, up to 5 s later.
        if(state == 0)
        {
            return false;
        } else
        {
            state = 0;
            return true;
        }
    }

    private TransactionManager()
    {
        if(!initialized)
        {
            state = 0;
            // The first instance creates the queue; later instances share it.
            if(queue == null)
                queue = new Vector();
            currentType = -1;
        }
        initialized = true;
    }

    public final synchronized void addTransaction(Object obj, int i, int type)
    {
        // Entry layout: slot 0 is the object, slots 1 and 2 the number and type as strings, parsed
        // back by isRetryable and run.
        Object entry[] = new Object[3];
        entry[0] = obj;
        entry[1] = Integer.toString(i);
        entry[2] = Integer.toString(type);
        queue.addElement(entry);
        
        try
        {
        // A fresh instance replaces the singleton and becomes the worker. Its state starts at 0
        // while it shares the queue. It counts as running from here, so a worker that ended with
        // entries left is replaced, and entries added before it runs start no second one.
        if(!workerRunning)
        {
            instance = new TransactionManager();
            instance.workerRunning = true;
            instance.start();
        }
        
        }
        catch(Exception e)
        {
            HttpPage.handleError(e, "TransactionManager.addTransaction()");
        }
    }

    public final void run()
    {
        try
        {
        workerRunning = true;
        do
        {
            // The worker exits only when the queue is empty and nothing is in flight. It clears
            // its flag under addTransaction's lock, so an entry added meanwhile starts a worker.
            synchronized(this)
            {
                if(queue.isEmpty() && state != 1)
                {
                    workerRunning = false;
                    break;
                }
            }
            if(state == 0)
            {
                Screen current = MainController.getCurrentScreen();
                // Retryable entries wait in 5-second sleeps while a non-chat screen is current;
                // with no current screen they go out at once.
                if(current != null && !(current instanceof ChatScreen) && isRetryable())
                    try
                    {
                        Thread.sleep(5000L);
                    }
                    catch(InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                else
                {
                    Object entry[] = dequeue();
                    Object obj = entry[0];
                    Integer.parseInt((String)entry[1]);
                    int type = Integer.parseInt((String)entry[2]);
                    // State, type and confirmed are set before sending; a false return from
                    // sendTransaction resets state so the next entry is tried on the next pass.
                    state = 1;
                    currentType = type;
                    confirmed = false;
                    AppState.resetTransfer();
                    if(!AppState.sendTransaction(obj, type))
                        state = 0;
                }
            } else
            {
                // An entry is in flight: sleep until completeTransaction resets state.
                try
                {
                    Thread.sleep(5000L);
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        } while(true);
        workerRunning = false;
        
        }
        catch(OutOfMemoryError e)
        {
            // The flag reset lets the next addTransaction start a fresh worker.
            workerRunning = false;
            MainController.handleOutOfMemory();
        }
        catch(Throwable e)
        {
            workerRunning = false;
            HttpPage.handleError(e, "TransactionManager.run()");
        }
    }
}
