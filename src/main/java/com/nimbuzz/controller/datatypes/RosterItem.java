/*
 * Wraps one roster contact (a ContactEntry2) for the chat and roster views. It reads the jid,
 * presence, status and features straight from that entry, so changes to the contact show at once.
 * Unread state lives in ChatManager's pending list, keyed by this object. The row layout is a
 * BoshConnection built on demand. Static helpers strip the resource from a jid and look up the
 * last resource seen for a jid across the roster's groups.
 */
package com.nimbuzz.controller.datatypes;

import java.util.Vector;

import unnamed.AppState;
import unnamed.BoshConnection;
import unnamed.ChatManager;
import unnamed.Contact2;
import unnamed.ContactEntry2;

/**
 * The view of one contact in the roster and in chats, with the row layout a RosterPanel
 * computed for it.
 */
public final class RosterItem
{
    private final ContactEntry2 contact;
    private BoshConnection layout;

    public RosterItem(ContactEntry2 contact)
    {
        this.contact = contact;
    }

    /**
     * The jid without its resource.
     */
    public static String toBareJid(String jid)
    {
        // "ann@host/phone" gives "ann@host", and a jid without a slash comes back unchanged.
        int slash = jid.indexOf('/');
        return slash == -1 ? jid : jid.substring(0, slash);
    }

    /**
     * The resource last seen for a contact of the roster, or null.
     */
    public static String getResource(String jid)
    {
        Vector roster = AppState.getRoster();
        // Only Contact2 entries (the groups) are searched. The first member whose jid matches
        // exactly wins, so a full jid that carries a resource never matches.
        for (int i = 0; i < roster.size(); i++)
        {
            if (roster.elementAt(i) instanceof Contact2)
            {
                Vector members = ((Contact2) roster.elementAt(i)).getMembers();
                for (int j = 0; j < members.size(); j++)
                {
                    ContactEntry2 member = (ContactEntry2) members.elementAt(j);
                    if (member.jid.equals(jid))
                        return member.resource;
                }
            }
        }
        return null;
    }

    public String getDisplayName()
    {
        return contact.getDisplayName();
    }

    public String getId()
    {
        return contact.jid;
    }

    public String getJid()
    {
        return contact.jid;
    }

    /**
     * The jid with the resource last seen, if any.
     */
    public String getFullJid()
    {
        // "ann@host" with resource "phone" gives "ann@host/phone".
        return contact.resource == null ? contact.jid : contact.jid + "/" + contact.resource;
    }

    public String getCommunity()
    {
        return contact.community;
    }

    /**
     * 0 unknown, 1 online, 2 and 3 away, 4 dnd, 5 offline.
     */
    public int getPresence()
    {
        return contact.presence;
    }

    /**
     * The kind of the contact's presence, as getPresence: 5 means it is offline.
     */
    public int getType()
    {
        return contact.presence;
    }

    public boolean isUnavailable()
    {
        // Presence 0, a contact never heard from, counts as unavailable just as 5 does.
        return contact.presence == 0 || contact.presence == 5;
    }

    public String getStatusMessage()
    {
        return contact.statusMessage;
    }

    /**
     * An offline contact's status is not shown.
     */
    public boolean isStatusHidden()
    {
        return contact.presence == 5;
    }

    public boolean isBlocked()
    {
        return contact.blocked;
    }

    public boolean hasCapability(String feature)
    {
        return contact.features.contains(feature);
    }

    /**
     * An offline contact that can still be reached by notification.
     */
    public boolean isNotifiable()
    {
        return hasCapability("notifiable-on");
    }

    /**
     * The contact of the roster; its isPending tells the subscription state.
     */
    public ContactEntry2 getContact()
    {
        return contact;
    }

    public boolean hasUnreadMessages()
    {
        // Unread means this very item is in ChatManager's pending list.
        return ChatManager.getPendingMessages().contains(this);
    }

    /**
     * Sets the chat's unread message; null marks the chat read.
     */
    public void setPendingMessage(String text)
    {
        ChatManager.addMessage(this, text, text != null);
    }

    public BoshConnection getLayout()
    {
        return layout;
    }

    public void createLayout()
    {
        // Each call builds a new layout from this item and drops the previous one. getLayout stays
        // null until the first call.
        layout = new BoshConnection(this);
    }
}
