/*
 * Shows the roster as one scrolling list on a MIDP canvas and moves a selection through it. The
 * list holds the own-profile row, account headers, chat-manager items, the listed group with its
 * members, an unread banner and chat rooms. rebuildItemList flattens AppState roster entries and
 * ChatManager items into the items vector. layoutRosterItem and layoutEntry store truncated
 * strings and pixel positions on each entry, and paint later only draws them. paint gives each
 * element a row kind and stacks the rows from scrollY. handleKey and scrollToSelection move
 * selectedIndex and adjust scrollY and scrollTarget, then start avatar requests and horizontal
 * status scrolling. That scrolling runs on static timers and a static offset shared by every
 * panel. The items vector is the lock for rebuilding, painting and key handling, and it is created
 * only by reloadItems, which must run before the others.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RosterPanel extends BaseItem
{
  /**
   * Icons are static and loaded once: the constructor loads each only while it is still null, so
   * later panels reuse the first panel's images.
   */
  private static Image awayIcon;
  private static Image dndIcon;
  private static Image onlineIcon;
  private static Image offlineIcon;
  private static Image invisibleIcon;
  private static Image unknownIcon;
  private static Image chatroomJoinedGray;
  private static Image chatroomJoinedIcon;
  private static Image chatroomUnreadIcon;
  private static Image lockIcon;
  private static Image defaultAvatar;
  private static Image chatIcon;
  private static Image chatCloseIcon;
  private static Image chatUnreadIcon;
  private static Image groupChatIcon;
  private static Image groupChatUnreadIcon;
  private static Image notifiableIcon;
  /**
   * A quarter of the logo width, recomputed on each construction; group chat and chat room icons
   * are drawn this far right of left + 2.
   */
  private static int statusIconWidth;
  /**
   * Horizontal shift in pixels of the selected contact's status line, subtracted from its x in
   * paint. It is static, so any panel that starts or advances the scroll moves it for all panels.
   */
  private static int scrollOffset;
  /**
   * Repeating timer for the status scroll (first run after 1000 ms, then every 25 ms);
   * delayedScrollTimer is the one-shot 1.5 s restart scheduled from paint.
   */
  private static Timer textScrollTimer;
  private static Timer delayedScrollTimer;
  private static Image botIcon;
  private static int preferredWidth = 100;
  /**
   * Index of the listed group's header row, found while painting; it stays -1 until a paint
   * reaches that row. Rows after it count as group members in requestSelectedAvatar,
   * startTextScroll and the FIRE handling.
   */
  private int headerIndex;
  /**
   * X where group chat and chat room names start: logo width + 8 + statusIconWidth.
   */
  private int textX;
  private int padding;
  /**
   * Both are read from the screen once, in the constructor; scrollToBottom and the DOWN key
   * measure the visible list against them.
   */
  private int topInset;
  private int availableHeight;
  /**
   * selectedItem is meant to be the element at selectedIndex; every setter here changes both
   * together.
   */
  private Object selectedItem;
  private Vector items;
  private int entryCount;
  private Image statusIcon;
  private Font font;
  /**
   * Height of an unselected row; a selected contact row is drawn taller (see paint).
   */
  private int rowHeight;
  private int iconHeight;
  /**
   * scrollStep is set to rowHeight on each paint. scrollTarget moves by one step per key press and
   * is set to the list end by scrollToBottom, and the DOWN key turns it into a scroll bar thumb
   * position.
   */
  private int scrollTarget;
  private int scrollStep;
  private long lastUpdateTime;
  public int selectedIndex = 0;
  /**
   * When set, the next paint runs scrollToSelection, the avatar request and the status scroll
   * again, then clears it.
   */
  public boolean needsRelayout;

  /**
   * Sets the icon drawn beside the own avatar from the own presence; paint calls it each time it
   * draws the own-profile row.
   */
  public final void updateStatusIcon()
  {
    // Presences other than 0, 2, 4 and 5 leave the previous icon in place. Offline mode
    // overrides all of them.
    switch (AppState.getSelfInfo().presence) {
    case 0:
      this.statusIcon = onlineIcon;
      break;
    case 2:
      this.statusIcon = awayIcon;
      break;
    case 4:
      this.statusIcon = dndIcon;
      break;
    case 5:
      this.statusIcon = invisibleIcon;
    }

    if (MainController.offline)
      this.statusIcon = offlineIcon;
  }

  /**
   * Returns the stored value so a caller can assign and use it in one expression.
   */
  static long setLastUpdateTime(RosterPanel panel, long time)
  {
    panel.lastUpdateTime = time;
    return time;
  }

  /**
   * The image is always drawn with its top-left corner at x 4.
   */
  private static void drawAvatar(Graphics2 graphics, Image image, int x, int y)
  {
    graphics.drawImage(image, 4, y, Graphics.TOP | Graphics.LEFT);
  }

  static int getPreferredWidth()
  {
    return preferredWidth;
  }

  /**
   * Always false.
   */
  public final boolean isSelectionFixed()
  {
    return false;
  }

  /**
   * These getters lock the panel itself, not the items vector that rebuildItemList and paint lock.
   */
  public final synchronized Object getSelectedItem() {
    return this.selectedItem;
  }

  public final synchronized int getSelectedIndex() {
    return this.selectedIndex;
  }

  /**
   * The view height is the height field inherited from BaseItem; setViewHeight writes the same
   * field.
   */
  public final int getViewHeight()
  {
    return this.height;
  }

  static long getLastUpdateTime(RosterPanel panel)
  {
    return panel.lastUpdateTime;
  }

  /**
   * Moves the status two pixels further left per call; at the 25 ms timer period that is 80 px per
   * second, and ten calls give an offset of 20.
   */
  static int advanceScrollOffset(int unused)
  {
    return scrollOffset += 2;
  }

  /**
   * Puts the status line back at its start.
   */
  static int resetScrollOffset(int unused)
  {
    scrollOffset = 0;
    return 0;
  }

  public final void setViewHeight(int viewHeight)
  {
    this.height = viewHeight;
  }

  /**
   * Returns null when there is no list or the index is past the end.
   */
  public final synchronized Object getItem(int index) {
    if ((this.items != null) && (index < this.items.size())) {
      return this.items.elementAt(index);
    }

    return null;
  }

  /**
   * Counts every row, including the own-profile string at index 0.
   */
  public final int getItemCount()
  {
    if (this.items != null) {
      return this.items.size();
    }

    return 0;
  }

  /**
   * Presences 1 to 4 get the full community icon. Any other presence gets it only when the item is
   * notifiable, otherwise the offline variant.
   */
  private static Image getStatusIcon(RosterItem rosterItem)
  {
    switch (rosterItem.getPresence()) {
    case 1:
    case 2:
    case 3:
    case 4:
      return EncodingUtil.getCommunityIcon(rosterItem.getCommunity());
    }

    return !rosterItem.isNotifiable() ? EncodingUtil.getOfflineCommunityIcon(rosterItem.getCommunity()) : EncodingUtil.getCommunityIcon(rosterItem.getCommunity());
  }

  /**
   * An open chat's unread mark blinks: it shows while BlinkingTimerTask has the chat's slot
   * selected. Chats past the slots keep it.
   */
  static boolean isMarkShown(Object chat)
  {
    // indexOf gives -1 for a chat not in the list; -1 is below slots.length and matches only when
    // MainController.selectedIndex is 0. With 3 slots, a chat at position 4 always shows its mark,
    // and one at position 1 shows it only while selectedIndex is 2.
    int slot = ChatManager.getRosterItems().indexOf(chat);
    return slot >= MainController.slots.length || slot == MainController.selectedIndex - 1;
  }

  /**
   * Drops a pending delayed restart first, so the restart here and a later timer firing do not
   * both start the scroll; startTextScroll then resets the offset to 0.
   */
  static void restartTextScroll(RosterPanel panel)
  {
    if (delayedScrollTimer != null) {
      delayedScrollTimer.cancel();
      delayedScrollTimer = null;
    }
    panel.startTextScroll();
  }

  /**
   * Both repaint helpers call prepareRoster and then refreshRoster, in that order.
   */
  static void requestRepaint(RosterPanel panel)
  {
    MainController.prepareRoster();
    MainController.refreshRoster();
  }

  static void requestDelayedRepaint(RosterPanel panel)
  {
    MainController.prepareRoster();
    MainController.refreshRoster();
  }

  /**
   * Stores the chat name truncated to fit from textX to 4 px before the right edge, e.g. width 176
   * and textX 28 leave 144 px. Chats with unread messages get the room status as status text; the
   * rest get an empty one, which paint takes to mean no unread mark.
   */
  public final void setItemText(ChatEntry chat, String text, String subText)
  {
    AppState info = chat.info;
    if (info != null) {
      StringBuffer buffer = new StringBuffer(chat.name);
      String title = MainController.truncate(this.font, this.width - 4 - this.textX, buffer.toString());
      chat.info.displayName = title;

      if (chat.hasUnread) {
        MainController.prepareRoster();
        MainController.getAccount();
        info.statusText = ChatManager.getRoomStatus(chat);
        return;
      }
      info.statusText = "";
    }
  }

  /**
   * The super call passes zeros, so width, fullWidth and height are set here. The row metrics
   * below come from the grayscaled community logo and the font.
   */
  public RosterPanel(int width, int height, int x, int y, Font font, Screen screen)
  {
    super(0, Graphics.TOP | Graphics.LEFT, 0, 0, 0, 0, screen);
    this.headerIndex = -1;
    this.statusIcon = null;
    this.iconHeight = 0;
    this.scrollTarget = 0;
    this.scrollStep = 0;
    this.needsRelayout = false;
    AppState.getInstance();
    this.width = width;
    this.fullWidth = this.width;
    updateLayout();
    this.height = height;
    this.gap = 1;
    this.bottomGap = 1;

    // A null font falls back to the default font.
    if (font == null) {
      this.font = EncodingUtil.getDefaultFont();
    } else {
      this.font = font;
    }

    if (awayIcon == null) {
      awayIcon = EncodingUtil.loadImage("away");
    }
    if (dndIcon == null) {
      dndIcon = EncodingUtil.loadImage("dnd");
    }
    if (onlineIcon == null) {
      onlineIcon = EncodingUtil.loadImage("on");
    }
    if (unknownIcon == null) {
      unknownIcon = EncodingUtil.loadImage("unknown");
    }
    if (chatroomJoinedIcon == null) {
      chatroomJoinedIcon = EncodingUtil.loadImage("chatroomjoined");
    }
    // The gray room icon is made from chatroomJoinedIcon, so that icon must be loaded first.
    if (chatroomJoinedGray == null) {
      chatroomJoinedGray = MainController.toGrayscale(chatroomJoinedIcon);
    }
    if (chatroomUnreadIcon == null) {
      chatroomUnreadIcon = EncodingUtil.loadImage("chatroomunread");
    }
    if (offlineIcon == null) {
      offlineIcon = EncodingUtil.loadImage("off");
    }
    if (invisibleIcon == null) {
      invisibleIcon = EncodingUtil.loadImage("invisible");
    }
    if (notifiableIcon == null) {
      notifiableIcon = EncodingUtil.loadImage("notifiable");
    }

    // The logo is loaded on each construction only to measure rows and the text column.
    Image logo = MainController.toGrayscale(EncodingUtil.loadCommunityImage("nimbuzz"));

    if (botIcon == null) {
      botIcon = EncodingUtil.loadImage("bot");
    }

    // Example: a 16 px logo gives statusIconWidth 4 and textX 16 + 8 + 4 = 28.
    statusIconWidth = logo.getWidth() / 4;
    this.padding = 4;
    this.textX = logo.getWidth() + 8 + statusIconWidth;
    // Not null-guarded like the icons, so every new panel picks up the current default avatar.
    defaultAvatar = AppState.defaultAvatarImage;
    // Rows are 4 px taller than the larger of the logo and the font: logo 16 with font 18 gives
    // 22, logo 16 with font 12 gives 20.
    this.rowHeight = logo.getHeight() + 4;

    if (this.rowHeight < this.font.getHeight() + 4) {
      this.rowHeight = this.font.getHeight() + 4;
    }

    if (chatIcon == null) {
      chatIcon = EncodingUtil.loadImage("chat");
    }
    if (chatCloseIcon == null) {
      (chatCloseIcon = EncodingUtil.loadImage("chat_close")).getWidth();
    }
    if (chatUnreadIcon == null) {
      chatUnreadIcon = EncodingUtil.loadImage("chatunread");
    }
    if (groupChatIcon == null) {
      groupChatIcon = EncodingUtil.loadImage("groupchat");
    }
    if (groupChatUnreadIcon == null) {
      groupChatUnreadIcon = EncodingUtil.loadImage("groupchatunread");
    }

    // Runs after the presence icons are loaded so it can pick one of them.
    updateStatusIcon();
    this.topInset = this.screen.getTopInset();
    this.availableHeight = Screen.getHeight() - this.screen.getBottomOffset();
  }

  /**
   * Only one avatar request is kept in flight: any pending one is cancelled before a new one is
   * made. The own-profile string requests the own JID. A contact row requests its bare JID only
   * when avatars are shown and the row lies past headerIndex. Any other selection makes no
   * request.
   */
  public final void requestSelectedAvatar()
  {
    if (MainController.getAvatarCache().hasPendingRequest()) {
      MainController.getAvatarCache().cancelPendingRequest();
    }

    if (this.selectedItem != null) {
      boolean request = true;
      String avatarId = null;

      if (!(this.selectedItem instanceof String)) {
        if ((AppState.showAvatars()) && ((this.selectedItem instanceof ContactEntry2)) && (this.selectedIndex > this.headerIndex)) {
          avatarId = RosterItem.toBareJid(((ContactEntry2)this.selectedItem).jid);
        }
        else {
          request = false;
        }
      }
      else {
        avatarId = AppState.getOwnJid();
      }

      if ((request) && (avatarId != null)) {
        MainController.getAvatarCache().requestAvatar(avatarId);
      }
    }
  }

  /**
   * Starts over from offset 0 with no timer, then starts a repeating timer only for a selected
   * member contact whose full status is wider than selectedTextWidth. The first tick comes after 1
   * s, then one every 25 ms. Requires the items vector to exist.
   */
  private void startTextScroll()
  {
    scrollOffset = 0;
    stopTextScroll();

    if ((this.selectedIndex != -1) && ((this.items.elementAt(this.selectedIndex) instanceof ContactEntry2)) && (this.selectedIndex > this.headerIndex)) {
      RosterItem rosterItem = ((ContactEntry2)this.items.elementAt(this.selectedIndex)).rosterItem;

      if (rosterItem != null) {
        String status = rosterItem.getLayout().getStatus(true);

        // the status line does not fit, so it is scrolled horizontally
        if (this.font.stringWidth(status) > rosterItem.getLayout().selectedTextWidth) {
          if (textScrollTimer != null) {
            textScrollTimer = null;
          }
          textScrollTimer = new Timer();
          TextScrollTask task = new TextScrollTask(this);
          textScrollTimer.schedule(task, 1000L, 25L);
        }
      }
    }
  }

  /**
   * Static, so it stops the status scroll shared by every panel.
   */
  private static void stopTextScroll()
  {
    if (textScrollTimer != null) {
      textScrollTimer.cancel();
      textScrollTimer = null;
    }
  }

  /**
   * Without relayout only new entries get texts, so names and statuses already laid out are
   * reused.
   */
  public final void refreshItems()
  {
    rebuildItemList(false);
  }

  /**
   * A positive scrollY means the list was pulled down past its top; it snaps back to 0 before the
   * avatar request and the status scroll for the new selection.
   */
  private void onSelectionChanged()
  {
    if (this.scrollY > 0) {
      this.scrollY = 0;
      this.scrollTarget = 0;
    }

    requestSelectedAvatar();
    startTextScroll();
  }

  /**
   * Replaces the vector that serves as the list lock, so it must run before any other call that
   * locks items. After the rebuild the own-profile row is selected and the list unscrolled.
   * Example: 12 rows of 20 px give contentHeight 240.
   */
  public final void reloadItems()
  {
    this.items = new Vector();
    rebuildItemList(false);

    if (this.items.size() > 0) {
      this.scrollY = 0;
      this.selectedIndex = 0;
      this.selectedItem = this.items.elementAt(0);
    }

    this.contentHeight = (this.items.size() * this.rowHeight);
  }

  /**
   * With select false only the scroll position resets and the selection stays where it was.
   */
  private void selectFirstItem(boolean select)
  {
    this.scrollY = 0;
    this.scrollTarget = 0;

    if (select) {
      this.selectedIndex = 0;
      this.selectedItem = this.items.elementAt(this.selectedIndex);
    }
  }

  /**
   * Out-of-range indexes are ignored and leave the selection unchanged.
   */
  public final synchronized void setSelectedIndex(int index)
  {
    if ((this.items != null) && (index >= 0) && (index < this.items.size())) {
      this.selectedIndex = index;
      this.selectedItem = this.items.elementAt(this.selectedIndex);
    }
  }

  /**
   * A contact is looked up first through its roster item and then as itself. The object passed in
   * becomes selectedItem even when the match was its roster item. An item not in the list selects
   * row 0.
   */
  public final void selectItem(Object item)
  {
    if (this.items != null) {
      int index = -1;

      if ((item instanceof ContactEntry2)) {
        RosterItem rosterItem = ((ContactEntry2)item).rosterItem;
        index = this.items.indexOf(rosterItem);
      }

      if (index == -1) {
        index = this.items.indexOf(item);
      }
      int size = this.items.size();

      if ((index >= 0) && (index <= size - 1))
      {
        this.selectedItem = item;
        this.selectedIndex = index;
      }
      else if (index >= 0)
      {
        this.selectedIndex = (size - 1);
        this.selectedItem = this.items.elementAt(this.selectedIndex);
      }
      else
      {
        this.selectedIndex = 0;
        this.selectedItem = this.items.elementAt(this.selectedIndex);
      }
    }
  }

  /**
   * Computes the row top from the scroll position and checks that the whole row lies between top +
   * gap and height. A selected last row in an unscrolled list has top + gap taken off. Example:
   * top 20, gap 1, scrollY 0, rowHeight 20 put row 3 at 81; selected it is 40 high, ending at 121,
   * so it is visible when height is 200.
   */
  private boolean isItemVisible(int index)
  {
    int rowTop = this.top + this.gap + this.scrollY + index * this.rowHeight;

    if ((this.selectedIndex == index) && (index == this.items.size() - 1) && (this.scrollY == 0))
    {
      rowTop -= (this.top + this.gap);
    }
    int rowSize = this.rowHeight;

    // the selected row is drawn at double height
    if (index == this.selectedIndex) {
      rowSize = this.rowHeight << 1;
    }

    if ((rowTop >= this.top + this.gap) && (rowTop + rowSize <= this.height)) {
      return true;
    }

    return false;
  }

  /**
   * Row 0 or a negative selection just selects the first row. A selection past the end, after the
   * list shrank, jumps to the last row. Otherwise a hidden contact-like row is scrolled into view.
   */
  public final void scrollToSelection()
  {
    synchronized (this.items) {
      if (this.selectedIndex > 0) {
        if ((this.selectedIndex > 0) && (this.selectedIndex > this.items.size() - 1))
        {
          scrollToBottom(true);
        }
        else {
          if (!isItemVisible(this.selectedIndex)) {
            if (((this.selectedItem instanceof Contact2)) || ((this.selectedItem instanceof ContactEntry2)) || ((this.selectedItem instanceof PlaceholderEntry)))
            {
              // Contact and placeholder rows count double height because they grow when selected;
              // a group header counts one row.
              int rowTop = this.top + this.scrollY + this.selectedIndex * this.rowHeight;

              int rowSize = this.rowHeight;

              if (((this.selectedItem instanceof ContactEntry2)) || ((this.selectedItem instanceof PlaceholderEntry)))
              {
                rowSize = this.rowHeight << 1;
              }

              // A row below the view: scrollY drops until the row's bottom meets height. Example:
              // rowTop 230, rowSize 40, height 200 take 70 off scrollY.
              if (rowTop >= 0)
              {
                this.scrollY -= (rowTop + rowSize - this.height);

                if ((this.selectedItem instanceof PlaceholderEntry)) {
                  this.scrollY -= 10;
                }
                // The last row sets the target to the list end: contentHeight 400 and height 200
                // give -203.
                this.scrollTarget = (-(this.scrollStep * this.selectedIndex));

                if (this.selectedIndex == this.items.size() - 1)
                  this.scrollTarget = (-(this.contentHeight - this.height + 3));
              }
              else {
                // A row above the view: its top is brought down to top. Example: rowTop -15 with
                // top 20 adds 35 to scrollY.
                this.scrollY += -rowTop + this.top;

                this.scrollTarget = (this.scrollStep * this.selectedIndex);

                if (this.selectedIndex == 0)
                  this.scrollTarget = 0;
              }
            }
          }
          // When the last row is selected and neither end of the list is visible, the list is
          // shifted so the last row's bottom sits at top + height.
          if ((!isItemVisible(0)) && (!isItemVisible(this.items.size() - 1)) && (this.selectedIndex == this.items.size() - 1))
          {
            int lastTop = this.top + this.scrollY + (this.items.size() - 1) * this.rowHeight;
            int lastSize = this.rowHeight;

            if ((this.selectedItem instanceof ContactEntry2)) {
              lastSize = this.rowHeight << 1;
            }

            this.scrollY = (this.top + this.height - lastTop - lastSize + this.scrollY);
          }
        }
      }
      else {
        selectFirstItem(true);
      }
      return;
    }
  }

  /**
   * Scrolls so the last row shows, and with select true also selects it. listBottom adds the
   * controller header height + 1 to the height of all rows. With the list taller than the visible
   * area, its bottom is put at the screen height less the bottom offset. A shorter list goes back
   * to scrollY 0. Either way 10 px more are taken off, or 20 px for a placeholder selection.
   */
  private void scrollToBottom(boolean select)
  {
    boolean lastVisible = false;

    int listBottom = this.controller.getHeaderHeight() + 1 + (this.top + this.gap + this.items.size() * this.rowHeight);

    int visibleHeight = this.availableHeight - this.topInset - 2;

    int lastIndex = this.items.size() - 1;

    int offset;
    if (this.scrollY != 0) {
      offset = this.scrollY;
    } else {
      // With scrollY 0 the offset cancels top + gap, as isItemVisible does for an unscrolled last
      // row.
      offset = -(this.top + this.gap);
    }
    int lastTop = this.top + this.gap + offset + lastIndex * this.rowHeight;

    int lastSize = this.rowHeight << 1;

    // A list whose only row is index 0 always counts as showing its last row.
    if (((lastTop < this.top + this.gap) || (lastTop + lastSize > this.height)) && (lastIndex != 0)) {
      lastVisible = false;
    }
    else
      lastVisible = true;

    if (!lastVisible)
    {
      if (listBottom > visibleHeight)
      {
        this.scrollY = (Screen.getHeight() - this.screen.getBottomOffset() - listBottom);

        if ((this.selectedItem instanceof PlaceholderEntry))
        {
          this.scrollY -= 10;
        }
      } else {
        this.scrollY = 0;
      }
      this.scrollY -= 10;
    }

    // Example: contentHeight 400 and height 200 give a target of -203.
    this.scrollTarget = (-(this.contentHeight - this.height + 3));

    if (select) {
      this.selectedIndex = (this.items.size() - 1);
      this.selectedItem = this.items.elementAt(this.selectedIndex);
    }
  }

  /**
   * Re-lays out one roster item, then every group header while holding the roster entries lock.
   * This keeps the online/total counts in the headers current. Display info is created for every
   * entry, but only Contact2 entries are laid out.
   */
  public final void refreshContact(RosterItem rosterItem)
  {
    if (rosterItem.getLayout() == null) {
      rosterItem.createLayout();
    }

    layoutRosterItem(rosterItem);

    Vector entries = AppState.getRosterEntries();

    synchronized (entries) {
      for (int i = 0; i < entries.size(); i++) {
        RosterEntry entry = (RosterEntry)entries.elementAt(i);

        if (entry.displayInfo == null) {
          entry.createDisplayInfo();
        }

        if ((entry instanceof Contact2)) {
          layoutEntry(entry);
        }
      }
      return;
    }
  }

  /**
   * Fills the item's layout object with the truncated texts and positions that paint draws.
   * Example: right 176 and a 12 px online icon leave 156 px; a 16 px community icon gives
   * textWidth 132, and a 40 px avatar gives selectedTextWidth 108.
   */
  public final void layoutRosterItem(RosterItem rosterItem)
  {
    if (rosterItem.getLayout() == null) {
      rosterItem.createLayout();
    }

    BoshConnection layout = rosterItem.getLayout();

    int available = this.right - 8 - onlineIcon.getWidth();

    // textWidth is the name width on an unselected row, next to the community icon. selectedTextWidth is
    // the width used on a selected row, next to the avatar when avatars are shown. paint uses
    // selectedTextWidth as the status clip width.
    layout.textWidth = (short)(available - 8 - getStatusIcon(rosterItem).getWidth());

    if (AppState.showAvatars()) {
      layout.selectedTextWidth = (short)(available - 8 - defaultAvatar.getWidth());
    }
    else {
      layout.selectedTextWidth = layout.textWidth;
    }

    String name = rosterItem.getDisplayName();

    // altJid holds the name for selected rows and cookie the name for unselected rows; each is cut
    // to its own width.
    layout.altJid = MainController.truncate(this.font, layout.selectedTextWidth, name);

    layout.cookie = MainController.truncate(this.font, layout.textWidth, name);

    String status = rosterItem.getStatusMessage().trim();

    // An offline item (presence 0) always shows the fixed text instead of its own status message.
    if (rosterItem.getPresence() == 0) {
      status = AppState.getText((short)756);
    }

    if ((status.equals("")) || (rosterItem.isStatusHidden()) || (rosterItem.getContact().isPending()))
    {
      layout.sessionId = "";
    }
    else {
      // The status shares the unselected row with the name. Example: textWidth 132 and a 60 px
      // name leave 68 px. A longer status is cut to 68 px if 68 px is wider than "..." and dropped
      // otherwise.
      int statusWidth = layout.textWidth;

      statusWidth -= this.font.stringWidth(layout.cookie) + 4;
      if (statusWidth < this.font.stringWidth(status))
      {
        if (statusWidth > this.font.stringWidth("...")) {
          layout.sessionId = MainController.truncate(this.font, statusWidth, status);
        }
        else {
          layout.sessionId = "";
        }
      }
      else
      {
        layout.sessionId = status;
      }
    }

    // Chat rows show the unread icon while the item has unread messages; paint blinks it using
    // isMarkShown.
    Image chatImage = rosterItem.hasUnreadMessages() ? chatUnreadIcon : chatIcon;
    layout.icon = chatImage;

    int iconWidth = layout.icon.getWidth();
    // In chat rows the name starts after the chat icon. chatNameX is its x, and chatNameWidth is its
    // width.
    int chatWidth = this.right - 1 - 8 - iconWidth;
    layout.chatNameWidth = (short)chatWidth;
    layout.chatNameX = (short)(this.left + 8 + iconWidth);
    layout.toJid = MainController.truncate(this.font, layout.chatNameWidth, rosterItem.getDisplayName());

    // Only rows with unread messages get a chat status, cut to the room left after the name and 4
    // px. When that room is no wider than "..." the status is dropped.
    if (rosterItem.hasUnreadMessages()) {
      MainController.prepareRoster();
      MainController.getAccount();
      String chatStatus = ChatManager.getChatStatus(rosterItem);
      int chatStatusWidth = chatWidth - this.font.stringWidth(layout.toJid) - 4;

      // chatStatusX is the x where the chat status starts, 4 px after the name.
      layout.chatStatusX = (short)(
        layout.chatNameX + 4 + this.font.stringWidth(layout.toJid));

      if (chatStatusWidth < this.font.stringWidth(chatStatus)) {
        if (chatStatusWidth > this.font.stringWidth("...")) {
          layout.boshUrl = MainController.truncate(this.font, chatStatusWidth, chatStatus);
        }
        else {
          layout.boshUrl = "";
        }
      } else {
        layout.boshUrl = chatStatus;
      }
    }
    else {
      layout.boshUrl = "";
    }
  }

  /**
   * Builds the header text stored in displayInfo.contentType. A group name is cut so "
   * (online/total)" still fits, e.g. " (3/10)". An account shows its name and a count of open
   * chats plus pending messages. A section shows only its cut name.
   */
  private void layoutEntry(RosterEntry entry)
  {
    String title = null;

    if ((entry instanceof Contact2))
    {
      Contact2 group = (Contact2)entry;

      StringBuffer buffer = new StringBuffer();
      buffer.append(" (");
      buffer.append(group.getOnlineCount());
      buffer.append("/");
      buffer.append(group.getTotalCount());
      buffer.append(")");
      String counts = buffer.toString();

      int countsWidth = this.font.stringWidth(counts);
      String groupName;

      if (!group.isEncoded()) {
        groupName = group.name;
      }
      else
      {
        groupName = EncodingUtil.unescape(group.name);
      }

      groupName = MainController.truncate(this.font, this.width - this.left - this.padding - countsWidth, groupName);
      groupName = groupName + counts;

      group.displayInfo.contentType = groupName;
    }
    else if ((entry instanceof AccountEntry))
    {
      AccountEntry account = (AccountEntry)entry;

      title = MainController.truncate(this.font, this.width - this.left - this.padding, account.name);

      int count = account.getChatCount();
      Vector pending = null;

      MainController.prepareRoster();
      if (MainController.getAccount() != null) {
        MainController.prepareRoster();
        MainController.getAccount();
        pending = ChatManager.getPendingMessages();
      }

      if (pending != null) {
        count += pending.size();
      }

      // paint draws an account header only while this count is non-zero.
      account.displayInfo.lastByte = count;

      StringBuffer buffer = new StringBuffer();
      buffer.append(title);
      buffer.append(" (");
      buffer.append(count);
      buffer.append(")");

      account.displayInfo.contentType = buffer.toString();

      return;
    }
    else if ((entry instanceof SectionEntry))
    {
      SectionEntry section = (SectionEntry)entry;

      title = MainController.truncate(this.font, this.width - this.left - this.padding, section.name);

      section.displayInfo.contentType = title;
    }
  }

  /**
   * Rebuilds the rows in display order: the own-profile row, then each roster entry's rows in the
   * order of the entries. relayout true recomputes every text; false lays out only entries that
   * had none. It locks items and then the roster entries, and afterwards restores the previous
   * selection by object.
   */
  public final void rebuildItemList(boolean relayout)
  {
    Object previousSelection = this.selectedItem;

    Vector entries = AppState.getRosterEntries();

    synchronized (this.items) {
      synchronized (entries) {
        this.items.removeAllElements();

        // Index 0 is always the own-profile string. paint, handleKey and requestSelectedAvatar all
        // treat a String at index 0 as "me".
        this.items.addElement("Me Area");

        if (entries.size() > 0) {
          // entryCount and contentHeight change only when there are entries; with none, only the
          // own-profile row is left.
          this.entryCount = entries.size();

          for (int i = 0; i < this.entryCount; i++) {
            RosterEntry entry = (RosterEntry)entries.elementAt(i);

            if ((entry instanceof Contact2))
            {
              Contact2 group = (Contact2)entry;

              // Only the listed group contributes rows; other groups among the entries are
              // skipped. Its header is added when always shown or non-empty, and its members are
              // added in either case.
              if (group.equals(AppState.getListedGroup()))
              {
                if ((group.isAlwaysShown()) || (group.getTotalCount() > 0))
                {
                  this.items.addElement(group);

                  boolean created = group.displayInfo == null;
                  if (created) {
                    group.createDisplayInfo();
                  }

                  if ((created) || (relayout)) {
                    layoutEntry(group);
                  }

                  // The unread banner goes right after the group header whenever pending items
                  // exist.
                  Vector pendingItems = AppState.getPendingItems();

                  if ((pendingItems != null) && (pendingItems.size() > 0))
                  {
                    this.items.addElement(new UnreadBanner((short)1));
                  }
                }

                Vector members = group.getMembers();

                if (members != null)
                {
                  for (int j = 0; j < members.size(); j++) {
                    ContactEntry2 contact = (ContactEntry2)members.elementAt(j);
                    RosterItem rosterItem = contact.rosterItem;

                    // a search on the roster screen leaves out the contacts it does not match
                    if (!ChatScreen.matches(contact.name))
                      continue;

                    this.items.addElement(contact);

                    // The width below is textWidth as layoutRosterItem computes it. A contact
                    // without a roster item gets one only when its name is too wide, so the
                    // truncated forms have a place to live.
                    if (rosterItem == null) {
                      String name = contact.name;
                      String community = contact.community;

                      int nameWidth = (short)(this.right - 8 - onlineIcon.getWidth() - 8 -
                        EncodingUtil.getOfflineCommunityIcon(community)
                        .getWidth());

                      // names that do not fit need a roster item to hold the truncated forms
                      if (nameWidth < this.font.stringWidth(name))
                      {
                        rosterItem = new RosterItem(contact);
                        contact.rosterItem = rosterItem;
                      }
                    }

                    // A roster item keeps its layout unless it is new or relayout is forced.
                    if (rosterItem != null) {
                      boolean layoutCreated = rosterItem.getLayout() == null;
                      if (layoutCreated) {
                        rosterItem.createLayout();
                      }

                      if ((layoutCreated) || (relayout))
                        layoutRosterItem(rosterItem);
                    }
                  }
                }
              }

            }
            else if ((entry instanceof AccountEntry)) {
              AccountEntry account = (AccountEntry)entry;

              this.items.addElement(account);

              boolean created = account.displayInfo == null;
              if (created) {
                account.createDisplayInfo();
              }

              if ((created) || (relayout)) {
                layoutEntry(account);
              }

              MainController.prepareRoster();
              if (MainController.getAccount() != null)
              {
                MainController.prepareRoster();
                MainController.getAccount();

                Vector rosterItems = ChatManager.getRosterItems();

                if ((rosterItems != null) && (rosterItems.size() > 0)) {
                  for (int k = 0; k < rosterItems.size(); k++) {
                    Object element = rosterItems.elementAt(k);

                    // Elements that are neither roster items nor groups are left out.
                    if (!(element instanceof RosterItem)) {
                      if ((element instanceof Contact2))
                      {
                        RosterEntry groupEntry = (Contact2)element;

                        boolean groupCreated = groupEntry.displayInfo == null;
                        if (groupCreated) {
                          groupEntry.createDisplayInfo();
                        }

                        if ((groupCreated) || (relayout)) {
                          layoutEntry(groupEntry);
                        }

                        this.items.addElement(groupEntry);
                      }
                    }
                    else
                    {
                      RosterItem rosterItem = (RosterItem)element;
                      boolean layoutCreated = rosterItem.getLayout() == null;
                      if (layoutCreated) {
                        rosterItem.createLayout();
                      }

                      if ((layoutCreated) || (relayout)) {
                        layoutRosterItem(rosterItem);
                      }

                      this.items.addElement(rosterItem);
                    }
                  }
                }
              }

              Vector chats = account.chats;

              for (int k = 0; k < chats.size(); k++) {
                ChatEntry chat = (ChatEntry)chats.elementAt(k);

                this.items.addElement(chat);

                // Each chat room gets an AppState info object on first sight; setItemText fills
                // its name and status.
                boolean infoCreated = chat.info == null;
                if (infoCreated) {
                  chat.info = new AppState(chat);
                }

                if ((infoCreated) || (relayout))
                {
                  setItemText(chat, null, null);
                }
              }
            }
          }
          this.contentHeight = (this.items.size() * this.rowHeight);
        }

        // trimToSize runs while both locks are still held, before the roster refresh.
        this.items.trimToSize();

        MainController.prepareRoster();
        MainController.refreshRoster();
      }
    }

    // Selection is restored by object. If the object is gone, selectItem falls back to row 0;
    // scrollToSelection then brings the row into view.
    if (previousSelection != null) {
      selectItem(previousSelection);
      scrollToSelection();
    }
  }

  /**
   * Any key is consumed (true) while the list has rows, even one with no handler here. An empty or
   * missing list returns false. A selection that is -1 or past the end is reset to 0 first.
   */
  public final boolean handleKey(int keyCode, int gameAction)
  {
    if ((this.items != null) && (this.items.size() > 0)) {
      if ((this.selectedIndex == -1) || (this.selectedIndex >= this.items.size()))
      {
        this.selectedIndex = 0;
      }

      synchronized (this.items)
      {
        // This is the MIDP DOWN game action. It is ignored when it comes from
        // the digit key 8, so that key is not also taken as navigation. The other
        // directions below exclude digits 2, 4, 6 and 5 the same way.
        if ((gameAction == Canvas.DOWN) && (keyCode != Canvas.KEY_NUM8)) {
          int headerHeight = this.controller.getHeaderHeight() + 1;
          int nextIndex = this.selectedIndex + 1;

          // Example with 10 rows: from row 7 the selection moves to 8. From row 8 it goes to the
          // last row through scrollToBottom, and from row 9 it wraps to row 0.
          if (nextIndex < this.items.size() - 1) {
            this.selectedIndex += 1;
            this.selectedItem = this.items.elementAt(this.selectedIndex);

            // rows that cannot be selected are stepped over
            if ((this.selectedItem instanceof AccountEntry))
            {
              // The recursive call moves on again past account headers.
              // Each nested call also runs its own scrolling and onSelectionChanged.
              handleKey(keyCode, gameAction);
            }
            if (!isItemVisible(nextIndex)) {
              // The row top includes the header height less one row, because the first row is
              // taller than the others.
              int rowTop = this.top + this.gap + this.scrollY + nextIndex * this.rowHeight + (headerHeight - this.rowHeight);

              int rowSize = this.rowHeight;

              if (nextIndex == this.selectedIndex) {
                rowSize = this.rowHeight << 1;
              }

              // The first step puts the row bottom at availableHeight; if it still ends below
              // height, the second step puts it at height.
              this.scrollY -= rowTop + rowSize - this.availableHeight;

              if (rowTop + rowSize > this.height)
              {
                this.scrollY -= rowTop + rowSize - this.height;
              }

              this.scrollTarget -= this.scrollStep;

              // Maps scrollTarget onto the scroll bar. If the thumb would reach the bottom edge,
              // the list snaps to its end without changing the selection.
              int thumbTop = this.topInset - this.scrollTarget * this.screen.getScrollHeight() / this.contentHeight;
              if (this.availableHeight - 1 <= thumbTop + this.screen.getScrollBase())
              {
                scrollToBottom(false);
              }
            }
          } else if (nextIndex == this.items.size() - 1) {
            scrollToBottom(true);
          } else {
            selectFirstItem(true);
          }

          onSelectionChanged();
          return true;
        }
        if ((gameAction == Canvas.UP) && (keyCode != Canvas.KEY_NUM2)) {
          int step = this.rowHeight;
          int headerHeight = this.controller.getHeaderHeight() + 1;
          int previousIndex = this.selectedIndex - 1;

          // Row 1 moves to the own-profile row through selectFirstItem, and row 0 wraps to the
          // last row.
          if (previousIndex > 0) {
            this.selectedIndex -= 1;
            this.selectedItem = this.items.elementAt(this.selectedIndex);

            if ((this.selectedItem instanceof AccountEntry))
            {
              handleKey(keyCode, gameAction);
            }
            if (!isItemVisible(previousIndex))
            {
              // Scrolls one row down, or by the gap between the list's bottom and its top when the
              // list has been scrolled past its end.
              int listBottom = this.top + this.gap + this.scrollY + this.items.size() * this.rowHeight + (headerHeight - this.rowHeight);

              int listTop = this.top + this.gap;

              if (listBottom < listTop)
                step = listTop - listBottom;

              this.scrollY += step;

              this.scrollTarget += this.scrollStep;

              int rowTop = this.top + this.gap + previousIndex * this.rowHeight;
              int rowSize = this.rowHeight << 1;

              // If the row would be visible in an unscrolled list, the scroll resets to 0 and the
              // selection stays.
              if ((rowTop >= this.top + this.gap) && (rowTop + rowSize <= this.height))
                selectFirstItem(false);
            }
          }
          else if (previousIndex == 0)
            selectFirstItem(true);
          else {
            scrollToBottom(true);
          }

          onSelectionChanged();
          return true;
        }
        // LEFT jumps to the first row and RIGHT to the last; both then run the usual selection
        // follow-up.
        if ((gameAction == Canvas.LEFT) && (keyCode != Canvas.KEY_NUM4)) {
          selectFirstItem(true);
          onSelectionChanged();
          return true;
        }
        if ((gameAction == Canvas.RIGHT) && (keyCode != Canvas.KEY_NUM6)) {
          scrollToBottom(true);
          onSelectionChanged();
          return true;
        }
        if ((gameAction == Canvas.FIRE) && (keyCode != Canvas.KEY_NUM5)) {
          // Row 0 holds the own-profile string, so none of the type checks below match it after
          // the profile opens.
          if (this.selectedIndex == 0) {
            ((ChatScreen)this.screen).openOwnProfile();
          }

          Object selected = this.items.elementAt(this.selectedIndex);
          if ((selected instanceof ChatEntry)) {
            ChatEntry chat = (ChatEntry)selected;
            // A chat room that is not joined opens the chat screen with a fixed titled text, then
            // removes the room and clears chat history before opening a chat with the room's name.
            // A joined room opens the room chat.
            if (!chat.joined)
            {
              this.controller.openChat(1, null, null, AppState.getText((short)127, chat.name), (ChatScreen)this.screen);

              AppState.removeChat(chat);
              AppState.clearChatHistory();

              MainController.openChatWith(chat.name);
            } else {
              this.controller.openRoomChat(chat);
            }
          }
          else if ((selected instanceof Contact2) && !(selected instanceof ContactEntry2)) {
            // A group other than the listed one is handed to the page as its pending target with
            // roster state 1; the listed group shows screen 2.
            if (selected != AppState.getListedGroup()) {
              HttpPage.rosterState = 1;
              this.controller.getPage().setPendingTarget(selected);
              this.controller.getPage().onTargetSelected();
            }
            else {
              this.controller.showScreen(2);
            }
          } else if ((selected instanceof ContactEntry2)) {
            ContactEntry2 contact = (ContactEntry2)selected;
            RosterItem rosterItem = contact.rosterItem;

            // A contact without a roster item gets one and a layout before the chat starts; the
            // status scroll stops first.
            if (rosterItem == null) {
              rosterItem = new RosterItem(contact);
              contact.rosterItem = rosterItem;
              layoutRosterItem(rosterItem);
            }

            ((ChatScreen)this.screen).setCurrentContact(rosterItem);
            ((ChatScreen)this.screen).prepareChat();

            stopTextScroll();
            ((ChatScreen)this.screen).startChat(rosterItem);
          }
          else if ((selected instanceof RosterItem)) {
            // A roster item is acted on only above the listed group header and only while it is
            // still in the chat manager's list.
            if (this.selectedIndex < this.headerIndex) {
              int index = -1;
              if ((MainController.getAccount() != null) && (selected != null)) {
                MainController.getAccount();
                index = ChatManager.getRosterItems().indexOf(selected);
              }

              if (index != -1) {
                this.controller.handleRosterItem(selected);
              }
            }
          }
          else if ((selected instanceof AccountEntry)) {
            ((AccountEntry)selected).collapsed = !((AccountEntry)selected).collapsed;
          }
          else if ((selected instanceof UnreadBanner)) {
            // Only banner type 1 has an action: command 20 with the pending items.
            switch (((UnreadBanner)selected).type)
            {
            case 1:
              this.controller.runCommand(20, AppState.getPendingItems());
              break;
            default:
              break;
            }
          }
        }

        return true;
      }
    }
    return false;
  }

  /**
   * Draws each row from the top of the list downward, starting at scrollY. Rows outside the view
   * are not drawn but still take up their height, so the rows below keep their place. The
   * own-profile and header rows are tall, and the selected row is taller or filled. Locks items
   * the whole time.
   */
  public final void paint(Graphics2 graphics)
  {
    synchronized (this.items) {
      updateLayout();

      if ((this.items != null) && (this.items.size() > 0))
      {
        int rowY = this.top + this.scrollY + this.gap;

        int count = this.items.size();

        // One key step scrolls by one row height.
        this.scrollStep = this.rowHeight;

        if (AppState.showAvatars()) {
          int avatarHeight = (this.rowHeight << 1) - 6;

          if (defaultAvatar != null) {
            avatarHeight = defaultAvatar.getHeight();
          }

          if ((this.selectedItem != null) && ((this.selectedItem instanceof ContactEntry2))) {
            this.iconHeight = avatarHeight;
          }
        }
        else
        {
          this.iconHeight = 0;
        }

        // Clipping starts below top + gap so rows scrolled up do not cover the area above the
        // list.
        int clipHeight = Screen.getHeight() - this.gap;

        graphics.setClip(0, this.top + this.gap, Screen.getWidth(), clipHeight);

        // Stays true until the listed group's header is reached, separating roster items above it
        // (kind 2) from those below it (kind 6).
        boolean beforeHeader = true;
        int fontHeight = this.font.getHeight();

        for (int index = 0; index < count; index++)
        {
          Object entry = this.items.elementAt(index);

          // row kinds: 0 own profile, 1 account header, 2 roster item, 3 group chat,
          // 4 chat room, 5 own group header, 6 roster item below the header,
          // 7 unread banner, 8 contact, 9 placeholder, 10 plain text
          int kind = -1;

          if ((entry instanceof PlaceholderEntry)) {
            kind = 9;
          }
          else if ((entry instanceof String)) {
            kind = 0;
          }
          else if (((entry instanceof AccountEntry)) && (((AccountEntry)entry).displayInfo.lastByte != 0))
          {
            kind = 1;
          }
          else if ((entry instanceof RosterItem)) {
            if (beforeHeader) {
              kind = 2;
            }
            else {
              kind = 6;
            }
          }
          else if ((entry instanceof ContactEntry2)) {
            kind = 8;
          }
          else if ((entry instanceof Contact2)) {
            if (entry ==
              AppState.getListedGroup()) {
              kind = 5;
            }
            else {
              kind = 3;
            }
          }
          else if ((entry instanceof ChatEntry))
          {
            kind = 4;
          }
          else if ((entry instanceof UnreadBanner)) {
            kind = 7;
          }

          int rowSize = this.rowHeight;

          // The own-profile row is the controller header height + 8 tall.
          if ((index == 0) && (kind != 10) && (kind != 9))
          {
            rowSize = this.controller.getHeaderHeight() + 8;
          }

          boolean advance = true;

          // Only rows that overlap the span from top to top + height are drawn.
          if ((rowY + rowSize > this.top) && (rowY < this.top + this.height))
          {
            if (index == this.selectedIndex)
            {
              // A selected member contact grows to the avatar height + 8. The banner is not filled
              // here because it paints its own background.
              switch (kind) {
              case 6:
              case 8:
                if ((index != 0) && (!beforeHeader))
                {
                  rowSize = defaultAvatar.getHeight() + 8;
                }
                break;
              case 9:
              case 10:
                rowSize = defaultAvatar.getHeight() + 8;
                break;
              default:
                break;
              }

              if (kind != 7)
              {
                graphics.setColor(3368601);
                graphics.fillRect(this.left + 1, rowY, this.width - 2, rowSize);
              }
            }

            if (index == this.selectedIndex) {
              graphics.setColor(16777215);
            }
            else {
              graphics.setColor(0);
            }

            int textLeft = this.left + this.padding;
            int textTop = rowY + (this.rowHeight - fontHeight) / 2 - 1;

            // A selected row that gets no kind moves the selection to the next row;
            // setSelectedIndex ignores a move past the end.
            if ((index == this.selectedIndex) && (kind == -1))
            {
              this.selectedIndex += 1;

              setSelectedIndex(this.selectedIndex);
            }

            int halfRow = rowSize / 2;

            switch (kind) {
            // Own profile: the avatar is drawn with the name centred a quarter of the way down it
            // and the status three quarters down. With a 40 px avatar that is 10 and 30 px below
            // its top.
            case 0: {
              int areaTop = this.top + this.scrollY + this.gap;
              SelfInfo self = AppState.getSelfInfo();
              Image avatar = self.avatar;

              // With an own avatar present, a selected contact whose avatar is not yet cached
              // triggers a new request. Without an own avatar the default one is drawn.
              if (avatar != null) {
                if ((this.selectedItem != null) && ((this.selectedItem instanceof ContactEntry2)) && (MainController.getAvatarCache() != null)
                  && (MainController.getAvatarCache().getAvatar(((ContactEntry2)this.selectedItem).jid) == null)) {
                  requestSelectedAvatar();
                }
              }
              else {
                avatar = defaultAvatar;
              }

              int avatarTop = areaTop + 4;
              drawAvatar(graphics, avatar, 4, avatarTop);

              int avatarRight = 4 + avatar.getWidth();
              int quarter = avatar.getHeight() / 4;
              int nameCenter = avatarTop + quarter;
              int statusCenter = avatarTop + quarter * 3;

              Font titleFont = EncodingUtil.getFont(EncodingUtil.getTitleFontStyle());
              int titleHeight = titleFont.getHeight();
              graphics.setFont(titleFont);

              int textWidth = Screen.getWidth() - avatarRight - 4;
              // Leaves 4 px more when the scroll bar takes room.
              if (this.screen.getScrollBase() > 0) {
                textWidth -= 4;
              }

              String name = self.userName;
              if (!self.nickname.equals("")) {
                name = self.nickname;
              }
              graphics.drawString(MainController.truncate(titleFont, textWidth, name), avatarRight + 4, nameCenter - titleHeight / 2, Graphics.TOP | Graphics.LEFT);

              updateStatusIcon();
              if (this.statusIcon != null) {
                // The status icon is centred on the avatar's right edge and vertically on the
                // avatar.
                int iconX = avatarRight - this.statusIcon.getWidth() / 2;
                int iconSize = this.statusIcon.getHeight();
                graphics.drawImage(this.statusIcon, iconX, avatarTop + (avatar.getHeight() - iconSize) / 2, Graphics.TOP | Graphics.LEFT);
              }

              graphics.setFont(this.font);
              int statusHeight = this.font.getHeight();
              String status = "";

              // A custom status message is shown unless the user is invisible (presence 5).
              // Otherwise the text follows the presence, and offline mode overrides both.
              if ((self.statusMessage.compareTo("") != 0) && (self.presence != 5)) {
                status = MainController.truncate(this.font, textWidth, self.statusMessage);
              }
              else {
                switch (self.presence) {
                case 0:
                  status = AppState.getText((short)349);
                  break;
                case 2:
                  status = AppState.getText((short)313);
                  break;
                case 4:
                  status = AppState.getText((short)329);
                  break;
                case 5:
                  status = AppState.getText((short)213);
                  break;
                default:
                  break;
                }
              }

              // Offline mode shows the same text as the invisible presence.
              if (MainController.offline) {
                status = AppState.getText((short)213);
              }

              graphics.drawString(status, avatarRight + 4, statusCenter - statusHeight / 2, Graphics.TOP | Graphics.LEFT);

              Screen.getWidth();
              this.screen.getScrollBase();
              break;
            }
            // Group and account headers are drawn with the header style, in a selected form when
            // selected. Meeting the group header also ends beforeHeader here.
            case 1:
            case 5: {
              RosterEntry header = (RosterEntry)entry;

              if ((header instanceof Contact2)) {
                beforeHeader = false;
                this.headerIndex = index;
              }

              if (index == this.selectedIndex) {
                EncodingUtil.drawSelectedHeader(
                  graphics, this.left + 1, rowY, this.width - 3,
                  rowSize - 1);
              }
              else
              {
                EncodingUtil.drawHeader(
                  graphics, this.left + 1, rowY, this.width - 3,
                  rowSize - 1);
              }

              graphics.setColor(16777215);

              graphics.setFont(this.font);
              graphics.drawString(
                header.displayInfo.contentType, textLeft, textTop, Graphics.TOP | Graphics.LEFT);

              break;
            }
            // Chat manager roster item: the unread icon is drawn only while isMarkShown allows,
            // otherwise the plain chat icon, so the mark blinks. The name and chat status use the
            // positions stored by layoutRosterItem.
            case 2: {
              BoshConnection layout = ((RosterItem)entry).getLayout();

              int iconTop = rowY + (this.rowHeight - layout.icon.getHeight()) / 2;

              graphics.drawImage(isMarkShown(entry) ? layout.icon : chatIcon, 4, iconTop, Graphics.TOP | Graphics.LEFT);

              graphics.setFont(this.font);

              int lineTop = rowY + halfRow - fontHeight / 2;

              if (index != this.selectedIndex)
              {
                graphics.setColor(0);
              }
              else {
                graphics.setColor(16777215);
              }

              graphics.drawString(layout.toJid, layout.chatNameX, lineTop, Graphics.TOP | Graphics.LEFT);

              if (index != this.selectedIndex)
              {
                graphics.setColor(13553358);
              }
              else {
                graphics.setColor(16777215);
              }

              graphics.drawString(layout.boshUrl, layout.chatStatusX, lineTop, Graphics.TOP | Graphics.LEFT);

              graphics.setColor(13553358);
              graphics.drawLine(1, rowY + this.rowHeight, this.width - 2, rowY + this.rowHeight);

              break;
            }
            // Group chat: the unread icon blinks the same way, and the label is a fixed text, ": "
            // and the group name, cut to fit from textX.
            case 3: {
              RosterEntry group = (Contact2)entry;

              int iconX = this.left + 2 + statusIconWidth;
              Image groupImage = !group.hasUnread || !isMarkShown(group) ?
                groupChatIcon :
                groupChatUnreadIcon;

              graphics.drawImage(groupImage, iconX, rowY + (this.rowHeight - groupImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

              graphics.setFont(this.font);

              StringBuffer buffer = new StringBuffer(100);
              buffer.append(AppState.getText((short)260));
              buffer.append(": ");
              buffer.append(group.name);

              graphics.drawString(
                MainController.truncate(
                this.font, this.width - this.textX,
                buffer.toString()),
                this.textX, textTop, Graphics.TOP | Graphics.LEFT);

              graphics.setColor(13553358);
              graphics.drawLine(1, rowY + this.rowHeight, this.width - 2, rowY + this.rowHeight);

              break;
            }
            // Chat room: a non-empty status text means unread messages and gives the unread icon.
            // Otherwise the icon is in colour when joined and gray when not.
            case 4: {
              ChatEntry chat = (ChatEntry)entry;
              AppState info = chat.info;
              boolean hasStatus = info.statusText.compareTo("") != 0;

              int iconX = this.left + 2 + statusIconWidth;
              Image roomImage;
              if (!hasStatus) {
                if (!chat.joined) {
                  roomImage = chatroomJoinedGray;
                }
                else {
                  roomImage = chatroomJoinedIcon;
                }
              }
              else {
                roomImage = chatroomUnreadIcon;
              }

              int iconTop = rowY + (this.rowHeight - roomImage.getHeight()) / 2;
              graphics.drawImage(roomImage, iconX, iconTop, Graphics.TOP | Graphics.LEFT);

              // The lock icon is loaded the first time a locked room is drawn and is laid over the
              // room icon.
              if (chat.locked) {
                if (lockIcon == null) {
                  lockIcon = EncodingUtil.loadImage("lock");
                }
                graphics.drawImage(lockIcon, iconX, iconTop, Graphics.TOP | Graphics.LEFT);
              }

              graphics.setFont(this.font);

              if (index == this.selectedIndex) {
                graphics.setColor(16777215);
              }
              else {
                graphics.setColor(0);
              }

              graphics.drawString(info.displayName, this.textX, textTop, Graphics.TOP | Graphics.LEFT);

              if (hasStatus) {
                // The status starts one space after the name and is cut to end before the scroll
                // bar.
                int statusX = iconX + chatIcon.getWidth() + this.font.stringWidth(info.displayName + " ");
                int statusWidth = this.width - (statusX + Screen.getScrollBarWidth());
                String status = MainController.truncate(this.font, statusWidth, info.statusText);

                if (index == this.selectedIndex) {
                  graphics.setColor(16777215);
                }
                else {
                  graphics.setColor(13553358);
                }

                graphics.drawString(status, this.textX + this.font.stringWidth(info.displayName + " "), textTop, Graphics.TOP | Graphics.LEFT);
              }

              graphics.setColor(13553358);
              graphics.drawLine(1, rowY + this.rowHeight, this.width - 2, rowY + this.rowHeight);

              break;
            }
            case 7: {
              graphics.setColor(12170646);
              graphics.drawLine(this.left + 1, rowY - 1, this.width - 2, rowY - 1);

              String message = AppState.getText((short)666, String.valueOf(AppState.getPendingItems().size()));

              if (index == this.selectedIndex) {
                // When selected, the banner grows to fit its wrapped lines plus a hint line.
                // Each line is centred on right / 2.
                String[] lines = MainController.wrapText(message, this.font, this.right, this.right, true);
                Font hintFont = EncodingUtil.getFont(Font.STYLE_BOLD);
                String hint = MainController.truncate(hintFont, this.right, AppState.getText((short)638));

                // Example: two wrapped lines in a 14 px font and a 16 px hint font give 2 * 14 + 3
                // + 16 + 3 = 50 px.
                rowSize = lines.length * fontHeight + 3 + hintFont.getHeight() + 3;

                EncodingUtil.drawSelectedHeader(graphics, this.left + 1, rowY, this.width - 3, rowSize - 1);
                graphics.setColor(16777215);

                EncodingUtil.registerFont(this.font);
                EncodingUtil.registerFont(hintFont);

                int line = 0;
                int lineY = rowY;
                while (line < lines.length) {
                  graphics.drawString(lines[line], this.right / 2, lineY + this.font.getBaselinePosition() + 1, Graphics.BASELINE | Graphics.HCENTER);
                  line++;
                  lineY += fontHeight + 1;
                }

                graphics.setFont(hintFont);
                graphics.drawString(hint, this.right / 2, lineY + hintFont.getBaselinePosition() + 1, Graphics.BASELINE | Graphics.HCENTER);
                graphics.setFont(this.font);
                break;
              }

              // An unselected banner is two font lines tall, its text centred on right / 2.
              rowSize = fontHeight << 1;

              graphics.setColor(16117436);
              graphics.fillRect(this.left + 1, rowY, this.width - 2, rowSize - 1);
              graphics.setColor(0);

              String shortMessage = MainController.truncate(this.font, this.right, message);
              graphics.setFont(this.font);
              graphics.drawString(shortMessage, this.right / 2, rowY + (rowSize - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
              break;
            }
            // Contact: a contact without a roster item gets one here when its presence is 0. A
            // roster item without a layout is laid out here.
            case 8: {
              ContactEntry2 contact = (ContactEntry2)entry;
              BoshConnection layout = null;
              RosterItem rosterItem = contact.rosterItem;

              if ((rosterItem == null) && (contact.getPresence() == 0)) {
                rosterItem = new RosterItem(contact);
                contact.rosterItem = rosterItem;
              }

              if (rosterItem != null) {
                layout = rosterItem.getLayout();
                if (layout == null) {
                  layoutRosterItem(rosterItem);
                  layout = rosterItem.getLayout();
                }
              }

              boolean selected = index == this.selectedIndex;

              boolean bot = contact.isBot();

              int iconX = 4;
              Image communityImage;
              if (rosterItem == null) {
                communityImage = EncodingUtil.getOfflineCommunityIcon(contact.community);
              }
              else {
                communityImage = getStatusIcon(rosterItem);
              }

              int iconY = rowY + (rowSize - communityImage.getHeight()) / 2;
              int centerY = rowY + halfRow;
              int nameX = 8 + communityImage.getWidth();

              graphics.setFont(this.font);

              int anchor = Graphics.TOP | Graphics.LEFT;
              int nameCenter;

              // A selected contact with avatars shown draws the avatar at x 4, and the name moves
              // to 4 px past the avatar.
              if (selected) {
                if (AppState.showAvatars()) {
                  Image avatar = MainController.getAvatarCache().getAvatar(contact.jid);

                  int avatarTop = rowY + 4;

                  if (avatar == null) {
                    avatar = defaultAvatar;
                  }

                  drawAvatar(graphics, avatar, 4, avatarTop);
                  iconX = 4 + avatar.getWidth();
                  iconY = avatarTop + avatar.getHeight();

                  // The community icon is placed with its
                  // bottom-right corner at the avatar's bottom-right corner.
                  anchor = Graphics.BOTTOM | Graphics.RIGHT;
                  nameX = 4 + avatar.getWidth() + 4;
                }

                // With a status the name centres at a quarter of the row and the status at three
                // quarters. With a 48 px row that is 12 and 36 px down.
                if (layout != null) {
                  if (!layout.getStatus(true).equals(""))
                  {
                    nameCenter = rowY + rowSize / 4;
                  }
                  else
                  {
                    nameCenter = centerY;
                  }
                }
                else
                {
                  nameCenter = centerY;
                }
              }
              else {
                // Separator lines are drawn only under unselected contact rows.
                graphics.setColor(13553358);
                graphics.drawLine(1, rowY + this.rowHeight, this.width - 2, rowY + this.rowHeight);

                nameCenter = centerY;
              }

              graphics.drawImage(communityImage, iconX, iconY, anchor);

              Image presenceImage;

              if (rosterItem != null) {
                presenceImage = null;
                // Community "gtalk" shows no presence icon at presence 0. Presence 5 uses the
                // notifiable icon when the item is notifiable, otherwise the offline icon.
                switch (rosterItem.getPresence()) {
                case 0:
                  if (!"gtalk".equals(rosterItem.getCommunity())) {
                    presenceImage = unknownIcon;
                  }
                  break;
                case 1:
                  presenceImage = onlineIcon;
                  break;
                case 2:
                case 3:
                  presenceImage = awayIcon;
                  break;
                case 4:
                  presenceImage = dndIcon;
                  break;
                case 5:
                  if (!rosterItem.isNotifiable()) {
                    presenceImage = offlineIcon;
                    break;
                  }
                  presenceImage = notifiableIcon;
                  break;
                default:
                  break;
                }
              }
              else {
                // Without a roster item, presences 0 and 5 load their icon on each paint instead
                // of using the static icons.
                presenceImage = null;
                switch (contact.getPresence()) {
                case 0:
                  presenceImage = EncodingUtil.loadImage("unknown");
                  break;
                case 5:
                  presenceImage = EncodingUtil.loadImage("off");
                  break;
                default:
                  break;
                }
              }
              if (presenceImage != null) {
                // The presence icon sits 4 px in from the
                // right edge, centred on the row.
                graphics.drawImage(presenceImage,
                  this.width - 4, rowY + halfRow, Graphics.VCENTER | Graphics.RIGHT);
              }

              // Unselected contacts are drawn gray when they have no roster item or are
              // unavailable.
              if (!selected) {
                if ((rosterItem != null) && (!rosterItem.isUnavailable())) {
                  graphics.setColor(0);
                }
                else {
                  graphics.setColor(11053224);
                }
              }
              else {
                graphics.setColor(16777215);
              }

              if (rosterItem != null) {
                graphics.drawString(
                  layout.getName(selected), nameX,
                  nameCenter - fontHeight / 2, Graphics.TOP | Graphics.LEFT);
              }
              else {
                graphics.drawString(
                  contact.name, nameX,
                  nameCenter - fontHeight / 2, Graphics.TOP | Graphics.LEFT);
              }

              // The bot icon goes 4 px after the name as drawn, vertically centred on it.
              if (bot) {
                int botX = nameX + 4;
                String shownName;
                if (layout != null) {
                  shownName = layout.getName(selected);
                }
                else {
                  shownName = contact.name;
                }
                botX += this.font.stringWidth(shownName);
                graphics.drawImage(botIcon, botX, nameCenter - botIcon.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
              }

              if (rosterItem != null)
              {
                if (selected)
                {
                  if (!layout.getStatus(true).equals("")) {
                    int statusCenter = rowY + rowSize * 3 / 4;

                    graphics.setColor(16777215);

                    String status = layout.getStatus(true);

                    // Example: a 200 px status and selectedTextWidth 108 keep scrolling while 200
                    // - offset is at least 108. The tail first fits at offset 94, after 47 ticks
                    // of 2 px.
                    int statusWidth = graphics.getFont().stringWidth(status);

                    // too wide: the status is drawn clipped and shifted by the scroll offset
                    if (statusWidth > layout.selectedTextWidth)
                    {
                      // The status keeps scrolling until its remaining tail fits in selectedTextWidth.
                      // Then the repeating timer stops and a single restart is scheduled 1.5 s
                      // later; a repaint before it fires schedules no other.
                      if ((scrollOffset >= 0) && (scrollOffset < statusWidth))
                      {
                        if (statusWidth - scrollOffset < layout.selectedTextWidth) {
                          stopTextScroll();

                          if (statusWidth > layout.selectedTextWidth) {
                            if (delayedScrollTimer == null) {
                              delayedScrollTimer = new Timer();

                              DelayedScrollTask task = new DelayedScrollTask(this);
                              delayedScrollTimer.schedule(task, 1500L);
                            }
                          }
                        }
                      }
                      else {
                        stopTextScroll();
                      }

                      // The status is clipped to selectedTextWidth pixels starting at nameX. The clip is
                      // reset to the whole viewport afterwards.
                      graphics.setClip(
                        nameX, statusCenter - fontHeight / 2,
                        layout.selectedTextWidth,
                        statusCenter + this.rowHeight);

                      graphics.drawString(
                        status, nameX - scrollOffset, statusCenter - fontHeight / 2,
                        Graphics.TOP | Graphics.LEFT);

                      graphics.setClip(0, 0,
                        Screen.getWidth(),
                        Screen.getHeight());
                      break;
                    }

                    graphics.drawString(
                      status, nameX, statusCenter - fontHeight / 2, Graphics.TOP | Graphics.LEFT);
                  }
                  break;
                }

                // An unselected status follows the unselected name (cookie) after 4 px; an offline
                // contact's status takes the separator colour.
                if (!layout.getStatus(false).equals(""))
                {
                  graphics.setColor(2448272);

                  if (rosterItem.getPresence() == 0) {
                    graphics.setColor(13553358);
                  }

                  int statusX = nameX + this.font.stringWidth(layout.cookie) + 4;
                  graphics.drawString(
                    layout.getStatus(false), statusX,
                    centerY - fontHeight / 2,
                    Graphics.TOP | Graphics.LEFT);
                }
              }

              break;
            }
            case 9:
              // placeholder rows cannot be painted
              throw new NullPointerException();
            case 10: {
              String text = (String)entry;
              boolean highlighted = index == this.selectedIndex;

              graphics.setColor(highlighted ? 16777215 : 0);

              graphics.setFont(this.font);

              graphics.drawString(
                MainController.truncate(this.font, this.width - 2, text), 2, 2,
                Graphics.TOP | Graphics.LEFT);
              break;
            }
            default:
              advance = false;
              break;
            }
          }

          // Done after the culling test so headerIndex and beforeHeader are updated even when the
          // header is off screen.
          if (kind == 5)
          {
            beforeHeader = false;
            this.headerIndex = index;
          }

          // Rows without a kind, and kinds with no branch in the switch, give up their space.
          if (advance)
          {
            rowY += rowSize;
          }
        }

        // The clip is reset so later drawing on the canvas is not limited to the list area.
        graphics.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
      }
    }

    // Runs after the items lock is released; scrollToSelection takes that lock itself.
    if (this.needsRelayout)
    {
      scrollToSelection();

      requestSelectedAvatar();

      startTextScroll();

      this.needsRelayout = false;
    }
  }
}
