package unnamed;

/**
 * A contact delivered by a transfer (DataListener.onPackets).
 */
final class ContactEntry
{
}
