package unnamed;

/**
 * A widget that ends the line it is on in a table cell: what follows it starts below it.
 */
public abstract class BlockWidget extends Widget
{
}
