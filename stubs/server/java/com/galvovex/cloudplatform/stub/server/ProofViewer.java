/*
 * Server stand-in: not the platform's server, whose page renderer and report engine are not
 * rebuilt. What the proof-file window asks about a proof file: its record and processing state,
 * its pages' images (drawn here for the seeded files), spot colours and colour counts, the page
 * annotations (seeded under "viewer" and changed by the calls) and the annotation report, made as
 * a plain HTML page and a PDF from the file's annotations.
 */
package com.galvovex.cloudplatform.stub.server;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.galvovex.mrp.web.jsonEntity.AnnotationReportOptions;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.client.PageAnnotationFilterType;
import com.galvovex.mrp.web.jsonEntity.client.PageAnnotationJson;
import com.galvovex.mrp.web.jsonEntity.client.SpotColorJson;
import com.galvovex.mrp.web.jsonEntity.paneAware.PaneAwareDetail;
import com.galvovex.mrp.web.jsonEntity.paneAware.PaneAwareInfoJson;
import com.galvovex.mrp.web.jsonEntity.proof.FilePageStateJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.PageProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.tuple.Pair;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Graphics2D;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;


import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

public class ProofViewer {

    /** Types that are no marks on the page: replies, cancels and undos, and bookmarks. */
    private static final int BOOKMARK = 301;

    /** Seed: annotations of the files, of every type, with their replies. */
    public List<PageAnnotationJson> annotations = new ArrayList<>();
    /** Seed: spot colours per proof file id. */
    public Map<Integer, List<SpotColorJson>> spotColors = new LinkedHashMap<>();
    /** Seed: the colour count of each page (pages not listed have 4) per proof file id. */
    public Map<Integer, Map<Integer, Integer>> pageColours = new LinkedHashMap<>();

    private int nextId = 1;
    @JsonIgnore
    private File previewRoot;
    /** The files of refused pages' attachments. */
    @JsonIgnore
    final PageAttachments attachments = new PageAttachments();
    /** Holds each file status request before it is answered, while a test has put it on. */
    @JsonIgnore
    public final Hold statusHold = new Hold();
    /** Annotation reports: task key to the PDF's progress (100 once written). */
    @JsonIgnore
    private final Map<String, Integer> reports = new LinkedHashMap<>();

    /** Annotation ids go on from the seeded ones; reports are written under the preview folder. */
    synchronized void start(File previewRoot) {
        this.previewRoot = previewRoot;
        nextId = annotations.stream().mapToInt(PageAnnotationJson::getId).max().orElse(0) + 1;
    }

    static FileProofRecordJson file(State state, int fileProofRecordId) {
        synchronized (state) {
            return state.files.stream().filter(f -> f.getId() == fileProofRecordId).findFirst().orElse(null);
        }
    }

    static FileProofRecordJson fileByBookFs(State state, long bookFsId) {
        synchronized (state) {
            return state.files.stream().filter(f -> f.getBookfsId() == bookFsId).findFirst().orElse(null);
        }
    }

    static ClientResponse<FileProofRecordJson> fileProofRecord(State state, int fileProofRecordId) {
        FileProofRecordJson file = file(state, fileProofRecordId);
        return file == null ? Replies.error(1, "文件不存在") : Replies.ok(file);
    }

    /**
     * A file whose pages are not made yet (a proof file just uploaded into its version) is still
     * being processed: code 1, and its pages are made now, as the version's listing makes them, so
     * the next ask answers its record with its pages (code 0).
     */
    static ClientResponse<FileProofRecordJson> processStatus(State state, long bookFsId) {
        state.viewer.statusHold.step();
        FileProofRecordJson file = fileByBookFs(state, bookFsId);
        if (file == null) {
            return Replies.error(1, "文件不存在");
        }
        synchronized (state) {
            if (file.getPages() == null || file.getPages().isEmpty()) {
                state.revisions.files(state, file.getVersionId());
                return Replies.error(1, "文件正在处理中");
            }
        }
        return Replies.ok(file);
    }

    static ClientResponse<Boolean> setTopPageRight(State state, long bookFsId, boolean right) {
        FileProofRecordJson file = fileByBookFs(state, bookFsId);
        if (file == null) {
            return Replies.error(1, "文件不存在");
        }
        synchronized (state) {
            file.setTopPageRight(right);
        }
        return Replies.ok(true);
    }

