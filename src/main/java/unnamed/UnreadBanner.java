/*
 * Immutable holder of a roster banner row's type code, set at construction.
 */
package unnamed;

/**
 * A banner row of the roster. Type 1 announces the pending requests.
 */
final class UnreadBanner
{
    final short type;

    UnreadBanner(short type)
    {
        this.type = type;
    }
}
