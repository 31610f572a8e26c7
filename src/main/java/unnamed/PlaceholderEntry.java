package unnamed;

/**
 * A row that stands for a contact not yet loaded.
 */
final class PlaceholderEntry extends RosterEntry
{
}
