/*
 * Holds the data shared by roster groups and contacts: identity strings, a group's member contacts
 * and the flag bits that the subclasses test. The name constructor builds a group with an empty
 * member list. ContactEntry2 and ContactGroup extend it, and the member counts are read from the
 * member vector.
 */
package unnamed;

import java.util.Vector;

/**
 * A contact group (its members and a group chat jid) and, through ContactEntry2, a contact
 * (id, address, network and the names of the groups it is in).
 */
public class Contact2 extends RosterEntry
{
    public String id;
    public String address;
    public String network;
    public String jid;
    public String[] groups;
    /**
     * Group flag bits: 1 special, 2 group chat, 4 always shown, 8 escaped name, 16 locked,
     * 32 not editable, 64 not deletable, 128 members not removable.
     */
    public int flags;
    /**
     * Created only by the name constructor. The no-arg constructor, which ContactEntry2 reaches
     * through its implicit super call, leaves it null, so the member methods apply to groups.
     */
    Vector members;

    Contact2()
    {
    }

    public Contact2(String name)
    {
        this.name = name;
        members = new Vector();
    }

    /**
     * The group's contacts (ContactEntry2). A contact in several groups is the same object in each.
     */
    public final Vector getMembers()
    {
        return members;
    }

    /**
     * Members with presence 1 to 4 (online, away, dnd).
     */
    public final int getOnlineCount()
    {
        int count = 0;
        for (int i = 0; i < members.size(); i++)
        {
            // Each member is cast to ContactEntry2, so a member of any other type throws
            // ClassCastException here.
            int presence = ((ContactEntry2) members.elementAt(i)).presence;
            // Presence 0 (unknown) and 5 (offline) are not counted, so a group of three contacts
            // with presences 1, 4 and 5 gives 2.
            if (presence >= 1 && presence <= 4)
                count++;
        }
        return count;
    }

    public final int getTotalCount()
    {
        return members.size();
    }

    public final boolean isAlwaysShown()
    {
        return (flags & 4) != 0;
    }

    public final boolean isEncoded()
    {
        return (flags & 8) != 0;
    }

    /**
     * The group chat's jid, which is also its id.
     */
    public final void setJid(String jid)
    {
        this.jid = jid;
        // Both fields are written together, so a later setJid also changes the id the contact or
        // group is known by.
        this.id = jid;
    }
}
