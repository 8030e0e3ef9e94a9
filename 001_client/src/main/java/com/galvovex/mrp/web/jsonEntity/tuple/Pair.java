/*
 * Mutable two-value holder with no constructor arguments, equals or hashCode, so both slots start
 * as null and two pairs holding equal values are still unequal.
 */
package com.galvovex.mrp.web.jsonEntity.tuple;

public class Pair<T1, T2> {

    private T1 value1;
    private T2 value2;

    public T1 getValue1() {
        return value1;
    }

    public void setValue1(T1 value1) {
        this.value1 = value1;
    }

    public T2 getValue2() {
        return value2;
    }

    public void setValue2(T2 value2) {
        this.value2 = value2;
    }
}
