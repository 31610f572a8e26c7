/*
 * Scans the top-level .vcf files of every file root line by line and collects the text after the
 * last ':' of each line that holds an '@'. It shows those addresses in a check list.
 * applySelection maps the list's checked flags back onto the addresses by index, so the list and
 * the vector must keep the same order. Both applySelection and onBack go back first and then tell
 * the listener.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Lets the user pick what to use from the phone's memory (JSR-75) and reports the choice to its
 * listener's onList: 3 for all, 1 for the picked ones; onCancel when the user goes back. What it
 * offers are the addresses in the vCard files (.vcf) at the top of the file roots, as a check
 * list.
 */
public final class Jsr75Proxy extends Screen implements ListListener
{
    private DataListener listener;
    /**
     * Filled in read order; list index i is address i, so this order must not change after the
     * list is built.
     */
    private Vector addresses = new Vector();
    private ContactListView list;

    public Jsr75Proxy(DataListener listener)
    {
        this.listener = listener;
    }

    /**
     * Reads the addresses (in each line holding an '@', the text after its last ':') and shows
     * them.
     */
    public void execute()
    {
        try
        {
            Enumeration roots = FileSystemRegistry.listRoots();
            while (roots.hasMoreElements())
            {
                // Root names from FileSystemRegistry end in '/', so file names from list are
                // appended directly.
                String root = "file:///" + roots.nextElement();
                FileConnection dir = (FileConnection) Connector.open(root, Connector.READ);
                Enumeration names = dir.list("*.vcf", false);
                while (names.hasMoreElements())
                {
                    FileConnection file = (FileConnection) Connector.open(root + names.nextElement(), Connector.READ);
                    InputStream in = file.openInputStream();
                    StringBuffer line = new StringBuffer();
                    // The loop keeps going after the end of the file while a line is pending, so a
                    // last line without a line break is still checked; there c is -1 and only ends
                    // the line.
                    for (int c = in.read(); c != -1 || line.length() > 0; c = in.read())
                    {
                        if (c != '\n' && c != '\r' && c != -1)
                        {
                            line.append((char) c);
                            continue;
                        }
                        String text = line.toString();
                        // An '@' at position 0 does not count. For a line such as
                        // "EMAIL;TYPE=INTERNET:name@host", the text after the last ':' gives
                        // "name@host".
                        if (text.indexOf('@') > 0)
                            addresses.addElement(text.substring(text.lastIndexOf(':') + 1).trim());
                        line.setLength(0);
                    }
                    in.close();
                    file.close();
                }
                dir.close();
            }
        }
        catch (Exception e)
        {
            // A failure keeps what was read so far, and the list is still shown with it.
            HttpPage.handleError(e, "Jsr75Proxy.execute()");
        }
        String[] names = new String[addresses.size()];
        addresses.copyInto(names);
        title = AppState.getText((short) 532);
        list = new ContactListView(display, viewHeight, 4, this, 1, this);
        list.setItems(names);
        addLayer(list);
        setLeftLabel(AppState.getText((short) 42));
        setRightLabel(AppState.getText((short) 8));
        MainController.show(this);
    }

    public void applySelection()
    {
        Vector picked = new Vector();
        for (int i = 0; i < list.checked.length; i++)
            if (list.checked[i])
                picked.addElement(addresses.elementAt(i));
        // The screen is gone before the listener is called, so whatever the listener shows goes on
        // top of the previous screen.
        controller.goBack();
        // Reports 3 when every address is checked and 1 for any subset, including none. With no
        // addresses found at all, zero picked equals zero found and gives 3.
        listener.onList(picked.size() == addresses.size() ? 3 : 1, picked);
    }

    public void onBack()
    {
        controller.goBack();
        listener.onCancel();
    }

    public void onIndexChanged(int index)
    {
    }
}
