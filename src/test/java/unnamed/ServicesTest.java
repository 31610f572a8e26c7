/*
 * Drives the login screen's services through keys and typing while rewriting the stub server's
 * data files to steer each answer. choose walks the left-soft-key menu to an entry, assertDialog
 * reads the dialog's text by reflection and closes it, and label reads an item's private text. The
 * static login screen is replaced after the language change because the registration test compares
 * against it. The version property and the chosen language outlast their tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The HTTP services as the login screen offers them, against the stand-in: the splash
 * at start, the update check, the language list and file, registration (over https) and the forgotten
 * password; an error status shows the service's error text. The last test logs in, so the
 * tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServicesTest
{
    static Screen login;

    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.startStub();
        // started by its class name without a domain setting: the default domain serves
        System.clearProperty("domain");
        Emulator.startMidlet();
        login = MainController.getCurrentScreen();
        // More than 3 items means at least one splash text line follows the picture at index 2.
        Emulator.waitFor("the splash", new Emulator.Condition()
        {
            boolean holds()
            {
                return login.getItemCount() > 3;
            }
        });
    }

    /** Opens the current screen's menu and chooses the entry. */
    static void choose(int entry)
    {
        Emulator.key(Screen.LEFT_SOFT_KEY);
        // Entry 0 is the menu's first item, and each DOWN moves one further.
        for (int i = 0; i < entry; i++)
            Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.FIRE);
    }

    /** Waits for the dialog, compares its text (wrapped, so without spaces) and closes it. */
    static void assertDialog(String expected) throws Exception
    {
        final Field dialog = MainController.class.getDeclaredField("dialog");
        dialog.setAccessible(true);
        Emulator.waitFor("the dialog", new Emulator.Condition()
        {
            boolean holds() throws Exception
            {
                return dialog.get(null) != null;
            }
        });
        Vector entries = ((BoxItem) ((Screen) dialog.get(null)).getItem(0)).entries;
        String text = String.join("", ((BoshConnection) entries.elementAt(0)).savedSettings);
        // FIRE closes the dialog before the comparison, so a failing check still leaves no dialog
        // open.
        Emulator.key(Canvas.FIRE);
        assertEquals(expected.replace(" ", ""), text.replace(" ", ""));
    }

    static void waitForTitle(final String title) throws Exception
    {
        Emulator.waitFor(title, new Emulator.Condition()
        {
            boolean holds()
            {
                return title.equals(MainController.getCurrentScreen().title);
            }
        });
    }

    static String label(BaseItem item) throws Exception
    {
        Field f = IconTextItem.class.getDeclaredField("label");
        f.setAccessible(true);
        return (String) f.get(item);
    }

    @Test
    public void a_splashTextAndAdPictureShowAtStart() throws Exception
    {
        BaseItem picture = login.getItem(2);
        BufferedImage ad = ImageIO.read(new File("stubs/data-sample/splash/ad.png"));
        // Pixel (150, 30) of the ad must be on screen at the item's left plus 150 and top plus 2
        // plus 30, as the picture sits 2 px below the item's top; & 0xffffff drops the alpha byte
        // that getRGB returns.
        assertEquals(ad.getRGB(150, 30) & 0xffffff, Emulator.pixel(picture.left + 150, picture.top + 2 + 30));
        String text = "";
        // Items from index 3 on are the splash text's lines, joined with one space.
        for (int i = 3; i < login.getItemCount(); i++)
            text += (i > 3 ? " " : "") + label(login.getItem(i));
        assertEquals("Welcome to Messenger! Chat with your friends everywhere.", text);
    }

    @Test
    public void b_updateIsOfferedOnlyForANewerVersion() throws Exception
    {
        // Entry 4 asks for updates; with the stub's first update.txt and no version property,
        // 1.0.1 is offered.
        choose(4);
        assertDialog("Version 1.0.1 is available: http://services.example/download/messenger.jad");
        System.setProperty("version", "1.0.1");
        choose(4);
        // At 1.0.1, equal to the offer, text 78 shows instead.
        assertDialog(AppState.getText((short) 78));
        // versions are numbers: 1.0.10 is newer than 1.0.9
        FileWriter update = new FileWriter(new File(Emulator.data, "update.txt"));
        update.write("version=1.0.10\nurl=http://services.example/u.jad\n");
        update.close();
        System.setProperty("version", "1.0.9");
        // As strings, 1.0.10 would sort before 1.0.9 and nothing would be offered.
        choose(4);
        assertDialog("Version 1.0.10 is available: http://services.example/u.jad");
        // a number above 127 is read whole
        Files.write(new File(Emulator.data, "update.txt").toPath(), "version=1.0.200\nurl=http://services.example/u.jad\n".getBytes());
        // The property is still 1.0.9, so 1.0.200 must win on its third part, 200 against 9.
        choose(4);
        assertDialog("Version 1.0.200 is available: http://services.example/u.jad");
        // an error status (500 without update.txt) shows the service's error text
        new File(Emulator.data, "update.txt").delete();
        choose(4);
        assertDialog(AppState.getText((short) 74));
    }

    @Test
    public void c_chosenLanguageFileChangesTheTexts() throws Exception
    {
        Files.write(new File(Emulator.data, "lang/sv.txt").toPath(), "Svenska|Swedish\n9=Avsluta\n".getBytes("UTF-8"));
        choose(3);
        waitForTitle("Language");
        Screen list = MainController.getCurrentScreen();
        assertEquals("Broken Deutsch Français", label(list.getItem(0)) + " " + label(list.getItem(1)) + " "
            + label(list.getItem(2)));
        // a file without the login screen's title still renames the rest of that screen
        for (int i = 0; i < 3; i++)
            Emulator.key(Canvas.DOWN);
        // After three DOWN keys from the first entry, the fourth entry, the Swedish file written
        // above, is chosen.
        choose(0);
        final Field right = Screen.class.getDeclaredField("rightLabel");
        right.setAccessible(true);
        Emulator.waitFor("Avsluta", new Emulator.Condition()
        {
            boolean holds() throws Exception
            {
                // rightLabel is private in Screen; it must show Avsluta, the only text sv.txt
                // gives (number 9).
                return "Avsluta".equals(right.get(MainController.getCurrentScreen()));
            }
        });
        // the chosen language is listed first
        choose(3);
        waitForTitle("Language");
        // With Swedish first, one DOWN reaches the second entry, which answers with dialog text
        // 20.
        Emulator.key(Canvas.DOWN);
        choose(0);
        assertDialog(AppState.getText((short) 20));
        // The list stays open after that dialog, so one more DOWN reaches the third entry, German.
        Emulator.key(Canvas.DOWN);
        choose(0);
        waitForTitle("Anmelden");
        assertEquals("de", LanguageSettings.languageId);
        // another language: where its file has no text the program's own shows, not the German one
        choose(3);
        waitForTitle("Sprache");
        Emulator.key(Canvas.DOWN);
        // Two DOWN keys pick the third entry of the list as German orders it, which is French.
        Emulator.key(Canvas.DOWN);
        choose(0);
        waitForTitle("Se connecter");
        assertEquals("Language", AppState.getText((short) 72));
        // Kept current for d_, which expects registration to end on this screen.
        login = MainController.getCurrentScreen();
    }

    /** Registers with the registration screen's fields. */
    static void register(String user, String password, String country) throws Exception
    {
        choose(1);
        // Text 60 is the registration title, looked up in the language now chosen.
        waitForTitle(AppState.getText((short) 60));
        // FIRE opens the focused field for typing and DOWN moves to the next: user, password,
        // country.
        Emulator.key(Canvas.FIRE);
        Emulator.type(user);
        Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.FIRE);
        Emulator.type(password);
        Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.FIRE);
        Emulator.type(country);
        choose(0);
    }

    @Test
    public void d_registeredAccountLogsInAndPasswordGoesByNumber() throws Exception
    {
        choose(2);
        Emulator.key(Canvas.FIRE);
        Emulator.type("+49 151 10000001");
        choose(0);
        assertDialog(AppState.getText((short) 65));
        choose(2);
        Emulator.key(Canvas.FIRE);
        Emulator.type("+1 555 0000");
        choose(0);
        assertDialog(AppState.getText((short) 63));
        Emulator.key(Screen.RIGHT_SOFT_KEY);

        register("alice", "secret", "de");
        // alice already has an account, the one the other tests log in with, so text 67 refuses
        // it.
        assertDialog(AppState.getText((short) 67));
        Emulator.key(Screen.RIGHT_SOFT_KEY);
        register("Erin Doe", "secret", "de");
        // A user name with a space is refused with text 70.
        assertDialog(AppState.getText((short) 70));
        Emulator.key(Screen.RIGHT_SOFT_KEY);
        register("erin", "secret", "DE");
        assertDialog(AppState.getText((short) 66));
        // Typed as DE, the country is stored in lower case after the password and a dash.
        assertTrue(new String(Files.readAllBytes(new File(Emulator.data, "accounts.txt").toPath()))
            .contains("erin secret - de"));
        assertEquals(login, MainController.getCurrentScreen());
        Emulator.login("erin", "secret");
        Emulator.waitFor("the roster", new Emulator.Condition()
        {
            boolean holds()
            {
                return MainController.getCurrentScreen() instanceof ChatScreen;
            }
        });
    }
}
