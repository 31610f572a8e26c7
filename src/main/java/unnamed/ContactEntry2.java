/*
 * Holds one roster contact: its jid as id and address, its display name, its subscription and the
 * presence data the stream code writes into the public fields. Readers of the roster ask it for a
 * display name and for whether authorization is still pending.
 */
package unnamed;

import java.util.Vector;

import com.nimbuzz.controller.datatypes.RosterItem;

/**
 * One contact of the roster. The stream code keeps its presence state in the public fields:
 * presence 0 unknown, 1 online, 2 and 3 away, 4 dnd, 5 offline; the status message, the
 * resource last seen and the features the contact advertised.
 */
public final class ContactEntry2 extends Contact2
{
    public String community;
    public RosterItem rosterItem;
    /** The roster subscription: "none", "to", "from" or "both". */
    public String subscription;
    public int presence;
    public String statusMessage = "";
    public String resource;
    public Vector features = new Vector();
    public boolean blocked;
    public boolean bot;

    /**
     * The jid is also the contact's id and address.
     */
    public ContactEntry2(String jid, String name)
    {
        // setJid stores the jid as both jid and id; the address is then set to the same string, so
        // all three start equal.
        setJid(jid);
        address = jid;
        this.name = name;
    }

    public int getPresence()
    {
        return presence;
    }

    public boolean isBot()
    {
        return bot;
    }

    /**
     * The roster name, or the jid when the contact has no name.
     */
    public String getDisplayName()
    {
        // An empty name falls back to the jid: a contact built with name "" shows its jid.
        return name.length() > 0 ? name : jid;
    }

    /**
     * True while the contact has not authorized us to see its presence.
     */
    public boolean isPending()
    {
        // The literals are the receivers, so a null subscription counts as not pending instead of
        // throwing; "to" and "both" are not pending either.
        return "none".equals(subscription) || "from".equals(subscription);
    }
}
