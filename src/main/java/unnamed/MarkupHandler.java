/*
 * Receives parse events in document order: an element's start with its attributes, its text runs,
 * then its end.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Parse events of the markup parser (HttpPage).
 */
public interface MarkupHandler
{
    public void startElement(String name, Hashtable attributes);

    public void endElement(String name);

    public void characters(String text);
}
