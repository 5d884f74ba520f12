package zaltevo.versioned.symbol;

import zaltevo.versioned.agent.DeviceIdentifier;

/**
 * Conversions of SYMbol API values to text.
 */
public class Convert
{
    /**
     * Returns the bytes as lower-case hex text with no spaces.
     */
    public static String toHexNoSpaces( byte[] bytes )
    {
        return( DeviceIdentifier.toHexNoSpaces( bytes ) );
    }
}
