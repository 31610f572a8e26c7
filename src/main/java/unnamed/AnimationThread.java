package unnamed;

/**
 * Displays several images in a sequence.
 * This is mobile equivalent of an animated GIF.
 */
public final class AnimationThread implements Runnable {
    private final AnimatedTextItem item;

    /**
     * Creates an AnimationThread object.
     * 
     * @param item item to animate
     */
	protected AnimationThread(AnimatedTextItem item) {
        this.item = item;
    }
        
	/**
	 * Animates a sequence of images.
	 */
	public final void run() {
		try {
	        // stopped is checked once per frame, so after terminate one more frame may still be
	        // shown.
	        while (!item.stopped) {
                long millis = System.currentTimeMillis();
                // display next frame then wait; the index is stored already wrapped, so a paint
                // never reads one past the last frame
                // An empty frames array makes this a division by zero, which the Throwable handler
                // below catches.
                item.currentFrame = (item.currentFrame + 1) % item.frames.length;
                // request screen update
                AnimatedTextItem.refresh(item);
        		// Only the rest of the delay is slept, to keep the frame rate near frameDelay. For
        		// example, with a 250 ms delay and 40 ms spent on work, the thread sleeps 210 ms.
        		millis = System.currentTimeMillis() - millis;
                if (millis < item.frameDelay) {
	                try { Thread.sleep(item.frameDelay - millis); }
                    catch (InterruptedException excp) { }
                }
                Thread.yield();
	        }
		} catch (OutOfMemoryError excp) {
			MainController.handleOutOfMemory();
		} catch (Throwable th) {
			HttpPage.handleError(th, "AnimationItem.AnimationThread.run()");
		}
	}
}
