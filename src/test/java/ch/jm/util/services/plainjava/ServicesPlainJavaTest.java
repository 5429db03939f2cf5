/*
 * Checks the default plain Java backend of Services against the listed Greeting providers. The
 * first test gives two listeners the providers, removes one listener through its tracker and
 * checks which instances each saw. The second attaches a java.util.logging handler to the logger
 * named after ServiceTrackerImpl and checks the three reports the broken entries raise, while only
 * Hello and Hallo are delivered.
 */
package ch.jm.util.services.plainjava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ch.jm.util.services.Greeting;
import ch.jm.util.services.RecordingListener;
import ch.jm.util.services.ServiceTracker;
import ch.jm.util.services.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * Finding providers through the plain Java backend, the default of {@link Services}.
 * The providers are listed in src/test/resources/META-INF/services/ch.jm.util.services.Greeting.
 */
public class ServicesPlainJavaTest {

    /**
     * Compares by text, since each listener gets its own instances.
     */
    private static List<String> texts(List<Greeting> greetings) {
        List<String> texts = new ArrayList<String>();
        for (Greeting greeting : greetings) {
            texts.add(greeting.greet());
        }
        return texts;
    }

    @Test
    public void eachListenerGetsNewInstancesOfTheListedProvidersAndLosesThemOnRemove() {
        Services services = new Services();
        RecordingListener first = new RecordingListener();
        RecordingListener second = new RecordingListener();
        services.addListener(Greeting.class, first);
        services.addListener(Greeting.class, second);

        // Comments, blank lines and the spaces around a name are not names, and the
        // repeated provider is made once.
        assertEquals(Arrays.asList("Hello", "Hallo"), texts(first.added));
        assertEquals(Arrays.asList("Hello", "Hallo"), texts(second.added));
        // Each listener is given separate instances of the same provider.
        assertNotSame(first.added.get(0), second.added.get(0));

        ServiceTracker<Greeting> tracker = services.getServiceTracker(Greeting.class);
        // One tracker per service type: asking again returns the same object.
        assertSame(tracker, services.getServiceTracker(Greeting.class));
        tracker.removeServiceListener(first);
        // List equality is element by element, so the listener loses exactly the instances it was
        // given, in the same order.
        assertEquals(first.added, first.removed);
        assertTrue(second.removed.isEmpty());
    }

    @Test
    public void missingForeignAndUnmakeableProvidersAreLoggedAndSkipped() {
        final List<String> logged = new ArrayList<String>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Stores level and message as one string, built the same way as the expected
                // prefixes below.
                logged.add(record.getLevel() + " " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Logger.getLogger returns the one logger of that name, so the handler sees what is logged
        // to it.
        Logger logger = Logger.getLogger(ServiceTrackerImpl.class.getName());
        logger.addHandler(handler);
        try {
            RecordingListener listener = new RecordingListener();
            new Services().addListener(Greeting.class, listener);

            // Hallo is listed after the class that is no Greeting.
            assertEquals(Arrays.asList("Hello", "Hallo"), texts(listener.added));
            // Only the three broken providers are reported: no comment or blank line was
            // taken for a class name.
            assertEquals(3, logged.size());
            assertTrue(logged.get(0), logged.get(0).startsWith(Level.WARNING + " Class does not implement ch.jm.util.services.Greeting: ch.jm.util.services.RecordingListener"));
            assertTrue(logged.get(1), logged.get(1).startsWith(Level.WARNING + " Class could not be found: ch.jm.util.services.NoSuchGreeting"));
            // TextGreeting has no no-argument constructor, so making it fails; startsWith allows
            // further text after the message.
            assertTrue(logged.get(2), logged.get(2).startsWith(Level.SEVERE + " Service for class ch.jm.util.services.TextGreeting could not be instantiated"));
        }
        finally {
            // The logger is shared across the JVM, so the handler is removed even when an
            // assertion fails.
            logger.removeHandler(handler);
        }
    }
}
