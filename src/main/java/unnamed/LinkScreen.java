/*
 * Builds a phone-number field, an info block drawn from the settings, and three menu entries. The
 * constructor registers a BoshConnection as the controller's callback, so iq replies reach it, and
 * then sends the link query. The Link entry (184) passes a link set built here straight to that
 * callback as type 3. Entries 185 and 186 store the notifiable mode, send it and swap the
 * advertised feature. The callback reports its outcome back through onUpdated, onCompleted and
 * onFailed.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * The account-link view: the link, country and notifiable mode as the settings hold them, and
 * a field for the phone number. Opening it sends the link query; Link hands the number to the
 * link callback as a link request; the notifiable entries turn the mode on or off and advertise
 * it. The callback (a BoshConnection in its link role) tells this view of its outcome.
 */
final class LinkScreen extends Screen implements EditListener
{
    /**
     * Its view is set to this screen before it becomes the callback, so any reply it gets can
     * already reach the screen.
     */
    private final BoshConnection link = new BoshConnection(true);
    private final LabeledTextField account;
    private final Font font = EncodingUtil.getDefaultFont();

    LinkScreen()
    {
        title = AppState.getText((short) 182);
        account = new LabeledTextField(0, 0, 2, 2, 0, 0, this, null, TextField.PHONENUMBER, 20, AppState.getText((short) 183));
        addLayer(account);
        BaseItem info = new BaseItem(0, 0, 4, 4, 4, 0, this)
        {
            /** The link, country, confirmation and notifiable mode as the settings hold them. */
            public void paint(Graphics2 g)
            {
                AppState s = AppState.getSettings();
                // Four lines, one per font height; the confirmation line is empty while the link
                // is not enabled, but it still keeps its place.
                String[] lines = {s.linked ? AppState.getText((short) 188, s.linkedAccount) : AppState.getText((short) 187),
                    s.countryName, s.enabled ? AppState.getText((short) 189) : "",
                    AppState.getText((short) (s.mode == 1 ? 185 : 186))};
                g.setFont(font);
                g.setColor(0);
                for (int i = 0; i < lines.length; i++)
                    g.drawString(lines[i], left, top + paddingTop + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        };
        // The height is fixed at four lines, matching what paint draws.
        info.height = 4 * font.getHeight();
        addLayer(info);
        showMenu(new FieldManager[] {ProfileScreen.entry(184, 184), ProfileScreen.entry(185, 185),
            ProfileScreen.entry(186, 186)});
        setLeftLabel(AppState.getText((short) 10));
        setRightLabel(AppState.getText((short) 6));
        link.view = this;
        controller.setCallback(link);
        // Sent last, after the callback is registered, so the reply to the query has a receiver.
        MainController.sendLinkRequest("get", null, null, null);
    }

    public void onMenuAction(FieldManager item)
    {
        if (item.id == 184)
        {
            // The set is built from the typed number with id link_set and handed to the callback
            // as a type-3 event; it is not sent from here.
            link.handleResponse(StreamController.iq("set", "link_set", StreamController.element("link",
                new String[] {"xmlns", "urn:app:link", "account", account.text})), 3);
            return;
        }
        // Any other entry sets the mode: 185 turns it on and 186 turns it off.
        boolean on = item.id == 185;
        AppState.getSettings().mode = on ? 1 : 0;
        AppState.saveSettings();
        MainController.setNotifiable(on);
        // The opposite feature is removed before this one is added, so only one of the pair is
        // ever advertised; addFeature skips a feature already present.
        MainController.removeFeature(on ? "notifiable-off" : "notifiable-on");
        MainController.addFeature(on ? "notifiable-on" : "notifiable-off");
        AppState.updateStatus(0);
    }

    public void onEdit()
    {
    }

    public void onCompleted()
    {
        MainController.repaint();
    }

    public void onFailed()
    {
        controller.showDialog(3, null, title, AppState.getText((short) 190), null);
    }

    /**
     * The query brought the linked account and its country: the field shows the account.
     */
    public void onUpdated()
    {
        account.updateDisplay(AppState.getSettings().linkedAccount);
    }
}
