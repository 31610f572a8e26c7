/*
 * A roster group as the group screens handle it, built on the member vector of Contact2. Flag bits
 * decide what the screens may do: three bits mark the kind of group and three more are permissions
 * that allow something while they are clear. Contacts are added and removed by identity in the
 * shared vector, and groups sort by lower-cased name.
 */
package unnamed;

import java.util.Vector;

/**
 * A group of the roster, as the group screens manage it.
 */
public final class ContactGroup extends Contact2
{
    public boolean changed;

    public ContactGroup(String name)
    {
        super(name);
    }

    public Vector getContacts()
    {
        return members;
    }

    public int getCount()
    {
        return members.size();
    }

    public boolean isSpecial()
    {
        return (flags & 1) != 0;
    }

    public boolean isGroupChat()
    {
        return (flags & 2) != 0;
    }

    public boolean isLocked()
    {
        return (flags & 16) != 0;
    }

    public boolean canEdit()
    {
        // The permission checks are inverted: a clear bit allows the action, so a group with flags
        // 0 can be edited, deleted and have members removed.
        return (flags & 32) == 0;
    }

    public boolean canDelete()
    {
        return (flags & 64) == 0;
    }

    public boolean canRemove()
    {
        return (flags & 128) == 0;
    }

    public Contact2[] getContactsArray()
    {
        Contact2[] contacts = new Contact2[members.size()];
        // Copies into a fresh array, so callers may iterate while members change; a member that is
        // not a Contact2 would make copyInto throw.
        members.copyInto(contacts);
        return contacts;
    }

    /**
     * Orders groups by name, ignoring case.
     */
    public int compareTo(ContactGroup group)
    {
        // Both names are lower-cased first, so "alice" sorts before "Bob", giving a negative
        // result.
        return name.toLowerCase().compareTo(group.name.toLowerCase());
    }

    public void removeContact(Contact2 contact)
    {
        // Vector.removeElement drops only the first matching entry, and an absent contact is
        // ignored.
        members.removeElement(contact);
    }

    public void addContact(Contact2 contact)
    {
        // No duplicate check: adding a contact twice lists it twice.
        members.addElement(contact);
    }

    /**
     * A new group takes the default flags. The options are not kept.
     */
    public void setDefaults(int flags, Object options)
    {
        // Replaces every flag bit at once instead of OR-ing them in.
        this.flags = flags;
    }
}
