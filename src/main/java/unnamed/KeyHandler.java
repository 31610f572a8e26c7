package unnamed;

/**
 * The text-editor return path under its second name; see Focusable.
 */
public interface KeyHandler extends Focusable
{
}
