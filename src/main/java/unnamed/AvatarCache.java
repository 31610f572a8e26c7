/*
 * Fetches contact avatars over HTTP, at most one request per jid, and keeps them by bare jid.
 * requestAvatar returns early for a jid already stored or already in flight. Otherwise it sends a
 * request with this cache as listener. onHttpResponse then finds the jid by its request and stores
 * the decoded image or the default avatar under it.
 */
package unnamed;

import java.util.Hashtable;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * The avatars received, by bare jid, and the one request for an avatar still open.
 * An avatar is fetched from the services as services.DOMAIN/avatars/USER; a contact with none
 * keeps the default avatar, so it is not asked for again.
 */
public final class AvatarCache implements Listener
{
    /** Package access: the own avatar changed on the device is kept here too. */
    Hashtable avatars = new Hashtable();
    /**
     * Set to the last jid passed to requestAvatar and cleared only by cancelPendingRequest; no
     * response touches it.
     */
    private String pending;
    /** The jid of each request on its way, by request. */
    private Hashtable requests = new Hashtable();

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
        // requests maps request to jid, so contains checks its values: a jid already in flight is
        // not asked twice.
        if (avatars.containsKey(jid) || requests.contains(jid))
            return;
        HttpPage request = new HttpPage(false, false, false, false, false, false);
        // The jid must contain '@', else indexOf gives -1 and substring throws; only the user part
        // goes into the path, e.g. bob@host gives .../avatars/bob.
        request.adText = "http://services." + AppState.getDomain() + "/avatars/" + jid.substring(0, jid.indexOf('@'));
        request.contentType = "GET";
        request.listener = this;
        // Stored before sending so that onHttpResponse can find the jid by the request object.
        requests.put(request, jid);
        AppState.getHttpManager().send(request);
    }

    public Image getAvatar(String jid)
    {
        return (Image) avatars.get(jid);
    }

    /** The picture scaled as the own one is; none (404) or one not read keeps the default. */
    public void onHttpResponse(HttpPage request, BoshConnection response)
    {
        ContactInfo picture = new ContactInfo();
        try
        {
            if (response.pollWaitMillis == HttpConnection.HTTP_OK)
            {
                picture.image = Image.createImage(response.responseStream);
                // run is called directly, so the scaling finishes on this thread before
                // picture.image is read below.
                new ContactImageThread(picture).run();
            }
        }
        catch (Exception e)
        {
            HttpPage.handleError(e, "AvatarCache.onHttpResponse()");
        }
        String jid = (String) requests.remove(request);
        // A failed or missing picture still stores an entry, the default one, which keeps later
        // requestAvatar calls for the jid from fetching again.
        avatars.put(jid, picture.image != null ? picture.image : AppState.defaultAvatarImage);
        // the own avatar is the Me Area's
        if (jid.equals(AppState.getOwnJid()))
            AppState.getSelfInfo().avatar = getAvatar(jid);
        MainController.repaint();
    }

    /** A request that failed is not asked again. */
    public void onException(Throwable e)
    {
        HttpPage.handleError(e, "AvatarCache.onException()");
    }
}
