package ch.jm.util.services.osgi;

import ch.jm.util.services.backend.ServiceTrackerBackend;
import ch.jm.util.services.backend.ServicesBackend;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * OSGi Service Provider Interface implementation.
 * 
 */
public class ServicesOSGi implements ServicesBackend {

    private BundleContext context;
    /**
     * There is one backend tracker per interface, so every delegator for that interface shares it
     * and its OSGi trackers.
     */
    private Map<Class<?>, ServiceTrackerImpl<?>> serviceTrackers = new HashMap<Class<?>, ServiceTrackerImpl<?>>();

    /**
     * Constructor. The OSGi context. Usually, this is retrieved from your
     * OSGi entry point. For example when your class implements
     * org.osgi.framework.BundleActivator, then you need to store the context
     * passed to you in your start method.
     * 
     * @param context the current bundle's context to access the OSGi framework with
     */
    public ServicesOSGi(BundleContext context) {
        this.context = context;
    }

    @Override
    public String getType()
    {
        return "OSGi";
    }

    /**
     * Close all currently active trackers. After calling close,
     * nobody is allowed to call any methods on this services object anymore.
     */
    public synchronized void close() {

        for (Iterator<ServiceTrackerImpl<?>> iter = serviceTrackers.values().iterator(); iter.hasNext();) {
            ServiceTrackerImpl<?> tracker = iter.next();

            // The entry leaves the map before its OSGi trackers are closed. A later
            // getServiceTracker would then build a new tracker rather than return a closed one.
            iter.remove();
            tracker.close();
        }
    }

    @Override
    public synchronized <T> ServiceTrackerBackend<T> getServiceTracker(Class<T> providerIntf) {

        @SuppressWarnings("unchecked")
        ServiceTrackerImpl<T> tracker = (ServiceTrackerImpl<T>)serviceTrackers.get(providerIntf);
        // Trackers are created lazily and kept for the lifetime of this backend.
        if (tracker == null) {
            tracker = new ServiceTrackerImpl<T>(context, providerIntf);
            serviceTrackers.put(providerIntf, tracker);
        }

        return tracker;
    }
}
