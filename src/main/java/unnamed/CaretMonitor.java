package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import javax.microedition.lcdui.TextBox;

/**
 * Watches the caret of a text box and sends chat state events for a roster
 * item: one when no caret movement was seen for a while, another one when the
 * caret moves again.
 */
public final class CaretMonitor implements Runnable {
	/** inactivity timeout, in miliseconds */
    private static int idleDelayMs = 10000;
    /** 
     * check interval while idle, in miliseconds.
     */
    private static int activeDelayMs = 2000;
    /** if objects is running or not */
    private boolean running;
    /** true if caret position was set to a new position */
    private boolean caretMoved;
    /** current status */
    private boolean idle;
	/** text area monitored for changes in caret position */
    private TextBox textBox;
	/** roster item the chat state events are sent for */
	private RosterItem rosterItem;
	/** true if the operation was canceled */
    private boolean cancelled;
    /** last caret position */
    private int lastCaretPosition;

    /**
     * Notifies that input was performed.
     * 
     * @param ignored not read
     */
	public void notifyInput(boolean ignored) {
		// The run loop clears this flag at the start of every cycle, so input counts only if it
		// arrives during that cycle's sleep. A true flag also skips the caret position check for
		// that cycle.
		caretMoved = true;
	}
    
    /**
     * cancels the current operation.
     */
    public void cancel(boolean ignored) {
        cancelled = true;
    }

    /**
     * Sets the monitored text box.
     * 
     * @param textBox text area
     */
    public void setTextBox(TextBox textBox) {
        this.textBox = textBox;
    }
    
    /**
     * Sets the associated roster item.
     * 
     * @param rosterItem
     */
    public void setRosterItem(RosterItem rosterItem) {
    	this.rosterItem = rosterItem;
    }

    /**
     * Resets the object.
     */
    public void reset(boolean ignored) {
        running = cancelled = idle = caretMoved = false;
        textBox = null;
        // The idle event is sent before rosterItem is cleared; reversing these two lines would
        // make sendEvent drop it.
        sendEvent((short) 14);
        rosterItem = null;
    }

    /**
     * Starts the monitor.
     */
    public void start() {
        // textBox is cleared here, so run stays in its start-up wait until setTextBox and
        // setRosterItem have both been called, or until cancel is called.
        running = true;
        caretMoved = false;
        idle = false;
        lastCaretPosition = 0;
        textBox = null;
        new Thread(this).start();
    }
    
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
    public void run() {
    	try {
			// wait while object is not properly initialized
			while ((textBox == null || rosterItem == null) && !cancelled) {
				try {
					Thread.sleep(100);
				} catch (Exception excp) {
					// ignore, not important
				}
			}
            // main loop
            while (running) {
        		// prepare new activity check
                caretMoved = false;
                // wait while in idle state
    			try {
                    // While active, the caret must stay still for a full idleDelayMs (10 s) before
                    // the item turns idle. Once idle, polling every activeDelayMs (2 s) notices
                    // new activity within about 2 s.
                    if (!idle) {
                		Thread.sleep(idleDelayMs);                    	
                    }
                	else {
                		Thread.sleep(activeDelayMs);
                	}
    			} catch (Exception excp) {
    				// ignore, not important
    			}
                // check caret position and activity flag
                // A local copy, since reset may clear textBox from another thread.
                TextBox box = textBox;
                if (box != null && !caretMoved) {
                    // lastCaretPosition starts at 0, so a caret that is already past 0 counts as a
                    // move on the first check.
                    int currentPosition = box.getCaretPosition();
                    caretMoved = (lastCaretPosition != currentPosition);
                    lastCaretPosition = currentPosition;
                }
                // if not stopped
                if (running) {
                	// become idle if no events caught or
                	// return to active state if caret moved or text was typed
	                if (!caretMoved && !idle) {
	                	// The idle flag limits this to one event per transition, so an inactive
	                	// box does not send it every cycle.
	                	sendEvent((short) 14);
	                	idle = true;
	                }
	                else if (caretMoved && idle) {
	                	idle = false;
	                	sendEvent((short) 12);
	                }
                }
            }
    	} catch (OutOfMemoryError excp) {
    		MainController.handleOutOfMemory();
    	}
    }
    
    /**
     * Sends a chat state event for the roster item.
     * 
     * @param event event type, 14 when becoming idle, 12 when active again
     */
    private void sendEvent(short event) {
    	// if roster item set
    	if (rosterItem != null) {
    		// Events are dropped while no roster item is set, which includes any time after reset.
    		MainController.sendRosterEvent(rosterItem, null, event, false);
    	}
    }

    public CaretMonitor() {
    }

    public CaretMonitor(boolean ignored) {
    }
}
