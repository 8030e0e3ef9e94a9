/*
 * Runs as a JavaFX Task that yields the text or material comparison of one page pair. It reads a
 * cached JSON result if one exists. Otherwise it asks PageCompareResultManager to download the
 * result and saves a non-null one to the cache for later runs. Exceptions from reading the cache
 * propagate and fail the task.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PageCompareType;

import java.io.File;

import javafx.concurrent.Task;

public class PageTextCompareTask extends Task<TextCompareDiffResult> {
    private final int leftFileId;
    private final int rightFileId;
    private final int leftPageNo;
    private final int rightPageNo;
    private final String textCompareParamHash;
    private final PageCompareType compareType;

    public PageTextCompareTask(PageCompareType compareType, int leftFileId, int rightFileId, int leftPageNo, int rightPageNo, String textCompareParamHash) {
        this.compareType = compareType;
        this.leftFileId = leftFileId;
        this.rightFileId = rightFileId;
        this.leftPageNo = leftPageNo;
        this.rightPageNo = rightPageNo;
        this.textCompareParamHash = textCompareParamHash;

        updateMessage("正在进行文字对比...");
        updateProgress(0, 100);
    }

    /**
     * Hash "ab", files 12 and 34 and pages 3 and 5 give
     * "TextCompareResult_File[12,34,ab]_Page[3,5].json" for TEXT; any other type uses the
     * "Material" prefix.
     */
    private String getTextCompareResultCacheFileName(int leftFileId, int rightFileId, String paramHash, int leftPageNo, int rightPageNo) {
        String paramHashPart = "";
        if (!Util.isNullOrEmpty(paramHash)) {
            paramHashPart = "," + paramHash;
        }
        return (compareType == PageCompareType.TEXT ? "Text" : "Material") + "CompareResult_" +
                "File[" + leftFileId + "," + rightFileId + paramHashPart + "]" +
                "_" + "Page[" + leftPageNo + "," + rightPageNo + "]" +
                ".json";
    }

    @Override
    public TextCompareDiffResult call() throws Exception {
        String cacheFileName = getTextCompareResultCacheFileName(leftFileId, rightFileId, textCompareParamHash, leftPageNo, rightPageNo);
        File cacheDir = GlobalVars.getIsolatedDataDir(GlobalVars.DataDirType.PAGE_COMPARE_RESULT_CACHE);
        File cacheFile = new File(cacheDir, cacheFileName);
        // 尝试直接读取本地缓存文件
        if (cacheFile.exists()) {
            TextCompareDiffResult result = Util.getObjectMapper().readValue(cacheFile, TextCompareDiffResult.class);
            // A cache file that parses to null falls through to a download.
            if (result != null) {
                return result;
            }
        }

        // A null result, such as when the job flag file is missing, is not cached, so a later run
        // asks again.
        TextCompareDiffResult result = PageCompareResultManager.getInstance().downloadPageTextCompareResult(compareType, leftFileId, rightFileId, leftPageNo, rightPageNo, textCompareParamHash);
        if (result != null) {
            result.saveToFile(cacheFile);
            return result;
        }
        return null;
    }
}
