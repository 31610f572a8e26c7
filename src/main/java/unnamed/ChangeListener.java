/*
 * A single callback through which a roster item, its presence and a change code are reported.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

/**
 * Told about roster and presence changes; change 2 and 3 touch the groups.
 */
public interface ChangeListener
{
    public void onRosterChanged(RosterItem item, PresenceStanza presence, int change);
}
