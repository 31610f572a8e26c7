package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Displays an animated icon above a text box, several text boxes or a text
 * with a scroll bar. Supports paging through the entries, blinking of the
 * text and a progress display driven by a timer.
 */
public final class BoxItem extends BaseItem {
	/** shows the selected entry (icon and text) */
	private static final short LAYOUT_CENTERED = 0;
	/** shows a text above a scroll bar */
	private static final short LAYOUT_PAGED = 1;
	/** shows all entries one below the other */
	private static final short LAYOUT_TABLE = 2;

    private Font font;
	private int fontAscent;
    private Thread scrollThread;
    private Image[] images;
	private int iconHeight;
	private int iconGap;
	private int contentTop;
	/** true if current thread is running, otherwise false */
	private boolean threadRunning = false;
	private ItemListener listener;
    private AnimatedTextItem headerItem;
    private Image headerImage;
	private int textHeight;
	private int rowHeight;
    /** defines the portion of the canvas that this item occupies */
    private int visibleTop;
	private int visibleBottom;
    private boolean animatedHeader;
	/** true once the header animation was started */
	private boolean headerStarted;
	private String[] lines;
    private short layoutMode;
	/** true once the scroll bar offset was corrected */
	private boolean adjusted;
	private boolean timerStarted;
   	/** triggers the timed updates every half a second */
	private Timer timer;
	private boolean belowIcon;
	private boolean centered;
	public ScrollBar scrollBar;
    public int paintColor;
	public boolean blinking;
	/** forwards the elapsed time to the progress listener */
    public boolean showProgress;
    /** if displays the time elapsed (counting time) */
    public boolean durationKnown;
    public boolean hidden;
    public boolean locked;
    boolean blinkOn = true;
    /** elapsed time (ms) */
    long elapsedMs;
    /** total duration (ms) */
    long durationMs;
    /** if duration exceeds rendered size, scrollbar maps pixel to ms */
    boolean longDuration;
    /** ms per pixel mapping, only used if duration exceeds rendered size */
    int longScale = -1;
    /** px per 1/10 of a second, only used if duration fits entire size */ 
    int shortScale = -1;
    boolean stopped;
	int pagingOffset = 0;
	/** true if the thread used to page the item is running */
	boolean threadActive = false;
    boolean running;
    int anchorY = -1;
    Vector entries;
    int selectedIndex = -1;
	/** set true after the first scroll thread was started */
    boolean scrollStarted;

    public BoxItem(short mode, int paddingLeft, int paddingRight, Screen screen,
        int boxWidth, int height, Font font, String text, String header) {
    	// The single text becomes a one-entry array. LAYOUT_TABLE and 2 px for the left and
    	// right padding are used regardless of the passed values.
    	this(LAYOUT_TABLE, 2, 2, screen, boxWidth, height, font,
    	    new String[]{text}, header);
    }

    public BoxItem(boolean centered, int paddingLeft, int paddingRight, Screen screen,
        int boxWidth, int height, Font font, String text, Image image,
        boolean locked, boolean belowIcon, ItemListener listener,
        boolean animation, String header) {
    	// The single text and a one-element null image array are passed, so setOptions finds an
    	// image slot for the one entry.
    	this(centered, paddingLeft, paddingRight, screen, boxWidth, height, font,
    	    new String[]{text}, new Image[]{null}, false, true, null, animation,
    	    header);
    }

    public BoxItem(boolean centered, int paddingLeft, int paddingRight, Screen screen,
        int boxWidth, int height, Font font, String[] lines, Image[] images,
        ItemListener listener, boolean belowIcon, String header) {
    	// The caller's image array and listener are replaced by null. The entries are always
    	// locked and always pinned below the icon.
    	this(true, 2, 2, screen, boxWidth, height, font, lines, null, true,
    	    true, null, false, header);
    }

    public BoxItem(short layoutMode, int paddingLeft, int paddingRight, Screen screen,
        int boxWidth, int height, Font font, String[] lines, String header) {
    	this(false, paddingLeft, paddingRight, screen, boxWidth, height, font, lines, null,
    	    false, false, null, false, header);
    	// The private constructor has already laid out the entries as LAYOUT_CENTERED, so the
    	// content height must be computed again for the new mode.
    	this.layoutMode = layoutMode;
    	computeContentHeight();
    }

	/**
	 * Returns false since this item cannot be selected.
	 */
	public final boolean isFocusable() {
		return false;
	}

