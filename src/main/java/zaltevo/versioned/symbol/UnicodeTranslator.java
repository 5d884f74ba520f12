package zaltevo.versioned.symbol;

import java.nio.charset.StandardCharsets;

/**
 * Converts the SYMbol API's UTF-16BE labels to and from strings.
 */
public class UnicodeTranslator
{
    public static byte[] getBytes( String text )
    {
        return( text.getBytes( StandardCharsets.UTF_16BE ) );
    }

    public static String getString( byte[] bytes )
    {
        return( new String( bytes, StandardCharsets.UTF_16BE ) );
    }
}
