/*
 * Contract that a panel uses to place its children and to measure them.
 */
package unnamed;

/**
 * Places the children of a panel.
 */
public interface Layout
{
    public void layoutChildren(Panel parent);

    public int[] measureChildren(Panel panel);
}
