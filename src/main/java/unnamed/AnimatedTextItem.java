package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents an animated text item consisting of text and an animated icon.
 * 
 */
public final class AnimatedTextItem extends BaseItem {
	/**
	 * stopped starts true so that the first startAnimation call launches a thread. After
	 * terminate, terminated blocks every restart.
	 */
	boolean stopped = true;
	private boolean terminated = false;
    int currentFrame = 0;
    Image[] frames;

    /** ascent of the font associated with the text item */
    private int fontAscent;
    /** width of the icon */
    private int frameWidth = 0;
    /** height of the icon */
    private int frameHeight = 0;
    /** true if the item is horizontally centered */
    private boolean centered = false;
    /** font used to draw the string */
    private Font font;
    /** wrapped label string */
    private String wrappedText;
    /** time between icon frames in ms */
    int frameDelay;
	/** height of a text line plus 4 pixels */
	private int lineHeight;
    
    /**
     * Checks if the user pressed a key that is supported by this item.
     * Returns always false since this item does not support user input.
     * 
     * @return always false
     */
    public final boolean handleKey(int keyCode, int gameAction) {
    	return false;
    }
    
    /**
     * Returns false since this item cannot be selected.
     */
    public final boolean isFocusable() {
    	return false;
    }
    
    /**
     * Returns the height of the item.
     * 
     * @return item height
     */
    public final int getHeight() {
		// The height covers only the icon frame and the vertical padding. The wrapped text does
		// not add to it.
		return frameHeight + paddingTop + paddingBottom;
    }

    /**
     * Terminates the item.
     */
    public final void terminate() {
    	terminated = true;
        stopped = true;
    }

	/**
	 * Starts the animation.
	 */
	public final void startAnimation() {
        // A new thread starts only from the stopped state, so one start gives at most one
        // animation thread.
        if (stopped && !terminated) {
            stopped = false;
            new Thread(new AnimationThread(this)).start();
        }
	}

	/**
	 * Calculates the height of the frame.
	 */
	private void computeFrameHeight() {
		frameHeight = 0;
		if (frames != null && frames.length > 0) {
			// Only the first frame is measured, so all frames are expected to share its height.
			frameHeight = frames[0].getHeight();
    	}
	}

	/**
	 * Sets the images used to animate the item.
	 * All elements in the array must have the same size.
	 * 
	 * @param frames image elements of the animation
	 * @param ignored not read
	 */
    public final void setFrames(Image[] frames, int ignored) {
	    if (frames != null) {
		    // A non-null array must have at least one element, because frames[0] is read.
		    height = frames[0].getHeight();
		    frameWidth = frames[0].getWidth();
		    this.frames = frames;
		    currentFrame = 0;
		    computeFrameHeight();
	    }
    }
    
    /**
     * Refreshes the item aspect.
     * 
     * @param textItem item to refresh
     */
    static void refresh(AnimatedTextItem textItem) {
        // request screen update
        MainController.getProgressListener();
		MainController.repaint();
    }
    
    /**
     * Sets the item text.
     * 
     * @param text text to show
     */
	public final void setText(String text) {
	    // refresh item aspect
	    wrapText(text);
	    MainController.getProgressListener();
		MainController.repaint();
	}

	/**
     * Word wraps the text to the space next to the icon.
     * 
     */
    private void wrapText(String text) {
	    if (text != null) {
		    // The text gets the item width minus the horizontal padding, a 4 px gap and the icon
		    // width. For example, 200 - 3 - 3 - 4 - 16 leaves 174 px.
		    wrappedText = MainController.truncate(
		        font,
		        itemWidth - paddingLeft - paddingRight - 4 - frameWidth,
			    text);
	    }
    }

    /**
     * Renders the current frame.
     * 
	 * @param g graphics in which to draw.
     */
    public final void paintFrame(Graphics2 g) {
		// Without frames (a null image or no frame count) no frame is drawn.
		Image frame = (frames != null) ? frames[currentFrame] : null;
		if (frame != null) {
			int top = this.top + paddingTop;
			g.drawImage(frame, anchorX, top, anchor);
		}
    }
    
