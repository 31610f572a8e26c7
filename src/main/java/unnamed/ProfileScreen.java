/*
 * Pre-fills the message field with SelfInfo's current text and builds the menu from pairs of id
 * and text id. onMenuAction handles every choice: 182 opens LinkScreen without saving anything.
 * Any other id stores the field's text, takes the id as the presence unless it is 42, starts a
 * StatusThread and goes back.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

/**
 * The own profile, opened from the "Me Area" row: the status message in a field, the presence
 * picked from the menu. A presence entry (or Save, keeping the presence) stores both in
 * SelfInfo, sends them from a StatusThread and goes back to the roster. The menu also opens the
 * account-link view.
 */
final class ProfileScreen extends Screen
{
    private final LabeledTextField message;

    ProfileScreen()
    {
        title = AppState.getText((short) 180);
        message = new LabeledTextField(0, 0, 2, 2, 0, 0, this, null, TextField.ANY, 100, AppState.getText((short) 181));
        message.onTextEntered(AppState.getSelfInfo().statusMessage);
        addLayer(message);
        showMenu(new FieldManager[] {entry(0, 349), entry(2, 313), entry(4, 329), entry(5, 213), entry(42, 42),
            entry(182, 182)});
        setLeftLabel(AppState.getText((short) 10));
        setRightLabel(AppState.getText((short) 6));
    }

    /**
     * A menu entry: the id is the presence (SelfInfo.presence) or a text id.
     */
    static FieldManager entry(int id, int text)
    {
        return new FieldManager(id, AppState.getText((short) text), null, true, false);
    }

    public void onMenuAction(FieldManager item)
    {
        if (item.id == 182)
        {
            MainController.show(new LinkScreen());
            return;
        }
        SelfInfo self = AppState.getSelfInfo();
        if (item.id != 42)
            self.presence = item.id;
        self.statusMessage = message.text;
        // The thread is started before going back, so the update does not wait on the screen
        // change.
        new StatusThread(controller).start();
        controller.goBack();
    }
}
