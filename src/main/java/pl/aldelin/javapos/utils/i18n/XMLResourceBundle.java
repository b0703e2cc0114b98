/*
 * Loads key-value pairs once, in the package-private constructor, from a Properties XML stream and
 * serves them as a ResourceBundle's lookups and key list.
 */
package pl.aldelin.javapos.utils.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * A bundle read from a properties XML file (java.util.Properties.loadFromXML).
 */
public class XMLResourceBundle extends ResourceBundle
{
    private final Properties props = new Properties();

    XMLResourceBundle(InputStream stream) throws IOException
    {
        props.loadFromXML(stream);
    }

    @Override
    protected Object handleGetObject(String key)
    {
        // A missing key yields null, which lets ResourceBundle try a parent bundle before it
        // throws MissingResourceException.
        return props.getProperty(key);
    }

    @Override
    public Enumeration<String> getKeys()
    {
        return Collections.enumeration(props.stringPropertyNames());
    }
}