    /**
     * Draws the item content (image and text).
     * 
     * @param g Graphics in which to draw
     */
	public final void paint(Graphics2 g) {
        // avoid line width for screens with full list width
		int offset = 0;
        // Centered items anchored at mid-screen are shifted left by half the center width, with
        // odd widths rounded up. For example, a width of 75 becomes 76 and gives a shift of 38.
        if (centered && controller != null
        && anchorX == (Screen.getWidth() / 2)) {
        	int innerWidth = Screen.getCenterWidth();
        	// round up odd values
        	if (innerWidth % 2 != 0)  {
        		++innerWidth;
        	}
        	offset = innerWidth / 2;
        }
		// paint text string
		if (wrappedText != null) {
			g.setColor(0x000000);
			g.setFont(font);
		    // lineHeight - 4 is the font height, so the baseline lands at the ascent plus half the
		    // spare height. For example, height 20 and font height 14 add 3 px.
		    int y = top + paddingTop + fontAscent
		        + (height - (lineHeight - 4)) / 2;
			// The text starts 4 px to the right of the icon.
			g.drawString(wrappedText, anchorX + frameWidth + 4 - offset, y, Graphics.LEFT | Graphics.BASELINE);
		}
		// paint frame, if any
		Image frame = (frames != null) ? frames[currentFrame] : null;
		if (frame != null) {
		    int top = this.top + paddingTop;
			g.drawImage(frame, anchorX - offset, top, anchor);
		}
    }

	/**
     * Constructor, initializes the animated text item.
     * 
     * @param frames icon frames to animate 
     * @param frameDelay time between frames in ms
     */
	private AnimatedTextItem(int anchorX, int anchor, int paddingLeft,
	    int paddingRight, int paddingTop, int paddingBottom, Screen screen,
	    Image[] frames, int frameDelay) {
		super(anchorX, anchor, paddingLeft, paddingRight, paddingTop,
		    paddingBottom, screen);
		this.frames = null;
		this.frameDelay = frameDelay;
		
		// if image present, update height (the image might be larger than item height)
		if (this.frames != null) {
			for (int i = 0; i < this.frames.length; ++i) {
				if (this.frames[i].getHeight() > this.height) {
			        this.height = this.frames[i].getHeight();
				}
				if (this.frames[i].getWidth() > this.frameWidth) {			        
			        this.frameWidth = this.frames[i].getWidth();
			    }
			}
		}

		// The item spans the screen width less 6 px and less its own x position.
		itemWidth = Screen.getWidth() - 5 - 1 - this.anchorX;
		centered = ((this.anchor & Graphics.HCENTER) == Graphics.HCENTER);
		computeFrameHeight();
    }
	
	/**
	 * Plays an icon animation followed by a text string.
	 * 
	 * @param anchorX x position of the item's contents (text, icon)
	 * @param image icon frames to animate combined in single image
	 * @param frameCount numer of frames in the image
	 * @param subLabel text to display next to the icon
	 * @param font font to display the label string, default font if null
	 */
	public AnimatedTextItem(int anchorX, int anchor, int paddingLeft,
	    int paddingRight, int paddingTop, int paddingBottom, Screen screen,
	    Image image, int frameCount, boolean useShortLabel, int frameDelay,
	    String subLabel, Font font) {
		// The frames are split below, so none are passed here.
		this(anchorX, anchor, paddingLeft, paddingRight, paddingTop, paddingBottom, screen,
		    null, frameDelay);
        // set font style
        if (font == null) {
            this.font = EncodingUtil.getFont(EncodingUtil.getDefaultFontStyle());
        } else {
            this.font = font;
        }
        fontAscent = EncodingUtil.getFontAscent(this.font);
        // split the image into frames
        if (image != null && frameCount > 0) {
		    height = image.getHeight();
		    // The strip is split into equal columns, and integer division drops any leftover
		    // columns. For example, 96 px and 6 frames give 16 px per frame.
		    frameWidth = image.getWidth() / frameCount;
        	frames = new Image[frameCount];
	    	for (int i = 0; i < frameCount; ++i) {
	    		Image frame = Image.createImage(frameWidth, height);
	    		// Drawing the strip shifted left by i * frameWidth copies frame i into the new
	    		// image. For frame 2 with 16 px frames, that offset is -32.
	    		frame.getGraphics().drawImage(image, -(i * frameWidth), 0, Graphics.TOP | Graphics.LEFT);
	    		frames[i] = frame;
	    	}
        }
        // paint subtracts the 4 again to get back the plain font height.
        lineHeight = this.font.getHeight() + 4;
        // initialize text string
        wrapText(subLabel);
		// This must run after the split so that frameHeight comes from the new frames.
		computeFrameHeight();
	}
}
