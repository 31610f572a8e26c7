package unnamed;

/**
 * Listener of one HTTP request: the response, or the exception that ended it.
 */
public interface Listener
{
    public void onHttpResponse(HttpPage request, BoshConnection response);

    public void onException(Throwable throwable);
}