    synchronized ClientResponse<List<SpotColorJson>> spotColors(State state, int fileProofRecordId) {
        if (file(state, fileProofRecordId) == null) {
            return Replies.error(1, "文件不存在");
        }
        return Replies.ok(spotColors.getOrDefault(fileProofRecordId, Collections.emptyList()));
    }

    /** Each page's colour count: four process colours plus its spot colours. */
    synchronized ClientResponse<PaneAwareInfoJson> paneInfo(State state, int fileProofRecordId) {
        FileProofRecordJson file = file(state, fileProofRecordId);
        if (file == null) {
            return Replies.error(1, "文件不存在");
        }
        List<SpotColorJson> spots = spotColors.getOrDefault(fileProofRecordId, Collections.emptyList());
        Map<Integer, Integer> colours = pageColours.getOrDefault(fileProofRecordId, Collections.emptyMap());
        PaneAwareInfoJson info = new PaneAwareInfoJson();
        info.setCmykPreviewImgDPI(72);
        info.setbBoxType("TrimBox");
        info.setTrimMargin(3);
        info.setPaneAwareDetail(file.getPages().stream().map(p -> {
            int count = colours.getOrDefault(p.getPageNo(), 4);
            PaneAwareDetail detail = new PaneAwareDetail();
            detail.setPageNumber(p.getPageNo());
            detail.setChromaticNum(count);
            detail.setFourColorStr(String.join(",", List.of("C", "M", "Y", "K").subList(0, Math.min(4, count))));
            detail.setSpotColorStr(count > 4 ? spots.stream().limit(count - 4).map(SpotColorJson::getName)
                    .collect(Collectors.joining(",")) : "");
            return detail;
        }).collect(Collectors.toList()));
        return Replies.ok(info);
    }

    /**
     * The proof record of a refused page: refused by its latest mark's author, with no reason
     * written (none for a page not refused).
     */
    synchronized ClientResponse<PageProofRecordJson> pageProofRecord(State state, int fileProofRecordId, int pageNo) {
        FileProofRecordJson file = file(state, fileProofRecordId);
        FilePageJson page = file == null ? null
                : file.getPages().stream().filter(p -> p.getPageNo() == pageNo).findFirst().orElse(null);
        if (page == null) {
            return Replies.error(1, "页面不存在");
        }
        if (page.getPageState() != FilePageStateJson.REFUSED.getValue()) {
            return Replies.ok(null);
        }
        // refused with a reason (and attachments) in the revise overview's dialog
        PageProofRecordJson refusal = state.revisions.jobs.pageErrorRecord(fileProofRecordId, pageNo);
        if (refusal != null) {
            return Replies.ok(refusal);
        }
        PageProofRecordJson record = new PageProofRecordJson();
        record.setId(fileProofRecordId * 1000 + pageNo);
        annotations.stream().filter(a -> a.getFileProofRecordId() == fileProofRecordId && a.getPageNo() == pageNo && isMark(a))
                .reduce((a, b) -> b).ifPresent(a -> record.setModifyPeople(a.getAuthorName()));
        return Replies.ok(record);
    }

    synchronized ClientResponse<List<PageAnnotationJson>> fileAnnotations(State state, int fileProofRecordId,
            PageAnnotationFilterType filter) {
        if (file(state, fileProofRecordId) == null) {
            return Replies.error(1, "文件不存在");
        }
        return Replies.ok(annotations.stream().filter(a -> a.getFileProofRecordId() == fileProofRecordId)
                .filter(a -> filter == PageAnnotationFilterType.ALL
                        || (filter == PageAnnotationFilterType.ONLY_BOOK_MARK) == (a.getType() == BOOKMARK))
                .collect(Collectors.toList()));
    }

