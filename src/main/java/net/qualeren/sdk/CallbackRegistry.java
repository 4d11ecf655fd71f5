package net.qualeren.sdk;

import java.util.HashMap;
import java.util.Map;

import net.qualeren.sdk.listener.DispatchListener;

/**
 * Maps listeners to the ids that travel in the "__callback_id__" intent extra. Id 0 stands for no
 * listener. A listener registered again keeps its first id, so reused listeners do not pile up.
 */
final class CallbackRegistry {
    private static final Map<Long, DispatchListener> listeners = new HashMap<Long, DispatchListener>();
    private static long nextId = 1;

    private CallbackRegistry() {
    }

    static synchronized long register(DispatchListener listener) {
        if (listener == null) {
            return 0;
        }
        for (Map.Entry<Long, DispatchListener> entry : listeners.entrySet()) {
            if (entry.getValue() == listener) {
                return entry.getKey();
            }
        }
        long id = nextId++;
        listeners.put(id, listener);
        return id;
    }

    /**
     * Null for id 0 or an id that was never registered.
     */
    static synchronized DispatchListener get(long id) {
        return listeners.get(id);
    }

    static DispatchListener getListener(long id) {
        return get(id);
    }
}
