package ch.jm.util.services;

/**
 * ServiceListeners can be used to get notified when a new Service is added or an existing one is removed.
 * ServiceListeners are usually implemented as inner classes inside the class that needs to listen for
 * new services.
 *
 * @param <T> the generics type of the service
 */
public interface ServiceListener<T> {

    /**
     * When a new Service is found this method will be called with a not null service.
     * @param service the new service that was found
     */
    void added(T service);

    /**
     * When a service that was found previously is removed then this method will be called.
     * @param service the service that was removed
     */
    void removed(T service);

}
