package unnamed;

/**
 * A titled section of the roster.
 */
final class SectionEntry extends RosterEntry
{
}
