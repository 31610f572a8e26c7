/*
 * A request reports through one of these: an image, an error or success code, a list, or raw
 * bytes.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Result of one request to the HTTP services.
 */
public interface RequestCallback
{
    public void onImage(Image image);

    public void onError(int code);

    public void onSuccess(int code);

    public void onList(Vector list);

    public void onData(byte[] data);
}
