package unnamed;

/**
 * Lets the user pick what to use from the phone's memory (JSR-75) and reports the choice to its
 * listener's onList: 3 for all, 1 for the picked ones.
 */
public final class Jsr75Proxy
{
    private DataListener listener;

    public Jsr75Proxy(DataListener listener)
    {
        this.listener = listener;
    }

    public void execute()
    {
    }
}
