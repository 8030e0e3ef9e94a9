package com.galvovex.cloudplatform.client.common.util;

import java.util.AbstractList;
import java.util.List;

/**
 * A read-only view of two lists one after the other; changes to the lists show through.
 * The elements of both lists are taken as E.
 */
public class CompositeUnmodifiableList<E> extends AbstractList<E> {
    private final List<?> first;
    private final List<?> second;

    public CompositeUnmodifiableList(List<?> first, List<?> second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Unchecked cast: an element of another type only fails where the caller uses it as E.
     */
    @SuppressWarnings("unchecked")
    @Override
    public E get(int index) {
        int firstSize = first.size();
        // An index at or past the first list's size is read from the second, shifted down by that
        // size; for sizes 3 and 2, index 4 reads second.get(1).
        if (index < firstSize) {
            return (E) first.get(index);
        }
        return (E) second.get(index - firstSize);
    }

    @Override
    public int size() {
        return first.size() + second.size();
    }
}
