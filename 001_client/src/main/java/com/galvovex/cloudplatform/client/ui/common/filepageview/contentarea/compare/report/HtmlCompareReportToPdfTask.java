/*
 * Downloads an HTML comparison report through WebResourceCache, scrapes it with Jsoup into a map
 * model, and then writes the PDF by running a ModelToPdfReportTask on that model on this task's
 * own thread. parseHtmlReport first reads header values from fixed td positions. It then reads
 * page numbers and difference counts from the items of the first ul. Finally, for each listed
 * page, parsePage reads the image, size and SVG difference shapes of the left and right page. The
 * nested task's message and progress are forwarded to this task, and a cancel is passed on to it
 * once it exists.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.report;

import com.galvovex.cloudplatform.client.common.util.WebResourceCache;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.concurrent.Task;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/** 导出PDF报告 */
public class HtmlCompareReportToPdfTask extends Task<Void> {
    private final String htmlReportUrl;
    private final String pdfPageSize;
    private final String orientation;
    private final File outputPdfFile;

    /**
     * Assigned inside call() and read by cancel(); while it is still null, cancel() only cancels
     * the outer task.
     */
    private ModelToPdfReportTask modelToPdfTask;

    public HtmlCompareReportToPdfTask(String htmlReportUrl, String pdfPageSize, String orientation, File outputPdfFile) {
        this.htmlReportUrl = htmlReportUrl;
        this.pdfPageSize = pdfPageSize;
        this.orientation = orientation;
        this.outputPdfFile = outputPdfFile;
    }

    @Override
    protected Void call() throws Exception {
        // A negative work value marks progress as indeterminate while the download and parse run.
        updateProgress(-1L, 1L);
        updateMessage("正在下载报告文件...");
        // The wait for the download happens here, as the preceding message reports.
        Path htmlReportFile = WebResourceCache.getInstance().getResourceFile(htmlReportUrl);
        Map<String, Object> model = parseHtmlReport(htmlReportFile);

        modelToPdfTask = new ModelToPdfReportTask(model, pdfPageSize, orientation, outputPdfFile);
        // Observers of this outer task see the nested task's status text, because its messages are
        // copied across.
        modelToPdfTask.messageProperty().addListener((observable, oldMessage, newMessage) -> {
            updateMessage(newMessage);
        });
        modelToPdfTask.progressProperty().addListener((observable, oldProgress, newProgress) -> {
            // Nested progress is already a fraction of 1.0, so it is passed on unchanged,
            // including a negative indeterminate value.
            updateProgress(newProgress.doubleValue(), 1.0);
        });
        // A cancel that came while the report was downloaded or parsed writes no PDF.
        if (isCancelled()) {
            return null;
        }
        // call() is invoked directly rather than through run(), so the PDF is written on this
        // task's worker thread and the method returns only when writing ends.
        modelToPdfTask.call();
        return null;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // The nested task is created inside call(), so a cancel that arrives before parsing
        // finishes finds no nested task and only cancels this one, which call() then sees.
        if (modelToPdfTask != null) {
            modelToPdfTask.cancel(false);
        }
        // The mayInterruptIfRunning argument is ignored: both tasks are cancelled with false, so
        // the running thread is never interrupted.
        return super.cancel(false);
    }

    /** 解析HTML报告 */
    private Map<String, Object> parseHtmlReport(Path htmlReportFile) throws IOException {
        Map<String, Object> model = new HashMap<>();

        Document doc = Jsoup.parse(htmlReportFile.toFile(), "UTF-8");

        // 报告标题
        Element h1 = doc.getElementsByTag("h1").first();
        // The report must contain an h1, because first() returns null when there is none.
        model.put("publisherName", h1.text());
        // 文件信息
        Elements tds = doc.getElementsByTag("td");
        // Only odd td indexes from 1 to 23 are read, and even cells are skipped; a report with
        // fewer than 24 td cells throws IndexOutOfBoundsException.
        model.put("newFileName", tds.get(1).text());
        model.put("newFilePageCount", tds.get(3).text());
        model.put("newFileProofVersion", tds.get(5).text());
        model.put("newFileComponentName", tds.get(7).text());
        model.put("oldFileName", tds.get(9).text());
        model.put("oldFilePageCount", tds.get(11).text());
        model.put("oldFileProofVersion", tds.get(13).text());
        model.put("oldFileComponentName", tds.get(15).text());

        model.put("compareMode", tds.get(17).text());
        model.put("comparePageNoList", tds.get(19).text());
        model.put("userName", tds.get(21).text());
        model.put("compareTime", tds.get(23).text());
        // Index 25 exists only when there are at least 26 cells, for example 26 cells, indexes 0
        // to 25.
        if (tds.size() >= 26) {
            model.put("compareParams", tds.get(25).text());
        } else {
            model.put("compareParams", "");        // 无比对参数
        }

        // 是否为文本比对模式（非像素比对）的报告
        boolean textMode = !((String)model.get("compareMode")).contains("像素对比");
        model.put("textMode", textMode);

        // 差异页码列表，每个页码在li标签内，包含页码的a标签及页码有差异的组件数文本节点（像素比对报告无组件差异数）
        Elements diffPages = doc.getElementsByTag("ul").first().getElementsByTag("li");
        int diffPageCount = diffPages.size();
        model.put("diffPageCount", diffPageCount);

        // 依次遍历差异页码标签：
        // - 获取差异页码
        // - 获取组件差异数
        List<PageDiffInfo> diffPageList = new ArrayList<>();
        for (Element diffPageListItem : diffPages) {
            Element diffPageLink = diffPageListItem.getElementsByTag("a").first();
            String diffPageNoText = diffPageLink.text();
            int pageNoLabelStart = diffPageNoText.indexOf('第');
            int pageNoLabelEnd = diffPageNoText.indexOf('页');
            // The number sits between 第 and 页; for example, link text "第 12 页" yields " 12 ",
            // which is trimmed and parsed to 12.
            int pageNo = Integer.parseInt(diffPageNoText.substring(pageNoLabelStart + 1, pageNoLabelEnd).trim());

            int pageDiffCount = 0;
            if (textMode) {
                // 组件差异数
                String diffCountText = ((TextNode) diffPageLink.nextSibling()).text();
                int existLabelStart = diffCountText.indexOf("存在");
                int diffLabelStart = diffCountText.indexOf("处差异");
                pageDiffCount = Integer.parseInt(diffCountText.substring(existLabelStart + 2, diffLabelStart).trim());
            }
            // No pages are passed here, so pages starts as an empty array and is replaced in the
            // second loop.
            PageDiffInfo pageDiffInfo = new PageDiffInfo(pageNo, pageDiffCount);
            diffPageList.add(pageDiffInfo);
        }
        model.put("diffPageList", diffPageList);

        // 依次遍历差异页码，解析页面内容
        for (PageDiffInfo pageDiffInfo : diffPageList) {
            // 页码标题元素之后为差异页面对比div标签
            Element pagePairTitle = doc.getElementById("page_" + pageDiffInfo.getPageNo());
            Element pagePairDiv = pagePairTitle.nextElementSibling();
            Elements pagePaddingDivs = pagePairDiv.getElementsByClass("page_padding");
            // The first two page_padding divs are taken as the left page and the right page, in
            // that order.
            Element leftPagePaddingDiv = pagePaddingDivs.get(0);
            Element rightPagePaddingDiv = pagePaddingDivs.get(1);

            // 页面内容：页面图片 + svg
            DiffReportPage leftPage = parsePage(leftPagePaddingDiv);
            DiffReportPage rightPage = parsePage(rightPagePaddingDiv);
            // Either entry may be null when parsePage finds no page image in that div.
            pageDiffInfo.setPages(new DiffReportPage[]{leftPage,rightPage});
        }
        return model;
    }

