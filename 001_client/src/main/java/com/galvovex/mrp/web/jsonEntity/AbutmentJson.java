package com.galvovex.mrp.web.jsonEntity;

/**
 * Reply of the resource library's in-storage call; callers read {@code ret} directly ("fail" on
 * failure).
 */
public class AbutmentJson {

    /**
     * This is a public field with no accessors; it stays null when the reply omits it.
     */
    public String ret;
}
