/*
 * Runs a fresh embedded Felix framework around each test and checks two listeners on a Services
 * object backed by ServicesOSGi against real registrations. One service is registered before
 * tracking starts and others after. The test then checks what each listener hears when a service
 * is unregistered, when one listener is removed and when the backend is closed, after which
 * nothing further reaches the listener.
 */
package ch.jm.util.services.osgi;

import static org.junit.Assert.assertEquals;

import ch.jm.util.services.EmbeddedFelix;
import ch.jm.util.services.Greeting;
import ch.jm.util.services.RecordingListener;
import ch.jm.util.services.Services;
import ch.jm.util.services.TextGreeting;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

/**
 * Tracking services through the OSGi backend, in a real framework.
 */
public class ServicesOSGiTest {

    private Framework framework;

    @Before
    public void startFramework() throws Exception {
        framework = EmbeddedFelix.start();
    }

    @After
    public void stopFramework() throws Exception {
        EmbeddedFelix.stop(framework);
    }

    /** The framework gives no order for the services that a closing tracker removes. */
    private static void assertSameServices(List<Greeting> expected, List<Greeting> actual) {
        assertEquals(expected.size(), actual.size());
        // The size check catches a duplicate that the set comparison would hide.
        assertEquals(new HashSet<Greeting>(expected), new HashSet<Greeting>(actual));
    }

    @Test
    public void listenersFollowTheRegisteredServicesUntilTheBackendCloses() {
        BundleContext context = framework.getBundleContext();
        Greeting before = new TextGreeting("before");
        ServiceRegistration<?> beforeRegistration = context.registerService(Greeting.class.getName(), before, null);

        ServicesOSGi backend = new ServicesOSGi(context);
        Services services = new Services(backend);
        RecordingListener removedByCaller = new RecordingListener();
        RecordingListener removedByClose = new RecordingListener();
        services.addListener(Greeting.class, removedByCaller);
        services.addListener(Greeting.class, removedByClose);
        // A service registered before the backend existed is still delivered when the listener is
        // added.
        assertEquals(Arrays.asList(before), removedByCaller.added);

        Greeting after = new TextGreeting("after");
        ServiceRegistration<?> afterRegistration = context.registerService(Greeting.class.getName(), after, null);
        assertEquals(Arrays.asList(before, after), removedByCaller.added);
        assertEquals(Arrays.asList(before, after), removedByClose.added);

        beforeRegistration.unregister();
        assertEquals(Arrays.asList(before), removedByCaller.removed);

        Greeting still = new TextGreeting("still");
        context.registerService(Greeting.class.getName(), still, null);
        // Removing the listener reports the two services it still held, after and still, on top of
        // the earlier removal of before.
        services.getServiceTracker(Greeting.class).removeServiceListener(removedByCaller);
        assertSameServices(Arrays.asList(before, after, still), removedByCaller.removed);

        backend.close();
        // The remaining listener heard of before from its unregistration, and of after and still
        // from the close.
        assertSameServices(Arrays.asList(before, after, still), removedByClose.removed);
        // Once the backend is closed, neither unregistering after nor registering late reaches the
        // listener.
        afterRegistration.unregister();
        context.registerService(Greeting.class.getName(), new TextGreeting("late"), null);
        assertEquals(Arrays.asList(before, after, still), removedByClose.added);
        assertSameServices(Arrays.asList(before, after, still), removedByClose.removed);
    }
}
