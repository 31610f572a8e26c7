/*
 * Types two digits 150 ms apart and times both the narrowing and the full roster's return from the
 * second key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Digits typed on the roster go to its search field; 300 ms after the last key the roster
 * narrows to the contacts they match, and 4 s after it the search ends and all show again.
 */
public class SearchTest
{
    static void rows(final RosterPanel panel, final int n) throws Exception
    {
        Emulator.waitFor(n + " rows", new Emulator.Condition()
        {
            boolean holds()
            {
                return panel.getItemCount() == n;
            }
        });
    }

    @Test
    public void typingNarrowsTheRosterAfterAPause() throws Exception
    {
        Emulator.startLoggedIn("alice", "wonderland");
        RosterPanel panel = ChatScreen.getInstance().panel;
        rows(panel, 6);
        MainCanvas canvas = MainController.getCanvas();
        canvas.keyPressed('2');
        // This gap is shorter than the 300 ms pause, so the timing counts from the 6, not the 2.
        Thread.sleep(150);
        canvas.keyPressed('6');
        long typed = System.currentTimeMillis();
        assertEquals("26", ChatScreen.getInstance().title);
        rows(panel, 4);
        assertTrue(System.currentTimeMillis() - typed >= 300);
        // Among the 4 remaining rows, Bob is at index 3.
        assertEquals("Bob", ((ContactEntry2) panel.getItem(3)).name);
        rows(panel, 6);
        assertTrue(System.currentTimeMillis() - typed >= 4000);
        // When the search ends, the title goes back from the digits to the user's name.
        assertEquals("alice", ChatScreen.getInstance().title);
    }
}
