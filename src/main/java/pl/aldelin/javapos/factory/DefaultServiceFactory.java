/*
 * Creates JavaPOS service instances: reads the service class name from the entry, instantiates it
 * reflectively and, when the instance implements Connectable, gives it a Connection built by
 * DefaultConnectionFactory from the same entry. Any failure during creation is reported as
 * JposException with JPOS_E_NOSERVICE.
 */
package pl.aldelin.javapos.factory;

import java.lang.reflect.Constructor;
import java.util.Iterator;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.aldelin.javapos.service.Connectable;

public class DefaultServiceFactory implements JposServiceInstanceFactory {

    private static final Logger log = LogManager.getLogger(DefaultServiceFactory.class);

    @Override
    public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {

        log.debug("createInstance: " + logicalName);
        // Checked before the try block so this specific message is thrown as it is and not
        // replaced by the generic one below.
        if (!entry.hasPropertyWithName(JposEntry.SERVICE_CLASS_PROP_NAME)) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "The JposEntry does not contain the '" +
                    JposEntry.SERVICE_CLASS_PROP_NAME + "' property");
        }

        if (log.isDebugEnabled()) {
            Iterator<JposEntry.Prop> props = entry.getProps();
            while (props.hasNext()) {
                JposEntry.Prop prop = props.next();
                log.debug("  property: " + prop.getName() + "=" + prop.getValueAsString());
            }
        }

        try {
            // A property value that is not a String throws ClassCastException here, which the
            // catch below wraps.
            String className = (String) entry.getPropertyValue(JposEntry.SERVICE_CLASS_PROP_NAME);
            log.debug("creating class: " + className);
            Class<?> clazz = Class.forName(className);
            // getConstructor finds only a public no-argument constructor, so the service class
            // must declare one.
            Constructor<?> constructor = clazz.getConstructor();
            JposServiceInstance instance = (JposServiceInstance) constructor.newInstance();

            if (instance instanceof Connectable) {
                log.debug("Service is connectable");
                ((Connectable) instance).setConnection(new DefaultConnectionFactory().createInstance(entry));
            }

            return instance;
        } catch (Exception exception) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not create service instance", exception);
        }
    }
}
