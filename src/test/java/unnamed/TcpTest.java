/*
 * Starts the stub and the MIDlet with transport=tcp set, logs Alice in and, with Bob connected
 * through a Peer, checks presence and a message each way.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With the setting transport=tcp the login, the roster, presence and messages go over the
 * socket, on the port of the settings (the stand-in's free port, not 5222).
 */
public class TcpTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        System.setProperty("transport", "tcp");
        Emulator.startStub();
        Emulator.startMidlet();
    }

    @Test
    public void theSessionRunsOverTheSocket() throws Exception
    {
        Emulator.login("alice", "wonderland");
        Emulator.waitFor("the roster", new Emulator.Condition()
        {
            boolean holds()
            {
                return MainController.getCurrentScreen() instanceof ChatScreen;
            }
        });
        assertTrue(HttpPage.getConnection(HttpPage.getConnectionHandler(MainController.getConnection(null))) != null);
        RosterPanel panel = ChatScreen.getInstance().panel;
        // Six rows with Bob at row 3, as SearchTest also expects before a search.
        assertEquals(6, panel.getItemCount());
        assertEquals("Bob", ((ContactEntry2) panel.getItem(3)).name);
        Peer bob = new Peer("bob", "builder");
        // Bob waits for Alice's presence from her mobile resource, so his message reaches a bound
        // session.
        bob.await("from='alice@example/mobile'");
        // Taken before the message so that the wait can read Bob's presence from the same entry.
        final ContactEntry2 contact = AppState.findContact("bob@example");
        bob.send("<message to='alice@example' type='chat'><body>Hello Alice</body></message>");
        Emulator.waitFor("bob online and his message", new Emulator.Condition()
        {
            boolean holds()
            {
                return contact.getPresence() == 1 && AppState.getHistory("bob@example").contains("Bob: Hello Alice");
            }
        });
        MainController.sendMessage("bob@example", "Hi Bob");
        // The outgoing text must reach Bob's connection as a body element.
        bob.await("<body>Hi Bob</body>");
    }
}
