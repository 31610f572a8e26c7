/*
 * Builds the page in a single synchronous parse. startElement and endElement keep the open form,
 * table, row, cell, select, option and link in fields. Each text run or input becomes a widget
 * that add puts into the open cell or appends to body; a table is laid out when it closes and
 * joins body as one panel. The result shows inside a borderless, non-cyclic, scrollable Menu sized
 * to the area between the bars. onResume and onPause push it onto HttpPage.getDefault() and pop it
 * again; that object gets every non-soft key and paints the layers.
 */
package unnamed;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import javax.microedition.lcdui.Command;

/**
 * A markup page of the services under the title bar. As the listener of the page's request it
 * builds the widgets while HttpPage's parser reads the reply: text, links, tables, and a form with its
 * inputs (text, checkbox, radio, hidden, reset, submit) and selects. The page is the bottom layer
 * of HttpPage.getDefault() while the screen is current, and scrolls with the focus.
 */
final class PageScreen extends Screen implements MarkupHandler, Listener
{
    /** The input types by InputItem's type codes. */
    private static final String[] TYPES = {"", "text", "radio", "checkbox", "", "", "submit", "reset", "", "hidden"};

    /**
     * Holds the page's top-level widgets in document order; it is the list shown inside the page
     * Menu.
     */
    Panel body = new Panel(new HttpPage(1));
    private Menu page = new Menu(body, 0, false);
    /**
     * Parse state. A null cell means widgets go straight into body; a non-null option means text
     * runs are taken as the option's text.
     */
    private HttpPage form;
    private HttpPage table;
    private HttpPage row;
    private HttpPage cell;
    private ActionCommand select;
    private Hashtable option;
    private String optionText;
    private String selectText;
    private String link;

    PageScreen()
    {
        title = AppState.getText((short) 80);
        setRightLabel(AppState.getText((short) 6));
        page.setScrollable(true);
        // Fills the area between the bars and starts just below the title bar, so scrolling stays
        // inside that area.
        page.setPreferredSize(getWidth(), getVisibleHeight());
        page.y = getTopOffset();
        HttpPage.getDefault();
    }

