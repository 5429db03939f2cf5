package ch.jm.util.services.plainjava;

import ch.jm.util.services.Services;
import ch.jm.util.services.backend.ServiceTrackerBackend;
import ch.jm.util.services.backend.ServicesBackend;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Service Provider Interface for the simple Java approach.
 *
 */
public class ServicesPlainJava implements ServicesBackend {

    // All known ServiceTrackers, according to their content types
    private Map<Class<?>, ServiceTrackerImpl<?>> serviceTrackers = new WeakHashMap<Class<?>, ServiceTrackerImpl<?>>();

    @Override
    public String getType()
    {
        return "Plain Java";
    }

    @Override
    public <T> ServiceTrackerBackend<T> getServiceTracker(Class<T> providerIntf)
    {
        // The class loader is computed on every call but is only used when the tracker for this
        // interface is first created.
        return getServiceTracker(providerIntf, getClassLoaderFor(providerIntf));
    }

    private synchronized <T> ServiceTrackerBackend<T> getServiceTracker(Class<T> providerIntf, ClassLoader classLoader)
    {
        @SuppressWarnings("unchecked")
        ServiceTrackerImpl<T> tracker = (ServiceTrackerImpl<T>)serviceTrackers.get(providerIntf);
        if (tracker == null) {
            tracker = new ServiceTrackerImpl<T>(providerIntf, classLoader);
            serviceTrackers.put(providerIntf, tracker);
        }

        return tracker;
    }

    /**
     * Return the class loader for the provider interface: the interface's own class loader,
     * else the one of {@link Services}, else the system class loader.
     * @param providerIntf the requested service interface that is searched for
     * @return the best class loader to use
     */
    private static ClassLoader getClassLoaderFor(Class<?> providerIntf)
    {
        ClassLoader cl = providerIntf.getClassLoader();
        // getClassLoader returns null for classes loaded by the bootstrap loader, for example
        // interfaces in java.*. Such interfaces fall back to the loader of Services.
        if (cl == null) {
            cl = Services.class.getClassLoader();
        }

        if (cl == null) {
            // This is the last resort, so the method never returns null.
            cl = ClassLoader.getSystemClassLoader();
        }

        return cl;
    }
}
