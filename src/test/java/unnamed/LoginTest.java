/*
 * Runs the real MIDlet against the stub server, first with a wrong password and then with the
 * right one, and inspects the roster panel, the avatar cache and the chat state. Conditions are
 * polled through Emulator.waitFor because login, roster and avatar loading finish asynchronously.
 * The single test continues through a logout and a second login to check what the new session
 * keeps and what it clears.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Logging in over BOSH with the login screen, and the roster list it shows with the own
 * avatar.
 */
public class LoginTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.startStub();
        Emulator.startMidlet();
    }

    @Test
    public void wrongPasswordIsRefusedThenTheRosterShows() throws Exception
    {
        final Screen login = MainController.getCurrentScreen();
        new File(Emulator.data, "avatars").mkdirs();
        // The stub serves files from its data directory, so writing a 64x64 PNG under avatars/bob
        // before logging in gives the roster an avatar to fetch for bob.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", new File(Emulator.data, "avatars/bob"));
        Emulator.login("alice", "wrong");
        Emulator.waitFor("the refusal", new Emulator.Condition()
        {
            boolean holds()
            {
                // A refusal shows as state 0 with the login screen still current, which is the
                // same screen object captured before the attempt.
                return AppState.getState() == 0 && MainController.getCurrentScreen() == login;
            }
        });
        Emulator.key(Screen.RIGHT_SOFT_KEY);
        Emulator.key(javax.microedition.lcdui.Canvas.UP);
        Emulator.login("alice", "wonderland");
        Emulator.waitFor("the roster", new Emulator.Condition()
        {
            boolean holds()
            {
                return MainController.getCurrentScreen() instanceof ChatScreen;
            }
        });
        RosterPanel panel = ChatScreen.getInstance().panel;
        // The panel rows are the Me Area, item 1, the group header at 2 and three contacts at 3 to
        // 5, which makes six items.
        assertEquals("Me Area", panel.getItem(0));
        assertEquals(6, panel.getItemCount());
        assertEquals(AppState.getListedGroup(), panel.getItem(2));
        assertEquals("Bob", ((ContactEntry2) panel.getItem(3)).name);
        assertEquals("Dave", ((ContactEntry2) panel.getItem(5)).name);
        Emulator.key(javax.microedition.lcdui.Canvas.DOWN);
        Emulator.key(javax.microedition.lcdui.Canvas.DOWN);
        // Two DOWN presses put the selection on the first contact row.
        assertEquals(panel.getItem(3), panel.getSelectedItem());
        Emulator.waitFor("bob's avatar", new Emulator.Condition()
        {
            boolean holds()
            {
                return MainController.getAvatarCache().getAvatar("bob@example") != null;
            }
        });
        // FIRE on the selected contact makes it the current item, and that item's jid shows it is
        // bob.
        Emulator.key(javax.microedition.lcdui.Canvas.FIRE);
        assertEquals("bob@example", ((com.nimbuzz.controller.datatypes.RosterItem) ChatScreen.getInstance().getCurrent()).getJid());
        // logged out as by the session's timeout, another user gets the roster under his name
        AppState.logout();
        Emulator.key(javax.microedition.lcdui.Canvas.UP);
        Emulator.login("bob", "builder");
        Emulator.waitForRoster();
        // The roster view's title follows the logged-in user. The previous chat target and the
        // chat manager's roster items are cleared for the new session.
        assertEquals("bob", ChatScreen.getInstance().title);
        assertEquals(null, ChatScreen.getInstance().getCurrent());
        assertEquals(0, ChatManager.getRosterItems().size());
        // bob's own stored picture in the Me Area, as alice's session had it for him
        Emulator.waitFor("bob's own avatar", new Emulator.Condition()
        {
            boolean holds()
            {
                Image avatar = AppState.getSelfInfo().avatar;
                // The self avatar must be neither missing nor the default image, and it must be
                // the very object cached for bob in the earlier session.
                return avatar != null && avatar != AppState.defaultAvatarImage && avatar == MainController.getAvatarCache().getAvatar("bob@example");
            }
        });
    }
}
