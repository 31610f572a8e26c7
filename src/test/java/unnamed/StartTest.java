/*
 * Needs only the MIDlet: it checks the first screen's title text, its initial focus, one canvas
 * pixel and one key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The MIDlet starts, paints its first screen and takes keys.
 */
public class StartTest
{
    @Test
    public void startShowsTheLoginScreen() throws Exception
    {
        Emulator.startMidlet();
        Screen login = MainController.getCurrentScreen();
        assertEquals(AppState.getText((short) 3), login.title);
        assertTrue(login.getItem(0).focused);
        // the soft-key bar sits on the canvas's last row
        assertEquals(0x336699, Emulator.pixel(1, MainController.getCanvas().getHeight() - 1));
        // A single DOWN moves the focus from the first item to the second.
        Emulator.key(javax.microedition.lcdui.Canvas.DOWN);
        assertTrue(login.getItem(1).focused);
    }
}
