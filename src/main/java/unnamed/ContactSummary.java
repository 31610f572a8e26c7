/*
 * Draws a one-line header strip that names the selected entry of a list of roster items, contacts
 * or chat entries. When the list holds more than one entry, it also shows the names before and
 * after that entry, on either side of orange arrows. show stores the list, font, position and
 * baseline, picks the selected entry and calls paint, so paint depends on show having run first.
 * paint fills a gradient background that all instances share through a static cache, draws a grey
 * line under it, then lays out the names left to right with a running x position. The strip takes
 * no focus and consumes no keys.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ContactSummary extends BaseItem {

    /**
     * Set by show and used both to measure and to draw the names; it stays null until show runs.
     */
    private Font font = null;
    private int baseline;
    /**
     * Shared by every instance: it is built on the first paint with height + 1 steps, and any
     * instance whose height changes clears it for all of them.
     */
    private static int[] gradientColors;
    /**
     * The list given to show; paint reads its size and elements, so it must not be null when paint
     * runs.
     */
    private Vector items = null;
    private Object item = null;

    public ContactSummary(final Screen screen, final int w, final int h) {
        super(0, Graphics.TOP | Graphics.LEFT, 0, 0, 0, 0, screen);
        this.width = w;
        this.height = h;
    }

    public final void setHeight(final int height) {
        // The cache is dropped only on a real change, so setting the same height again does not
        // force the gradient to be rebuilt.
        if (this.height != height) {
            gradientColors = null;
        }
        this.height = height;
    }

    public final int getHeight() {
        return this.height;
    }

    public final boolean isFocusable() {
        return false;
    }

    public final boolean handleKey(final int keyCode, final int gameAction) {
        return false;
    }

    public final void paint(final Graphics2 g2) {
        if (gradientColors == null) {
            gradientColors = EncodingUtil.createGradient(0xffffff, 13553358,
                     this.height + 1);
        }
        String id = null;
        EncodingUtil.drawGradient(g2, this.x, this.y, this.x + this.width, -1, gradientColors);
        g2.setColor(0x999999);
        // The separator is drawn at y + height + 1, just under the strip, and is one pixel shorter
        // than the width.
        g2.drawLine(this.x, this.y + this.height + 1,
                  this.x + this.width - 1, this.y + this.height + 1);
        String title = null;
        // The arrows span from y + 4 to y + 4 + arrowSize, so a height of 20 gives arrows 14
        // pixels tall and 14 wide.
        int arrowSize = this.height - 6;
        // An item of any other type leaves both title and id null.
        if (this.item instanceof RosterItem) {
            RosterItem ri = (RosterItem) this.item;
            title = ri.getDisplayName();
            id = ri.getId();
        } else if (this.item instanceof Contact2) {
            Contact2 bc = (Contact2) this.item;
            title = bc.getName();
            id = bc.id;
        } else if (this.item instanceof ChatEntry) {
            ChatEntry re = (ChatEntry) this.item;
            title = re.getName();
            id = re.id;
        }
        // This first truncation is overwritten below when there is more than one entry, once the
        // code knows which neighbours exist.
        if (this.items.size() <= 1) {
            title = MainController.truncate(this.font, this.width, title);
        } else {
            title = MainController.truncate(this.font, this.width - (arrowSize * 2), title);
        }
        g2.setFont(this.font);
        // A single entry is centred; any other count, empty included, takes the arrow layout.
        if (this.items.size() != 1) {
            short curIndex = 0;
            int drawX = 5;
            // The current position is found by matching ids; if nothing matches, curIndex stays 0
            // and the first entry is treated as current.
            for (int i = 0; i < this.items.size(); i++) {
                Object contact = this.items.elementAt(i);
                String cid = null;
                if (contact instanceof RosterItem) {
                    RosterItem ri = (RosterItem) contact;
                    cid = ri.getId();
                } else if (contact instanceof Contact2) {
                    Contact2 bc = (Contact2) contact;
                    cid = bc.id;
                } else if (contact instanceof ChatEntry) {
                    ChatEntry re = (ChatEntry) contact;
                    cid = re.id;
                }
                if (cid != null && cid.equals(id)) {
                    curIndex = (short) i;
                    break;
                }
            }
            // 9999 marks a missing previous or next neighbour
            short preIndex = 9999;
            short nextIndex = 9999;
            // A middle entry gets both neighbours and the first entry only a next one; the check
            // below gives the last entry only a previous one. With four entries and curIndex 3,
            // preIndex is 2 and nextIndex stays 9999.
            if (curIndex < this.items.size() - 1
                    && curIndex > 0) {
                preIndex = (short) (curIndex - 1);
                nextIndex = (short) (curIndex + 1);
            } else if (curIndex < this.items.size() - 1
                    && curIndex == 0) {
                nextIndex = (short) (curIndex + 1);
            }
            if (curIndex == this.items.size() - 1
                    && curIndex > 0) {
                preIndex = (short) (curIndex - 1);
            }

            String curContact = "";
            // Each arrow side reserves room from the width: one side takes arrowSize + 12, two
            // take 2 * arrowSize + 18. With an arrowSize of 14, a two-sided layout leaves width -
            // 46 for the name.
            if (nextIndex == 9999 && preIndex == 9999) {
                curContact = MainController.truncate(this.font, this.width, title);
            } else if ((nextIndex == 9999 && preIndex != 9999)
                    || (nextIndex != 9999 && preIndex == 9999)) {
                curContact = MainController.truncate(this.font, this.width - (arrowSize + 12), title);
            } else if (nextIndex != 9999 && preIndex != 9999) {
                curContact = MainController.truncate(this.font, this.width - (arrowSize + arrowSize + 18), title);
            }
            StringBuffer preContact = new StringBuffer();
            StringBuffer nextContact = new StringBuffer();
            // One pass both gathers names and draws. Since preIndex is curIndex - 1, the previous
            // block is drawn and drawX advanced on the pass just before the current name.
            for (int i = 0; i < this.items.size(); i++) {
                Object contact = this.items.elementAt(i);
                String name = null;
                if (contact instanceof RosterItem) {
                    RosterItem ri = (RosterItem) contact;
                    name = ri.getDisplayName();
                } else if (contact instanceof Contact2) {
                    Contact2 bc = (Contact2) contact;
                    name = bc.getName();
                } else if (contact instanceof ChatEntry) {
                    ChatEntry re = (ChatEntry) contact;
                    name = re.getName();
                }
                // Names are joined with single spaces. For entries A, B, C, D with C current,
                // preContact becomes "A B" and nextContact becomes "D".
                if (i <= preIndex) {
                    preContact.append(((i != 0) ? " " + name : name));
                }
                if (i >= nextIndex) {
                    nextContact.append(((i != nextIndex) ? " " + name : name));
                }

                String preText = preContact.toString();
                int totalWidth = this.font.stringWidth(preText) + this.font.stringWidth(curContact) + arrowSize + 10 + 10;
                // When the previous names, current name, arrow and margins overflow the width, the
                // start x is pulled left by the overflow. This clips the earlier names at the left
                // edge and keeps the current name visible. With a width of 176 and a total of 200,
                // drawX becomes 5 - 200 + 176 = -19.
                if (i == preIndex && totalWidth > this.width && nextIndex == 9999) {
                    drawX = drawX - totalWidth + this.width;
                }

                // This is the same overflow check as above for the case with both neighbours,
                // leaving room for a second arrow and margins of 15 + 10.
                totalWidth = this.font.stringWidth(preText) + this.font.stringWidth(curContact) + arrowSize
                        + arrowSize + 15 + 10;
                if (i == preIndex && totalWidth > this.width && nextIndex != 9999) {
                    drawX = drawX - totalWidth + this.width;
                }

                if (i == preIndex) {
                    g2.setColor(0x666666);
                    g2.drawString(preText, drawX, this.y + baseline + 1, Graphics.LEFT | Graphics.BASELINE);
                    drawX += this.font.stringWidth(preText) + 5;
                    g2.setColor(0xff6600);
                    // Left-pointing arrow: the tip is at drawX at mid-height, and the base is
                    // one arrow size to the right.
                    MainController.fillTriangle(g2,
                            drawX, this.y + this.height / 2 + 1,
                            drawX + arrowSize,
                            this.y + 4,
                            drawX + arrowSize, this.y + 4 + arrowSize);
                    drawX += arrowSize + 5;
                }
                // With no previous block, drawX is still 5 here.
                if (i == curIndex) {
                    g2.setColor(0);
                    g2.drawString(curContact, drawX, this.y + baseline + 1, Graphics.LEFT | Graphics.BASELINE);
                }
                // The right arrow and the following names are drawn on the last pass. drawX
                // still holds the current name's x there, so they are placed just after the
                // current name.
                if (i == this.items.size() - 1 && nextIndex != 9999) {
                    final int arrowX = drawX + this.font.stringWidth(curContact) + 5;
                    g2.setColor(0xff6600);
                    drawX = arrowX + arrowSize + 5;
                    MainController.fillTriangle(g2,
                            arrowX + arrowSize,
                            this.y + this.height / 2 + 1,
                            arrowX,
                            this.y + 4, arrowX, this.y + 4 + arrowSize);
                    g2.setColor(0x666666);
                    g2.drawString(nextContact.toString(), drawX, this.y + baseline + 1, Graphics.LEFT | Graphics.BASELINE);
                }
            }
        } else {
            g2.setColor(0);
            // The name is centred on width / 2, measured from 0 and not from this.x.
            g2.drawString(title, this.width / 2, this.y + baseline + 1, Graphics.HCENTER | Graphics.BASELINE);
        }

    }

    /**
     * selIndex must be a valid index into items, because elementAt throws on any other value; the
     * strip is painted straight away.
     */
    public final void show(final Graphics2 g2, final Vector items, final int selIndex, final int x, final int y, int height) {
        this.items = items;
        // The font is fetched again on every show, so a change to the summary font style takes
        // effect at the next show.
        this.font = EncodingUtil.getFont(EncodingUtil.getSummaryFontStyle());
        this.x = x;
        this.y = y;
        this.baseline = EncodingUtil.getBaseline(this.font);

        this.item = items.elementAt(selIndex);
        this.paint(g2);
    }
}
