/*
 * Wraps the OSGi service tracker for one service interface. Each added listener gets its own
 * ActiveTracker, which filters on the interface name and passes services that are added or removed
 * to that listener. Listeners are held only weakly. Removing a listener closes its trackers, along
 * with any tracker whose listener has been garbage collected. close() shuts down every tracker.
 */
package ch.jm.util.services.osgi;

import ch.jm.util.services.ServiceListener;
import ch.jm.util.services.backend.ServiceTrackerBackend;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * OSGi-specific service provider that wrappes the OSGi service tracker
 * (org.osgi.util.tracker.ServiceTracker).
 *
 * @param <T> the type of service that is being tracked
 */
class ServiceTrackerImpl<T> implements ServiceTrackerBackend<T> {

    private BundleContext context;
    private Class<T> providerIntf;
    /**
     * Holds one ActiveTracker per addServiceListener call, so adding the same listener twice opens
     * two trackers. A later remove closes both.
     */
    private List<ActiveTracker<T>> trackers = new ArrayList<ActiveTracker<T>>();

    /**
     * Constructor
     * @param context the OSGi context to use when searching for services
     * @param providerIntf the service being searched for
     */
    public ServiceTrackerImpl(BundleContext context, Class<T> providerIntf) {
        this.context = context;
        this.providerIntf = providerIntf;
    }

    /**
     * Close the OSGi service trackers that were created for the listeners
     */
    public synchronized void close() {
        System.out.println("Closing OSGi tracker for " + providerIntf);

        // Each tracker is closed before it is dropped, so the OSGi framework stops calling it.
        for (Iterator<ActiveTracker<T>> iter = trackers.iterator(); iter.hasNext();) {
            ActiveTracker<T> tracker = iter.next();

            tracker.close();
            iter.remove();
        }
    }

    @Override
    public synchronized void addServiceListener(final ServiceListener<T> listener) {

        // Matches services registered under the interface's fully qualified name, for example
        // "(objectClass=java.lang.Runnable)" for Runnable.
        String filterString = "(objectClass=" + providerIntf.getName() + ")";
        Filter filter;
        try
        {
            filter = FrameworkUtil.createFilter(filterString);
        }
        catch (InvalidSyntaxException isEx)
        {
            // The filter is built only from a class name, so the checked syntax exception is
            // rethrown unchecked.
            throw new RuntimeException("Programming error", isEx);
        }

        // Trackers whose listeners were collected are closed first, so the list does not grow with
        // dead entries.
        doHouseKeeping();
        
        ActiveTracker<T> tracker = new ActiveTracker<T>(context, filter, listener);
        // Opening can call addingService at once for services that are already registered. The
        // listener may therefore get added events before this method returns.
        tracker.open();
        System.out.println("Opening OSGi tracker for " + providerIntf);

        trackers.add(tracker);
    }

    /**
     * The type parameter T shadows the outer T. The inner class also reads the outer providerIntf.
     */
    private class ActiveTracker<T> extends ServiceTracker {

        private Reference<ServiceListener<T>> listenerRef;

        @SuppressWarnings("unchecked")
        public ActiveTracker(BundleContext context, Filter filter, ServiceListener<T> listener) {
            // A null customizer makes the OSGi tracker call this subclass's own addingService and
            // removedService.
            super(context, filter, null);

            // The weak reference keeps the tracker from holding the listener alive.
            this.listenerRef = new WeakReference<ServiceListener<T>>(listener);
        }

        private ServiceListener<T> getListener()
        {
            ServiceListener<T> listener = listenerRef.get();
            if (listener == null) {
                System.out.println("Listener for " + filter + " no longer available!");
            }

            return listener;
        }

        @SuppressWarnings("unchecked")
        public Object addingService(ServiceReference reference) {

            // getService acquires the service object for this reference. removedService later
            // releases it with ungetService.
            T provider = (T)context.getService(reference);
            if (provider != null) {
                System.out.println("Adding Service for " + providerIntf + ": " + provider);

                ServiceListener<T> listener = getListener();
                if (listener != null) {
                    listener.added(provider);
                }
            }

            // A null return tells the OSGi tracker not to track this reference, so removedService
            // is never called for it.
            return provider;
        }

        public void modifiedService(ServiceReference reference, Object service) {
            // just do nothing
        }

        @SuppressWarnings("unchecked")
        public void removedService(ServiceReference reference, Object service) {
            // This is the object that addingService returned for the same reference.
            T provider = (T)service;
            if (provider != null) {
                System.out.println("Removing Service for " + providerIntf + ": " + provider);

                ServiceListener<T> listener = getListener();
                if (listener != null) {
                    listener.removed(provider);
                }
            }

            // return the service back to the OSGi platform
            context.ungetService(reference);
        }

        @Override
        public String toString()
        {
            return "ActiveTracker" + filter;
        }
    }

    /**
     * Clean up.
     */
    private synchronized void doHouseKeeping()
    {
        // For now, simply remove all null listeners
        removeServiceListener(null);
    }

    @Override
    public synchronized void removeServiceListener(ServiceListener<T> listener)
    {
        for (Iterator<ActiveTracker<T>> iter = trackers.iterator(); iter.hasNext();) {
            ActiveTracker<T> tracker = iter.next();

            // This returns null, and logs, when the listener has been collected. Such trackers
            // then fall through to be closed.
            ServiceListener<T> l = tracker.getListener();
            // A tracker is closed when its listener matches or has been collected. With a null
            // argument only the collected ones are closed, which doHouseKeeping relies on.
            if (l != listener && l != null) {
                continue;
            }

            System.out.println("Closing tracker: " + tracker);
            // The tracker is closed before iter.remove, so it stops sending events before it
            // leaves the list.
            tracker.close();
                
            iter.remove();
        }
    }

    @Override
    public String getServiceName() {
        return providerIntf.getName();
    }

    @Override
    public String toString()
    {
        return "OSGi-based Service Tracker: " + getServiceName();
    }
}
