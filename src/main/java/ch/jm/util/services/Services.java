package ch.jm.util.services;

import ch.jm.util.services.backend.ServicesBackend;
import ch.jm.util.services.plainjava.ServicesPlainJava;

import java.util.HashMap;
import java.util.Map;

/**
 * Services is the entry point from which all services can be requested through
 * the Class or Interface that describes the service that should be requested.
 *
 * To obtain a {@link ServiceTracker} simply call
 * {@link #getServiceTracker(Class)} with the class descriptor for the service
 * you want to get as the argument.
 *
 * @see ServiceTracker
 * @see ServiceListener
 *
 */
public class Services {
    /** The original instance (backed by the simple, plain Java getServiceTracker) */
    private final ServicesBackend originalInstance = new  ServicesPlainJava();

    /** The instance */
    private ServicesBackend activeInstance = originalInstance;

    /** All ServiceTrackerDelegators */
    private final Map<Class<?>, ServiceTrackerDelegator<?>> serviceTrackers = new HashMap<Class<?>, ServiceTrackerDelegator<?>>();

    /**
     * Constructor. Using this constructor is the same as doing:
     * <pre>
     * Services services = new Services();
     * services.setServicesBackend(serviceTrackerSpi);
     * </pre>
     * 
     * Use this method if you need to have some special backend.
     * 
     * @param serviceTrackerSpi the implementation uses as backend to locate services
     * 
     * @see #Services()
     */
    public Services(ServicesBackend serviceTrackerSpi)
    {
        // Field initializers have run by now, and the map is still empty. So this call only
        // replaces activeInstance and moves no trackers.
        this();

        setServicesBackend(serviceTrackerSpi);

    }
    
    static
    {
        System.out.println("==============================================================");
    }

    /**
     * Constructor. This Services object will initially be backed by the {@link ServicesPlainJava} backend.
     * If the Application is running inside an OSGi container, then the backend can be replaced
     * through {@link #setServicesBackend(ServicesBackend)}.
     * 
     * @see #Services(ServicesBackend)
     */
    public Services()
    {
        System.out.println("- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -");
    }

    /**
     * Replace the currently active {@link ServicesBackend} backend. Passing null
     * restores the original plain Java backend. All trackers handed out so far
     * are moved to the new backend.
     *
     * @param backend the implementation used as backend to locate services
     */
    public void setServicesBackend(ServicesBackend backend)
    {
        // Same monitor as getServiceTracker, so no delegator can be created for the old backend
        // while this loop moves the existing ones.
        synchronized (this) {
            if (backend == null) {
                // Null restores the plain Java backend rather than leaving no backend at all.
                activeInstance = originalInstance;
            }
            else {
                activeInstance = backend;
            }

            for (ServiceTrackerDelegator<?> tracker : serviceTrackers.values()) {
                System.out.println("Changing backend on " + tracker + " to " + activeInstance);
                // Each delegator also locks itself while moving its listeners. The lock order is
                // always this object first, then the delegator.
                tracker.changeServicesBackend(activeInstance);
            }
        }
    }

    /**
     * Get the {@link ServiceTracker}. Trackers are cached per interface, so the same
     * tracker is returned for repeated calls.
     * The type of the result is the result of the class being searched for.
     * @param <T> the type of the result that is returned, eg. the <T> until the serviceInterface
     * @param serviceInterface the interface to search for
     * @return the tracker for the service
     */
    public <T> ServiceTracker<T> getServiceTracker(Class<T> serviceInterface)
    {
        synchronized(this) {
            @SuppressWarnings("unchecked")
            ServiceTrackerDelegator<T> tracker = (ServiceTrackerDelegator<T>)serviceTrackers.get(serviceInterface);
            if (tracker != null) {
                System.out.println("Cache hit for " + serviceInterface);
            }
            else {
                System.out.println("Cache MISS for " + serviceInterface);
                // A new delegator binds to whichever backend is active now. Later switches reach
                // it because it stays in the map.
                tracker = new ServiceTrackerDelegator<T>(activeInstance, serviceInterface);
                serviceTrackers.put(serviceInterface, tracker);
            }

            System.out.println("Returning tracker: " + tracker);
            return tracker;
        }
    }

    /**
     * Listen for Services.
     * 
     * It will work like this:
     * 
     * <pre>
     * services.getServiceTracker(serviceClass).addServiceListener(listener);
     * </pre>
     * 
     * @param <T> the type of the object the listener will listen on
     * @param serviceClass the class being listened for
     * @param listener the listener to register
     */
    public <T> void addListener(Class<T> serviceClass, ServiceListener<T> listener)
    {
        // The delegator stays cached in the map, but the listener is held only weakly. The caller
        // must keep its own reference to the listener.
        ServiceTracker<T> tracker = getServiceTracker(serviceClass);
        tracker.addServiceListener(listener);
    }
}
