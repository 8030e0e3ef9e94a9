/*
 * Fetches page-comparison results for a pair of files from the server and keeps them in a local
 * cache directory. It handles pixel result files, per-page text results, per-page diff lists and
 * the material page list. Each method first resolves a result root URL through ResourceUrlUtil,
 * passing a key built from the file ids and a lambda that asks the default PageCompareService for
 * the URL. It then builds a second service bound to that root and requests files by relative name.
 * The text methods go on only when a job-finished flag file for the file pair exists in the cache
 * directory, and an HTTP 404 is treated as an empty or absent result without a stack trace.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare;

import com.fasterxml.jackson.databind.JavaType;
import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.ResourceUrlUtil;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.MaterialCompareFilePage;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PageCompareType;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PdfComparePageResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;

public class PageCompareResultManager {
    /**
     * Single shared instance, created when the class loads; its constructor reads the cache
     * directory and default service once.
     */
    private static PageCompareResultManager instance = new PageCompareResultManager();
    public static PageCompareResultManager getInstance() {
        return instance;
    }

    /**
     * Directory that holds downloaded results and the text job flag files; the task classes look
     * up the same data dir type.
     */
    private File compareResultCacheDir;
    private PageCompareService pageCompareService;

    public PageCompareResultManager() {
        this.compareResultCacheDir = GlobalVars.getIsolatedDataDir(GlobalVars.DataDirType.PAGE_COMPARE_RESULT_CACHE);

        pageCompareService = ServiceFactory.defaultInstance().getServiceImpl(PageCompareService.class);
    }

    /**
     * Downloads a pixel result into the cache under cacheFileName and returns nothing, so callers
     * check afterwards whether the file exists. The method is synchronized on the manager, so one
     * instance runs one pixel download at a time. For old file 12 and new file 34 the URL key is
     * "12_34".
     */
    public synchronized void downloadPagePixelCompareResult(int oldFileId, int newFileId, String cacheFileName) {
        String key = oldFileId + "_" + newFileId;
        // The lambda asks the server for the root URL with an empty param hash and yields null for
        // a missing response or a non-zero code; a null root ends the download with no file
        // written.
        String rootUrl = ResourceUrlUtil.getResourceAccessibleUrl(ResourceUrlUtil.ResourceCacheType.PAGE_PIXEL_COMPARE_RESULT, key, () -> {
            // 获取页面对比结果文件的URL地址
            ClientResponse<String> resp = pageCompareService.getPageCompareResultUrl(oldFileId, newFileId, PageCompareType.PIXEL.getValue(), "");
            return resp != null && resp.getCode() == 0 ? resp.getData() : null;
        });
        if (rootUrl == null) {
            return;
        }
        // Bound to the result root, so cacheFileName is requested relative to it.
        PageCompareService service = ServiceFactory.getServiceFactory(rootUrl).getServiceImpl(PageCompareService.class);
        HttpEntity entity = null;
        try {
            entity = service.downloadPixelCompareResult(cacheFileName);
            try (InputStream input = entity.getContent()) {
                File cacheFile = new File(compareResultCacheDir, cacheFileName);
                File tempFile = new File(compareResultCacheDir, cacheFileName + ".tmp");
                // Writing to a .tmp file and then renaming keeps a partial download from appearing
                // under the cache name. The old cache file is deleted before the rename because
                // File.renameTo may fail when the target exists. If the rename still fails, the
                // temp file is removed and no cache file is left.
                Files.copy(input, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                cacheFile.delete();
                if (!tempFile.renameTo(cacheFile)) {
                    tempFile.delete();
                }
            }
        } catch (HttpResponseException e) {
            // 404错误不打印stack
            if (e.getStatusCode() != 404) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Consuming the entity releases the HTTP connection even when copying failed.
            if (entity != null) {
                try {
                    EntityUtils.consume(entity);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the comparison of one page pair, or null when the job flag file is absent, no root
     * URL is found, or neither page could be fetched. With hash "ab" and files 12 and 34 the flag
     * file is "TextCompareJobFinished_File[12,34,ab]"; with a null or empty hash it is
     * "TextCompareJobFinished_File[12,34]".
     */
    public TextCompareDiffResult downloadPageTextCompareResult(PageCompareType compareType, int oldFileId, int newFileId, int oldPageNo, int newPageNo, String textCompareParamHash) {
        String paramHashPart = "";
        if (!Util.isNullOrEmpty(textCompareParamHash)) {
            paramHashPart = "," + textCompareParamHash;
        }
        String cacheFlagFileName = "TextCompareJobFinished_File[" + oldFileId + "," + newFileId + paramHashPart + "]";
        File cacheFlagFile = new File(compareResultCacheDir, cacheFlagFileName);
        if (!cacheFlagFile.exists()) {
            return null;
        }

        // The key adds the compare type value and the hash part, so text and material results for
        // one file pair resolve separately.
        String key = compareType.getValue() + "_" + oldFileId + "_" + newFileId + paramHashPart;
        String rootUrl = ResourceUrlUtil.getResourceAccessibleUrl(ResourceUrlUtil.ResourceCacheType.PAGE_TEXT_COMPARE_RESULT, key, () -> {
            // 获取页面对比结果文件的URL地址
            ClientResponse<String> resp = pageCompareService.getPageCompareResultUrl(oldFileId, newFileId, compareType.getValue(), textCompareParamHash);
            return resp != null && resp.getCode() == 0 ? resp.getData() : null;
        });
        if (rootUrl == null) {
            return null;
        }
        PageCompareService service = ServiceFactory.getServiceFactory(rootUrl).getServiceImpl(PageCompareService.class);
        PdfComparePageResult oldPageResult = null;
        PdfComparePageResult newPageResult = null;
        // A page number of 0 or less skips that side and leaves it null; the old page is read from
        // "tpl_page_N.json", the new one from "test_page_N.json".
        if (oldPageNo > 0) {
            try {
                String fileName = "tpl_page_" + oldPageNo + ".json";
                oldPageResult = service.downloadTextCompareResult(fileName);
            } catch (HttpResponseException e) {
                // 404错误不打印stack，统一返回空结果
                if (e.getStatusCode() != 404) {
                    e.printStackTrace();
                } else {
                    // A 404 becomes an empty result, so the side counts as present; any other HTTP
                    // error leaves it null.
                    oldPageResult = new PdfComparePageResult();
                }
            }
        }
        if (newPageNo > 0) {
            try {
                String fileName = "test_page_" + newPageNo + ".json";
                newPageResult = service.downloadTextCompareResult(fileName);
            } catch (HttpResponseException e) {
                // 404错误不打印stack，统一返回空结果
                if (e.getStatusCode() != 404) {
                    e.printStackTrace();
                } else {
                    newPageResult = new PdfComparePageResult();
                }
            }
        }

        // One present side is enough, so a new page with no counterpart (oldPageNo 0) still yields
        // a result.
        if (oldPageResult != null || newPageResult != null) {
            return new TextCompareDiffResult(oldFileId, newFileId,
                    oldPageNo, newPageNo, oldPageResult, newPageResult);
        }
        return null;
    }

    /**
     * Returns the diff box list for the new page from "diff_text_page_N.json", using the same flag
     * check, cache type and key as downloadPageTextCompareResult. A 404 gives a result with an
     * empty box list, and other HTTP errors give null.
     */
    public DiffTextListResult downloadPageDiffListResult(PageCompareType compareType, int oldFileId, int newFileId, int newPageNo, String textCompareParamHash) {
        String paramHashPart = "";
        if (!Util.isNullOrEmpty(textCompareParamHash)) {
            paramHashPart = "," + textCompareParamHash;
        }
        String cacheFlagFileName = "TextCompareJobFinished_File[" + oldFileId + "," + newFileId + paramHashPart + "]";
        File cacheFlagFile = new File(compareResultCacheDir, cacheFlagFileName);
        if (!cacheFlagFile.exists()) {
            return null;
        }
        String key = compareType.getValue() + "_" + oldFileId + "_" + newFileId + paramHashPart;
        String rootUrl = ResourceUrlUtil.getResourceAccessibleUrl(ResourceUrlUtil.ResourceCacheType.PAGE_TEXT_COMPARE_RESULT, key, () -> {
            // 获取页面对比结果文件的URL地址
            ClientResponse<String> resp = pageCompareService.getPageCompareResultUrl(oldFileId, newFileId, compareType.getValue(), textCompareParamHash);
            return resp != null && resp.getCode() == 0 ? resp.getData() : null;
        });
        if (rootUrl == null) {
            return null;
        }
        PageCompareService service = ServiceFactory.getServiceFactory(rootUrl).getServiceImpl(PageCompareService.class);
        DiffTextListResult result = null;
        try {
            String fileName = "diff_text_page_" + newPageNo + ".json";
            result = service.downloadTextDiffListResult(fileName);
        } catch (HttpResponseException e) {
            // 404错误不打印stack，统一返回空列表
            if (e.getStatusCode() != 404) {
                e.printStackTrace();
            } else {
                result = new DiffTextListResult();
                result.setBoxes(Collections.emptyList());
            }
        }
        return result;
    }

    /**
     * Returns the material page list sorted by page number, or null when neither the cache nor the
     * server supplies it. The cache file name holds the two file ids, e.g.
     * "MaterialComparePageList_File[12,34].json".
     */
    public List<MaterialCompareFilePage> getPageMaterialComparePageList(int oldFileId, int newFileId, String textCompareParamHash) {
        // 先尝试从缓存文件读取
        List<MaterialCompareFilePage> pageList = null;
        String cacheFileName = "MaterialComparePageList_File[" + oldFileId + "," + newFileId + "].json";
        File cacheDir = GlobalVars.getIsolatedDataDir(GlobalVars.DataDirType.PAGE_COMPARE_RESULT_CACHE);
        File cacheFile = new File(cacheDir, cacheFileName);
        if (cacheFile.exists()) {
            try {
                // Jackson needs the parametric type to build MaterialCompareFilePage elements
                // rather than plain maps. A read error leaves pageList null, so the list is
                // downloaded again.
                JavaType type = Util.getObjectMapper().getTypeFactory().constructParametricType(ArrayList.class, MaterialCompareFilePage.class);
                pageList = Util.getObjectMapper().readValue(cacheFile, type);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (pageList == null) {
            String key = PageCompareType.MATERIAL.getValue() + "_" + oldFileId + "_" + newFileId;
            String rootUrl = ResourceUrlUtil.getResourceAccessibleUrl(ResourceUrlUtil.ResourceCacheType.PAGE_MATERIAL_COMPARE_RESULT, key, () -> {
                // 获取页面对比结果文件的URL地址
                ClientResponse<String> resp = pageCompareService.getPageCompareResultUrl(oldFileId, newFileId, PageCompareType.MATERIAL.getValue(), textCompareParamHash);
                return resp != null && resp.getCode() == 0 ? resp.getData() : null;
            });
            if (rootUrl != null) {
                PageCompareService service = ServiceFactory.getServiceFactory(rootUrl).getServiceImpl(PageCompareService.class);
                try {
                    // The downloaded list is written to the cache for later calls; if that write
                    // fails, the list is still returned.
                    pageList = service.downloadMaterialFilePageList();
                    Util.getObjectMapper().writeValue(cacheFile, pageList);
                } catch (HttpResponseException e) {
                    // 404错误不打印stack，统一返回空
                    if (e.getStatusCode() != 404) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (pageList != null) {
            // Sorting runs on both cached and downloaded lists, so the order does not depend on
            // the source.
            pageList.sort(Comparator.comparingInt(MaterialCompareFilePage::getPageNo));
        }
        return pageList;
    }
}
