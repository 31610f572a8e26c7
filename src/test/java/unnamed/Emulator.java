/*
 * Runs the stub server as a child process on free ports and points this JVM's HTTP(S) proxy, trust
 * store and tcphost/tcpport properties at it, then boots the MIDlet headless in MicroEmulator on a
 * background thread. Tests drive the app with key and type, which act directly on the canvas and
 * the current TextInputScreen, and poll for results with waitFor. The static fields hold the
 * shared ports, data folder and process; startStub must run before startMidlet so the properties
 * are set when the MIDlet connects. inMidlet copies these fields into the MIDlet class loader's
 * copy of this class and back.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Test helper: the stand-in service in its own process, and the MIDlet in MicroEmulator
 * (headless) in this JVM, reaching the stand-in through the JVM's proxy settings.
 */
class Emulator
{
    /**
     * Chosen once by startStub and reused by restartStub, so a restarted server listens where the
     * MIDlet already connects.
     */
    static int httpPort;
    static int tcpPort;
    /**
     * Created as a temp file and deleted at once, so the stub server is handed a unique path that
     * does not exist yet.
     */
    static File data;
    static Process stub;

    static int freePort() throws Exception
    {
        // Binding port 0 lets the OS pick a free port; closing the socket releases it for the stub
        // server to bind.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /**
     * Starts the stand-in with a fresh copy of its sample data.
     */
    static void startStub() throws Exception
    {
        httpPort = freePort();
        tcpPort = freePort();
        data = File.createTempFile("stubdata", "");
        data.delete();
        restartStub();
        // Destroys the current process at JVM exit; the static field is read then, so a restarted
        // process is the one destroyed.
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            public void run()
            {
                stub.destroy();
            }
        });
        // All HTTP and HTTPS connections of this JVM go through the stub's HTTP port, and its
        // certificate is accepted through the trust store in stubs/stub.p12.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + httpPort);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + httpPort);
        System.setProperty("javax.net.ssl.trustStore", "stubs/stub.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "stubpass");
        System.setProperty("tcphost", "127.0.0.1");
        System.setProperty("tcpport", "" + tcpPort);
    }

    /** Starts the stand-in again on the same ports and data folder. */
    static void restartStub() throws Exception
    {
        // Merging stderr into stdout lets a single reader wait for the ready line.
        stub = new ProcessBuilder("java", "-cp", "stubs/target/stub.jar", "stub.Server",
            "--http", "" + httpPort, "--tcp", "" + tcpPort, "--data", data.getPath())
            .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        String line;
        // Blocks until a line starts with stub: http, or until the output ends if the process
        // exits first, in which case this returns without an error.
        while ((line = out.readLine()) != null && !line.startsWith("stub: http"))
            ;
    }

    static void stopStub() throws Exception
    {
        stub.destroy();
        // Waiting for the process to end frees its ports before restartStub binds them again.
        stub.waitFor();
    }

    static void startMidlet() throws Exception
    {
        startMidlet("system");
    }

    /**
     * Starts the MIDlet with MicroEmulator's class loader option: "system" loads it with the test's
     * classes, "relaxed" with MicroEmulator's own MIDlet class loader as users run it; the test then
     * runs its steps there through inMidlet.
     */
    static void startMidlet(final String classLoader) throws Exception
    {
        // Headless.main runs on its own thread so this thread can go on to poll for the first
        // screen.
        new Thread()
        {
            public void run()
            {
                // rms defaults to memory; ExitTest's child JVMs pass -Drms=file so the stores
                // outlive each run.
                Headless.main(new String[] {"--rms", System.getProperty("rms", "memory"), "--appclassloader", classLoader,
                    "--impl", "org.microemu.cldc.file.FileSystem", "com.nimbuzz.Nimbuzz"});
            }
        }.start();
        waitFor("the first screen", new Condition()
        {
            boolean holds() throws Exception
            {
                // Ready when a MIDlet is current, its MainController has a current screen, and
                // pixel (1,1) is 0x336699; MainController is reached through midletClass and
                // reflection because with relaxed it lives in a different class loader from this
                // test's.
                return MIDletBridge.getCurrentMIDlet() != null
                    && midletClass(MainController.class).getMethod("getCurrentScreen").invoke(null) != null
                    && pixel(1, 1) == 0x336699;
            }
        });
    }

