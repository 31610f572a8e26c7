package unnamed;

import com.nimbuzz.Nimbuzz;
import com.nimbuzz.controller.datatypes.RosterItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HttpPage implements Listener, CommandHandler2, Layout, Callback, XmlHandler, MarkupHandler, Runnable, Renderable, KeyHandler, CommandListener, MenuListener
{
  /**
   * Marker tails that the parser matches after part of a marker is already consumed: "--" follows
   * "<!" for a comment, "[CDATA[" follows "<!" for CDATA, "]>" follows the first ']' of "]]>" and
   * "->" follows the first '-' of "-->".
   */
  private static final char[]   commentOpen       = "--".toCharArray();
  private static final char[]   cdataOpen         = "[CDATA[".toCharArray();
  private static final char[]   cdataClose        = "]>".toCharArray();
  private static final char[]   commentClose      = "->".toCharArray();

  /**
   * Popups such as the drop-down list in onCommand go at this z-index, and the highest valid index
   * is one above it. Valid z-indexes run from -3 to maxZIndex and map to array slots index + 3, so
   * with these values the layers array has 11 slots.
   */
  public static final byte      popupZIndex       = 6;
  private static byte           topLayer          = (byte) (HttpPage.popupZIndex + 1);
  private static byte           maxZIndex         = topLayer;

  /**
   * When set, the next request built by sendRequest also captures the Session-Id header, and the
   * flag is cleared as that request is built.
   */
  private static boolean        imageRequested;
  private static String         requestMethod;
  private static boolean        selfListed;
  /**
   * Language entries collected between the opening and closing "li" element; each one is a
   * String[4] built by startElement and characters.
   */
  private static Vector         listItems;
  private static HttpPage       defaultInstance;
  private static RequestCallback callback;
  private static AppState       sessionHolder;
  private static RosterItem     selectedItem;
  /**
   * Session id taken from the Session-Id header of the image response; register sends it as the s=
   * line, and it stays empty until that response arrives.
   */
  private static String         sessionId         = "";
  private static Contact2       currentGroup;
  private static HttpPage       connectionHandler;
  /**
   * Entry of the "l" element being parsed: [0] from attribute n, [1] from i, [2] from t and [3]
   * the element text; it is null outside such an element.
   */
  private static String[]       currentEntry;
  private static Contact2       groupChat;
  private static String         requestUrl;
  private static int            requestType;
  /**
   * Consumed by paintLayers: while it is false, a paint call only asks for another repaint instead
   * of drawing.
   */
  private static boolean        needsPaint;
  private static byte[]         requestBody;

  /**
   * Numbers group chat rooms: createGroupChat puts it in the room id and then increments it, and
   * the three-flag constructor resets it to zero.
   */
  public static short           groupCounter;
  public static boolean         updateChecked;
  public static HttpPage        bareInstance;
  public static int             connectMode       = Connector.READ_WRITE;
  public static LayoutNode      tableLayout;
  public static String          updateUrl;
  public static SplashInfo      progressListener;
  public static int             rosterState;
  public static String          latestVersion;

  private String                formAction;
  private ChatConnection        connection;
  private Widget                focusedItem;
  private RosterItem            rosterItem;
  private CommandHandler2       commandHandler;
  private AppState              store;
  private MidletContext         context;
  private FileConnection        saveFile;
  private KeepAlive             keepAlive;
  private MainController        controller;
  /**
   * Chooses what onTextEntered does with the entered text: 1 sends it to selectedItem, 2 sends it
   * to every member of currentGroup and 3 sets it as status text.
   */
  private short                 stateCode;
  private Thread                worker;
  private InputStreamReader     xmlReader;
  private ActionCommand         formCommand;
  private MarkupHandler         markupHandler;
  private ActionCommand         defaultCommand;
  private Menu                  menuForm;
  /**
   * Widgets by z-index at slot z-index + 3. Slot 0 is painted first and so ends up beneath the
   * others.
   */
  private Widget[]              layers;
  private Contact2              pendingGroup;
  private Object                pendingTarget;

  /**
   * In the parser role, prevChar and lastByte hold the previous and current character read, or -1
   * at end of stream, and charCount counts characters not yet reported. Layout instances use
   * charCount as the layout mode (0 row, 1 column), and table instances use lastByte as the column
   * count and charCount as a width percentage.
   */
  public int                    prevChar;
  public String                 contentType;
  /**
   * Depending on the instance, holds stanzas queued for the worker, header names to capture from a
   * response, form inputs, table rows or a row's cells.
   */
  public Vector                 items;
  /**
   * Holds the method for form instances and the URL for request instances. The no-argument
   * constructor fills it and contentType with placeholder texts, and onHttpResponse compares
   * contentType with its placeholder.
   */
  public String                 adText;
  public int                    lastByte;
  public LayoutNode             element;
  public int                    charCount;
  byte[]                        body;
  Listener                      listener;
  Hashtable                     headers;
  boolean                       running;
  boolean                       completed;

  /**
   * Appends under the queue's monitor and notifies it, so a worker waiting in run wakes at once
   * instead of after its 100 ms timeout.
   */
  void enqueueMessage(XmlStanza stanza)
  {
    synchronized (this.items)
    {
      this.items.addElement(stanza);
      this.items.notify();
    }
  }

  public static AppState getSessionHolder()
  {
    return (HttpPage.sessionHolder);
  }

  /**
   * Created on the first call with the given context; later calls return the same instance and
   * ignore their argument.
   */
  public static HttpPage getConnectionHandler(MidletContext context)
  {
    if (HttpPage.connectionHandler == null)
    {
      HttpPage.connectionHandler = new HttpPage(context);
    }
    return (HttpPage.connectionHandler);
  }

  public void reset()
  {
    this.pendingGroup = null;
    this.rosterItem   = null;
  }

  /**
   * The delegated constructor always leaves lastByte at -1, so in mode 3 lastByte becomes width
   * and in other modes it stays -1; charCount ends up -1.
   */
  public HttpPage(int mode, String text, int size, int extra, int width)
  {
    this(mode, text, -1, -1);

    if (this.prevChar == 3 && this.lastByte == -1)
    {
      this.lastByte = width;
    }
  }

  /**
   * Builds the screen instance, whose layers array gets one slot per z-index from -3 to maxZIndex.
   * A shared AppState is created only if none was set yet, and running is true when the canvas
   * reports no repeat events, which turns on logTiming in the key dispatchers.
   */
  private HttpPage(boolean wrap, boolean isCentered, boolean expandMode, boolean renderMode, boolean connectionKept)
  {
    this.layers = new Widget[HttpPage.maxZIndex + 3 + 1];

    if (HttpPage.sessionHolder == null)
    {
      HttpPage.setStore(new AppState(false, false, false, false, false));
    }
    MainController.getInstance();
    this.running = !MainController.getCanvas().hasRepeatEvents();
  }

  /**
   * Lazily creates the screen instance that holds the layer stack; clearInstance drops it so the
   * next call builds a new one.
   */
  public static HttpPage getDefault()
  {
    if (HttpPage.defaultInstance == null)
    {
      HttpPage.defaultInstance = new HttpPage(false, false, false, false, false);
    }
    return (HttpPage.defaultInstance);
  }

  /**
   * Lazily creates the instance from the four-flag constructor, which only allocates items;
   * hasBareInstance reports whether it exists yet.
   */
  public static HttpPage getBare()
  {
    if (HttpPage.bareInstance == null)
    {
      HttpPage.bareInstance = new HttpPage(false, false, false, false);
    }
    return (HttpPage.bareInstance);
  }

  /**
   * Builds a request instance from the static URL, method and body and gives it a fresh response
   * listener. That listener keeps no state of its own, so onHttpResponse relies on the static
   * requestType and callback. Nothing is sent when no callback is set.
   */
  private static void sendRequest()
  {
    try
    {
      if (HttpPage.callback != null)
      {
        HttpPage request = new HttpPage(false, false, false, false, false, false);
        request.adText      = HttpPage.requestUrl;
        request.contentType = HttpPage.requestMethod;
        request.body        = HttpPage.requestBody;
        request.listener    = new HttpPage(false);

        // Only the session image request needs the Session-Id header, so the flag is consumed here
        // and later requests capture only Set-Cookie.
        if (HttpPage.imageRequested)
        {
          request.captureHeader("Session-Id");
          HttpPage.imageRequested = false;
        }
        request.captureHeader("Set-Cookie");
        AppState.getHttpManager().send(request);
      }
    } catch (OutOfMemoryError e)
    {
      MainController.handleOutOfMemory();
    }
  }

  /**
   * Sleeps 5 ms and ignores interruption; the file code calls it several times between file system
   * operations.
   */
  private static void pauseBriefly()
  {
    try
    {
      Thread.sleep(5);
    } catch (Exception e)
    {
    }
  }

  /**
   * Markup callback for the language list: stores element text as the entry's fourth field, and
   * ignores text outside an "l" element as well as empty strings.
   */
  public void characters(String text)
  {
    if (HttpPage.currentEntry != null && text.compareTo("") != 0)
    {
      HttpPage.currentEntry[3] = text;
    }
  }

  /**
   * Every plain request is a GET with no body; the type chosen here decides how onHttpResponse
   * reads the answer.
   */
  private static void startRequest(String url, int type)
  {
    HttpPage.requestUrl    = url;
    HttpPage.requestType   = type;
    HttpPage.requestMethod = "GET";
    HttpPage.requestBody   = null;
    HttpPage.sendRequest();
  }

  /**
   * Compares two dotted versions part by part as numbers: below 0 when a is older than b.
   */
  private static int compareVersions(String a, String b)
  {
    int i = 0;
    int j = 0;

    // Each pass reads one dot-separated part of both strings, and a string with fewer parts
    // contributes 0, so "1.2" equals "1.2.0".
    while (i < a.length() || j < b.length())
    {
      int x = 0;
      int y = 0;

      for (; i < a.length() && a.charAt(i) != '.'; i++)
      {
        x = x * 10 + Character.digit(a.charAt(i), 10);
      }

      for (; j < b.length() && b.charAt(j) != '.'; j++)
      {
        y = y * 10 + Character.digit(b.charAt(j), 10);
      }

      // Example: "1.10" against "1.9" gives parts 1 and 1, then 10 and 9, so the result is 1 and a
      // is newer.
      if (x != y)
      {
        return (x - y);
      }
      // Steps past the dot that stopped each inner loop.
      i++;
      j++;
    }
    return (0);
  }

  public HttpPage(boolean mode)
  {
  }

  public HttpPage(RosterEntry entry)
  {
  }

  public HttpPage(boolean callbackMode, boolean discardSignals)
  {
  }

  private void logTiming(boolean pressed, int keyCode)
  {
    if (pressed)
    {
      System.currentTimeMillis();
    }
  }

  /**
   * Closes the drop-down popup only when the menu is the one opened by onCommand and the key maps
   * to LEFT or RIGHT; other keys leave it open.
   */
  public void onMenuClosed(int keyCode, Widget menu)
  {
    if ((this.menuForm != null) && (menu == this.menuForm))
    {
      HttpPage.getDefault();
      int action = HttpPage.getGameAction(keyCode);

      if (action == Canvas.LEFT || action == Canvas.RIGHT)
      {
        HttpPage.getDefault().removeLayer(this.menuForm);
        this.menuForm = null;
      }
    }
  }

  /**
   * Only instances built by the six-flag request constructor have a headers table.
   */
  public void setHeader(String name, String value)
  {
    this.headers.put(name, value);
  }

  /**
   * Only an OutOfMemoryError leads to an action, through the controller; every other throwable
   * stops here, and the label names the calling place.
   */
  public static void handleError(Throwable e, String where)
  {
    if (e instanceof OutOfMemoryError)
    {
      MainController.handleOutOfMemory();
    }
  }

  /**
   * Tells the user that the session has expired and a new login is needed.
   */
  public static void notifyExpired(MainController controller)
  {
    controller.showDialog(3, null, AppState.getText((short) 16), null);
  }

  /**
   * Tells the user that the data shown has not been synchronised for a long time.
   */
  public static void notifyStale(MainController controller)
  {
    controller.showDialog(3, null, AppState.getText((short) 17), null);
  }

  public void commandAction(Command cmd, Displayable d)
  {
  }

  public void handleStanza(XmlStanza stanza)
  {
  }

  /**
   * A SecurityException is first reported to the midlet, and then every throwable goes through
   * handleError.
   */
  public void onException(Throwable e)
  {
    if (e instanceof SecurityException)
    {
      AppState.getMidlet().handleSecurityError();
    }
    HttpPage.handleError(e, "NimbuzzHTTP.exceptionLaunched()");
  }

  /**
   * Marks both the splash state and the request as type 11 and asks for splash part "0"; the
   * answer is parsed as splash markup and may start an image download.
   */
  public static void requestSplashImage(RequestCallback cb)
  {
    HttpPage.callback = cb;
    SplashInfo.requestType = 11;
    HttpPage.startRequest(SplashInfo.buildUrl("0"), 11);
  }

  /**
   * Type 12 asks for splash part "1", and once its answer is handled the image request follows.
   */
  public static void requestSplashText(RequestCallback cb)
  {
    HttpPage.callback = cb;
    SplashInfo.requestType = 12;
    HttpPage.startRequest(SplashInfo.buildUrl("1"), 12);
  }

  /**
   * Translates a key code through the controller's canvas; the two getters below read the size of
   * the same canvas.
   */
  public static int getGameAction(int keyCode)
  {
    MainController.getInstance();
    return (MainController.getCanvas().getGameAction(keyCode));
  }

  public int getScreenHeight()
  {
    MainController.getInstance();
    return (MainController.getCanvas().getHeight());
  }

  public int getScreenWidth()
  {
    MainController.getInstance();
    return (MainController.getCanvas().getWidth());
  }

  /**
   * The next three getters all return the last element of items, cast for the role: a table's last
   * row, a row's last cell or a form's last input.
   */
  public HttpPage getLastRow()
  {
    return ((HttpPage) this.items.lastElement());
  }

  public HttpPage getLastCell()
  {
    return ((HttpPage) this.items.lastElement());
  }

  public InputItem getLastInput()
  {
    return ((InputItem) this.items.lastElement());
  }

  public int getItemCount()
  {
    return (this.items.size());
  }

  void startKeepAlive()
  {
    this.keepAlive.start();
  }

  void resetKeepAlive()
  {
    this.keepAlive.reset();
  }

  public static void requestRepaint()
  {
    MainController.getInstance();
    MainController.repaint();
  }

  public static void clearInstance()
  {
    HttpPage.defaultInstance = null;
  }

  /**
   * Clears the shared callback, so an answer that arrives later is dropped by the null check at
   * the start of onHttpResponse.
   */
  public static void clearCallback(RequestCallback cb)
  {
    HttpPage.callback = null;
  }

  boolean isRunning()
  {
    return (this.running);
  }

  public ActionCommand getDefaultCommand()
  {
    return (this.defaultCommand);
  }

  static MidletContext getContext(HttpPage page)
  {
    return (page.context);
  }

  public Vector getChildList()
  {
    return (this.items);
  }

  public Widget getFocused()
  {
    return (this.focusedItem);
  }

  static ChatConnection getConnection(HttpPage page)
  {
    return (page.connection);
  }

  public static void setStore(AppState sh)
  {
    HttpPage.sessionHolder = sh;
  }

  /**
   * paintLayers draws only after this has been set to true.
   */
  public static void setNeedsPaint(boolean value)
  {
    HttpPage.needsPaint = value;
  }

  public static boolean hasBareInstance()
  {
    if (HttpPage.bareInstance != null)
    {
      return (true);
    }
    return (false);
  }

  /**
   * Case-insensitive; any value other than right or center, including left, yields 4.
   */
  public static int parseAlign(String align)
  {
    String value = align.toLowerCase();

    if (value.equals("right"))
    {
      return (2);
    }

    if (value.equals("center"))
    {
      return (1);
    }
    return (4);
  }

  /**
   * Case-insensitive; top or any unknown value yields 8. The 16 and 32 returned here are the
   * values layoutTable checks when it moves cell contents down fully or halfway.
   */
  public static int parseVAlign(String align)
  {
    String value = align.toLowerCase();

    if (value.equals("middle"))
    {
      return (32);
    }

    if (value.equals("bottom"))
    {
      return (16);
    }
    return (8);
  }

  public void onKeyRepeated(int keyCode)
  {
    if ((this.stateCode != 1) && (this.stateCode != 2))
    {
      this.controller.handleKeyRepeat();
      return;
    }
    this.controller.handleKeyRepeat();
  }

  public void onKeyPressed(int keyCode)
  {
    this.controller.refresh();
  }

  public void onKeyReleased(int keyCode)
  {
    this.controller.refresh();
  }

  /**
   * Places the widget at z-index 0 and replaces any widget already there.
   */
  public void pushLayer(Widget c)
  {
    this.insertLayer(c, 0);
  }

  /**
   * Strict mode: any "<!" that is neither a comment nor CDATA ends the parse.
   */
  public void parseStream(InputStreamReader reader)
  {
    this.parseMarkup(reader, false);
  }

  /**
   * Slot 3 is z-index 0, where pushLayer puts widgets.
   */
  public Widget getBottomLayer()
  {
    return (this.layers[3]);
  }

  /**
   * Scans down from the second-highest slot and returns the first layer that is a Panel or
   * focusable, so the key dispatchers reach the top interactive layer; returns null if there is
   * none.
   */
  private Widget findTopmostLayer()
  {
    for (int i = this.layers.length - 2; i >= 0; --i)
    {
      if (this.layers[i] != null)
      {
        if ((this.layers[i] instanceof Panel) || (this.layers[i].isFocusable()))
        {
          return (this.layers[i]);
        }
      }
    }
    return (null);
  }

  /**
   * Marks every layer invalid, so paintLayers validates each one again before the next draw.
   */
  public void invalidateLayers(int x, int y)
  {
    Widget layer;

    for (int i = this.layers.length - 1; i >= 0; --i)
    {
      layer = this.layers[i];

      if (layer != null)
      {
        layer.valid = false;
      }
    }
  }

  /**
   * The loop index is an array slot, so subtracting 3 turns it back into the z-index that
   * removeLayerAt expects; empty slots are passed over there, and the result is always true.
   */
  public boolean popAllLayers()
  {
    for (int i = this.layers.length - 1; i >= 0; --i)
    {
      this.removeLayerAt(i - 3);
    }
    return (true);
  }

  /**
   * Finds the widget by identity and clears its slot, returning false when it is not a layer; a
   * null argument is rejected outright.
   */
  public boolean removeLayer(Widget comp)
  {
    if (comp != null)
    {
      for (int i = this.layers.length - 1; i >= 0; --i)
      {
        if (this.layers[i] == comp)
        {
          if (this.removeLayerAt(i - 3) != null)
          {
            return (true);
          }
          break;
        }
      }
      return (false);
    } else
    {
      throw new NullPointerException("Cannot remove null component.");
    }
  }

  /**
   * index is a z-index, checked against [-3, maxZIndex] and stored at slot index + 3; for example,
   * popupZIndex 6 lands in slot 9.
   */
  private void insertLayer(Widget comp, int index)
  {
    if ((index < -3) || (index > HttpPage.maxZIndex))
    {
      throw new IllegalArgumentException(new StringBuffer().append("zindex must be between [-3,").append(HttpPage.maxZIndex).append("].").toString());
    }
    int slot = index + 3;

    // A widget has only one parent, so it is detached from any panel before it becomes a top-level
    // layer.
    if (comp.parent != null)
    {
      if (comp.parent instanceof Panel)
      {
        ((Panel) comp.parent).remove(comp);
      }
      comp.parent = null;
    }

    // Validating here gives the widget its size before its first paint.
    if (!comp.valid)
    {
      comp.validate();
    }

    // The previous occupant goes through removeLayerAt, so focus inside it is dropped as well.
    if (this.layers[slot] != null)
    {
      this.removeLayerAt(index);
    }
    this.layers[slot] = comp;
    // Focus is cleared after every insert, so keys go to the topmost layer until something takes
    // focus again.
    this.setFocus(null);
    comp.repaint();
  }

  /**
   * Returns the removed widget, or null when the slot was empty.
   */
  private Widget removeLayerAt(int index)
  {
    if ((index < -3) || (index > HttpPage.maxZIndex))
    {
      throw new IllegalArgumentException(new StringBuffer().append("zindex must be between [-3,").append(HttpPage.maxZIndex).append("].").toString());
    }
    Widget comp = this.layers[index + 3];

    if (comp != null)
    {
      if (this.focusedItem != null)
      {
        // Walks to the root of the focused widget; if that root is the layer being removed, focus
        // is cleared so keys are not sent to a widget that is no longer shown.
        Widget scan = this.focusedItem;

        while (scan.parent != null)
        {
          scan = scan.parent;
        }

        if (scan == comp)
        {
          this.setFocus(null);
        }
      }
      this.layers[index + 3] = null;
      MainController.getInstance();
      MainController.repaint();
      return (comp);
    }
    return (null);
  }

  /**
   * A press goes to the focused widget and then also to the topmost interactive layer, so both see
   * it.
   */
  public void dispatchPressed(int keyCode)
  {
    if (this.running)
    {
      this.logTiming(true, keyCode);
    }

    if (this.focusedItem != null)
    {
      this.focusedItem.keyPressed(keyCode);
    }
    Widget comp = this.findTopmostLayer();

    if (comp != null)
    {
      comp.keyPressed(keyCode);
    }
  }

  /**
   * A release goes first to the focused widget unless it is a Panel, and dispatch ends there if
   * that widget keeps focus.
   */
  public void dispatchReleased(int keyCode)
  {
    if (this.running)
    {
      this.logTiming(false, keyCode);
    }
    Widget comp = this.focusedItem;

    if ((comp != null) && (comp.focused))
    {
      if (!(comp instanceof Panel))
      {
        comp.keyReleased(keyCode);

        if (comp.focused)
        {
          return;
        }
      }
      // Otherwise pass the key to the enclosing menu, if any.
      Widget submenu;

      for (submenu = comp.parent; (submenu != null) && (!(submenu instanceof Menu)); submenu = submenu.parent)
      {
      }

      if (submenu != null)
      {
        ((Menu) submenu).keyReleased(keyCode);
        return;
      }
    }
    // With no focused widget, or one that lost focus outside any menu, the topmost interactive
    // layer handles the key.
    comp = this.findTopmostLayer();

    if (comp != null)
    {
      comp.keyReleased(keyCode);
      return;
    }
  }

  /**
   * The old widget is told it lost focus only if it still thinks it has it; this method never
   * calls setFocused(true) on the new widget.
   */
  public void setFocus(Widget comp)
  {
    if (comp != this.focusedItem)
    {
      if ((this.focusedItem != null) && (this.focusedItem.focused))
      {
        this.focusedItem.setFocused(false);
      }
      this.focusedItem = comp;
    }
  }

  public Object getItem(int index)
  {
    return (this.items.elementAt(index));
  }

  public HttpPage getCell(int index)
  {
    return ((HttpPage) this.items.elementAt(index));
  }

  /**
   * Every input except type 9 is wired to submit through this form: it gets the default command if
   * one was set, else the form's own command, and this instance as handler, so onCommand receives
   * its activations.
   */
  public void addInput(InputItem item)
  {
    if (item.type != 9)
    {
      if (this.defaultCommand != null)
      {
        item.setCommand(this.defaultCommand);
      } else
      {
        item.setCommand(this.formCommand);
      }
      item.setCommandHandler(this);
    }
    this.items.addElement(item);
  }

  public void addItem(Object item)
  {
    this.items.addElement(item);
  }

  /**
   * On request instances, items lists the names of the headers to capture from the response.
   */
  public void captureHeader(String name)
  {
    this.items.addElement(name);
  }

  public void setLastByte(int value)
  {
    this.lastByte = value;
  }

  public void setPendingTarget(Object target)
  {
    this.pendingTarget = target;
  }

  public void setCommandHandler(CommandHandler2 handler)
  {
    this.commandHandler = handler;
  }

  public void setDefaultCommand(ActionCommand command)
  {
    this.defaultCommand = command;
  }

  public void stopRunning()
  {
    this.running = false;
  }

  /**
   * Adds the characters counted so far to the shared received total and restarts the count, so
   * parseMarkup can report in batches.
   */
  private void flushCharCount()
  {
    AppState.getInstance();
    AppState.addReceivedBytes(this.charCount);
    this.charCount = 0;
  }

  /**
   * Placeholder texts for an ad without text or image; onHttpResponse compares contentType with
   * its placeholder before fetching a splash image.
   */
  public HttpPage()
  {
    this.adText      = "-ad unavailable-";
    this.contentType = "-img unavailable-";
  }

  /**
   * Links the instance to the controller used by the roster and messaging methods, and restarts
   * group room numbering at 0.
   */
  public HttpPage(boolean wrap, boolean centered, boolean expand)
  {
    this.lastByte = -1;
    this.controller = MainController.getInstance();
    HttpPage.groupCounter = 0;
  }

  /**
   * Parser instance: both character fields start at -1, so no stale character is compared before
   * the first read.
   */
  public HttpPage(MarkupHandler handler)
  {
    this.lastByte      = -1;
    this.prevChar      = -1;
    this.markupHandler = handler;
  }

  /**
   * Fields are reused here: prevChar keeps the mode, contentType the text and charCount the size.
   */
  public HttpPage(int mode, String text, int size, int extra)
  {
    this.lastByte    = -1;
    this.prevChar    = mode;
    this.contentType = text;
    this.charCount   = size;
  }

  /** Creates a vertical layout. */
  public HttpPage(int mode)
  {
    // charCount 1 selects the column branch in layoutChildren and measureChildren.
    this.charCount = 1;
  }

  /**
   * Connection handler: running starts true, and a KeepAlive is bound to this instance.
   */
  private HttpPage(MidletContext context)
  {
    this.running   = true;
    this.context   = context;
    this.keepAlive = new KeepAlive(this);
  }

  private HttpPage(boolean wrap, boolean centered, boolean expand, boolean render)
  {
    this.items = new Vector();
    this.items = new Vector();
  }

  /**
   * Request instance: items will list the header names to capture and headers holds the headers to
   * send; running and completed start false.
   */
  public HttpPage(boolean wrap, boolean centered, boolean expand, boolean render, boolean keep, boolean secure)
  {
    this.items     = new Vector();
    this.headers   = new Hashtable();
    this.running   = false;
    this.completed = false;
  }

  /**
   * Table row: element is the row's LayoutNode and items will hold its cells; a row charCount of
   * 100 makes layoutTable take each cell width from the cell's lastByte.
   */
  public HttpPage(LayoutNode node, boolean row)
  {
    this.items     = new Vector();
    this.element   = null;
    this.charCount = 0;
    this.element   = node;
    this.items     = new Vector();
  }

  /**
   * Table cell: element is its LayoutNode and items its content; lastByte starts at 0 and is read
   * by layoutTable as the cell's width percentage.
   */
  public HttpPage(LayoutNode node)
  {
    this.items    = new Vector();
    this.element  = null;
    this.lastByte = 0;
    this.element  = node;
    this.items    = new Vector();
  }

  /**
   * Form instance: adText ends up as the method, and contentType as the encoding, which is
   * url-encoded when type is null. The form's own command carries the action, and addInput hands
   * it to inputs when no default command is set.
   */
  public HttpPage(AppState store, String action, String method, String type)
  {
    this.adText         = "get";
    this.contentType    = "application/x-www-form-urlencoded";
    this.store          = store;
    this.formAction     = action;
    this.adText         = method;
    this.formCommand    = new ActionCommand("form", Command.OK, 1, action, this);

    if (type != null)
    {
      this.contentType = type;
    }
    this.items = new Vector();
  }

  /**
   * Only one connection exists at a time, so an existing one is torn down first. A new queue and
   * worker thread are created, and run exits for any thread that is not the current worker, so an
   * earlier worker stops on its own.
   */
  void connect(String host, int port)
  {
    try
    {
      if (this.connection != null)
      {
        this.disconnect();
      }
      this.connection = new ChatConnection(host, port, this.context);
      this.items      = new Vector();
      this.running    = true;
      this.worker     = new Thread(this);
      this.worker.start();
    } catch (Throwable e)
    {
      if (!(e instanceof SecurityException))
      {
        HttpPage.handleError(e, "TCPConnectionHandler.connect()");
        this.context.getStatusListener().onConnectFailed();
        return;
      }
      throw new SecurityException();
    }
  }

  /**
   * Drops the stanzas held by the connection before restarting it; a failure here counts as a
   * failed connect.
   */
  void restartConnection()
  {
    try
    {
      if (this.connection != null)
      {
        ChatConnection conn = this.connection;
        conn.pending.removeAllElements();
        conn.restart();
      }
    } catch (Throwable e)
    {
      HttpPage.handleError(e, "TCPConnectionHandler.restartConnection()");
      this.context.getStatusListener().onConnectFailed();
    }
  }

  /**
   * Order matters: the keep-alive stops first, then the queue is emptied and its waiters are
   * woken, and running goes false so the worker loop ends.
   */
  void disconnect()
  {
    this.keepAlive.stop();

    if (this.items != null)
    {
      synchronized (this.items)
      {
        this.items.removeAllElements();
        this.items.notify();
      }
    }
    this.running = false;

    if (this.connection != null)
    {
      ChatConnection conn = this.connection;

      try
      {
        // Closing the stream is best effort: a write failure is ignored, and the teardown in
        // finally runs anyway.
        conn.writeRaw("</stream:stream>");
      } catch (IOException e)
      {
      } finally
      {
        if (conn.keepAlive != null)
        {
          conn.keepAlive.stop();
        }

        if (conn.parser != null)
        {
          conn.parser.running = false;
        }

        if (conn.pending != null)
        {
          conn.pending.removeAllElements();
        }
        conn.closed = true;

        // The reader, both streams and the socket each close in their own try, so one failing
        // close does not leave the others open.
        try
        {
          if (conn.reader != null)
          {
            conn.reader.close();
          }
        } catch (Exception e)
        {
        }

        try
        {
          if (conn.input != null)
          {
            conn.input.close();
          }
        } catch (Exception e)
        {
        }

        try
        {
          if (conn.output != null)
          {
            conn.output.close();
          }
        } catch (Exception e)
        {
        }

        try
        {
          if (conn.socket != null)
          {
            SplashInfo holder = conn.socket;

            if (holder.connection != null)
            {
              ((Connection) holder.connection).close();
            }
          }
        } catch (Exception e)
        {
        }
        // References are cleared so the object keeps no closed streams.
        conn.parser = null;
        conn.reader = null;
        conn.input  = null;
        conn.output = null;
        conn.socket = null;
      }
      this.connection = null;
    }
  }

  /**
   * Draws only when needsPaint was set and otherwise asks the controller to repaint; the flag is
   * reset before drawing starts.
   */
  public void paintLayers(Graphics g)
  {
    if (HttpPage.needsPaint)
    {
      HttpPage.needsPaint = false;

      // The saved clip and origin are restored after each layer, because each layer paints in its
      // own translated and clipped space.
      int clipX      = g.getClipX();
      int clipY      = g.getClipY();
      int clipWidth  = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int translateX = g.getTranslateX();
      int translateY = g.getTranslateY();
      Widget c       = null;

      try
      {
        // Clear the clip region.
        g.setColor(0xFFFFFF);
        g.fillRect(clipX, clipY, clipWidth, clipHeight);

        // Paint all the layers.
        for (int layerIndex = 0; layerIndex < this.layers.length; ++layerIndex)
        {
          // Slots run from the lowest to the highest z-index, so higher layers are painted over
          // lower ones.
          c = this.layers[layerIndex];

          if ((c != null) && (c.visible))
          {
            if (!c.valid)
            {
              c.validate();
            }

            // Check if the clip overlaps with the component.
            if (c.intersects(clipX, clipY, clipWidth, clipHeight))
            {
              // Define the clip to match with the position and dimension of the component.
              g.clipRect(c.x, c.y, c.width, c.height);
              g.translate(c.x, c.y);
              c.paint(g);
              // Adds back the difference between the current and saved translation, which restores
              // the origin whatever the layer's paint changed.
              g.translate(-g.getTranslateX() + translateX, -g.getTranslateY() + translateY);
              g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            g.translate(-g.getTranslateX() + translateX, -g.getTranslateY() + translateY);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
          }
        }
      } catch (Throwable e)
      {
        // After running out of memory, the garbage collector is asked to run before the error is
        // reported.
        if (e instanceof OutOfMemoryError)
        {
          Runtime.getRuntime().gc();
        }
        handleError(e, "FireScreen.paint()");
      }
    } else
    {
      MainController.getInstance();
      MainController.repaint();
    }
  }

  /**
   * charCount chooses the direction: 0 lays children in a row, 1 in a column, and any other value
   * leaves them untouched.
   */
  public void layoutChildren(Panel parent)
  {
    switch (this.charCount)
    {
      // Horizontal layout.
      case 0:
      {
        // measureChildren lays out nested panels first; when the parent has no preferred size, it
        // grows from its minimum to fit the measured content.
        int[] measured = this.measureChildren(parent);
        int[] size     = parent.getPreferredSize();

        if (size == null)
        {
          size = parent.getMinSize();

          if (measured[0] > size[0])
          {
            size[0] = measured[0];
          }

          if (measured[1] > size[1])
          {
            size[1] = measured[1];
          }
        }
        int width  = size[0];
        int height = size[1];

        parent.width  = width;
        parent.height = height;

        int renderedWidth = 0;
        int maxHeight     = 0;
        int expandedCount = 0;

        // Calculate the total width of all components and keep the maximum component height.
        for (int i = 0; i < parent.children.size(); ++i)
        {
          Widget component = (Widget) parent.children.elementAt(i);
          // Children without a preferred size count at their minimum width, and they are the ones
          // that share the leftover space.
          int[]  sizes     = component.getPreferredSize();

          if (sizes == null)
          {
            sizes = component.getMinSize();
            ++expandedCount;
          }
          renderedWidth += sizes[0];

          if (sizes[1] > maxHeight)
          {
            maxHeight = sizes[1];
          }
        }
        int extraWidth = 0;
        int scale      = 0;

        // Calculate the extra space each unset component receives, or the scaling (per mille).
        if (renderedWidth <= width)
        {
          // Example: width 100, with one child preferring 30 and two without preference at
          // minimums 20 and 10, gives renderedWidth 60 and 40 spare, so each flexible child gets
          // 20 more: widths 30, 40 and 30.
          if (renderedWidth < width)
          {
            // With no flexible children the divisor becomes 1 to avoid dividing by zero; the spare
            // room is then taken up by the stretch of the last child below.
            if (expandedCount == 0)
            {
              expandedCount = 1;
            }
            extraWidth = (width - renderedWidth) / expandedCount;
          }
        } else
        {
          // When the children are too wide, widths are scaled in thousandths; for example, width
          // 100 with preferred widths 80 and 120 gives scale 500, so the children get 40 and 60.
          scale = width * 1000 / renderedWidth;
        }

        // Children take the height of the tallest child, limited to the parent's height, or the
        // parent's height when no child reports one. They are then centred vertically; for
        // example, height 50 and tallest child 30 give startY 10.
        if ((maxHeight > height) || (maxHeight == 0))
        {
          maxHeight = height;
        }
        int startX = 0;
        int startY = (height - maxHeight) / 2;

        for (int i = 0; i < parent.children.size(); ++i)
        {
          Widget component = (Widget) parent.children.elementAt(i);
          int[]  sizes     = component.getPreferredSize();

          if (sizes != null)
          {
            int preferred = sizes[0];

            if (scale != 0)
            {
              component.width = preferred * scale / 1000;
            } else
            {
              component.width = preferred;
            }
          } else
          {
            // Flexible children get their minimum plus the equal share; when scaling, that share
            // is 0.
            component.width = extraWidth + component.getMinSize()[0];
          }
          component.height = maxHeight;
          component.x      = startX;
          component.y      = startY;
          startX          += component.width;
        }

        // Expand the last component if necessary.
        if (parent.children.size() > 0)
        {
          Widget component = (Widget) parent.children.elementAt(parent.children.size() - 1);

          // Takes up the remainder lost to integer division; for example, 100 spare pixels split
          // three ways leave 1 pixel for the last child.
          if (component.x + component.width < width)
          {
            component.width = width - component.x;
          }
        }
        break;
      }

      // Vertical layout.
      case 1:
      {
        // Mirror of the row case with width and height swapped: heights are shared out or scaled,
        // every child takes the widest child's width, and the children are centred horizontally.
        int[] measured = this.measureChildren(parent);
        int[] size     = parent.getPreferredSize();

        if (size == null)
        {
          size = parent.getMinSize();

          if (measured[0] > size[0])
          {
            size[0] = measured[0];
          }

          if (measured[1] > size[1])
          {
            size[1] = measured[1];
          }
        }
        int width  = size[0];
        int height = size[1];

        parent.width  = width;
        parent.height = height;

        int expandedCount  = 0;
        int maxWidth       = 0;
        int renderedHeight = 0;

        // Calculate the total height of all components and keep the maximum component width.
        for (int i = 0; i < parent.children.size(); ++i)
        {
          Widget component = (Widget) parent.children.elementAt(i);
          int[]  sizes     = component.getPreferredSize();

          if (sizes == null)
          {
            ++expandedCount;
            sizes = component.getMinSize();
          }
          renderedHeight += sizes[1];

          if (sizes[0] > maxWidth)
          {
            maxWidth = sizes[0];
          }
        }
        int extraHeight = 0;
        int scale       = 0;

        if (renderedHeight <= height)
        {
          if (renderedHeight < height)
          {
            if (expandedCount == 0)
            {
              expandedCount = 1;
            }
            extraHeight = (height - renderedHeight) / expandedCount;
          }
        } else
        {
          scale = height * 1000 / renderedHeight;
        }

        if ((maxWidth > width) || (maxWidth == 0))
        {
          maxWidth = width;
        }
        int startX = (width - maxWidth) / 2;
        int startY = 0;

        for (int i = 0; i < parent.children.size(); ++i)
        {
          Widget component = (Widget) parent.children.elementAt(i);
          int[]  sizes     = component.getPreferredSize();

          if (sizes != null)
          {
            int preferred = sizes[1];

            if (scale != 0)
            {
              component.height = preferred * scale / 1000;
            } else
            {
              component.height = preferred;
            }
          } else
          {
            component.height = extraHeight + component.getMinSize()[1];
          }
          component.width = maxWidth;
          component.x     = startX;
          component.y     = startY;
          startY         += component.height;
        }

        // Expand the last component if necessary.
        if (parent.children.size() > 0)
        {
          Widget component = (Widget) parent.children.elementAt(parent.children.size() - 1);

          if (component.y + component.height < height)
          {
            component.height = height - component.y;
            return;
          }
        }
        break;
      }

      default:
        break;
    }
  }

  /**
   * Lays out nested panels first so their sizes are current, then sums and maximises child sizes.
   * A row returns the total width and tallest height, a column the widest width and total height,
   * and any other mode both totals; for example, children 30x10 and 20x15 in a row give {50, 15}.
   */
  public int[] measureChildren(Panel panel)
  {
    int sumHeight = 0;
    int sumWidth  = 0;
    int maxWidth  = 0;
    int maxHeight = 0;

    for (int i = 0; i < panel.children.size(); ++i)
    {
      Widget component = (Widget) panel.children.elementAt(i);

      if (component instanceof Panel)
      {
        ((Panel) component).layout.layoutChildren((Panel) component);
      }
      int[] sizes = component.getPreferredSize();

      if (sizes == null)
      {
        sizes = component.getMinSize();
      }
      int w = sizes[0];
      int h = sizes[1];

      if (w > maxWidth)
      {
        maxWidth = w;
      }

      if (h > maxHeight)
      {
        maxHeight = h;
      }
      sumHeight += h;
      sumWidth  += w;
    }
    int resultWidth;

    if (this.charCount != 0)
    {
      if (this.charCount != 1)
      {
        resultWidth = sumWidth;
      } else
      {
        resultWidth = maxWidth;
      }
    } else
    {
      sumHeight   = maxHeight;
      resultWidth = sumWidth;
    }
    return (new int[] { resultWidth, sumHeight });
  }

  /**
   * Null gives -1. A percentage is taken of parentLength, so "50%" of 320 is 160; a "px" suffix is
   * cut after trimming and lower-casing, so " 12PX " gives 12; text that is not an integer makes
   * the result -1.
   */
  public static int parseLength(String paramLength, int parentLength)
  {
    int len = -1;

    if (paramLength == null)
    {
      return (-1);
    }

    try
    {
      paramLength = paramLength.trim().toLowerCase();

      if (paramLength.endsWith("%"))
      {
        len = Integer.parseInt(paramLength.substring(0, paramLength.length() - 1));
        return ((len * parentLength) / 100);
      }
      int idx = paramLength.indexOf("px");

      if (idx != -1)
      {
        paramLength = paramLength.substring(0, idx);
      }
      return (Integer.parseInt(paramLength));
    } catch (Exception ex)
    {
      HttpPage.handleError(ex, "StyleSheet.calculateLenght");
      return (len);
    }
  }

  /**
   * Reads a colour as "#rrggbb", the short "#rgb" or rgb(r,g,b); any other form gives 0xFF000000.
   */
  public static int parseColor(Tokenizer tokenizer)
  {
    int color = 0xFF000000;
    tokenizer.skipWhitespace();

    try
    {
      if (tokenizer.peek() != '#')
      {
        String field = tokenizer.remainder().toLowerCase().trim();

        if (field.startsWith("rgb"))
        {
          String    parameter = field.substring(field.indexOf('(') + 1, field.length() - 1);
          Tokenizer st        = new Tokenizer(parameter);

          // Each component is clamped to 0..255, with percentages scaled to 255 so "50%" becomes
          // 127, and is shifted in from the right. The first shift already pushes the initial
          // alpha byte out, so rgb(255,0,0) yields 0xFF0000.
          while (true)
          {
            String token = st.nextToken(',');

            if (token == null)
            {
              return (color);
            }
            token = token.trim();
            int value;

            if (token.length() != 0)
            {
              if (token.endsWith("%"))
              {
                value = Integer.parseInt(token.substring(0, token.length() - 1)) * 255 / 100;
              } else
              {
                value = Integer.parseInt(token);
              }
            } else
            {
              value = 0;
            }

            if (value >= 0)
            {
              if (value > 255)
              {
                value = 255;
              }
            } else
            {
              value = 0;
            }
            color = (color << 8) | value;
          }
        }
        return (0xFF000000);
      }
      String hex = tokenizer.nextToken().substring(1);

      // The short form doubles each digit, so "#abc" becomes "aabbcc" and parses as 0xAABBCC, with
      // no alpha byte.
      if (hex.length() == 3)
      {
        char r = hex.charAt(0);
        char g = hex.charAt(1);
        char b = hex.charAt(2);

        hex = new String(new char[] { r, r, g, g, b, b });
      }
      return (Integer.parseInt(hex, 16));
    } catch (Exception ex)
    {
      return (color);
    }
  }

  /**
   * Each pass searches from the start and replaces the match, up to the next occurrence of the
   * entity's last character, with the replacement character; for example, "a&lt;b" with "&lt;" and
   * '<' gives "a<b".
   */
  private static String replaceEntity(String text, String entity, char replacement)
  {
    for (int index = text.indexOf(entity); index != -1; index = text.indexOf(entity))
    {
      text = new StringBuffer().append(text.substring(0, index)).append(replacement)
          .append(text.substring(text.indexOf(entity.substring(entity.length() - 1), index) + 1)).toString();
    }
    return (text);
  }

  /**
   * The URL is the resource base, a fixed version segment, an extra suffix for one build branch
   * and then the file name; type 7 makes the answer be read as a length-prefixed, checksummed
   * blob.
   */
  public static void requestLanguageFile(String fileName, RequestCallback cb)
  {
    HttpPage.callback = cb;
    StringBuffer buffer = new StringBuffer(100);
    buffer.append(Nimbuzz.getResourceUrl());
    buffer.append("1.9.5");

    if (Nimbuzz.getBranch().equals("J2ME_TURKCELL"))
    {
      buffer.append("-turkcell");
    }
    buffer.append("/");
    buffer.append(fileName);
    HttpPage.startRequest(buffer.toString(), 7);
  }

  /**
   * Uses the same base URL ending in a slash; type 6 makes the answer be parsed as a language list
   * by this class's markup callbacks.
   */
  public static void requestLanguageList(RequestCallback cb)
  {
    HttpPage.callback = cb;
    StringBuffer buffer = new StringBuffer(100);
    buffer.append(Nimbuzz.getResourceUrl());
    buffer.append("1.9.5");

    if (Nimbuzz.getBranch().equals("J2ME_TURKCELL"))
    {
      buffer.append("-turkcell");
    }
    buffer.append("/");
    HttpPage.startRequest(buffer.toString(), 6);
  }

  /**
   * The controller receives the result; updateChecked is set as soon as the request starts,
   * whatever the outcome.
   */
  public static void checkForUpdate()
  {
    StringBuffer latestVersionUrl = new StringBuffer(100);
    latestVersionUrl.append("http://services.example/dbrequests/vm_latest_version.php?brand=");
    latestVersionUrl.append(Nimbuzz.getBrand());
    latestVersionUrl.append("&branch=");
    latestVersionUrl.append(Nimbuzz.getBranch());
    latestVersionUrl.append("&model=");
    latestVersionUrl.append(Nimbuzz.getModel());
    HttpPage.callback = MainController.getInstance();
    HttpPage.startRequest(latestVersionUrl.toString(), 9);
    HttpPage.updateChecked = true;
  }

  /**
   * Type 2: the reply body is checked for a "<result>" or "<error>" prefix.
   */
  public static void forgotPassword(String phoneNumber, RequestCallback cb)
  {
    HttpPage.callback = cb;
    String number = MainController.normalizePhoneNumber(phoneNumber);
    StringBuffer buffer = new StringBuffer(150);
    buffer.append("http://");
    buffer.append("services");
    buffer.append(".");
    buffer.append(AppState.getDomain());
    buffer.append("/dbrequests/retrievePasswordSMS.php?phonenumber=");
    buffer.append(number);
    HttpPage.startRequest(buffer.toString(), 2);
  }

  /**
   * Type 1 with imageRequested set, so the request also captures Session-Id; the PNG size comes
   * from the arguments.
   */
  public static void requestSessionImage(int width, int height, RequestCallback cb)
  {
    HttpPage.callback = cb;
    StringBuffer buffer = new StringBuffer(150);
    buffer.append("http://register.");
    buffer.append(AppState.getDomain());
    buffer.append("/init?w=");
    buffer.append(width);
    buffer.append("&h=");
    buffer.append(height);
    buffer.append("&f=");
    buffer.append("png");
    HttpPage.imageRequested = true;
    HttpPage.startRequest(buffer.toString(), 1);
  }

  /**
   * Sent as a POST to the https register endpoint. The body is newline-separated key=value lines:
   * the session id from the image request, the name, the password, the lower-cased country and a
   * fixed device id. Language, partner, campaign and e-mail lines are added only when they are not
   * blank.
   */
  public static void register(String userName, String password, String email, String country, RequestCallback cb)
  {
    HttpPage.callback = cb;
    StringBuffer url = new StringBuffer(100);
    url.append("https://register.");
    url.append(AppState.getDomain());
    url.append("/register");

    StringBuffer body = new StringBuffer(150);
    body.append("s=");
    body.append(HttpPage.sessionId);
    body.append("\nun=");
    body.append(userName);
    body.append("\npw=");
    body.append(password);
    body.append("\nc=");
    body.append(country.toLowerCase());
    body.append("\ndid=MIDP\n");

    if (LanguageSettings.getLanguage() != null && !LanguageSettings.getLanguage().trim().equals(""))
    {
      body.append("l=");
      body.append(LanguageSettings.getLanguage());
      body.append("\n");
    }

    if (Nimbuzz.getPartnerId() != null && !Nimbuzz.getPartnerId().trim().equals(""))
    {
      body.append("pid=");
      body.append(Nimbuzz.getPartnerId());
      body.append("\n");
    }

    if (Nimbuzz.getCampaignId() != null && !Nimbuzz.getCampaignId().trim().equals(""))
    {
      body.append("cid=");
      body.append(Nimbuzz.getCampaignId());
      body.append("\n");
    }

    if (email != null && !email.trim().equals(""))
    {
      body.append("e=");
      body.append(email);
      body.append("\n");
    }
    String target = url.toString();
    // getBytes uses the platform default encoding.
    byte[] bytes  = body.toString().getBytes();
    HttpPage.requestUrl    = target;
    HttpPage.requestBody   = bytes;
    // Type 3: onHttpResponse scans the reply for error codes.
    HttpPage.requestType   = 3;
    HttpPage.requestMethod = "POST";
    HttpPage.sendRequest();
  }

  /**
   * Registers this instance as the callback for the join result and shows a progress dialog. The
   * room id is "_groupchat_" plus the account name, the counter and a trailing underscore, so
   * counter 0 gives "_groupchat_<name>_0_". The counter is incremented after joining so the next
   * room gets a different id, and handleResponse later invites currentGroup's members into
   * groupChat.
   */
  public void createGroupChat(Contact2 group)
  {
    HttpPage.currentGroup = group;
    MainController.getInstance().setCallback(this);
    this.controller.showDialog(79, null, null, AppState.getText((short) 273), this);
    HttpPage.groupChat = new Contact2(group.name);
    StringBuffer buffer = new StringBuffer(50);
    buffer.append("_groupchat_");
    buffer.append(AppState.getAccount().name);
    buffer.append("_");
    buffer.append(HttpPage.groupCounter);
    buffer.append("_");
    HttpPage.groupChat.setJid(buffer.toString());
    MainController.joinRoom(HttpPage.groupChat.jid, AppState.getAccount().name, true, null);
    HttpPage.groupCounter++;
  }

  /**
   * stateCode 2 sends the entered text to the group branch of onTextEntered.
   */
  public void promptGroupMessage(Contact2 group)
  {
    this.stateCode = 2;
    HttpPage.currentGroup = group;
    this.controller.showTextInput(null, this, AppState.getText((short) 424, group.name), null, 250, 0, true, null, null, AppState.isPredictiveInput());
  }

  /**
   * A target that is not a RosterItem is taken as a group, and running is reused here to mean that
   * this group is the default group.
   */
  public void onTargetSelected()
  {
    if (!(this.pendingTarget instanceof RosterItem))
    {
      this.pendingGroup = (Contact2) this.pendingTarget;
      this.running      = this.pendingGroup.name.equals(AppState.getDefaultGroup().name);
    } else
    {
      this.rosterItem = (RosterItem) this.pendingTarget;
      this.rosterItem.setPendingMessage(null);
    }

    // rosterState 1 opens a chat and 2 asks for a message; other values only record the target.
    switch (HttpPage.rosterState)
    {
      case 1:
      {
        boolean chatOpen = false;
        ChatManager chatManager = MainController.getChatManager();

        if (this.rosterItem != null)
        {
          this.controller.openChat(this.pendingTarget);
          break;
        }

        if (this.pendingGroup != null)
        {
          // A group chat already open under this name is reused; otherwise a new room is created,
          // while the default group instead opens a fixed screen with lastByte as its argument.
          Contact2 existing = null;

          if (chatManager != null)
          {
            existing = ChatManager.findGroupChat(this.pendingGroup.name);
            chatOpen = existing != null;
          }

          if (this.running)
          {
            this.controller.openScreen(8, this.lastByte);
            return;
          }

          if (!chatOpen)
          {
            AppState.clearPending();
            this.createGroupChat(this.pendingGroup);
            return;
          }
          this.controller.openChat(existing);
          return;
        }
        break;
      }

      case 2:
      {
        if (this.rosterItem == null)
        {
          if (this.pendingGroup != null)
          {
            if (!this.running)
            {
              this.promptGroupMessage(this.pendingGroup);
              return;
            }
            this.controller.openScreen(7, this.lastByte);
            return;
          }
          break;
        }
        // A message to a contact: stateCode 1 and selectedItem tell onTextEntered where the text
        // goes.
        RosterItem item = this.rosterItem;
        this.stateCode        = 1;
        HttpPage.selectedItem = item;
        this.controller.showTextInput(null, this, AppState.getText((short) 426, item.getDisplayName()), null, 250, 0, true, null, null, false);
        return;
      }

      default:
        break;
    }
  }

  /**
   * Reads the next characters and compares them with the given sequence.
   */
  private boolean matchSequence(char[] sequence, boolean comparePrevious) throws IOException
  {
    // Stops early at end of stream or when parsing is stopped. With comparePrevious false, each
    // step reads a new character and compares it. With comparePrevious true, the first step
    // compares the character already in lastByte, so after "<!-" the '-' consumed by the failed
    // CDATA check is matched here before the second '-' is read.
    for (int i = 0; i < sequence.length && this.running && this.prevChar != -1; i++)
    {
      this.prevChar = this.lastByte;

      if (!comparePrevious)
      {
        this.lastByte = this.xmlReader.read();
      }
      this.charCount++;

      if (comparePrevious ? this.prevChar != sequence[i] : this.lastByte != sequence[i])
      {
        return (false);
      }

      if (comparePrevious)
      {
        this.lastByte = this.xmlReader.read();
      }
    }
    return (true);
  }

  /**
   * Makes one pass over the reader, driven by lastByte and prevChar, and reports element starts,
   * element ends and text to markupHandler. lenient makes unknown "<!" declarations be skipped up
   * to '>' instead of ending the parse. Setting running to false, for example through stopRunning,
   * stops the parse after the current step.
   */
  public void parseMarkup(InputStreamReader reader, boolean lenient)
  {
    try
    {
      boolean inTag = false;
      this.xmlReader = reader;
      this.running   = true;
      this.prevChar  = -1;
      boolean inDeclaration = false;
      boolean inComment     = false;
      boolean inCdata       = false;

      try
      {
        this.charCount = 1;
        this.lastByte  = this.xmlReader.read();

        while (this.running && this.lastByte != -1)
        {
          boolean readNewCharacter = true;

          // '<' opens a tag only outside text, CDATA and comments; the tag body is read on a later
          // pass, once the next character is current.
          if ((this.lastByte == '<') && !inTag && !inCdata && !inComment)
          {
            inTag         = true;
            inDeclaration = false;
          } else if ((this.lastByte == '!') && (this.prevChar == '<'))
          {
            // The '<' set inTag, so this undoes it, because "<!" brings in CDATA, a comment or a
            // declaration rather than an element.
            inTag = false;

            if (this.matchSequence(HttpPage.cdataOpen, false))
            {
              inCdata = true;
            } else if (this.matchSequence(HttpPage.commentOpen, true))
            {
              inComment = true;
            } else
            {
              if (!lenient)
              {
                throw new MarkupException();
              }
              // Skip declarations such as DOCTYPE up to the closing '>'.
              inDeclaration = true;
            }
          } else if (inComment && (this.lastByte == '-') && this.matchSequence(HttpPage.commentClose, false))
          {
            // Reached on "-->": the first '-' was current, and matchSequence read the "->" that
            // follows.
            inComment = false;
          } else if ((this.lastByte == '>') && inDeclaration)
          {
            inDeclaration = false;
          } else if (!inDeclaration)
          {
            if (!inTag)
            {
              if (!inComment)
              {
                // Character data up to the next tag.
                StringBuffer dataBuffer = new StringBuffer();

                // Collects characters up to the next '<', or past '<' while inside CDATA; the '<'
                // stays current so that the outer loop opens the tag.
                while (this.running && this.lastByte != -1)
                {
                  boolean advance = true;

                  if ((this.lastByte == '<') && !inCdata)
                  {
                    break;
                  }

                  if (this.lastByte == ']')
                  {
                    // A ']' may start "]]>", so the next two characters are read and compared with
                    // cdataClose. If both match, CDATA ends; otherwise the matching characters
                    // join the text and the mismatched one is examined next without another read.
                    int k = 0;
                    StringBuffer cdataCloseBuffer = new StringBuffer();
                    cdataCloseBuffer.append((char) this.lastByte);
                    boolean possibleCdataEnding = true;

                    do
                    {
                      this.prevChar = this.lastByte;
                      this.lastByte = this.xmlReader.read();
                      ++this.charCount;

                      if (this.lastByte == HttpPage.cdataClose[k])
                      {
                        cdataCloseBuffer.append((char) this.lastByte);
                      } else
                      {
                        possibleCdataEnding = false;
                      }
                      ++k;
                    } while (this.running && (this.prevChar != -1) && possibleCdataEnding && (k < HttpPage.cdataClose.length));

                    if (possibleCdataEnding)
                    {
                      // End of a CDATA block that was never opened.
                      if (!inCdata)
                      {
                        throw new MarkupException();
                      }
                      inCdata = false;
                    } else
                    {
                      advance = false;
                      dataBuffer.append(cdataCloseBuffer.toString());
                    }
                  } else
                  {
                    dataBuffer.append((char) this.lastByte);
                  }

                  if (advance)
                  {
                    this.prevChar = this.lastByte;
                    this.lastByte = this.xmlReader.read();
                    ++this.charCount;
                  }
                }

                // Ignore empty content.
                if (dataBuffer.toString().trim().compareTo("") != 0)
                {
                  String data = dataBuffer.toString();

                  if (data.indexOf("&quot;") != (-1))
                  {
                    data = HttpPage.replaceEntity(data, "&quot;", '"');
                  }

                  if (data.indexOf("&apos;") != (-1))
                  {
                    data = HttpPage.replaceEntity(data, "&apos;", '\'');
                  }

                  if (data.indexOf("&lt;") != (-1))
                  {
                    data = HttpPage.replaceEntity(data, "&lt;", '<');
                  }

                  if (data.indexOf("&lsaquo;") != (-1))
                  {
                    data = HttpPage.replaceEntity(data, "&lsaquo;", '<');
                  }

                  if (data.indexOf("&gt;") != (-1))
                  {
                    data = HttpPage.replaceEntity(data, "&gt;", '>');
                  }

                  if (data.indexOf("&rsaquo;") != (-1))
                  {
                    data = HttpPage.replaceEntity(data, "&rsaquo;", '>');
                  }

                  // Numeric character references, each one, then &amp; last so that an escaped
                  // reference stays as written.
                  int start = data.indexOf("&#");

                  while (start != -1)
                  {
                    // A reference without ';' stops the scan, and one whose number does not parse
                    // stays as written while the search moves past it.
                    int end = data.indexOf(";", start);

                    if (end == -1)
                    {
                      break;
                    }
                    try
                    {
                      // Example: "&#65;" parses to 65, and every "&#65;" in the text becomes 'A'.
                      char key = (char) Integer.parseInt(data.substring(start + 2, end));
                      data = HttpPage.replaceEntity(data, data.substring(start, end + 1), key);
                    } catch (Exception ex)
                    {
                    }
                    start = data.indexOf("&#", start + 1);
                  }

                  // Example: "&amp;lt;" is untouched by the &lt; pass and ends up as the text
                  // "&lt;".
                  if (data.indexOf("&amp;") != (-1))
                  {
                    data = HttpPage.replaceEntity(data, "&amp;", '&');
                  }

                  // Only text with non-blank content is reported, but it keeps its surrounding
                  // spaces.
                  this.markupHandler.characters(data);
                }
                // The text loop has already read ahead to the next '<', so the outer loop must not
                // read again; any CDATA state ends with the text.
                readNewCharacter = false;
                inCdata          = false;
              }
            } else
            {
              // Tag contents up to the closing '>', ignoring '>' inside quotes.
              boolean inQuotes = false;
              StringBuffer tagBuffer = new StringBuffer();

              // Double quotes toggle inQuotes so that a '>' inside an attribute value does not end
              // the tag; single quotes are not tracked here.
              while (this.running && ((this.lastByte != '>') || inQuotes) && (this.lastByte != -1))
              {
                if ('"' == this.lastByte)
                {
                  inQuotes = !inQuotes;
                }
                tagBuffer.append((char) this.lastByte);
                this.lastByte = this.xmlReader.read();
              }
              // The tag loop does not count characters as it reads, so their number is added in
              // one step.
              this.charCount += tagBuffer.length();
              String tag = tagBuffer.toString();

              // Processing instructions are skipped.
              if (!tag.startsWith("?"))
              {
                boolean   opening     = true;
                int       nameStart   = 0;
                int       nameEnd     = tag.length();
                boolean   selfClosing = false;
                Hashtable attributes  = null;

                // A leading '/' makes a closing tag and a trailing '/' a self-closing one, and the
                // name ends at the first space, so "img src='a'/" gives the name "img".
                if (!tag.startsWith("/"))
                {
                  if (tag.endsWith("/"))
                  {
                    nameEnd--;
                    selfClosing = true;
                  }
                } else
                {
                  nameStart = 1;
                  opening   = false;
                }
                int space = tag.indexOf(" ");

                if (space != -1)
                {
                  nameEnd = space;
                }
                String name = tag.substring(nameStart, nameEnd);

                if (nameEnd + 1 < tag.length())
                {
                  int    quote         = -1;
                  int    valueStart    = -1;
                  // The key starts at the first non-space character after the previous value, '='
                  // outside a value marks its end, and a value runs between matching quotes of
                  // either kind; for example, x="1" y='2' yields x=1 and y=2. Values are unescaped
                  // but keys are not, and attributes stays null for a bare name.
                  String attributeText = tag.substring(nameEnd + 1, tag.length());
                  attributes = new Hashtable();
                  int     equalsAt = -1;
                  boolean inValue  = false;
                  int     keyStart = 0;

                  for (int n = 0; n < attributeText.length(); n++)
                  {
                    char ch = attributeText.charAt(n);

                    switch (ch)
                    {
                      case ' ':
                        break;

                      case '"':
                      case '\'':
                        if (quote == ch && inValue)
                        {
                          attributes.put(attributeText.substring(keyStart, equalsAt),
                              EncodingUtil.unescape(attributeText.substring(valueStart, n)));
                          quote    = -1;
                          inValue  = false;
                          keyStart = -1;
                          break;
                        }

                        if (quote == -1)
                        {
                          inValue    = true;
                          valueStart = n + 1;
                          quote      = ch;
                        }
                        break;

                      case '=':
                        if (!inValue)
                        {
                          equalsAt = n;
                        }
                        break;

                      default:
                        if (!inValue && keyStart == -1)
                        {
                          keyStart = n;
                        }
                        break;
                    }
                  }
                }

                // A self-closing tag is reported as a start followed at once by its end, with the
                // attributes only on the start.
                if (selfClosing)
                {
                  this.markupHandler.startElement(name, attributes);
                  this.markupHandler.endElement(name);
                } else if (opening)
                {
                  this.markupHandler.startElement(name, attributes);
                } else
                {
                  this.markupHandler.endElement(name);
                }
              }
              inTag = false;
            }
          }

          if (readNewCharacter)
          {
            this.prevChar = this.lastByte;
            this.lastByte = this.xmlReader.read();
            ++this.charCount;
          }

          // Report the received data every 512 characters.
          if (this.charCount >= 512)
          {
            this.flushCharCount();
          }
        }
        // Reports whatever count is left once the stream ends or parsing stops.
        this.flushCharCount();
      } catch (OutOfMemoryError err)
      {
        MainController.handleOutOfMemory();
      } catch (MarkupException e)
      {
        // Malformed markup ends the parsing.
      }
    } catch (Throwable thrown)
    {
      // Any other throwable, including an IOException from the reader, is rethrown unchanged even
      // though the method declares no checked exceptions.
      throw HttpPage.sneakyThrow(thrown);
    }
  }

  /**
   * Handles activation of a form input. Inputs whose command has a group act as drop-down lists
   * and their options; the others act by type: 1 opens a text editor, 3 and 4 toggle, 2 is a radio
   * button, 6 submits and 7 resets the form.
   */
  public void onCommand(Command command, Widget widget)
  {
    InputItem item = (InputItem) widget;

    if (command instanceof ActionCommand)
    {
      ActionCommand action = (ActionCommand) command;

      if (action.hasGroup())
      {
        String group = action.getGroup();

        if (group != null)
        {
          if (item.type == 8)
          {
            // Drop-down list: show the options that share this name in a popup menu.
            Panel list       = new Panel(new HttpPage(1));
            // Lists every other input of this form that shares the group name, stacked in a
            // column.
            int   listHeight = 0;

            for (int i = 0; i < this.items.size(); i++)
            {
              InputItem option = (InputItem) this.items.elementAt(i);

              if (option != item && group.equals(option.getName()))
              {
                listHeight += option.getMinSize()[1];
                list.add(option);
              }
            }
            this.menuForm = new Menu(list, 1, false);
            // The form listens to the menu, so onMenuClosed can close it on LEFT or RIGHT.
            this.menuForm.setListener(this);
            list.setBackground(HttpPage.sessionHolder.getColor("bg.alt1.color"));
            this.menuForm.setScrollable(true);
            // The popup height is capped at the item height times the visible row count; for
            // example, 20 pixels and 5 rows cap it at 100.
            int maxHeight = item.getPreferredSize()[1] * action.getVisibleRows();

            if (listHeight > maxHeight)
            {
              listHeight = maxHeight;
            }
            this.menuForm.setPreferredSize(item.getPreferredSize()[0], listHeight);
            HttpPage page  = HttpPage.getDefault();
            Widget   popup = this.menuForm;
            int      top   = 0;
            int      left  = 0;

            // Summing the offsets up the parent chain gives the item's absolute position.
            for (Widget w = item; w != null; w = w.parent)
            {
              left += w.x;
              top  += w.y;
            }
            int itemWidth  = item.getWidth();
            int itemHeight = item.getHeight();

            if (!popup.valid)
            {
              popup.validate();
            }
            int screenWidth  = page.getScreenWidth();
            int screenHeight = page.getScreenHeight();
            int popupWidth   = popup.getWidth();
            int popupHeight  = popup.getHeight();

            // Place the popup above, below or beside the item, whichever fits the screen.
            if (top - (popupHeight + MainController.getCurrentScreen().getTitleHeight()) <= 0)
            {
              // There is no room above once the screen title is counted, so below is tried next,
              // then the right side, then the left, and as a last resort the popup is shifted and
              // clamped onto the screen.
              if (top + itemHeight + popupHeight >= screenHeight)
              {
                if (left + itemWidth + popupWidth >= screenWidth)
                {
                  if (left - popupWidth < 0)
                  {
                    if (left + popupWidth > screenWidth)
                    {
                      left += screenWidth - (left + popupWidth);
                    }

                    if (top + popupHeight > screenHeight)
                    {
                      top += screenHeight - (top + popupHeight);
                    }

                    if (left < 0)
                    {
                      left = 0;
                    }

                    if (top < 0)
                    {
                      top = 0;
                    }
                  } else
                  {
                    left -= popupWidth;

                    if (popupHeight < screenHeight)
                    {
                      if (top + popupHeight >= screenHeight)
                      {
                        top += screenHeight - (top + popupHeight);
                      }
                    } else
                    {
                      top = 0;
                    }
                  }
                } else
                {
                  left += itemWidth;

                  if (popupHeight < screenHeight)
                  {
                    if (top + popupHeight >= screenHeight)
                    {
                      top += screenHeight - (top + popupHeight);
                    }
                  } else
                  {
                    top = 0;
                  }
                }
              } else
              {
                // Example: an item at top 40 with height 20 and a 100-pixel popup under a 30-pixel
                // title leaves no room above, so the popup starts at 60; if it would pass the
                // right screen edge, it is moved left to end at the item's right edge.
                top += itemHeight;

                if (popupWidth < screenWidth)
                {
                  if (left + popupWidth >= screenWidth)
                  {
                    if (left + itemWidth - popupWidth <= 0)
                    {
                      left += screenWidth - (left + popupWidth);
                    } else
                    {
                      left = left + itemWidth - popupWidth;
                    }
                  }
                } else
                {
                  left = 0;
                }
              }
            } else
            {
              // There is enough room above, so the popup ends just above the item.
              top -= popupHeight;

              if (popupWidth < screenWidth)
              {
                if (left + popupWidth >= screenWidth)
                {
                  if (left + itemWidth - popupWidth <= 0)
                  {
                    left += screenWidth - (left + popupWidth);
                  } else
                  {
                    left = left + itemWidth - popupWidth;
                  }
                }
              } else
              {
                left = 0;
              }
            }
            popup.x = left;
            popup.y = top;
            // The popup layer sits above the normal screen layers; onMenuClosed and choosing an
            // option remove it.
            page.insertLayer(popup, HttpPage.popupZIndex);
            return;
          }

          if (item.type == 4)
          {
            // In a multiple-choice list each option toggles on its own.
            if (action.isMultiple())
            {
              item.checked = !item.checked;
              item.repaint();
              return;
            }
            InputItem selectItem = null;

            for (int i = 0; i < this.items.size(); i++)
            {
              InputItem other = (InputItem) this.items.elementAt(i);

              // Single choice: the other options of the group are unchecked, and the group's
              // drop-down item is remembered so that its label can show the choice.
              if (group.equals(other.getName()) && other != item)
              {
                if (other.checked)
                {
                  other.checked = false;
                }

                if (other.type == 8)
                {
                  selectItem = other;
                }
              }
            }
            item.checked = true;

            // Choosing an option closes the popup.
            if (this.menuForm != null)
            {
              HttpPage.getDefault().removeLayer(this.menuForm);
              this.menuForm = null;
            }

            if (selectItem != null)
            {
              selectItem.setText(item.getText());
              selectItem.repaint();
              return;
            }
          }
        }
      } else
      {
        byte type = item.type;

        if (type == 1)
        {
          String title;

          // The editor title is the item's text, or its name when the text is empty.
          if (item.getText() != null && item.getText().compareTo("") != 0)
          {
            title = item.getText();
          } else
          {
            title = item.getName();
          }
          TextInputScreen editor = new TextInputScreen(title, item);
          MainController.getDisplay().setCurrent(editor);
          return;
        }

        if (type != 6)
        {
          if (type != 7)
          {
            if (type == 3 || type == 4)
            {
              item.checked = !item.checked;
              item.repaint();
              return;
            }

            // Radio button: uncheck the others of the same name.
            if (type == 2 && !item.checked)
            {
              // Only radio buttons with the same name are unchecked; activating a radio button
              // that is already checked does nothing.
              String name = item.getName();

              if (name != null)
              {
                for (int i = 0; i < this.items.size(); i++)
                {
                  InputItem other = (InputItem) this.items.elementAt(i);

                  if (other.type == 2 && name.equals(other.getName()) && other.checked)
                  {
                    other.checked = false;
                    other.repaint();
                  }
                }
              }
              item.checked = true;
              item.repaint();
              return;
            }
          } else
          {
            // Reset button: every input of the form returns to its reset state.
            for (int i = 0; i < this.items.size(); i++)
            {
              ((InputItem) this.items.elementAt(i)).reset();
            }
          }
        } else
        {
          // Submit button: submits this form unless another command handler was set, in which case
          // that handler gets the command.
          if (this.commandHandler == null)
          {
            this.submitForm(item);
            return;
          }
          this.commandHandler.onCommand(action, item);
        }
      }
    }
  }

  /**
   * Lays the rows in items into the shared tableLayout panel, with lastByte as the column count.
   * charCount is the table width percentage: 0 and 100 keep the width, values above 100 set a
   * maximum width and values below scale the width, so width 200 at 50 becomes 100.
   */
  public void layoutTable()
  {
    int   tableHeight = 0;
    Panel tablePanel  = HttpPage.tableLayout.getPanel();
    int   rowCount    = this.items.size();
    int   rowY        = 0;
    int   columns     = this.lastByte;

    try
    {
      if (this.charCount != 0 && this.charCount != 100)
      {
        if (this.charCount > 100)
        {
          HttpPage.tableLayout.setMaxWidth((int) (HttpPage.tableLayout.getWidth() * (this.charCount / 100.0F)));
        } else
        {
          HttpPage.tableLayout.setWidth((int) (HttpPage.tableLayout.getWidth() * (this.charCount / 100.0F)));
        }
      }

      for (int row = 0; row < rowCount; row++)
      {
        int      cellX    = 0;
        HttpPage rowPage  = (HttpPage) this.items.elementAt(row);
        Panel    rowPanel = rowPage.element.getPanel();
        tablePanel.add(rowPanel);
        rowPanel.setLocation(0, rowY);
        // Cells share the width equally, so 240 pixels over 3 columns gives 80 each, unless the
        // row's charCount is 100, in which case each cell uses its own lastByte as a percentage.
        int cellWidth = HttpPage.tableLayout.getWidth() / columns;
        int rowHeight = 0;
        int cellCount = rowPage.items.size();

        for (int cell = 0; cell < cellCount; cell++)
        {
          int      lineY    = 0;
          int      lineX    = 0;
          HttpPage cellPage = rowPage.getCell(cell);

          if (rowPage.charCount == 100)
          {
            cellWidth = (int) (HttpPage.tableLayout.getWidth() * (cellPage.lastByte / 100.0F));
          }
          boolean continued = false;
          Panel   cellPanel = cellPage.element.getPanel();
          rowPanel.add(cellPanel);
          int count = cellPage.getItemCount();
          cellPanel.setLocation(cellX, 0);
          int lineTop    = 0;
          int lineBottom = 0;

          // Flow layout inside a cell: items go left to right from lineX and wrap to lineBottom
          // when the next one would reach the cell width, while lineTop tracks where wrapped text
          // may resume.
          for (int k = 0; k < count; k++)
          {
            Widget    widget = null;
            TextBlock block  = null;
            Object    o      = cellPage.getItem(k);
            int       offset = 0;
            boolean   isText = false;

            if (o instanceof TextBlock)
            {
              block = (TextBlock) o;

              // A text block is wrapped with its first line indented by lineX, and offset cancels
              // that x so the block itself sits at the left edge; the remainder made by the
              // previous split is not wrapped again.
              if (!continued)
              {
                offset = -lineX;
                block.wrap(cellWidth, lineX, lineY, lineTop);
              }
              isText    = true;
              continued = false;
            }

            if (o instanceof Widget)
            {
              widget = (Widget) o;
            }
            // From here on, every cell item is used as a Widget.
            widget.validate();

            if (isText)
            {
              Vector lines = block.lines;

              if (((String) lines.elementAt(0)).compareTo("") != 0)
              {
                int lineCount = lines.size();

                // Move the lines that do not fit after the inline content into a new block.
                if (lineCount > 1 && lineX > 0 && block.getLink() == null)
                {
                  // Lines after those that fit beside the inline content move to a new block
                  // inserted next, which inherits font, line height, colour and alignment. count
                  // grows so the loop reaches that block, continued keeps it from being wrapped
                  // again, and at least one line stays in the original block.
                  int split = block.fittingLines;

                  if (split != lineCount)
                  {
                    if (split == 0)
                    {
                      split = 1;
                    }
                    Vector rest = new Vector(lineCount - 1);

                    for (int n = split; n < lineCount; n++)
                    {
                      rest.addElement(lines.elementAt(n));
                    }

                    for (int n = lineCount - 1; n >= split; n--)
                    {
                      lines.removeElementAt(n);
                    }
                    TextBlock next = new TextBlock(cellWidth, 0);
                    next.setFont(block.getFont());
                    next.setLineHeight(block.getHeightHint());
                    next.setColor(block.getColor());
                    next.setAlign(block.getAlign());
                    next.lines  = rest;
                    block.lines = lines;
                    block.setText((String) lines.elementAt(0));
                    block.setContinued(true);
                    cellPage.items.insertElementAt(next, k + 1);
                    count++;
                    continued = true;
                  }
                }
              } else
              {
                // A block whose first line is empty starts on a fresh line: its indent is dropped
                // and the empty line is removed.
                block.wrapWidth = cellWidth;
                block.indent    = 0;
                lines.removeElementAt(0);
                offset = 0;
              }
            }

            // Wraps before placing when the item would reach the cell width; text placed at offset
            // -lineX is exempt because it already starts at the left edge.
            if (offset == 0 && lineX + widget.getLayoutWidth() >= cellWidth)
            {
              lineY = lineBottom;
              lineX = 0;
            }
            widget.x = lineX + offset;
            widget.y = lineY;

            if (lineY + widget.getLayoutHeight() > lineBottom)
            {
              lineBottom = lineY + widget.getLayoutHeight();

              if (!(widget instanceof BlockWidget))
              {
                lineTop = lineY;
              } else
              {
                lineTop = lineBottom;
              }
            }
            // The row height is the tallest cell content so far.
            rowHeight = Math.max(rowHeight, Math.max(lineBottom, lineY));
            cellPanel.add(widget);
            widget.font = cellPage.element.getFont();
            lineX += widget.getLayoutWidth();

            if (lineX >= cellWidth)
            {
              lineX  = 0;
              lineY  = lineBottom;
            }
            cellPanel.setHeight(Math.max(lineBottom, lineY));
          }
          cellX += cellWidth;
          cellPanel.setPreferredSize(cellWidth, rowHeight);
          cellPage.element.setWidth(cellWidth);
          cellPage.element.layout();
        }

        // Stretch the cells to the row height and apply the vertical alignment.
        for (int cell = 0; cell < rowPage.items.size(); cell++)
        {
          int      k         = 0;
          HttpPage cellPage  = rowPage.getCell(cell);
          Widget   cellPanel = cellPage.element.getPanel();
          // extra is the free height in this cell: valign 16 moves the content down by all of it
          // and 32 by half, so 30 spare pixels move middle-aligned content down 15.
          int      extra     = rowHeight - cellPanel.getHeight();
          cellPanel.setHeight(rowHeight);
          cellPanel.setPreferredSize(cellPanel.getPreferredSize()[0], rowHeight);
          int count  = cellPage.getItemCount();
          int valign = cellPanel.getValign();

          for (; k < count; k++)
          {
            Widget widget = null;
            Object o      = cellPage.getItem(k);

            if (o instanceof Widget)
            {
              widget = (Widget) o;
            }

            switch (valign)
            {
              case 16:
                widget.y += extra;
                break;

              case 32:
                widget.y += extra / 2;
                break;

              default:
                break;
            }
          }
        }
        rowPanel.setHeight(rowHeight);
        rowPanel.setPreferredSize(HttpPage.tableLayout.getWidth(), rowHeight);
        tableHeight += rowHeight;
        rowY        += rowHeight;
        rowPanel.validate();
      }
      tablePanel.setHeight(tableHeight);
      tablePanel.setPreferredSize(HttpPage.tableLayout.getWidth(), tableHeight);
      tablePanel.validate();

      // The listener is told the final table height.
      if (HttpPage.progressListener != null)
      {
        HttpPage.progressListener.updateHeight(tableHeight);
      }
    } catch (Exception e)
    {
      // Errors go to handleError, so a failed table layout leaves whatever was already added.
      HttpPage.handleError(e, "Table.parseTable()");
    }
  }

  /**
   * Sends the queued stanzas over the chat connection.
   */
  public void run()
  {
    XmlStanza pending = null;

    try
    {
      Thread current = Thread.currentThread();

      // The loop exits when running goes false or when connect has started a newer worker.
      while (this.running && current.equals(this.worker))
      {
        synchronized (this.items)
        {
          // Sends at most one stanza per pass; an empty queue waits up to 100 ms, or less when
          // enqueueMessage or disconnect notifies it.
          if (this.items.size() > 0)
          {
            pending = (XmlStanza) this.items.elementAt(0);
            this.items.removeElementAt(0);
          } else
          {
            this.items.wait(100);
          }

          // Sending happens while the queue monitor is held, so enqueueMessage blocks until the
          // send finishes; each send resets the keep-alive timer.
          if (pending != null && this.connection != null)
          {
            this.connection.send(pending);
            pending = null;
            this.keepAlive.reset();
          }
        }
      }
    } catch (OutOfMemoryError e)
    {
      MainController.handleOutOfMemory();
    } catch (Throwable e)
    {
      HttpPage.handleError(e, "TCPConnectionHandler.run()");

      // The stanza that was being sent is handed back to the context, and the connection is
      // reported as down.
      if (pending != null)
      {
        this.context.onStanzaFailed(pending);
      }
      this.context.getStatusListener().setConnected(false);
    } finally
    {
      this.worker = null;
    }
  }

  /**
   * Language-list callback. An "l" element starts a new entry from attributes n, i and t, and
   * selfListed notes when i equals the current language id. An "li" element with attributes starts
   * the list, with c as its capacity, or 1 when c is missing or not a number.
   */
  public void startElement(String name, Hashtable attributes)
  {
    if (name != null && name.compareTo("") != 0)
    {
      if (name.compareTo("l") == 0)
      {
        HttpPage.currentEntry = new String[4];

        if (attributes != null && attributes.size() > 0)
        {
          Object value = attributes.get("n");

          if (value != null)
          {
            HttpPage.currentEntry[0] = value.toString();
          }
          Object id = attributes.get("i");

          if (id != null)
          {
            HttpPage.currentEntry[1] = id.toString();

            if (HttpPage.currentEntry[1].compareTo(LanguageSettings.languageId) == 0)
            {
              HttpPage.selfListed = true;
            }
          }
          Object title = attributes.get("t");

          if (title != null)
          {
            HttpPage.currentEntry[2] = title.toString();
            return;
          }
        }
      } else if (name.compareTo("li") == 0 && attributes != null && attributes.size() > 0)
      {
        int count;

        try
        {
          Object value = attributes.get("c");

          if (value != null)
          {
            count = Integer.parseInt(value.toString());
          } else
          {
            count = 1;
          }
        } catch (Exception e)
        {
          count = 1;
        }
        HttpPage.listItems = new Vector(count);
      }
    }
  }

  /**
   * Closing "l" adds the current entry to the list; closing "li" hands the list to the callback
   * and then drops it.
   */
  public void endElement(String name)
  {
    if (name != null && name.compareTo("") != 0)
    {
      if (name.compareTo("l") == 0)
      {
        HttpPage.listItems.addElement(HttpPage.currentEntry);
        HttpPage.currentEntry = null;
        return;
      }

      if (name.compareTo("li") == 0)
      {
        // Move the current language to the top of the list.
        if (HttpPage.selfListed)
        {
          // Example: with the current language third in [a, b, c], the list becomes [c, a, b], and
          // the others keep their order.
          Vector sorted = new Vector(HttpPage.listItems.size());
          int    index  = -1;

          for (int i = 0; i < HttpPage.listItems.size(); i++)
          {
            String[] entry = (String[]) HttpPage.listItems.elementAt(i);

            if (entry[1].compareTo(LanguageSettings.languageId) == 0)
            {
              index = i;
              sorted.addElement(entry);
              break;
            }
          }

          if (index != -1)
          {
            HttpPage.listItems.removeElementAt(index);
          }

          for (int i = 0; i < HttpPage.listItems.size(); i++)
          {
            sorted.addElement(HttpPage.listItems.elementAt(i));
          }
          HttpPage.listItems = sorted;
        }
        HttpPage.callback.onList(HttpPage.listItems);
        HttpPage.listItems = null;
      }
    }
  }

  /**
   * Result of the room join started in createGroupChat. Type 3 with success opens groupChat and
   * invites the filtered members of currentGroup into it; type 4 shows the server's error text, or
   * a default text when there is none.
   */
  public void handleResponse(IqStanza packet, int type)
  {
    switch (type)
    {
      case 3:
        if (MainController.isSuccess(packet))
        {
          Vector   members = MainController.filterMembers(HttpPage.currentGroup.getMembers(), true, null, true);
          int      size    = members.size();
          String[] jids    = new String[size];

          for (int i = 0; i < size; i++)
          {
            jids[i] = ((ContactEntry2) members.elementAt(i)).jid;
          }
          this.controller.openChat(HttpPage.groupChat);
          this.controller.refresh();
          MainController.inviteMembers(HttpPage.groupChat.jid, jids);
          return;
        }
        break;

      case 4:
      {
        String error = MainController.getErrorText(packet);

        if (error == null)
        {
          error = AppState.getText((short) 226);
        }
        this.controller.showAlert(error, true, false);
        break;
      }

      default:
        break;
    }
  }

  /**
   * Null or empty text only dismisses the input, and the input is dismissed in every case.
   */
  public void onTextEntered(String text)
  {
    if (text != null && text.length() > 0)
    {
      if (this.stateCode != 1)
      {
        if (this.stateCode == 2)
        {
          String   address = "group";
          Contact2 group = HttpPage.currentGroup;
          this.stateCode = 2;
          AppState.resetIdleTimer();
          Vector members = group.getMembers();
          String title;

          // Title for the history entry: a known group shows a prefix and its name, a single
          // member gives that member's name and address, and otherwise a generic text is used.
          if (AppState.findGroup(group.name) != null)
          {
            title = new StringBuffer().append(AppState.getText((short) 260)).append(" ").append(group.name).toString();
          } else if (members.size() <= 1)
          {
            ContactEntry2 member = (ContactEntry2) members.elementAt(0);
            title = member.getDisplayName();
            address = member.jid;
          } else
          {
            title = AppState.getText((short) 200);
          }
          AppState.addHistory(2, new MainController(0, address, title, null, true), text);
          String[] recipients = new String[members.size()];

          for (int i = 0; i < recipients.length; i++)
          {
            ContactEntry2 member = (ContactEntry2) members.elementAt(i);

            // Members outside the roster use their jid plus any resource, while roster members use
            // the item's full jid.
            if (member.rosterItem == null)
            {
              String       resource = RosterItem.getResource(member.jid);
              StringBuffer buffer   = new StringBuffer().append(member.jid);
              String       suffix;

              if (resource != null)
              {
                suffix = new StringBuffer().append("/").append(resource).toString();
              } else
              {
                suffix = "";
              }
              recipients[i] = buffer.append(suffix).toString();
            } else
            {
              recipients[i] = member.rosterItem.getFullJid();
            }
          }
          MainController.sendToAll(recipients, text);
          this.controller.showDialog(3, null, AppState.getText((short) 425), this);
        } else if (this.stateCode == 3)
        {
          // stateCode 3: the text becomes the status text, keeping the current status, and is also
          // sent directly to the chosen contact.
          RosterItem item = HttpPage.selectedItem;
          this.controller.openChat(item);
          MainController.getChatManager();
          MainController.getChatManager();
          ChatManager.setStatusText(text, ChatManager.getStatus());
          MainController.sendDirect(item, text, 11, true);
        }
      } else
      {
        // stateCode 1: a direct message to the contact chosen in onTargetSelected, logged in
        // history first; a contact of type 5 with the notifiable-on capability gets a different
        // confirmation text.
        RosterItem item = HttpPage.selectedItem;
        this.stateCode = 1;
        AppState.resetIdleTimer();
        AppState.addHistory(2, new MainController(0, item.getJid(), item.getDisplayName(), null, true), text);
        MainController.sendMessage(item.getFullJid(), text);
        String notice;

        if (item.getType() == 5 && item.hasCapability("notifiable-on"))
        {
          notice = AppState.getText((short) 731);
        } else
        {
          notice = AppState.getText((short) 425);
        }
        this.controller.showDialog(3, null, notice, this);
      }
    }
    MainController.dismissInput();
  }

  /**
   * Runs on a fresh listener instance, so everything about the request comes from static fields,
   * and nothing happens if the callback was cleared. The status is read from the response's
   * pollWaitMillis field, and the stream and response are always closed in finally.
   */
  public void onHttpResponse(HttpPage request, BoshConnection response)
  {
    InputStream stream = null;

    try
    {
      if (HttpPage.callback == null)
      {
        return;
      }
      int status = response.pollWaitMillis;
      stream = response.responseStream;

      switch (HttpPage.requestType)
      {
        case 1:
          if (status == HttpConnection.HTTP_OK)
          {
            // The session id saved here is what register later sends.
            HttpPage.sessionId = response.getHeader("Session-Id");
            HttpPage.callback.onImage(Image.createImage(stream));
          } else
          {
            HttpPage.callback.onError(2);
          }
          break;

        case 2:
          if (status == HttpConnection.HTTP_OK)
          {
            StringBuffer buffer = new StringBuffer();
            byte[]       chunk  = new byte[255];
            int          read;

            while ((read = stream.read(chunk)) != -1)
            {
              buffer.append(new String(chunk, 0, read).trim());
            }
            String reply = buffer.toString();

            // A reply that starts with neither tag is ignored without calling the callback.
            if (!reply.startsWith("<result>"))
            {
              if (reply.startsWith("<error>"))
              {
                HttpPage.callback.onError(3);
              }
              break;
            }
            HttpPage.callback.onSuccess(5);
          } else
          {
            HttpPage.callback.onError(3);
          }
          break;

        case 3:
        {
          StringBuffer buffer = new StringBuffer();
          int          code   = 200;
          byte[]       chunk  = new byte[255];
          int          read;

          while ((read = stream.read(chunk)) != -1)
          {
            buffer.append(new String(chunk, 0, read).trim());
          }
          String reply = buffer.toString();

          // Codes are found by searching the reply text in the order 403, 409, 400, 500, 408, so a
          // reply containing both 403 and 409 counts as 403, and one containing none of them
          // counts as success.
          if (reply.indexOf(String.valueOf(403)) != -1)
          {
            code = 403;
          } else if (reply.indexOf(String.valueOf(409)) != -1)
          {
            code = 409;
          } else if (reply.indexOf(String.valueOf(400)) != -1)
          {
            code = 400;
          } else if (reply.indexOf(String.valueOf(500)) != -1)
          {
            code = 500;
          } else if (reply.indexOf(String.valueOf(408)) != -1)
          {
            code = 408;
          }

          switch (code)
          {
            case 200:
              Registration.registered = true;
              HttpPage.callback.onSuccess(6);
              break;

            case 400:
              HttpPage.callback.onError(10);
              break;

            case 403:
              HttpPage.callback.onError(8);
              break;

            case 408:
              HttpPage.callback.onError(9);
              break;

            case 409:
              HttpPage.callback.onError(7);
              break;

            case 500:
              HttpPage.callback.onError(1);
              break;

            default:
              HttpPage.callback.onError(1);
              break;
          }
          break;
        }

        case 6:
          if (status == HttpConnection.HTTP_OK)
          {
            InputStreamReader reader = null;

            try
            {
              reader = new InputStreamReader(stream, "UTF-8");
              // Parsed by a new parser whose handler is this instance, so startElement, characters
              // and endElement above build the list and hand it to the callback.
              new HttpPage(this).parseStream(reader);
            } catch (Exception e)
            {
              HttpPage.handleError(e, "NimbuzzHTTP.processLanguageListResponse()");
              throw e;
            } finally
            {
              try
              {
                if (reader != null)
                {
                  reader.close();
                }
              } catch (Exception e)
              {
              }
            }
          } else
          {
            HttpPage.callback.onError(11);
          }
          break;

        case 7:
          if (status == HttpConnection.HTTP_OK)
          {
            // Length (2 bytes), XOR checksum (1 byte), then the data.
            int    length   = stream.read() << 8 | stream.read() & 0xff;
            byte[] data     = new byte[length];
            byte[] checksum = new byte[1];
            stream.read(checksum);
            int offset = 0;

            do
            {
              stream.read(data, offset, 1);
            } while (++offset < length);
            int  received = data.length;
            byte sum      = 0;

            for (int i = 0; i < data.length; i++)
            {
              sum ^= data[i];
            }

            if (received == length && checksum[0] == sum)
            {
              if (HttpPage.callback != null)
              {
                HttpPage.callback.onData(data);
              }
              break;
            }
            MainController.getInstance().showError((short) 20, false);
          } else
          {
            MainController.getInstance().showError((short) 20, false);
          }
          break;

        case 9:
          if (status == HttpConnection.HTTP_OK)
          {
            InputStreamReader reader = null;

            try
            {
              // Reset before parsing, so a version from an earlier check is not reused.
              HttpPage.latestVersion = "";
              reader = new InputStreamReader(stream, "UTF-8");
              new HttpPage(new IdleWatchdog(this)).parseStream(reader);

              // An installed version equal to or newer than the latest means there is no update.
              if (HttpPage.compareVersions(Nimbuzz.getVersion(), HttpPage.latestVersion) >= 0)
              {
                MainController.getInstance().onNoUpdate();
              } else
              {
                MainController.getInstance().onUpdateAvailable(HttpPage.latestVersion, HttpPage.updateUrl);
              }
            } catch (Exception e)
            {
              HttpPage.handleError(e, "NimbuzzHTTP.processCheckForUpdateResponse()");
              throw e;
            } finally
            {
              try
              {
                if (reader != null)
                {
                  reader.close();
                }
              } catch (Exception e)
              {
              }
            }
          } else
          {
            HttpPage.callback.onError(14);
          }
          break;

        case 11:
          if (status == HttpConnection.HTTP_OK)
          {
            InputStreamReader reader = null;

            try
            {
              reader = new InputStreamReader(stream, "UTF-8");
              new HttpPage(new SplashInfo(HttpPage.callback)).parseStream(reader);
              HttpPage ad = SplashInfo.getAd();

              // A splash ad with a real image URL, not the placeholder, starts a type 13 download
              // of that image.
              if (ad != null && ad.contentType != null && !ad.contentType.equals("-img unavailable-"))
              {
                HttpPage.startRequest(ad.contentType, 13);
              }
            } catch (Exception e)
            {
              HttpPage.handleError(e, "NimbuzzHTTP.processSplashImageResponse()");
              throw e;
            } finally
            {
              try
              {
                if (reader != null)
                {
                  reader.close();
                }
              } catch (Exception e)
              {
              }
            }
          }
          break;

        case 12:
          if (status == HttpConnection.HTTP_OK)
          {
            InputStreamReader reader = null;

            try
            {
              reader = new InputStreamReader(stream, "UTF-8");
              new HttpPage(new SplashInfo(HttpPage.callback)).parseStream(reader);
              // The splash image request always follows the text, and on most errors too; a 404
              // ends the sequence without any report.
              HttpPage.requestSplashImage(MainController.getInstance());
            } catch (Exception e)
            {
              HttpPage.handleError(e, "NimbuzzHTTP.processSplashTextResponse()");
              throw e;
            } finally
            {
              try
              {
                if (reader != null)
                {
                  reader.close();
                }
              } catch (Exception e)
              {
              }
            }
          } else if (status != HttpConnection.HTTP_NOT_FOUND)
          {
            HttpPage.callback.onError(13);
            HttpPage.requestSplashImage(MainController.getInstance());
          }
          break;

        case 13:
          if (status == HttpConnection.HTTP_OK)
          {
            Image image;

            try
            {
              image = Image.createImage(stream);
            } catch (Exception e)
            {
              image = null;
            }

            if (image != null)
            {
              AppState.setSplashImage(image);

              // An image exactly iconSize pixels square is also kept as the splash icon.
              if (image.getWidth() == SplashInfo.iconSize && image.getHeight() == SplashInfo.iconSize)
              {
                AppState.splashIcon = image;
              }
            }
          }
          break;

        default:
          break;
      }
    } catch (Exception e)
    {
      // Exceptions rethrown by the cases above arrive here and also go through onException.
      HttpPage.handleError(e, "NimbuzzHTTP.httpResponseReceived()");
      this.onException(e);
    } finally
    {
      try
      {
        if (stream != null)
        {
          stream.close();
        }
      } catch (Exception e)
      {
      }
      response.closeStream();
    }
  }

  /**
   * Builds name=value pairs joined by '&', with the trailing '&' removed and both sides
   * URL-encoded. A null value becomes empty and inputs without a name are skipped; for example,
   * fields q and n give "q=a&n=b".
   */
  public void submitForm(InputItem submitted)
  {
    byte[]    body           = null;
    Vector    pairs          = new Vector();
    Hashtable requestHeaders = null;
    String    url            = this.formAction;

    for (int i = 0; i < this.items.size(); i++)
    {
      InputItem item = (InputItem) this.items.elementAt(i);
      String    name = item.getName();

      if (name != null)
      {
        byte type = item.type;

        // Unchecked options and buttons other than the submitted one are left out.
        if ((type != 2 && type != 3 && type != 4 || item.checked) && (type != 6 && type != 7 && type != 8 || submitted == item))
        {
          String value = item.getValue();

          if (value == null)
          {
            value = "";
          }
          pairs.addElement(new String[] { name, value });
        }
      }
    }
    StringBuffer query = new StringBuffer();

    for (int i = 0; i < pairs.size(); i++)
    {
      String[] pair = (String[]) pairs.elementAt(i);
      query.append(new StringBuffer().append(Tokenizer.urlEncode(pair[0])).append("=").append(Tokenizer.urlEncode(pair[1])).append("&").toString());
    }

    if (query.length() > 0)
    {
      query.deleteCharAt(query.length() - 1);
      String encoded = query.toString();

      // Methods other than POST append the query to the action, with '&' if the action already has
      // a '?', else '?'; POST sends it as the body with the form's content type. With no pairs,
      // the action is requested unchanged and without a body.
      if (!this.adText.equalsIgnoreCase("POST"))
      {
        if (this.formAction.indexOf("?") != -1)
        {
          url = new StringBuffer().append(this.formAction).append("&").append(encoded).toString();
        } else
        {
          url = new StringBuffer().append(this.formAction).append("?").append(encoded).toString();
        }
      } else
      {
        body           = encoded.getBytes();
        requestHeaders = new Hashtable();
        requestHeaders.put("content-type", this.contentType);
      }
    }
    this.store.sendRequest(url, this.adText, requestHeaders, body);
  }

  /**
   * Returns the download folder, which is worked out once and cached in contentType. The
   * candidates, in order, are the memory card, music, video and photo folders from system
   * properties, then the first file system root; a fixed folder name is appended, and the folder
   * is created if it is missing.
   */
  private synchronized String prepareSaveDir()
  {
    if (this.contentType != null)
    {
      return (this.contentType);
    }

    try
    {
      this.contentType = System.getProperty("fileconn.dir.memorycard");

      if (this.contentType == null)
      {
        this.contentType = System.getProperty("fileconn.dir.music");
      }

      if (this.contentType == null)
      {
        this.contentType = System.getProperty("fileconn.dir.videos");
      }

      if (this.contentType == null)
      {
        this.contentType = System.getProperty("fileconn.dir.photos");
      }

      if (this.contentType == null)
      {
        Enumeration roots = FileSystemRegistry.listRoots();

        if (roots != null && roots.hasMoreElements())
        {
          this.contentType = "file:///" + roots.nextElement();
        }
      }

      if (this.contentType != null)
      {
        this.contentType = new StringBuffer().append(this.contentType).append("ExampleGames/").toString();
        this.saveFile    = (FileConnection) Connector.open(this.contentType, HttpPage.connectMode);
        // Every file operation here is separated by a few 5 ms pauses.
        HttpPage.pauseBriefly();
        HttpPage.pauseBriefly();
        HttpPage.pauseBriefly();

        if (!this.saveFile.exists())
        {
          HttpPage.pauseBriefly();
          this.saveFile.mkdir();
          HttpPage.pauseBriefly();
          HttpPage.pauseBriefly();
        }
      }
    } catch (Throwable e)
    {
      HttpPage.handleError(e, "Downloader.prepareSaveDir()");
    } finally
    {
      // The folder connection is always closed, while the path is kept for building file URLs.
      if (this.saveFile != null)
      {
        try
        {
          this.saveFile.close();
          HttpPage.pauseBriefly();
          HttpPage.pauseBriefly();
          this.saveFile = null;
        } catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    return (this.contentType);
  }

  /**
   * Saves a download in the folder from prepareSaveDir and shows an alert for success or failure.
   */
  public DownloadResult handleResponse(Download download)
  {
    try
    {
      DownloadResult result      = new DownloadResult(download.getRequestId());
      String         disposition = download.getHeader("Content-Disposition");
      String         fileName;

      // Without Content-Disposition the name is the URL plus the current time. With it, the text
      // after the first '=' is used, so attachment; filename="a.txt" gives a.txt once the quotes
      // are removed.
      if (disposition == null)
      {
        fileName = new StringBuffer().append(download.getUrl()).append(" time: ").append(System.currentTimeMillis()).toString();
      } else
      {
        fileName = disposition.substring(disposition.indexOf("=") + 1, disposition.length());

        if (fileName.indexOf("\"") != -1)
        {
          fileName = fileName.substring(1, fileName.length() - 1);
        }
        // Directory parts are removed so the file stays in the download folder, and a name left
        // empty, "." or ".." becomes the current time.
        fileName = HttpPage.stripDirectories(fileName);

        if (fileName.length() == 0 || fileName.equals(".") || fileName.equals(".."))
        {
          fileName = String.valueOf(System.currentTimeMillis());
        }
      }
      boolean created;

      try
      {
        this.saveFile = (FileConnection) Connector.open(new StringBuffer().append(this.prepareSaveDir()).append(fileName).toString(), HttpPage.connectMode);
        HttpPage.pauseBriefly();
        HttpPage.pauseBriefly();

        if (!this.saveFile.exists())
        {
          HttpPage.pauseBriefly();
          this.saveFile.create();
          HttpPage.pauseBriefly();
          HttpPage.pauseBriefly();
        }
        created = true;
      } catch (IOException e)
      {
        created = false;
        HttpPage.handleError(e, new StringBuffer().append("Downloader.createFile() \n ").append(this.contentType).append("[").append(fileName)
            .append("]").toString());
      } catch (Throwable e)
      {
        HttpPage.handleError(e, new StringBuffer().append("Downloader.createFile() \n ").append(this.contentType).append("[").append(fileName)
            .append("]").toString());
        created = false;
      }

      if (created)
      {
        // Cancellation is checked once, before the body is opened.
        if (download.isCancelled())
        {
          result.setCancelled(true);
          return (result);
        }
        OutputStream out = null;

        try
        {
          download.open();
          String lengthHeader = download.getHeader("Content-Length");
          int    length;

          if (lengthHeader == null)
          {
            length = -1;
          } else
          {
            try
            {
              length = Integer.parseInt(lengthHeader.trim());
            } catch (NumberFormatException e)
            {
              HttpPage.handleError(e, "Downloader.handleResponse");
              length = -1;
            }
          }
          InputStream  in     = download.getInputStream();
          out = this.saveFile.openDataOutputStream();
          byte[]       buffer = new byte[2048];
          int          total  = 0;

          while (true)
          {
            int read = in.read(buffer);

            // Copies in 2048-byte chunks until end of stream, or until Content-Length bytes are
            // written when that header parsed; a missing or invalid length is -1 and means reading
            // to the end.
            if (read < 0 || length != -1 && total >= length)
            {
              break;
            }
            out.write(buffer, 0, read);
            total += read;
          }
          out.flush();
          out.close();
          this.saveFile.close();

          try
          {
            download.close();
          } catch (Throwable e)
          {
            HttpPage.handleError(e, "Downloader.handleResponse()");
          }
        } finally
        {
          try
          {
            if (out != null)
            {
              out.close();
            }
          } catch (Throwable e)
          {
          }

          try
          {
            this.saveFile.close();
            this.saveFile = null;
          } catch (Throwable e)
          {
          }
        }
        // The success alert shows the full path: the folder followed by the file name.
        MainController.getInstance().getCurrentScreen()
            .showAlert(AppState.getText((short) 786),
                new StringBuffer().append(AppState.getText((short) 788)).append("\n").append(this.contentType).append(fileName).toString());
        return (result);
      }
      MainController.getInstance().getCurrentScreen().showAlert(AppState.getText((short) 787), AppState.getText((short) 249));
      return (result);
    } catch (Throwable thrown)
    {
      throw HttpPage.sneakyThrow(thrown);
    }
  }

  /**
   * Returns the last path segment of a file name, dropping any directory parts.
   */
  private static String stripDirectories(String name)
  {
    // Keeps the text after the last '/' or '\', or after a later URL-escaped slash or backslash,
    // so "a/b%2Fc.txt" gives "c.txt".
    int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1;
    String lower = name.toLowerCase();
    int escaped = Math.max(lower.lastIndexOf("%2f"), lower.lastIndexOf("%5c"));

    if (escaped != -1 && escaped + 3 > cut)
    {
      cut = escaped + 3;
    }
    return (name.substring(cut));
  }

  /**
   * Rethrows a checked exception without declaring it.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast to the type parameter is unchecked, so the throwable passes through without a
    // declared checked exception, and the return type lets callers write throw sneakyThrow(e).
    throw (T) thrown;
  }
}
