/*
 * Callback that gets a command invoked on a widget, together with that widget.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Handles the command of a widget, such as a form input.
 */
public interface CommandHandler2
{
    public void onCommand(Command command, Widget widget);
}
