/*
 * Walks a string with a single cursor: the reading methods advance it, while peek and remainder
 * leave it in place. Also offers a static form-encoding helper.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Reads a style value piece by piece.
 */
public class Tokenizer
{
    private String text;
    private int pos;

    public Tokenizer(String text)
    {
        this.text = text;
    }

    public void skipWhitespace()
    {
        // Any character up to the space, control characters included, counts as blank.
        while (pos < text.length() && text.charAt(pos) <= ' ')
            pos++;
    }

    /** The next character, or 0 at the end. */
    public char peek()
    {
        // At the end it returns the character 0, the same as a literal NUL in the text.
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    /** What is left, without reading it. */
    public String remainder()
    {
        return text.substring(pos);
    }

    /** The text up to the next delim (or the end), reading past delim; null at the end. */
    public String nextToken(char delim)
    {
        if (pos >= text.length())
            return null;
        int end = text.indexOf(delim, pos);

        if (end < 0)
            end = text.length();
        String token = text.substring(pos, end);
        // Steps past the delimiter: "a;;b" with ';' gives "a", "" and "b", then null; a trailing
        // delimiter yields no extra empty token.
        pos = end + 1;
        return token;
    }

    /** The next run of non-blank characters; null at the end. */
    public String nextToken()
    {
        skipWhitespace();

        if (pos >= text.length())
            return null;
        int start = pos;

        while (pos < text.length() && text.charAt(pos) > ' ')
            pos++;
        return text.substring(start, pos);
    }

    /**
     * Encodes a form name or value as application/x-www-form-urlencoded: UTF-8, letters, digits
     * and "-_.*" kept, space as '+', the rest as %XX.
     */
    public static String urlEncode(String s)
    {
        byte[] bytes;

        try
        {
            bytes = s.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            bytes = s.getBytes();
        }
        StringBuffer out = new StringBuffer();

        for (int i = 0; i < bytes.length; i++)
        {
            // Masking makes bytes above 127 positive, so é, UTF-8 C3 A9, becomes "%C3%A9", and "a
            // b" becomes "a+b".
            int b = bytes[i] & 0xFF;

            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_'
                || b == '.' || b == '*')
                out.append((char) b);
            else if (b == ' ')
                out.append('+');
            else
                out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
        }
        return out.toString();
    }
}
