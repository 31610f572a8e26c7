/*
 * Wraps one HTTP GET for a file, opening the connection lazily. The first call to getHeader or
 * open creates the connection, and later calls reuse it until close. Cancelling only sets a flag
 * that the code reading the stream is expected to poll.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One HTTP GET of a file to be saved. The request goes out when a header or the body is first
 * asked for.
 */
public class Download
{
    private int requestId;
    private String url;
    private HttpConnection connection;
    private InputStream input;
    private boolean cancelled;

    public Download(int requestId, String url)
    {
        this.requestId = requestId;
        this.url = url;
    }

    public int getRequestId()
    {
        return requestId;
    }

    public String getUrl()
    {
        return url;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public void cancel()
    {
        cancelled = true;
    }

    /** A response header, or null. */
    public String getHeader(String name) throws IOException
    {
        connect();
        return connection.getHeaderField(name);
    }

    /** Opens the response body. */
    public void open() throws IOException
    {
        connect();
        // Until open succeeds, getInputStream returns null.
        input = connection.openInputStream();
    }

    public InputStream getInputStream()
    {
        return input;
    }

    public void close() throws IOException
    {
        // Closing in a finally block releases the connection even if closing the stream throws.
        // Clearing both fields lets the next header or open call connect anew.
        try
        {
            if (input != null)
                input.close();
        }
        finally
        {
            input = null;

            if (connection != null)
                connection.close();
            connection = null;
        }
    }

    private void connect() throws IOException
    {
        // Created only once per open/close cycle, so the request method is set before any header
        // or body is read.
        if (connection == null)
        {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.GET);
        }
    }
}
