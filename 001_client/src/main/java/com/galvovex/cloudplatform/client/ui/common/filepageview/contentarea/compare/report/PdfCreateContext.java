/*
 * Draws text, shapes and tables into a PDF document through its direct content stream. Callers
 * give y measured downward from the top of the page, and each draw flips it against the media box
 * height, because PDF y grows upward. The constructor opens the document, so drawing can start at
 * once. Tables take two passes: layoutTable uses AWT font metrics to fix column widths, cell
 * widths, wrapped lines and row heights, and outputTable then draws backgrounds, borders and text.
 * outputTable starts a new page whenever a row would cross the bottom margin.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.report;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;

/** PDF创建上下文 */
class PdfCreateContext {
    private final Rectangle mediaBox;
    /**
     * Used only for measuring line breaks in layoutCellContent, while font is what text is drawn
     * with and what outputText measures widths against.
     */
    private final Font awtFont;
    private final BaseFont font;
    private final PdfContentByte stream;
    private final Document doc;

    public PdfCreateContext(Document doc, PdfWriter writer, Rectangle mediaBox,
                            BaseFont font, Font awtFont) throws IOException {
        this.mediaBox = mediaBox;
        this.doc = doc;
        this.font = font;
        this.awtFont = awtFont;

        this.doc.open();
        stream = writer.getDirectContent();
        // A default font is set on the stream at 14 points, but outputText sets its own font and
        // size before every string.
        stream.setFontAndSize(BaseFont.createFont(), 14);
        this.doc.setPageSize(this.mediaBox);
    }

    public PdfContentByte getStream() {
        return this.stream;
    }

    public Document getDoc() {
        return doc;
    }

    /** 如果重新创建了页面，返回页面上边距值 */
    public float checkAndCreateNewPage(float y, float dy, float pageVerMargin) {
        if (y + dy >= mediaBox.getHeight() - pageVerMargin) {
            createNewPage();
            return pageVerMargin;
        } else
            return y;
    }
    public void createNewPage() {
        doc.newPage();
    }

    /** 描边形状 */
    public void strokeShape(Shape shape, float lineWidth, Color strokingColor) {
        stream.setLineWidth(lineWidth);
        setStrokeColor(strokingColor);
        outputShape(shape);
        stream.stroke();
    }
    /** 填充形状 */
    public void fillShape(Shape shape, Color fillColor) {
        setFillColor(fillColor);
        outputShape(shape);
        stream.fill();
    }
    /** 输出形状 */
    private void outputShape(Shape shape) {
        // Each y is flipped against this height; for example, a point at y 100 on an 842-high page
        // is written at 742.
        float pageHeight = mediaBox.getHeight();    // 页面高度
        PathIterator pi = shape.getPathIterator(null);
        float[] coords = new float[6];  // 形状点坐标，Y坐标需要转换
        float curX = 0, curY = 0, startX = 0, startY = 0;
        while (!pi.isDone()) {
            int segment = pi.currentSegment(coords);
            switch(segment) {
                case PathIterator.SEG_MOVETO: {
                    stream.moveTo(coords[0], pageHeight - coords[1]);
                    curX = startX = coords[0];
                    curY = startY = coords[1];
                    break;
                }
                case PathIterator.SEG_LINETO: {
                    stream.lineTo(coords[0], pageHeight - coords[1]);
                    curX = coords[0];
                    curY = coords[1];
                    break;
                }
                case PathIterator.SEG_QUADTO: {
                    // Quadratic segments, which have one control point and an end point, are
                    // written as the equivalent cubic curve.
                    float c1x = curX + 2f / 3f * (coords[0] - curX);
                    float c1y = curY + 2f / 3f * (coords[1] - curY);
                    float c2x = coords[2] + 2f / 3f * (coords[0] - coords[2]);
                    float c2y = coords[3] + 2f / 3f * (coords[1] - coords[3]);
                    stream.curveTo(c1x, pageHeight - c1y, c2x, pageHeight - c2y,
                            coords[2], pageHeight - coords[3]);
                    curX = coords[2];
                    curY = coords[3];
                    break;
                }
                case PathIterator.SEG_CUBICTO: {
                    stream.curveTo(coords[0], pageHeight - coords[1], coords[2], pageHeight - coords[3],
                            coords[4], pageHeight - coords[5]);
                    curX = coords[4];
                    curY = coords[5];
                    break;
                }
                case PathIterator.SEG_CLOSE: {
                    stream.closePath();
                    // Closing returns the current point to the subpath start, so a following
                    // quadratic segment derives its controls from the right point.
                    curX = startX;
                    curY = startY;
                    break;
                }
            }
            pi.next();
        }
    }
    /** 输出单行文本，返回文本高度 */
    public float outputText(String text, float x, float y, float w, float h, float fontSize, Pos align) {
        setFillColor(Color.BLACK);

        // A height of 0 means a single line as tall as the font size, and that value is also what
        // is returned.
        if (h == 0)
            h = fontSize;
        HPos hpos = align.getHpos();
        VPos vpos = align.getVpos();

        float strX;
        // Left alignment needs no string width, so the width lookup runs only for centre and right
        // alignment.
        if (hpos == HPos.LEFT) {
            strX = x;
        } else {
            float strWidth = font.getWidthPoint(text, fontSize);
            // A width of 0 aligns the text across the full page width.
            if (w == 0)
                w = mediaBox.getWidth();
            if (hpos == HPos.CENTER) {
                // For example, x 10, w 200 and a string width of 50 give 10 + 75 = 85.
                strX = x + (w - strWidth) / 2;
            } else {
                strX = x + w - strWidth;
            }
        }
        float strY;
        if (vpos == VPos.TOP) {
            strY = y;
        } else if (vpos == VPos.CENTER) {
            strY = y + (h - fontSize) / 2;
        } else {
            strY = y - fontSize;
        }
        // Turns the top-based y into a PDF baseline one font size lower; for example, page 842,
        // strY 100 and size 12 give 730.
        strY = mediaBox.getHeight() - strY - fontSize;

        stream.beginText();
        stream.setFontAndSize(font, fontSize);
        stream.moveText(strX, strY);
        stream.showText(text);
        stream.endText();

        return h;
    }

