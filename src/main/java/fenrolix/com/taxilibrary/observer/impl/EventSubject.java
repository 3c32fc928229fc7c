/*
 * Keeps one observer list per flag in a shared singleton map: observers register and remove
 * themselves per flag, and notifyObservers walks the list for the given flag.
 */
package fenrolix.com.taxilibrary.observer.impl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Observers by flag. Notify hands each change to every observer of its flag, in order of registration. */
public class EventSubject {
    private static final EventSubject INSTANCE = new EventSubject();
    private final Map<String, List<EventObserver>> observers = new ConcurrentHashMap<>();

    public static EventSubject getInstance() {
        return INSTANCE;
    }

    public void registerObserver(EventObserver observer, String flag) {
        List<EventObserver> list = observers.get(flag);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            observers.put(flag, list);
        }
        // Registering the same observer twice for a flag is ignored, so it is called once per
        // change.
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    public void removeObserver(EventObserver observer, String flag) {
        List<EventObserver> list = observers.get(flag);
        if (list != null) {
            list.remove(observer);
        }
    }

    /** Called by Notify. */
    public void notifyObservers(String flag, byte[] object) {
        List<EventObserver> list = observers.get(flag);
        if (list != null) {
            // The copy-on-write list iterates over a snapshot, so an observer may register or
            // remove itself inside onChange without disturbing this loop; a flag with no list
            // notifies nobody.
            for (EventObserver o : list) {
                o.onChange(flag, object);
            }
        }
    }
}
