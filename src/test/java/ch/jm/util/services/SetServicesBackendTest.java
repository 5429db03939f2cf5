/*
 * Follows one listener through two backend switches of a Services object: from the default plain
 * Java providers to an embedded Felix registry holding one TextGreeting, then with null back
 * again, checking each time which services the listener saw removed and added.
 */
package ch.jm.util.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ch.jm.util.services.osgi.ServicesOSGi;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * Switching the backend of {@link Services} at run time moves its listeners along.
 */
public class SetServicesBackendTest {

    @Test
    public void listenersMoveToTheNewBackendAndBackToPlainJava() throws Exception {
        Framework framework = EmbeddedFelix.start();
        try {
            BundleContext context = framework.getBundleContext();
            Greeting registered = new TextGreeting("OSGi");
            context.registerService(Greeting.class.getName(), registered, null);

            Services services = new Services();
            RecordingListener listener = new RecordingListener();
            services.addListener(Greeting.class, listener);
            // Copied because listener.added keeps growing; these are the two plain providers.
            List<Greeting> plain = new ArrayList<Greeting>(listener.added);
            assertEquals(2, plain.size());

            services.setServicesBackend(new ServicesOSGi(context));
            assertEquals(plain, listener.removed);
            // Index 2, because entries 0 and 1 are the plain providers.
            assertEquals(registered, listener.added.get(2));
            assertEquals(3, listener.added.size());

            services.setServicesBackend(null);
            assertEquals(registered, listener.removed.get(2));
            assertEquals(3, listener.removed.size());
            // Entries from index 3 on came after the OSGi service.
            List<Greeting> plainAgain = listener.added.subList(3, listener.added.size());
            assertEquals(2, plainAgain.size());
            // HelloGreeting and HalloGreeting do not override equals, so contains compares
            // identity: the plain providers come back as new objects.
            assertFalse(plainAgain.contains(plain.get(0)) || plainAgain.contains(plain.get(1)));
        }
        finally {
            EmbeddedFelix.stop(framework);
        }
    }
}