    /** 计算表格布局 */
    public void layoutTable(Table table, float width) {
        Font font = awtFont.deriveFont(table.getFontSize());
        Insets cellPadding = table.getCellPadding();
        FontRenderContext frc = new FontRenderContext(null, true, true);
        List<Table.Column> columns = table.getColumns();
        List<Table.Row> rows = table.getRows();

        // Fixed column widths are subtracted first, and the remaining width is shared among the
        // unsized columns by percentage; for example, width 500, one fixed column of 100, and
        // percents 30 and 10 give 300 and 100.
        float remainWidth = width;
        float percentSum = 0;
        for (Table.Column column: columns) {
            if (column.getWidth() > 0) {
                remainWidth -= column.getWidth();
            } else {
                percentSum += column.getPercentageWidth();
            }
        }
        // When no unsized column has a percentage, unsized columns keep their width and nothing is
        // divided by zero.
        if (percentSum > 0) {
            for (Table.Column column: columns) {
                if (column.getWidth() <= 0) {
                    float percent = column.getPercentageWidth();
                    column.setWidth(remainWidth * percent / percentSum);
                }
            }
        }

        for (Table.Row row: rows) {
            // Rows that already have a height are skipped entirely, so their cells get no width
            // and no text lines here.
            if (row.getHeight() <= 0) {
                float maxCellHeight = 0;
                int colIndex = 0;
                for (Table.Cell cell: row.getCells()) {
                    if (cell.getWidth() <= 0) {
                        float cellWidth = 0;
                        // A spanning cell's width is the sum of as many consecutive columns as its
                        // span; more spans than columns throws IndexOutOfBoundsException.
                        for (int i = 0; i < cell.getColSpan(); i++) {
                            Table.Column column = columns.get(colIndex++);
                            cellWidth += column.getWidth();
                        }
                        cell.setWidth(cellWidth);
                    } else {
                        colIndex += cell.getColSpan();
                    }
                    layoutCellContent(frc, cell, font, cellPadding);
                    // The row becomes as tall as its tallest cell, padding included.
                    maxCellHeight = Math.max(maxCellHeight, cell.getHeight());
                }
                row.setHeight(maxCellHeight);
            }
        }
    }
    /** 计算单元格内容布局 */
    private void layoutCellContent(FontRenderContext frc, Table.Cell cell, Font font, Insets cellPadding) {
        // Lines wrap to the cell width minus left and right padding.
        float cellWidth = (float)(cell.getWidth() - cellPadding.getLeft() - cellPadding.getRight());    // 可用单元格宽度
        List<Table.TextContent> textContents = new ArrayList<>();
        float y = 0;
        // 字符串换行
        String text = cell.getContent();
        if (text.isEmpty()) {   // 空单元格无文字可测量，只留填充高度
            cell.setHeight((float) (cellPadding.getTop() + cellPadding.getBottom()));
            cell.setTextContents(textContents);
            return;
        }
        AttributedString attrStr = new AttributedString(text);
        attrStr.addAttribute(TextAttribute.FONT, font);	// 设置字体
        AttributedCharacterIterator charIter = attrStr.getIterator();
        LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(charIter, frc);
        int curPos;
        while ((curPos = lineMeasurer.getPosition()) < text.length()) {
            int nextOffset = lineMeasurer.nextOffset(cellWidth);
            // A line is cut early at an embedded newline, so each newline starts a new line.
            nextOffset = nextTextIndex(nextOffset, curPos, text);
            TextLayout lineLayout = lineMeasurer.nextLayout(cellWidth, nextOffset, false);
            String str = text.substring(curPos, nextOffset);
            if (!str.isEmpty()) {
                textContents.add(new Table.TextContent(str, y));
            }
            // Each wrapped line advances y by ascent plus leading plus descent, and that sum is
            // the offset stored with the next line.
            y += (lineLayout.getAscent() + lineLayout.getLeading() + lineLayout.getDescent());
        }
        cell.setHeight((float) (y + cellPadding.getTop() + cellPadding.getBottom()));
        cell.setTextContents(textContents);
    }
    private static int nextTextIndex(int nextOffset, int measurerPosition, String text) {
        // The search starts one past the current position, so the returned index is always beyond
        // it and the loop advances; for example, "ab\ncd" from 0 with nextOffset 5 returns 2.
        for (int i = measurerPosition + 1; i < nextOffset; i++) {
            if (text.charAt(i) == '\n') {
                return i;
            }
        }
        return nextOffset;
    }
    /** 输出表格，返回表格高度 */
    public float outputTable(Table table, float x, float y, float w, float pageVerMargin) {
        List<Table.Column> columns = table.getColumns();
        Insets cellPadding = table.getCellPadding();
        float pageHeight = mediaBox.getHeight();	// 页面高度

        stream.setLineWidth(table.getLineWidth());
        setStrokeColor(Color.GRAY);
        List<Table.Row> rows = table.getRows();
        boolean firstRow = true;
        for (Table.Row row: rows) {
            float rowHeight = row.getHeight();

            // Same test as checkAndCreateNewPage; after the break, line width and stroke color are
            // set again for the new page, and firstRow is reset so the new page gets a top border.
            if (y + rowHeight >= mediaBox.getHeight() - pageVerMargin) {
                createNewPage();
                y = pageVerMargin;
                firstRow = true;
                // 重置状态
                stream.setLineWidth(table.getLineWidth());
                setStrokeColor(Color.GRAY);
            }

            boolean firstCell = true;
            float cellX = x;
            int colIndex = 0;
            for (Table.Cell cell: row.getCells()) {
                float cellWidth = cell.getWidth();
                if (cell.getBackgroundColor() != null) {
                    // The background is inset by half the line width, so borders drawn centred on
                    // the cell edges stay visible; with width 1, the rectangle starts 0.5 in and
                    // is 1 smaller each way.
                    float halfLineWidth = table.getLineWidth() / 2;
                    setFillColor(cell.getBackgroundColor());
                    stream.rectangle(cellX + halfLineWidth, pageHeight - y - rowHeight + halfLineWidth,
                            cellWidth - table.getLineWidth(), rowHeight - table.getLineWidth());
                    stream.fill();
                }

                // Alignment comes from the column where the cell starts, which is the column index
                // advanced by earlier spans.
                Table.Column col = columns.get(colIndex);
                HPos colHorAlign = col.getHorAlign();
                Pos textAlign = Pos.TOP_CENTER;
                if (colHorAlign == HPos.LEFT) {
                    textAlign = Pos.TOP_LEFT;
                } else if (colHorAlign == HPos.RIGHT) {
                    textAlign = Pos.TOP_RIGHT;
                }

                // Only the first cell draws a left border, and every cell draws its right border,
                // so shared edges are stroked once.
                if (firstCell) {
                    // left border
                    stream.moveTo(cellX, pageHeight - y);
                    stream.lineTo(cellX, pageHeight - y - rowHeight);
                    stream.stroke();
                }
                // right border
                stream.moveTo(cellX + cellWidth, pageHeight - y);
                stream.lineTo(cellX + cellWidth, pageHeight - y - rowHeight);
                stream.stroke();

                for (Table.TextContent textContent: cell.getTextContents()) {
                    // The text top is the row top plus the line's stored offset plus top padding,
                    // and h 0 gives each line one font size of height.
                    outputText(textContent.getText(), cellX + (float)cellPadding.getLeft(), y + textContent.getY() + (float)cellPadding.getTop(),
                            (float)(cell.getWidth() - cellPadding.getLeft() - cellPadding.getRight()), 0, table.getFontSize(), textAlign);
                }

                cellX += cellWidth;
                firstCell = false;
                colIndex += cell.getColSpan();
            }
            if (firstRow) {
                // top border
                stream.moveTo(x, pageHeight - y);
                stream.lineTo(x + w, pageHeight - y);
                stream.stroke();
            }
            // bottom border
            stream.moveTo(x, pageHeight - y - rowHeight);
            stream.lineTo(x + w, pageHeight - y - rowHeight);
            stream.stroke();

            firstRow = false;
            y += rowHeight;
        }
        // Returns table.getHeight() rather than the distance drawn, which may run across page
        // breaks.
        return table.getHeight();
    }

    public void setStrokeColor(Color stroke) {
        if (stroke.getAlpha() < 255)
            stream.setColorStroke(Color.WHITE);
        stream.setColorStroke(stroke);
    }

    public void setFillColor(Color fill) {
        if (fill.getAlpha() < 255)
            stream.setColorFill(Color.WHITE);
        stream.setColorFill(fill);
    }
}
