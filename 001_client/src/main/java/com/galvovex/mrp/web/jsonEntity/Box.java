/*
 * Four double corner coordinates named llx, lly, urx and ury, stored as given with plain
 * accessors. Nothing checks that llx <= urx or lly <= ury, or that the box has any area.
 */
package com.galvovex.mrp.web.jsonEntity;

public class Box {

    private double llx;
    private double lly;
    private double urx;
    private double ury;

    public double getLlx() {
        return llx;
    }

    public void setLlx(double llx) {
        this.llx = llx;
    }

    public double getLly() {
        return lly;
    }

    public void setLly(double lly) {
        this.lly = lly;
    }

    public double getUrx() {
        return urx;
    }

    public void setUrx(double urx) {
        this.urx = urx;
    }

    public double getUry() {
        return ury;
    }

    public void setUry(double ury) {
        this.ury = ury;
    }
}
