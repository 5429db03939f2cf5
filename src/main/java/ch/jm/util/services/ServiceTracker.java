package ch.jm.util.services;

/**
 * A ServiceTracker is the main class that you should use to get Services.
 * It will get the backend provider (iff availble) and return it to the client.
 *
 * To get a ServiceTracker use this code:
 * @example
 * ServiceTracker<MyService> tracker = services.getServiceTracker(MyService.class);
 *
 * @param <T> the interface type of the service
 */
public interface ServiceTracker<T>
{
    /**
     * Add a listener for new services. Each service instance is only provided once to
     * ServiceListeners.
     * @param serviceListener the service listener
     */
    void addServiceListener(ServiceListener<T> serviceListener);

    /**
     * Removes a listener from the list of services.
     * @param serviceListener the serviceListener to remove
     */
    void removeServiceListener(ServiceListener<T> serviceListener);

    /**
     * Return the name of the service. This is usually the name of the class/interface
     * that you passed into Services.getServiceTracker(),
     * @return the name of the service
     */
    String getServiceName();
}
