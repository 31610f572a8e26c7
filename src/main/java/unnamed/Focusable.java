/*
 * Declares the one callback through which the text editor hands back the typed text.
 */
package unnamed;

/**
 * Gets the text back from the text editor; null means the edit was cancelled.
 */
public interface Focusable
{
    public void onTextEntered(String text);
}
