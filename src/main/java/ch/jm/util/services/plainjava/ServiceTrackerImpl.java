package ch.jm.util.services.plainjava;

import ch.jm.util.services.ServiceListener;
import ch.jm.util.services.backend.ServiceTrackerBackend;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Simple Java based service provider that uses a file on the classpath to look
 * up services.
 * 
 * <p>
 * The providers of a service interface are listed in the files
 * {@code META-INF/services/<fully-qualified name of the service interface>}
 * found through the class loader. For example, the providers of
 * javax.sql.DataSource are listed in {@code META-INF/services/javax.sql.DataSource}
 * and are tracked through:
 * 
 * <pre>
 * services.getServiceTracker(javax.sql.DataSource.class)
 * </pre>
 * 
 * <p>
 * The provider-configuration file is a list of the fully-qualified class names
 * of the provider classes; it is read by {@link Parser}.
 * 
 * <p>
 * All of the files found on the class path are read, and every listed class is
 * instantiated and passed to the listeners.
 *
 * @param <T> the type of service that is being tracked
 */
class ServiceTrackerImpl<T> implements ServiceTrackerBackend<T> {

    private static final Logger LOGGER = Logger.getLogger(ServiceTrackerImpl.class.getName());

    private Class<T> serviceIntf;
    private ClassLoader classLoader;

    /**
     * This is null until the first getClasses call. The provider files are read only once, so
     * later changes on the class path are not seen.
     */
    private List<Class<? extends T>> cachedClasses;

    // All listeners, and their services
    private Map<ServiceListener<T>, List<T>> listeners = new WeakHashMap<ServiceListener<T>, List<T>>();

    /**
     * Constructor.
     *
     * @param serviceIntf the interface that the provider may give
     * @param classLoader the class loader that should be used when trying to locate file with 
     *   pre-defined implementation classes. The class loader is also used to load the implementation
     *   classes.
     */
    public ServiceTrackerImpl(Class<T> serviceIntf, ClassLoader classLoader) {
        this.serviceIntf = serviceIntf;
        this.classLoader = classLoader;
    }

    @Override
    public void addServiceListener(ServiceListener<T> listener) {
        // Every listener gets its own fresh instances, so two listeners never share a provider
        // object.
        List<T> instances = new ArrayList<T>();

        List<Class<? extends T>> classes = getClasses();
        for (Class<? extends T> clazz : classes) {
            try {
                // Each listed class needs an accessible no-argument constructor. Instantiation
                // failures are logged and skipped, so one broken provider does not hide the
                // others.
                T instance = clazz.newInstance();

                // Send instance to listener
                listener.added(instance);
                
                // Add instance to list of events that need to be sent when the listener is removed
                instances.add(instance);
            }
            catch (InstantiationException e) {
                LOGGER.log(Level.SEVERE, "Service for class " + clazz.getName() + " could not be instantiated: " +
                        e.getMessage(), e);
            }
            catch (IllegalAccessException e) {
                LOGGER.log(Level.SEVERE, "Illegal access instantiating class " + clazz.getName() + ": " +
                        e.getMessage(), e);
            }
        }

        // The WeakHashMap key lets the entry vanish once the listener is collected. Adding the
        // same listener again replaces its list, so removal reports only the latest instances.
        listeners.put(listener, instances);
    }

    @Override
    public void removeServiceListener(ServiceListener<T> listener)
    {
        // An unknown or already removed listener gets no events. Otherwise removed is called with
        // exactly the instances that added delivered.
        List<T> instances = listeners.remove(listener);
        if (instances != null) {
            for (T instance : instances){
                listener.removed(instance);
            }
        }
    }

    /**
     * Find all classes that implement the request services type.
     * @return a list of all classes that implement the selected
     * service
     */
    private List<Class<? extends T>> getClasses()
    {
        if (cachedClasses != null) {
            return cachedClasses;
        }

        List<String> classNames = new ArrayList<String>();

        String serviceFile = "META-INF/services/" + getServiceName();
        try {
            // Every matching file on the class path is returned. Providers listed in several jars
            // are combined into one list.
            Enumeration<URL> e = classLoader.getResources(serviceFile);
            while (e.hasMoreElements()) {
                URL u = e.nextElement();

                try {
                    InputStream in = u.openStream();
                    try {
                        Parser.parseFile(in, classNames);
                    }
                    finally {
                        // The stream is closed even when parsing fails.
                        in.close();
                    }
                }
                catch (IOException ioe) {
                    // An unreadable file is logged, and the remaining files are still read.
                    LOGGER.log(Level.WARNING, "I/O error while loading service provider configuration file: " + u.toExternalForm(), ioe);
                }
            }
        }
        catch (IOException ioe) {
            LOGGER.log(Level.WARNING, "I/O error while getting service provider configuration file: " + serviceFile, ioe);
        }

        // The cache is set even when the lookup failed or found nothing, so the lookup is never
        // retried. An empty list means listeners get no added events.
        cachedClasses = new ArrayList<Class<? extends T>>();
        for (Iterator<String> iter = classNames.iterator(); iter.hasNext();) {
            String className = iter.next();

            try {
                // asSubclass throws ClassCastException for a listed class that does not implement
                // serviceIntf. Such a class is logged and skipped like a missing one, so the
                // classes listed after it still reach the cache.
                Class<? extends T> clazz = classLoader.loadClass(className).asSubclass(serviceIntf);
                cachedClasses.add(clazz);
            }
            catch (ClassNotFoundException cnfe) {
                LOGGER.log(Level.WARNING, "Class could not be found: " + className, cnfe);
            }
            catch (ClassCastException cce) {
                LOGGER.log(Level.WARNING, "Class does not implement " + getServiceName() + ": " + className, cce);
            }
        }

        return cachedClasses;
    }

    @Override
    public String getServiceName()
    {
        return serviceIntf.getName();
    }

    @Override
    public String toString()
    {
        return "Plain Java based Service Tracker: " + getServiceName();
    }
}
