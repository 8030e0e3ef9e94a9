/*
 * Compares page pairs by pixel difference on a background task and reports each pair's
 * CompareResult through pagePairUpdater on the JavaFX thread. call() settles pairs with a missing
 * page at once and, for the rest, tries a cached result file, read locally or downloaded by name;
 * pairs still unresolved are collected into one PixelCompareRequest keyed by generated uids.
 * runPixelCompareOnServer submits that request, polls every two seconds, reloads each finished
 * pair's result file on a lazily created single-thread executor, and waits on a latch until every
 * submitted pair is counted. Loaded results turn into a same/different result with a diff ratio
 * and a thumbnail drawn on the shared pageBox.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageAlignmentParams;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageAnnotationCache;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.CompareHelper;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.CompareProcessException;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.PageCompareResultManager;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.PixelCompareDiffResult;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.pageCompare.CompareRects;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PageAlignment;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PixelComparePagePair;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PixelCompareParams;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PixelCompareParamsSet;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PixelCompareRequest;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.shape.Path;
import javafx.scene.shape.Shape;
import javafx.stage.Window;

public class PageListPixelCompareTask extends PageListCompareTaskBase {

    // 待对比的页面对列表
    private final List<PagePair> pagePairsToCompare;

    // 左右侧PDF文档BookFsId
    private final long leftPageBookFsId;
    private final long rightPageBookFsId;

    // 像素对比参数
    private final PixelCompareParamsSet pixelCompareParamsSet;

    // 左右文件的id(fileId)
    private final int leftFileId;
    /**
     * Both file ids go into the request, the job lookup and every cache file name, so a result
     * file belongs to this pair of files.
     */
    private final int rightFileId;

    // 用于生成对比结果中的页面缩略图
    private final PageBox pageBox = new PageBox(false, true);

    // 结果处理线程池
    private ExecutorService resultProcessExecutor = null;

    // 更新页面置对回调函数
    private final Consumer<PagePair> pagePairUpdater;

    //窗体对象
    private final Window ownerWindow;

    /**
     * 构造函数
     * @param annotationCache     批注缓存对象
     * @param ownerWindow         窗体对象
     * @param pagePairUpdater     更新页面置对回调函数
     * @param pagePairsToCompare  待对比的页面对列表
     * @param pixelCompareParamsSet 像素对比参数
     * @param leftFileId 左侧PDF文档ID
     * @param rightFileId 右侧PDF文档ID
     * @param leftPageBookFsId 左侧PDF文档BookFsId
     * @param rightPageBookFsId 右侧PDF文档BookFsId
     */
    public PageListPixelCompareTask(PageAnnotationCache annotationCache, Window ownerWindow, Consumer<PagePair> pagePairUpdater,
                                    List<PagePair> pagePairsToCompare, PixelCompareParamsSet pixelCompareParamsSet,
                                    int leftFileId, int rightFileId, int leftPageBookFsId, int rightPageBookFsId) {
        super(annotationCache);
        this.ownerWindow = ownerWindow;
        this.pagePairUpdater = pagePairUpdater;
        this.pixelCompareParamsSet = pixelCompareParamsSet;

        this.leftFileId = leftFileId;
        this.rightFileId = rightFileId;
        this.leftPageBookFsId = leftPageBookFsId;
        this.rightPageBookFsId = rightPageBookFsId;

        // Copied, so later changes to the caller's list alter neither the pairs compared nor the
        // progress total.
        this.pagePairsToCompare = new ArrayList<>(pagePairsToCompare);

        // 初始化PageBox
        pageBox.setPadding(Insets.EMPTY);
        // The single pageBox is set up once here and afterwards only used inside
        // Platform.runLater, so thumbnails are drawn one after another on the JavaFX thread.
        pageBox.setDiffMaskStrokeWidth(0.8);
        pageBox.setDiffColor(Color.RED);
        pageBox.setPageMode(PageBox.Mode.TWO_PAGE);
        pageBox.setTopImageBackground(null); // set transparent background
        pageBox.setBottomImageBackground(null); // set transparent background
    }

    /**
     * 在线程中执行此函数
     */
    @Override
    protected Void call() {

        // 任务开始
        this.updateMessage("正在进行页面比较...");
        // Progress runs from 0 to the pair count; each pair that receives a CompareResult adds one
        // through completePageCount.
        this.updateProgress(0, pagePairsToCompare.size());

        // 缓存目录
        File cacheDir = GlobalVars.getIsolatedDataDir(GlobalVars.DataDirType.PAGE_COMPARE_RESULT_CACHE);

        try {

            // 服务器端页面对比请求(可能提交给服务端进行对比)
            PixelCompareRequest pixelCompareRequest = new PixelCompareRequest();
            // One request serves the whole list: only pairs whose result could not be loaded are
            // added below, and it is sent once after the loop.
            pixelCompareRequest.setOldFileId(leftFileId);
            pixelCompareRequest.setNewFileId(rightFileId);

            pixelCompareRequest.setOldBookFsId((int) leftPageBookFsId);
            pixelCompareRequest.setNewBookFsId((int) rightPageBookFsId);

            // 以pagePairUid为Key的PagePair映射表(用于像素对比结果返回后, 更新对比信息到前端页面)
            Map<String, PagePair> uidPagePairMap = new HashMap<>();

            // 对比进度计数
            AtomicInteger completePageCount = new AtomicInteger(0);

            // 遍历所有待对比页
            for (PagePair pagePair : pagePairsToCompare) {

                // 是否提前结束对比操作
                if (isCancelled()) break;

                // ==========================================================================
                // 第一次尝试本地快速查找缓存对比结果
                //   如果不存在, 则新增一个PixelComparePagePair到pixelCompareRequest中
                // ==========================================================================
                ResourceFilePage rightPage = pagePair.getRightPage();
                ResourceFilePage leftPage = pagePair.getLeftPage();

                // 两边页面均为空, 错误
                if (leftPage == null && rightPage == null) {
                    // Pairs with a missing page need no pixel work: both missing gives 5 with
                    // ERROR_ICON, left missing gives 1, right missing gives 2, each with -1 in
                    // both numeric arguments; result, callback and progress all run on the JavaFX
                    // thread.
                    Platform.runLater(() -> {
                        pagePair.setCompareResult(new CompareResult(5, CompareResult.ERROR_ICON, -1, -1));
                        pagePairUpdater.accept(pagePair);
                        // 更新进度条(注意当前在后台线程, 需要同步到UI线程)
                        this.updateProgress(completePageCount.incrementAndGet(), pagePairsToCompare.size());
                    });
                    // Skips the cache lookup, which needs both page numbers.
                    continue;
                }

                // 左侧(旧版本)页缺失
                if (leftPage == null) {
                    Platform.runLater(() -> {
                        pagePair.setCompareResult(new CompareResult(1, null, -1, -1));
                        pagePairUpdater.accept(pagePair);
                        // 更新进度条(注意当前在后台线程, 需要同步到UI线程)
                        this.updateProgress(completePageCount.incrementAndGet(), pagePairsToCompare.size());
                    });
                    continue;
                }

                // 右侧(新版本)页缺失
                if (rightPage == null) {
                    Platform.runLater(() -> {
                        pagePair.setCompareResult(new CompareResult(2, null, -1, -1));
                        pagePairUpdater.accept(pagePair);
                        // 更新进度条(注意当前在后台线程, 需要同步到UI线程)
                        this.updateProgress(completePageCount.incrementAndGet(), pagePairsToCompare.size());
                    });
                    continue;
                }

                // 尝试从本地缓存文件读取对比结果, 并更新最新对比结果到前端页面
                // 若失败: 则尝试从服务器端下载该结果到本地, 并更新最新对比结果到前端页面
                boolean loadSuccess = tryLoadCompareResultFromCacheFileOrFromServer(cacheDir, leftPage, rightPage, result -> {
                    pagePair.setCompareResult(result);
                    updateMissingFixState(pagePair);
                    pagePairUpdater.accept(pagePair);
                    // 更新进度条(注意当前在后台线程, 需要同步到UI线程)
                    this.updateProgress(completePageCount.incrementAndGet(), pagePairsToCompare.size());
                });

                // 若失败, 则需要在服务器上进行页面对比
                if (!loadSuccess) {

                    // 依据页面对, 从pixelCompareParamsSet中获取对比参数
                    PixelCompareParams compareParams = pixelCompareParamsSet.getCompareParams(leftPage.getPageNo(), rightPage.getPageNo());
                    // Looked up by the same page numbers as the cache file name, so the request
                    // carries the alignment and offsets that name encodes.
                    PageAlignment pageAlignment = compareParams.getPageAlignment();
                    double pageXOffset = compareParams.getPageXOffset();
                    double pageYOffset = compareParams.getPageYOffset();

                    // 像素对比页面对
                    PixelComparePagePair pagePair1 = new PixelComparePagePair();
                    // Uuids are sent only for FilePageJson pages; other page types go with a null
                    // uid and their page number.
                    pagePair1.setOldFilePageUid(leftPage instanceof FilePageJson ? ((FilePageJson) leftPage).getPageUUID() : null);
                    pagePair1.setOldFilePageNo(leftPage.getPageNo());
                    pagePair1.setNewFilePageUid(rightPage instanceof FilePageJson ? ((FilePageJson) rightPage).getPageUUID() : null);
                    pagePair1.setNewFilePageNo(rightPage.getPageNo());
                    // Page1 is the left (old) page and page2 the right (new) page, sizes in
                    // points.
                    pagePair1.setPage1Width(leftPage.getPageWidthInPt());
                    pagePair1.setPage1Height(leftPage.getPageHeightInPt());
                    pagePair1.setPage2Width(rightPage.getPageWidthInPt());
                    pagePair1.setPage2Height(rightPage.getPageHeightInPt());
                    pagePair1.setPageAlignment(pageAlignment);
                    pagePair1.setPageXOffset(pageXOffset);
                    pagePair1.setPageYOffset(pageYOffset);
                    // Progress entries from the server are keyed by this uid and mapped back to
                    // the PagePair through uidPagePairMap.
                    pagePair1.setPagePairUid(Util.generateUniqueId());
                    pixelCompareRequest.addPagePair(pagePair1); // add to pixelCompareRequest

                    // add to memory map
                    uidPagePairMap.put(pagePair1.getPagePairUid(), pagePair);
                } 
            }

            // 若请求中存在页面对, 则需要在服务器上执行对比动作
            if (!pixelCompareRequest.isPagePairListEmpty()) {
                // Skipped when every pair was settled locally, so no job is created.
                runPixelCompareOnServer(pixelCompareRequest, cacheDir, uidPagePairMap, completePageCount);
            }
        } catch (Exception e) {
            // 提示对比错误信息
            this.showCompareErrorMessage(ownerWindow, e);
            // Any failure here ends the whole task after one alert; pairs not yet handled get no
            // result.
            e.printStackTrace();
            return null;
        }

        return null;
    }

    /**
     * 本地缓存对比结果不存在, 调用服务端计算相似度
     * 无论此函数在何时结束, 都需要做以下事情:
     * (1) 更新前端页面, 显示最新对比进度信息
     * (2) 完成计数completePageCount自增
     * @param pixelCompareRequest        像素对比请求
     * @param cacheDir                   本地缓存目录
     * @param uidPagePairMap             页面对Map
     * @param completePageCount          计步器
     */
    private void runPixelCompareOnServer(PixelCompareRequest pixelCompareRequest, File cacheDir, Map<String, PagePair> uidPagePairMap,
                                         AtomicInteger completePageCount) {

        com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.PageCompareService pageCompareService = ServiceFactory.defaultInstance().getServiceImpl(com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.PageCompareService.class);

        try {

            // create a pixel compare job by fileId
            ClientResponse<Integer> resp = pageCompareService.findOrCreatePagePixelCompareJob(leftFileId, rightFileId);
            // A null response, non-zero code, missing data or an id of 0 or less all abort with a
            // CompareProcessException, shown to the user by the catch below.
            if (resp == null || resp.getCode() != 0 || resp.getData() == null || resp.getData() <= 0) {
                throw new CompareProcessException("像素对比操作失败, 创建对比作业时出错!");
            }
            // The job id is used only for submission; the returned task uid drives polling and
            // cancellation.
            int compareRecordId = resp.getData();

            // submit compare request, get compare task uid
            ClientResponse<String> submitResp = pageCompareService.submitPixelCompareTask(compareRecordId, pixelCompareRequest);
            if (submitResp == null || submitResp.getCode() != 0 || Util.isNullOrEmpty(submitResp.getData())) {
                throw new CompareProcessException("像素对比操作失败, 提交对比作业时出错!");
            }

            // 当所有页面的比对结果处理完毕后才结束(由CountDownLatch控制)
            List<PixelComparePagePair> pagePairs = pixelCompareRequest.getPagePairs();
            // One count per submitted pair, e.g. 12 pairs start it at 12; each pair counts down
            // once, when its error is recorded or when its executor job ends.
            CountDownLatch countDown = new CountDownLatch(pagePairs.size());

            // 记录出错页
            StringBuilder errorPages = new StringBuilder();

            // 循环获取任务进度
            String taskUid = submitResp.getData();
            // Leaves only by cancellation, a failed poll, or the null data map that marks the end.
            while (true) {

                // 中止像素对比作业
                if (this.isCancelled()) {
                    // Cancels the server task and returns; the finally block still sets progress
                    // to full and shuts the executor down.
                    pageCompareService.cancelPixelCompareTask(taskUid);
                    return;
                }

                // 延迟2秒钟
                Util.sleep(2, TimeUnit.SECONDS);

                // 获取当前任务进度(返回null表示任务已结束)
                ClientResponse<Map<String, String>> r = pageCompareService.getPixelCompareProgress(taskUid);

                // 请求失败
                if (r == null || r.getCode() != 0) {
                    throw new CompareProcessException("像素对比操作失败, 获取对比结果时出错!");
                }

                // 获取已完成的页对比结果列表
                Map<String, String> completedPagePairs = r.getData();

                // null表示任务已结束
                if (completedPagePairs == null) {
                    // Waits until every submitted pair is counted down, so queued loads finish
                    // before errors are thrown and the executor is shut down.
                    countDown.await();
                    break;
                }

                // 非空
                if (!completedPagePairs.isEmpty()) {
                    // Each entry maps a request uid to null on success or to an error message.
                    for (Map.Entry<String, String> e : completedPagePairs.entrySet()) {

                        // 获得PagePair
                        String pagePairUid = e.getKey();
                        PagePair pagePair = uidPagePairMap.get(pagePairUid);

                        // 错误信息
                        String errorMsg = e.getValue();

                        // 若无错误信息, 则说明对比成功
                        if (errorMsg == null) {
                            // Created lazily under the task's monitor on the first success and
                            // reused, so result files load one at a time while polling goes on.
                            synchronized (this) {
                                if (resultProcessExecutor == null) {
                                    resultProcessExecutor = Executors.newSingleThreadExecutor();
                                }
                                resultProcessExecutor.submit(() -> {
                                    try {
                                        // Reuses the loader from call(): it reads the local cache
                                        // file or downloads it by name, then posts the
                                        // CompareResult to the JavaFX thread.
                                        tryLoadCompareResultFromCacheFileOrFromServer(cacheDir, pagePair.getLeftPage(), pagePair.getRightPage(), result -> {
                                            pagePair.setCompareResult(result);
                                            updateMissingFixState(pagePair);
                                            pagePairUpdater.accept(pagePair);
                                            // 更新进度条(注意当前在后台线程, 需要同步到UI线程)
                                            updateProgress(completePageCount.incrementAndGet(), pagePairsToCompare.size());
                                        });
                                    } finally {
                                        // Counted down even when the load returns false or throws, so
                                        // the latch cannot hang on a missing cache file.
                                        countDown.countDown();
                                    }
                                });
                            }
                        } else {
                            // 记录错误信息日志
                            int errPageNo = pagePair.getLeftPage().getPageNo();
                            // Failures are listed by left page number, e.g. left page 7 with
                            // message msg adds "第7页, msg"; such pairs get no CompareResult and do
                            // not advance progress.
                            errorPages.append("第").append(errPageNo).append("页, ").append(errorMsg).append('\n');

                            // 递减计数器
                            countDown.countDown();
                        }

                    }
                }
            }

            // 若存在错误
            if (errorPages.length() > 0) {
                // Thrown after the latch drains, so all collected page errors appear in one alert.
                throw new CompareProcessException(errorPages.toString());
            }

        } catch (Exception e) {
            // 提示对比错误信息
            this.showCompareErrorMessage(ownerWindow, e);
            e.printStackTrace();
        } finally {
            // 任务结束
            this.updateProgress(100, 100);

            // 关闭结果处理服务
            if (resultProcessExecutor != null) {
                // shutdown lets already submitted loads finish; clearing the field makes a later
                // run create a new executor.
                resultProcessExecutor.shutdown();
                resultProcessExecutor = null;
            }
        }
    }

    /**
     * 判断差异形状列表是否为空(列表为空, 或所有形状均为无元素的Path)
     * @param diffShapes diffShapes
     * @return 为空时返回true
     */
    public static boolean isDiffShapesEmpty(List<Shape> diffShapes) {

        // Null or empty counts as empty; any shape other than an element-less Path makes it
        // non-empty, e.g. [empty Path, empty Path] is true, [empty Path, Rectangle] is false.
        if (!Util.isNullOrEmpty(diffShapes)) {
            for (Shape diffShape : diffShapes) {
                if (!(diffShape instanceof Path && ((Path) diffShape).getElements().isEmpty())) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 生成对比结果缩略图, 缩略图在UI线程中生成
     * @param oldVersionPage  旧版本页
     * @param newVersionPage  新版本页
     * @param pixelDiffResult 像素差异结果
     * @param callback        缩略图回调, 无差异时传入null
     */
    private void generateDiffThumbnail(ResourceFilePage oldVersionPage, ResourceFilePage newVersionPage,
                                   PixelCompareDiffResult pixelDiffResult, Consumer<Image> callback) {

        // 依据页面对, 从pixelCompareParamsSet中获取对比参数
        PixelCompareParams compareParams = pixelCompareParamsSet.getCompareParams(oldVersionPage.getPageNo(), newVersionPage.getPageNo());
        PageAlignment pageAlignment = compareParams.getPageAlignment();
        double pageXOffset = compareParams.getPageXOffset();
        double pageYOffset = compareParams.getPageYOffset();

        // 生成像素差异形状List
        List<Shape> diffShapes = pixelDiffResult.createDiffShapes(compareParams.getThreshold(), 1);
        // No shapes at the pair's threshold means no thumbnail; the null callback is still posted
        // to the JavaFX thread so the caller always hears back there.
        if (Util.isNullOrEmpty(diffShapes)) {
            Platform.runLater(() -> callback.accept(null));
            return;
        }

        // 页边界
        Rectangle2D[] pageBounds = CompareHelper.getPageBounds(newVersionPage, oldVersionPage, pageAlignment, pageXOffset, pageYOffset);
        // Index 0 holds the new (right) page bounds and index 1 the old (left), following the
        // new-then-old argument order.
        Rectangle2D rightPageBounds = pageBounds[0];
        Rectangle2D leftPageBounds  = pageBounds[1];

        // 将像素差异区域裁剪到页面内容区域内
        CompareRects oldCompareRects = pixelCompareParamsSet.getOldCompareRects();
        CompareRects newCompareRects = pixelCompareParamsSet.getNewCompareRects();
        // Clipping to the old and new CompareRects can remove every shape even when pixel diffs
        // exist; that case also reports null.
        List<Shape> diffShapeList = pixelDiffResult.clipDiffShapesToPageContentBounds(oldCompareRects, newCompareRects,
            oldVersionPage, newVersionPage, leftPageBounds, rightPageBounds, diffShapes);
        if (isDiffShapesEmpty(diffShapeList)) {
            Platform.runLater(() -> callback.accept(null));
            return;
        }

        // Snapshots need the JavaFX thread; posting here also keeps use of the shared pageBox
        // sequential. The new page is drawn on top, the old beneath.
        Platform.runLater(() -> {
            WritableImage thumbnail = generatePageBoxThumbnail(pageBox, newVersionPage, oldVersionPage,
                diffShapeList, pageAlignment, pageXOffset, pageYOffset);
            callback.accept(thumbnail);
        });
    }

    /**
     * 依据页面对, 从pixelCompareParamsSet中获取参数, 组合缓存文件名字
     */
    private String getPixelCompareResultCacheFileName(int leftPageNo, int rightPageNo) {

        // 依据页面对, 从pixelCompareParamsSet中获取对比参数
        PixelCompareParams compareParams = pixelCompareParamsSet.getCompareParams(leftPageNo, rightPageNo);
        PageAlignment pageAlignment = compareParams.getPageAlignment();
        double pageXOffset = compareParams.getPageXOffset();
        double pageYOffset = compareParams.getPageYOffset();

        // 组合缓存文件名
        DecimalFormat df = new DecimalFormat("0.###"); // 最多三位小数
        // Example: files 12 and 34, pages 5 and 6, offsets 2.0 and 0.1256 give
        // PixelCompareResult_File[12,34]_Page[5,6]_Align[...]_Offset[2,0.126].dat with the enum
        // name inside Align; offsets differing only past the third decimal share a file. The
        // threshold is not in the name; it is applied when the result is read.
        return "PixelCompareResult_File[" + leftFileId + "," + rightFileId + "]"
            + "_Page[" + leftPageNo + "," + rightPageNo + "]"
            + "_Align[" + pageAlignment.name() + "]"
            + "_Offset[" + df.format(pageXOffset) + "," + df.format(pageYOffset) + "].dat";
    }

    /**
     * 在不请求服务端计算相似度的前提下, 尝试获取对比相似度
     * 无论此函数在何时成功返回, 都需要做以下事情:
     * (1) 更新前端页面, 显示最新对比进度信息
     * (2) 完成计数completePageCount自增
     *
     * @param cacheDir 本地缓存目录
     * @param leftPage 左侧对比页面
     * @param rightPage 右侧对比页面
     * @param resultConsumer 结果Consumer
     * @return 返回true表示已获取到对比结果
     */
    private boolean tryLoadCompareResultFromCacheFileOrFromServer(File cacheDir, ResourceFilePage leftPage, ResourceFilePage rightPage,
                                                 Consumer<CompareResult> resultConsumer) {

        // 缓存文件名
        String cacheFileName = getPixelCompareResultCacheFileName(leftPage.getPageNo(), rightPage.getPageNo());
        File cacheFile = new File(cacheDir, cacheFileName);

        // 从本地文件或者从服务器端加载对比结果
        PixelCompareDiffResult pixelCompareDiffResult = null;
        if (cacheFile.exists()) {
            try {
                // A file that exists but cannot be parsed leaves the result null and sends the
                // pair to the server; the file is not re-downloaded here.
                pixelCompareDiffResult = new PixelCompareDiffResult(cacheFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } 
        else {
            // With no local file, the manager downloads the stored result under the same name; if
            // the file still does not exist afterwards, the pair counts as uncomputed.
            PageCompareResultManager.getInstance()
                .downloadPagePixelCompareResult(leftPage.getFileId(), rightPage.getFileId(), cacheFileName);
            if (cacheFile.exists()) {
                try {
                    pixelCompareDiffResult = new PixelCompareDiffResult(cacheFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // 结果为空, 返回false. 调用者需要在服务器执行计算相似度
        if (pixelCompareDiffResult == null) {
            // The only false return; nothing has been posted to resultConsumer.
            return false;
        }

        // 依据页面对, 从pixelCompareParamsSet中获取对比参数
        PixelCompareParams compareParams = pixelCompareParamsSet.getCompareParams(leftPage.getPageNo(), rightPage.getPageNo());
        PageAlignment pageAlignment = compareParams.getPageAlignment();
        double pageXOffset = compareParams.getPageXOffset();
        double pageYOffset = compareParams.getPageYOffset();

        // 不存在像素Diff块时, 视为无差异
        if (!pixelCompareDiffResult.hasDiffBlock(compareParams.getThreshold())) {
            // No diff block at the threshold gives result 3 with SAME_ICON and zero ratios,
            // without drawing a thumbnail.
            Platform.runLater(() -> resultConsumer.accept(new CompareResult(3, CompareResult.SAME_ICON, 0, 0)));
            return true;
        }

        // 计算像素对比差异区域面积和页面区域面积, 并计算差异比例(diffArea/pageArea)
        double diffArea = pixelCompareDiffResult.calcDiffArea(compareParams.getThreshold());
        double pageArea = CompareHelper.calcPageArea(leftPage, rightPage, new PageAlignmentParams(pageAlignment, pageXOffset, pageYOffset));
        // Worked example: diffArea 500 over pageArea 10000 gives 0.05, passed as both numeric
        // arguments; a page area of 0 or less yields 0 instead of dividing.
        final double diff = pageArea <= 0 ? 0 : (diffArea / pageArea);

        // 生成差异块缩略图, 若无差异块, 则缩略图为null
        generateDiffThumbnail(leftPage, rightPage, pixelCompareDiffResult, thumbnail -> {

            // 差异图片为空, 返回相似
            if (thumbnail == null) {
                // Diff blocks can still yield no thumbnail when shapes are empty or clipped away;
                // the pair is then reported as same with zero ratios.
                resultConsumer.accept(new CompareResult(3, CompareResult.SAME_ICON, 0, 0));
            } else {
                // 返回差异比例
                resultConsumer.accept(new CompareResult(4, thumbnail, diff, diff));
            }

        });

        // True means the consumer will run later on the JavaFX thread, not that it has already
        // run.
        return true;
    }

}
