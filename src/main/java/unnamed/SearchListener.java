/*
 * A single callback through which a search field delivers its current text.
 */
package unnamed;

/**
 * Gets the text of a search field once typing pauses.
 */
public interface SearchListener
{
    public void search(String text);
}
