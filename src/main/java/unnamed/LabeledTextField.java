/*
 * A form field with an optional wrapped label above a single-line input box. Pressing FIRE, or a
 * digit key when no listener is set, opens the full-screen text editor through MainController, and
 * the entered text comes back through onTextEntered. updateDisplay stores the trimmed text, masks
 * it in password mode and cuts it to the first wrapped line plus "..." so it fits the box. The box
 * is blue with white text when focused, and white with black text otherwise. While active is set,
 * these keys call editListener instead of opening the editor.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class LabeledTextField extends BaseItem implements Focusable {

    /**
     * While this is null, the keys 1 to 9 also open the editor; when it is set, only FIRE reaches
     * it.
     */
    public EditListener editListener;
    private Font font;
    /**
     * Holds the last entered text, trimmed; displayText is built from it by updateDisplay.
     */
    public String text = "";
    private String label;
    private String displayText;
    private boolean editorOpen;
    public boolean active;
    private int boxHeight;
    /**
     * Label lines drawn above the box; this stays null when there is no label.
     */
    private String[] wrappedLines;
    private int inputMode;
    private int maxLength, baseline;

    /**
     * Clearing editorOpen lets the editor open again. A null text leaves the previous text and
     * display as they were.
     */
    public final void onTextEntered(String text) {
        editorOpen = false;
        if (text != null) {
            this.updateDisplay(text.trim());
        }
    }

    public final boolean isFocusable() {
        return this.focusable;
    }

    public final int getHeight() {
        // height already covers the label lines and the box, so only the padding is added here.
        return this.height + this.paddingTop + this.paddingBottom;
    }

    public final void paint(Graphics2 g2) {
        int y = this.y;
        g2.setFont(this.font);
        if (wrappedLines != null) {
            for (int i = 0; i < wrappedLines.length; i++) {
                // Null or empty lines are skipped and take no vertical space, so the box moves up
                // by one font height for each.
                if (wrappedLines[i] != null && wrappedLines[i].length() > 0) {
                    g2.setColor(0);
                    g2.setFont(this.font);
                    g2.drawString(wrappedLines[i], this.x + this.paddingLeft,
                            y + this.paddingTop + baseline, Graphics.LEFT | Graphics.BASELINE);
                    y += this.font.getHeight();
                }
            }
        }
        if (this.focused) {
            g2.setColor(0x6699cc);
            // The box runs from x + paddingLeft to one pixel short of right - paddingRight; the
            // border below uses the same rectangle.
            g2.fillRect(this.x + this.paddingLeft, y + this.paddingTop,
                    this.right - this.x - this.paddingLeft - this.paddingRight - 1,
                    boxHeight);
        } else {
            g2.setColor(0xffffff);
            g2.fillRect(this.x + this.paddingLeft, y + this.paddingTop,
                    this.right - this.x - this.paddingLeft - this.paddingRight - 1,
                    boxHeight);
        }
        g2.setColor(0);
        g2.drawRect(this.x + this.paddingLeft, y + this.paddingTop,
                this.right - this.x - this.paddingLeft - this.paddingRight - 1,
                boxHeight);
        if (this.focused) {
            g2.setColor(0xffffff);
        } else {
            g2.setColor(0);
        }
        g2.setFont(this.font);
        // With the top anchor, the offset is (boxHeight - font height) / 2, which is 2 pixels,
        // centring the text in the box.
        g2.drawString(displayText,
                this.x + this.paddingLeft + 4,
                y + this.paddingTop + (boxHeight - this.font.getHeight()) / 2,
                Graphics.LEFT | Graphics.TOP);
    }

    public final boolean handleKey(int keyCode, int gameAction) {
        boolean digitKey = false;
        // without a listener, the number keys 1-9 open the editor
        if (this.editListener == null) {
            if ((Canvas.KEY_NUM1 <= keyCode && keyCode <= Canvas.KEY_NUM9)) {
                digitKey = true;
            }
        }
        // FIRE opens the editor unless it comes from the 5 key. Without a listener, a digit
        // key also opens it.
        if (((gameAction == Canvas.FIRE) && (keyCode != Canvas.KEY_NUM5)) || digitKey) {
            // The editor opens only once while editorOpen is set. editorOpen stays set until
            // onTextEntered clears it.
            if (this.isEditable() && !this.active && this.editorOpen == false) {
                editorOpen = true;
                String newtitle = " ";
                // Launch fullscreen edit mode
                if (this.label != null) {
                    newtitle = this.label;
                } else {
                    newtitle = " ";
                }
                // If opening the editor throws, the field is emptied and the editor is reopened
                // with empty text; an exception from that second call is not caught.
                try {
                    MainController.getInstance().showTextInput(null, this, newtitle, text,
                            maxLength,
                            inputMode,
                            false,
                            null,
                            null, false);
                } catch (Exception e) {
                    text = "";
                    displayText = "";
                    MainController.getInstance().showTextInput(null, this, newtitle, text,
                            maxLength,
                            inputMode,
                            false,
                            null,
                            null, false);
                }
            }
            if (this.active) {
                if (this.editListener != null) {
                    this.editListener.onEdit();
                }
            }
        }
        // Every key, handled or not, returns false.
        return false;
    }

    /*
     * Synchronize the display on the screen with the text entered in the field
     */
    public final void updateDisplay(String text) {
        if (text != null) {
            this.text = text.trim();
        } else {
            this.text = "";
        }
        String shown = this.text;
        // Masking happens before wrapping, so "abc" becomes "***" and the width check measures the
        // stars, not the real characters.
        if (inputMode == TextField.PASSWORD) {
            char[] stars = shown.toCharArray();
            for (int i = 0; i < stars.length; i++) {
                stars[i] = '*';
            }
            shown = String.valueOf(stars);
        }
        String[] lines = MainController.wrapText(shown, this.font,
                this.right - this.x - this.paddingLeft - this.paddingRight - 1,
                this.right - this.x - this.paddingLeft - this.paddingRight - 1,
                false);
        // If the text wraps, only the first line is shown, with its last three characters replaced
        // by "...". A first line "abcdefgh" shows as "abcde..."; one shorter than three characters
        // (cut by a line break) is kept whole, "ab" shows as "ab...".
        if (lines.length >= 2) {
            displayText = (lines[0].length() < 3 ? lines[0] : lines[0].substring(0, lines[0].length() - 3)) + "...";
        } else {
            displayText = shown;
        }
        // The layout is refreshed before the repaint, so a change of content is drawn with current
        // positions.
        MainController.refreshLayout();
        MainController.repaintScreen();
    }

    public LabeledTextField(int x, int y, int w, int h,
            int hitzone_xoffset, int hitzone_yoffset,
            Screen s, Font f,
            int inputMode, int maxLength, String label) {
        super(0, Graphics.TOP | Graphics.LEFT, w, h, 2, 2, s);
        displayText = "";
        editorOpen = false;
        active = false;
        editListener = null;
        if (f == null) {
            font = EncodingUtil.getDefaultFont();
        } else {
            font = f;
        }
        this.inputMode = inputMode;
        this.maxLength = maxLength;
        if ((label != null) && (label.length() > 0)) {
            // The colon goes only into the editor title; the wrapped label drawn above the box
            // uses the label without it.
            this.label = label + ":";
            this.wrappedLines
                    = MainController.wrapText(label, font, this.right - this.paddingLeft - this.paddingRight, this.right - this.paddingLeft - this.paddingRight, true);
        }
        // The box is one font height tall plus 2 pixels above and 2 below the text.
        boxHeight = this.font.getHeight() + 2 * 2;
        if ((this.label != null) && (this.label.length() > 0)) {
            // With a font height of 12 and two label lines, the height is 24 + 16 + 1 = 41;
            // wrappedLines is set here, because label is non-null only when it was built above.
            this.height = wrappedLines.length * this.font.getHeight() + boxHeight + 1;
        } else {
            this.height = boxHeight + 1;
        }
        this.baseline = EncodingUtil.getBaseline(font);
        this.focusable = true;
    }
}
