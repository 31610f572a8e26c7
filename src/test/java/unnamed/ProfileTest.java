/*
 * Logs alice in and connects bob as a Peer, then drives alice's profile and link view with keys
 * and checks what comes out. One test checks what bob receives as alice's presence. The other
 * checks what the stub stores in alice's settings file and which link request reaches it over
 * HTTP, using a relay that copies the request's bytes. The two tests share the logged-in session
 * and the peer, and each starts from the roster screen and ends back on it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The own presence and status message set on the own profile reach a contact logged in
 * elsewhere, with the notifiable feature. Link query, link request and result round-trip
 * with the stub and change the stored settings and the link view; a refused number fails.
 */
public class ProfileTest
{
    static Peer bob;

    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.startLoggedIn("alice", "wonderland");
        bob = new Peer("bob", "builder");
        // The setup waits until alice's presence from the mobile resource has reached bob, so the
        // tests start with both sessions online.
        bob.await("from='alice@example/mobile'");
    }

    static void waitForScreen(final Class<?> kind) throws Exception
    {
        Emulator.waitFor(kind.getSimpleName(), new Emulator.Condition()
        {
            boolean holds()
            {
                return kind.isInstance(MainController.getCurrentScreen());
            }
        });
    }

    /** Picks the menu entry of that index on the current screen. */
    static void menu(int index)
    {
        Emulator.key(Screen.LEFT_SOFT_KEY);
        for (int i = 0; i < index; i++)
            Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.FIRE);
    }

    /** From the roster: the "Me Area" row opens the profile, its last entry the link view. */
    static LinkScreen openLinkView() throws Exception
    {
        waitForScreen(ChatScreen.class);
        Emulator.key(Canvas.FIRE);
        waitForScreen(ProfileScreen.class);
        menu(5);
        waitForScreen(LinkScreen.class);
        return (LinkScreen) MainController.getCurrentScreen();
    }

    static String stored() throws Exception
    {
        File f = new File(Emulator.data, "settings/alice.txt");
        // A missing file reads as empty text, so waitForStored keeps polling until the stub writes
        // it.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    static void waitForStored(final String line) throws Exception
    {
        Emulator.waitFor(line, new Emulator.Condition()
        {
            boolean holds() throws Exception
            {
                // The newline makes the match end at the line's end. For example,
                // "link.account=+4915110000002" does not match a line that continues past it.
                return stored().contains(line + "\n");
            }
        });
    }

    @Test
    public void presenceAndStatusReachAContact() throws Exception
    {
        openLinkView();
        menu(1);
        // Entry 1 of the link view turns the notifiable setting on, and the stub stores that.
        waitForStored("notifiable=true");
        Emulator.key(Screen.RIGHT_SOFT_KEY);
        Emulator.key(Canvas.FIRE);
        Emulator.type("On\nmy way");
        Emulator.key(Canvas.FIRE);
        Emulator.type("In a meeting");
        menu(1);
        waitForScreen(ChatScreen.class);
        // The second await only sees text after the show element, so the status and the ver
        // attribute must come after it in the same presence.
        bob.await("<show>away</show>");
        String presence = bob.await("</presence>");
        assertTrue(presence, presence.contains("<status>In a meeting</status>"));
        assertTrue(presence, presence.contains("ver='notifiable-on'"));
    }

    @Test
    public void linkRoundTripsChangeSettingsAndView() throws Exception
    {
        final AppState settings = AppState.getSettings();
        openLinkView();
        linkNumber("+4915110000001");
        waitForStored("link.enabled=true");
        assertTrue(settings.linked);
        // the reply to the confirmation shows "Confirmed" in the open view
        Emulator.waitFor("Confirmed", new Emulator.Condition()
        {
            boolean holds()
            {
                return settings.enabled;
            }
        });
        Emulator.key(Screen.RIGHT_SOFT_KEY);
        Emulator.key(Screen.RIGHT_SOFT_KEY);
        // The link view is reopened, and its field is filled in later, so the test waits for the
        // number to appear.
        final LabeledTextField field = (LabeledTextField) openLinkView().getItem(0);
        Emulator.waitFor("the country", new Emulator.Condition()
        {
            boolean holds()
            {
                return "+4915110000001".equals(field.text);
            }
        });
        assertEquals("de", settings.countryCode);
        assertEquals("Germany", settings.countryName);
        assertTrue(settings.enabled);
        // The relay is set up before the second link, so the request it carries can be captured.
        StringBuffer sent = relay();
        linkNumber("+4915110000002");
        waitForStored("link.account=+4915110000002");
        // The captured traffic is cut from "<link " up to the first "/>", so the checks apply to
        // that one element.
        String request = sent.substring(sent.indexOf("<link "));
        request = request.substring(0, request.indexOf("/>"));
        assertTrue(request, request.contains("account='+4915110000002'") && request.contains("cc='de'"));
        waitForStored("link.enabled=true");
        assertTrue(stored().contains("link.cc=de\n"));
        assertEquals("+4915110000002", settings.linkedAccount);
        // "12ab" is refused. Once the failure notice shows, the stored linked account is still the
        // previous number.
        linkNumber("12ab");
        final java.lang.reflect.Field dialog = MainController.class.getDeclaredField("dialog");
        dialog.setAccessible(true);
        Emulator.waitFor("the failure notice", new Emulator.Condition()
        {
            boolean holds() throws Exception
            {
                return dialog.get(null) != null;
            }
        });
        assertEquals("+4915110000002", settings.linkedAccount);
        Emulator.key(Canvas.FIRE);
        Emulator.key(Screen.RIGHT_SOFT_KEY);
        Emulator.key(Screen.RIGHT_SOFT_KEY);
        waitForScreen(ChatScreen.class);
    }

    /** Puts a relay between the program and the stub; it keeps what the program sends. */
    static StringBuffer relay() throws Exception
    {
        StringBuffer sent = new StringBuffer();
        // Port 0 gets a free port, and that port is published as the http.proxyPort property.
        ServerSocket server = new ServerSocket(0);
        System.setProperty("http.proxyPort", "" + server.getLocalPort());
        new Thread(() -> {
            try
            {
                while (true)
                {
                    // Each accepted connection is paired with a new connection to the stub's HTTP
                    // port. Only the bytes going towards the stub are kept in the returned buffer.
                    Socket program = server.accept();
                    Socket stub = new Socket("127.0.0.1", Emulator.httpPort);
                    pipe(program, stub, sent);
                    pipe(stub, program, new StringBuffer());
                }
            }
            catch (Exception e)
            {
            }
        }).start();
        return sent;
    }

    static void pipe(Socket from, Socket to, StringBuffer copy)
    {
        new Thread(() -> {
            try
            {
                byte[] b = new byte[4096];
                for (int n; (n = from.getInputStream().read(b)) > 0;)
                {
                    copy.append(new String(b, 0, n, "UTF-8"));
                    to.getOutputStream().write(b, 0, n);
                }
                // Shutting down the output when the source ends lets the other side see the end of
                // the stream while its own direction stays open.
                to.shutdownOutput();
            }
            catch (Exception e)
            {
            }
        }).start();
    }

    /** Types the number into the link view's field and picks Link. */
    static void linkNumber(String number) throws Exception
    {
        // FIRE edits the focused field, and menu entry 0 sends the link request.
        Emulator.key(Canvas.FIRE);
        Emulator.type(number);
        menu(0);
    }
}
