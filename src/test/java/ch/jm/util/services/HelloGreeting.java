package ch.jm.util.services;

/**
 * A plain Java provider of {@link Greeting}.
 */
public class HelloGreeting implements Greeting {

    @Override
    public String greet() {
        return "Hello";
    }
}