	public final AnimatedTextItem getHeader() {
		return headerItem;
	}
	
    /**
     * Returns the height of the item.
     * 
     * @return item height
     */
    public final int getHeight() {
		return height;
    }

    /**
     * Refreshes the item display.
     * 
     * @param boxDialog box dialog instance
     */
    static void refreshView(BoxItem boxDialog) {
        MainController.getProgressListener();
    	MainController.repaint();
    }
    
    /**
     * Refreshes the item text.
     * 
     * @param boxDialog box dialog instance
     */
    static void refresh(BoxItem boxDialog) {
		// request screen update
        MainController.getProgressListener();
        MainController.repaint();
    }

    /**
     * Lays out the given entry.
     * 
     * @param select ignored, the entry is always laid out
     * @param index entry index
     */
    static void selectEntry(BoxItem boxDialog, boolean select, int index) {
        // hasEntry is forced to true, so entries must be non-null and index must be valid.
        boxDialog.layoutEntry(true, index);
    }
    
    /**
     * Clears the scroll position.
     * 
     * @param boxDialog box dialog instance
     * @param ignored not read
     * @return always 0
     */
    static int resetScroll(BoxItem boxDialog, int ignored) {
    	// clear scroll position
    	boxDialog.scrollOffset = 0;
    	return 0;
    }

	/**
	 * Sets the text shown next to the header icon.
	 * 
	 * @param text string to display
	 */
	public final void setText(String text) {
		if (headerItem != null) {
			headerItem.setText(text);
		}
	}
	
    /**
     * Stops the timer used to trigger text and icon animations.
     */
    public final synchronized void terminate() {
        if (timer != null) {
            // timerStarted stays true after this, so paint does not create a new timer once this
            // one is cancelled.
            timer.cancel();
            timer = null;
        }
    }

	/**
	 * Starts the paging thread unless one is running already.
	 */
	private void startThread() {
		// At most one paging thread is started until stop clears the reference and the flags.
		if (scrollThread == null && !threadRunning) {
			threadRunning = true;
			threadActive = true;
			scrollThread = new Thread(new BaseItem(this, 1, 2000));
			scrollThread.start();
		}
	}
    
	/**
	 * Stops the animation.
	 * 
	 * @param stopHeaderAnim if true, stop header animation, too
	 */
	public final synchronized void stop(boolean stopHeaderAnim) {
		stopped = true;
		
		// Only the reference and the flags are cleared here. The thread object itself is not
		// interrupted.
		if (scrollThread != null) {
			threadRunning = false;
			threadActive = false;
			scrollThread = null;
		}
		if (stopHeaderAnim) {
			running = false;
		}
		// stop animations running on the header
		if (stopHeaderAnim && headerItem != null) {
			headerItem.terminate();
		}
		// Every stop also cancels the timer, including stop(false).
		terminate();
	}


	/**
     * Constructor, initializes the page item.
     * 
	 * @param centered if true the text is centered on the item's anchor
     * @param height item height
     * @param lines array of strings to display (entries)
     * @param images array of icons associated to the entries
     * @param locked if true the entries are paged automatically
     * @param belowIcon if true, the text is placed below the entry icon
     * @param listener listener of the item
     * @param animation if true, animates the header icon
     * @param header header text
     */
    private BoxItem(boolean centered, int paddingLeft, int paddingRight, Screen screen,
        int boxWidth, int height, Font font, String[] lines, Image[] images,
        boolean locked, boolean belowIcon, ItemListener listener,
        boolean animation, String header) {
    	super(0, Graphics.LEFT | Graphics.BASELINE, paddingLeft, paddingRight, 0, 0, screen);
    	
    	layoutMode = LAYOUT_CENTERED;
		this.belowIcon = belowIcon;
		this.centered = centered;
    	this.height = height;
    	if (centered) {
    		anchor = Graphics.HCENTER | Graphics.BASELINE;
    	}
    	// paint applies its centering offset only while anchorX equals exactly this value.
    	this.anchorX = Screen.getWidth() / 2; 
    	
        this.boxWidth = boxWidth;
        this.contentWidth = boxWidth;
        initLayout();

        // create font used to draw text
        if (font == null) {
            this.font = EncodingUtil.getDefaultFont();
        } else {
            this.font = font;
        }
        int frameCount = 1;
        this.fontAscent = EncodingUtil.getFontAscent(this.font);
        this.rowHeight = this.font.getHeight();
        this.images = images;
        this.locked = locked;
        this.listener = listener;
        animatedHeader = animation;

        // create item corresponding to the title image
        if (!animatedHeader) {
        	headerImage = EncodingUtil.getDefaultIcon();
        	headerImage = EncodingUtil.cropImage(headerImage, 6);
        }
        else {
        	headerImage = EncodingUtil.getDefaultIcon();
            // The cropped icon is used as one frame,
            // while the animated icon is split into 6 frames; for example, a 96 px icon gives 16
            // px frames.
            frameCount = 6;
        }
        if (header == null) {
        	// A null header falls back to application label 0.
        	header = AppState.getText((short) 0);
        }
        this.headerItem = new AnimatedTextItem(
        	5, Graphics.TOP | Graphics.LEFT, 3, 3, 0, 0, this.screen,
	    	headerImage, frameCount, false, 250, header,
	    	this.font);
        // add elements in dialog
        setOptions(lines);
	}