    /**
     * Adds the annotation, by the signed-in user, on its page or on each page of the list. A mark
     * (no reply and no bookmark) on a page not yet refused refuses it: those pages are answered.
     */
    ClientResponse<Pair<List<PageAnnotationJson>, List<Integer>>> create(State state, String pageNoList,
            PageAnnotationJson annotation) {
        FileProofRecordJson file = file(state, annotation.getFileProofRecordId());
        if (file == null) {
            return Replies.error(1, "文件不存在");
        }
        List<Integer> pageNos = pageNoList == null || pageNoList.isBlank() ? List.of(annotation.getPageNo())
                : List.of(pageNoList.split(",")).stream().map(String::trim).map(Integer::valueOf).collect(Collectors.toList());
        State.User user = Session.current().user();
        List<PageAnnotationJson> created = new ArrayList<>();
        List<Integer> refused = new ArrayList<>();
        synchronized (state) {
            for (int pageNo : pageNos) {
                FilePageJson page = file.getPages().stream().filter(p -> p.getPageNo() == pageNo).findFirst().orElse(null);
                if (page == null) {
                    return Replies.error(1, "页面不存在: " + pageNo);
                }
                PageAnnotationJson a = copy(annotation);
                a.setPageNo(pageNo);
                a.setAuthorId(user.account.getId());
                a.setAuthorName(user.info.getDisplayName());
                a.setCreateTime(new Date());
                a.setUpdateTime(a.getCreateTime());
                synchronized (this) {
                    a.setId(nextId++);
                    annotations.add(a);
                }
                created.add(a);
                if (isMark(a) && page.getPageState() != FilePageStateJson.REFUSED.getValue()) {
                    page.setPageState(FilePageStateJson.REFUSED.getValue());
                    refused.add(pageNo);
                }
            }
        }
        Pair<List<PageAnnotationJson>, List<Integer>> result = new Pair<>();
        result.setValue1(created);
        result.setValue2(refused);
        return Replies.ok(result);
    }

    /** Changes an annotation of the signed-in user; the page's state stays as it is. */
    synchronized ClientResponse<Pair<PageAnnotationJson, Boolean>> update(PageAnnotationJson changed) {
        PageAnnotationJson a = annotations.stream().filter(x -> x.getId() == changed.getId()).findFirst().orElse(null);
        if (a == null) {
            return Replies.error(1, "批注不存在");
        }
        if (a.getAuthorId() != Session.current().user().account.getId()) {
            return Replies.error(1, "只能修改自己的批注");
        }
        a.setComment(changed.getComment());
        a.setCorrection(changed.getCorrection());
        a.setColor(changed.getColor());
        a.setFont(changed.getFont());
        a.setLineWidth(changed.getLineWidth());
        a.setParams(changed.getParams());
        a.setOtherParams(changed.getOtherParams());
        a.setCancelled(changed.isCancelled());
        a.setUpdateTime(new Date());
        Pair<PageAnnotationJson, Boolean> result = new Pair<>();
        result.setValue1(a);
        result.setValue2(false);
        return Replies.ok(result);
    }

    /**
     * Removes an annotation of the signed-in user with its replies. True when it was the page's
     * last mark and the refused page went back to unproofread.
     */
    ClientResponse<Boolean> delete(State state, int annotationId) {
        PageAnnotationJson a;
        synchronized (this) {
            a = annotations.stream().filter(x -> x.getId() == annotationId).findFirst().orElse(null);
            if (a == null) {
                return Replies.error(1, "批注不存在");
            }
            if (a.getAuthorId() != Session.current().user().account.getId()) {
                return Replies.error(1, "只能删除自己的批注");
            }
            annotations.removeIf(x -> x.getId() == annotationId || x.getReplyTo() == annotationId);
        }
        FileProofRecordJson file = file(state, a.getFileProofRecordId());
        boolean lastMark;
        synchronized (this) {
            lastMark = isMark(a) && annotations.stream().noneMatch(x -> x.getFileProofRecordId() == a.getFileProofRecordId()
                    && x.getPageNo() == a.getPageNo() && isMark(x));
        }
        boolean unproofread = false;
        if (lastMark && file != null) {
            synchronized (state) {
                for (FilePageJson page : file.getPages()) {
                    if (page.getPageNo() == a.getPageNo() && page.getPageState() == FilePageStateJson.REFUSED.getValue()) {
                        page.setPageState(FilePageStateJson.UNPROOFREADING.getValue());
                        unproofread = true;
                    }
                }
            }
        }
        return Replies.ok(unproofread);
    }

    private static boolean isMark(PageAnnotationJson a) {
        return a.getReplyTo() == 0 && a.getType() != BOOKMARK && (a.getType() < 201 || a.getType() > 203);
    }

    private static PageAnnotationJson copy(PageAnnotationJson from) {
        PageAnnotationJson a = new PageAnnotationJson();
        a.setReplyTo(from.getReplyTo());
        a.setFileProofRecordId(from.getFileProofRecordId());
        a.setType(from.getType());
        a.setComment(from.getComment());
        a.setCorrection(from.getCorrection());
        a.setColor(from.getColor());
        a.setFont(from.getFont());
        a.setLineWidth(from.getLineWidth());
        a.setParams(from.getParams());
        a.setOtherParams(from.getOtherParams());
        a.setCancelled(from.isCancelled());
        return a;
    }

