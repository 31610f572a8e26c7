/*
 * createDisplayInfo replaces displayInfo with a new HttpPage built on this entry; name is the
 * entry's label, which getName returns.
 */
package unnamed;

/**
 * An entry of the roster list: a contact group, an account, a section, a chat room or a contact.
 * displayInfo holds the header text a RosterPanel computed for it (contentType) and, for an
 * account, its count (lastByte).
 */
public class RosterEntry
{
    public String name;
    public HttpPage displayInfo;
    public boolean hasUnread;

    public final void createDisplayInfo()
    {
        displayInfo = new HttpPage(this);
    }

    public final String getName()
    {
        return name;
    }
}
