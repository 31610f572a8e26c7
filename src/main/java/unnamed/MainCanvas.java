/*
 * Full-screen MIDP canvas whose size lives in static fields, pushed to Screen.setSize at
 * construction and on accepted size changes. Painting goes to the static MainController.paint
 * through one reused Graphics2 wrapper, and the first paint also times font drawing to set
 * EncodingUtil.slowBoldFont. Key events pass through an optional swap of two codes while
 * Graphics2.keyLayout is 1, then reach the controller's handlers. Each callback sends its
 * exceptions to HttpPage.handleError so they do not escape into the platform's event thread.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Full-screen canvas that forwards painting, resizing and key events to the controller

public class MainCanvas extends Canvas {

    /**
     * Device key codes for the four directional game actions, read once in the constructor.
     */
    public int upKeyCode;
    public int downKeyCode;
    public int leftKeyCode;
    public int rightKeyCode;

    public MainController controller = null;
    private Graphics2 painter = null;
    /**
     * Static so the getters work without an instance; the last constructor run or accepted size
     * change sets them.
     */
    private static int canvasHeight;
    public static int canvasWidth;
    private CaretMonitor caretMonitor = null;
    /**
     * Set after the font timing below so it runs once per canvas.
     */
    private boolean initialized;

    public static int getCanvasHeight()
    {
        return canvasHeight;
    }

    public static int getCanvasWidth()
    {
        return canvasWidth;
    }

    /**
     * Swaps swapKeyA and swapKeyB and passes every other code through. It is applied only while
     * Graphics2.keyLayout is 1.
     */
    private static int swapKey(int keyCode)
    {
        if(keyCode == MainController.swapKeyA)
            keyCode = MainController.swapKeyB;
        else
        if(keyCode == MainController.swapKeyB)
            keyCode = MainController.swapKeyA;
        return keyCode;
    }

    public MainCanvas(MainController mainController)
    {
        painter = null;
        caretMonitor = null;
        // These are the key codes the device maps to the MIDP game actions.
        upKeyCode = getKeyCode(UP);
        downKeyCode = getKeyCode(DOWN);
        leftKeyCode = getKeyCode(LEFT);
        rightKeyCode = getKeyCode(RIGHT);
        initialized = false;
        controller = mainController;
        
        // Full-screen mode comes first so getWidth and getHeight report the full-screen area.
        this.setFullScreenMode(true);

        canvasWidth = getWidth();
        canvasHeight = getHeight();
        Screen.setSize(canvasWidth, canvasHeight);
        caretMonitor = new CaretMonitor();
    }

    public void paint(Graphics g)
    {
        try
        {
            // The wrapper is created on the first paint and rebound each time, since a MIDP
            // Graphics is valid only during its paint call.
            if(painter == null)
                painter = new Graphics2(g);
            painter.setGraphics(g);
            // The controller field only gates painting; the drawing itself goes through the static
            // MainController.paint.
            if(controller != null)
                MainController.paint(painter);
            // One-time font timing. Drawing a space in the default font sets a budget of five
            // times that duration. If the same draw in the bold system font takes longer,
            // slowBoldFont is set. For example, 2 ms gives a 10 ms budget, and 11 ms sets it.
            if(!initialized)
            {
                Font font = Font.getDefaultFont();
                painter.setFont(font);
                long startTime = System.currentTimeMillis();
                painter.drawString(" ", 1, 1, 0);
                painter.setFont(Font.getDefaultFont());
                long budget = 5 * (System.currentTimeMillis() - startTime);
                painter.setFont(EncodingUtil.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.getDefaultFont().getSize()));
                startTime = System.currentTimeMillis();
                painter.drawString(" ", 1, 1, 0);
                if(System.currentTimeMillis() - startTime > budget)
                    EncodingUtil.slowBoldFont = true;
                initialized = true;
            }
        }
        catch(OutOfMemoryError e)
        {
            MainController.handleOutOfMemory();
        }
        catch(Throwable e)
        {
            HttpPage.handleError(e, "NimbuzzCanvas.paint()");
        }
    }

    protected void sizeChanged(int w, int h)
    {
        try
        {
            // A change that only lowers the height is ignored. For example, 240x320 to 240x280 is
            // skipped, while 240x320 to 320x240 or to 240x340 is applied.
            if(canvasWidth != w || h >= canvasHeight)
            {
                canvasWidth = w;
                canvasHeight = h;
                Screen.setSize(w, h);
                Screen s = MainController.getCurrentScreen();
                // The current screen is deactivated, and only a chat screen is resized, before all
                // screens refresh and the canvas repaints.
                if(s != null)
                    s.setActive(false);
                if(s != null && s instanceof ChatScreen)
                    MainController.getInstance().getCurrentScreen().setSize(w, h);
                MainController.getInstance();
                MainController.refreshAll();
                repaint();
            }
        }
        catch(Throwable e)
        {
            HttpPage.handleError(e, "NimbuzzCanvas.sizeChanged()");
        }
    }

    protected void keyRepeated(int keyCode)
    {
        // Repeated, pressed and released keys get the same swap, so the handlers all see one code.
        if(Graphics2.keyLayout == 1)
            keyCode = swapKey(keyCode);
        
        try
        {
            MainController.handleKeyRepeated(keyCode);
        }
        catch(Exception e)
        {
            HttpPage.handleError(e, "NimbuzzCanvas.keyRepeated()");
        }
    }

    protected void keyReleased(int keyCode)
    {
        if(Graphics2.keyLayout == 1)
            keyCode = swapKey(keyCode);
        try
        {
            // notifyKey comes before the handler on press and release; keyRepeated does not call
            // it.
            MainController.notifyKey(keyCode);
            MainController.handleKeyReleased(keyCode);
        }
        catch(Exception e)
        {
            HttpPage.handleError(e, "NimbuzzCanvas.keyReleased()");
        }
    }

    protected void keyPressed(int keyCode)
    {
        if(Graphics2.keyLayout == 1)
            keyCode = swapKey(keyCode);
        try
        {
            MainController.notifyKey(keyCode);
            MainController.handleKeyPressed(keyCode);
        }
        catch(Exception e)
        {
            HttpPage.handleError(e, "NimbuzzCanvas.keyPressed()");
        }
    }
}
