/*
 * Opens pages served by the stub server through the login menu and drives them with keys:
 * following a link, filling in a form, opening a dropdown and scrolling. It checks the results
 * from the widget tree, from pixels on screen, and from the stub's record of received forms. The
 * page name goes through the "page" system property. submit() waits for a different PageScreen to
 * become current, and paints() polls a pixel because drawing happens later. A final test parses
 * HTML straight into a PageScreen to check table width and line wrapping without any network.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A page of the stand-in opens from the login menu and is painted through the layers; its link
 * takes the focus and opens the page it names; keys fill in its form, the dropdown opens beside its
 * select, DOWN scrolls on to the page's end, and the form reaches the stand-in by POST and by GET.
 */
public class PageTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.startStub();
        Emulator.startMidlet();
    }

    /** Opens the page of the setting "page" from the login screen's menu. */
    static PageScreen open(String name) throws Exception
    {
        System.setProperty("page", name);
        Emulator.key(Screen.LEFT_SOFT_KEY);
        // LEFT_SOFT_KEY opens the login screen's menu and UP moves to the entry that loads the
        // named page. submit then presses FIRE on it.
        Emulator.key(Canvas.UP);
        return submit();
    }

    /** Fire; the next page shown. */
    static PageScreen submit() throws Exception
    {
        // The current screen is captured before FIRE, so moving from one page to another waits for
        // the new PageScreen and is not satisfied by the old one.
        final Screen before = MainController.getCurrentScreen();
        Emulator.key(Canvas.FIRE);
        Emulator.waitFor("the page", new Emulator.Condition()
        {
            boolean holds()
            {
                return MainController.getCurrentScreen() != before && MainController.getCurrentScreen() instanceof PageScreen;
            }
        });
        return (PageScreen) MainController.getCurrentScreen();
    }

    static void paints(final int x, final int y, final int rgb) throws Exception
    {
        Emulator.waitFor("the colour at " + x + "," + y, new Emulator.Condition()
        {
            boolean holds()
            {
                return Emulator.pixel(x, y) == rgb;
            }
        });
    }

    /** The text of the page's text blocks, one space between blocks and lines. */
    static String text(Widget w)
    {
        String s = "";
        if (w instanceof TextBlock)
            for (int i = 0; i < ((TextBlock) w).lines.size(); i++)
                s += " " + ((TextBlock) w).lines.elementAt(i);
        if (w instanceof Panel)
            for (int i = 0; i < ((Panel) w).children.size(); i++)
                s += text((Widget) ((Panel) w).children.elementAt(i));
        return s;
    }

    @Test
    public void formIsFilledInWithKeysAndSent() throws Exception
    {
        PageScreen page = open("index.xml");
        Panel row = (Panel) ((Panel) page.body.children.elementAt(1)).children.elementAt(0);
        // The row's second cell starts at 30% of the screen width, so a 240-pixel screen puts it
        // at x 72.
        assertEquals(Screen.getWidth() * 30 / 100, ((Widget) row.children.elementAt(1)).x);
        Emulator.key(Canvas.DOWN);
        TextBlock link = (TextBlock) HttpPage.getDefault().getFocused();
        int x = link.indent;
        int y = link.getFont().getBaselinePosition() + 1;
        // Adding x and y up the parent chain, starting from the link's indent and one pixel below
        // its font baseline, gives the link's point relative to the outermost widget.
        for (Widget w = link; w != null; w = w.parent)
        {
            x += w.x;
            y += w.y;
        }
        paints(x, y, 0x3366CC);
        assertEquals(" Form sent with GET", text(submit().body).substring(0, 19));
        // Back on the index page, two DOWN presses focus the name input, which is child 3 of the
        // body.
        Emulator.key(Screen.RIGHT_SOFT_KEY);
        Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.DOWN);
        InputItem name = (InputItem) page.body.children.elementAt(3);
        assertEquals(name, HttpPage.getDefault().getFocused());
        paints(0, page.getTopOffset() + name.y, 0x3366CC);
        Emulator.key(Canvas.FIRE);
        Emulator.type("Bob");
        // These keys move through the fields after the name input and toggle some of them, ending
        // with FIRE on the select at child 15, which opens its dropdown.
        int[] keys = {Canvas.DOWN, Canvas.DOWN, Canvas.FIRE, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE, Canvas.DOWN, Canvas.FIRE};
        for (int i = 0; i < keys.length; i++)
            Emulator.key(keys[i]);
        InputItem select = (InputItem) page.body.children.elementAt(15);
        int top = page.getTopOffset() + page.body.y + select.y;
        // A point two pixels above the select's top must show the dropdown's colour, so the
        // dropdown is drawn over the area beside the select.
        paints(select.x + 1, top - 2, 0xEEEEEE);
        Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.FIRE);
        assertEquals("Red", select.getText());
        Emulator.key(Canvas.UP);
        for (int i = 0; i < 4; i++)
            Emulator.key(Canvas.DOWN);
        // After scrolling, the body's bottom edge meets the visible area's bottom. For example, a
        // visible height of 280 and a body height of 500 give a body y of -220.
        assertEquals(page.getVisibleHeight() - page.body.height, page.body.y);
        assertEquals(" Received (POST) name Bob news yes offers yes size large colour red page index send Send",
            text(submit().body));

        // Two RIGHT_SOFT_KEY presses go back from the result page to the index page and then to
        // the login screen.
        Emulator.key(Screen.RIGHT_SOFT_KEY);
        Emulator.key(Screen.RIGHT_SOFT_KEY);
        open("getform.xml");
        Emulator.key(Canvas.UP);
        assertEquals(" Received (GET) name Alice news yes size small colour green page getform send Send",
            text(submit().body));
        Emulator.key(Screen.RIGHT_SOFT_KEY);
        Emulator.key(Canvas.UP);
        submit();
        List<String> forms = Files.readAllLines(new File(Emulator.data, "forms.txt").toPath());
        assertEquals("GET name=Alice&news=yes&size=small&colour=green&page=getform&send=Send", forms.get(1));
        assertEquals(forms.get(1), forms.get(2));
    }

    @Test
    public void missingPageGivesANoticeOverTheScreenBefore() throws Exception
    {
        // The tests in this class have no fixed order, so this backs out of any page left open
        // until the login screen is current again.
        while (MainController.getCurrentScreen() instanceof PageScreen)
            Emulator.key(Screen.RIGHT_SOFT_KEY);
        Screen login = MainController.getCurrentScreen();
        System.setProperty("page", "nosuch.xml");
        Emulator.key(Screen.LEFT_SOFT_KEY);
        Emulator.key(Canvas.UP);
        Emulator.key(Canvas.FIRE);
        ServicesTest.assertDialog(AppState.getText((short) 61));
        assertEquals(login, MainController.getCurrentScreen());
        // FIRE closes the notice over a page's link to it; the next FIRE opens the link again
        Files.write(new File(Emulator.data, "pages/dead.xml").toPath(),
            "<html><body><p><a href='http://services.example/pages/nosuch.xml'>Gone</a></p></body></html>".getBytes());
        PageScreen page = open("dead.xml");
        Emulator.key(Canvas.DOWN);
        Widget link = HttpPage.getDefault().getFocused();
        Emulator.key(Canvas.FIRE);
        ServicesTest.assertDialog(AppState.getText((short) 61));
        final Field dialog = MainController.class.getDeclaredField("dialog");
        dialog.setAccessible(true);
        // After the notice closes, the dialog field is null, the page is still current and focus
        // stays on the link. So the FIRE that closed the notice did not follow the link.
        Thread.sleep(1000);
        assertEquals(null, dialog.get(null));
        assertEquals(page, MainController.getCurrentScreen());
        assertEquals(link, HttpPage.getDefault().getFocused());
        Emulator.key(Canvas.FIRE);
        ServicesTest.assertDialog(AppState.getText((short) 61));
        // FIRE held on the notice: its repeats and its release leave the page too
        Emulator.key(Canvas.FIRE);
        Emulator.waitFor("the notice", new Emulator.Condition()
        {
            boolean holds() throws Exception
            {
                return dialog.get(null) != null;
            }
        });
        MainCanvas canvas = MainController.getCanvas();
        int fire = canvas.getKeyCode(Canvas.FIRE);
        // Press, repeats and release go straight to the canvas, which simulates a held key. After
        // the press closes the notice, neither the repeats nor the release may reopen it.
        canvas.keyPressed(fire);
        canvas.keyRepeated(fire);
        canvas.keyRepeated(fire);
        canvas.keyReleased(fire);
        Thread.sleep(1000);
        assertEquals(null, dialog.get(null));
        assertEquals(link, HttpPage.getDefault().getFocused());
    }

    @Test
    public void tableWidthInPercentAndWrappedLines() throws Exception
    {
        // HttpPage parses the markup straight into a new PageScreen, so this test needs no server.
        PageScreen page = new PageScreen();
        String words = "words that run over more than one line of the cell ";
        new HttpPage(page).parseStream(new InputStreamReader(new ByteArrayInputStream(
            ("<table width='50%'><tr><td>Short<i/>" + words + words + "<i/>End <a href='x'>" + words + "</a></td></tr></table>")
            .getBytes())));
        Panel table = (Panel) page.body.children.elementAt(0);
        // A 50% table width is half the screen, so a 240-pixel screen gives 120.
        assertEquals(Screen.getWidth() / 2, table.width);
        Panel cell = (Panel) ((Panel) table.children.elementAt(0)).children.elementAt(0);
        // The cell's last three children are the wrapped italic text, "End " and the link. "End "
        // must start right below the wrapped text, and the link must share its line.
        Widget before = (Widget) cell.children.elementAt(cell.children.size() - 3);
        Widget end = (Widget) cell.children.elementAt(cell.children.size() - 2);
        assertEquals(before.y + before.getLayoutHeight(), end.y);
        assertEquals(end.y, ((Widget) cell.children.lastElement()).y);
    }
}