    /**
     * Makes the report of the file's annotations in the chosen page range: an HTML page, and with
     * PDF export a PDF too. Answers the HTML's address, and for PDF also the PDF's and the task key.
     */
    ClientResponse<List<String>> createReport(State state, int fileProofRecordId, AnnotationReportOptions options) {
        FileProofRecordJson file = file(state, fileProofRecordId);
        if (file == null) {
            return Replies.error(1, "文件不存在");
        }
        List<int[]> ranges = options.getPageNoRange() == null || options.getPageNoRange().isEmpty() ? null
                : options.getPageNoRange();
        List<PageAnnotationJson> rows;
        synchronized (this) {
            rows = annotations.stream().filter(a -> a.getFileProofRecordId() == fileProofRecordId && a.getType() != BOOKMARK)
                    .filter(a -> options.isExportCancelled() || !a.isCancelled())
                    .filter(a -> options.isExportReplies() || a.getReplyTo() == 0)
                    .filter(a -> ranges == null || ranges.stream().anyMatch(r -> a.getPageNo() >= r[0] && a.getPageNo() <= r[r.length - 1]))
                    .collect(Collectors.toList());
        }
        String key = UUID.randomUUID().toString();
        File dir = new File(previewRoot, "reports/" + key);
        dir.mkdirs();
        List<String> lines = new ArrayList<>();
        int sn = 0;
        for (PageAnnotationJson a : rows) {
            sn++;
            lines.add((options.isExportSn() ? sn + ". " : "") + "P" + a.getPageNo() + " [" + a.getType() + "] "
                    + a.getAuthorName() + (options.isExportComment() && a.getComment() != null ? ": " + a.getComment() : "")
                    + (a.getCorrection() != null ? " (" + a.getCorrection() + ")" : "") + (a.isCancelled() ? " (作废)" : ""));
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>批注报告 ")
                .append(file.getBookfsName()).append("</title></head><body><h1>批注报告: ").append(file.getBookfsName())
                .append("</h1><ol>");
        lines.forEach(l -> html.append("<li>").append(l.replace("&", "&amp;").replace("<", "&lt;")).append("</li>"));
        html.append("</ol></body></html>");
        String base = baseUrl() + "preview/reports/" + key + "/";
        List<String> answer = new ArrayList<>();
        try {
            Files.writeString(new File(dir, "report.html").toPath(), html, StandardCharsets.UTF_8);
            answer.add(base + "report.html");
            if (options.isExportPdf()) {
                writePdf(new File(dir, "report.pdf"), file.getBookfsName(), lines);
                synchronized (this) {
                    reports.put(key, 100);
                }
                answer.add(base + "report.pdf");
                answer.add(key);
            }
        } catch (IOException e) {
            return Replies.error(1, "生成报告失败: " + e.getMessage());
        }
        return Replies.ok(answer);
    }

    /** The PDF's text in a standard font: characters it lacks are written as '?'. */
    private static void writePdf(File pdf, String title, List<String> lines) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            PDPage page = null;
            PDPageContentStream out = null;
            List<String> all = new ArrayList<>();
            all.add("Annotation report: " + title);
            all.addAll(lines);
            int y = 0;
            for (String line : all) {
                if (out == null || y < 50) {
                    if (out != null) {
                        out.endText();
                        out.close();
                    }
                    page = new PDPage();
                    doc.addPage(page);
                    out = new PDPageContentStream(doc, page);
                    out.beginText();
                    out.setFont(font, 11);
                    y = 750;
                    out.newLineAtOffset(50, y);
                }
                StringBuilder safe = new StringBuilder();
                line.codePoints().forEach(c -> safe.append(c >= 32 && c < 127 ? (char) c : '?'));
                out.showText(safe.toString());
                out.newLineAtOffset(0, -16);
                y -= 16;
            }
            out.endText();
            out.close();
            doc.save(pdf);
        }
    }

    synchronized ClientResponse<Integer> reportProgress(String key) {
        Integer progress = reports.get(key);
        return progress == null ? Replies.error(1, "任务不存在") : Replies.ok(progress);
    }

    synchronized ClientResponse<String> cancelReport(String key) {
        return reports.remove(key) == null ? Replies.error(1, "任务不存在") : Replies.ok(key);
    }

    /** The stand-in's root as the client reached it. */
    private static String baseUrl() {
        HttpExchange exchange = Session.EXCHANGE.get();
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort()) + "/";
    }
}
