package ch.jm.util.services;

import ch.jm.util.services.osgi.ServicesOSGi;

import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * The README's example: a caller gets the plain Java providers of {@link Greeting},
 * then switches to the services registered in an OSGi framework.
 * Run it with: mvn -q test-compile exec:java
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // The library holds listeners weakly, so this local keeps it alive.
        ServiceListener<Greeting> listener = new ServiceListener<Greeting>() {
            @Override
            public void added(Greeting service) {
                System.out.println(">> added " + service.greet());
            }

            @Override
            public void removed(Greeting service) {
                System.out.println(">> removed " + service.greet());
            }
        };

        Services services = new Services();
        services.addListener(Greeting.class, listener);

        Framework framework = EmbeddedFelix.start();
        try {
            BundleContext context = framework.getBundleContext();
            context.registerService(Greeting.class.getName(), new TextGreeting("Hoi from OSGi"), null);
            services.setServicesBackend(new ServicesOSGi(context));
        }
        finally {
            EmbeddedFelix.stop(framework);
        }
    }
}