	/**
     * Sets the total duration of the item. Allows the item's mapping from
     * time to pixel units.
	 *
     * @param milis duration target value.
	 */
    public final void setDuration(long milis) {
        durationMs = milis;
        durationKnown = true;
        // scrollBar must already be set, which only the scroll bar constructor does. Once
        // longDuration is true, it stays true for later calls.
        if (durationMs > scrollBar.getTrackLength()) {
            longDuration = true;
        }
		if (!longDuration) {
		    // milis must be positive, because zero divides by zero here. Since durationMs fits
		    // within the track height, shortScale is at least 10.
		    shortScale = (int)((scrollBar.getTrackLength() * 10) / (durationMs));
		}
		else {
		    // For example, a 60000 ms duration on a 200 px track gives a longScale of 3000.
		    // BoxTimerTask then places 30000 ms at 30000 * 10 / 3000 = 100 px.
		    longScale = ((int) durationMs * 10) / scrollBar.getTrackLength();			
		}
    }

	/**
	 * Scrolls the content line by line.
	 */
	public final boolean handleKey(int keyCode, int gameAction) {
		if (!locked && contentHeight > screen.getVisibleHeight()) {
		    // translate the content downwards
			if (gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
			    // scrollOffset stays ≤ 0. Each step is at most one font height and stops at 0; for
			    // example, -30 with a 14 px font becomes -16.
			    int distance = -scrollOffset;
			    if (distance > 0) {
			        int increment = font.getHeight();
			        increment = (increment > distance) ? distance : increment;
				    scrollOffset += increment;
				    return true;
			    }
			}
			// translate the content upwards
			else if (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
			    // This is how far the content still reaches below the area under the header. For
			    // example, 300 - 100 - (180 - 20 - 1) = 41 allows one 14 px step.
			    int distance = contentHeight + scrollOffset - 
			        (height - headerItem.getHeight() - 1);
			    if (distance > 0) {
			        int increment = font.getHeight();
			        increment = (increment > distance) ? distance : increment;
				    scrollOffset -= increment;
				    return true;
			    }
			}
		}
		return false;
	}

	/**
	 * Creates an item showing a text above a scroll bar.
     *  
	 * @param scrollBar scroll bar shown below the text
	 * @param animation if true, animates the header icon
	 * @param header header text
	 * @param text text shown above the scroll bar
	 */
    public BoxItem(Screen screen, int boxWidth, int height, Font font,
        ScrollBar scrollBar, boolean animation, String header,
        String text) {
    	this(false, 0, 0, screen, boxWidth, height, font, "", null, false,
    	    true, null, animation, header);
    	
		this.layoutMode = LAYOUT_PAGED;
		this.scrollBar = scrollBar;
		int textSize = 0;
		if (text != null) {
			this.lines = MainController.wrapText(
				text, this.font, this.boxWidth - 4, this.boxWidth - 4, true);
			// Three wrapped lines in a 14 px font give 3 * 14 + 4 = 46 px.
			textSize = (this.lines.length * this.font.getHeight()) + 4;
		}
		int totalHeight = scrollBar.getHeight() + textSize;
		// The text and bar block is centered in the area below the header. For example, 20 + (200
		// - 20 - 1) / 2 - 60 / 2 = 79.
		contentTop = headerItem.getHeight() +
			((screen.getVisibleHeight() - headerItem.getHeight() - 1) / 2) -
				(totalHeight / 2);
		// The block never starts less than 1 px below the header.
		if (contentTop < (headerItem.getHeight() + 1)) {
			contentTop = headerItem.getHeight() + 1;
		}
		int offset = (Screen.getWidth() -
		    scrollBar.getTrackLength() - scrollBar.getMarginWidth() -
			scrollBar.getPadding()) / 2;
		scrollBar.setY(scrollBar.getY() + contentTop + textSize);
    	scrollBar.setX(scrollBar.getX() + offset);
    	computeContentHeight();
    }

