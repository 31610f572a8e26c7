/*
 * Timer task that on each run shifts the marquee offset by 2, stamps the panel's update time and
 * asks the panel to repaint.
 */
package unnamed;

import java.util.TimerTask;

/**
 * One tick of the status marquee of a RosterPanel: moves the status 2 px left and repaints.
 */
final class TextScrollTask extends TimerTask
{
    private final RosterPanel panel;

    TextScrollTask(RosterPanel panel)
    {
        this.panel = panel;
    }

    public void run()
    {
        RosterPanel.advanceScrollOffset(2);
        RosterPanel.setLastUpdateTime(panel, System.currentTimeMillis());
        RosterPanel.requestRepaint(panel);
    }
}
