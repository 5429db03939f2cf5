package ch.jm.util.services;

import ch.jm.util.services.backend.ServiceTrackerBackend;
import ch.jm.util.services.backend.ServicesBackend;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class is here to delegate the all the ServiceTracker calls to the current implementation
 * (ie. Services.setServicesBackend()).
 */
final class ServiceTrackerDelegator<T> implements ServiceTracker<T> {

    /** The current Services implementation */
    private ServicesBackend backend;

    /** The interface which must be provided */
    private Class<T> providerIntf;

    /** Contains all listeners that were added through this tracker delegator instance. Only weak references */
    private Collection<Reference<ServiceListener<T>>> listeners = new LinkedList<Reference<ServiceListener<T>>>();

    /**
     * Constructor
     * @param backend the Services implementation uses as delegator
     * @param providerIntf the interface to search for
     */
    public ServiceTrackerDelegator(ServicesBackend backend, Class<T> providerIntf)
    {
        this.backend = backend;
        this.providerIntf = providerIntf;
    }

    /**
     * Move all still reachable listeners from the current backend to the new one.
     * @param newBackend the backend to use from now on
     */
    synchronized void changeServicesBackend(ServicesBackend newBackend)
    {
        // Listeners are detached from the old backend's tracker before the backend field changes.
        // Afterwards getServiceTrackerSpi resolves against the new backend, and the old tracker
        // would keep delivering events to listeners that were never removed from it.
        ServiceTrackerBackend<T> tracker = getServiceTrackerSpi();
        for (Iterator<Reference<ServiceListener<T>>> iter = listeners.iterator(); iter.hasNext();) {
            Reference<ServiceListener<T>> ref = iter.next();

            ServiceListener<T> listener = ref.get();
            if (listener != null) {
                tracker.removeServiceListener(listener);
            }
            else {
                // A collected listener cannot be removed from the backend. Its dead reference is
                // dropped here so the list does not keep growing.
                System.out.println("ServiceListener not removed. Was already collected. " + tracker);
                iter.remove();
            }
        }

        // Switch only after every live listener is off the old tracker. The second pass then
        // registers the same listeners with the new backend's tracker.
        backend = newBackend;

        tracker = getServiceTrackerSpi();
        for (Iterator<Reference<ServiceListener<T>>> iter = listeners.iterator(); iter.hasNext();) {
            Reference<ServiceListener<T>> ref = iter.next();

            ServiceListener<T> listener = ref.get();
            if (listener != null) {
                tracker.addServiceListener(listener);
            }
            else {
                System.out.println("ServiceListener not added. Was already collected. " + tracker);
                iter.remove();
            }
        }
    }

    /**
     * Return the service tracker implementation
     * @return the service tracker implementation
     */
    private ServiceTrackerBackend<T> getServiceTrackerSpi()
    {
        return backend.getServiceTracker(providerIntf);
    }

    @Override
    public synchronized void addServiceListener(ServiceListener<T> serviceListener) {

        // Only a weak reference is kept, so this delegator never keeps a listener reachable. The
        // caller must hold its own strong reference.
        listeners.add(new WeakReference<ServiceListener<T>>(serviceListener));

        ServiceTrackerBackend<T> tracker = getServiceTrackerSpi();
        tracker.addServiceListener(serviceListener);
    }

    @Override
    public synchronized void removeServiceListener(ServiceListener<T> serviceListener) {

        // the collection holds weak references, so compare against the referenced listener
        for (Iterator<Reference<ServiceListener<T>>> iter = listeners.iterator(); iter.hasNext();) {
            // Every entry for this listener is removed, so a listener added twice leaves no stale
            // entry behind.
            if (iter.next().get() == serviceListener) {
                iter.remove();
            }
        }

        ServiceTrackerBackend<T> tracker = getServiceTrackerSpi();
        tracker.removeServiceListener(serviceListener);
    }

    @Override
    public String getServiceName() {
        return providerIntf.getName();
    }

    @Override
    public String toString()
    {
        return "ServiceTrackerDelegator(" + providerIntf + ", " + backend.getType() + ")";
    }

    @Override
    protected void finalize() throws Throwable {
        System.out.println("ServiceTrackerDelegator finalized. " + providerIntf);

        super.finalize();
    }
}
