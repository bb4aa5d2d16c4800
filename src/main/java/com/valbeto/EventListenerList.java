package com.valbeto;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

/**
 * Listeners kept as (class, listener) pairs, in the order they were added.
 */
public class EventListenerList {
    private final List<Object> pairs = new ArrayList<>();

    public synchronized <T extends EventListener> void add(Class<T> type, T listener) {
        if (listener == null)
            return;
        pairs.add(type);
        pairs.add(listener);
    }

    public synchronized Object[] getListenerList() {
        return pairs.toArray();
    }
}
