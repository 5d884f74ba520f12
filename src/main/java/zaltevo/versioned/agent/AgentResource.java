package zaltevo.versioned.agent;

import zaltevo.trace.Trace;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Loads the agent's localized strings, resolving resource names relative to this class's package.
 */
class AgentResource
{
    // Cache the resource bundle
    private static ResourceBundle m_ResourceBundle = null;
    // Create an instance object.  This will only be used to lookup the resource for
    // this object's class.  The resource will be retrieved relative to this
    // class's name and location.
    private static AgentResource m_AgentClass = null;

    protected AgentResource() {}

    /**
     *
     * Get the specified message string from the agent resource bundle.
     */
    public static String getString(String msg_id)
    {
        String msg_txt;

        // Loaded on first use; if loading returned null, the next call tries again.
        if (m_ResourceBundle == null)
        {
            m_ResourceBundle = getResourceBundle("AgentStrings");
        }

        try
        {
            msg_txt = m_ResourceBundle.getString(msg_id);
        }
        catch (MissingResourceException mre)
        {
            // A missing key yields an empty string instead of an exception.
            msg_txt = "";
            Trace.println(Trace.TRACE_PRINT_ERROR,
                          "AgentResource getString - Caught a missing resource exception for "
                          + msg_id);
        }

        return msg_txt;
    }

    /**
     * Get the locale specific resource bundle for the given base name.
     *
     * @return the resource bundle, or null if it could not be loaded.
     */
    public static ResourceBundle getResourceBundle(String rscbFileNameRoot)
    {
        // Get the default locale from the system
        Locale locale = Locale.getDefault();

        // Get the locale's Language, Country, and Variant (variant is used for browser differences)
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String variant = locale.getVariant();

        String fileName = rscbFileNameRoot;
        int lastUnderscoreIdx = 0;
        ResourceBundle rscBundle = null;

        // Used only for its Class, so resource names resolve against this package.
        m_AgentClass = new AgentResource();

        // Build the most specific name first (root_language_country_variant);
        // the loop below strips one component at a time until a class is found.
        if (language.length() > 0)
        {
            fileName += "_" + language;
            if (country.length() > 0)
            {
                fileName += "_" + country;
                if (variant.length() > 0)
                {
                    fileName += "_" + variant;
                }
            }
        }

        // With root AgentStrings and locale en_US, this tries AgentStrings_en_US.class, then
        // AgentStrings_en.class, then AgentStrings.class. It stops at the first match, or at the
        // bare root once no underscore is left.
        while (true)
        {
            // need to get the filename before adding the extension, so we can
            // remove the extension and manipulate the filename to check files
            // by taking off "_variant" then "_country" etc.
            String fullClassFileName = fileName + ".class";

            Trace.println(Trace.TRACE_PRINT_DEBUG, "getResourceBundle: Trying to find resource file "
                          + fullClassFileName);

            // look the full file name with no modifictions and see if the class file can be found
            if (m_AgentClass.getClass().getResource(fullClassFileName) != null)
            {
                Trace.println(Trace.TRACE_PRINT_DEBUG, "getResourceBundle: Found resource file "
                              + fullClassFileName + ". Getting resource bundle.");
                break;
            }

            Trace.println(Trace.TRACE_PRINT_DEBUG, "getResourceBundle: Resource file " + fullClassFileName
                          + " was not found");

            // failed to find resource bundle, strip the last component from the filename
            lastUnderscoreIdx = fullClassFileName.lastIndexOf("_");

            // nothing left to strip: fall back to loading the default bundle.
            if ((fullClassFileName.compareTo(rscbFileNameRoot) == 0) ||
                (lastUnderscoreIdx == -1))
            {
                Trace.println(Trace.TRACE_PRINT_DEBUG, "getResourceBundle: "
                              + "Unable to find any locale specific resource files. "
                              + "Loading the default.");
                break;
            }

            // Drops ".class" together with the last suffix, so fileName never carries the
            // extension into the next pass.
            fileName = fullClassFileName.substring(0, lastUnderscoreIdx);
        }

        // Before getting the bundle remove the class extension, we need the bundle name,
        // not the file name.
        lastUnderscoreIdx = fileName.lastIndexOf(".class");
        if (lastUnderscoreIdx != -1)
        {
            fileName = fileName.substring(0, lastUnderscoreIdx);
        }

        // The package path is prepended because getBundle resolves names from the classpath root,
        // not relative to this class.
        String ResourceBundleName = "zaltevo/versioned/agent/" + fileName;

        Trace.println(Trace.TRACE_PRINT_DEBUG, "getResourceBundle: Loading resource bundle "
                      + ResourceBundleName);

        try
        {
            // The root locale asks for exactly the chosen name, since the locale suffix is already
            // part of it.
            rscBundle = ResourceBundle.getBundle(ResourceBundleName, new Locale("", "", ""));
        }
        catch(MissingResourceException e)
        {
            Trace.println(Trace.TRACE_PRINT_ERROR, "getResourceBundle: "
                          + "Unable to load resource file " + ResourceBundleName);
            rscBundle = null;
        }

        // Null means even the chosen bundle could not be loaded.
        return rscBundle;
    }
}