    /** 解析页面内容：页面图片 + svg */
    private DiffReportPage parsePage(Element pagePaddingDiv) {
        // A padding div without a page_image element gives a null page, and everything below is
        // skipped.
        Element pageImg = pagePaddingDiv.getElementsByClass("page_image").first();
        if (pageImg != null) {
            String paddingStyle = pagePaddingDiv.child(0).attr("style");
            // The first child's style must start with the 9 characters "padding: "; for example,
            // "padding: 10px 20px" yields "10px 20px".
            String padding = paddingStyle.substring(("padding: ").length()).trim();
            String pageImgUrl = pageImg.attr("src");

            Element pageSvg = pagePaddingDiv.getElementsByTag("svg").first();
            String pageViewBox = pageSvg.attr("viewBox");
            int lastSpace = pageViewBox.lastIndexOf(' ');
            // The last two space-separated viewBox values are the width and height; for "0 0 800
            // 600", lastSpace is 7 and previousSpace is 3, giving 800 and 600. Values that are not
            // integers make parseInt throw.
            int previousSpace = pageViewBox.lastIndexOf(' ', lastSpace - 1);
            int pageWidth = Integer.parseInt(pageViewBox.substring(previousSpace + 1, lastSpace).trim());
            int pageHeight = Integer.parseInt(pageViewBox.substring(lastSpace + 1).trim());

            Element pageRootG = pageSvg.child(0);
            String transform = pageRootG.attr("transform");
            // Strips "translate(" and the final character; for example, "translate(10,20)" yields
            // "10,20".
            String pageTranslate = transform.substring("translate(".length(), transform.length() - 1);

            // 元素差异的形状：shapeG.transform + path
            List<SvgPathInfo> diffShapes = new ArrayList<>();
            // Jsoup includes the element itself when it matches, which is why the root g is
            // skipped below; nested g elements at any depth are all visited.
            Elements diffShapeGs = pageRootG.getElementsByTag("g");
            for (Element diffShapeG : diffShapeGs) {
                if (diffShapeG == pageRootG)
                    continue;

                String shapeTransform = diffShapeG.attr("transform");
                // Only the first path inside each g supplies the shape.
                Element shapePath = diffShapeG.getElementsByTag("path").first();
                String pathData = shapePath.attr("d");
                String pathStyle = shapePath.attr("style");

                String fill = parseStyle(pathStyle, "fill:");
                String fillOpacity = parseStyle(pathStyle, "fill-opacity:");
                String stroke = parseStyle(pathStyle, "stroke:");
                String strokeOpacity = parseStyle(pathStyle, "stroke-opacity:");
                String strokeWidth = parseStyle(pathStyle, "stroke-width:");
                diffShapes.add(new SvgPathInfo(pathData, fill, fillOpacity, stroke, strokeOpacity, strokeWidth, shapeTransform));
            }

            return new DiffReportPage(pageWidth, pageHeight, pageImgUrl, diffShapes, padding, pageTranslate);
        }
        return null;
    }

    private String parseStyle(String pathStyle, String name) {
        // Returns the text from just after the name up to the next semicolon, without trimming;
        // for "fill:#f00;stroke:#000" and "fill:", valueStart is 5 and valueEnd is 9, giving
        // "#f00".
        int valueStart = pathStyle.indexOf(name) + name.length();
        int valueEnd = pathStyle.indexOf(';', valueStart);
        // The last declaration often has no trailing semicolon, so its value runs to the end of
        // the string.
        if (valueEnd == -1)
            valueEnd = pathStyle.length();
        return pathStyle.substring(valueStart, valueEnd);
    }
}
