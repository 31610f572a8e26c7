/*
 * The own account's header row in the roster, holding its chat rooms and a collapsed flag.
 */
package unnamed;

import java.util.Vector;

/**
 * An account header of the roster, with the account's chat rooms.
 */
final class AccountEntry extends RosterEntry
{
    Vector chats = new Vector();
    boolean collapsed;

    int getChatCount()
    {
        return chats.size();
    }
}
