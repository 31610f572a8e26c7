/*
 * Tests file sending, avatars and downloads with MicroEmulator's file system, which lives under
 * user.home; start points user.home at a fresh folder before the MIDlet starts, so its root c/
 * holds only the generated photo.png. Files sent from the app land in the stub server's data
 * folder and are compared byte for byte with the picture; avatars are checked through screen
 * pixels read with Emulator.pixel. All tests share the one logged-in session, so each ends back on
 * the roster.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With MicroEmulator's file root (one root, c/) in a fresh home folder: a picture
 * picked there goes to a contact, stopped by Back; the next transaction makes it the own
 * avatar, then it goes to the contact whole, and the own avatar stays after another user's
 * session; a download is saved there. A contact's stored avatar shows on the contact's
 * selected row; one with none is asked for once.
 */
public class FileTest
{
    /**
     * The file root c/ in the fresh home; the download test reads the saved file from here.
     */
    static File root;
    /**
     * Exact bytes of photo.png, the expected content of both uploads.
     */
    static byte[] photo;
    static BufferedImage bobs;

    @BeforeClass
    public static void start() throws Exception
    {
        File home = Files.createTempDirectory("home").toFile();
        root = new File(home, ".microemulator/filesystem/c");
        root.mkdirs();
        // a picture of noise, 512 x 512: about 96 chunks of 8192 bytes
        BufferedImage picture = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
        // A seeded Random makes both noise pictures the same on every run.
        Random random = new Random(7);
        for (int i = 0; i < 512 * 512; i++)
            picture.setRGB(i % 512, i / 512, random.nextInt());
        ImageIO.write(picture, "png", new File(root, "photo.png"));
        photo = Files.readAllBytes(new File(root, "photo.png").toPath());
        // Set before startLoggedIn so MicroEmulator's file system resolves to the new folder.
        System.setProperty("user.home", home.getPath());
        Emulator.startLoggedIn("alice", "wonderland");
        // bob's avatar, as Change avatar stores it: other noise, 64 x 64
        new File(Emulator.data, "avatars").mkdirs();
        picture = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64 * 64; i++)
            picture.setRGB(i % 64, i / 64, random.nextInt());
        ImageIO.write(picture, "png", new File(Emulator.data, "avatars/bob"));
        // Kept to pick the expected pixel colors of bob's row.
        bobs = picture;
    }

    /** Opens the roster's menu and chooses the entry. */
    static void choose(int entry) throws Exception
    {
        // The left soft key opens the menu; entry counts DOWN presses from its first item, 0 being
        // the first.
        Emulator.key(Screen.LEFT_SOFT_KEY);
        for (int i = 0; i < entry; i++)
            Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.FIRE);
    }

    static void waitForFile(final File file, final int length) throws Exception
    {
        Emulator.waitFor(file.getPath(), new Emulator.Condition()
        {
            boolean holds()
            {
                // A missing file has length 0, so the wait also covers the file not existing yet.
                return file.length() == length;
            }
        });
    }

    static int progress(ScrollBar bar) throws Exception
    {
        Field f = ScrollBar.class.getDeclaredField("progress");
        f.setAccessible(true);
        return f.getInt(bar);
    }

    /** Picks the first file of the menu entry; returns the new progress bar once a chunk is sent. */
    static ScrollBar send(int entry) throws Exception
    {
        // Remembers the current bar so the wait below holds only for the new bar of this transfer.
        final ScrollBar before = MainController.progressBar;
        choose(entry);
        Emulator.key(Canvas.FIRE);
        Emulator.waitFor("the first chunk", new Emulator.Condition()
        {
            boolean holds() throws Exception
            {
                // Requires progress above 0, so at least one chunk is out before the caller acts,
                // e.g. presses the right soft key.
                return MainController.progressBar != before && progress(MainController.progressBar) > 0;
            }
        });
        return MainController.progressBar;
    }

    @Test
    public void aBackStopsAFileAndTheNextTransactionsAreSentWhole() throws Exception
    {
        RosterPanel panel = ChatScreen.getInstance().panel;
        // Moves down at most 9 rows to the first contact row, which must be bob's.
        for (int i = 0; i < 9 && !(panel.getSelectedItem() instanceof ContactEntry2); i++)
            Emulator.key(Canvas.DOWN);
        assertEquals("bob@example", ((ContactEntry2) panel.getSelectedItem()).jid);
        // Entry 0 sends to the contact; the right soft key right after the first chunk stops that
        // transfer.
        send(0);
        Emulator.key(Screen.RIGHT_SOFT_KEY);
        // Entry 1 starts the next transaction, which must arrive whole in avatars/alice while the
        // stopped file to bob stays absent.
        ScrollBar bar = send(1);
        File sent = new File(Emulator.data, "files/bob/photo.png");
        waitForFile(new File(Emulator.data, "avatars/alice"), photo.length);
        assertArrayEquals(photo, Files.readAllBytes(new File(Emulator.data, "avatars/alice").toPath()));
        assertFalse(sent.exists());
        // A finished bar has progress equal to its track length.
        assertEquals(bar.getTrackLength(), progress(bar));
        // the Me Area shows the picture at the default avatar's size (32 of 512)
        Emulator.key(Screen.RIGHT_SOFT_KEY);
        // Pixel (160, 320) of the 512 px picture, which lands at (10, 20) once scaled down by 16
        // to 32 px.
        final int rgb = ImageIO.read(new File(root, "photo.png")).getRGB(10 * 16, 20 * 16) & 0xffffff;
        // The screen row where the Me Area's picture starts; the condition reads (14, top + 20), 4
        // px in from the left.
        final int top = panel.top + panel.scrollY + panel.gap + 4;
        Emulator.Condition own = new Emulator.Condition()
        {
            boolean holds()
            {
                return Emulator.pixel(4 + 10, top + 20) == rgb;
            }
        };
        Emulator.waitFor("the own picture", own);
        // Entry 0 again, now sent whole into bob's files folder.
        bar = send(0);
        waitForFile(sent, photo.length);
        assertArrayEquals(photo, Files.readAllBytes(sent.toPath()));
        assertEquals(bar.getTrackLength(), progress(bar));
        Emulator.key(Screen.RIGHT_SOFT_KEY);
        // after another user's session in the same run, the Me Area shows the picture just set
        for (int i = 0; i < 2; i++)
        {
            // Each pass logs out and logs in again from the login screen, first as bob, then as
            // alice, all in this JVM.
            AppState.logout();
            Emulator.key(Canvas.UP);
            Emulator.login(i == 0 ? "bob" : "alice", i == 0 ? "builder" : "wonderland");
            Emulator.waitForRoster();
        }
        // The same pixel check as before, now after bob's session.
        Emulator.waitFor("the own picture after bob's session", own);
    }

    @Test
    public void aContactsAvatarShowsOnItsRowAndNoneIsAskedForOnce() throws Exception
    {
        // The text collected by ProfileTest.relay, searched below for the avatar request path.
        StringBuffer sent = ProfileTest.relay();
        RosterPanel panel = ChatScreen.getInstance().panel;
        for (int i = 0; i < 9 && !(panel.getSelectedItem() instanceof ContactEntry2); i++)
            Emulator.key(Canvas.DOWN);
        // bob's picture at the default avatar's size (32 of 64) at the left of his selected row
        final int a = bobs.getRGB(10 * 2, 20 * 2) & 0xffffff, b = bobs.getRGB(25 * 2, 5 * 2) & 0xffffff;
        Emulator.waitFor("bob's picture", new Emulator.Condition()
        {
            boolean holds()
            {
                // Every row offset y is tried because the row's position isn't fixed; both pixels
                // must match at the same y, 4 px from the left edge.
                for (int y = 0; y + 32 < Screen.getHeight(); y++)
                    if (Emulator.pixel(4 + 10, y + 20) == a && Emulator.pixel(4 + 25, y + 5) == b)
                        return true;
                return false;
            }
        });
        Emulator.key(Canvas.DOWN);
        String user = ((ContactEntry2) panel.getSelectedItem()).jid;
        // The request path with a trailing space, e.g. "/avatars/carol " for carol@example, so a
        // longer name with the same prefix does not match.
        final String asked = "/avatars/" + user.substring(0, user.indexOf('@')) + " ";
        Emulator.waitFor(asked, new Emulator.Condition()
        {
            boolean holds()
            {
                // Holds once the cache holds the default image for that user.
                return MainController.getAvatarCache().getAvatar(user) == AppState.defaultAvatarImage;
            }
        });
        // Twenty repaints over about 1 s give the row chances to ask again; the assertion then
        // requires the path to occur exactly once.
        for (int i = 0; i < 20; i++)
        {
            MainController.repaint();
            Thread.sleep(50);
        }
        assertTrue(sent.indexOf(asked) >= 0 && sent.indexOf(asked) == sent.lastIndexOf(asked));
        Emulator.key(Canvas.UP);
    }

    @Test
    public void aDownloadIsSavedUnderTheFileRoot() throws Exception
    {
        // Entry 2 asks for a URL to download.
        choose(2);
        Emulator.type("http://services.example/files/notes.txt");
        final Field dialog = MainController.class.getDeclaredField("dialog");
        dialog.setAccessible(true);
        Emulator.waitFor("the alert", new Emulator.Condition()
        {
            boolean holds() throws Exception
            {
                // Holds once MainController's private static dialog field is set.
                return dialog.get(null) != null;
            }
        });
        Vector lines = ((BoxItem) ((Screen) dialog.get(null)).getItem(0)).entries;
        String[] text = ((BoshConnection) lines.elementAt(0)).savedSettings;
        assertEquals("file:///c/ExampleGames/notes.txt", text[text.length - 1]);
        // The saved file must equal the sample under stubs/data-sample/downloads byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data-sample/downloads/notes.txt").toPath()),
            Files.readAllBytes(new File(root, "ExampleGames/notes.txt").toPath()));
        Emulator.key(Canvas.FIRE);
    }
}