	/**
     * Recalculates the full content height.
     */
	private void computeContentHeight() {
		// During the private constructor layoutMode is still LAYOUT_CENTERED, so the LAYOUT_PAGED
		// branch, which needs scrollBar, runs only once scrollBar is set.
		switch (layoutMode) {
			case LAYOUT_PAGED: {
				int textSize = 0;
				if (lines != null) {
					textSize = lines.length * font.getHeight() + 4;
				}
				contentHeight = textSize + scrollBar.spacing + contentTop - 1;
				break;
			}
			case LAYOUT_CENTERED: {
	            contentHeight = paddingTop + 2 + 2 + iconHeight + iconGap +
	            	textHeight  + paddingBottom + contentTop - 1;
				break;
			}
			case LAYOUT_TABLE: {
		    	int totalHeight = 2;
		    	// compute total height
		    	if (entries != null && entries.size() > 0) {
			    	// Each entry adds its line count in rows, with one row of gap between entries.
			    	// For example, entries of 2 and 3 lines with 14 px rows give 2 + 28 + 14 + 42
			    	// = 86, which matches the paint loop.
			    	for (int i = 0; i < entries.size(); ++i) {
			    	    if (i != 0) {
			    	        totalHeight += rowHeight;
			    	    }
			    		BoshConnection entry =
			    			(BoshConnection)entries.elementAt(i);
			    		if (entry.savedSettings != null && entry.savedSettings.length > 0) {
			    			totalHeight += entry.savedSettings.length * rowHeight;
			    		}
			    	}
		    	}
		    	contentHeight = totalHeight;
				break;
			}
		}
	}

	/**
     * Updates the item for the given entry. Calculates image and text height,
     * the top of the content and the full content height.
     *
	 * @param hasEntry true if the entry exists
	 * @param index entry index
	 */
    private void layoutEntry(boolean hasEntry, int index) {
		if (hasEntry) {
			BoshConnection entry = (BoshConnection)entries.elementAt(index);
			// image defined
		    if (entry.icon != null) {
		        iconHeight = entry.icon.getHeight();
		        iconGap = 4;
		    }
		    // no image defined
		    else {
		        iconHeight = 0;
		        iconGap = 0;
		    }
		}
		// calc text height
		if (hasEntry) {
			String[] entryLines = ((BoshConnection)entries.elementAt(index)).savedSettings;
			// An entry without lines keeps the previous textHeight.
			if (entryLines != null) {
				textHeight = entryLines.length * rowHeight;
			}
		}
		if (entries != null) {
			// space below the header
			int totalHeight = height - headerItem.getHeight() - 1;
			int spaceNeeded = iconHeight + iconGap + textHeight + paddingTop + paddingBottom + 4;
			// Content that does not fit keeps the previous contentTop. For example, 179 px
			// available and 100 px needed give (79 / 2) - 1 = 38.
			if (spaceNeeded < totalHeight) {
				contentTop = ((totalHeight - spaceNeeded) / 2) - 1;
			}
		}
		computeContentHeight();
    }

	/**
	 * Sets the dialog options entries. 
	 * 
	 * @param optionsSaved option entries
	 */
    public final void setOptions(String[] optionsSaved) {
    	// The first entry is always selected again after new options are set.
    	selectedIndex = 0;
        if (optionsSaved != null && optionsSaved.length > 0) {
        	entries = new Vector();
            for (int i = 0; i < optionsSaved.length; ++i) {
                if (optionsSaved[i] != null) {
                    // The caller's array is trimmed in place. Null strings are skipped, so entry
                    // indexes can differ from option indexes.
                    optionsSaved[i] = optionsSaved[i].trim();
                    // wrap the string to the box width
                    String[] lines = MainController.wrapText(
                            optionsSaved[i],
                            font,
                            boxWidth - 4,
                            boxWidth - 4, true);
                    entries.addElement(new BoshConnection(this, optionsSaved[i],
                    	lines, null));
                }
            }
        }
		else {
		    entries = null;
		}
    	// if icons are available make sure they are assigned to correct entry
    	if (images != null && images.length > 0) {
    	    if (entries == null) {
    	        // With images but no options, entries becomes an empty Vector. layoutEntry then
    	        // gets hasEntry false, but entries is non-null.
    	        entries = new Vector();
    	    }
    		// Icons are assigned by entry index, so images needs at least as many elements as
    		// there are entries.
    		for (int i = 0; i < entries.size(); ++i) {
    			((BoshConnection)entries.elementAt(i)).icon = images[i];
    		}
    	}
		layoutEntry((entries != null) && (entries.size() > 0), 0);
    }

