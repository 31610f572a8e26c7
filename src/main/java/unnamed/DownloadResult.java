/*
 * Records a finished download: the fixed request id it answers plus a cancelled flag that stays
 * false until set.
 */
package unnamed;

/**
 * What became of a download: its request id and whether it was cancelled.
 */
public class DownloadResult
{
    public final int requestId;
    public boolean cancelled;

    public DownloadResult(int requestId)
    {
        this.requestId = requestId;
    }

    public void setCancelled(boolean cancelled)
    {
        this.cancelled = cancelled;
    }
}
