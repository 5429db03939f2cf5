package ch.jm.util.services.backend;

import ch.jm.util.services.ServiceListener;

/**
 * Backend for ServiceTracker methods.
 *
 * @param <T> the type of service this backend is able to handle
 */
public interface ServiceTrackerBackend<T> {

    /**
     * Listen for services that are found and fire {@link ServiceListener#added(Object)}
     * events. When the service is no longer available then the listener will get the event.
     * If a service is already available, then the {@link ServiceListener#added(Object)}
     * event will be fired immediately.
     * @param listener the listener to call
     */
    void addServiceListener(ServiceListener<T> listener);

    /**
     * Remove a service listener (typically one that was added through {@link #addServiceListener(ServiceListener)}).
     * @param listener the listener to remove
     */
    void removeServiceListener(ServiceListener<T> listener);

    /**
     * Return the name of the service that is reflected through this tracker.
     * @return the name of the service, typically the name of the class that
     * is being tracked
     */
    String getServiceName();
}