    /**
     * The reply is read as the page and shown. An error status comes without a stream: a notice
     * shows over the screen the user was on.
     */
    public void onHttpResponse(HttpPage request, BoshConnection response)
    {
        // A reply without a stream is reported as error 1, and the screen is not shown.
        if (response.responseStream == null)
        {
            MainController.getInstance().onError(1);
            return;
        }
        try
        {
            // The parse runs to the end here, calling back into this screen, so the page is
            // complete before it is shown.
            new HttpPage(this).parseStream(new InputStreamReader(response.responseStream, "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
        }
        MainController.show(this);
    }

    public void onException(Throwable e)
    {
        HttpPage.handleError(e, "PageScreen.onException()");
    }

    public void startElement(String name, Hashtable attributes)
    {
        if (name.equals("form"))
        {
            // Inputs and selects are added to the open form, so they must come after a form start.
            form = new HttpPage(HttpPage.getSessionHolder(), (String) attributes.get("action"), (String) attributes.get("method"),
                (String) attributes.get("enctype"));
        } else if (name.equals("table"))
        {
            // Each table, row and cell gets a layout node as wide as the screen with the default
            // font; a table width attribute is parsed against 100 into charCount.
            table = new HttpPage(new LayoutNode(getWidth(), EncodingUtil.getDefaultFont()));
            if (attributes != null && attributes.get("width") != null)
                table.charCount = HttpPage.parseLength((String) attributes.get("width"), 100);
        } else if (name.equals("tr"))
        {
            row = new HttpPage(new LayoutNode(getWidth(), EncodingUtil.getDefaultFont()), true);
            // A row needs an open table and a cell needs an open row.
            table.addItem(row);
        } else if (name.equals("td"))
        {
            cell = new HttpPage(new LayoutNode(getWidth(), EncodingUtil.getDefaultFont()));
            row.addItem(cell);
            // After each cell the table's lastByte is raised to the row's cell count, so it ends
            // as the largest number of cells in any row: rows of 2 and 3 cells leave 3.
            table.setLastByte(Math.max(table.lastByte, row.getItemCount()));
            if (attributes != null && attributes.get("width") != null)
            {
                // A cell width is parsed against 100 into the cell's lastByte and gives its row a
                // charCount of 100.
                cell.lastByte = HttpPage.parseLength((String) attributes.get("width"), 100);
                row.charCount = 100;
            }
        } else if (name.equals("select"))
        {
            // The select's name is kept in the command's group for its options and its closing
            // item; the command stays the form's default until the select ends.
            select = new ActionCommand("select", Command.OK, 1, null, form);
            select.group = (String) attributes.get("name");
            form.setDefaultCommand(select);
        } else if (name.equals("option"))
        {
            option = attributes;
        } else if (name.equals("a"))
        {
            link = (String) attributes.get("href");
        } else if (name.equals("input"))
        {
            // The type is the index of the type attribute in TYPES, and the last match wins. A
            // missing or unknown type stays text (1): type="checkbox" gives 3, type="email" gives
            // 1.
            byte type = 1;
            for (byte i = 0; i < TYPES.length; i++)
                if (TYPES[i].equals(attributes.get("type")))
                    type = i;
            String value = (String) attributes.get("value");
            // Radio and checkbox inputs (2, 3) get no display text, and the others show their
            // value. Every input joins the form, but a hidden one (9) gets no widget.
            InputItem item = new InputItem(type, (String) attributes.get("name"), value, type == 2 || type == 3 ? null : value,
                attributes.get("checked") != null);
            form.addInput(item);
            if (type != 9)
                add(item);
        }
    }

    public void characters(String text)
    {
        // Inside an option only the latest text run is kept.
        if (option != null)
        {
            optionText = text;
            return;
        }
        TextBlock block = new TextBlock(getWidth(), 0);
        // In a cell the runs share lines: their spaces part them.
        block.setText(cell != null ? text : text.trim());
        // The open link's href goes with the text, so every run inside an a element carries it.
        block.link = link;
        add(block);
    }

    public void endElement(String name)
    {
        if (name.equals("td"))
        {
            cell = null;
        } else if (name.equals("a"))
        {
            link = null;
        } else if (name.equals("table"))
        {
            // The static tableLayout is set to this table's element before layoutTable runs; the
            // finished table then goes into body as one panel.
            HttpPage.tableLayout = table.element;
            table.layoutTable();
            body.add(table.element.getPanel());
        } else if (name.equals("option"))
        {
            // Each option becomes a type 4 input of the select's group, with its value and text;
            // the text of the selected option is what the select item shows.
            boolean selected = option.get("selected") != null;
            form.addInput(new InputItem((byte) 4, select.group, (String) option.get("value"), optionText, selected));
            if (selected)
                selectText = optionText;
            option = null;
        } else if (name.equals("select"))
        {
            // The select itself becomes one visible type 8 item that carries the selected text,
            // and the form's default command is cleared.
            InputItem item = new InputItem((byte) 8, select.group, null, selectText, false);
            form.addInput(item);
            add(item);
            form.setDefaultCommand(null);
        }
    }

    /**
     * A widget goes into the open table cell, else below the rest of the page at the height it
     * needs.
     */
    private void add(Widget w)
    {
        if (cell != null)
        {
            cell.addItem(w);
        } else
        {
            // Outside a cell the widget's validated size becomes its preferred size, so body's
            // layout keeps it.
            w.validate();
            w.setPreferredSize(w.width, w.height);
            body.add(w);
        }
    }

    public void onResume()
    {
        // The page layer is pushed when the screen shows and every layer is popped when it leaves,
        // so no layer of this page stays up after the screen is gone.
        HttpPage.getDefault().pushLayer(page);
    }

    public void onPause()
    {
        HttpPage.getDefault().popAllLayers();
    }

    /** Keys other than the soft keys go to the page's widgets. */
    public void keyPressed(int keyCode)
    {
        if (keyCode == LEFT_SOFT_KEY || keyCode == RIGHT_SOFT_KEY)
            super.keyPressed(keyCode);
        else
            HttpPage.getDefault().dispatchPressed(keyCode);
    }

    void keyReleased(int keyCode)
    {
        // Soft-key releases are not passed on, as in keyPressed.
        if (keyCode != LEFT_SOFT_KEY && keyCode != RIGHT_SOFT_KEY)
            HttpPage.getDefault().dispatchReleased(keyCode);
    }

    /** The title and soft-key bars, and the layers between them. */
    public void paint(Graphics2 g)
    {
        super.paint(g);
        // The layers are painted with the clip limited to the area between the bars; the clip is
        // then reset to the whole screen.
        g.setClip(0, getTopOffset(), getWidth(), getVisibleHeight());
        HttpPage.setNeedsPaint(true);
        HttpPage.getDefault().paintLayers(g.getGraphics());
        g.setClip(0, 0, getWidth(), getHeight());
    }
}
