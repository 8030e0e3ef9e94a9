package com.galvovex.cloudplatform.client.common.util;

/**
 * Like {@link java.util.function.BiConsumer}, with three arguments.
 */
@FunctionalInterface
public interface TripleConsumer<A, B, C> {
    void accept(A a, B b, C c);
}
