package fenrolix.com.taxilibrary.observer;

import fenrolix.com.taxilibrary.observer.impl.EventSubject;

/** Publishes a change under a flag to the observers registered with EventSubject, on the caller's thread. */
public class Notify {
    private static final Notify INSTANCE = new Notify();

    public static Notify getInstance() {
        return INSTANCE;
    }

    public void notifyChange(String flag) {
        notifyChange(flag, null);
    }

    public void notifyChange(String flag, byte[] object) {
        EventSubject.getInstance().notifyObservers(flag, object);
    }
}
