/*
 * A Command of a form control that remembers the form's action URL and its owner handler. A select
 * sets the group name, the row count and the multiple flag after construction.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * The command of a form control. It carries the form's action URL and its owner; the command of
 * a select and its options also carries the select's name (the group), how many rows the open
 * list shows and whether several options may be chosen.
 */
public class ActionCommand extends Command
{
    final String action;
    final CommandHandler2 owner;
    /** Name of the select the control belongs to, or null. */
    String group;
    /**
     * The open list shows four rows unless the select sets another count.
     */
    int visibleRows = 4;
    boolean multiple;

    public ActionCommand(String label, int type, int priority, String action, CommandHandler2 owner)
    {
        super(label, type, priority);
        this.action = action;
        this.owner = owner;
    }

    public boolean hasGroup()
    {
        return group != null;
    }

    public String getGroup()
    {
        return group;
    }

    public int getVisibleRows()
    {
        return visibleRows;
    }

    public boolean isMultiple()
    {
        return multiple;
    }
}
