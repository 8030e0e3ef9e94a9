/*
 * Runs as a JavaFX Task that yields the pixel comparison of one left/right page pair, or null on
 * failure. It derives a cache file name from the file ids, page numbers, alignment and offsets,
 * then takes a lock for that name. It reads the cached file if present; otherwise
 * PageCompareResultManager downloads it under that name and the task reads it again.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PixelCompareParams;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PixelCompareParamsSet;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javafx.concurrent.Task;

public class PagePixelCompareTask extends Task<PixelCompareDiffResult> {
    private final ResourceFilePage leftPage;
    private final ResourceFilePage rightPage;

    // key为对比文件对（即getPixelCompareResultCacheFileName的结果），value为目标对比对象的锁。
    private static final Map<String, ReentrantLock> lockMap = Collections.synchronizedMap(new HashMap<>());

    private final PixelCompareParamsSet pageCompareParamsSet;

    public PagePixelCompareTask(ResourceFilePage leftPage, ResourceFilePage rightPage, PixelCompareParamsSet pageCompareParamsSet) {
        this.pageCompareParamsSet = pageCompareParamsSet;
        this.leftPage = leftPage;
        this.rightPage = rightPage;

        updateMessage("正在进行像素对比...");
        updateProgress(0, 100);
    }

    /**
     * Files 12 and 34, pages 3 and 5 and offsets 1.25 and 2.0 give
     * "PixelCompareResult_File[12,34]_Page[3,5]_Align[<alignment name>]_Offset[1.25,2].dat". The
     * "0.###" format drops trailing zeros and keeps at most three decimals. The same name is the
     * path requested from the server, and other parameters do not change it.
     */
    private String getPixelCompareResultCacheFileName() {
        int leftFileId = leftPage.getFileId();
        int rightFileId = rightPage.getFileId();
        int leftPageNo = leftPage.getPageNo();
        int rightPageNo = rightPage.getPageNo();
        PixelCompareParams pageCompareParams = pageCompareParamsSet.getCompareParams(leftPageNo, rightPageNo);
        DecimalFormat df = new DecimalFormat("0.###");
        return "PixelCompareResult_" +
                "File[" + leftFileId + "," + rightFileId + "]" +
                "_" + "Page[" + leftPageNo + "," + rightPageNo + "]" +
                "_" + "Align[" + pageCompareParams.getPageAlignment().name() + "]" +
                "_" + "Offset[" + df.format(pageCompareParams.getPageXOffset()) + "," + df.format(pageCompareParams.getPageYOffset()) + "]" +
                ".dat";
    }

    private ReentrantLock getLock(String cacheFileName) {
        return lockMap.computeIfAbsent(cacheFileName, key -> new ReentrantLock());
    }

    @Override
    protected PixelCompareDiffResult call() {
        String cacheFileName = getPixelCompareResultCacheFileName();
        ReentrantLock lock = getLock(cacheFileName);
        // Holding the lock over both the read and the download makes a second task for the same
        // pair wait, then find the finished file.
        try {
            lock.lock();
            File cacheDir = GlobalVars.getIsolatedDataDir(GlobalVars.DataDirType.PAGE_COMPARE_RESULT_CACHE);
            File cacheFile = new File(cacheDir, cacheFileName);
            // 尝试直接读取本地缓存文件
            if (cacheFile.exists()) {
                try {
                    return new PixelCompareDiffResult(cacheFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Reached when no cache file exists or it could not be read; the download writes into
            // the same cache directory.
            PageCompareResultManager.getInstance().downloadPagePixelCompareResult(leftPage.getFileId(), rightPage.getFileId(), cacheFileName);
            // 再尝试读取本地缓存文件
            if (!cacheFile.exists()) {
                return null;
            }
            try {
                return new PixelCompareDiffResult(cacheFile);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            lock.unlock();
        }
    }
}
