/*
 * Paints every layer with the given Graphics in one call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Something the canvas paints directly: the layers of a markup page.
 */
public interface Renderable
{
    public void paintLayers(Graphics g);
}
