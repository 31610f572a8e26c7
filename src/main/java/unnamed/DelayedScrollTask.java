package unnamed;

import java.util.TimerTask;

/**
 * Restarts the status marquee of a RosterPanel from its start once the tail has been shown.
 */
final class DelayedScrollTask extends TimerTask
{
    private final RosterPanel panel;

    DelayedScrollTask(RosterPanel panel)
    {
        this.panel = panel;
    }

    public void run()
    {
        RosterPanel.resetScrollOffset(0);
        RosterPanel.restartTextScroll(panel);
        RosterPanel.requestDelayedRepaint(panel);
    }
}