    /** The class as the running MIDlet has it. */
    static Class midletClass(Class c) throws Exception
    {
        // Loads and initializes the class by name in the running MIDlet's class loader.
        return Class.forName(c.getName(), true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    /** Runs the test's static method with the MIDlet's classes, sharing the stand-in with them. */
    static void inMidlet(Class test, String method) throws Throwable
    {
        // Copies every static field of this class by name into the MIDlet loader's Emulator before
        // the call and back after it, so both sides see the same ports, data folder and process
        // even if the method restarts the stub.
        Field[] fields = Emulator.class.getDeclaredFields();
        Field[] theirs = new Field[fields.length];
        for (int i = 0; i < fields.length; i++)
        {
            theirs[i] = midletClass(Emulator.class).getDeclaredField(fields[i].getName());
            theirs[i].setAccessible(true);
            theirs[i].set(null, fields[i].get(null));
        }
        try
        {
            midletClass(test).getMethod(method).invoke(null);
        }
        catch (InvocationTargetException e)
        {
            // Rethrows the test method's own failure, such as an AssertionError, instead of the
            // reflection wrapper.
            throw e.getCause();
        }
        finally
        {
            for (int i = 0; i < fields.length; i++)
                fields[i].set(null, theirs[i].get(null));
        }
    }

    static abstract class Condition
    {
        abstract boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition c) throws Exception
    {
        waitFor(what, c, 15000);
    }

    static void waitFor(String what, Condition c, long millis) throws Exception
    {
        // The condition is checked before any sleep, so one already true returns at once, and the
        // deadline is checked only after a failed poll; by default 15000 ms with a poll every 50
        // ms.
        long end = System.currentTimeMillis() + millis;
        while (!c.holds())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    static int pixel(int x, int y)
    {
        Image image = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off the alpha byte so callers compare plain 0xRRGGBB values.
        return rgb[0] & 0xffffff;
    }

    /** Presses and releases a key of the game action, or a raw key code when negative. */
    static void key(int gameAction)
    {
        MainCanvas canvas = MainController.getCanvas();
        int code = gameAction < 0 ? gameAction : canvas.getKeyCode(gameAction);
        // Press and release go straight to the canvas methods on the calling thread.
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    /** Types the text into the editor the field opened and confirms it. */
    static void type(String text) throws Exception
    {
        waitFor("the editor", new Condition()
        {
            boolean holds()
            {
                return MainController.getDisplay().getCurrent() instanceof TextInputScreen;
            }
        });
        TextInputScreen editor = (TextInputScreen) MainController.getDisplay().getCurrent();
        editor.setString(text);
        // The editor's OK command is a private field; passing it to commandAction confirms the
        // text as the user's OK would.
        java.lang.reflect.Field ok = TextInputScreen.class.getDeclaredField("ok");
        ok.setAccessible(true);
        editor.commandAction((javax.microedition.lcdui.Command) ok.get(editor), editor);
        // Returns only once the main canvas is current again, so the next key reaches it.
        waitFor("the canvas", new Condition()
        {
            boolean holds()
            {
                return MainController.getDisplay().getCurrent() == MainController.getCanvas();
            }
        });
    }

    /**
     * Starts the stand-in and the MIDlet and logs in; returns once the roster shows.
     */
    static void startLoggedIn(String user, String password) throws Exception
    {
        startStub();
        startMidlet();
        login(user, password);
        waitForRoster();
    }

    static void waitForRoster() throws Exception
    {
        waitFor("the roster", new Condition()
        {
            boolean holds()
            {
                return MainController.getCurrentScreen() instanceof ChatScreen;
            }
        });
    }

    /** Logs in on the login screen as a user would: both fields, then the menu's first entry. */
    static void login(String user, String password) throws Exception
    {
        // FIRE opens the first field's editor; DOWN then FIRE opens the second's; the left soft
        // key opens the menu, and FIRE chooses its first entry.
        key(Canvas.FIRE);
        type(user);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        type(password);
        key(Screen.LEFT_SOFT_KEY);
        key(Canvas.FIRE);
    }
}
