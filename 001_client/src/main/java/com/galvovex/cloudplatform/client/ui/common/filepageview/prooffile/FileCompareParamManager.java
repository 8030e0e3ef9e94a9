/*
 * Client-side cache and writer for per-file comparison parameters stored on the server. Reads go
 * through getFileCompareParams, which fetches one list per fileProofRecordId, otherFileId and
 * paramType and keeps that mutable list in a map. The typed getters parse type 0 entries as an
 * integer id, types 4 and 5 as TextCompareParams, type 6 as PixelCompareParams and type 10 as
 * CompareRects. Saves and removals edit the cached list at once and hand the server request to
 * Util.requestDelayExecute with a 1000 ms delay, under a key per page pair and type. The JAX-RS
 * interface FileCompareParamService defines the two server calls.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.FileCompareParamJson;
import com.galvovex.mrp.web.jsonEntity.pageCompare.CompareRects;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PixelCompareParams;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PixelCompareParamsSet;
import com.galvovex.mrp.web.jsonEntity.pageCompare.TextCompareParams;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

public class FileCompareParamManager {

    /**
     * Single shared instance, so every caller reads and writes the same cache.
     */
    public static FileCompareParamManager instance = new FileCompareParamManager();

    public static FileCompareParamManager getInstance() {
        return instance;
    }

    private FileCompareParamManager() {
    }

    // 根据fileProofRecordId、otherFileId、type查询获取到的缓存结果
    private Map<String, List<FileCompareParamJson>> cache = new HashMap<>();

    /**
     * Created while the static instance is being built, so ServiceFactory must already be usable
     * when this class is initialized.
     */
    private final FileCompareParamService svc = ServiceFactory.defaultInstance().getServiceImpl(FileCompareParamService.class);

    /**
     * Drops the cached entries for this page pair and type, then schedules a server save with
     * deleteOldParams true and an empty params string. If the list could not be fetched, the cache
     * is left as it is but the request is still scheduled.
     */
    public synchronized void removeFileCompareParams(int fileProofRecordId, int otherFileId, int pageNo, int otherPageNo, int paramType) {
        List<FileCompareParamJson> paramList = getFileCompareParams(fileProofRecordId, otherFileId, paramType);
        if (paramList != null) {
            paramList.removeIf(p -> p.getPageNo() == pageNo
                    && p.getOtherPageNo() == otherPageNo);
        }
        // This uses the same delay key as saveFileCompareParams, so a remove and a save for the
        // same page pair and type within one second share one pending request.
        String delayKey = "savePixelCompareParams_" + otherFileId + "_" + fileProofRecordId + "_"
                + otherPageNo + "_" + pageNo + "_" + paramType;
        Util.requestDelayExecute(delayKey, 1000, false, () -> {
            svc.saveFileCompareParams(fileProofRecordId, otherFileId, pageNo, otherPageNo, paramType,
                    true, "");
        });
    }

    /**
     * Replaces any cached entries for the same pageNo and otherPageNo with one new entry holding
     * paramsString, so the cache then has exactly one entry for that pair. It then schedules the
     * server save with deleteOldParams true.
     */
    public synchronized void saveFileCompareParams(int fileProofRecordId, int otherFileId, int pageNo, int otherPageNo, int paramType, String paramsString) {
        List<FileCompareParamJson> paramList = getFileCompareParams(fileProofRecordId, otherFileId, paramType);
        if (paramList != null) {
            paramList.removeIf(p -> p.getPageNo() == pageNo
                    && p.getOtherPageNo() == otherPageNo);
            FileCompareParamJson p = new FileCompareParamJson();
            p.setPageNo(pageNo);
            p.setOtherPageNo(otherPageNo);
            p.setType(paramType);
            p.setParams(paramsString);
            paramList.add(p);
        }

        String delayKey = "savePixelCompareParams_" + otherFileId + "_" + fileProofRecordId + "_"
                + otherPageNo + "_" + pageNo + "_" + paramType;
        Util.requestDelayExecute(delayKey, 1000, false, () -> {
            svc.saveFileCompareParams(fileProofRecordId, otherFileId, pageNo, otherPageNo, paramType,
                    true, paramsString);
        });
    }

    /**
     * The cache key has the form fileProofRecordId_otherFileId_paramType, e.g. 12_0_6. The lock is
     * held while the server is queried, so concurrent callers for a key wait for the first fetch
     * instead of fetching again. The returned list is the cached list itself, so changing it
     * changes the cache; null means the response was missing, had a non-zero code or had no data.
     */
    public synchronized List<FileCompareParamJson> getFileCompareParams(int fileProofRecordId, int otherFileId, int paramType) {
        String cacheKey = fileProofRecordId + "_" + otherFileId + "_" + paramType;
        return cache.computeIfAbsent(cacheKey, (k) -> {
            ClientResponse<List<FileCompareParamJson>> resp = svc.getFileCompareParams(fileProofRecordId, otherFileId, paramType);
            if (resp != null && resp.getCode() == 0 && resp.getData() != null) {
                return new ArrayList<>(resp.getData());
            }
            // 缓存为null，下次再次查询时还会再查
            return null;
        });
    }

    /**
     * Type 0 with otherFileId 0 holds the previous version's record id as text, and only the first
     * entry is read. For example, params 345 gives 345; no entry or non-integer text gives -1.
     */
    public int getPrevVersionFileRecordId(int fileProofRecordId) {
        List<FileCompareParamJson> params = getFileCompareParams(fileProofRecordId, 0, 0);
        if (!Util.isNullOrEmpty(params)) {
            for (FileCompareParamJson param : params) {
                try {
                    return Integer.parseInt(param.getParams());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * Combines the type 6 page-pair entries for the two records with each record's own type 10
     * rectangles, fetched with otherFileId 0. The other record's rectangles are passed as old and
     * this record's as new. Entries whose JSON fails to parse are left out, and the TreeMap sorts
     * keys as strings, so 10_10 comes before 2_2.
     */
    public PixelCompareParamsSet getPixelCompareParams(int fileProofRecordId, int otherFileProofRecordId) {
        List<FileCompareParamJson> params = getFileCompareParams(fileProofRecordId, otherFileProofRecordId, 6);
        PixelCompareParamsSet result;
        CompareRects newCompareRects = getFileCompareRects(fileProofRecordId, 0);
        CompareRects oldCompareRects = getFileCompareRects(otherFileProofRecordId, 0);

        // 以"老版页码_新版页码"作为key
        Map<String, PixelCompareParams> paramsMap = new TreeMap<>();
        if (!Util.isNullOrEmpty(params)) {
            for (FileCompareParamJson param : params) {
                try {
                    PixelCompareParams p = Util.getObjectMapper().readValue(param.getParams(), PixelCompareParams.class);
                    paramsMap.put(param.getOtherPageNo() + "_" + param.getPageNo(), p);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        result = new PixelCompareParamsSet(paramsMap, oldCompareRects, newCompareRects);
        return result;
    }

    /**
     * Returns the first entry that parses as TextCompareParams, skipping any that fail, or null if
     * none parse; the assert on paramType only runs when assertions are enabled.
     */
    public TextCompareParams getTextCompareParams(int fileProofRecordId, int otherFileId, int paramType) {
        assert paramType == 4 || paramType == 5;

        List<FileCompareParamJson> params = getFileCompareParams(fileProofRecordId, otherFileId, paramType);
        if (!Util.isNullOrEmpty(params)) {
            for (FileCompareParamJson param : params) {
                try {
                    return Util.getObjectMapper().readValue(param.getParams(), TextCompareParams.class);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * A proof record is looked up as (id, 0) and a BookFsApiJson as (0, id), with its id narrowed
     * to int; any other object, including null, gives null.
     */
    public CompareRects getFileCompareRects(Object file) {
        int fileProofRecordId = 0;
        int otherFileId = 0;
        if (file instanceof FileProofRecordJson) {
            fileProofRecordId = ((FileProofRecordJson) file).getId();
        } else if (file instanceof BookFsApiJson) {
            otherFileId = (int) ((BookFsApiJson) file).getId();
        } else {
            return null;
        }
        return getFileCompareRects(fileProofRecordId, otherFileId);
    }

    /**
     * Only the first type 10 entry is parsed; a parse failure or an empty or missing list gives
     * null.
     */
    public CompareRects getFileCompareRects(int fileProofRecordId, int otherFileId) {
        List<FileCompareParamJson> compareParams = FileCompareParamManager.getInstance().getFileCompareParams(fileProofRecordId, otherFileId,
                10);
        if (compareParams != null && !compareParams.isEmpty()) {
            try {
                return Util.getObjectMapper().readValue(compareParams.get(0).getParams(), CompareRects.class);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * JAX-RS description of the two server endpoints; every argument travels as a query parameter
     * except paramsString, which is sent as the plain-text request body.
     */
    public interface FileCompareParamService {

        @GET
        @Path("/api/getFileCompareParams.action")
        ClientResponse<List<FileCompareParamJson>> getFileCompareParams(@QueryParam("fileProofRecordId") int fileProofRecordId,
                                                                        @QueryParam("otherFileId") int otherFileId,
                                                                        @QueryParam("paramType") int paramType);

        @POST
        @Path("/api/saveFileCompareParams.action")
        @Consumes("text/plain; charset=utf-8") // 请求体为纯文本
        ClientResponse<String> saveFileCompareParams(@QueryParam("fileProofRecordId") int fileProofRecordId,
                                                     @QueryParam("otherFileId") int otherFileId,
                                                     @QueryParam("pageNo") int pageNo,
                                                     @QueryParam("otherPageNo") int otherPageNo,
                                                     @QueryParam("paramType") int paramType,
                                                     @QueryParam("deleteOldParams") boolean deleteOldParams,
                                                     String paramsString);
    }

}
