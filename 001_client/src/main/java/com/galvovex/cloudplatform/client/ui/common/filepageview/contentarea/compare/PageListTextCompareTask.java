/*
 * Runs a text or material page comparison for two files as a background task. It asks the server
 * whether a matching job is still valid and reuses a local finished-flag file when it is;
 * otherwise it creates a job and polls its progress every two seconds. Once the job is done,
 * processCompareResult may first refresh the material page list on the FX thread and waits for
 * that through a latch. It then walks the page pairs and builds diff thumbnails for each pair that
 * still lacks a result. Per-pair comparison runs on the worker thread, while the shared page box,
 * thumbnail rendering and result delivery go through Platform.runLater.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.ResourceUrlUtil;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageAnnotationCache;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.CompareHelper;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.CompareProcessException;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.PageCompareResultManager;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.PageCompareService;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.PageTextCompareTask;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.TextCompareDiffResult;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.MaterialCompareFilePage;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.enumpackage.FileProcessStatus;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PageAlignment;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PageCompareType;
import com.galvovex.mrp.web.jsonEntity.pageCompare.TextCompareParamsSet;
import com.galvovex.mrp.web.jsonEntity.pageCompare.TextCompareProgressJson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.shape.Shape;

class PageListTextCompareTask extends PageListCompareTaskBase {
    /**
     * Maps the compareResult code of a failed server job to the message shown to the user. Codes
     * not listed fall back to a generic failure message, and the code is appended in either case.
     */
    private static final Map<Integer, String> errCodeMsgMap = new HashMap<>();

    static {
        errCodeMsgMap.put(808, "模板文件乱码过多!");
        errCodeMsgMap.put(809, "待测文件乱码过多!");
        errCodeMsgMap.put(802, "模板文件无法提取出文字(文字可能转曲或为图像)!");
        errCodeMsgMap.put(803, "待测文件无法提取出文字(文字可能转曲或为图像)!");
        errCodeMsgMap.put(804, "两个文件均无法提取出文字(文字可能转曲或为图像)!");
        errCodeMsgMap.put(801, "对比文件加载异常!");
        errCodeMsgMap.put(806, "PDF页面光栅化异常!");
        errCodeMsgMap.put(807, "文字差异比对算法异常(文字信息丢失)!");
        errCodeMsgMap.put(810, "比对错误率过高(文字可能存在乱码)!");
        errCodeMsgMap.put(1101, "PDF页面光栅化异常(输入文件信息丢失)!");
        errCodeMsgMap.put(1301, "Office组件加载失败!");
        errCodeMsgMap.put(1302, "Word转PDF异常!");
        errCodeMsgMap.put(1303, "服务器端未安装Word转Pdf插件!");

    }

    private final ComparePageListController controller;
    private final ObservableList<PagePair> pagePairsToCompare;
    /**
     * Page-book ids used to create and check the server job; the file ids below are used instead
     * for cache names, material page lookups and per-page comparisons.
     */
    private final long leftPageBookFsId;
    private final long rightPageBookFsId;
    private final int leftFileId;
    private final int rightFileId;
    private final TextCompareParamsSet compareParamsSet;
    /**
     * Hash of the compare parameters, computed once. When non-empty it is added to cache file
     * names and passed to result lookups, so results for different parameter sets stay apart.
     */
    private final String compareParamHash;

    /**
     * One page box reused to render every thumbnail; the constructor sets it to two-page mode with
     * red diffs, no padding and no image backgrounds.
     */
    private final PageBox pageBox = new PageBox(false, true);
    private final PageCompareType compareType;
    private final PageCompareService pageCompareService;

    public PageListTextCompareTask(
            PageAnnotationCache annotationCache,
            ComparePageListController controller,
            PageCompareType compareType,
            ObservableList<PagePair> pagePairsToCompare,
            TextCompareParamsSet compareParamsSet,
            int leftFileId, int rightFileId,
            int leftPageBookFsId, int rightPageBookFsId) {
        super(annotationCache);
        this.pageCompareService = ServiceFactory.defaultInstance().getServiceImpl(PageCompareService.class);

        this.controller = controller;
        this.compareType = compareType;
        this.pagePairsToCompare = pagePairsToCompare;

        this.pageBox.setPadding(Insets.EMPTY);
        this.pageBox.setDiffColor(Color.RED);
        this.pageBox.setPageMode(PageBox.Mode.TWO_PAGE);
        this.pageBox.setTopImageBackground(null);
        this.pageBox.setBottomImageBackground(null);
        this.leftFileId = leftFileId;
        this.rightFileId = rightFileId;
        this.leftPageBookFsId = leftPageBookFsId;
        this.rightPageBookFsId = rightPageBookFsId;
        this.compareParamsSet = compareParamsSet;
        this.compareParamHash = this.compareParamsSet.calcParamHash();
    }

    @Override
    protected Void call() {
        updateMessage("正在进行页面比较...");
        updateProgress(0, 100);
        // Example: left file 12, right file 34 and hash abc give the flag name
        // TextCompareJobFinished_File[12,34,abc]; an empty hash gives
        // TextCompareJobFinished_File[12,34].
        String paramHashPart = "";
        boolean hasParams = !Util.isNullOrEmpty(compareParamHash);
        if (hasParams) {
            paramHashPart = "," + compareParamHash;
        }
        String cacheFlagFileName = "TextCompareJobFinished_File[" + leftFileId + "," + rightFileId + paramHashPart + "]";
        File cacheDir = GlobalVars.getIsolatedDataDir(GlobalVars.DataDirType.PAGE_COMPARE_RESULT_CACHE);
        File cacheFlagFile = new File(cacheDir, cacheFlagFileName);

        // The server check runs before the flag is consulted. A flag from a job the server no
        // longer reports as valid is removed, together with cached per-page results and cached
        // text-compare URLs, so a new job is created below.
        if (!checkTextCompareJob()) {
            cacheFlagFile.delete();
            deleteResultCacheFiles();
            ResourceUrlUtil.clearResourceAccessibleUrlCache(ResourceUrlUtil.ResourceCacheType.PAGE_TEXT_COMPARE_RESULT);
        }

        // A surviving flag means the job finished earlier, so results are processed without
        // creating or polling a job.
        if (cacheFlagFile.exists()) {
            processCompareResult();
            return null;
        }

        Util.getLogger("PageTextCompare").info("Start page text compare, bookFsId: " + leftPageBookFsId + ", " + rightPageBookFsId);
        try {
            ClientResponse<Integer> result = pageCompareService.createPageTextCompareJob(leftPageBookFsId, rightPageBookFsId,
                    compareType.getValue(), compareParamsSet);
            // Only a positive job id counts as success; a null response, null data or a value of
            // zero or less is reported as a creation failure.
            if (result != null && result.getData() != null && result.getData() > 0) {
                int jobId = result.getData();
                // Polls until the job finishes, fails or the task is cancelled. Cancellation
                // leaves the loop without writing the flag, and the method returns null.
                while (!isCancelled()) {
                    ClientResponse<TextCompareProgressJson> compResult = pageCompareService.getTextCompareProgress(jobId);
                    TextCompareProgressJson resultData = compResult == null ? null : compResult.getData();
                    // A missing progress payload aborts polling with an exception, which the catch
                    // below turns into an error dialog.
                    if (resultData == null) {
                        throw new CompareProcessException("文字对比操作失败, 获取对比结果失败!");
                    } else {
                        int jobStatus = resultData.getStatus();
                        int compareResult = resultData.getCompareResult();
                        int progress = resultData.getProgress();
                        if (jobStatus == FileProcessStatus.COMPARE_FINISH.getValue()) {
                            updateProgress(100, 100);
                            // The flag is written before the results are processed. A later run on
                            // the same files and parameters therefore takes the cached branch
                            // while the server still validates the job, even if thumbnail building
                            // here is cancelled.
                            cacheFlagFile.createNewFile();
                            processCompareResult();
                            return null;
                        } else if (jobStatus == FileProcessStatus.COMPARE_ERROR.getValue()) {
                            Util.getLogger("PageTextCompare").warning("Page text compare failed, bookFsId: "
                                    + leftPageBookFsId + ", " + rightPageBookFsId + ", compareResult=" + compareResult);
                            String errorMsg = errCodeMsgMap.getOrDefault(compareResult, "文字对比操作失败!");
                            errorMsg += "\n错误代码: " + compareResult;
                            throw new CompareProcessException(errorMsg);
                        }
                        // Any other status is treated as still running; the server's progress
                        // value is shown out of 100 before the two-second sleep.
                        updateProgress(progress, 100);
                        Util.getLogger("PageTextCompare").info("Page text compare result not ready, wait 2s...");
                        Util.sleep(2, TimeUnit.SECONDS);
                    }
                }
            } else {
                throw new CompareProcessException("文字对比操作失败, 创建对比作业时出错!");
            }
        } catch (Exception ex) {
            // Both reported job failures and unexpected exceptions end here and are shown in a
            // dialog owned by the controller's window.
            showCompareErrorMessage(FXUtil.getWindow(this.controller.getRootPane()), ex);
            ex.printStackTrace();
        } finally {
            // Runs on every exit from the try, including cancellation and errors, so on this path
            // the progress bar never stays partly filled.
            updateProgress(100, 100);
        }
        return null;
    }

    /**
     * Deletes cached per-page result files for this file pair and parameter hash, matching by name
     * prefix. Example: text mode, files 12 and 34 and hash abc give the prefix
     * TextCompareResult_File[12,34,abc]_Page[, so the files for every page of that pair are
     * removed; material mode uses MaterialCompareResult instead. A missing directory or a null
     * listing deletes nothing.
     */
    private void deleteResultCacheFiles() {
        String paramHashPart = "";
        boolean hasParams = !Util.isNullOrEmpty(compareParamHash);
        if (hasParams) {
            paramHashPart = "," + compareParamHash;
        }

        String fileNameStart = (this.compareType == PageCompareType.TEXT ? "Text" : "Material")
                + "CompareResult_File[" + leftFileId + "," + rightFileId + paramHashPart + "]_Page[";
        File cacheDir = GlobalVars.getIsolatedDataDir(GlobalVars.DataDirType.PAGE_COMPARE_RESULT_CACHE);
        if (cacheDir != null && cacheDir.exists()) {
            File[] cacheFiles = cacheDir.listFiles();
            if (cacheFiles != null) {
                for (File cacheFile : cacheFiles) {
                    if (cacheFile.getName().startsWith(fileNameStart)) {
                        cacheFile.delete();
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the response code is 0 and the data is TRUE; a null response counts
     * as invalid.
     */
    private boolean checkTextCompareJob() {
        ClientResponse<Boolean> result = pageCompareService.checkPageTextCompareJob(leftPageBookFsId, rightPageBookFsId, compareType.getValue(), compareParamsSet);
        if (result != null) {
            return result.getCode() == 0 && result.getData() == Boolean.TRUE;
        } else {
            return false;
        }
    }

    /**
     * For material comparisons the page list must be replaced before thumbnails are built. The
     * worker therefore blocks on a one-count latch that the FX thread releases, while text
     * comparisons release it at once. An interrupt is only printed, and thumbnail building still
     * goes ahead.
     */
    private void processCompareResult() {
        CountDownLatch updateCountDown = new CountDownLatch(1);
        if (compareType == PageCompareType.MATERIAL) {
            updateMaterialPages(updateCountDown);
        } else {
            updateCountDown.countDown();
        }
        try {
            updateCountDown.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        updatePagePairThumbnails();
    }

    /**
     * Makes each material page the left page of one pair, in order. The pair list is copied and
     * padded with empty pairs when there are more material pages: for example, 3 pairs and 5 pages
     * give n = 2, so two PagePair(null, null, null) are appended. Pairs beyond the page count keep
     * their current left page, and a null list releases the latch with no change.
     */
    private void updateMaterialPages(CountDownLatch updateCountDown) {
        List<MaterialCompareFilePage> materialPages = PageCompareResultManager.getInstance()
                .getPageMaterialComparePageList(leftFileId, rightFileId, compareParamHash);
        if (materialPages != null) {
            ArrayList<PagePair> pagePairs = new ArrayList<>(pagePairsToCompare);
            int n = materialPages.size() - pagePairs.size();
            if (n > 0) {
                for (int i = 0; i < n; i++) {
                    pagePairs.add(new PagePair(null, null, null));
                }
            }
            // Left pages are set on the FX thread. setLeftPage clears the result of each pair
            // whose page changes, and that marks it for a new thumbnail below.
            Platform.runLater(() -> {
                int pageIndex = 0;
                for (MaterialCompareFilePage page : materialPages) {
                    pagePairs.get(pageIndex++).setLeftPage(page);
                }
                // The observable list is replaced in a later FX task, and only then is the latch
                // released, so the worker reads the updated list.
                Platform.runLater(() -> {
                    pagePairsToCompare.setAll(pagePairs);
                    updateCountDown.countDown();
                });
            });
        } else {
            updateCountDown.countDown();
        }
    }

    /**
     * Progress counts every pair, including those skipped because they already have a result; with
     * 10 pairs it steps from 1 of 10 up to 10 of 10.
     */
    private void updatePagePairThumbnails() {
        updateProgress(0, pagePairsToCompare.size());
        try {
            int n = 0;
            for (PagePair pagePair : pagePairsToCompare) {
                // Cancellation stops at the next pair, but results already queued to the FX thread
                // still run.
                if (isCancelled()) {
                    return;
                }
                if (pagePair.getCompareResult() == null) {
                    ResourceFilePage newVersionPage = pagePair.getRightPage();
                    ResourceFilePage oldVersionPage = pagePair.getLeftPage();
                    // A pair with neither page cannot be compared, so it gets an error-icon result
                    // with both diff counts at -1.
                    if (oldVersionPage == null && newVersionPage == null) {
                        Platform.runLater(() -> {
                            pagePair.setCompareResult(new CompareResult(
                                    5,
                                    CompareResult.ERROR_ICON, null,
                                    -1, -1));
                            this.controller.updatePagePair(pagePair);
                        });
                    } else {
                        // The callback runs on the FX thread once thumbnails exist. It is never
                        // called if the page comparison returns null or throws, and the pair then
                        // keeps a null result.
                        genTextCompareThumbnails(oldVersionPage, newVersionPage, (result) -> {
                            pagePair.setCompareResult(result);
                            updateMissingFixState(pagePair);
                            this.controller.updatePagePair(pagePair);
                        });
                    }
                }
                n++;
                updateProgress(n, pagePairsToCompare.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares one page pair and hands a CompareResult to the consumer on the FX thread. Either
     * page may be null: its page number then becomes 0, its diff shapes stay null and its diff
     * count stays -1.
     */
    private void genTextCompareThumbnails(
            ResourceFilePage oldVersionPage, ResourceFilePage newVersionPage,
            Consumer<CompareResult> resultConsumer
    ) {
        // The shared page box is only touched on the FX thread, where the thumbnails are made.
        Platform.runLater(() -> {
            this.pageBox.setTopPageImage(new PageBox.PageImage(newVersionPage, PageBox.PLACE_HOLDER_IMAGE));
            this.pageBox.setBottomPageImage(new PageBox.PageImage(oldVersionPage, PageBox.PLACE_HOLDER_IMAGE));
        });
        // Both pages are centered in shared bounds, with index 0 for the new page and index 1 for
        // the old one; these bounds place the diff shapes on each side.
        Rectangle2D[] pageBounds = CompareHelper.getPageBounds(
                newVersionPage, oldVersionPage,
                PageAlignment.CENTER,
                0, 0);
        Rectangle2D newVersionPageBounds = pageBounds[0];
        Rectangle2D oldVersionPageBounds = pageBounds[1];
        int leftPageNo = oldVersionPage == null ? 0 : oldVersionPage.getPageNo();
        int rightPageNo = newVersionPage == null ? 0 : newVersionPage.getPageNo();

        // Runs synchronously on this worker thread, so pairs are compared one at a time.
        PageTextCompareTask task = new PageTextCompareTask(compareType, leftFileId, rightFileId,
                leftPageNo, rightPageNo, compareParamHash);
        try {
            TextCompareDiffResult compareResultData = task.call();
            if (compareResultData != null) {
                List<Shape> oldPageDiffShapes = null;
                int oldPageDiffCount = -1;
                if (oldVersionPage != null) {
                    // The boolean is true here for the old page and false below for the new page,
                    // matching the page that is passed.
                    oldPageDiffShapes = compareResultData.createDiffShapes(oldVersionPage, true,
                            newVersionPageBounds, oldVersionPageBounds, 0.8);
                    oldPageDiffCount = compareResultData.getPageDiffCount(true, oldVersionPage);
                }

                List<Shape> newPageDiffShapes = null;
                int newPageDiffCount = -1;
                if (newVersionPage != null) {
                    newPageDiffShapes = compareResultData.createDiffShapes(newVersionPage, false,
                            newVersionPageBounds, oldVersionPageBounds, 0.8);
                    newPageDiffCount = compareResultData.getPageDiffCount(false, newVersionPage);
                }

                // Effectively final copies so the FX lambda can capture them.
                int finalNewPageDiffCount = newPageDiffCount;
                int finalOldPageDiffCount = oldPageDiffCount;
                List<Shape> finalOldPageDiffShapes = oldPageDiffShapes;
                List<Shape> finalNewPageDiffShapes = newPageDiffShapes;
                // This task is queued after the one that loaded this pair into the page box, and
                // FX tasks run in order, so the box already shows this pair when the thumbnails
                // are rendered.
                Platform.runLater(() -> {
                    Image thumbnail1 = null, thumbnail2 = null;
                    if (finalOldPageDiffShapes != null && !finalOldPageDiffShapes.isEmpty()) {
                        thumbnail1 = generatePageBoxThumbnail(this.pageBox, newVersionPage, oldVersionPage,
                                finalOldPageDiffShapes, PageAlignment.CENTER, 0, 0);
                    }
                    if (finalNewPageDiffShapes != null && !finalNewPageDiffShapes.isEmpty()) {
                        thumbnail2 = generatePageBoxThumbnail(this.pageBox, newVersionPage, oldVersionPage,
                                finalNewPageDiffShapes, PageAlignment.CENTER, 0, 0);
                    }
                    // If neither side has diff shapes, the result uses the same-icon and still
                    // carries the counts; otherwise up to two thumbnails, one per side with
                    // differences, are passed on.
                    if (thumbnail1 == null && thumbnail2 == null) {
                        resultConsumer.accept(new CompareResult(
                                3,
                                CompareResult.SAME_ICON, null,
                                finalOldPageDiffCount, finalNewPageDiffCount));
                    } else {
                        resultConsumer.accept(new CompareResult(4,
                                thumbnail1, thumbnail2, finalOldPageDiffCount, finalNewPageDiffCount));
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
