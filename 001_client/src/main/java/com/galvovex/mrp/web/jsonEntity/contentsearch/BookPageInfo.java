/*
 * Holds two lists of int[][] position arrays, contPosition and newPosition, with no checks on
 * their shape.
 */
package com.galvovex.mrp.web.jsonEntity.contentsearch;

import java.util.List;

public class BookPageInfo {
    /**
     * Each list element is a jagged array, so its rows may differ in length and any row may be
     * null.
     */
    private List<int[][]> contPosition;
    private List<int[][]> newPosition;

    public List<int[][]> getContPosition() {
        return contPosition;
    }

    public void setContPosition(List<int[][]> contPosition) {
        this.contPosition = contPosition;
    }

    public List<int[][]> getNewPosition() {
        return newPosition;
    }

    public void setNewPosition(List<int[][]> newPosition) {
        this.newPosition = newPosition;
    }
}
