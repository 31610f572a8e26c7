package unnamed;

/**
 * The parse callbacks under their second name; see MarkupHandler.
 */
public interface XmlHandler extends MarkupHandler
{
}
