/*
 * Builds the key-value model that a compare report is rendered from, for pixel, text or material
 * comparison of an old (left) and a new (right) version of a file. The constructor filters the
 * page pairs, merges their page numbers into range text, and records file metadata and
 * compare-parameter labels in the shared model map. It also loads the parameter set that the
 * per-page work needs later. call() runs on the task's thread and adds user and publisher names.
 * It then compares every kept pair synchronously, turns the difference shapes into SVG path data
 * with per-page padding and translation strings, and returns that same map.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.report;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.PicUrlUtil;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageAlignmentParams;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.PagePair;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.PageListPixelCompareTask;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.CompareHelper;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.PagePixelCompareTask;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.PageTextCompareTask;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.PixelCompareDiffResult;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.TextCompareDiffResult;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileCompareParamManager;
import com.galvovex.cloudplatform.client.ui.common.main.userinfo.UserInfoService;
import com.galvovex.mrp.web.jsonEntity.ClientUserInfoJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.pageCompare.CompareRects;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PageAlignment;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PageCompareType;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PixelCompareParams;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PixelCompareParamsSet;
import com.galvovex.mrp.web.jsonEntity.pageCompare.TextCompareParams;
import com.galvovex.mrp.web.jsonEntity.pageCompare.TextCompareParamsSet;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.concurrent.Task;
import javafx.geometry.Rectangle2D;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Shape;

/**
 * 生成比对报告数据模型对象
 */
public class CompareReportModelTask extends Task<Map<String, Object>> {

    /**
     * Quality codes for getPagePreviewImageUrl: 0 selects the original-image directory, and any
     * other value, including 1, selects the preview directory.
     */
    public static final int HIGH_QUALITY_PREV_IMG = 0; // 高清原图
    public static final int MIDDLE_QUALITY_PREV_IMG = 1; // 高清预览图

    /**
     * Stroke width passed to text-mode shape creation and stored as the StrokeWidth property on
     * the first pixel-mode shape, from where it reaches the SVG stroke-width attribute.
     */
    private static final double STROKE_WIDTH = 4;


    protected final CompareReportOptions options;

    protected final String fileName;

    protected final PageCompareType compareType;

    /**
     * Pairs kept by the constructor, in the order of the incoming list; call() iterates them, and
     * firstPageOfSide searches them, not the unfiltered list.
     */
    protected final List<PagePair> pagePairsToCompare;

    /**
     * Used only in pixel mode, where convertFxPathListToSvgPathList recolors each shape from it.
     */
    private final Color diffColor;

    /**
     * 键值对数据模型
     */
    protected final Map<String, Object> model = new HashMap<>();

