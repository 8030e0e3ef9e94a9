/*
 * Builds a comparison-report PDF from a model map as a background JavaFX task. call() opens the
 * document and writer, prepares a font, then writes a summary section: headings, three info
 * tables, the list of differing pages and, in text mode, a legend. After that it writes one page
 * for each compared page pair, with the two page images side by side and their SVG difference
 * shapes drawn on top. Text values come from model entries through ${name} placeholders. Layout
 * tracks a y cursor measured down from the top of the page, and outputPage converts it to PDF's
 * bottom-up coordinates only when it places images and shapes directly.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.report;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.WebResourceCache;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.report.Table.Cell;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.report.Table.Column;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.report.Table.Row;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.RectangleReadOnly;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javafx.concurrent.Task;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;

/**
 * <p>Title: ModelToPdfReportTask.java</p>
 * <p>Description:把模型数据转换成PDF文件的后台任务 </p>
 */
public class ModelToPdfReportTask extends Task<Void>{

    /**
     * Layout distances in PDF points: side margins, top/bottom margins, and the gaps added after
     * each text line or table.
     */
    private final static float HOR_MARGIN = 30.0F;
    private final static float VER_MARGIN = 35.0F;
    private final static float LINE_GAP = 17.0F;
    private final static float SMALL_LINE_GAP = 12.0F;
    private final static float TABLE_ROW_HEI = 35.0F;
    /**
     * Chooses between the detailed report (per-page difference counts and a legend page) and the
     * plain page list.
     */
    private final boolean textMode;
    /**
     * Page size fixed at construction; every width/height computation below reads it, so it must
     * be non-null for a report to be drawn.
     */
    private final Rectangle mediaBox;
    private final Map<String, Object> model;
    private final File pdfFile;
    
