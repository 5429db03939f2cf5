package ch.jm.util.services;

/**
 * The service interface that the tests and the example ask for. Its plain Java
 * providers are listed in META-INF/services/ch.jm.util.services.Greeting.
 */
public interface Greeting {

    /**
     * @return the greeting's text
     */
    String greet();
}
