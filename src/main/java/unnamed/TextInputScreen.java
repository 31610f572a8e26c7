/*
 * Shows a full-screen TextBox with OK and Cancel. The form-field constructor edits an InputItem in
 * place, while the other reports the result to a Focusable listener.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The full-screen text editor. OK hands the text to the form control or to the listener,
 * Cancel hands the listener null; both go back to the canvas.
 */
public class TextInputScreen extends TextBox implements CommandListener
{
    private InputItem item;
    private Focusable listener;
    private Command ok = new Command(AppState.getText((short) 1), Command.OK, 1);
    private Command cancel = new Command(AppState.getText((short) 2), Command.CANCEL, 2);

    /** Edits the text of a form's text field. */
    public TextInputScreen(String title, InputItem item)
    {
        // At least 256 characters, raised to the current text's length so that text still fits:
        // 300 characters of text give a limit of 300.
        this(title, item.getText(), item.getText() == null ? 256 : Math.max(256, item.getText().length()),
            TextField.ANY, null);
        this.item = item;
    }

    public TextInputScreen(String title, String text, int maxLength, int constraints, Focusable listener)
    {
        super(title, text, maxLength, constraints);
        this.listener = listener;
        addCommand(ok);
        addCommand(cancel);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d)
    {
        // The canvas is made current first, so anything the item or listener then shows comes
        // after it.
        MainController.getDisplay().setCurrent(MainController.getCanvas());
        String text = c == ok ? getString() : null;

        if (item != null)
        {
            // On Cancel the field keeps its old text and nothing else is told.
            if (text != null)
            {
                item.setText(text);
                item.repaint();
            }
        }
        else if (listener != null)
        {
            listener.onTextEntered(text);
        }
    }
}
