/*
 * Server stand-in: not the platform's server. The jobs hanging from the revise overview: the
 * checks of files uploaded into a version, alerts, refused pages with their reasons and
 * attachments, file authorizations, merging proof files, page recombine (with the files uploaded
 * for it) and the preflight report. PDFs are put together with PDFBox from the proof files' PDFs;
 * the preflight report is a plain check of the file's page sizes.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.mrp.web.jsonEntity.FileAuthRequestJson;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.UploadFileInfoJson;
import com.galvovex.mrp.web.jsonEntity.UploadFileShareDirJson;
import com.galvovex.mrp.web.jsonEntity.UploadShareFileInfoJson;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentApiJson;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.enumpackage.FileProcessStatus;
import com.galvovex.mrp.web.jsonEntity.enumpackage.FileProofState;
import com.galvovex.mrp.web.jsonEntity.fileAuth.FileAuthRecordJson;
import com.galvovex.mrp.web.jsonEntity.pageRecombine.FileMergeProgress;
import com.galvovex.mrp.web.jsonEntity.pageRecombine.PageRecombinePageItem;
import com.galvovex.mrp.web.jsonEntity.pageRecombine.PageRecombineParams;
import com.galvovex.mrp.web.jsonEntity.pageRecombine.PageRecombineProgress;
import com.galvovex.mrp.web.jsonEntity.pageRecombine.PageRecombineTempFile;
import com.galvovex.mrp.web.jsonEntity.pageRecombine.PageRecombineTempFileProgress;
import com.galvovex.mrp.web.jsonEntity.proof.FilePageStateJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProcessInfoJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.PageProofAttachmentJson;
import com.galvovex.mrp.web.jsonEntity.proof.PageProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.PageRecombineRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * Keeps in-memory records for the proofing jobs and does each job at once, inside the call that
 * submits it. Merge and recombine load the source PDFs with PDFBox, write the result through
 * Revisions, and file the outcome under a random task uid. Progress queries only look that uid up,
 * and merge progress is always 100. File and authorization records are read and changed under the
 * State lock, and the job maps under this object's lock, which submitRecombine takes while it
 * still holds the State lock. Preflight compares each page's size with that of page 1, allowing
 * half a point of difference.
 */
class ProofJobs {

    private final Revisions revisions;
    private int nextId = 20000;
    /** Refused pages: "fileProofId:pageNo" to the reason and attachments. */
    private final Map<String, PageProofRecordJson> pageErrors = new HashMap<>();
    /** Alerts the user removed. */
    private final Set<Integer> removedAlerts = new HashSet<>();
    /** Finished merge and recombine jobs by task uid; an error message when the job failed. */
    private final Map<String, String> mergeTasks = new HashMap<>();
    private final Map<String, PageRecombineProgress> recombineTasks = new HashMap<>();
    private final List<RecombineLog> recombineLogs = new ArrayList<>();
    /** Files uploaded for page recombine, by upload job file id, with their pages. */
    private final Map<Integer, PageRecombineTempFile> tempFiles = new HashMap<>();

    private static class RecombineLog {
        int versionId;
        PageRecombineRecordJson record;
    }

    ProofJobs(Revisions revisions) {
        this.revisions = revisions;
    }

    // ---- files submitted, each to its receivers ----

    private final Map<Integer, List<Integer>> receivers = new HashMap<>();

    /** Submits the files to be proofread, each by the users given for it. */
    ClientResponse<Integer> submitFiles(State state, Map<Integer, int[]> fileReceivers) {
        synchronized (this) {
            fileReceivers.forEach((id, users) -> receivers.put(id, Arrays.stream(users).boxed().collect(Collectors.toList())));
        }
        return revisions.setFileStates(state, fileReceivers.keySet(), FileProofState.PROOFREADED);
    }

    synchronized List<Integer> receiverIds(int fileProofId) {
        return receivers.getOrDefault(fileProofId, List.of());
    }

    // ---- uploads into a version ----

