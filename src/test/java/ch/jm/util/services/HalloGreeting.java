package ch.jm.util.services;

/**
 * A second plain Java provider of {@link Greeting}.
 */
public class HalloGreeting implements Greeting {

    @Override
    public String greet() {
        return "Hallo";
    }
}
