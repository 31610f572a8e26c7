package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * J1: the MIDlet starts in MicroEmulator and paints the login screen.
 */
public class StartTest
{
    static void startOnce()
    {
        if (MainController.getCanvas() != null)
            return;
        new Thread()
        {
            public void run()
            {
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "com.nimbuzz.Nimbuzz"});
            }
        }.start();
    }

    static int pixel(int x, int y)
    {
        Image image = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void startPaintsTheLoginScreen() throws Exception
    {
        startOnce();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end
            && (MainController.getCurrentScreen() == null || pixel(1, 1) != 0x336699))
            Thread.sleep(100);
        Screen screen = MainController.getCurrentScreen();
        assertEquals(AppState.getText((short) 3), screen.title);
        assertEquals(2, screen.getItemCount());
        assertTrue(screen.getItem(1) instanceof LabeledTextField);
        assertEquals(0x336699, pixel(1, 1));
    }
}
