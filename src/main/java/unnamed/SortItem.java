/*
 * Holds the integer key by which items are ordered, nothing more.
 */
package unnamed;

/**
 * An element sorted by its key (BoshConnection.sort).
 */
final class SortItem
{
    int key;
}
