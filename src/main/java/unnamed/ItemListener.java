package unnamed;

/**
 * Kept by a BoxItem for whoever owns it; no event is sent through it.
 */
public interface ItemListener
{
}
