package ch.jm.util.services;

import java.util.ArrayList;
import java.util.List;

/**
 * A listener that keeps every service it is given, in order, for the tests to check.
 */
public class RecordingListener implements ServiceListener<Greeting> {

    public final List<Greeting> added = new ArrayList<Greeting>();
    public final List<Greeting> removed = new ArrayList<Greeting>();

    @Override
    public void added(Greeting service) {
        added.add(service);
    }

    @Override
    public void removed(Greeting service) {
        removed.add(service);
    }
}
