package unnamed;

import java.util.Hashtable;
import javax.microedition.lcdui.Image;

/**
 * The avatars received, by bare jid, and the one request for an avatar still open.
 */
public final class AvatarCache
{
    private Hashtable avatars = new Hashtable();
    private String pending;

    public boolean hasPendingRequest()
    {
        return pending != null;
    }

    public void cancelPendingRequest()
    {
        pending = null;
    }

    public void requestAvatar(String jid)
    {
        pending = jid;
    }

    public Image getAvatar(String jid)
    {
        return (Image) avatars.get(jid);
    }
}
