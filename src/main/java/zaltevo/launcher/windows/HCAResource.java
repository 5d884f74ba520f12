package zaltevo.launcher.windows;

import zaltevo.trace.Trace;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * HCAResource get access resources used by the HCA. Use the <code>getString</code>  function in your code.
 **/

class HCAResource
{
    // The hcaResourceBundle is used for finding strings in the current locale*.class file
    private static ResourceBundle m_ResourceBundle = null;
    // The HCAResource provides the class for retrieving embedded resources
    private static HCAResource m_HCAClass = null;

    /**
     * Provides accessor to the resources used for HCA
     */
    protected HCAResource()
    {
    }

    /**
     * Gets access to string defined in resource file for the current Locale
     * 
     * @param key
     *          findString
     * @return String associated with supplied key.
     */
    public static String getString( String key )
    {
        String returnString;
        // Loaded on first use; if loading fails the field stays null and the next call retries.
        if ( m_ResourceBundle == null )
        {
            m_ResourceBundle = getResourceBundle( "HCAParam" );
            if ( m_ResourceBundle == null )
            {
                // A missing bundle returns "", the same as a missing key.
                return "";
            }
        }

        // There is no need to continue if we cannot load a resource
        try
        {
            returnString = m_ResourceBundle.getString( key );
        }
        catch ( MissingResourceException e )
        {
            returnString = "";
            Trace.println( Trace.TRACE_PRINT_ERROR, 
                "HCAResource getString - Caught a missing resource exception for " +
                key );
        }
        return returnString;
    } // getString


   /**
	* getResourceBundle will determine the current locale and attempt to load the localized
	* resource bundle named by baseName
 	*
 	* @param baseName The first part of the resource file name
 	* @return Resource
 	* 
 	*/
   public static ResourceBundle getResourceBundle( String baseName )
   {
       ResourceBundle bundle = null;
       String localeSpecificName, defaultName;
       Locale locale;
       String language, country, variant;

       // The default locale at the time of the call picks which file is probed.
       locale = Locale.getDefault();
       language = locale.getLanguage();
       country = locale.getCountry();
       variant = locale.getVariant();
       localeSpecificName = defaultName = baseName;
       // baseName should be something like "HCAParam"
       // An instance of this class is used to find the embedded resources.
       m_HCAClass = new HCAResource();

       // We need to climb through the possible locale specific files
       // until the default resource file is found.
       // Each package will have a default file which will be cained if the
       // locale specific versions are not found.
       // The localeSpecificName is replaced by useful versions until the
       // language, country and variant are consumed.
       if ( language.length() > 0 )
       {
           // Country is added only after a language, and variant only after both. For example,
           // en_US gives "HCAParam_en_US".
           localeSpecificName += "_" + language;
           if ( country.length() > 0 )
           {
               localeSpecificName += "_" + country;
               if ( variant.length() > 0 )
               {
                   localeSpecificName += "_" + variant;
               }
           }
       }

       while ( true )
       {
           // Only compiled class bundles are probed, by name relative to this class's package.
           defaultName = localeSpecificName + ".class";

           Trace.println( Trace.TRACE_PRINT_DEBUG, "getResourceBundle: Trying to find resource file " + defaultName );

           if ( m_HCAClass.getClass().getResource( defaultName ) != null )
           // If we found the resource file then we can load it
           {
               Trace.println( Trace.TRACE_PRINT_DEBUG, "getResourceBundle: Found resource file " +
                                             defaultName + ". Getting resource bundle." );

               break;
           }
           Trace.println( Trace.TRACE_PRINT_DEBUG, "getResourceBundle: Resource file " +
                                             defaultName + " was not found" );

           // Each miss drops the last underscore segment: HCAParam_en_US, then HCAParam_en, then
           // HCAParam.
           int underscoreLocation = defaultName.lastIndexOf( "_" );
           if ( 0 == defaultName.compareTo( baseName ) )
           // If we are at the beginning of the locale hierarchy
           // then use the default file name.
           {
               Trace.println( Trace.TRACE_PRINT_DEBUG, "getResourceBundle: Unable to find any locale specific resource files. Loading the default." );
               // Save whatever value of defaultName
               break;
           } else if ( underscoreLocation == -1 )
           // If we are not at the begining of the locale hierarchy
           // but can not find an underscore then the hiearchy
           {
               Trace.println( Trace.TRACE_PRINT_DEBUG, "getResourceBundle: Unable to find any locale specific resource files. Loading the default." );
               // The loop ends holding the last name tried even if it was not found; getBundle
               // below decides whether it exists.
               break;
           } else
           {
               {
                   localeSpecificName = defaultName.substring( 0, underscoreLocation );
               }
           }
       }
       int classLocation = defaultName.lastIndexOf( ".class" );
       if ( classLocation != -1 )
       {
           // Strips the suffix to get the bundle name, for example "HCAParam_en_US.class" becomes
           // "HCAParam_en_US".
           defaultName = defaultName.substring( 0, classLocation );
       }

       // Now defaultName should contain something like HCAParam_en_US

       String bundleStringName = defaultName;
       // We have prepared the bundle name

       Trace.println( Trace.TRACE_PRINT_DEBUG, "getResourceBundle: Loading resource bundle " +
           bundleStringName );
       // And we will use it to load the ResourceBundle
       try
       {
           // The locale suffix is already in the name, so an empty locale keeps getBundle from
           // adding another.
           bundle = ResourceBundle.getBundle( bundleStringName, new Locale("", "", "") );
       }
       catch (MissingResourceException mre )
       {
           bundle = null;
           Trace.println( Trace.TRACE_PRINT_ERROR,
               "getResourceBundle: Unable to load resource file " + 
               bundleStringName );
       }
       
       // Null when no bundle could be loaded.
       return bundle;
   } // getResourceBundle()
}
