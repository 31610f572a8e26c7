/*
 * Keeps three static, process-wide views of chats: the open chat list that ChatScreen cycles
 * through, a queue with one entry per unread incoming message, and the last unread text per chat.
 * addMessage is the only method here that changes them; it also sets a RosterEntry's hasUnread
 * flag and repaints. The lookups search the open list linearly by name.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import com.nimbuzz.controller.datatypes.RosterItem;

/**
 * The open chats and their unread messages. A chat is a RosterItem, a Contact2 group chat or
 * a ChatEntry room; rooms are listed by their account, not here.
 */
public final class ChatManager
{
    /** open chats: RosterItem and Contact2 group chats */
    private static Vector chats = new Vector();
    /** the chat of every unread incoming message, once per message */
    private static Vector pending = new Vector();
    /** chat -> its last unread message */
    private static Hashtable unread = new Hashtable();

    public static Vector getRosterItems()
    {
        // Callers get the live list itself, which ChatScreen reads for switching and painting.
        return chats;
    }

    public static Vector getPendingMessages()
    {
        return pending;
    }

    /**
     * The last unread message of a contact's chat, or "".
     */
    public static String getChatStatus(RosterItem item)
    {
        return getUnread(item);
    }

    public static String getRoomStatus(ChatEntry chat)
    {
        return getUnread(chat);
    }

    private static String getUnread(Object chat)
    {
        String text = (String) unread.get(chat);
        return text != null ? text : "";
    }

    /**
     * Records a message of a chat. A message opens a contact or group chat that is not open yet.
     * An incoming message becomes the chat's unread status; an own message, or a null text,
     * marks the chat read.
     */
    public static synchronized void addMessage(Object chat, String text, boolean incoming)
    {
        // An empty text still counts as non-null, so startChat's "" call opens the chat here;
        // rooms are never added to the list.
        if (text != null && !(chat instanceof ChatEntry) && !chats.contains(chat))
            chats.addElement(chat);
        if (incoming && text != null)
        {
            pending.addElement(chat);
            unread.put(chat, text);
        } else
        {
            // removeElement drops one occurrence per call, so the loop clears them all: two unread
            // messages of chat A leave [A, A], and marking A read empties both.
            while (pending.removeElement(chat))
            {
            }
            unread.remove(chat);
        }
        if (chat instanceof RosterEntry)
            ((RosterEntry) chat).hasUnread = unread.containsKey(chat);
        MainController.repaint();
    }

    /**
     * The open group chat of that name, or null.
     */
    public static Contact2 findGroupChat(String name)
    {
        for (int i = 0; i < chats.size(); i++)
        {
            Object chat = chats.elementAt(i);
            if (chat instanceof Contact2 && ((Contact2) chat).name.equals(name))
                return (Contact2) chat;
        }
        return null;
    }

    /**
     * The open chat, group chat or contact chat, of that name, or null.
     */
    public static Object findChat(String name)
    {
        for (int i = 0; i < chats.size(); i++)
        {
            Object chat = chats.elementAt(i);
            // Every open chat must be a Contact2 or a RosterItem, or the cast throws; the first
            // name that matches wins.
            String chatName = chat instanceof Contact2 ? ((Contact2) chat).name : ((RosterItem) chat).getDisplayName();
            if (chatName.equals(name))
                return chat;
        }
        return null;
    }

    /**
     * The own presence (see SelfInfo.presence).
     */
    public static int getStatus()
    {
        return AppState.getSelfInfo().presence;
    }

    /**
     * Sets the own status message together with the own presence.
     */
    public static void setStatusText(String text, int status)
    {
        SelfInfo self = AppState.getSelfInfo();
        self.statusMessage = text;
        self.presence = status;
        MainController.repaint();
    }
}
