package ch.jm.util.services.backend;

/**
 * Service Service Provider Interface...
 *
 */
public interface ServicesBackend {

    <T> ServiceTrackerBackend<T> getServiceTracker(Class<T> serviceInterface);

    /**
     * Print out what sort of backend is used
     * @return the type of the backend Service Provider that was found
     */
    String getType();
}
