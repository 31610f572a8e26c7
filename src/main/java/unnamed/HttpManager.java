/*
 * Runs each HTTP request on a thread of its own. send marks the request running and starts a
 * runner that shares the manager's open list. The runner opens the connection, registers itself in
 * that list, and sets the method, the headers and any POST body. It then builds the response
 * record from the status, length, stream and the headers the request asked for, and calls the
 * listener. closeAll, holding the list's lock, clears the running flag of every registered runner
 * and closes its connection, so the exception this causes in the runner is swallowed. The finally
 * block always unregisters the runner and closes its stream and connection.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Runs HTTP requests (HttpPage request objects), each on its own thread, and
 * hands the response (a BoshConnection in its response role) or the failure to
 * the request's listener.
 *
 * The manager made with the public constructor keeps the list of requests in
 * progress; every request runs on an instance made with the private one.
 */
public final class HttpManager implements Runnable
{
    /** Runners whose connection is open, shared by the manager and its runners. */
    private Vector open;
    /**
     * The request this runner serves; it is null on the manager made with the public constructor.
     */
    private HttpPage request;
    private HttpConnection connection;

    public HttpManager()
    {
        open = new Vector();
    }

    private HttpManager(Vector open, HttpPage request)
    {
        this.open = open;
        this.request = request;
    }

    /**
     * Starts the request on a new thread. The request stays "running" until it
     * ends or closeAll() aborts it.
     */
    public void send(HttpPage request)
    {
        request.running = true;
        new Thread(new HttpManager(open, request)).start();
    }

    /**
     * Closes the connections still open. Their requests are no longer running,
     * so the failures this causes are not reported to their listeners.
     */
    public void closeAll()
    {
        synchronized (open)
        {
            for (int i = 0; i < open.size(); i++)
            {
                HttpManager runner = (HttpManager)open.elementAt(i);
                runner.request.running = false;
                try
                {
                    runner.connection.close();
                }
                catch (Exception e) { }
            }
            open.removeAllElements();
        }
    }

    public void run()
    {
        BoshConnection response = null;
        try
        {
            connection = (HttpConnection)Connector.open(request.adText);
            // The runner registers only after connection is assigned, so closeAll never meets a
            // registered runner whose connection is still null.
            synchronized (open)
            {
                open.addElement(this);
            }
            // The request's contentType field holds the HTTP method name, the same value that is
            // compared with POST below.
            connection.setRequestMethod(request.contentType);
            Enumeration names = request.headers.keys();
            while (names.hasMoreElements())
            {
                String name = (String)names.nextElement();
                connection.setRequestProperty(name, (String)request.headers.get(name));
            }
            // Only a POST carries a body.
            if (request.body != null && HttpConnection.POST.equals(request.contentType))
            {
                OutputStream out = connection.openOutputStream();
                out.write(request.body);
                out.close();
            }
            response = new BoshConnection();
            response.pollWaitMillis = connection.getResponseCode();
            // getLength returns -1 when the host gives no length, so contentLength can be -1.
            response.contentLength = (int)connection.getLength();
            try
            {
                response.responseStream = connection.openInputStream();
            }
            catch (IOException e)
            {
                // The host gives no stream for a status of 400 and above; the status is still handed on.
                if (response.pollWaitMillis < 400)
                    throw e;
            }
            // Only the response headers the request asked for are kept.
            for (int i = 0; i < request.items.size(); i++)
            {
                String name = (String)request.items.elementAt(i);
                String value = connection.getHeaderField(name);
                if (value != null)
                    response.headers.put(name, value);
            }
            // The listener runs on this runner thread before the finally block closes the stream,
            // so it must read responseStream within this call.
            request.listener.onHttpResponse(request, response);
        }
        catch (Throwable t)
        {
            // A request aborted by closeAll has running false here, so its failure is dropped; an
            // exception thrown by the listener itself is also caught here and reported to
            // onException.
            if (request.running)
                request.listener.onException(t);
        }
        finally
        {
            // Cleared in every case, so a later closeAll does not treat the request as still
            // running.
            request.running = false;
            if (response != null)
                response.closeStream();
            synchronized (open)
            {
                open.removeElement(this);
            }
            try
            {
                if (connection != null)
                    connection.close();
            }
            catch (Exception e) { }
        }
    }
}
