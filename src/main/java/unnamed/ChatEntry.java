/*
 * Plain data for a room: its id, and whether it is joined and locked.
 */
package unnamed;

/**
 * A chat room of an account. info holds the texts a RosterPanel computed for its row.
 */
final class ChatEntry extends RosterEntry
{
    AppState info;
    String id;
    boolean joined;
    boolean locked;
}
