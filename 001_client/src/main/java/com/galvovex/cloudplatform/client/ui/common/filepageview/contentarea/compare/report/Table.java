/*
 * Models a text table for a report layout: columns carry an alignment, a width and a percentage
 * width, and rows hold cells with a column span and an optional background colour. Padding, font
 * size and line width apply to the whole table. Row heights, cell sizes and cell text contents
 * start at zero or null and are filled in through setters by code outside this class. getHeight
 * only gives a real result once the row heights have been set.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.report;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.geometry.HPos;
import javafx.geometry.Insets;

// 支持定宽和不定宽列
public class Table {
    /**
     * The width can be changed later, while the alignment and percentage width are fixed at
     * construction.
     */
    public static class Column {
        private final HPos horAlign;
        private float width;
        private final float percentageWidth;
        public Column(HPos horAlign, float width, float percentageWidth) {
            this.horAlign = horAlign;
            this.width = width;
            this.percentageWidth = percentageWidth;
        }

        public HPos getHorAlign() {
            return horAlign;
        }

        public float getWidth() {
            return width;
        }

        public void setWidth(float width) {
            this.width = width;
        }

        public float getPercentageWidth() {
            return percentageWidth;
        }
    }
    /**
     * Copies the given cells into the row's own list; getCells returns that live list, and the
     * height stays 0 until setHeight is called.
     */
    public static class Row {
        private final List<Cell> cells = new ArrayList<>();
        private float height;
        public Row(Cell ... cells) {
            this.cells.addAll(Arrays.asList(cells));
        }

        public List<Cell> getCells() {
            return cells;
        }

        public float getHeight() {
            return height;
        }

        public void setHeight(float height) {
            this.height = height;
        }
    }
    /**
     * The column span defaults to 1, and the text contents stay null until setTextContents is
     * called; the content string and background colour cannot change after construction.
     */
    public static class Cell {
        private float height = 0f;
        private int colSpan = 1;
        private final Color backgroundColor;
        private final String content;
        private List<TextContent> textContents;
        private float width;
        public Cell(String content) {
            this(content, 1, null);
        }

        public Cell(String content, int colSpan) {
            this(content, colSpan, null);
        }

        public Cell(String content, Color backgroundColor) {
            this(content, 1, backgroundColor);
        }

        public Cell(String content, int colSpan, Color backgroundColor) {
            this.content = content;
            this.colSpan = colSpan;
            this.backgroundColor = backgroundColor;
        }

        public float getHeight() {
            return height;
        }

        public void setHeight(float height) {
            this.height = height;
        }

        public int getColSpan() {
            return colSpan;
        }

        public Color getBackgroundColor() {
            return backgroundColor;
        }

        public String getContent() {
            return content;
        }

        public void setTextContents(List<TextContent> textContents) {
            this.textContents = textContents;
        }

        public List<TextContent> getTextContents() {
            return textContents;
        }

        public void setWidth(float width) {
            this.width = width;
        }

        public float getWidth() {
            return width;
        }
    }

    /**
     * An immutable pair of a text string and a float value y.
     */
    public static class TextContent {
        private final String text;
        private final float y;
        public TextContent(String text, float y) {
            this.text = text;
            this.y = y;
        }

        public String getText() {
            return text;
        }

        public float getY() {
            return y;
        }
    }

    /**
     * The rows passed to the constructor are copied into this list, and addRow appends after them.
     */
    private final List<Row> rows = new ArrayList<>();
    private final Insets cellPadding;
    private final float fontSize;
    private final float lineWidth;

    /**
     * Holds the caller's list itself, so changes made to it outside also show through getColumns.
     */
    private final List<Column> columns;

    public Table(Insets cellPadding, float fontSize, float lineWidth, List<Column> columns, Row ... rows) {
        this.fontSize = fontSize;
        this.cellPadding = cellPadding;
        this.lineWidth = lineWidth;
        this.columns = columns;
        this.rows.addAll(Arrays.asList(rows));
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public Insets getCellPadding() {
        return cellPadding;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void addRow(Row row) {
        rows.add(row);
    }

    public List<Column> getColumns() {
        return columns;
    }

    public List<Row> getRows() {
        return rows;
    }

    /**
     * Sums the stored row heights: 0 for a table with no rows or with unset heights, and 32.5 for
     * two rows of 12.5 and 20.
     */
    public float getHeight() {
        float height = 0f;
        for (Row row : rows) {
            height += row.getHeight();
        }
        return height;
    }
}