    /**
     * Locale.ROOT keeps '.' as the decimal separator whatever the default locale, so SVG and
     * padding strings stay parseable; values get at most three fraction digits and no trailing
     * zeros, e.g. 1.38888 gives "1.389" and 4.0 gives "4".
     */
    private final DecimalFormat numFormat = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.ROOT)); // svg数据生成专用数字格式化工具

    /**
     * Assigned only in pixel mode, and textCompareParamsSet only in the other modes; each is read
     * only on code paths taken in its own mode.
     */
    private PixelCompareParamsSet pixelCompareParamsSet; // 像素差异比对 对比数据集
    private TextCompareParamsSet textCompareParamsSet; // 段落/物料 文字差异比对 对比数据集

    public CompareReportModelTask(CompareReportOptions options,
                                  Color diffColor,
                                  int fileProofRecordId,
                                  int otherFileId,
                                  String fileName,
                                  String newFileName,
                                  String newFileComponentName,
                                  String newFileProofVersion,
                                  String oldFileName,
                                  String oldFileComponentName,
                                  String oldFileProofVersion,
                                  List<PagePair> allPagePairs,
                                  PageCompareType compareType) {
        this.options = options;
        // Compared by identity, so only the Color.TRANSPARENT constant itself is replaced with
        // red; a transparent fill would otherwise make every difference shape invisible.
        this.diffColor = diffColor == Color.TRANSPARENT ? Color.RED : diffColor;
        this.fileName = fileName;
        this.compareType = compareType;

        // 过滤出需要比对的页面列表 (去除没比对上的, 和 不在选定的页码范围之内的)
        this.pagePairsToCompare = new ArrayList<>();

        // 如果是像素差异比对, 过滤掉没有比对上的页(左为null或右为null)
        // 如果是段落/物料比对, 则不过滤掉没有比对上的页(左为null或右为null)
        int newFilePageCount = 0;
        int oldFilePageCount = 0;
        // Page counts cover all pairs, including those later filtered out, so the report shows
        // each file's full page count.
        for (PagePair pagePair : allPagePairs) {
            // 统计新旧文件页数
            if (pagePair.getLeftPage() != null) {
                oldFilePageCount++;
            }
            if (pagePair.getRightPage() != null) {
                newFilePageCount++;
            }
            // 筛选符合条件的待比对页数据对
            if (compareType == PageCompareType.PIXEL) {
                // 如果是像素比对, 跳过左或右为null的页
                if (pagePair.getLeftPage() == null || pagePair.getRightPage() == null) {
                    // Pixel comparison needs both pages, so one-sided pairs are dropped before the
                    // range check; later pixel code relies on this and dereferences both pages
                    // without null checks.
                    continue;
                }
            }
            // Text and material modes keep one-sided pairs, so such pairs reach call() with one
            // side null.
            if (options.pageNoInRange(pagePair)) {
                pagePairsToCompare.add(pagePair);
            }
        }

        // 计算页码范围 (将连续的页码数据合并, 生成待比对范围页码字符串)
        List<int[]> rangeList = new ArrayList<>();
        // Each pair is numbered by its left page, or by its right page when the left is missing.
        // Consecutive numbers are merged into [start, end] ranges, e.g. 1,2,3,5,7,8 give
        // [1,3],[5,5],[7,8].
        for (PagePair pagePair : pagePairsToCompare) {
            int pageNo;
            if (pagePair.getLeftPage() != null) {
                pageNo = pagePair.getLeftPageNo();
            } else {
                pageNo = pagePair.getRightPageNo();
            }

            if (rangeList.isEmpty()) {
                rangeList.add(new int[]{pageNo, pageNo});
                continue;
            }

            int[] last = rangeList.get(rangeList.size() - 1);
            // A number more than one past the current end opens a new range; any other number
            // becomes the new end of the current range.
            if (pageNo > last[1] + 1) {
                // 超出连续页码则新建页码段
                rangeList.add(new int[]{pageNo, pageNo});
            } else {
                last[1] = pageNo;
            }
        }
        // Single-page ranges print as one number and others as start-end, so the example above
        // becomes "1-3,5,7-8"; with no pairs the text is empty.
        StringJoiner sj = new StringJoiner(",");
        for (int[] pageNoRange : rangeList) {
            if (pageNoRange[0] == pageNoRange[1]) {
                sj.add(String.valueOf(pageNoRange[0]));
            } else {
                sj.add(pageNoRange[0] + "-" + pageNoRange[1]);
            }
        }

        // 输出报告元数据
        model.put("newFileName", newFileName);
        // Left pages count as the old file and right pages as the new file throughout the report.
        model.put("newFilePageCount", newFilePageCount);
        model.put("newFileProofVersion", newFileProofVersion);
        model.put("newFileComponentName", newFileComponentName);
        model.put("oldFileName", oldFileName);
        model.put("oldFilePageCount", oldFilePageCount);
        model.put("oldFileProofVersion", oldFileProofVersion);
        model.put("oldFileComponentName", oldFileComponentName);
        // The time is taken when the task is constructed, not when call() runs, and is formatted
        // in the default time zone.
        model.put("compareTime", new SimpleDateFormat("yyyy年MM月dd日 HH时mm分").format(new Date()));
        model.put("comparePageNoList", sj.toString());
        // True only for TEXT, so material mode renders with textMode false.
        model.put("textMode", compareType == PageCompareType.TEXT);
        model.put("compareMode", compareType.getDisplayName());

        // PDF输出文件名
        if (options.isExportPdf()) {
            // Built from the mode name, the shared file name, and for each version its component
            // name, proof version and extension-less file name, new version first.
            String pdfFileName = compareType.getDisplayName() + "报告" +
                    "-" + fileName +
                    "-" + newFileComponentName + "_" + newFileProofVersion + "_" + getFileNameWithoutExt(newFileName) +
                    "-" + oldFileComponentName + "_" + oldFileProofVersion + "_" + getFileNameWithoutExt(oldFileName) + ".pdf";
            model.put("pdfFileName", pdfFileName);
        }

        // 输出比对参数(仅像素, 段落, 物料文字比对需要)
        StringJoiner compareParams = new StringJoiner(", ");
        if (compareType == PageCompareType.PIXEL) {
            // Pixel parameters are looked up by the two ids; the entry for page numbers (0, 0)
            // supplies the common threshold shown in the report.
            pixelCompareParamsSet = FileCompareParamManager.getInstance().getPixelCompareParams(fileProofRecordId, otherFileId);
            // 取通用比对参数
            PixelCompareParams pixelCommonParams = pixelCompareParamsSet.getCompareParams(0, 0);
            float threshold = pixelCommonParams.getThreshold();
            // A threshold outside 0..1 gets the point-by-point label. Otherwise sensitivity is (1
            // - threshold) as a rounded percentage, e.g. threshold 0.123 gives (0.877 * 100 + 0.5)
            // = 88.2, shown as 88%.
            if (threshold < 0 || threshold > 1) {
                compareParams.add("逐点对比");
            } else {
                compareParams.add("灵敏度: " + (int) ((1 - threshold) * 100 + 0.5) + "%");
            }
        } else {
            // 段落/物料文字差异比对
            TextCompareParams textCompareParams = FileCompareParamManager.getInstance()
                    .getTextCompareParams(fileProofRecordId, otherFileId, compareType == PageCompareType.TEXT ? 4 : 5);
            // When no saved parameters exist, defaults are built as the compare job's are: in text
            // mode with page ranges that cover every page of both files, not only the selected
            // range; in material mode with none.
            if (textCompareParams == null) {
                // The fallback parameters use their constructor defaults; only in text mode are
                // the source and target page ranges filled from the left and right page numbers of
                // all pairs.
                textCompareParams = new TextCompareParams();
                List<Integer> leftPageNoList = new ArrayList<>();
                List<Integer> rightPageNoList = new ArrayList<>();
                for (PagePair pagePair : allPagePairs) {
                    if (pagePair.getLeftPageNo() != null) {
                        leftPageNoList.add(pagePair.getLeftPageNo());
                    }
                    if (pagePair.getRightPageNo() != null) {
                        rightPageNoList.add(pagePair.getRightPageNo());
                    }
                }
                if (compareType == PageCompareType.TEXT) {
                    textCompareParams.setSrcPageRangeByPageNoList(leftPageNoList);
                    textCompareParams.setSubPageRangeByPageNoList(rightPageNoList);
                }
            }

            // 为了和比对时的差异比对图形匹配, 获取比对文件的排除区域进行扩展
            CompareRects leftCompareRects;
            // The left exclusion regions are fetched with the id pair (0, otherFileId) in material
            // mode and (otherFileId, 0) otherwise; the right ones always use (fileProofRecordId,
            // 0).
            if (compareType == PageCompareType.MATERIAL) {
                leftCompareRects = FileCompareParamManager.getInstance().getFileCompareRects(0, otherFileId);
            } else {
                leftCompareRects = FileCompareParamManager.getInstance().getFileCompareRects(otherFileId, 0);
            }
            CompareRects rightCompareRects = FileCompareParamManager.getInstance().getFileCompareRects(fileProofRecordId, 0);
            // Regions are expanded over the non-null pages of all pairs on their side; a missing
            // region set stays null.
            leftCompareRects = leftCompareRects == null ? null : leftCompareRects.expand(allPagePairs.stream()
                    .map(PagePair::getLeftPage)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList()));
            rightCompareRects = rightCompareRects == null ? null : rightCompareRects.expand(allPagePairs.stream()
                    .map(PagePair::getRightPage)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList()));

            // The assembled set is what call() hashes once and passes to every page's text
            // comparison, so all pages share these parameters.
            textCompareParamsSet = new TextCompareParamsSet();
            textCompareParamsSet.setParams(textCompareParams);
            textCompareParamsSet.setOldCompareRects(leftCompareRects);
            textCompareParamsSet.setNewCompareRects(rightCompareRects);

            // Each enabled option appends its own label, in a fixed order, to the comma-separated
            // parameter text.
            if (textCompareParams.isIgnoreSpace()) {
                compareParams.add("忽略空格差异");
            }
            if (textCompareParams.isIgnoreSbcDbcCase()) {
                compareParams.add("忽略全半角差异");
            }
            if (textCompareParams.isImageCheck()) {
                compareParams.add("插图检查");
            }
            if (textCompareParams.isErrorWordCheck()) {
                // The garbled-text threshold is truncated, not rounded, e.g. 0.857 is shown as
                // 85%.
                compareParams.add("乱码校正 (灵敏度: " + (int) (textCompareParams.getErrorWordCheckThreshold() * 100) + "%)");
            }
            if (textCompareParams.isTextSort()) {
                compareParams.add("文字排序");
            }
            if (textCompareParams.isPageRotateDetect()) {
                compareParams.add("旋转校正");
            }
            if (textCompareParams.isFontDetect()) {
                compareParams.add("字体检查");
            }
            if (textCompareParams.isOcr()) {
                compareParams.add("OCR辅助识别文字");
            }
        }
        // With no option enabled, the text is an empty string.
        model.put("compareParams", compareParams.toString());
    }

    /**
     * Cuts at the last dot, so "a.b.pdf" gives "a.b"; a name without a dot is returned whole.
     */
    private String getFileNameWithoutExt(String fileName) {
        int t = fileName.lastIndexOf('.');
        if (t != -1) {
            return fileName.substring(0, t);
        } else {
            return fileName;
        }
    }

    @Override
    protected Map<String, Object> call() throws Exception {
        // The logged-in user name is the default and can be replaced below by the account's
        // display name.
        model.put("userName", GlobalVars.USER_NAME_PROPERTY.getValue());

        // 获取发布者名称
        UserInfoService userinfoService = ServiceFactory.defaultInstance().getServiceImpl(UserInfoService.class);
        ClientResponse<ClientUserInfoJson> userInfoResp = userinfoService.getUserInfo();
        // Publisher and display name are applied only when the service answers with code 0 and
        // non-null data; otherwise the report keeps the default name and has no publisherName key.
        if (userInfoResp != null && userInfoResp.getCode() == 0) {
            ClientUserInfoJson userInfoData = userInfoResp.getData();
            if (userInfoData != null) {
                model.put("publisherName", userInfoData.getOrgName());

                // 有显示名称时覆盖用户名称
                String displayName = userInfoData.getDisplayName();
                if (displayName != null && !displayName.equals("")) {
                    model.put("userName", displayName);
                }
            }
        }


        // 遍历页码列表, 计算差异页并输出数据
        updateProgress(0, pagePairsToCompare.size());
        // Progress runs from 0 to the number of kept pairs and advances by one per pair, whether
        // or not that pair has differences.
        int n = 0;
        List<PageDiffInfo> diffPageList = new ArrayList<>();

        // In text and material modes the hash and both file ids are computed once and reused for
        // every page; in pixel mode they stay null and 0.
        String paramHash = null;
        // The two files compared are those of the first page on each side; 0 for a side without pages.
        int oldFileId = 0;
        int newFileId = 0;
        if (compareType == PageCompareType.TEXT || compareType == PageCompareType.MATERIAL) {
            // 文字/段落差异比对, 所有页共用同一组比对参数
            paramHash = textCompareParamsSet.calcParamHash();
            ResourceFilePage firstOldPage = firstPageOfSide(PagePair::getLeftPage);
            ResourceFilePage firstNewPage = firstPageOfSide(PagePair::getRightPage);
            oldFileId = firstOldPage == null ? 0 : firstOldPage.getFileId();
            newFileId = firstNewPage == null ? 0 : firstNewPage.getFileId();
        }
        for (PagePair pagePair : pagePairsToCompare) {
            // Cancellation is checked before each page; a cancelled task returns null, and the
            // model then holds only what was added so far.
            if (isCancelled()) {
                return null;
            }
            updateMessage("正在处理第" + CompareReportOptions.getPageNoOfPair(pagePair) + "页...");

            ResourceFilePage newVersionPage = pagePair.getRightPage();
            ResourceFilePage oldVersionPage = pagePair.getLeftPage();
            // Both strings are computed for every pair but are used only when the page turns out
            // to have differences.
            String[] pagePaddingList = calcPagePadding(oldVersionPage, newVersionPage);
            String[] pageTranslateList = calcDiffShapesTranslate(oldVersionPage, newVersionPage);

            // 文字/段落差异比对
            if (compareType == PageCompareType.TEXT || compareType == PageCompareType.MATERIAL) {
                // 计算当前页差异
                // Page number 0 stands for a side that has no page in this pair.
                int oldPageNo = oldVersionPage == null ? 0 : oldVersionPage.getPageNo();
                int newPageNo = newVersionPage == null ? 0 : newVersionPage.getPageNo();

                // The text comparison runs synchronously on this task's thread; a side without a
                // page is passed as page number 0.
                PageTextCompareTask textCompareTask = new PageTextCompareTask(compareType, oldFileId, newFileId, oldPageNo, newPageNo, paramHash);
                TextCompareDiffResult textDiffResult = textCompareTask.call();
                // A null result is replaced with an empty result, so the count and shape calls
                // below always have an object to work on.
                if (textDiffResult == null) {
                    textDiffResult = new TextCompareDiffResult();
                }

                int oldPageDiffCount = 0;
                int newPageDiffCount = 0;
                if (oldVersionPage != null) {
                    oldPageDiffCount = textDiffResult.getPageDiffCount(true, oldVersionPage);
                }
                if (newVersionPage != null) {
                    newPageDiffCount = textDiffResult.getPageDiffCount(false, newVersionPage);
                }

                // A pair is reported only when at least one side has differences; the page bounds
                // are computed with the default alignment, not with any saved per-page alignment.
                if (oldPageDiffCount > 0 || newPageDiffCount > 0) {

                    // 依据页码对齐算法, 计算页范围
                    PageAlignmentParams pageAlignmentParams = PageAlignmentParams.DEFAULT;
                    Rectangle2D[] pageBounds = CompareHelper.getPageBounds(newVersionPage, oldVersionPage, pageAlignmentParams.getPageAlignment(), pageAlignmentParams.getPageXOffset(), pageAlignmentParams.getPageYOffset());
                    Rectangle2D newVersionPageBounds = pageBounds[0];
                    Rectangle2D oldVersionPageBounds = pageBounds[1];

                    // Each side gets its own SVG list, and a missing side yields an empty list and
                    // a null report page.
                    List<SvgPathInfo> oldVerPageSvgList = createPageDiffSvg_TextMode(textDiffResult, oldVersionPage, true, newVersionPageBounds, oldVersionPageBounds);
                    List<SvgPathInfo> newVerPageSvgList = createPageDiffSvg_TextMode(textDiffResult, newVersionPage, false, newVersionPageBounds, oldVersionPageBounds);
                    DiffReportPage oldPage = oldVersionPage == null ? null : new DiffReportPage(
                            (int) oldVersionPage.getPageWidthInPt(),
                            (int) oldVersionPage.getPageHeightInPt(),
                            getPagePreviewImageUrl(oldVersionPage, options.getPreviewImageQuality()),
                            oldVerPageSvgList,
                            pagePaddingList[0],
                            pageTranslateList[0]
                    );
                    DiffReportPage newPage = newVersionPage == null ? null : new DiffReportPage(
                            (int) newVersionPage.getPageWidthInPt(),
                            (int) newVersionPage.getPageHeightInPt(),
                            getPagePreviewImageUrl(newVersionPage, options.getPreviewImageQuality()),
                            newVerPageSvgList,
                            pagePaddingList[1],
                            pageTranslateList[1]
                    );
                    // The reported count for the pair is the larger of the two sides' counts, e.g.
                    // 3 on the old page and 5 on the new page give 5.
                    PageDiffInfo pageInfo = new PageDiffInfo(CompareReportOptions.getPageNoOfPair(pagePair), Math.max(oldPageDiffCount, newPageDiffCount), oldPage, newPage);
                    diffPageList.add(pageInfo);
                }
            } else { // 像素差异比对
                // Both pages exist here because the constructor dropped one-sided pairs in pixel
                // mode.
                List<SvgPathInfo> pageSvgList = createPageDiffSvg_PixelMode(oldVersionPage, newVersionPage);
                if (!pageSvgList.isEmpty()) {
                    // Both report pages share one SVG list, since pixel differences are drawn at
                    // the same places on both pages.
                    DiffReportPage oldPage = new DiffReportPage(
                            (int) oldVersionPage.getPageWidthInPt(),
                            (int) oldVersionPage.getPageHeightInPt(),
                            getPagePreviewImageUrl(oldVersionPage, options.getPreviewImageQuality()),
                            pageSvgList,
                            pagePaddingList[0],
                            pageTranslateList[0]
                    );
                    DiffReportPage newPage = new DiffReportPage(
                            (int) newVersionPage.getPageWidthInPt(),
                            (int) newVersionPage.getPageHeightInPt(),
                            getPagePreviewImageUrl(newVersionPage, options.getPreviewImageQuality()),
                            pageSvgList,
                            pagePaddingList[1],
                            pageTranslateList[1]
                    );
                    // Pixel mode does not count differences, so the count is always 0.
                    PageDiffInfo pageInfo = new PageDiffInfo(CompareReportOptions.getPageNoOfPair(pagePair), 0, oldPage, newPage);
                    diffPageList.add(pageInfo);
                }
            }

            n++;
            updateProgress(n, pagePairsToCompare.size());
        }

        // Only pages with differences are listed, in the order of the kept pairs.
        model.put("diffPageCount", diffPageList.size());
        model.put("diffPageList", diffPageList);

        return model;
    }

    /**
     * 计算新旧页差异位置偏移量
     *
     * @return [0]: oldPageTranslate, [1]: newPageTranslate
     */
    private String[] calcDiffShapesTranslate(ResourceFilePage leftPage, ResourceFilePage rightPage) {
        // A one-sided pair has nothing to align, so neither side is shifted.
        if (leftPage == null || rightPage == null) {
            return new String[]{"0,0", "0,0"};
        }

        PageAlignment pageAlignment = PageAlignment.CENTER;
        double pageXOffset = 0;
        double pageYOffset = 0;
        // Text modes use center alignment without offsets; pixel mode uses the alignment and
        // offsets saved for this page pair.
        if (compareType == PageCompareType.PIXEL) {
            PixelCompareParams pageParams = pixelCompareParamsSet.getCompareParams(leftPage.getPageNo(), rightPage.getPageNo());
            pageAlignment = pageParams.getPageAlignment();
            pageXOffset = pageParams.getPageXOffset();
            pageYOffset = pageParams.getPageYOffset();
        }
        // The new (right) page is passed as the top page; elements 2 and 3 of the result are its
        // position relative to the bottom page.
        double[] ret = PageBox.calcContentSizeAndTopPagePosition(rightPage, leftPage, true, pageAlignment, pageXOffset, pageYOffset);
        double topPageX = ret[2];
        double topPageY = ret[3];

        // 顶层页位置为正时, 顶层页差异图形反向平移; 否则底层页差异图形平移
        double topDiffX = topPageX > 0 ? -topPageX : 0;
        double topDiffY = topPageY > 0 ? -topPageY : 0;
        double bottomDiffX = topPageX > 0 ? 0 : topPageX;
        double bottomDiffY = topPageY > 0 ? 0 : topPageY;

        // The bottom (old) page's shift comes first and the top (new) page's second, e.g. "0,-8"
        // and "-12,0" for the example above.
        return new String[]{
                numFormat.format(bottomDiffX) + "," + numFormat.format(bottomDiffY),
                numFormat.format(topDiffX) + "," + numFormat.format(topDiffY)
        };
    }

    /** The first page on one side of the compared pairs, or null when that side has none. */
    private ResourceFilePage firstPageOfSide(Function<PagePair, ResourceFilePage> side) {
        // Searches only the kept pairs, in order, and returns null when no kept pair has a page on
        // that side.
        return pagePairsToCompare.stream().map(side).filter(Objects::nonNull).findFirst().orElse(null);
    }

    /**
     * 计算页面边角填充信息
     *
     * @return [0]: oldPagePadding, [1]: newPagePadding
     */
    private String[] calcPagePadding(ResourceFilePage leftPage, ResourceFilePage rightPage) {
        // A missing side borrows the first page of that side, so a one-sided pair in text mode is
        // still padded against a page size from the other file.
        if (leftPage == null) {
            leftPage = firstPageOfSide(PagePair::getLeftPage);
        }
        if (rightPage == null) {
            rightPage = firstPageOfSide(PagePair::getRightPage);
        }

        // 页面边角填充信息
        if (leftPage != null && rightPage != null) {
            double leftPageWid = leftPage.getPageWidthInPt();
            double rightPageWid = rightPage.getPageWidthInPt();
            double leftPageHei = leftPage.getPageHeightInPt();
            double rightPageHei = rightPage.getPageHeightInPt();
            double maxWid = Math.max(leftPageWid, rightPageWid);
            double maxHei = Math.max(leftPageHei, rightPageHei);
            double leftPageHorPadding = (maxWid - leftPageWid) / maxWid / 2 * 100;
            double rightPageHorPadding = (maxWid - rightPageWid) / maxWid / 2 * 100;
            // The vertical values are also divided by the larger width, so every percentage is
            // relative to width.
            double leftPageVerPadding = (maxHei - leftPageHei) / maxWid / 2 * 100;
            double rightPageVerPadding = (maxHei - rightPageHei) / maxWid / 2 * 100;

            String lh = numFormat.format(leftPageHorPadding) + "%";
            String rh = numFormat.format(rightPageHorPadding) + "%";
            String lv = numFormat.format(leftPageVerPadding) + "%";
            String rv = numFormat.format(rightPageVerPadding) + "%";

            // Each result holds the vertical value first, then the horizontal.
            return new String[]{lv + " " + lh, rv + " " + rh};
        }
        // When either side has no page at all, no padding is applied.
        return new String[]{"0", "0"};
    }

    /**
     * 生成文字差异的svg
     */
    private List<SvgPathInfo> createPageDiffSvg_TextMode(TextCompareDiffResult textDiffResult, ResourceFilePage page, boolean isOldPage, Rectangle2D newVersionPageBounds, Rectangle2D oldVersionPageBounds) {
        // A missing page has no shapes to draw.
        if (page == null) {
            return Collections.emptyList();
        }

        // The old and new page bounds let the result place shapes for either side; STROKE_WIDTH
        // sets their line width.
        List<javafx.scene.shape.Shape> diffShapes = textDiffResult.createDiffShapes(page, isOldPage, newVersionPageBounds, oldVersionPageBounds, STROKE_WIDTH);
        if (diffShapes == null || diffShapes.isEmpty()) {
            return Collections.emptyList();
        }

        return convertFxPathListToSvgPathList(diffShapes);
    }

    /**
     * 将Shape对象转换为SVG脚本字符串
     */
    private List<SvgPathInfo> convertFxPathListToSvgPathList(List<javafx.scene.shape.Shape> diffShapes) {
        List<SvgPathInfo> svgList = new ArrayList<>(diffShapes.size());
        for (Shape diffShape : diffShapes) {
            // Only pixel shapes are recolored, to the diff color at 0.2 fill opacity with an
            // opaque stroke; text shapes keep the colors set when they were created.
            if (compareType == PageCompareType.PIXEL) {
                diffShape.setFill(new Color(diffColor.getRed(), diffColor.getGreen(), diffColor.getBlue(), 0.2));
                diffShape.setStroke(new Color(diffColor.getRed(), diffColor.getGreen(), diffColor.getBlue(), 1));
            }

            // Fill and stroke are converted separately; a paint that is not a plain Color,
            // including null, becomes "none" with opacity "1".
            String pathData = ShapeConverter.shapeToSvgString(diffShape);
            // 填充
            String fill = colorToHexStr(diffShape.getFill());
            String fillOpacity = getColorOpacity(diffShape.getFill());

            // 边线
            String stroke = colorToHexStr(diffShape.getStroke());
            String strokeOpacity = getColorOpacity(diffShape.getStroke());

            // 缩放比例及边线宽度
            double scale = (double) diffShape.getProperties().get("ShapeScale");
            String strokeWidth = String.valueOf(diffShape.getProperties().get("StrokeWidth"));

            // 缩放
            String transform = scale == 1 ? "" : "scale(" + scale + ")";

            svgList.add(new SvgPathInfo(pathData, fill, fillOpacity, stroke, strokeOpacity, strokeWidth, transform));
        }
        return svgList;
    }

    /**
     * 生成像素差异的svg
     */
    private List<SvgPathInfo> createPageDiffSvg_PixelMode(ResourceFilePage leftPage, ResourceFilePage rightPage) {
        // The pixel task runs synchronously on this thread through run(), so get() returns
        // immediately with its result.
        PagePixelCompareTask task = new PagePixelCompareTask(leftPage, rightPage, pixelCompareParamsSet);
        PixelCompareDiffResult pixelCompareDiffResult = null;
        try {
            // 同步运行task
            task.run();
            pixelCompareDiffResult = task.get();
        } catch (Exception e) {
            // A failed comparison is printed and leaves the result null, so that page is reported
            // as having no differences.
            e.printStackTrace();
        }

        if (pixelCompareDiffResult != null) {
            PixelCompareParams pageCompareParams = pixelCompareParamsSet.getCompareParams(leftPage.getPageNo(), rightPage.getPageNo());

            // The threshold for this page pair decides whether there are any difference blocks; if
            // there are none, no shapes are built.
            if (!pixelCompareDiffResult.hasDiffBlock(pageCompareParams.getThreshold())) {
                return Collections.emptyList();
            }

            List<Shape> diffShapes = pixelCompareDiffResult.createDiffShapes(pageCompareParams.getThreshold(), 1);
            if (diffShapes == null || diffShapes.isEmpty()) {
                return Collections.emptyList();
            }
            // Only the first shape gets StrokeWidth here.
            diffShapes.get(0).getProperties().put("StrokeWidth", STROKE_WIDTH);

            // 依据页码对齐算法, 计算页范围
            Rectangle2D[] pageBounds = CompareHelper.getPageBounds(rightPage, leftPage, pageCompareParams.getPageAlignment(), pageCompareParams.getPageXOffset(), pageCompareParams.getPageYOffset());
            // getPageBounds is given the right page first, so element 0 holds the right (new)
            // page's bounds and element 1 the left's.
            Rectangle2D rightPageBounds = pageBounds[0];
            Rectangle2D leftPageBounds = pageBounds[1];
            // Shapes are clipped to each page's content, using the excluded regions and the
            // aligned page bounds; a page whose differences all lie outside has no difference.
            List<Shape> clippedShapes = pixelCompareDiffResult.clipDiffShapesToPageContentBounds(
                    pixelCompareParamsSet.getOldCompareRects(),
                    pixelCompareParamsSet.getNewCompareRects(),
                    leftPage, rightPage, leftPageBounds, rightPageBounds,
                    diffShapes);
            // A page whose shapes are all clipped away counts as unchanged.
            if (PageListPixelCompareTask.isDiffShapesEmpty(clippedShapes)) {
                return Collections.emptyList();
            }
            return convertFxPathListToSvgPathList(clippedShapes);
        }

        return Collections.emptyList();
    }


    /**
     * Channels are scaled to 0..255 and rounded, e.g. Color.RED gives "#ff0000".
     */
    protected String colorToHexStr(javafx.scene.paint.Paint color) {
        if (color instanceof Color) {
            int r = (int) Math.round(((Color) color).getRed() * 255.0);
            int g = (int) Math.round(((Color) color).getGreen() * 255.0);
            int b = (int) Math.round(((Color) color).getBlue() * 255.0);
            return String.format("#%02x%02x%02x", r, g, b);
        } else
            return "none";
    }

    /**
     * Returns the opacity as Java double text, e.g. "0.2" for the recolored pixel fill.
     */
    protected String getColorOpacity(javafx.scene.paint.Paint color) {
        if (color instanceof Color) {
            return String.valueOf(((Color) color).getOpacity());
        } else
            return "1";
    }

    /**
     * 获取页面预览图地址
     */
    protected String getPagePreviewImageUrl(ResourceFilePage page, int prevImageQuality) {
        // Always requests a JPG image; the quality code only picks the original or the preview
        // directory.
        return PicUrlUtil.getResourceFilePageImageUrl(
                page,
                prevImageQuality == HIGH_QUALITY_PREV_IMG ? PicUrlUtil.DirType.ORIGINAL : PicUrlUtil.DirType.PREVIEW,
                PicUrlUtil.FileType.JPG);
    }
}
