package unnamed;

/**
 * Told when the selection of a list view moves.
 */
public interface ListListener
{
    public void onIndexChanged(int index);
}