    /**
     * Renders the text of an entry.
     * 
	 * @param g graphics context in which to draw.
	 * @param y y coordinate of the entry
	 * @param offset horizontal offset of the centered content
	 * @param left left coordinate of the box
	 * @param row entry index
	 */
    private void paintEntry(Graphics2 g, int y, int offset, int left, int row) {
    	// draw label
    	int y0 = y + 2 + fontAscent;
        int x0 = left + 2; 
    	if (belowIcon) {
    		y0 = y + 2 + pagingOffset
                + iconGap + iconHeight + contentTop;
    	}
    	if (!centered) {
    		// This changes the item's own anchor field, and the change lasts after the paint.
    		anchor = Graphics.LEFT | Graphics.BASELINE;
    	}
    	else {
    		x0 = anchorX - offset;
    	}
    	int clipTop = (visibleTop + 1);
    	g.setClip(left, clipTop,
    	    boxWidth - 1, (visibleBottom - 1) - (clipTop));
    	// render all the substrings making up the entry text
		BoshConnection entry =
			((BoshConnection)entries.elementAt(row));
        String[] lines = entry.savedSettings;
        for (int i = 0; i < lines.length; ++i) {
        	// Only lines with a baseline within 3 px of the visible band are drawn.
        	if (y0 + 3 > visibleTop && y0 - 3 < visibleBottom) {
                g.drawString(lines[i], x0, y0, anchor);
                // divide long text into pageable segments
            	if (y0 >= visibleBottom && locked) {
            		startThread();
            	}
            	// if the last segment of the entry is rendered, then start auto paging 
            	else if (i == lines.length - 1 && y0 + 3 < visibleBottom && locked) {
            		// stop clears threadActive, so it is read first to remember whether paging had
            		// run. stop(false) also cancels the timer.
            		boolean wasPaging = threadActive;
            		stop(false);
            		// The 15000 ms thread starts at most once per item, and only for several
            		// entries or after paging.
            		if (!scrollStarted && entries != null
            		&& (entries.size() > 1 || wasPaging)) {
                		scrollStarted = true;
                		running = true;
                		scrollThread = new Thread(new BaseItem(this, 2, 15000));
                		scrollThread.start();
            		}
            	}
        		y0 += rowHeight;
        	}
        	else {
        		y0 += rowHeight;
            	// Once a line falls below the visible band, paging starts and the remaining lines
            	// are skipped.
            	if (y0 >= visibleBottom && locked) {
            		startThread();
            		break;
            	}
        	}
        }
    	g.setClip(0, 0, Screen.getWidth(),
    	    Screen.getHeight());
    }

