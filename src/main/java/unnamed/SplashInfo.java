/*
 * Builds splash request URLs and turns a splash reply, fed through the MarkupHandler callbacks,
 * into the fields of one ad record shared by every instance. Each start tag clears the character
 * buffer, and each end tag stores the trimmed text collected since then, so only leaf text is
 * kept. In its other role an instance just records a layout height or an animation time and asks
 * for a repaint.
 */
package unnamed;

import java.util.Hashtable;

/**
 * The splash service: its URLs and the parser of its replies,
 * <splash><text>ad text</text><image>picture URL</image></splash>, into the ad record
 * (an HttpPage: adText = text, contentType = picture URL). An instance is also the progress
 * listener of the markup page and of animated boxes, and the socket holder of the TCP stream.
 */
public class SplashInfo implements MarkupHandler
{
    /** Kind of the last splash request (11 picture info, 12 text). */
    public static int requestType;
    /** Edge of a square ad picture that is also used as the splash icon. */
    public static int iconSize = 32;

    /**
     * Shared across instances and created by the first callback constructor, so every parse writes
     * into the same record.
     */
    private static HttpPage ad;

    /** The socket connection, when this holds one. */
    public Object connection;
    /** Last laid-out content height and animation time reported. */
    int contentHeight;
    long elapsed;

    private RequestCallback callback;
    private StringBuffer chars = new StringBuffer();

    public SplashInfo()
    {
    }

    /** A parser of one reply; the callback hears onSuccess(requestType) when it is read. */
    public SplashInfo(RequestCallback callback)
    {
        this.callback = callback;

        if (ad == null)
            ad = new HttpPage();
    }

    /** kind "0" asks for the picture info, "1" for the text. */
    public static String buildUrl(String kind)
    {
        // kind is appended as is, without URL encoding.
        return "http://services." + AppState.getDomain() + "/dbrequests/splash.php?t=" + kind;
    }

    /** The ad record the replies were read into, or null before the first. */
    public static HttpPage getAd()
    {
        return ad;
    }

    public void startElement(String name, Hashtable attributes)
    {
        chars.setLength(0);
    }

    public void characters(String text)
    {
        chars.append(text);
    }

    public void endElement(String name)
    {
        // Trimming drops the whitespace and line breaks around the tag's text.
        String text = chars.toString().trim();
        chars.setLength(0);

        // The closing splash tag reports whatever static requestType holds at that moment. Without
        // a callback the reply is still stored but not reported.
        if (name.equals("text"))
            ad.adText = text;
        else if (name.equals("image"))
            ad.contentType = text;
        else if (name.equals("splash") && callback != null)
            callback.onSuccess(requestType);
    }

    /** The markup page's content is now height pixels high. */
    public void updateHeight(int height)
    {
        contentHeight = height;
        MainController.repaint();
    }

    /** An animated box has run for ms milliseconds. */
    public void onProgress(long ms)
    {
        elapsed = ms;
        MainController.repaint();
    }
}
