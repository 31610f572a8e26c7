/*
 * Plays one long scenario in three phases that share the running MIDlet, the stub server's
 * accounts.txt and the transport property, so they only work in this order. The helpers poll
 * AppState through Emulator.waitFor until a condition holds or the limit passes. The first two
 * phases run over TCP, and the property is cleared before the third login.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A stopped stand-in drops the link and the reconnection brings the session back once it
 * is restarted, with a contact's open chat kept as one; a login refused by both servers logs out;
 * then over BOSH, a stand-in that stays away ends, after ten rounds of the two servers 5 s apart,
 * in the connection error, whose OK leads to the login screen with the user filled in, and the
 * next login is over BOSH again.
 */
public class ReconnectTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        System.setProperty("transport", "tcp");
        Emulator.startStub();
        Emulator.startMidlet("relaxed");
    }

    static void loginAs(String password) throws Exception
    {
        Emulator.login("alice", password);
        // Every login here ends once state 5 is reached, within 15 s.
        waitForState(5, 15000);
    }

    static void waitForState(final int state, long millis) throws Exception
    {
        Emulator.waitFor("state " + state, new Emulator.Condition()
        {
            boolean holds()
            {
                return AppState.getState() == state;
            }
        }, millis);
    }

    @Test
    public void theLinkComesBackOrEndsInTheError() throws Throwable
    {
        // Delegates so that AppState and MainController are the classes the running MIDlet uses,
        // with its static fields.
        Emulator.inMidlet(ReconnectTest.class, "linkComesBackOrEndsInTheError");
    }

    /** Runs with the MIDlet's classes, as MicroEmulator's MIDlet class loader made them. */
    public static void linkComesBackOrEndsInTheError() throws Exception
    {
        loginAs("wonderland");
        new Peer("bob", "builder").send("<message to='alice@example'><body>before</body></message>");
        waitForLine("Bob: before");
        Emulator.stopStub();
        waitForState(3, 15000);
        assertTrue(MainController.offline);
        Emulator.restartStub();
        waitForState(5, 30000);
        assertTrue(!MainController.offline);
        Emulator.waitFor("the open chat's row", new Emulator.Condition()
        {
            boolean holds()
            {
                // Compared by identity: row 2 of the chat panel must be the very object at index 0
                // of the roster items.
                return ChatScreen.getInstance().panel.getItem(2) == ChatManager.getRosterItems().elementAt(0);
            }
        });
        Peer bob = new Peer("bob", "builder");
        // Waits for Alice's presence from her mobile resource, so Bob sends only once her new
        // session is live.
        bob.await("from='alice@example/mobile'");
        bob.send("<message to='alice@example'><body>after</body></message>");
        waitForLine("Bob: after");
        assertEquals(1, ChatManager.getRosterItems().size());

        Emulator.stopStub();
        Path accounts = new File(Emulator.data, "accounts.txt").toPath();
        // While the stub is down, wonderland becomes changed in accounts.txt, so the automatic
        // login after the restart is refused.
        Files.write(accounts, new String(Files.readAllBytes(accounts), "UTF-8").replace("wonderland", "changed").getBytes("UTF-8"));
        Emulator.restartStub();
        Emulator.waitFor("the forced logout", new Emulator.Condition()
        {
            boolean holds()
            {
                return AppState.getState() == 0 && !(MainController.getCurrentScreen() instanceof ChatScreen);
            }
        }, 30000);
        Emulator.key(Canvas.UP);
        System.clearProperty("transport");
        loginAs("changed");

        long stopped = System.currentTimeMillis();
        Emulator.stopStub();
        // A private static field, and null means no dialog is shown.
        final Field dialog = MainController.class.getDeclaredField("dialog");
        dialog.setAccessible(true);
        Emulator.waitFor("the connection error", new Emulator.Condition()
        {
            boolean holds() throws Exception
            {
                Screen box = (Screen) dialog.get(null);
                // The first element of the savedSettings of the dialog box's first entry holds the
                // error text.
                return box != null && ((BoshConnection) ((BoxItem) box.getItem(0)).entries.elementAt(0)).savedSettings[0]
                    .equals("Cannot connect to the server.");
            }
        }, 120000);
        // The error may not come early: it must come more than 60 s after the stop and, by the
        // wait above, within 120 s.
        assertTrue(System.currentTimeMillis() - stopped > 60000);
        Emulator.key(Screen.RIGHT_SOFT_KEY);
        Emulator.restartStub();
        Emulator.key(Screen.LEFT_SOFT_KEY);
        // The first menu entry logs in without typing, from the fields as the error's OK left
        // them.
        Emulator.key(Canvas.FIRE);
        waitForState(5, 15000);
        assertTrue(!MainController.getConnection(null).isTcp());
    }

    static void waitForLine(final String line) throws Exception
    {
        Emulator.waitFor(line, new Emulator.Condition()
        {
            boolean holds()
            {
                return AppState.getHistory("bob@example").contains(line);
            }
        });
    }
}
