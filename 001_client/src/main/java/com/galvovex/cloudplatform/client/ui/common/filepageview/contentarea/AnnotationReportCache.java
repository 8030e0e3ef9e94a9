/*
 * Caches proof file reports per proof record id, fetched from the revise service for the set of
 * report types given at construction. Callers read through getProofFileReports or pick one report
 * by UI mode, and the clear methods force the next read to fetch again. All public methods lock on
 * the instance, so a fetch runs while holding that lock.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.ProofFileReportJson;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * (带)清除注解标记的通用缓存辅助类
 */
public class AnnotationReportCache {
    private final Map<Integer, List<ProofFileReportJson>> reportCache = new HashMap<>();
    /**
     * A set, so duplicate report types passed to the constructor are sent once.
     */
    private final Set<Integer> reportTypes = new HashSet<>();

    /**
     * 允许接受一个或多个报告类型列表
     * @param reportTypes
     */
    public AnnotationReportCache(int... reportTypes) {
        for (int reportType : reportTypes) {
            this.reportTypes.add(reportType);
        }
    }

    /**
     * @param fileProofRecordId
     * @return  返回的List<ProofFileReportJson>可能是如下几种：<br>
     *          1. null：表示服务器请求失败<br>
     *          2. 空List：表示加载成功，但是文件没有标记及垃圾词<br>
     *          3. 不是空List：表示加载到了报告列表
     */
    private List<ProofFileReportJson> getAnnotationReportsFromServer(int fileProofRecordId) {
        ReviseService reviseSvc = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
        // Types are sent as one comma-separated string, e.g. types 3 and 10 become "3,10" or
        // "10,3"; the order follows set iteration and is not fixed here.
        String types = reportTypes.stream().map(Objects::toString).collect(Collectors.joining(","));
        ClientResponse<List<ProofFileReportJson>> resp = reviseSvc.getProofFileReports(fileProofRecordId, types);
        // Only a non-null response with code 0 and non-null data counts as loaded; anything else
        // yields null.
        if (resp != null && resp.getCode() == 0 && resp.getData() != null) {
            return resp.getData();
        }
        return null;
    }

    public synchronized List<ProofFileReportJson> getProofFileReports(int fileProofRecordId) {
        // computeIfAbsent stores no entry when the loader returns null, so a failed request is not
        // cached and the next call asks the server again.
        return reportCache.computeIfAbsent(fileProofRecordId, this::getAnnotationReportsFromServer);
    }

    public synchronized ProofFileReportJson getProofFileReportByUIMode(int fileProofRecordId, UIMode uiMode) {
        List<ProofFileReportJson> reports = getProofFileReports(fileProofRecordId);
        if (Util.isNullOrEmpty(reports)) {
            return null;
        }
        // In the file-check mode the first report of type 10 is returned; in every other mode it
        // is the one with the latest createTime, skipping reports without one, and null if none
        // qualifies.
        if (uiMode == UIMode.REVISE_OVERVIEW_FILE_CHECK) {
            return reports.stream().filter(r -> r.getType() == 10).findFirst().orElse(null);
        }
        else {
            return reports.stream().filter(r -> r.getCreateTime() != null)
                    .max(Comparator.comparing(ProofFileReportJson::getCreateTime)).orElse(null);
        }
    }

    /**
     * Synchronized, like the getters.
     */
    public synchronized void clearReports(int fileProofRecordId) {
        reportCache.remove(fileProofRecordId);
    }

    public synchronized void clearAllReports() {
        reportCache.clear();
    }
}
