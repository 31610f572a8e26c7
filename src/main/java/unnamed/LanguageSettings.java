/*
 * Holds the current language id for the whole program; MainController.onData sets it when a
 * language file arrives.
 */
package unnamed;

/**
 * The language the texts are in.
 */
public final class LanguageSettings
{
    /** The id of the current language file, as the language list names it. */
    public static String languageId = "en";

    public static String getLanguage()
    {
        return languageId;
    }
}
