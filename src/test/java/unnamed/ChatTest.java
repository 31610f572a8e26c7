/*
 * Drives one logged-in MIDlet session through the roster and chat screens, with a Peer playing the
 * contact bob on the other side of the stub server. The tests run in name order and share that
 * session, so later tests find the chat and roster state the earlier ones left. Each step sends or
 * awaits raw stanzas through a Peer, presses keys through Emulator, and polls the app's state with
 * Emulator.waitFor, since the MIDlet reacts on its own threads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nimbuzz.controller.datatypes.RosterItem;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The roster shows a contact logged in elsewhere, keys move to its row, fire opens
 * the chat; messages go both ways, with the typing events; an unread chat's mark blinks; each
 * presence shows on the contact's row and in the header's count at once.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest
{
    /**
     * Shared by all tests; created once, after the MIDlet is logged in as alice.
     */
    static Peer bob;

    @BeforeClass
    public static void start() throws Exception
    {
        // Returns only once alice's roster screen shows; everything below runs against this one
        // session.
        Emulator.startLoggedIn("alice", "wonderland");
        bob = new Peer("bob", "builder");
    }

    @Test
    public void a_chatWithAContactLoggedInElsewhere() throws Exception
    {
        final ContactEntry2 contact = AppState.findContact("bob@example");
        Emulator.waitFor("bob online", new Emulator.Condition()
        {
            boolean holds()
            {
                // Polled every 50 ms for up to 15 s by Emulator.waitFor until bob's presence value
                // equals 1.
                return contact.getPresence() == 1;
            }
        });
        // bob first sees a stanza from alice's mobile resource, so his message goes out only after
        // alice's session is talking to him.
        bob.await("from='alice@example/mobile'");
        bob.send("<message to='alice@example' type='chat'><body>Hello Alice</body></message>");
        Emulator.waitFor("the open chat row", new Emulator.Condition()
        {
            boolean holds()
            {
                return ChatManager.getRosterItems().size() == 1;
            }
        });
        Emulator.waitFor("the unread mark to blink", new Emulator.Condition()
        {
            // A field of the anonymous Condition, so it remembers across polls that the mark was
            // once seen shown.
            boolean shown;

            boolean holds()
            {
                shown |= RosterPanel.isMarkShown(contact.rosterItem);
                // Holds only after the mark was seen shown and later seen hidden, one full blink;
                // a mark that never shows or never hides times out.
                return shown && !RosterPanel.isMarkShown(contact.rosterItem);
            }
        });
        RosterPanel panel = ChatScreen.getInstance().panel;
        assertTrue(contact.rosterItem.hasUnreadMessages());
        // One DOWN must move the selection onto bob's chat row, as the assertion checks.
        Emulator.key(Canvas.DOWN);
        assertEquals(contact.rosterItem, panel.getSelectedItem());
        Emulator.key(Canvas.FIRE);
        assertEquals(contact.rosterItem, ChatScreen.getInstance().getCurrent());
        // The first line of bob's history holds his message prefixed with his display name.
        assertEquals("Bob: Hello Alice", AppState.getHistory("bob@example").elementAt(0));
        // FIRE on the open chat opens the editor that Emulator.type fills and confirms.
        Emulator.key(Canvas.FIRE);
        Emulator.type("Hi Bob");
        // the typing event and the message may come in either order
        if (bob.await("<body>Hi Bob</body>").indexOf("<paused") < 0)
            bob.await("<paused");
        // Replying in the chat leaves no unread messages on bob's row.
        assertTrue(!contact.rosterItem.hasUnreadMessages());
        Emulator.key(Screen.RIGHT_SOFT_KEY);
        assertEquals("", contact.rosterItem.getLayout().boshUrl);
    }

    @Test
    public void b_everyCharacterReferenceIsDecodedAndAmpLast() throws Exception
    {
        bob.send("<message to='alice@example' type='chat'><body>Caf&#233; &#233;t&#233; &amp;lt;b&amp;gt;</body></message>");
        Emulator.waitFor("the message", new Emulator.Condition()
        {
            boolean holds()
            {
                // The whole history line must match: the numeric references become é, and &amp;lt;
                // must come out as &lt;, which holds only if &amp; is decoded after the other
                // references.
                return AppState.getHistory("bob@example").contains("Bob: Caf\u00e9 \u00e9t\u00e9 &lt;b&gt;");
            }
        });
    }

    @Test
    public void c_presenceStatusAndFeaturesShowOnTheRowAndHeader() throws Exception
    {
        Peer carol = new Peer("carol", "singer");
        final ContactEntry2 contact = AppState.findContact("carol@example");
        RosterPanel panel = ChatScreen.getInstance().panel;
        // The header must read (2/3) before navigating, so carol's presence has reached the
        // roster.
        waitForHeader("(2/3)");
        // At most 9 DOWN presses; the loop stops as soon as carol's row is selected.
        for (int i = 0; i < 9 && panel.getSelectedItem() != contact; i++)
            Emulator.key(Canvas.DOWN);
        carol.send("<presence><show>away</show><status>Out for a long walk along the river until late tonight</status>"
            + "<c xmlns='urn:app:features' ver='notifiable-on'/></presence>");
        // scrollOffset is a private static field of RosterPanel, so it is read by reflection with
        // null as the target.
        final java.lang.reflect.Field offset = RosterPanel.class.getDeclaredField("scrollOffset");
        offset.setAccessible(true);
        Emulator.waitFor("the status, cut on the row and scrolling when selected", new Emulator.Condition()
        {
            boolean holds() throws Exception
            {
                // Holds once the row's text is cut with ... and the selected row has scrolled by a
                // positive offset.
                return contact.rosterItem.getLayout().sessionId.endsWith("...") && offset.getInt(null) > 0;
            }
        });
        // repaints while the restart after the tail waits start no more timers
        java.lang.reflect.Field delayed = RosterPanel.class.getDeclaredField("delayedScrollTimer");
        delayed.setAccessible(true);
        // Waits up to about 6 s (300 × 20 ms) for the delayed restart timer to be set; if it never
        // is, the loop just ends.
        for (int i = 0; i < 300 && delayed.get(null) == null; i++)
            Thread.sleep(20);
        int timers = timers();
        for (int i = 0; i < 3; i++, Thread.sleep(100))
            MainController.repaint();
        // Three repaints may add at most one Timer thread; a new timer per repaint would add
        // three.
        assertTrue(timers() < timers + 2);
        carol.send("<presence type='unavailable'/>");
        waitForHeader("(1/3)");
        // The features element sent with carol's earlier presence must leave her row notifiable
        // after she goes offline.
        assertTrue(contact.rosterItem.isNotifiable());
    }

    static int timers()
    {
        // Counts every live thread in the JVM whose name starts with Timer-, the default name of
        // java.util.Timer threads, so only differences between two counts are meaningful.
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet())
            n += t.getName().startsWith("Timer-") ? 1 : 0;
        return n;
    }

    static void waitForHeader(final String counts) throws Exception
    {
        Emulator.waitFor("the header " + counts, new Emulator.Condition()
        {
            boolean holds()
            {
                // Holds once the listed group's header text ends with the counts, e.g. (1/3) after
                // carol goes offline.
                return AppState.getListedGroup().displayInfo.contentType.endsWith(counts);
            }
        });
    }
}
