/*
 * Gets the closing key code and the popup menu that received it.
 */
package unnamed;

/**
 * Told when a popup menu closes with a key.
 */
public interface MenuListener
{
    public void onMenuClosed(int keyCode, Widget menu);
}
