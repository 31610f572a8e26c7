/*
 * Drives the group list with simulated key presses and checks each result in two places: the rows
 * of the one list screen opened in start and kept in a static field, and the stub server's roster
 * file for alice. The tests share that screen and the app's roster, and JUnit runs them in name
 * order, so each starts from the state the one before left. Helpers wrap the common steps: walking
 * to the group header, reading row labels and dialog text through reflection, and polling the
 * roster file until a line appears.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * From the roster's own group header to the group list, where a group is created with two
 * members, its members edited, renamed and deleted; after each step the stand-in's roster file
 * and the list's rows show the change. Then a group is chosen for the roster, addresses are
 * imported from a vCard file of the phone's file root, and a group's contacts are removed.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GroupsTest
{
    /**
     * Set once in start and used by rows(), so every test reads the same group list screen.
     */
    static ContactGroupScreen screen;

    @BeforeClass
    public static void start() throws Exception
    {
        // The temporary home and the vCard under its file root must exist, and user.home must
        // point there, before the emulator starts, so that the import in the last test finds
        // people.vcf.
        File home = Files.createTempDirectory("home").toFile();
        File root = new File(home, ".microemulator/filesystem/c");
        root.mkdirs();
        Files.write(new File(root, "people.vcf").toPath(), "EMAIL:erin@example\nEMAIL:frank@example\n".getBytes());
        System.setProperty("user.home", home.getPath());
        Emulator.startLoggedIn("alice", "wonderland");
        openGroups();
        screen = (ContactGroupScreen) MainController.getCurrentScreen();
    }

    /** FIRE on the roster's group header opens the group list. */
    static void openGroups()
    {
        RosterPanel panel = ChatScreen.getInstance().panel;
        // Presses DOWN until the roster's group header is selected. The cap of 9 stops the loop if
        // the header is never reached, and FIRE then acts on whatever row is selected.
        for (int i = 0; i < 9 && panel.getSelectedItem() != AppState.getListedGroup(); i++)
            Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.FIRE);
    }

    /** The names of the contacts the roster lists. */
    static String listed()
    {
        // Every contact name is followed by a space, so two contacts give "Bob Carol " with a
        // trailing space, as the asserts expect.
        RosterPanel panel = ChatScreen.getInstance().panel;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < panel.getItemCount(); i++)
            if (panel.getItem(i) instanceof ContactEntry2)
                sb.append(((ContactEntry2) panel.getItem(i)).name).append(' ');
        return sb.toString();
    }

    /** The labels of the screen's rows, joined by commas. */
    static String rows() throws Exception
    {
        // label is a private field, so it is read by reflection. The separator comes before every
        // row but the first, so no comma leads or trails.
        Field label = IconTextItem.class.getDeclaredField("label");
        label.setAccessible(true);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < screen.getItemCount(); i++)
            sb.append(i == 0 ? "" : ",").append(label.get(screen.getItem(i)));
        return sb.toString();
    }

    /** The text of the open dialog, which a key then closes. */
    static String dialog() throws Exception
    {
        Field dialog = MainController.class.getDeclaredField("dialog");
        dialog.setAccessible(true);
        // Takes the dialog's first item as a BoxItem and the first of its entries, and joins that
        // entry's savedSettings lines with spaces. FIRE is pressed before returning, so each call
        // also closes the dialog.
        Vector lines = ((BoxItem) ((Screen) dialog.get(null)).getItem(0)).entries;
        String[] text = ((BoshConnection) lines.elementAt(0)).savedSettings;
        Emulator.key(Canvas.FIRE);
        return String.join(" ", text);
    }

    /** Waits until the stand-in's roster file holds the text ("$" stands for its end). */
    static void roster(final String expected) throws Exception
    {
        final File file = new File(Emulator.data, "rosters/alice.txt");
        Emulator.waitFor(expected, new Emulator.Condition()
        {
            boolean holds() throws Exception
            {
                // "$" is appended after the file's text, so an expected string ending in "$" only
                // matches at the end of the file. For example, "groups...\n$" holds only when
                // nothing follows that line.
                return (new String(Files.readAllBytes(file.toPath()), "UTF-8") + "$").contains(expected);
            }
        });
    }

    /** FIRE on the row, then the row menu's submenu (2 Group actions, 3 Manage) and its entry. */
    static void manage(int row, int submenu, int entry)
    {
        // The row count is taken as DOWN presses from the current selection, so callers pass the
        // row's index from the top of the list.
        for (int i = 0; i < row; i++)
            Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.FIRE);
        for (int i = 0; i < submenu; i++)
            Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.FIRE);
        for (int i = 0; i < entry; i++)
            Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.FIRE);
    }

    @Test
    public void aGroupIsCreatedEditedRenamedAndDeleted() throws Exception
    {
        assertEquals("Groups", screen.title);
        // Each label reads name (online/members). The last test shows this when Friends becomes
        // (2/2) after both its peers connect.
        assertEquals("Contacts (0/3),Friends (0/2),Work (0/2)", rows());
        Emulator.key(Screen.LEFT_SOFT_KEY);
        Emulator.key(Canvas.FIRE);
        Emulator.type("skype");
        // The name is refused, and the roster size is still 4, so no group was added.
        assertEquals("This name cannot be used for a group.", dialog());
        assertEquals(4, AppState.getRoster().size());

        Emulator.key(Screen.LEFT_SOFT_KEY);
        Emulator.key(Canvas.FIRE);
        Emulator.type("Family");
        assertEquals("Members of Family", screen.title);
        // FIRE toggles the focused contact and two DOWNs move to the third, so the first and third
        // contacts, bob and dave, become members of Family.
        Emulator.key(Canvas.FIRE);
        Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.FIRE);
        Emulator.key(Screen.LEFT_SOFT_KEY);
        assertEquals("The group was created.", dialog());
        // Each roster line holds the user, a name, a state and then the groups, separated by "|".
        // The new group is appended at the end of a member's list.
        roster("bob|Bob|both|Friends|Work|Family\n");
        roster("dave|Dave|both|Work|Family\n");
        // The new group is listed in alphabetical order after Contacts.
        assertEquals("Contacts (0/3),Family (0/2),Friends (0/2),Work (0/2)", rows());

        manage(1, 3, 0);
        assertEquals("Members of Family", screen.title);
        // The first and third contacts are toggled off, which leaves no member and brings up the
        // refusal. After dialog() closes it, FIRE toggles the third back on and UP, FIRE toggles
        // carol on, so Family ends as carol and dave.
        Emulator.key(Canvas.FIRE);
        Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.FIRE);
        Emulator.key(Screen.LEFT_SOFT_KEY);
        assertEquals("Select at least one contact.", dialog());
        Emulator.key(Canvas.FIRE);
        Emulator.key(Canvas.UP);
        Emulator.key(Canvas.FIRE);
        Emulator.key(Screen.LEFT_SOFT_KEY);
        assertEquals("The group was saved.", dialog());
        roster("bob|Bob|both|Friends|Work\n");
        roster("carol|Carol|both|Friends|Family\n");
        assertEquals("Contacts (0/3),Family (0/2),Friends (0/2),Work (0/2)", rows());

        // Row 1 is still Family, and entry 1 of the Manage submenu renames it. The members' lines
        // change their last group in place.
        manage(1, 3, 1);
        Emulator.type("Kin");
        assertEquals("The group was renamed.", dialog());
        roster("carol|Carol|both|Friends|Kin\n");
        roster("dave|Dave|both|Work|Kin\n");
        assertEquals("Contacts (0/3),Friends (0/2),Kin (0/2),Work (0/2)", rows());

        // The rename moved the group to row 2 because Kin sorts after Friends. Entry 2 deletes it,
        // and LEFT_SOFT_KEY confirms.
        manage(2, 3, 2);
        Emulator.key(Screen.LEFT_SOFT_KEY);
        assertEquals("The group was deleted.", dialog());
        roster("carol|Carol|both|Friends\n");
        roster("dave|Dave|both|Work\n");
        assertEquals("Contacts (0/3),Friends (0/2),Work (0/2)", rows());
        assertEquals(null, AppState.findGroup("Kin"));
    }

    @Test
    public void aRosterOfOneEntryIsListedAndPausedAndResumed() throws Exception
    {
        Vector roster = AppState.getRoster();
        // The test truncates the shared roster, so it keeps a copy to restore afterwards.
        Vector saved = (Vector) roster.clone();
        ContactGroupScreen list = new ContactGroupScreen(2);
        roster.setSize(1);
        try
        {
            list.buildScreen();
            list.onPause();
            list.onResume();
            assertEquals(0, list.getItemCount());
        }
        finally
        {
            // The roster is refilled in place rather than replaced, because AppState keeps this
            // same Vector for the tests that run later.
            roster.removeAllElements();
            for (int i = 0; i < saved.size(); i++)
                roster.addElement(saved.elementAt(i));
        }
    }

    @Test
    public void bTheChosenGroupIsListed() throws Exception
    {
        // The list is still open after the first test. DOWN and FIRE choose a group, and the
        // roster then lists only that group's contacts. Reopening the list and choosing again
        // brings back all three contacts.
        Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.FIRE);
        Emulator.key(Canvas.FIRE);
        assertEquals("Bob Carol ", listed());
        openGroups();
        Emulator.key(Canvas.FIRE);
        Emulator.key(Canvas.FIRE);
        assertEquals("Bob Carol Dave ", listed());
    }

    @Test
    public void cAddressesAreImportedAndContactsRemoved() throws Exception
    {
        // Each Peer logs in and sends presence. The wait needs both to count as online in the
        // default group before the Online/members numbers below are checked.
        new Peer("bob", "builder");
        new Peer("carol", "singer");
        Emulator.waitFor("bob and carol", new Emulator.Condition()
        {
            boolean holds()
            {
                return AppState.getDefaultGroup().getOnlineCount() == 2;
            }
        });
        openGroups();
        // Entry 2 of Group actions imports from the vCard. FIRE picks the first address and
        // LEFT_SOFT_KEY saves it, so the file ends with one new line whose state is "none".
        manage(1, 2, 2);
        Emulator.key(Canvas.FIRE);
        Emulator.key(Screen.LEFT_SOFT_KEY);
        roster("dave|Dave|both|Work\nerin|erin@example|none\n$");
        manage(1, 2, 2);
        Emulator.key(Canvas.FIRE);
        Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.FIRE);
        Emulator.key(Screen.LEFT_SOFT_KEY);
        roster("erin|erin@example|none\nfrank|frank@example|none\n");
        // Contacts now holds five: three old contacts and two imported. Two of them, bob and
        // carol, are online, and only bob is online in Work.
        assertEquals("Contacts (2/5),Friends (2/2),Work (1/2)", rows());

        // Entry 3 of Group actions removes the group's contacts. After removing Work's bob and
        // dave, the Work row is no longer listed.
        manage(2, 2, 3);
        roster("groups...\ncarol|Carol|both|Friends\nerin");
        assertEquals("Contacts (1/3),Friends (1/1)", rows());
        // Removing through Contacts empties the roster, so the file ends right after its
        // "groups..." line.
        manage(0, 2, 3);
        roster("groups...\n$");
        assertEquals("Contacts (0/0)", rows());
    }
}