    /**
     * The share files named (a path of backslash-led folders below the share's top), as the files
     * of an upload job, their sizes from the share folder; null when one is not there.
     */
    List<UploadFileInfoJson> shareFileInfos(State state, List<UploadShareFileInfoJson> infos) {
        List<UploadFileInfoJson> list = new ArrayList<>();
        for (UploadShareFileInfoJson info : infos == null ? List.<UploadShareFileInfoJson>of() : infos) {
            String parent = Collect.sharePath(info.getFilePath());
            ClientResponse<List<UploadFileShareDirJson>> items = state.collect.shareFiles(info.getShareDirId(), parent, false);
            UploadFileShareDirJson item = items.getCode() != 0 ? null : items.getData().stream()
                    .filter(i -> i.isFile() && i.getName().equals(info.getFileName())).findFirst().orElse(null);
            if (item == null) {
                return null;
            }
            list.add(new UploadFileInfoJson(info.getFilePath(), item.getFileSize(), info.getFileName(), info.isTypeSettingFile(), 0, false));
        }
        return list;
    }

    /** The names of the list already used by a file of the version. */
    List<String> sameNameFiles(State state, int versionId, List<String> names) {
        synchronized (state) {
            Set<String> used = state.files.stream().filter(f -> f.getVersionId() == versionId)
                    .map(FileProofRecordJson::getBookfsName).collect(Collectors.toSet());
            return names == null ? new ArrayList<>() : names.stream().filter(used::contains).collect(Collectors.toList());
        }
    }

    List<FileProofRecordJson> notIssuedFiles(State state, int versionId) {
        synchronized (state) {
            return state.files.stream().filter(f -> f.getVersionId() == versionId && f.getFileStatus() != FileProofState.ISSUED.getValue())
                    .collect(Collectors.toList());
        }
    }

    // ---- alerts ----

    /** An alert for each file of the version (or upload job) whose pages could not be made. */
    PagedResult<FileProcessInfoJson> alerts(State state, Integer versionId, Integer uploadJobId, int pageSize, int pageIndex) {
        List<FileProcessInfoJson> all = new ArrayList<>();
        synchronized (state) {
            for (FileProofRecordJson file : state.files) {
                Uploads.Job job = state.uploads.job(uploadJobId == null ? -1 : uploadJobId);
                boolean inJob = job != null && job.files.stream().anyMatch(f -> f.id == file.getId());
                if ((versionId != null && file.getVersionId() != versionId) || (uploadJobId != null && !inJob)
                        || (file.getPages() != null && !file.getPages().isEmpty()) || removedAlerts.contains(file.getId())) {
                    continue;
                }
                FileProcessInfoJson info = new FileProcessInfoJson();
                info.setId(file.getId());
                info.setFileName(file.getBookfsName());
                info.setServiceName("PDFPreview");
                info.setReportTime(file.getCreateTime());
                info.setUploadTime(file.getCreateTime());
                info.setUploadUser(file.getCreatePeople());
                info.setErrorMsg("无法生成页面预览图");
                info.setUploadJobId(uploadJobId);
                all.add(info);
            }
        }
        return Revisions.page(all, pageSize, pageIndex);
    }

    synchronized ClientResponse<String> removeAlert(int id) {
        removedAlerts.add(id);
        return Replies.ok("");
    }

    // ---- refused pages ----

    /** Refuses the page, keeping the reason and the attached files. */
    ClientResponse<String> pageError(State state, List<File> files, int fileProofId, int pageNo, String content) {
        String result = revisions.setPageStates(state, Map.of(fileProofId, Set.of(pageNo)), FilePageStateJson.REFUSED).getData();
        if (!"1".equals(result)) {
            return Replies.error(1, "页面不存在");
        }
        synchronized (this) {
            PageProofRecordJson record = pageErrors.computeIfAbsent(fileProofId + ":" + pageNo, k -> {
                PageProofRecordJson r = new PageProofRecordJson();
                r.setId(nextId++);
                r.setProofAttachmentList(new ArrayList<>());
                return r;
            });
            record.setContent(content);
            Session session = Session.current();
            record.setModifyPeople(session == null ? null : session.user().info.getDisplayName());
            for (File file : files == null ? List.<File>of() : files) {
                PageProofAttachmentJson attachment = new PageProofAttachmentJson();
                attachment.setId(nextId++);
                attachment.setOldName(file.getName());
                record.getProofAttachmentList().add(attachment);
            }
        }
        return Replies.ok("");
    }

