/*
 * Process-wide registry of ShelfListeners: callers add and remove listeners, and notifyListeners
 * calls onChanged on each one. Because the registry is a HashSet, duplicate registrations are
 * ignored and listeners run in no fixed order.
 */
package com.syviria.dreambook.bus;

import java.util.HashSet;

public class ShelfNotifier {

    public static interface ShelfListener {
        public void onChanged();
    }

    private static ShelfNotifier instance;

    private HashSet<ShelfListener> listeners = new HashSet<>();

    public static synchronized ShelfNotifier getInstance() {
        if (instance == null) {
            instance = new ShelfNotifier();
        }
        return instance;
    }

    public void addListener(ShelfListener listener) {
        listeners.add(listener);
    }

    public void notifyListeners() {
        for (ShelfListener listener : listeners) {
            listener.onChanged();
        }
    }

    public void removeListener(ShelfListener listener) {
        listeners.remove(listener);
    }

}
