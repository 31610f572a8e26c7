package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J11 and J12, with MicroEmulator's file root (one root, c/) in a fresh home folder: a file
 * picked there goes to a contact and then, queued behind it, becomes the own avatar; a
 * download is saved there.
 */
public class FileTest
{
    static File root;
    static byte[] photo = new byte[16384];

    @BeforeClass
    public static void start() throws Exception
    {
        File home = Files.createTempDirectory("home").toFile();
        root = new File(home, ".microemulator/filesystem/c");
        root.mkdirs();
        new Random(7).nextBytes(photo);
        FileOutputStream out = new FileOutputStream(new File(root, "photo.bin"));
        out.write(photo);
        out.close();
        System.setProperty("user.home", home.getPath());
        Emulator.startLoggedIn("alice", "wonderland");
    }

    /** Opens the roster's menu and chooses the entry. */
    static void choose(int entry) throws Exception
    {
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

    @Test
    public void aFileThenTheAvatarAreSentInTwoChunksEach() throws Exception
    {
        RosterPanel panel = ChatScreen.getInstance().panel;
        for (int i = 0; i < 9 && !(panel.getSelectedItem() instanceof ContactEntry2); i++)
            Emulator.key(Canvas.DOWN);
        assertEquals("bob@example", ((ContactEntry2) panel.getSelectedItem()).jid);
        choose(0);
        Emulator.key(Canvas.FIRE);
        Emulator.waitFor("the progress", new Emulator.Condition()
        {
            boolean holds()
            {
                return MainController.getCurrentScreen() != ChatScreen.getInstance();
            }
        });
        ScrollBar first = MainController.progressBar;
        Emulator.key(Screen.RIGHT_SOFT_KEY);
        choose(1);
        Emulator.key(Canvas.FIRE);
        waitForFile(new File(Emulator.data, "files/bob/photo.bin"), photo.length);
        waitForFile(new File(Emulator.data, "avatars/alice"), photo.length);
        assertArrayEquals(photo, Files.readAllBytes(new File(Emulator.data, "files/bob/photo.bin").toPath()));
        assertArrayEquals(photo, Files.readAllBytes(new File(Emulator.data, "avatars/alice").toPath()));
        assertTrue(first != MainController.progressBar);
        assertEquals(first.getTrackHeight(), progress(first));
        assertEquals(first.getTrackHeight(), progress(MainController.progressBar));
        Emulator.key(Screen.RIGHT_SOFT_KEY);
    }

    @Test
    public void aDownloadIsSavedUnderTheFileRoot() throws Exception
    {
        choose(2);
        Emulator.type("http://services.example/files/notes.txt");
        final Field dialog = MainController.class.getDeclaredField("dialog");
        dialog.setAccessible(true);
        Emulator.waitFor("the alert", new Emulator.Condition()
        {
            boolean holds() throws Exception
            {
                return dialog.get(null) != null;
            }
        });
        Vector lines = ((BoxItem) ((Screen) dialog.get(null)).getItem(0)).entries;
        String[] text = ((BoshConnection) lines.elementAt(0)).savedSettings;
        assertEquals("file:///c/ExampleGames/notes.txt", text[text.length - 1]);
        assertArrayEquals(Files.readAllBytes(new File("stubs/data-sample/downloads/notes.txt").toPath()),
            Files.readAllBytes(new File(root, "ExampleGames/notes.txt").toPath()));
        Emulator.key(Canvas.FIRE);
    }
}