    synchronized PageProofRecordJson pageErrorRecord(int fileProofId, int pageNo) {
        return pageErrors.get(fileProofId + ":" + pageNo);
    }

    /** Sets the reason of a refused page's record. */
    synchronized ClientResponse<String> updateErrorMsg(int recordId, String content) {
        PageProofRecordJson record = pageErrors.values().stream().filter(r -> r.getId() == recordId).findFirst().orElse(null);
        if (record == null) {
            return Replies.error(1, "错误记录不存在");
        }
        record.setContent(content);
        return Replies.ok("");
    }

    // ---- downloads ----

    /**
     * The proof files of the book's named components as book files (not in the collect folders): node type 3 the files of each
     * component's newest version, 4 those of its older versions; size and MD5 of the file served.
     */
    ClientResponse<List<BookFsApiJson>> proofBookFs(State state, long bookId, int nodeType, List<String> compNames) {
        if (nodeType != 3 && nodeType != 4) {
            return Replies.error(1, "不支持的文件库类型");
        }
        List<BookFsApiJson> list = new ArrayList<>();
        synchronized (state) {
            for (BookComponentApiJson component : state.components) {
                if (component.getBookId() != bookId || compNames == null || !compNames.contains(component.getComName())) {
                    continue;
                }
                List<ProofVersionJson> versions = revisions.versions(state, component.getId()).getData();
                for (int i = 0; i < versions.size(); i++) {
                    if ((i == 0) != (nodeType == 3)) {
                        continue;
                    }
                    for (FileProofRecordJson file : state.files) {
                        if (file.getVersionId() != versions.get(i).getId()) {
                            continue;
                        }
                        try {
                            File served = state.resInfo.servedFiles.get((long) file.getBookfsId());
                            byte[] bytes = Files.readAllBytes((served != null ? served : revisions.pdfOf(state, file)).toPath());
                            BookFsApiJson bookFs = new BookFsApiJson();
                            bookFs.setId(file.getBookfsId());
                            bookFs.setBookId(bookId);
                            bookFs.setFileId(file.getFileId());
                            bookFs.setName(file.getBookfsName());
                            bookFs.setNodeType(nodeType);
                            bookFs.setFileSize(bytes.length);
                            bookFs.setMD5(md5(bytes));
                            list.add(bookFs);
                        } catch (IOException e) {
                            return Replies.error(1, "无法读取文件: " + e.getMessage());
                        }
                    }
                }
            }
        }
        return Replies.ok(list);
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- file authorization ----

    ClientResponse<String> setFileAuth(State state, FileAuthRequestJson request) {
        synchronized (state) {
            if (request.getBookFsIdList() == null || request.getBookFsIdList().isEmpty()
                    || request.getUserIdList() == null || request.getUserIdList().isEmpty()) {
                return Replies.error(1, "请选择文件和人员");
            }
            for (Long bookFsId : request.getBookFsIdList()) {
                for (Integer userId : request.getUserIdList()) {
                    if (authorizedUserIds(state, bookFsId.intValue()).contains(userId)) {
                        continue;
                    }
                    Revisions.FileAuth auth = new Revisions.FileAuth();
                    auth.id = nextId++;
                    auth.bookFsId = bookFsId;
                    auth.versionId = request.getProofVersionId();
                    auth.userId = userId;
                    auth.authTime = Calendar.getInstance();
                    revisions.fileAuthRecords.add(auth);
                }
            }
            return Replies.ok("");
        }
    }

    List<Integer> authorizedUserIds(State state, int bookFsId) {
        synchronized (state) {
            return revisions.fileAuthRecords.stream().filter(a -> a.bookFsId == bookFsId && a.cancelTime == null)
                    .map(a -> a.userId).distinct().collect(Collectors.toList());
        }
    }

    /** The authorizations of the file in the version, newest first, given from start to end (days). */
    PagedResult<FileAuthRecordJson> authRecords(State state, int bookFsId, int versionId, String start, String end,
                                                int pageIndex, int pageSize) {
        synchronized (state) {
            FileProofRecordJson file = state.files.stream().filter(f -> f.getBookfsId() == bookFsId).findFirst().orElse(null);
            List<FileAuthRecordJson> all = new ArrayList<>();
            for (int i = revisions.fileAuthRecords.size() - 1; i >= 0; i--) {
                Revisions.FileAuth auth = revisions.fileAuthRecords.get(i);
                LocalDate day = auth.authTime.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                if (auth.bookFsId != bookFsId || auth.versionId != versionId
                        || (start != null && !start.isEmpty() && day.isBefore(LocalDate.parse(start)))
                        || (end != null && !end.isEmpty() && day.isAfter(LocalDate.parse(end)))) {
                    continue;
                }
                State.User user = state.findUser(auth.userId);
                FileAuthRecordJson record = new FileAuthRecordJson();
                record.setId(auth.id);
                record.setDeleted(auth.cancelTime != null);
                record.setFileName(file == null ? String.valueOf(bookFsId) : file.getBookfsName());
                record.setUserName(user == null ? String.valueOf(auth.userId) : user.info.getDisplayName());
                record.setAuthTime(auth.authTime);
                record.setCancelAuthTime(auth.cancelTime);
                all.add(record);
            }
            return Revisions.page(all, pageSize, pageIndex);
        }
    }

    /** Cancels the authorization records (the client sends record ids). */
    ClientResponse<String> cancelFileAuth(State state, int versionId, List<Integer> recordIds) {
        synchronized (state) {
            int n = 0;
            for (Revisions.FileAuth auth : revisions.fileAuthRecords) {
                if (auth.versionId == versionId && recordIds.contains(auth.id) && auth.cancelTime == null) {
                    auth.cancelTime = Calendar.getInstance();
                    n++;
                }
            }
            return n == 0 ? Replies.error(1, "授权记录不存在") : Replies.ok(String.valueOf(n));
        }
    }

    // ---- merge and page recombine ----

    /** Merges the proof files, in the order given, into a new file of their version. */
    ClientResponse<String> submitMerge(State state, String fileName, List<Integer> fileProofIds) {
        String task = UUID.randomUUID().toString();
        String error = null;
        synchronized (state) {
            List<FileProofRecordJson> files = fileProofIds.stream().map(id -> revisions.file(state, id)).collect(Collectors.toList());
            if (files.size() < 2 || files.contains(null)) {
                return Replies.error(1, "请至少选择两个文件");
            }
            try (PDDocument merged = new PDDocument()) {
                List<PDDocument> sources = new ArrayList<>();
                try {
                    for (FileProofRecordJson file : files) {
                        PDDocument source = Loader.loadPDF(revisions.pdfOf(state, file));
                        sources.add(source);
                        for (PDPage page : source.getPages()) {
                            merged.importPage(page);
                        }
                    }
                    FileProofRecordJson result = revisions.newProofFile(state, files.get(0), fileName);
                    revisions.savePdf(state, result, merged);
                } finally {
                    for (PDDocument source : sources) {
                        source.close();
                    }
                }
            } catch (IOException e) {
                error = "合并文件失败: " + e.getMessage();
            }
        }
        synchronized (this) {
            mergeTasks.put(task, error);
        }
        return Replies.ok(task);
    }

    synchronized ClientResponse<FileMergeProgress> mergeProgress(String task) {
        if (!mergeTasks.containsKey(task)) {
            return Replies.error(1, "任务不存在");
        }
        FileMergeProgress progress = new FileMergeProgress();
        progress.setProgress(100);
        progress.setErrorMessage(mergeTasks.get(task));
        return Replies.ok(progress);
    }

    /** The files of an upload job for page recombine, each with its pages once put together. */
    ClientResponse<List<PageRecombineTempFileProgress>> tempFiles(State state, int uploadJobId) {
        Uploads.Job job = state.uploads.job(uploadJobId);
        if (job == null) {
            return Replies.error(1, "上传任务不存在");
        }
        List<PageRecombineTempFileProgress> list = new ArrayList<>();
        for (Uploads.JobFile jobFile : job.files) {
            PageRecombineTempFileProgress progress = new PageRecombineTempFileProgress();
            PageRecombineTempFile temp;
            synchronized (this) {
                temp = tempFiles.get(jobFile.id);
            }
            if (temp == null && jobFile.assembled != null) {
                temp = new PageRecombineTempFile();
                temp.setFileId(jobFile.id);
                temp.setFileName(jobFile.info.getFileName());
                try {
                    temp.setPages(revisions.renderTempFile(jobFile.id, jobFile.assembled));
                    temp.setPageCount(temp.getPages().size());
                    synchronized (this) {
                        tempFiles.put(jobFile.id, temp);
                    }
                } catch (IOException e) {
                    progress.setProgress(-1);
                    progress.setMessage("无法读取文件: " + e.getMessage());
                }
            }
            progress.setResult(temp);
            if (progress.getProgress() >= 0) {
                progress.setProgress(temp == null ? 0 : 1.0);
                progress.setMessage(temp == null ? "正在处理..." : null);
            }
            list.add(progress);
        }
        return Replies.ok(list);
    }

    /**
     * Puts the file together again as the page items say (kept, replaced, inserted or deleted
     * pages, the new ones taken from proof files or uploaded files); the file keeps its id and
     * gets a new file version with the new pages. The job is logged for its version.
     */
    ClientResponse<String> submitRecombine(State state, PageRecombineParams params) {
        String task = UUID.randomUUID().toString();
        PageRecombineProgress progress = new PageRecombineProgress();
        progress.setProgress(100);
        int types = 0;
        List<String> details = new ArrayList<>();
        synchronized (state) {
            FileProofRecordJson target = revisions.file(state, params.getFileProofRecordId());
            if (target == null || params.getPageItems() == null) {
                return Replies.error(1, "文件不存在");
            }
            Map<Integer, PDDocument> opened = new LinkedHashMap<>();
            List<FilePageJson> oldPages = target.getPages();
            try (PDDocument result = new PDDocument()) {
                List<Integer> keptStates = new ArrayList<>();
                for (PageRecombinePageItem item : params.getPageItems()) {
                    if (item.getModifyType() == 4) {
                        types |= 4;
                        details.add("删除第" + item.getOriginPageNo() + "页");
                        continue;
                    }
                    File sourcePdf;
                    if (item.getSourceIdType() == 2) {
                        Uploads.JobFile jobFile = state.uploads.jobFile(item.getSourceId());
                        sourcePdf = jobFile == null ? null : jobFile.assembled;
                    } else {
                        FileProofRecordJson source = revisions.file(state, item.getSourceId());
                        sourcePdf = source == null ? null : revisions.pdfOf(state, source);
                    }
                    if (sourcePdf == null) {
                        throw new IOException("源文件不存在");
                    }
                    PDDocument source = opened.get(item.getSourceId() * 10 + item.getSourceIdType());
                    if (source == null) {
                        source = Loader.loadPDF(sourcePdf);
                        opened.put(item.getSourceId() * 10 + item.getSourceIdType(), source);
                    }
                    result.importPage(source.getPage(item.getSourcePageNo() - 1));
                    if (item.getModifyType() == 1) {
                        FilePageJson old = target.getPage(item.getOriginPageNo());
                        keptStates.add(old == null ? FilePageStateJson.UNPROOFREADING.getValue() : old.getPageState());
                    } else {
                        types |= item.getModifyType() == 3 ? 1 : 2;
                        details.add((item.getModifyType() == 3 ? "替换第" + item.getOriginPageNo() + "页" : "插入页")
                                + "(来源第" + item.getSourcePageNo() + "页)");
                        keptStates.add(FilePageStateJson.UNPROOFREADING.getValue());
                    }
                }
                if (result.getNumberOfPages() == 0) {
                    throw new IOException("文件至少要保留一页");
                }
                target.setFileId(revisions.newId());
                revisions.savePdf(state, target, result);
                for (int i = 0; i < target.getPages().size() && i < keptStates.size(); i++) {
                    target.getPages().get(i).setPageState(keptStates.get(i));
                }
                progress.setResultFile(target);
            } catch (IOException | RuntimeException e) {
                target.setPages(oldPages);
                progress.setErrorMessage("页面管理处理失败: " + e.getMessage());
            } finally {
                for (PDDocument doc : opened.values()) {
                    try {
                        doc.close();
                    } catch (IOException ignored) {
                        // closing a read document
                    }
                }
            }
            RecombineLog log = new RecombineLog();
            log.versionId = target.getVersionId();
            log.record = new PageRecombineRecordJson();
            log.record.setPageModifyTypes(types);
            log.record.setDetail(target.getBookfsName() + ": " + (details.isEmpty() ? "调整页序" : String.join(", ", details)));
            log.record.setProcessStatus((progress.getErrorMessage() == null ? FileProcessStatus.FILE_PROCESS_OVER
                    : FileProcessStatus.FILE_PROCESS_FAILED).getValue());
            log.record.setSubmitTime(Calendar.getInstance());
            Session session = Session.current();
            log.record.setUserName(session == null ? null : session.user().info.getDisplayName());
            synchronized (this) {
                recombineLogs.add(log);
                recombineTasks.put(task, progress);
            }
        }
        return Replies.ok(task);
    }

    synchronized ClientResponse<PageRecombineProgress> recombineProgress(String task) {
        PageRecombineProgress progress = recombineTasks.get(task);
        return progress == null ? Replies.error(1, "任务不存在") : Replies.ok(progress);
    }

    synchronized List<PageRecombineRecordJson> recombineLog(int versionId) {
        return recombineLogs.stream().filter(l -> l.versionId == versionId).map(l -> l.record).collect(Collectors.toList());
    }

    // ---- preflight ----

    /**
     * Serves api/preflightReportXml.action?bookFsId= (the report) and
     * api/preflightReportPdf.action?bookFsId=&fileId= (the checked PDF) to signed-in sessions.
     */
    void servePreflight(State state, Sessions sessions, HttpExchange exchange, boolean pdf) throws IOException {
        try {
            if (sessions.find(exchange) == null) {
                exchange.sendResponseHeaders(420, -1);
                return;
            }
            Map<String, String> query = Dispatcher.parseUrlEncoded(exchange.getRequestURI().getRawQuery());
            FileProofRecordJson file;
            synchronized (state) {
                file = state.files.stream().filter(f -> String.valueOf(f.getBookfsId()).equals(query.get("bookFsId")))
                        .findFirst().orElse(null);
            }
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = pdf ? Files.readAllBytes(revisions.pdfOf(state, file).toPath())
                    : preflightReport(file).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", pdf ? "application/pdf" : "text/xml; charset=utf-8");
            if ("HEAD".equalsIgnoreCase(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    /** General: the page count; Page: a warning for each page whose size differs from the first page. */
    private static String preflightReport(FileProofRecordJson file) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PreflightReport>\n<General>\n");
        List<FilePageJson> pages = file.getPages() == null ? List.of() : file.getPages();
        xml.append(detail(1, "Notify", 1, "页数", String.valueOf(pages.size())));
        xml.append("</General>\n<Page>\n");
        int n = 2;
        for (FilePageJson page : pages) {
            FilePageJson first = pages.get(0);
            if (Math.abs(page.getPageWidthInPt() - first.getPageWidthInPt()) > 0.5
                    || Math.abs(page.getPageHeightInPt() - first.getPageHeightInPt()) > 0.5) {
                xml.append(detail(n++, "Warn", page.getPageNo(), "页面尺寸与第1页不一致",
                        Math.round(page.getPageWidthInPt()) + "x" + Math.round(page.getPageHeightInPt()) + "pt"));
            }
        }
        return xml.append("</Page>\n</PreflightReport>\n").toString();
    }

    private static String detail(int id, String action, int pageNo, String rule, String value) {
        return "<PreflightDetail ID=\"" + id + "\" Action=\"" + action + "\" Page=\"" + pageNo
                + "\" PrelightRule=\"" + rule + "\" PDFValue=\"" + value + "\"/>\n";
    }
}
