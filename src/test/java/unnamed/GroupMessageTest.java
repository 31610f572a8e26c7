/*
 * Drives alice's MIDlet against two Peers, bob and carol, through group messages, group chat rooms
 * and subscription requests. The tests run in name order and share one session and its state; for
 * instance the room opened in b is still open in d. Each step sends or awaits raw stanzas on a
 * Peer's side and checks alice's state through AppState and the roster panel, usually after
 * waiting with Emulator.waitFor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Message a contact or a group, create a group chat with invitations, and an
 * incoming subscription request answered from the roster's banner, accepted or declined. On the
 * group "Contacts" the recipients are picked from a check list; an invitation to a room is joined
 * from its row.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GroupMessageTest
{
    /**
     * Created after alice logs in and kept connected for all tests.
     */
    static Peer bob;
    static Peer carol;

    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.startLoggedIn("alice", "wonderland");
        bob = new Peer("bob", "builder");
        carol = new Peer("carol", "singer");
        final ContactEntry2 c = AppState.findContact("carol@example");
        Emulator.waitFor("carol online", new Emulator.Condition()
        {
            boolean holds()
            {
                // Both contacts must show presence 1 before any test starts, so both group members
                // count as online.
                return c != null && c.getPresence() == 1 && AppState.findContact("bob@example").getPresence() == 1;
            }
        });
    }

    /** As the group list's "message to group" and "chat with group" entries start them. */
    static void selectGroup(int state, String name)
    {
        // Sets the group as the pending target, resets the page, sets the static rosterState and
        // fires onTargetSelected; the tests pass 2 to message a group and 1 to chat with one.
        HttpPage page = MainController.getInstance().getPage();
        page.setPendingTarget(AppState.findGroup(name));
        page.reset();
        HttpPage.rosterState = state;
        page.onTargetSelected();
    }

    @Test
    public void a_messageToAContactAndToAGroup() throws Exception
    {
        RosterPanel panel = ChatScreen.getInstance().panel;
        for (int i = 0; i < 9 && panel.getSelectedItem() != AppState.findContact("bob@example"); i++)
            Emulator.key(Canvas.DOWN);
        // Menu entry 3 on bob's row messages him alone.
        FileTest.choose(3);
        Emulator.type("Just you");
        bob.await("<body>Just you</body>");
        Emulator.key(Canvas.FIRE);
        selectGroup(2, "Friends");
        Emulator.type("Hello friends");
        bob.await("<body>Hello friends</body>");
        carol.await("<body>Hello friends</body>");
        Emulator.key(Canvas.FIRE);
        // On Contacts, FIRE, DOWN and FIRE tick rows of the check list and the left soft key
        // confirms; both bob and carol must receive the message.
        selectGroup(2, "Contacts");
        Emulator.key(Canvas.FIRE);
        Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.FIRE);
        Emulator.key(Screen.LEFT_SOFT_KEY);
        Emulator.type("Hello all");
        bob.await("<body>Hello all</body>");
        carol.await("<body>Hello all</body>");
        Emulator.key(Canvas.FIRE);
    }

    @Test
    public void b_groupChatInvitesTheOnlineMembers() throws Exception
    {
        selectGroup(1, "Friends");
        // Opening the group chat invites each online member from alice's mobile resource.
        bob.await("<invite from='alice@example/mobile'");
        carol.await("<invite from='alice@example/mobile'");
        Object chat = ChatScreen.getInstance().getCurrent();
        assertTrue(chat instanceof Contact2);
        // bob joins the room under the nickname bob before alice writes to it.
        bob.send("<presence to='_groupchat_alice_0_@conference.example/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        bob.await("</presence>");
        Emulator.key(Canvas.FIRE);
        Emulator.type("Welcome");
        bob.await("<body>Welcome</body>");
        Emulator.waitFor("the room's echo", new Emulator.Condition()
        {
            boolean holds()
            {
                // One line in the room's history means alice's own message came back from the
                // room.
                return AppState.getHistory("_groupchat_alice_0_@conference.example").size() == 1;
            }
        });
        Emulator.key(Screen.RIGHT_SOFT_KEY);
        // A chat with Contacts goes through the check list: DOWN and FIRE tick a row, the left
        // soft key starts it, and carol gets a new invitation.
        selectGroup(1, "Contacts");
        Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.FIRE);
        Emulator.key(Screen.LEFT_SOFT_KEY);
        carol.await("<invite from='alice@example/mobile'");
        Emulator.key(Screen.RIGHT_SOFT_KEY);
    }

    @Test
    public void c_subscriptionRequestOpensFromTheBanner() throws Exception
    {
        carol.send("<presence to='alice@example' type='subscribe'/>");
        Emulator.waitFor("the pending request", new Emulator.Condition()
        {
            boolean holds()
            {
                // Exactly one pending item, for carol's subscribe.
                return AppState.getPendingItems().size() == 1;
            }
        });
        BoshConnection request = (BoshConnection) AppState.getPendingItems().elementAt(0);
        assertEquals("Carol", request.getDisplayJid());
        RosterPanel panel = ChatScreen.getInstance().panel;
        for (int i = 0; i < 9 && !(panel.getSelectedItem() instanceof UnreadBanner); i++)
            Emulator.key(Canvas.DOWN);
        // Three FIRE presses on the banner open the request and accept it; carol must then receive
        // subscribed and the pending list must be empty.
        Emulator.key(Canvas.FIRE);
        Emulator.key(Canvas.FIRE);
        Emulator.key(Canvas.FIRE);
        carol.await("type='subscribed'");
        assertEquals(0, AppState.getPendingItems().size());
    }

    /** DOWN until the roster's selected row is the entry, then FIRE. */
    static void fire(Object entry)
    {
        RosterPanel panel = ChatScreen.getInstance().panel;
        // At most 12 DOWN presses; if the entry is never selected, FIRE acts on whatever row is
        // selected then.
        for (int i = 0; i < 12 && panel.getSelectedItem() != entry; i++)
            Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.FIRE);
    }

    @Test
    public void d_anInvitationToARoomIsJoinedFromItsRow() throws Exception
    {
        Emulator.key(Screen.RIGHT_SOFT_KEY);
        // the room of the group chat open since b adds no row
        carol.send("<message to='_groupchat_alice_0_@conference.example'><x xmlns='http://jabber.org/protocol/muc#user'><invite to='alice@example'/></x></message>");
        carol.send("<presence to='party@conference.example/carol'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        // The same invitation twice; the wait and the final size check allow only one row for the
        // room.
        carol.send("<message to='party@conference.example'><x xmlns='http://jabber.org/protocol/muc#user'><invite to='alice@example'/></x></message>");
        carol.send("<message to='party@conference.example'><x xmlns='http://jabber.org/protocol/muc#user'><invite to='alice@example'/></x></message>");
        // The account's live Vector of rooms, read anew by the condition on each poll.
        final Vector rooms = AppState.getAccount().chats;
        Emulator.waitFor("the room's row", new Emulator.Condition()
        {
            boolean holds()
            {
                return rooms.size() == 1;
            }
        });
        fire(rooms.elementAt(0));
        // FIRE on the room's row joins it, so carol sees alice's presence under her nickname in
        // party.
        carol.await("from='party@conference.example/alice'");
        carol.send("<message to='party@conference.example' type='groupchat'><body>Hi alice</body></message>");
        Emulator.waitFor("carol's line", new Emulator.Condition()
        {
            boolean holds()
            {
                return AppState.getHistory("party@conference.example").contains("carol: Hi alice");
            }
        });
        Emulator.key(Canvas.FIRE);
        Emulator.type("Hi carol");
        carol.await("<body>Hi carol</body>");
        Emulator.key(Screen.RIGHT_SOFT_KEY);
        // Firing the row again opens the joined room's chat and adds no second row.
        fire(rooms.elementAt(0));
        assertEquals("party@conference.example", ((Contact2) ChatScreen.getInstance().getCurrent()).jid);
        assertEquals(1, rooms.size());
    }

    @Test
    public void e_aRepeatedRequestIsOneRowAndCancelDeclinesIt() throws Exception
    {
        Emulator.key(Screen.RIGHT_SOFT_KEY);
        // Two subscribe requests and a status in one send; waiting for the status, sent last,
        // ensures the requests before it were handled.
        carol.send("<presence to='alice@example' type='subscribe'/><presence to='alice@example' type='subscribe'/>"
            + "<presence><status>Asked twice</status></presence>");
        Emulator.waitFor("carol's status after her requests", new Emulator.Condition()
        {
            boolean holds()
            {
                return AppState.findContact("carol@example").statusMessage.equals("Asked twice");
            }
        });
        // The repeated request shares one pending row.
        assertEquals(1, AppState.getPendingItems().size());
        RosterPanel panel = ChatScreen.getInstance().panel;
        for (int i = 0; i < 9 && !(panel.getSelectedItem() instanceof UnreadBanner); i++)
            Emulator.key(Canvas.DOWN);
        // Two FIRE presses open the request, then the right soft key cancels it, which must send
        // unsubscribed and empty the pending list.
        Emulator.key(Canvas.FIRE);
        Emulator.key(Canvas.FIRE);
        Emulator.key(Screen.RIGHT_SOFT_KEY);
        carol.await("type='unsubscribed'");
        assertEquals(0, AppState.getPendingItems().size());
    }
}