	/**
	 * Renders the content of the dialog.
	 * 
	 * @param g graphics context
	 */
    public final void paint(Graphics2 g) {
        g.setFont(this.font);
        // The bottom of the visible band is recomputed on every paint, so screen offset changes
        // apply right away.
        this.visibleBottom = Screen.getHeight() 
		    - this.screen.getBottomOffset() - 1;
		// draw title
        this.headerItem.setTop(this.screen.getTopOffset() + 1);
        this.headerItem.paint(g);
        // if animation is to be started
        if (this.animatedHeader && !this.headerStarted) {
        	// The header animation is started on the first paint only.
        	this.headerStarted = true;
        	this.headerItem.startAnimation();
        }
		if ((this.durationKnown
		|| this.blinking) && !this.timerStarted) {
            this.timer = new Timer();
            // The timer is created once, with a 500 ms period that matches the +500 ms step in
            // BoxTimerTask.
            this.timer.scheduleAtFixedRate(new BoxTimerTask(this), 500, 500);
            this.timerStarted = true;
		}
        int y0 = screen.getTopOffset() + headerItem.getHeight() + 2; 
		g.setColor(0xcd3400);
    	g.drawLine(0, y0, Screen.getWidth(), y0);
    	if (iconHeight == 0) {
    	    this.visibleTop = y0;
    	}
    	else {
    	    // With an icon present, the visible text band starts below the icon.
    	    this.visibleTop = y0 + 2 + this.contentTop + this.iconHeight + 2;
    	}
        switch (layoutMode) {
			// plain image + text box content
        	case LAYOUT_CENTERED: {
		    	int y1 = top + paddingTop + headerItem.getHeight() + scrollOffset + 2;
				int offset = 0;
				if (controller != null && anchorX == (Screen.getWidth() / 2)) {
	            	int centerWidth = Screen.getCenterWidth();
	            	// round up odd values
	            	if (centerWidth % 2 != 0)  {
	            		++centerWidth;
	            	}
	            	offset = centerWidth / 2;
				}
				int x0 = anchorX - offset - boxWidth / 2;
				// anchorY keeps the y position from the first paint only.
				if (this.anchorY == -1) {
					this.anchorY = y1;
				}
		    	int clipTop = (this.visibleTop + 1);
		    	g.setClip(0, clipTop,
		    	    Screen.getWidth(), (y1) - (clipTop) + 1 + this.pagingOffset);
				g.setFont(font);
				g.setColor(paintColor);
				// draw currently selected entry
				if (entries != null && blinkOn && !hidden) {
					paintEntry(g, y1, offset, x0, selectedIndex);
				}
			    // draw image	    
			    y1 = y1 + 2 + contentTop;
			    // entries must hold selectedIndex whenever it is non-null. An empty Vector makes
			    // elementAt throw.
			    if (entries != null && ((BoshConnection)entries.elementAt(selectedIndex)).icon != null) {
				    g.drawImage(((BoshConnection)entries.elementAt(selectedIndex)).icon, anchorX - offset, y1, Graphics.HCENTER | Graphics.TOP);
			    }
				break;
			}
			// text and scroll bar
        	case LAYOUT_PAGED: {
				int y = this.visibleTop + 1;
				g.setClip(0, y,
				    boxWidth - 1, (this.visibleBottom - 1) - (y));
			    if (scrollBar != null) {
				    y = 0;
				    if (lines != null) {
				        g.setColor(paintColor);
						y = contentTop + screen.getTopOffset() + scrollOffset;
						for (int i = 0; i < lines.length; ++i) {
							if (blinkOn && !hidden) {
							    // every line is centered on the screen
							    g.drawString(lines[i],
							        Screen.getWidth() / 2,
							            y, Graphics.HCENTER | Graphics.TOP);
							}
							y+=font.getHeight();
						}
				    }
					g.setColor(0x000000);
					// The 3 px bar shift is applied once. adjusted keeps it from repeating on
					// later paints.
					if (screen.getPendingCount() > 0 && !this.adjusted) {
						this.adjusted = true;
						if (scrollBar != null) {
							scrollBar.setX(scrollBar.getX() - 3);
						}
					}
				    if (scrollBar != null) {
				        // The bar starts below the last text line, or at 0 when there is no text.
				        scrollBar.setY(y);
					    scrollBar.paint(g);
				    }
				}
				break;
			}
			// table content
        	case LAYOUT_TABLE: {
				// only paint contents if entries are available
				if (entries != null && entries.size() > 0) {
					int y = headerItem.getHeight() + 2 + top + paddingTop + scrollOffset;
					int offset = 0;
					if (controller != null && anchorX == (Screen.getWidth() / 2)) {
		            	int centerWidth = Screen.getCenterWidth();
		            	// round up odd values
		            	if (centerWidth % 2 != 0)  {
		            		++centerWidth;
		            	}
		            	offset = centerWidth / 2;
					}
					int left = anchorX - offset - boxWidth / 2;
					// loop through all the entries and draw them
			        g.setColor(paintColor);
					for (int i = 0; i < entries.size(); ++i) {
						if (i != 0) {
						    y += rowHeight;
						}
						BoshConnection entry =
							(BoshConnection)entries.elementAt(i);
				        String[] lines = entry.savedSettings;
				        if (lines != null && lines.length > 0) {
    						paintEntry(g, y, offset, left, i);
	        				// This advance, plus the row gap at the next entry, follows
	        				// computeContentHeight.
	        				y += lines.length * rowHeight;
				        }
					}
				}
				break;
        	}
		}
    	g.setClip(0, 0, Screen.getWidth(),
    	    Screen.getHeight());
	}
}
