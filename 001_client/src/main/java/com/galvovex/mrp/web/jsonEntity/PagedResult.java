/*
 * Holds a list of items of type T and an int total as two independent fields, so nothing here
 * keeps total equal to result.size().
 */
package com.galvovex.mrp.web.jsonEntity;

import java.util.List;

public class PagedResult<T> {

    private List<T> result;
    private int total;

    public List<T> getResult() {
        return result;
    }

    public void setResult(List<T> result) {
        this.result = result;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
