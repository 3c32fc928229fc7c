package fenrolix.com.taxilibrary.observer.impl;

/** Receives the changes of the flags it was registered for with EventSubject. */
public interface EventObserver {
    void onChange(String flag, byte[] object);
}
