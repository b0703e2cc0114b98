/*
 * Supplies translated message text from the XML bundle named messages, loaded once when the class
 * initializes. The constructor tries the default locale and, if that lookup throws, retries with
 * English fixed; tr then reads keys from whichever bundle was loaded.
 */
package pl.aldelin.javapos.utils.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class I18n
{
    private static final Logger log=LogManager.getLogger(I18n.class);
    private static I18n instance;
    ResourceBundle bundle = null;
    
    static 
    {
        instance=new I18n();
    }
    
    private I18n()
    {
        try
        {
            bundle = ResourceBundle.getBundle("messages", new XMLResourceBundleControl());
        }
        catch(Exception ex)
        {
            bundle = null;
            log.warn("Unable to find messages bundle for locale "+Locale.getDefault().toString());
        }
       if(bundle==null)
       {
            try
            {
                // Drops cached lookup results so the English retry searches again instead of
                // reusing what the first attempt cached.
                ResourceBundle.clearCache();
                bundle = ResourceBundle.getBundle("messages", new XMLResourceBundleControl(Locale.ENGLISH));
            }
            catch(Exception ex)
            {
                log.error("Unable to find English messages bundle. "+ex.getMessage());
                // With no bundle at all, the failure escapes the static initializer and the class
                // cannot be used.
                throw ex;
            }
       }
        log.debug("Translation services created for locale "+bundle.getLocale());

            
    }
    private static I18n getInstance()
    {
        return instance;
    }
    public static String tr(String key)
    {
        // Missing keys and lookup errors are logged, and the key wrapped in double brackets is
        // returned, e.g. tr("x") gives [[x]].
        String s="[["+key+"]]";
        try
        {
            s=getInstance().bundle.getString(key);
        }
        catch(MissingResourceException ex)
        {
            log.error(String.format("Translation for [%s] not found.",key));
        }
        catch(Exception ex)
        {
            log.error(String.format("Error retrieving translation for [%s]: %s",key,ex.getMessage()));
        }
        return s;
    }
}
