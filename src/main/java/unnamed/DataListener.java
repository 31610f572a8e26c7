/*
 * Callback contract for a transfer or session: it receives cancellation, the session, completion,
 * raw chunks with their total size, parsed entries, errors and typed lists.
 */
package unnamed;

import java.util.Vector;

public interface DataListener {

    public void onCancel();

    public void onRequest(BoshConnection boshSession);

    public void onComplete();

    public void onData(byte[] chunk, long totalSize);

    public void onPackets(ContactEntry[] entries);

    public void onException(Exception ex);

    public void onError(Exception exception, boolean flag);

    public void onBytes(byte[] data);

    public void onList(int listType, Vector items);
}
