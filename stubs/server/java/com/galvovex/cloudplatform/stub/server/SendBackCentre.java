/*
 * Server stand-in: not the platform's server. The journal client's send-back centre as the
 * revise overview embeds it (/sendBackFilesCenter/filelist.action): the sent-back proof files of
 * the book, each reused into the overview's version (a new file of that version made from the
 * sent-back file's PDF), and opened through the client's callbackJsObj('openfile').
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.mrp.web.jsonEntity.client.BookComponentApiJson;
import com.galvovex.mrp.web.jsonEntity.enumpackage.FileProofState;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

class SendBackCentre {

    /** Sent-back files already reused: the centre lists them no more. */
    private final Set<Integer> reused = new HashSet<>();

    /** Answers the centre's page and its reuse; false for other paths. Called with the state locked. */
    boolean page(State state, HttpExchange exchange, String path, Map<String, String> query, Map<String, String> form,
                 State.User user) throws IOException {
        if (path.equals("/sendBackFilesCenter/filelist.action")) {
            WebPages.html(exchange, 200, WebPages.page("退稿中心", WebPages.COMMON_SCRIPT, fileList(state, query)));
        } else if (path.equals("/sendBackFilesCenter/reuse.action")) {
            String error = reuse(state, number(form, "fileProofRecordId"), number(form, "versionId"), user);
            Dispatcher.reply(exchange, 200, com.galvovex.cloudplatform.client.common.util.Util.getObjectMapper()
                    .writeValueAsBytes(error == null ? Map.of("code", 0) : Map.of("code", 1, "message", error)));
        } else {
            return false;
        }
        return true;
    }

    /** The sent-back files of the book not reused yet. */
    private List<FileProofRecordJson> sentBack(State state, long bookId) {
        return state.files.stream().filter(f -> f.getFileStatus() == FileProofState.SENDBACK.getValue() && !reused.contains(f.getId()))
                .filter(f -> {
                    BookComponentApiJson component = state.findComponent(f.getCompId());
                    return component != null && component.getBookId() == bookId;
                }).collect(Collectors.toList());
    }

    private String fileList(State state, Map<String, String> query) {
        int versionId = number(query, "versionId");
        StringBuilder rows = new StringBuilder();
        for (FileProofRecordJson file : sentBack(state, number(query, "bookId"))) {
            BookComponentApiJson component = state.findComponent(file.getCompId());
            ProofVersionJson version = state.versions.stream().filter(v -> v.getId() != null && v.getId() == file.getVersionId())
                    .findFirst().orElse(null);
            rows.append("<tr><td><a href=\"#\" id=\"open-").append(file.getId())
                    .append("\" onclick=\"clientCallback.callbackJsObj('openfile', {fileProofRecordId: ").append(file.getId())
                    .append("}); return false;\">").append(WebPages.esc(file.getBookfsName())).append("</a></td><td>")
                    .append(WebPages.esc(component.getComName())).append("</td><td>")
                    .append(WebPages.esc(version == null ? "" : version.getVersionNo())).append("</td><td>")
                    .append(WebPages.esc(file.getCreatePeople())).append("</td><td><button id=\"reuse-").append(file.getId())
                    .append("\" onclick=\"if (post('reuse.action', {fileProofRecordId: ").append(file.getId())
                    .append(", versionId: ").append(versionId).append("})) { clientCallback.callback('file_reused'); location.reload(); }\">选用</button></td></tr>");
        }
        return "<table id=\"files\"><tr><th>文件名</th><th>部件</th><th>校次</th><th>上传人</th><th>操作</th></tr>" + rows + "</table>"
                + (rows.length() == 0 ? "<p id=\"empty\">没有退稿文件</p>" : "");
    }

    /** Makes the sent-back file a new file of the version; the error shown, or null. */
    private String reuse(State state, int fileProofRecordId, int versionId, State.User user) throws IOException {
        FileProofRecordJson file = state.revisions.file(state, fileProofRecordId);
        ProofVersionJson version = state.versions.stream().filter(v -> v.getId() != null && v.getId() == versionId).findFirst().orElse(null);
        if (file == null || file.getFileStatus() != FileProofState.SENDBACK.getValue() || reused.contains(file.getId())) {
            return "退稿文件不存在";
        }
        if (version == null) {
            return "校次不存在";
        }
        if (state.files.stream().anyMatch(f -> f.getVersionId() == versionId && f.getBookfsName().equals(file.getBookfsName()))) {
            return "校次中已有同名文件: " + file.getBookfsName();
        }
        FileProofRecordJson copy = state.revisions.newProofFile(state, file, file.getBookfsName());
        copy.setCompId(version.getCompId());
        copy.setVersionId(versionId);
        copy.setFileStatus(FileProofState.UNCOMMITTED.getValue());
        copy.setCreatePeople(user.info.getDisplayName());
        try (PDDocument doc = Loader.loadPDF(state.revisions.pdfOf(state, file))) {
            state.revisions.savePdf(state, copy, doc);
        }
        reused.add(file.getId());
        return null;
    }

    private static int number(Map<String, String> params, String name) {
        try {
            return Integer.parseInt(params.getOrDefault(name, "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
