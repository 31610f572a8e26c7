/*
 * Four callbacks, one for each outcome of an edit or settings request.
 */
package unnamed;

/**
 * Told about the outcome of an edit or a settings request.
 */
public interface EditListener
{
    public void onEdit();

    public void onCompleted();

    public void onFailed();

    public void onUpdated();
}
