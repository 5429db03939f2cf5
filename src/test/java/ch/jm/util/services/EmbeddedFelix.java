package ch.jm.util.services;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts and stops the Apache Felix OSGi framework inside this JVM, for the tests and the example.
 */
public final class EmbeddedFelix {

    private EmbeddedFelix() {
    }

    /**
     * Start a framework whose storage lies under target/ and is cleaned on first init.
     * @return the started framework; its system bundle's context is the one to use
     * @throws BundleException if the framework cannot start
     */
    public static Framework start() throws BundleException {
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);

        FrameworkFactory factory = ServiceLoader.load(FrameworkFactory.class).iterator().next();
        Framework framework = factory.newFramework(config);
        framework.start();
        return framework;
    }

    /**
     * Stop the framework and wait until it has stopped.
     * @param framework the framework that {@link #start()} returned
     * @throws Exception if it cannot be stopped
     */
    public static void stop(Framework framework) throws Exception {
        framework.stop();
        framework.waitForStop(10000);
    }
}
