package unnamed;

/**
 * The state of the account registration.
 */
public final class Registration
{
    /** Set once the service has stored a new account. */
    public static boolean registered;
}
