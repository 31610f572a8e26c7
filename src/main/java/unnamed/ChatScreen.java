package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

/**
 * The roster screen: the roster panel of the session, and the chats opened from it.
 */
public final class ChatScreen extends Screen
{
    private static ChatScreen instance;

    RosterPanel panel;

    public static ChatScreen getInstance()
    {
        if (instance == null)
        {
            instance = new ChatScreen();
            instance.title = AppState.getSession().user;
            instance.panel = new RosterPanel(getWidth(), instance.getVisibleHeight(), 0, 0, null, instance);
            instance.addLayer(instance.panel);
            instance.panel.reloadItems();
            instance.setRightLabel(AppState.getText((short) 9));
        }
        return instance;
    }

    /**
     * The roster or a contact's presence changed: its row is laid out again and the list
     * rebuilt.
     */
    static void rosterChanged(ContactEntry2 contact)
    {
        if (instance == null)
            return;
        if (contact != null && contact.rosterItem != null)
            instance.panel.refreshContact(contact.rosterItem);
        instance.panel.refreshItems();
        MainController.repaint();
    }

    public void onBack()
    {
        AppState.runCommand(41, null);
    }

    public void openOwnProfile()
    {
    }

    public void setCurrentContact(RosterItem item)
    {
    }

    public void prepareChat()
    {
    }

    public void startChat(RosterItem item)
    {
    }
}
