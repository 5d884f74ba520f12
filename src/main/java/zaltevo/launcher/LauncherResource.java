package zaltevo.launcher;

import zaltevo.trace.Trace;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Resource bundle class for Launcher. To access a resource in the resource bundle
 * use <code>getString</code>
 **/

public class LauncherResource
{
    /**
     * Stays null after a failed load, so every later call tries to load the bundle again.
     */
    private static ResourceBundle m_Resource = null;
    private static final String RESOURCE_FILE = "LauncherStrings";
    private static final String RESOURCE_DIR = "zaltevo/launcher/";

    /**
     * The resource bundle is loaded lazily by <code>getString</code>.
     */
    protected LauncherResource()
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

        // resource file is loaded, and retrieve key value pair
        try
        {
            // first check to see if resource has been loaded
            if ( m_Resource == null )
            {
                StringBuffer bundleName = new StringBuffer( RESOURCE_DIR );
                bundleName.append( RESOURCE_FILE );
                try
                {
                    // The empty locale asks for the base bundle rather than a language-specific
                    // one.
                    m_Resource = ResourceBundle.getBundle( bundleName.toString(), new Locale("", "", "") );
                }
                catch (MissingResourceException mre )
                {
                    m_Resource = null;
                    Trace.println( Trace.TRACE_PRINT_ERROR,
                        "getString(): getBundle unable to load resource file " + 
                        bundleName );
                }
            }

            if ( null == m_Resource )
            {
                retValue = "";
            }
            else
            {
                // An unknown key throws MissingResourceException, caught below, so callers always
                // get "" and never null.
                retValue = m_Resource.getString( key );
            }
        }
        catch ( MissingResourceException e )
        {
            retValue = "";
            Trace.printf( Trace.TRACE_PRINT_ERROR, "Missing resource exception for key = \"%s\"\n", key);
            Trace.printStackTrace( Trace.TRACE_PRINT_ERROR, e );
        }

        // An empty string means the bundle is missing, the key is missing, or the value is empty;
        // callers cannot tell which.
        return retValue;
    } // getString()
}

	
// end of class LauncherResource
