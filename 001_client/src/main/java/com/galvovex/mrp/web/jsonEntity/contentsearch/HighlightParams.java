package com.galvovex.mrp.web.jsonEntity.contentsearch;

import java.util.List;

/**
 * Keyword boxes to highlight on the shown page, each {x, y, w, h} in 1/100000 of the page
 * width or height. Also fired through the EventBus.
 */
public class HighlightParams {
    /**
     * In these units, {50000, 25000, 10000, 2000} is a box from mid-width, a quarter down, 10%
     * wide and 2% high.
     */
    private List<double[]> param;

    public List<double[]> getParam() {
        return param;
    }

    public void setParam(List<double[]> param) {
        this.param = param;
    }
}
