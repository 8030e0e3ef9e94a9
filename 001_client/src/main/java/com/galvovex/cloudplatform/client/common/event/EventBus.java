package com.galvovex.cloudplatform.client.common.event;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple event bus
 * <p>
 * Event can be any kind of java Object<br>
 * 1、Register event listener<br>
 * 2、Unregister event listener<br>
 * 3、Fire event<br>
 * <p>
 * You need to register your event listener using {@link #addEventListener(Class, EventListener, EventListenerOwner)}
 * method. This method returns you a {@link EventListenerRegistration}, and then you can use it to remove event listener
 * <p>
 * You can fire any kind of event to the event bus using {@link #fireEvent(Object)} method
 */
public class EventBus {
    private static final EventBus instance = new EventBus();

    public static EventBus getInstance() {
        return instance;
    }

    private EventBus() {
    }

    /**
     * EventListenerReference list
     */
    private List<EventListenerReference<?>> eventListeners = new ArrayList<>();

    /**
     * add EventListener for the EventBus
     *
     * @param eventClass    event class
     * @param listener      event listener
     * @param listenerOwner listener owner
     * @param <E>           generic E extends Object
     * @return EventListenerRegistration
     */
    public synchronized <E> EventListenerRegistration addEventListener(Class<E> eventClass, EventListener<E> listener,
                                                                       EventListenerOwner listenerOwner) {
        if (listenerOwner != null) {
            // The owner keeps a strong reference, because the bus holds listeners only weakly and
            // an unowned lambda may be collected at once.
            listenerOwner.addEventListenerRef(listener);
        }

        EventListenerReference<?> listenerRef = new EventListenerReference<E>(eventClass, listener);

        // Copy-on-write: a new list replaces the field, so a loop already walking the old list
        // never sees this change.
        List<EventListenerReference<?>> oldList = eventListeners;
        List<EventListenerReference<?>> newList = new ArrayList<>(oldList.size() + 1);
        newList.addAll(oldList);
        newList.add(listenerRef);
        eventListeners = newList;

        // The registration keeps only the weak reference, not the listener, so holding it does not
        // keep the listener alive; calling it twice does nothing more.
        return () -> removeEventListener(listenerRef);
    }

    /**
     * remove event listener from the EventBus
     *
     * @param listenerRef the listener reference
     * @param <E>         generic E extends Object
     */
    private synchronized <E> void removeEventListener(EventListenerReference<?> listenerRef) {
        List<EventListenerReference<?>> listeners = eventListeners;
        // Math.max guards the capacity against going below zero when the list is already empty.
        List<EventListenerReference<?>> newListeners = new ArrayList<>(Math.max(0, listeners.size() - 1));
        for (EventListenerReference<?> ref : listeners) {
            // Matches by identity, so only this registration is removed, even if the same listener
            // was added twice.
            if (ref != listenerRef) {
                newListeners.add(ref);
            }
        }
        eventListeners = newListeners;
    }

    /**
     * fire event to the EventBus
     *
     * @param eventObject event entitiy
     * @param <E>         generic E extends Object
     */
    public synchronized <E> void fireEvent(E eventObject) {
        // A null event throws NullPointerException here, before any listener runs.
        Class<? extends Object> eventClass = eventObject.getClass();
        List<EventListenerReference<?>> listeners = eventListeners;
        int unRefedCount = 0;
        for (EventListenerReference<?> listenerRef : listeners) {
            EventListener<?> listener = listenerRef.get();
            if (listener == null) {
                unRefedCount++;
                continue;
            }
            // Exact class match only: a subclass event does not reach listeners registered for its
            // superclass or interfaces.
            if (listenerRef.getEventClass() == eventClass) {
                ((EventListener<E>) listener).onEvent(eventObject);
            }
        }
        // Listeners whose referents were collected are pruned here, after dispatch, rather than in
        // a separate cleanup pass. The pass walks the current list, so listeners added during the
        // dispatch (a page loaded by a listener) are kept.
        if (unRefedCount > 0) {
            // Counts from the first pass, so the capacity is a hint only; more referents may be
            // cleared before the second pass.
            List<EventListenerReference<?>> newListeners = new ArrayList<>(listeners.size() - unRefedCount);
            for (EventListenerReference<?> ref : eventListeners) {
                if (ref.get() != null) {
                    newListeners.add(ref);
                }
            }
            eventListeners = newListeners;
        }
    }
}
