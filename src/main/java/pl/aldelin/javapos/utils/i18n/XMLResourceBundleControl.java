/*
 * Lets ResourceBundle.getBundle read bundles from XML files on the class path. getFormats offers
 * only the xml format, and newBundle maps the base name and locale to a resource name, opens it
 * through the class loader and parses it with XMLResourceBundle. A locale passed to the
 * constructor replaces every locale getBundle asks for.
 */
package pl.aldelin.javapos.utils.i18n;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XMLResourceBundleControl extends ResourceBundle.Control 
{
        private static final Logger log=LogManager.getLogger(XMLResourceBundleControl.class);
        private static final String XML = "xml";
        private static final List<String> SINGLETON_LIST = Collections.singletonList(XML);
        private Locale locale=null;

        /**
         * Without a locale, the candidate locales chosen by getBundle are used as given.
         */
        XMLResourceBundleControl() 
        {
        }
        XMLResourceBundleControl(Locale locale)
        {
            this.locale = locale;
        }
        @Override
        public ResourceBundle newBundle(final String baseName, Locale locale, final String format, final ClassLoader loader,
                final boolean reload) throws IllegalAccessException, InstantiationException, IOException 
        {
            // a fixed locale given at construction overrides the requested one
            if (this.locale != null) locale=this.locale;
            if (baseName == null || locale == null || format == null || loader == null) 
            {
                throw new IllegalArgumentException("baseName, locale, format and loader cannot be null");
            }

            ResourceBundle bundle = null;
            if (!format.equals(XML)) throw new IllegalArgumentException("format must be " + XML);

            // For example messages with Locale.ENGLISH gives messages_en, and toResourceName then
            // adds the extension to give messages_en.xml.
            final String bundleName = toBundleName(baseName, locale);

            final String resourceName = toResourceName(bundleName, format);
            log.debug("About to open resource bundle: "+resourceName);
            final URL url = loader.getResource(resourceName);
            // Returning null rather than throwing tells getBundle this candidate is absent, so it
            // moves on to the next locale.
            if (url == null) return bundle;

            final URLConnection connection = url.openConnection();
            if (connection == null) return bundle;

            if (reload) 
            {
                // On reload, bypass the connection's cache so changed file content is read.
                connection.setUseCaches(false);
            }

            // Both streams are closed when parsing ends, whether or not it throws.
            try (final InputStream stream = connection.getInputStream();
                    final BufferedInputStream bis = new BufferedInputStream(stream);) 
            {
                bundle = new XMLResourceBundle(bis);
                log.debug("Bundle loaded.");
            }

            return bundle;
        }

        @Override
        public List<String> getFormats(final String baseName) 
        {
            return SINGLETON_LIST;
        }
}
