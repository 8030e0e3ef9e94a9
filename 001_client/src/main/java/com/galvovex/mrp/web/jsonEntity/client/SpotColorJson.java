/*
 * Names a spot color and stores four int components, c, m, y and k, beside that name.
 */
package com.galvovex.mrp.web.jsonEntity.client;

public class SpotColorJson {
    private String name;
    /**
     * No range is enforced on any of the four components; any int, negative included, is kept as
     * given.
     */
    private int c;
    private int m;
    private int y;
    private int k;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getC() {
        return c;
    }

    public void setC(int c) {
        this.c = c;
    }

    public int getM() {
        return m;
    }

    public void setM(int m) {
        this.m = m;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getK() {
        return k;
    }

    public void setK(int k) {
        this.k = k;
    }
}
