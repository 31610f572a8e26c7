package unnamed;

import java.util.TimerTask;

/**
 * Timer task of a box item, run every 500 msecs. Toggles blinking, advances
 * the elapsed time and requests a redraw.
 */
final class BoxTimerTask extends TimerTask {
    
    /** the box dialog for which an action was requested */
    private final BoxItem box;
    
    /**
     * Toggles blinking, updates the scroll bar position from the elapsed time,
     * reports the progress and requests a redraw.
     */
    public final void run() {
        try {
	        // blink sign until disappears
	        if (box.blinking) {
	            // The state flips every 500 ms, so one full blink takes 1 s.
	            box.blinkOn = !box.blinkOn;
	        }
	        // if timer displays countdown or elapsed time then update item and
            // request redraw
            box.elapsedMs += 500;
	        if (box.durationKnown) {
	            // The bar follows the elapsed time until it reaches durationMs, and is reset from
	            // then on, also for durations that are not multiples of 500 ms.
	            if (box.elapsedMs < box.durationMs) {
	                if (box.longDuration) {
				        // longScale holds ms per pixel times 10. For example, 30000 * 10 / 3000
				        // gives 100 px.
				        int position = (int)(box.elapsedMs * 10 / box.longScale);
				        box.scrollBar.setProgress(position);
	                }
	                else {
	                    int position = (int)((box.elapsedMs * box.shortScale) / 10);
	                    box.scrollBar.setProgress(position);
	                }			    
	            }
	            else {
	                box.scrollBar.reset();
	            }
			}
	        // report progress
	        if (box.showProgress && !box.stopped) {
	            MainController.getProgressListener().onProgress(
	                box.elapsedMs);
	        }
	        // request update to caller
	        BoxItem.refresh(box);
        } catch (OutOfMemoryError excp) {
    		MainController.handleOutOfMemory();
        } catch (Throwable th) {
            // An exception escaping a TimerTask would cancel the java.util.Timer, so all errors
            // are caught here.
            HttpPage.handleError(th,
                "BoxItem.render().new TimerTask().run()");
        }
    }

    /**
     * Creates a TimerTask object.
     * 
     * @param theBox box object that the timer task will act on
     */
    BoxTimerTask(BoxItem theBox) {
        box = theBox;
    }
    
}
