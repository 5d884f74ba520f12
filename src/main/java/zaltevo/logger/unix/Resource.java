package zaltevo.logger.unix;

import zaltevo.trace.Trace;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Resource bundle class for the UNIX syslog logger. To access a resource in the
 * resource bundle use <code>getString</code>
 **/

public class Resource
{
    /**
     * Loaded on the first getString call and then reused. A failed load leaves it null, so the
     * next call tries to load it again.
     */
    private static ResourceBundle m_Resource = null;
    private static final String RESOURCE_FILE = "LoggerStrings";
    private static final String RESOURCE_DIR = "zaltevo/logger/unix/";

    /**
     * The resource bundle is loaded lazily by <code>getString</code>.
     */
    protected Resource()
    {
    }

    /**
     * Accesses resource key/value pairs from the resource bundle
     * 
     * @param key
     *          - the key associated with a value in the resource bundle
     * @return a string associated with the supplied key.
     */
    public static String getString( String key )
    {
        String retValue = "";

        try
        {
            if ( m_Resource == null )
            {
                try
                {
                    // The empty locale asks for the base LoggerStrings bundle rather than one for
                    // the default locale.
                    m_Resource = ResourceBundle.getBundle( RESOURCE_DIR + RESOURCE_FILE, new Locale("", "", "") );
                }
                catch (MissingResourceException mre )
                {
                    Trace.println( Trace.TRACE_PRINT_ERROR,
                        "getString(): getBundle unable to load resource file " + 
                        RESOURCE_DIR + RESOURCE_FILE );
                    // Neither a missing bundle nor a missing key throws: the caller gets "" and
                    // the trace records the cause.
                    return retValue;
                }
            }
            retValue = m_Resource.getString( key );
        }
        catch ( MissingResourceException e )
        {
            Trace.printf( Trace.TRACE_PRINT_ERROR, "Missing resource exception for key = \"%s\"\n", key);
            Trace.printStackTrace( Trace.TRACE_PRINT_ERROR, e );
        }

        return retValue;
    } // getString()
}
