package ch.jm.util.services;

/**
 * A {@link Greeting} with no no-argument constructor: the plain Java backend cannot
 * make it, so the tests register it as an OSGi service.
 */
public class TextGreeting implements Greeting {

    private final String text;

    public TextGreeting(String text) {
        this.text = text;
    }

    @Override
    public String greet() {
        return text;
    }
}
