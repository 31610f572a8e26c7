package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders an icon next to a framed reload icon.
 * 
 */
public final class ReloadItem extends BaseItem {
    /** reload icon, shared by all items */
    private static Image reloadIcon;
    
    /** icon drawn left of the reload icon */
    private Image icon;

	/**
     * Returns true, this item can be selected.
     * 
     * @return always true
     */
	public final boolean isFocusable() {
		return true;
	}
	
    /**
     * Checks if the user pressed a key that is supported by this item.
     * The always returns false since there is no key map.
     * 
     * @param gameAction  
     * 
     * @return always false
     */
    public final boolean handleKey(int keyCode, int gameAction) {
        // this item is selectable but does not consume keys
        return false;
    }
    
    /**
     * Returns the current item height.
     * 
     * @return item height
     */
    public final int getHeight() {
		return paddingTop + height + paddingBottom;
    }
 
    /**
     * Draws the item on a given graphics object.
     *
     * @param g Graphics object in which to draw.
     */
	public final void paint(Graphics2 g) {
		// The icon, a 4 px gap and the reload icon are
		// centered as a group; for example, (100 - (16 + 4 + 12)) / 2 = 34.
		int iconX = anchorX + (itemWidth - (icon.getWidth() + 4 + reloadIcon.getWidth())) / 2;
		int centerY = top + getHeight() / 2;
		g.drawImage(icon, iconX, centerY, Graphics.LEFT | Graphics.VCENTER);
		if (isFocused()) {
			g.setColor(0x6699cc);
		}
		else {
			g.setColor(0xffffff);
		}
		int x0 = iconX + icon.getWidth();
		int y1 = centerY - (reloadIcon.getHeight() + 4) / 2;
		// The frame starts at the icon's right edge and leaves 2 px around the reload icon, both
		// centered on centerY.
		g.drawRect(x0, y1, reloadIcon.getWidth() + 4, reloadIcon.getHeight() + 4);
		g.drawImage(reloadIcon, x0 + 2, y1 + 2, Graphics.TOP | Graphics.LEFT);
	}

	/**
     * Creates a new reload item.
     *
     * @param screen parent screen
     * @param icon icon drawn left of the reload icon
     */
    public ReloadItem(int anchorX, int anchor, int paddingLeft, int paddingRight,
        int paddingTop, int paddingBottom, Screen screen, Image icon) {
    	// Fixed values replace the anchor and padding arguments.
    	super(0, Graphics.TOP | Graphics.LEFT, 10, 0, 2, 2, screen);
        if (reloadIcon == null) {
            // The reload icon is loaded once, by the first item created, and shared by all items.
            reloadIcon = EncodingUtil.loadImage("reload");
        }
        this.icon = icon;
		// icon must be non-null. The height fits whichever is taller, the icon or the framed
		// reload icon.
		this.height = Math.max(this.icon.getHeight(), reloadIcon.getHeight() + 4);
    }
}
