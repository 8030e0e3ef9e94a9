/*
 * Gives the integer code for a page that failed preflight through getValue; only this one state is
 * defined.
 */
package com.galvovex.mrp.web.jsonEntity.proof;

/**
 * 页面预检状态（FilePageJson 的 preflightState）的取值。
 */
public enum PreflightState {
    HAS_ERROR(1);

    private final int value;

    PreflightState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
