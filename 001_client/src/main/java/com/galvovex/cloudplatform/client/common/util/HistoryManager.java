package com.galvovex.cloudplatform.client.common.util;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Navigation history: the last item added is the current one, goBack steps to the one before it.
 */
public class HistoryManager<T> {
    private final Deque<T> items = new ArrayDeque<>();

    /**
     * Records a newly visited item as the current one; adding the current item again does
     * nothing.
     */
    public void addNewItem(T item) {
        // Only a repeat of the current item is skipped: A, B, A keeps three items. Null is never
        // stored.
        if (item == null || item.equals(items.peekLast())) {
            return;
        }
        items.addLast(item);
    }

    public boolean canGoBack() {
        // The current item always stays, so one item means nothing to go back to.
        return items.size() > 1;
    }

    /**
     * Drops the current item and returns the previous one, which becomes current; null when there
     * is nothing to go back to.
     */
    public T goBack() {
        if (!canGoBack()) {
            return null;
        }
        // The deque never becomes empty here, so peekLast returns the new current item.
        items.removeLast();
        return items.peekLast();
    }

    public void clear() {
        items.clear();
    }
}
