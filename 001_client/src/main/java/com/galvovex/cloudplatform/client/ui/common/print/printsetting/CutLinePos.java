/*
 * Holds fixed endpoint offsets for the short line segments drawn at the four corners of a cut
 * area, in an inner set and an outer set. Each entry names a corner with a JavaFX Pos and gives a
 * segment from (x1, y1) to (x2, y2) relative to that corner. Both arrays list four segments per
 * corner, 16 entries each. Instances are immutable and read only through getters.
 */
package com.galvovex.cloudplatform.client.ui.common.print.printsetting;

import javafx.geometry.Pos;

class CutLinePos {
  /**
   * 四个角的内外裁切线的位置
   * 每个角有8个Line所有总共有32个Line
   */
  public static CutLinePos[] INNER_CUT_LINE_POS = {
    new CutLinePos(Pos.TOP_LEFT, 0, 0,   0, -6),
    new CutLinePos(Pos.TOP_LEFT, 0, 0,  -6, 0),

    new CutLinePos(Pos.TOP_LEFT, 3, 0,   3, -6),
    new CutLinePos(Pos.TOP_LEFT, 0, 3,  -6, 3),

    new CutLinePos(Pos.TOP_RIGHT, 0, 0,   0, -6),
    new CutLinePos(Pos.TOP_RIGHT, 0, 0,   6, 0),

    new CutLinePos(Pos.TOP_RIGHT, -3, 0,   -3, -6),
    new CutLinePos(Pos.TOP_RIGHT, 0, 3,   6, 3),

    new CutLinePos(Pos.BOTTOM_RIGHT, 0, 0,   0, 6),
    new CutLinePos(Pos.BOTTOM_RIGHT, 0, 0,   6, 0),

    new CutLinePos(Pos.BOTTOM_RIGHT, -3, 0,  -3, 6),
    new CutLinePos(Pos.BOTTOM_RIGHT, 0, -3,   6, -3),

    new CutLinePos(Pos.BOTTOM_LEFT, 0, 0,    0, 6),
    new CutLinePos(Pos.BOTTOM_LEFT, 0, 0,   -6, 0),

    new CutLinePos(Pos.BOTTOM_LEFT, 3, 0,    3, 6),
    new CutLinePos(Pos.BOTTOM_LEFT, 0, -3,  -6, -3)
  };

  /**
   * Outer segments start 3 units out from the corner instead of at the corner itself; for
   * TOP_LEFT, (0, -3) to (0, -6) runs only above the corner.
   */
  public static CutLinePos[] OUTER_CUT_LINE_POS = {
    new CutLinePos(Pos.TOP_LEFT, 0, -3,   0, -6),
    new CutLinePos(Pos.TOP_LEFT, -3, 0,  -6, 0),

    new CutLinePos(Pos.TOP_LEFT, -3, -3,  -3, -6),
    new CutLinePos(Pos.TOP_LEFT, -3, -3,  -6, -3),

    new CutLinePos(Pos.TOP_RIGHT, 0, -3,   0, -6),
    new CutLinePos(Pos.TOP_RIGHT, 3, 0,   6, 0),

    new CutLinePos(Pos.TOP_RIGHT, 3, -3,   3, -6),
    new CutLinePos(Pos.TOP_RIGHT, 3, -3,  6, -3),

    new CutLinePos(Pos.BOTTOM_RIGHT, 0, 3,   0, 6),
    new CutLinePos(Pos.BOTTOM_RIGHT, 3, 0,   6, 0),

    new CutLinePos(Pos.BOTTOM_RIGHT, 3, 3,   3, 6),
    new CutLinePos(Pos.BOTTOM_RIGHT, 3, 3,   6, 3),

    new CutLinePos(Pos.BOTTOM_LEFT, 0, 3,   0, 6),
    new CutLinePos(Pos.BOTTOM_LEFT, -3, 0,  -6, 0),

    new CutLinePos(Pos.BOTTOM_LEFT, -3, 3,  -3, 6),
    new CutLinePos(Pos.BOTTOM_LEFT, -3, 3,  -6, 3)
  };

  /**
   * Corner from which all four offsets are measured.
   */
  private final Pos pos;
  /**
   * Signs point outward from the corner: TOP_RIGHT uses positive x and negative y, BOTTOM_LEFT
   * negative x and positive y.
   */
  private final double x1;
  private final double y1;
  private final double x2;
  private final double y2;

  public CutLinePos(Pos pos, double x1, double y1, double x2, double y2) {
    this.pos = pos;
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
  }

  public Pos getPos() {
    return pos;
  }

  public double getX1() {
    return x1;
  }

  public double getY1() {
    return y1;
  }

  public double getX2() {
    return x2;
  }

  public double getY2() {
    return y2;
  }
}
