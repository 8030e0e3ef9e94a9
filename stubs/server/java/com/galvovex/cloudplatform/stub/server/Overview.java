/*
 * Server stand-in: not the platform's server. What the printer's file overview window asks about
 * an order's files: the proof files of a version that the order (its distribution) prints, the
 * issue and file-check records of the proof versions (seeded under "overview"; a check remark is
 * changed by its edit), and the distribution detail page of a file it embeds.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.mrp.web.jsonEntity.BookComponentJson;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentApiJson;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentCheckInfoJson;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentIssueInfoJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.printBill.DistributedPrintingViewJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Overview {

    /** Seed: who issued each proof version (by version id), when and with what remark. */
    public Map<Integer, BookComponentIssueInfoJson> issued = new LinkedHashMap<>();
    /** Seed and edits: the file-check record of each proof version (by version id). */
    public Map<Integer, BookComponentCheckInfoJson> checked = new LinkedHashMap<>();

    /**
     * The files of the version for the distribution (print order) distributeId: the version's
     * files when its component is one the order prints, none otherwise.
     */
    ClientResponse<List<FileProofRecordJson>> files(State state, long versionId, int distributeId) {
        ProofVersionJson version;
        synchronized (state) {
            version = state.versions.stream().filter(v -> v.getId() == versionId).findFirst().orElse(null);
        }
        if (version == null) {
            return Replies.error(1, "校次不存在");
        }
        ClientResponse<List<BookComponentApiJson>> components = state.printOrders.arrangedComponents(state, distributeId);
        if (components.getCode() != 0) {
            return Replies.error(components.getCode(), components.getMessage());
        }
        if (components.getData().stream().noneMatch(c -> c.getId() == version.getCompId())) {
            return Replies.ok(List.of());
        }
        return state.revisions.files(state, (int) versionId);
    }

    /** The issue record of the version: empty (null) while it is not issued. */
    synchronized ClientResponse<BookComponentIssueInfoJson> issueInfo(State state, int versionId) {
        if (findVersion(state, versionId) == null) {
            return Replies.error(1, "校次不存在");
        }
        return Replies.ok(issued.get(versionId));
    }

    /**
     * The file-check record of the version; its remark may be edited by the component's check
     * users only.
     */
    synchronized ClientResponse<BookComponentCheckInfoJson> checkInfo(State state, int versionId) {
        ProofVersionJson version = findVersion(state, versionId);
        if (version == null) {
            return Replies.error(1, "校次不存在");
        }
        BookComponentCheckInfoJson record = checked.get(versionId);
        if (record == null) {
            return Replies.ok(null);
        }
        BookComponentCheckInfoJson answer = Util.getObjectMapper().convertValue(record, BookComponentCheckInfoJson.class);
        answer.setCanEdit(isCheckUser(state, version));
        return Replies.ok(answer);
    }

    /** A check user's new remark on the version's file check, signed and dated now. */
    synchronized void updateCheckInfo(State state, int versionId, String remark) {
        ProofVersionJson version = findVersion(state, versionId);
        if (version == null || !isCheckUser(state, version)) {
            return;
        }
        BookComponentCheckInfoJson record = checked.computeIfAbsent(versionId, id -> new BookComponentCheckInfoJson());
        record.setCheckedRemark(remark);
        record.setCheckedUser(Session.current().user().info.getDisplayName());
        record.setCheckedTime(Calendar.getInstance());
    }

    /**
     * The distribution detail of a proof file (bookfs id): the print orders that print its
     * component, with their shop, copies, order time and progress.
     */
    String distributeDetailPage(State state, int bookFsId) {
        synchronized (state) {
            FileProofRecordJson file = state.files.stream().filter(f -> f.getBookfsId() == bookFsId).findFirst().orElse(null);
            BookComponentApiJson component = file == null ? null : state.findComponent(file.getCompId());
            if (component == null) {
                return null;
            }
            List<DistributedPrintingViewJson> orders = state.orders.stream()
                    .filter(o -> o.getBookId() == component.getBookId() && o.getCompNameListList() != null
                            && o.getCompNameListList().contains(component.getComName())
                            && (o.getAbandonedNameList() == null || !o.getAbandonedNameList().contains(component.getComName())))
                    .collect(Collectors.toList());
            StringBuilder body = new StringBuilder("<h3>").append(WebPages.esc(file.getBookfsName()))
                    .append("</h3><table id=\"distributions\"><tr><th>印制单号</th><th>印厂</th><th>印数</th><th>下单时间</th></tr>");
            for (DistributedPrintingViewJson order : orders) {
                body.append("<tr><td>").append(WebPages.esc(order.getPrintingNo()))
                        .append("</td><td>").append(WebPages.esc(order.getPrintingShopName()))
                        .append("</td><td>").append(order.getPrintCopies() == null ? "" : order.getPrintCopies())
                        .append("</td><td>").append(order.getCreateTime() == null ? ""
                                : Util.DEFAULT_DATE_TIME_FORMAT.get().format(order.getCreateTime().getTime()))
                        .append("</td></tr>");
            }
            return WebPages.page("分发明细", "", body.append("</table>").toString());
        }
    }

    private static ProofVersionJson findVersion(State state, int versionId) {
        synchronized (state) {
            return state.versions.stream().filter(v -> v.getId() == versionId).findFirst().orElse(null);
        }
    }

    private static boolean isCheckUser(State state, ProofVersionJson version) {
        ClientResponse<BookComponentJson> users = state.revisions.componentUsers(state, version.getCompId());
        List<Integer> checkUsers = users.getCode() == 0 ? users.getData().getCheckUsers() : null;
        return checkUsers != null && checkUsers.contains(Session.current().user().account.getId());
    }
}
