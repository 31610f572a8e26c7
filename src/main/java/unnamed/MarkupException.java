package unnamed;

/**
 * Thrown by the markup parser on markup it does not read (a DOCTYPE).
 */
public class MarkupException extends Exception
{
}