    public ModelToPdfReportTask(Map<String, Object> model, 
                                String pageSize, String orientation, 
                                File pdfFile) {
        this.model = model;
        this.pdfFile = pdfFile;
        this.mediaBox = createMediaBox(pageSize, orientation);
        // True only when the map holds the canonical Boolean.TRUE, since == compares references; a
        // missing key gives false.
        this.textMode = model.get("textMode") == Boolean.TRUE;
    }


    
    @Override
    protected Void call() {
        // Runs on the task's worker thread; updateMessage and updateProgress pass status to any
        // bound UI.
        updateMessage("正在导出Pdf文件...");
        try (FileOutputStream outputStream = new FileOutputStream(pdfFile)) {
            // The inner try closes the Document before the outer one closes the stream, so the
            // finished PDF is flushed into the file before it is closed.
            try (Document doc = new Document()) {
                PdfWriter writer = PdfWriter.getInstance(doc, outputStream);
                Font awtFont;
                BaseFont baseFont;
                // The bundled font is copied to a real file because both font factories below are
                // given a file, not a stream; REPLACE_EXISTING lets repeated exports overwrite the
                // earlier copy.
                try (InputStream fontInputStream = 
                        FXUtil.class.getResourceAsStream("/font/SourceHanSansSC-Regular.ttf")) {
                    //创建字体
                    File fontDir = new File(GlobalVars.getLocalAppDataDir(), "font");
                    File tempFontFile = new File(fontDir, "SourceHanSansSC-Regular.ttf");
                    fontDir.mkdirs();
                    Files.copy(fontInputStream, tempFontFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    awtFont = Font.createFont(Font.TRUETYPE_FONT, tempFontFile);
                    // Identity-H encoding with embedding lets any glyph in the font, including the
                    // Chinese labels, be written and displayed without the font being installed.
                    baseFont = BaseFont.createFont(tempFontFile.getAbsolutePath(), BaseFont.IDENTITY_H, 
                                                   BaseFont.EMBEDDED);
                }
                
                // Both the AWT font and the PDF base font go to the context, which carries the
                // document, writer and page box for all drawing calls below.
                PdfCreateContext pdContext = 
                    new PdfCreateContext(doc, writer, mediaBox, baseFont, awtFont);
                // The summary must come first: the page pairs each start a new page after it, and
                // its progress step of 0.1 is the base of the pair progress.
                outputSummaryPage(pdContext);
                outputComparePagePairs(pdContext);
            }
        } catch (Exception ex) {
            // Any failure is printed and rethrown, so the task ends in the failed state.
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
        
        return null;
    }
    
    /**
     * The y cursor starts at the top margin and grows downward; each outputText/outputTable call
     * adds its returned value plus a gap to it.
     */
    private void outputSummaryPage(PdfCreateContext pdContext) throws IOException  {
        float y = VER_MARGIN;
        y += LINE_GAP + pdContext.outputText(replaceVar("${publisherName}"), 0, y, 0, 0, 24, Pos.CENTER);//发布单位
        y += LINE_GAP + pdContext.outputText("电子文件对比异同报告", 0, y, 0, 0, 18, Pos.CENTER);//标题
        y += LINE_GAP + pdContext.outputText("摘要", 0, y, 0, 18, 18, Pos.CENTER);//"摘要"
        
        List<Column> tableColumns = Arrays.asList(new Column(HPos.CENTER, 80F, 0), new Column(HPos.LEFT, 0, 50F),
                                                  new Column(HPos.CENTER, 80F, 0), new Column(HPos.LEFT, 0, 50F));
        Insets cellPadding = new Insets(5, 5, 3, 5);
        Color titleCellBg = new Color(230, 230, 230);
        float tableFontSize = 14;
        float tableLineWidth = 0.75F;
        float tableWidth = mediaBox.getWidth() - HOR_MARGIN*2;
        float titleFontSize = 14;
        Table newFileInfoTable = new Table(cellPadding, tableFontSize, tableLineWidth, 
                tableColumns, 
                new Row(new Cell("文件名称", titleCellBg), new Cell(replaceVar("${newFileName}")), new Cell("总页数", titleCellBg), new Cell(replaceVar("${newFilePageCount}"))),
                new Row(new Cell("校次", titleCellBg), new Cell(replaceVar("${newFileProofVersion}")), new Cell(GlobalVars.getCustomColumnComponent() + "类型", titleCellBg), new Cell(replaceVar("${newFileComponentName}"))));
        Table oldFileInfoTable = new Table(cellPadding, tableFontSize, tableLineWidth, 
                tableColumns,
                new Row(new Cell("文件名称", titleCellBg), new Cell(replaceVar("${oldFileName}")), new Cell("总页数", titleCellBg), new Cell(replaceVar("${oldFilePageCount}"))),
                new Row(new Cell("校次", titleCellBg), new Cell(replaceVar("${oldFileProofVersion}")), new Cell(GlobalVars.getCustomColumnComponent() + "类型", titleCellBg), new Cell(replaceVar("${oldFileComponentName}"))));
        Table summaryTable = new Table(cellPadding, tableFontSize, tableLineWidth, 
                tableColumns, 
                new Row(new Cell("对比类型", titleCellBg), new Cell(replaceVar("${compareMode}")), new Cell("对比页面", titleCellBg), new Cell(replaceVar("${comparePageNoList}"))),
                new Row(new Cell("操作人员", titleCellBg), new Cell(replaceVar("${userName}")), new Cell("操作时间", titleCellBg), new Cell(replaceVar("${compareTime}"))),
                new Row(new Cell("对比参数", titleCellBg), new Cell(replaceVar("${compareParams}"), 3)));
        pdContext.layoutTable(newFileInfoTable, tableWidth);
        // The space asked for is table height plus gap plus caption font size, so a caption is
        // never left alone at the bottom of a page with its table on the next. layoutTable has to
        // run first because it produces the height read here.
        y = pdContext.checkAndCreateNewPage(y, newFileInfoTable.getHeight() + LINE_GAP + titleFontSize, VER_MARGIN);//本次新文档 表格 与旧文档  表格 进行如下对比
        y += LINE_GAP + pdContext.outputText("本次新\u2f42档：", HOR_MARGIN, y, 0, 0, titleFontSize, Pos.CENTER_LEFT);
        y += LINE_GAP + pdContext.outputTable(newFileInfoTable, HOR_MARGIN, y, tableWidth, TABLE_ROW_HEI);
        
        pdContext.layoutTable(oldFileInfoTable, tableWidth);
        y = pdContext.checkAndCreateNewPage(y, oldFileInfoTable.getHeight() + LINE_GAP + titleFontSize, VER_MARGIN);
        y += LINE_GAP + pdContext.outputText("与旧文档：", HOR_MARGIN, y, 0, 0, titleFontSize, Pos.CENTER_LEFT);
        y += LINE_GAP + pdContext.outputTable(oldFileInfoTable, HOR_MARGIN, y, tableWidth, TABLE_ROW_HEI);

        pdContext.layoutTable(summaryTable, tableWidth);
        y = pdContext.checkAndCreateNewPage(y, summaryTable.getHeight() + LINE_GAP + titleFontSize, VER_MARGIN);
        y += LINE_GAP + pdContext.outputText("进行如下对比：", HOR_MARGIN, y, 0, 0, titleFontSize, Pos.CENTER_LEFT);
        y += LINE_GAP + pdContext.outputTable(summaryTable, HOR_MARGIN, y, tableWidth, TABLE_ROW_HEI);
        
        // Reserves room for the "differences found" line before outputDiffCountList writes it at
        // the returned y.
        y = pdContext.checkAndCreateNewPage(y, LINE_GAP + titleFontSize, VER_MARGIN);//一共发现存在1页差异，位置如下：
        outputDiffCountList(y, pdContext);
        
        // The legend gets its own page. Each sample shape is drawn at the current y before that
        // line's text advances the cursor, so icon and caption share a row.
        if (textMode) {
            pdContext.createNewPage();
            y = VER_MARGIN;
            y += SMALL_LINE_GAP + pdContext.outputText("对比结果明细", 0, y, 0, 0, 18, Pos.CENTER);
            y += SMALL_LINE_GAP + pdContext.outputText("图例说明：", HOR_MARGIN, y, 0, 0, 14, Pos.CENTER_LEFT);//图例说明
            pdContext.strokeShape(new Ellipse2D.Float(HOR_MARGIN+15F, y, 12, 12), 2.0F, new Color(0.5019608F, 0.0F, 0.5019608F));
            y += SMALL_LINE_GAP + pdContext.outputText("表示该位置缺字", HOR_MARGIN+15f+17f, y, 0, 0, 12, Pos.CENTER_LEFT);
            pdContext.strokeShape(new Rectangle2D.Float(HOR_MARGIN+15F, y, 12, 12), 2.0F, Color.BLUE);
            y += SMALL_LINE_GAP + pdContext.outputText("表示该位置多字（含文字颠倒）", HOR_MARGIN+15f+17f, y, 0, 0, 12, Pos.CENTER_LEFT);
            pdContext.strokeShape(new Rectangle2D.Float(HOR_MARGIN+15F, y, 12, 12), 2.0F, Color.RED);
            y += SMALL_LINE_GAP + pdContext.outputText("表示该位置存在错误文字", HOR_MARGIN+15f+17f, y, 0, 0, 12, Pos.CENTER_LEFT);
            // The font-change sample is filled first and then outlined, so the border stays
            // visible over the fill.
            pdContext.fillShape(new Rectangle2D.Float(HOR_MARGIN+15F, y, 12, 12), new Color(204, 255, 206));
            pdContext.strokeShape(new Rectangle2D.Float(HOR_MARGIN+15F, y, 12, 12), 2.0F, new Color(0, 128, 24));
            y += SMALL_LINE_GAP + pdContext.outputText("表示该位置字体改变", HOR_MARGIN+15f+17f, y, 0, 0, 12, Pos.CENTER_LEFT);
            y += LINE_GAP;
            pdContext.outputText("差异页面：", HOR_MARGIN, y, 0, 0, 14, Pos.CENTER_LEFT);
        } 
        updateProgress(0.1, 1);
    }

    /**
     * Usable width is page width minus both side margins, e.g. 595 - 60 = 535 on portrait A4; the
     * two page images share it with a 7.5 pt gap.
     */
    private void outputComparePagePairs(PdfCreateContext pdContext) throws IOException {
        final float pageWid = mediaBox.getWidth() - HOR_MARGIN*2;
        final double pageGap = 7.5;
        // The model is expected to hold a List of PageDiffInfo under this key; the unchecked cast
        // fails only when an element is used.
        List<PageDiffInfo> diffPageList = (List<PageDiffInfo>)model.get("diffPageList");
        int i = 0;
        for (PageDiffInfo diffPage : diffPageList) {
            // Cancelling stops after the current pair; the try-with-resources in call() still
            // closes the document, giving a shorter PDF.
            if (isCancelled()) break;
            int pageNo = diffPage.getPageNo();
            DiffReportPage[] pages = diffPage.getPages();
            DiffReportPage leftPage = pages[0];
            DiffReportPage rightPage = pages[1];
            // A pair with neither side is skipped without a page and without advancing the
            // progress counter i.
            if (leftPage == null && rightPage == null) continue;
            pdContext.createNewPage();
            float y = VER_MARGIN;
            y += SMALL_LINE_GAP + pdContext.outputText("第" + pageNo + "页", HOR_MARGIN+15f+17f, y, 
                                                       0, 0, 12, Pos.CENTER_LEFT);
            
            // A missing side counts as 0×0, so the max below is taken from the side that exists.
            double leftPageW = leftPage == null ? 0 : leftPage.getWidth();
            double leftPageH = leftPage == null ? 0 : leftPage.getHeight();
            double rightPageW = rightPage == null ? 0 : rightPage.getWidth();
            double rightPageH = rightPage == null ? 0 : rightPage.getHeight();
            
            double maxPageW = Math.max(leftPageW, rightPageW);
            double maxPageH = Math.max(leftPageH, rightPageH);
            float height = mediaBox.getHeight() - y - VER_MARGIN;
            double scaleX = (pageWid - pageGap)/2/maxPageW;
            double scaleY = height/maxPageH;
            // The smaller scale fits both width and height. Example: pages 1000×1400, usable width
            // 535, available height 750: scaleX = 263.75/1000 = 0.26375, scaleY = 750/1400 ≈
            // 0.536, so scale 0.26375 gives a 263.75×369.25 frame.
            double scale = Math.min(scaleX, scaleY);
            double pageFrameWidth = scale*maxPageW;
            double pageFrameHeight = scale*maxPageH;
            
            // Both frames use the same scale, so the two pages keep their relative sizes; a
            // smaller page is centred inside its frame.
            Rectangle2D leftPageRect = layoutPage(scale, leftPage, 
                                                new Rectangle2D.Double(HOR_MARGIN, y, 
                                                        pageFrameWidth, pageFrameHeight));
            Rectangle2D rightPageRect = layoutPage(scale, rightPage, 
                                                 new Rectangle2D.Double(HOR_MARGIN + pageFrameWidth + pageGap, y, 
                                                         pageFrameWidth, pageFrameHeight));
    
            if (leftPageRect != null)  
                outputPage(leftPage, leftPageRect, pdContext);
            if (rightPageRect != null) 
                outputPage(rightPage, rightPageRect, pdContext);
            i++;
            // Progress runs from 0.1 to 1 over the written pairs; e.g. 2 of 4 written gives 0.1 +
            // 0.5×0.9 = 0.55.
            updateProgress(0.1 + (double)i/diffPageList.size()*0.9, 1);
        }
    }

    /**
     * Draws the page image into pageRect, overlays the diff shapes in the page's own coordinates,
     * then frames it in gray. pageRect is in top-down layout coordinates.
     */
    private void outputPage(DiffReportPage reportPage, Rectangle2D pageRect, PdfCreateContext pdContext) throws IOException {
        PdfContentByte contentByte = pdContext.getStream();
        
        float pageRectX = (float)pageRect.getX();
        // Converts the rect's top-down y into the PDF bottom-left corner: page height minus top
        // minus rect height.
        float pageRectY = mediaBox.getHeight() - (float)pageRect.getY() - (float)pageRect.getHeight();
        
        // The preview image is taken from the local web resource cache and is stretched to exactly
        // the rect.
        Path pageImagePath = WebResourceCache.getInstance().
            getResourceFile(reportPage.getPrevImgUrl());
        Image image = Image.getInstance(pageImagePath.toFile().getAbsolutePath());
        image.setAbsolutePosition(pageRectX, pageRectY);
        image.scaleAbsolute((float)pageRect.getWidth(), (float)pageRect.getHeight());
        contentByte.addImage(image, true);
        
        // This equals the layout scale, since layoutPage sized the rect as page height × scale.
        double scale = pageRect.getHeight()/reportPage.getHeight();
        contentByte.saveState(); 
        AffineTransform at = new AffineTransform();
        at.translate(pageRectX, pageRectY);
        // The transform maps SVG's top-down page coordinates onto the image. Trace with rect
        // height H×s: SVG (0,0) becomes (0,-H), then (0,H×s), then (rectX, rectY+H×s), the rect's
        // top; SVG (0,H) ends at (rectX, rectY), its bottom.
        at.scale(scale, -scale);
        at.translate(0, -reportPage.getHeight());
        String pageTranslate = reportPage.getTranslate();
        // The "tx,ty" offset is applied in page units after the flip, so shapes stay aligned with
        // the image; "0,0" or null skips it.
        if (pageTranslate != null && !pageTranslate.equals("0,0")) {//整个页面相对于原始图片做平移，保持和图片重叠到一起
            int commaIndex = pageTranslate.indexOf(',');
            double tx = Double.parseDouble(pageTranslate.substring(0, commaIndex));
            double ty = Double.parseDouble(pageTranslate.substring(commaIndex+1));
            at.translate(tx, ty);
        }
        contentByte.transform(at);
        
        // States nest: an outer save for the page transform, an optional one per shape transform,
        // and one each around fill and stroke, so colors and line widths never carry over to the
        // next shape.
        for (SvgPathInfo diffShape : reportPage.getDiffShapes()) {
            String shapeTransform = diffShape.getTransform();
            AffineTransform shapeAt = parseTransform(shapeTransform);
            if (shapeAt != null) {
                contentByte.saveState();
                contentByte.transform(shapeAt);
            }
            String pathData = diffShape.getPathData();
            Color fill = parseColor(diffShape.getFill(), diffShape.getFillOpacity());
            Color stroke = parseColor(diffShape.getStroke(), diffShape.getStrokeOpacity());
            if (fill != null) {
                contentByte.saveState();
                pdContext.setFillColor(fill);
                outputSVGPath(contentByte, pathData);
                contentByte.fill();
                contentByte.restoreState();
            }
            if (stroke != null) {
                contentByte.saveState();
                pdContext.setStrokeColor(stroke);
                // The stroke width is parsed as a float from the shape's string and is scaled with
                // the transform like the path.
                contentByte.setLineWidth(Float.parseFloat(diffShape.getStrokeWidth()));
                outputSVGPath(contentByte, pathData);
                contentByte.stroke();
                contentByte.restoreState();
            }
            if (shapeAt != null) contentByte.restoreState();
        }
        
        // The page transform is undone before the frame is drawn, so the gray border uses the same
        // layout coordinates as pageRect.
        contentByte.restoreState();
        pdContext.strokeShape(pageRect, 0.75F, Color.GRAY);
    }
    
    /**
     * Returns null for null or blank input so the caller skips the extra save/transform. Only
     * "scale(s)" or "scale(sx,sy)"/"scale(sx sy)" produce scaling; any other non-blank text yields
     * an identity transform.
     */
    private AffineTransform parseTransform(String transform) {
        if (transform == null || transform.trim().isEmpty()) return null;
        transform = transform.trim();
        AffineTransform at = new AffineTransform();
        if (transform.startsWith("scale(")) {
            int endIndex = transform.indexOf(')');
            String scaleArgs = transform.substring(6, endIndex);
            int separatorIndex = scaleArgs.indexOf(',');
            // A space is tried as separator only when there is no comma; with neither, one value
            // scales both axes, e.g. "scale(2)" gives 2×2.
            if (separatorIndex == -1) separatorIndex = scaleArgs.indexOf(' ');
            if (separatorIndex == -1) {
                double s = Double.parseDouble(scaleArgs);
                at.scale(s, s);
            }  else {
                double sx = Double.parseDouble(scaleArgs.substring(0, separatorIndex).trim());
                double sy = Double.parseDouble(scaleArgs.substring(separatorIndex+1).trim());
                at.scale(sx, sy);
            }
        }
        return at;
    }

    /**
     * Null, empty or "none" means no paint and the fill or stroke step is skipped. Otherwise
     * opacity must parse as a number and colorStr must be a form Color.decode accepts, such as
     * "#ff0000".
     */
    private Color parseColor(String colorStr, String opacityStr) {
        if (colorStr == null || colorStr.isEmpty() || colorStr.equals("none")) return null;
        float opacity = Float.parseFloat(opacityStr);
        Color color = Color.decode(colorStr);
        // Opacity below 1 becomes alpha, e.g. 0.5 gives (int)127.5 = 127; opacity of 1 or more
        // returns the decoded color unchanged.
        return opacity < 1 ? new Color(color.getRed(), color.getGreen(), color.getBlue(), 
                                       (int)(opacity*255)) : color;
    }
    
    /**
     * Grows the buffer by doubling when index reaches its length (6, 12, 24...); callers must keep
     * the returned array, which may be a new one.
     */
    private float[] pushValueToArray(float[] array, int index, float value) {
        if (index == array.length) {
            float[] newArray = new float[array.length*2];
            System.arraycopy(array, 0, newArray, 0, array.length);
            array = newArray;
        }
        array[index] = value;
        return array;
    }

    /**
     * Tokenises SVG path data: a letter ends the previous command and starts a new one, numbers
     * collect into values, and a command is emitted once its arguments are complete. currentPoint
     * is shared by all commands so relative ones can build on it.
     */
    private void outputSVGPath(PdfContentByte stream, String pathData) throws IOException  {
        StringBuilder valBuf = new StringBuilder();
        float[] values = new float[6];
        int n = 0;
        char cmd = 0;
        Point2D currentPoint = new Point2D.Float(0, 0);
        int len = pathData.length();
        for (int i = 0; i < len; i++) {
            char c = pathData.charAt(i);
            // Example "M10,20L30-40Z": "10" is pushed at the comma, "20" at L, which emits
            // M(10,20); the '-' pushes 30 and starts "-40", pushed at Z, which emits L(30,-40); Z
            // has no values and is emitted after the loop.
            if (Character.isAlphabetic(c)) {
                if (valBuf.length() > 0) {
                    values = pushValueToArray(values, n++, Float.parseFloat(valBuf.toString()));
                    valBuf.setLength(0);
                }
                // Only Z/z is emitted with no values; any other command with an empty argument
                // list is dropped.
                if (cmd == 'Z' || cmd == 'z' || (cmd != 0 && n > 0)) {//close命令不需要参数
                    outputSVGPathCommand(stream, cmd, values, n, currentPoint);
                }
                cmd = c;
                // The values array is reused, and n is reset so the next command's arguments start
                // at index 0.
                n = 0;
            } else if (Character.isDigit(c) || c == '.' || c == '-') {
                // A minus sign that follows digits ends the current number, since SVG allows
                // "30-40" without a separator.
                if (c == '-' && valBuf.length() > 0) {
                    values = pushValueToArray(values, n++, Float.parseFloat(valBuf.toString()));
                    valBuf.setLength(0);
                }
                valBuf.append(c);
            } else if (c == ' ' || c == ',') {
                if (valBuf.length() > 0) {
                    values = pushValueToArray(values, n++, Float.parseFloat(valBuf.toString()));
                    valBuf.setLength(0);
                }
            }
        }
        // The last number and command are flushed here because no letter follows them.
        if (valBuf.length() > 0) {
            values = pushValueToArray(values, n++, Float.parseFloat(valBuf.toString()));
            valBuf.setLength(0);
        }
        if (cmd == 'Z' || cmd == 'z' || (cmd != 0 && n > 0)) {
            outputSVGPathCommand(stream, cmd, values, n, currentPoint);
        }
    }

    /**
     * Draws one command's n values into the PDF path and moves currentPoint to its end. Uppercase
     * commands are absolute and lowercase are relative to the current point.
     */
    private void outputSVGPathCommand(PdfContentByte stream, char cmd, float[] values, int n,
                                      Point2D currentPoint) throws IOException {
        switch (cmd) {
            // Arcs and quadratic/smooth curves print a message and draw nothing; currentPoint
            // stays where it was.
            case 'A': case 'a': case 'S': case 's': case 'T': case 't': case 'Q': case 'q':
                System.err.println("path command " + cmd + " not implemented!");
                break;
            case 'Z': case 'z':
                stream.closePath();//cmd为z的时候n=0
                break;
            case 'M':
                // As in SVG, pairs after the first in a moveto are drawn as line segments.
                for (int i = 0; i < n; i += 2) {
                    float x = values[i];
                    float y = values[i+1];
                    if (i == 0) stream.moveTo(x, y); else stream.lineTo(x, y);
                    currentPoint.setLocation(x, y);
                }
                break;
            case 'm':
                for (int i = 0; i < n; i += 2) {
                    // Each relative pair adds to the point left by the previous pair, e.g. "m10,10
                    // 5,0" from (0,0) moves to (10,10) and then draws a line to (15,10).
                    float x = (float)(currentPoint.getX() + values[i]);
                    float y = (float)(currentPoint.getY() + values[i+1]);
                    if (i == 0) stream.moveTo(x, y); else stream.lineTo(x, y);
                    currentPoint.setLocation(x, y);
                }
                break;
            
            case 'L':
                for (int i = 0; i < n; i += 2) {
                    float x = values[i];
                    float y = values[i+1];
                    stream.lineTo(x, y);
                    currentPoint.setLocation(x, y);
                }
                break;
            case 'l':
                for (int i = 0; i < n; i += 2) {
                    float x = (float)(currentPoint.getX() + values[i]);
                    float y = (float)(currentPoint.getY() + values[i+1]);
                    stream.lineTo(x, y);
                    currentPoint.setLocation(x, y);
                }
                break;
            
            case 'C':
                // Values come in groups of six: two control points and the end point, which
                // becomes the current point.
                for (int i = 0; i < n; i += 6) {
                    float x1 = values[i];
                    float y1 = values[i+1];
                    float x2 = values[i+2];
                    float y2 = values[i+3];
                    float x = values[i+4];
                    float y = values[i+5];
                    stream.curveTo(x1, y1, x2, y2, x, y);
                    currentPoint.setLocation(x, y);
                }
                break;
            case 'c':
                {
                    // Relative offsets are measured from the current point, which moves to the
                    // end point of each curve.
                    float cx = (float)currentPoint.getX();
                    float cy = (float)currentPoint.getY();
                    for (int i = 0; i < n; i += 6) {
                        float x1 = cx + values[i];
                        float y1 = cy + values[i+1];
                        float x2 = cx + values[i+2];
                        float y2 = cy + values[i+3];
                        float x = cx + values[i+4];
                        float y = cy + values[i+5];
                        stream.curveTo(x1, y1, x2, y2, x, y);
                        currentPoint.setLocation(x, y);
                        cx = x;
                        cy = y;
                    }
                }
                break;
                
            case 'H': 
                {//H只改变x，y保持当前点的值不变
                    float y = (float)currentPoint.getY();
                    for (int i = 0; i < n; i++) {
                        float x = values[i];
                        stream.lineTo(x, y);
                        currentPoint.setLocation(x, y);
                    }
                }
                break;
            case 'h':
                {
                    // Each relative x adds to the x the previous step reached, while y stays
                    // fixed.
                    float y = (float)currentPoint.getY();
                    for (int i = 0; i < n; i++) {
                        float x = (float)(currentPoint.getX() + values[i]);
                        stream.lineTo(x, y);
                        currentPoint.setLocation(x, y);
                    }
                }
                break;
            case 'V':
                {
                    // V is the counterpart of H: x stays at the current point and only y changes.
                    float x = (float)currentPoint.getX();
                    for (int i = 0; i < n; i++) {
                        float y = values[i];
                        stream.lineTo(x, y);
                        currentPoint.setLocation(x, y);
                    }
                }
                break;
            case 'v':
                {
                    float x = (float)currentPoint.getX();
                    for (int i = 0; i < n; i++) {
                        float y = (float)(currentPoint.getY() + values[i]);
                        stream.lineTo(x, y);
                        currentPoint.setLocation(x, y);
                    }
                }
                break;
        }
    }

    /**
     * Returns null for a missing side so nothing is drawn there. Otherwise the scaled page is
     * centred in the frame, e.g. a 800-wide page at 0.26375 is 211 wide and sits (263.75-211)/2 ≈
     * 26.4 pt in from the frame's left.
     */
    private Rectangle2D layoutPage(double scale, DiffReportPage page, Rectangle2D pageFrameRect) {
        if (page == null) return null;
        double pageWid = page.getWidth()*scale;
        double pageHei = page.getHeight()*scale;
        double x = pageFrameRect.getX() + (pageFrameRect.getWidth() - pageWid)/2;
        double y = pageFrameRect.getY() + (pageFrameRect.getHeight() - pageHei)/2;
        return new Rectangle2D.Double(x, y, pageWid, pageHei);
    }

    /**
     * Writes the count line, then the page entries in a grid, left to right, moving down a row
     * after every columnCount entries.
     */
    private void outputDiffCountList(float y, PdfCreateContext pdContext) throws IOException {
        y += SMALL_LINE_GAP + pdContext.outputText(replaceVar("一共发现存在${diffPageCount}页差异，位置如下："), HOR_MARGIN, y, 
                                                   0, 0, 14, Pos.CENTER_LEFT);
        y = pdContext.checkAndCreateNewPage(y, 24, VER_MARGIN);
        float columnWidth = textMode ? 160 : 65;
        // Columns that fit in the usable width: on portrait A4, 535/160 gives 3 columns in text
        // mode and 535/65 gives 8 otherwise.
        int columnCount = (int)((mediaBox.getWidth() - HOR_MARGIN*2)/columnWidth);
        List<PageDiffInfo> diffPageList = (List<PageDiffInfo>)model.get("diffPageList");
        int columnIndex = 0;
        for (PageDiffInfo diffPage : diffPageList) {
            String line = textMode ? 
                "第" + diffPage.getPageNo() + "页：存在" + diffPage.getCount() + "处差异" :
                "第" + diffPage.getPageNo() + "页";
            float dy = SMALL_LINE_GAP + pdContext.outputText(line, HOR_MARGIN+15f+columnWidth*columnIndex, y, 
                                                             0, 0, 12, Pos.CENTER_LEFT);
            
            // y only moves when a row fills, so a final partial row leaves y where it is; nothing
            // uses y after this loop.
            if (++columnIndex == columnCount) {
                columnIndex = 0;
                y += dy;
                y = pdContext.checkAndCreateNewPage(y, 24, VER_MARGIN);
            }
        }
    }

    /**
     * Replaces each ${name} with model.get(name).toString(), or with "" when absent, e.g. "第${n}页"
     * with n=3 becomes "第3页". A "${" with no later '}' makes substring throw.
     */
    private String replaceVar(String text) {
        while (text.contains("${")) {
            int startIndex = text.indexOf("${");
            int endIndex = text.indexOf('}', startIndex);
            String varName = text.substring(startIndex+2, endIndex);
            Object varVal = model.get(varName);
            text = text.substring(0, startIndex) + 
                   (varVal == null ? "" : varVal.toString()) + 
                   text.substring(endIndex+1);
        }
        return text;
    }
    
    /**
     * Sizes are portrait width×height in PDF points (1/72 inch); an unrecognised size returns
     * null.
     */
    private Rectangle createMediaBox(String pageSize, String orientation) {
        float w, h;
        switch (pageSize) {
            case "A4": w = 595; h = 842; break;
            case "A3": w = 842; h = 1190; break;
            case "A5": w = 420; h = 595; break;
            case "B4": w = 709; h = 1001;  break;
            case "B5": w = 499; h = 709; break;
            case "Letter": w = 612; h = 792; break;
            default: return null;
        }
        
        // Only the exact string "Landscape" swaps the sides, e.g. A4 becomes 842×595; any other
        // value, including null, keeps portrait.
        if ("Landscape".equals(orientation)) {
            float t = w; w = h; h = t;
        }
        
        // A read-only rectangle, so the shared page box cannot be changed by code that receives
        // it.
        return new RectangleReadOnly(w, h);
    }
}
