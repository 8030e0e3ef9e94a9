/*
 * Server stand-in: not the platform's server. The proof workflow of the revise overview: the
 * proof versions of a component and their states, the proof files and their pages, page states,
 * remarks, file order, the reviewers a component needs, and the page images of proof files,
 * rendered with PDFBox from the uploaded PDF (a seeded file gets a PDF made for it).
 */
package com.galvovex.cloudplatform.stub.server;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.mrp.web.jsonEntity.BookComponentJson;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.ReCreatePreviewProgress;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.client.PageAnnotationFilterType;
import com.galvovex.mrp.web.jsonEntity.client.PageAnnotationJson;
import com.galvovex.mrp.web.jsonEntity.client.ProofFileReportJson;
import com.galvovex.mrp.web.jsonEntity.enumpackage.ComponentState;
import com.galvovex.mrp.web.jsonEntity.enumpackage.FileProofState;
import com.galvovex.mrp.web.jsonEntity.proof.FilePageStateJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProcessInfoJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.PageRecombineRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionInfo;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.rendering.PDFRenderer;

public class Revisions {

    /** Seed: "1" when the next proof version is assigned by the book's settings. */
    public String versionAssignConfig = "0";
    /** Seed: "1" when a feedback returns the version to revise, "0" when it goes back to typesetting. */
    public String feedbackToRevise = "0";
    /** Seed: books whose typesetting files need a file check before revise. */
    public List<Long> fileCheckBooks = new ArrayList<>();
    /** Seed: who may do what on a component (its compState comes from the component). */
    public Map<Integer, BookComponentJson> componentUsers = new LinkedHashMap<>();
    /** File-check users chosen for a component, by component id. */
    public Map<Integer, List<Integer>> checkUsers = new LinkedHashMap<>();

    @JsonIgnore
    private File previewRoot;
    @JsonIgnore
    private final Map<String, Integer> reCreateTasks = new HashMap<>();
    /** Holds each progress step of a preview re-creation while a test has put it on. */
    @JsonIgnore
    public final Hold reCreateHold = new Hold();
    @JsonIgnore
    private int nextId = 9000;
    /** Versions submitted on with the font-to-path option. */
    @JsonIgnore
    final Set<Integer> font2PathSubmitted = new java.util.HashSet<>();
    /** File authorizations given. */
    @JsonIgnore
    final List<FileAuth> fileAuthRecords = new ArrayList<>();
    /** The jobs hanging from the overview: uploads' checks, alerts, refused pages, merge, recombine, preflight. */
    @JsonIgnore
    final ProofJobs jobs = new ProofJobs(this);
    /** PDFs made here (seeded, merged or recombined files), by file id. */
    @JsonIgnore
    private final Map<Integer, File> madePdfs = new HashMap<>();

    static class FileAuth {
        int id;
        long bookFsId;
        int versionId;
        int userId;
        Calendar authTime;
        Calendar cancelTime;
    }

    /** Where page images go (the preview root's "pages/<bookFsId>/" folders); renders the seeded files. */
    void setPreviewRoot(State state, File previewRoot) {
        this.previewRoot = previewRoot;
        synchronized (state) {
            for (FileProofRecordJson file : state.files) {
                try {
                    renderSeedPages(file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // ---- components and versions ----

    ClientResponse<BookComponentApiJson> component(State state, int componentId) {
        BookComponentApiJson component = state.findComponent(componentId);
        return component == null ? Replies.error(1, "部件不存在") : Replies.ok(component);
    }

    ClientResponse<BookComponentJson> componentUsers(State state, int componentId) {
        synchronized (state) {
            BookComponentApiJson component = state.findComponent(componentId);
            if (component == null) {
                return Replies.error(1, "部件不存在");
            }
            BookComponentJson users = componentUsers.get(componentId);
            BookComponentJson reply = new BookComponentJson();
            reply.setId(componentId);
            reply.setComName(component.getComName());
            reply.setBookClassifyPath("/");
            if (users != null) {
                reply.setBookClassifyId(users.getBookClassifyId());
                reply.setBookClassifyPath(users.getBookClassifyPath());
                reply.setEditorUsers(users.getEditorUsers());
                reply.setProofUsers(users.getProofUsers());
                reply.setIssueUsers(users.getIssueUsers());
                reply.setTypesetUsers(users.getTypesetUsers());
                reply.setMediaAuthClassify(users.getMediaAuthClassify());
                reply.setMediaAuthUser(users.getMediaAuthUser());
                reply.setCheckUsers(checkUsers.getOrDefault(componentId, users.getCheckUsers()));
                reply.setCheckClassify(users.getCheckClassify());
                reply.setResponsibleUsers(users.getResponsibleUsers());
                reply.setResponsibleClassify(users.getResponsibleClassify());
            }
            for (ComponentState s : ComponentState.values()) {
                if (s.getValue() == component.getCompState()) {
                    reply.setCompState(s);
                }
            }
            return Replies.ok(reply);
        }
    }

    /** The versions of a component, newest first. */
    ClientResponse<List<ProofVersionJson>> versions(State state, int componentId) {
        synchronized (state) {
            return Replies.ok(state.versions.stream().filter(v -> v.getCompId() == componentId)
                    .sorted(Comparator.comparing(ProofVersionJson::getId).reversed()).collect(Collectors.toList()));
        }
    }

    private ProofVersionJson version(State state, int versionId) {
        return state.versions.stream().filter(v -> v.getId() != null && v.getId() == versionId).findFirst().orElse(null);
    }

    ClientResponse<ProofVersionInfo> versionInfo(State state, int versionId) {
        synchronized (state) {
            ProofVersionJson version = version(state, versionId);
            if (version == null) {
                return Replies.error(1, "校次不存在");
            }
            BookComponentApiJson component = state.findComponent(version.getCompId());
            ProofVersionInfo info = new ProofVersionInfo();
            info.setId(version.getId());
            info.setName(version.getVersionNo());
            info.setCompId(version.getCompId());
            info.setComponentName(component == null ? version.getCompName() : component.getComName());
            info.setBookName(component == null ? version.getBookName() : component.getBookName());
            return Replies.ok(info);
        }
    }

    /** Code 1 when the component's newest version has no file yet. */
    ClientResponse<String> createVersionPreCheck(State state, int componentId) {
        synchronized (state) {
            List<ProofVersionJson> versions = versions(state, componentId).getData();
            boolean empty = !versions.isEmpty() && filesOf(state, versions.get(0).getId()).isEmpty();
            return empty ? Replies.error(1, "当前校次下还没有上传文件") : Replies.ok("");
        }
    }

    /** Code 1, with the count as message, when files of the version still wait for their pages. */
    ClientResponse<String> filesInProcess(State state, int versionId) {
        synchronized (state) {
            long count = filesOf(state, versionId).stream().filter(f -> f.getPages() == null || f.getPages().isEmpty()).count();
            return count > 0 ? Replies.error(1, String.valueOf(count)) : Replies.ok("");
        }
    }

    /**
     * A new typesetting version of the component named versionNo; unless empty, the files of the
     * newest version are copied into it with their pages set back to unproofread.
     */
    ClientResponse<String> createVersion(State state, String versionNo, boolean empty, int componentId) {
        synchronized (state) {
            BookComponentApiJson component = state.findComponent(componentId);
            if (component == null) {
                return Replies.error(1, "部件不存在");
            }
            if (versionNo == null || versionNo.trim().isEmpty()) {
                return Replies.error(1, "校次名称不能为空");
            }
            List<ProofVersionJson> versions = versions(state, componentId).getData();
            if (versions.stream().anyMatch(v -> versionNo.equals(v.getVersionNo()))) {
                return Replies.error(1, "校次" + versionNo + "已存在");
            }
            ProofVersionJson version = new ProofVersionJson();
            version.setId(nextId++);
            version.setVersionNo(versionNo);
            version.setStatus(ComponentState.TYPESETTING.getValue());
            version.setCompId(componentId);
            version.setCompName(component.getComName());
            version.setBookId(component.getBookId());
            version.setBookName(component.getBookName());
            if (!empty && !versions.isEmpty()) {
                for (FileProofRecordJson file : filesOf(state, versions.get(0).getId())) {
                    FileProofRecordJson copy = Util.getObjectMapper().convertValue(file, FileProofRecordJson.class);
                    copy.setId(nextId++);
                    copy.setVersionId(version.getId());
                    for (FilePageJson page : copy.getPages()) {
                        page.setFileProofRecordId(copy.getId());
                        page.setPageState(FilePageStateJson.UNPROOFREADING.getValue());
                    }
                    state.files.add(copy);
                }
            }
            state.versions.add(version);
            component.setCompState(ComponentState.TYPESETTING.getValue());
            return Replies.ok(String.valueOf(version.getId()));
        }
    }

    boolean canDeleteVersion(State state, Integer versionId) {
        synchronized (state) {
            return versionId != null && version(state, versionId) != null && filesOf(state, versionId).isEmpty();
        }
    }

    boolean deleteVersion(State state, Integer versionId) {
        synchronized (state) {
            if (!canDeleteVersion(state, versionId)) {
                return false;
            }
            ProofVersionJson version = version(state, versionId);
            state.versions.remove(version);
            // the component takes the state of its version now newest
            List<ProofVersionJson> left = versions(state, version.getCompId()).getData();
            BookComponentApiJson component = state.findComponent(version.getCompId());
            if (component != null && !left.isEmpty()) {
                component.setCompState(left.get(0).getStatus());
            }
            return true;
        }
    }

    /** Moves the version, and its component, on to the workflow state. */
    void moveVersion(State state, int versionId, ComponentState to) {
        synchronized (state) {
            ProofVersionJson version = version(state, versionId);
            if (version == null) {
                throw new Dispatcher.StatusException(500, "校次不存在");
            }
            version.setStatus(to.getValue());
            BookComponentApiJson component = state.findComponent(version.getCompId());
            if (component != null) {
                component.setCompState(to.getValue());
            }
        }
    }

    /** Submit: to the file check when the book needs one, else straight to revise. */
    ClientResponse<Integer> submit(State state, int versionId, long bookId, int font2PathFlag) {
        ComponentState to = fileCheckBooks.contains(bookId) ? ComponentState.TYPESET_MANAGER_PROOF : ComponentState.PROOFREADING;
        font2PathSubmit(state, versionId, font2PathFlag);
        moveVersion(state, versionId, to);
        return Replies.ok(to.getValue());
    }

    /** Flag 1: of the converted files only their outlined copies go on, their sources leave the version. */
    void font2PathSubmit(State state, int versionId, int flag) {
        synchronized (state) {
            if (flag == 1 && version(state, versionId) != null) {
                List<FileProofRecordJson> files = filesOf(state, versionId);
                state.files.removeIf(f -> f.getVersionId() == versionId && files.stream().anyMatch(c -> c.getBookfsId() == f.getFont2PathBookFsId()));
                font2PathSubmitted.add(versionId);
            }
        }
    }

    /**
     * Feedback: the version is sent back; when feedback does not return to revise, typesetting
     * goes on in a new version named nextVersionName (or the version's preset next name).
     */
    void feedback(State state, int versionId, String nextVersionName, String remark) {
        synchronized (state) {
            ProofVersionJson version = version(state, versionId);
            if (version == null) {
                throw new Dispatcher.StatusException(500, "校次不存在");
            }
            moveVersion(state, versionId, ComponentState.ALREADYREFUSE);
            version.setFeedbackModifyRemarks(remark);
            version.setFeedbackModifyTime(Calendar.getInstance());
            Session session = Session.current();
            version.setFeedbackModifyPeople(session == null ? null : session.user().info.getDisplayName());
            if (!"1".equals(feedbackToRevise)) {
                String name = nextVersionName != null && !nextVersionName.isEmpty() ? nextVersionName : version.getNextVersionNo();
                if (name != null && !name.isEmpty()) {
                    createVersion(state, name, true, version.getCompId());
                }
            }
        }
    }

    List<String> checkUserNames(State state, Integer componentId) {
        synchronized (state) {
            List<Integer> ids = checkUsers.get(componentId);
            if (ids == null && componentUsers.get(componentId) != null) {
                ids = componentUsers.get(componentId).getCheckUsers();
            }
            List<String> names = new ArrayList<>();
            if (ids != null) {
                for (Integer id : ids) {
                    State.User user = state.findUser(id);
                    names.add(user == null ? String.valueOf(id) : user.info.getDisplayName());
                }
            }
            return names;
        }
    }

    boolean setCheckUsers(State state, List<Integer> userIds, Integer componentId) {
        synchronized (state) {
            if (componentId == null || state.findComponent(componentId) == null) {
                return false;
            }
            checkUsers.put(componentId, new ArrayList<>(userIds == null ? List.of() : userIds));
            return true;
        }
    }

    // ---- files and pages ----

    private List<FileProofRecordJson> filesOf(State state, int versionId) {
        return state.files.stream().filter(f -> f.getVersionId() == versionId).collect(Collectors.toList());
    }

    /** The files of a version in their order, each with its pages (rendered on first listing). */
    ClientResponse<List<FileProofRecordJson>> files(State state, int versionId) {
        synchronized (state) {
            if (version(state, versionId) == null) {
                return Replies.error(1, "校次不存在");
            }
            List<FileProofRecordJson> files = filesOf(state, versionId);
            for (FileProofRecordJson file : files) {
                if (file.getPages() == null || file.getPages().isEmpty()) {
                    renderUploadedPages(state, file);
                }
            }
            return Replies.ok(files);
        }
    }

    FileProofRecordJson file(State state, int id) {
        return state.files.stream().filter(f -> f.getId() == id).findFirst().orElse(null);
    }

    ClientResponse<Boolean> moveFile(State state, int sourceId, int targetId, boolean before) {
        synchronized (state) {
            FileProofRecordJson source = file(state, sourceId);
            FileProofRecordJson target = file(state, targetId);
            if (source == null || target == null || source.getVersionId() != target.getVersionId()) {
                return Replies.ok(false);
            }
            state.files.remove(source);
            int index = state.files.indexOf(target);
            state.files.add(before ? index : index + 1, source);
            return Replies.ok(true);
        }
    }

    ClientResponse<String> deleteFiles(State state, int versionId, List<Integer> ids) {
        synchronized (state) {
            if (version(state, versionId) == null) {
                return Replies.error(1, "校次不存在");
            }
            state.files.removeIf(f -> f.getVersionId() == versionId && ids.contains(f.getId()));
            return Replies.ok("");
        }
    }

    /** Sets the state of the listed pages (page numbers per proof-file id). */
    ClientResponse<String> setPageStates(State state, Map<Integer, Set<Integer>> pages, FilePageStateJson to) {
        synchronized (state) {
            int changed = 0;
            for (Map.Entry<Integer, Set<Integer>> entry : pages.entrySet()) {
                FileProofRecordJson file = file(state, entry.getKey());
                if (file == null) {
                    return Replies.error(1, "文件不存在");
                }
                for (Integer pageNo : entry.getValue()) {
                    FilePageJson page = file.getPage(pageNo);
                    if (page != null) {
                        page.setPageState(to.getValue());
                        changed++;
                    }
                }
            }
            return Replies.ok(String.valueOf(changed));
        }
    }

    /** The same state change on several proof files (journal client file actions). */
    ClientResponse<Integer> setFileStates(State state, Collection<Integer> ids, FileProofState to) {
        synchronized (state) {
            int changed = 0;
            for (Integer id : ids) {
                FileProofRecordJson file = file(state, id);
                if (file != null) {
                    file.setFileStatus(to.getValue());
                    changed++;
                }
            }
            return changed == 0 ? Replies.error(1, "文件不存在") : Replies.ok(changed);
        }
    }

    ClientResponse<String> updateRemark(State state, int fileProofId, String remark, String chromaticNumber,
                                        String proofDesign, String bookSize, String pageNumber, String proofDesignDesc) {
        synchronized (state) {
            FileProofRecordJson file = file(state, fileProofId);
            if (file == null) {
                return Replies.error(1, "文件不存在");
            }
            file.setRemarks(remark);
            file.setChromaticNumber(chromaticNumber);
            file.setDesignedProofVersion(proofDesign);
            file.setProductSize(bookSize);
            file.setActualPages(pageNumber);
            file.setDesignedProofVersionDesc(proofDesignDesc);
            return Replies.ok("");
        }
    }

    /** Renders the pages of the file with this bookfs id again; the task's progress is its steps done. */
    ClientResponse<String> reCreatePreview(State state, int bookFsId) {
        synchronized (state) {
            List<FileProofRecordJson> files = state.files.stream().filter(f -> f.getBookfsId() == bookFsId).collect(Collectors.toList());
            if (files.isEmpty()) {
                return Replies.error(1, "文件不存在");
            }
            String task = UUID.randomUUID().toString();
            reCreateTasks.put(task, 0);
            for (FileProofRecordJson file : files) {
                if (state.uploads.jobFile(file.getId()) != null || madePdfs.containsKey(file.getFileId())) {
                    file.setPages(new ArrayList<>());
                    renderUploadedPages(state, file);
                } else {
                    file.getPages().forEach(page -> pageImage(file, page, "preview").delete());
                    try {
                        renderSeedPages(file);
                    } catch (IOException e) {
                        return Replies.error(1, "生成预览图失败: " + e.getMessage());
                    }
                }
            }
            return Replies.ok(task);
        }
    }

    synchronized ClientResponse<ReCreatePreviewProgress> reCreateProgress(String task) {
        Integer step = reCreateTasks.get(task);
        if (step == null) {
            return Replies.error(1, "任务不存在");
        }
        step = Math.min(step + 1, 2);
        reCreateTasks.put(task, step);
        ReCreatePreviewProgress progress = new ReCreatePreviewProgress();
        progress.setProgress(step * 50);
        return Replies.ok(progress);
    }

    /** One run-log line per file of the version: its upload and page rendering. */
    PagedResult<FileProcessInfoJson> processInfo(State state, int versionId, int pageSize, int pageIndex) {
        synchronized (state) {
            List<FileProcessInfoJson> all = new ArrayList<>();
            for (FileProofRecordJson file : filesOf(state, versionId)) {
                FileProcessInfoJson info = new FileProcessInfoJson();
                info.setId(file.getId());
                info.setFileName(file.getBookfsName());
                info.setServiceName("PDFPreview");
                info.setUploadTime(file.getCreateTime());
                info.setReportTime(file.getCreateTime());
                info.setUploadUser(file.getCreatePeople());
                info.setCorrectFlag(file.getPages() != null && !file.getPages().isEmpty() ? 1 : 0);
                all.add(info);
            }
            return page(all, pageSize, pageIndex);
        }
    }

    /** One page of the list; pageIndex counts from 0, as the client's pager does. */
    static <T> PagedResult<T> page(List<T> all, int pageSize, int pageIndex) {
        PagedResult<T> result = new PagedResult<>();
        int from = Math.max(0, Math.min(all.size(), pageIndex * pageSize));
        int to = pageSize <= 0 ? all.size() : Math.min(all.size(), from + pageSize);
        result.setResult(new ArrayList<>(all.subList(from, to)));
        result.setTotal(all.size());
        return result;
    }

    List<PageRecombineRecordJson> recombineLog(State state, int versionId) {
        return jobs.recombineLog(versionId);
    }

    /** Font-to-path submit status of a version: 1 once submitted with the option, else 0. */
    ClientResponse<Integer> font2PathStatus(State state, int versionId) {
        synchronized (state) {
            return version(state, versionId) == null ? Replies.error(1, "校次不存在") : Replies.ok(font2PathSubmitted.contains(versionId) ? 1 : 0);
        }
    }

    ClientResponse<Boolean> hasFont2PathFile(State state, int versionId) {
        synchronized (state) {
            return Replies.ok(filesOf(state, versionId).stream().anyMatch(FileProofRecordJson::isFont2pathFlag));
        }
    }

    synchronized boolean hasFileAuthRecords(long bookFsId, int versionId) {
        return fileAuthRecords.stream().anyMatch(r -> r.bookFsId == bookFsId && r.versionId == versionId);
    }

    /** The reports of a proof file of the listed types: none is made here, so only the file is checked. */
    ClientResponse<List<ProofFileReportJson>> reports(State state, int fileProofId, String reportTypes) {
        synchronized (state) {
            return file(state, fileProofId) == null ? Replies.error(1, "文件不存在") : Replies.ok(new ArrayList<>());
        }
    }

    // ---- page images ----

    private File pageImage(FileProofRecordJson file, FilePageJson page, String dir) {
        String name = page.getPageUUID() == null ? String.valueOf(page.getPageNo()) : page.getPageNo() + "_" + page.getPageUUID();
        return new File(previewRoot, "pages/" + file.getBookfsId() + "/" + file.getFileId() + "/" + dir + "/" + name + ".jpg");
    }

    /** A seeded file has no upload: a PDF of its page sizes is made, and its pages rendered from it. */
    private void renderSeedPages(FileProofRecordJson file) throws IOException {
        if (previewRoot == null || file.getPages() == null || file.getPages().isEmpty()
                || pageImage(file, file.getPages().get(0), "preview").isFile()) {
            return;
        }
        try (PDDocument doc = seedDocument(file)) {
            renderPages(doc, file, false);
            doc.save(new File(previewRoot, "pages/" + file.getBookfsId() + "/" + file.getFileId() + "/source.pdf"));
        }
    }

    /** A PDF of the seeded file's page sizes, each page naming the file and its number. */
    static PDDocument seedDocument(FileProofRecordJson file) throws IOException {
        PDDocument doc = new PDDocument();
        for (FilePageJson page : file.getPages()) {
            PDPage pdPage = new PDPage(new PDRectangle((float) page.getPageWidthInPt(), (float) page.getPageHeightInPt()));
            doc.addPage(pdPage);
            try (PDPageContentStream content = new PDPageContentStream(doc, pdPage)) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 18);
                content.newLineAtOffset(40, (float) page.getPageHeightInPt() - 60);
                content.showText(file.getBookfsName() + "  page " + page.getPageNo());
                content.endText();
            }
        }
        return doc;
    }

    synchronized int newId() {
        return nextId++;
    }

    /** The PDF of a proof file: the one made here, its upload, or one made from its seeded pages. */
    File pdfOf(State state, FileProofRecordJson file) throws IOException {
        synchronized (this) {
            if (madePdfs.containsKey(file.getFileId())) {
                return madePdfs.get(file.getFileId());
            }
        }
        Uploads.JobFile jobFile = state.uploads.jobFile(file.getId());
        if (jobFile != null && jobFile.assembled != null) {
            return jobFile.assembled;
        }
        File pdf = new File(previewRoot.getParentFile(), "made-pdfs/" + file.getFileId() + ".pdf");
        pdf.getParentFile().mkdirs();
        try (PDDocument doc = seedDocument(file)) {
            doc.save(pdf);
        }
        synchronized (this) {
            madePdfs.put(file.getFileId(), pdf);
        }
        return pdf;
    }

    /** A new proof file of the version the model file is in, named name, by the signed-in user. */
    FileProofRecordJson newProofFile(State state, FileProofRecordJson model, String name) {
        FileProofRecordJson file = new FileProofRecordJson();
        int id = newId();
        file.setId(id);
        file.setFileId(id);
        file.setBookfsId(id);
        file.setBookfsName(name);
        file.setSuffixName("pdf");
        file.setCompId(model.getCompId());
        file.setVersionId(model.getVersionId());
        file.setFileStatus(model.getFileStatus());
        Session session = Session.current();
        file.setCreatePeople(session == null ? null : session.user().info.getDisplayName());
        file.setCreateTime(Calendar.getInstance());
        file.setPages(new ArrayList<>());
        state.files.add(file);
        return file;
    }

    /** Keeps the document as the file's PDF (under its file id) and renders its pages anew. */
    void savePdf(State state, FileProofRecordJson file, PDDocument doc) throws IOException {
        File pdf = new File(previewRoot.getParentFile(), "made-pdfs/" + file.getFileId() + ".pdf");
        pdf.getParentFile().mkdirs();
        doc.save(pdf);
        synchronized (this) {
            madePdfs.put(file.getFileId(), pdf);
        }
        file.setPages(new ArrayList<>());
        renderPages(doc, file, true);
    }

    /** The pages of a file uploaded for page recombine, rendered under its job file id. */
    List<FilePageJson> renderTempFile(int jobFileId, File pdf) throws IOException {
        FileProofRecordJson carrier = new FileProofRecordJson();
        carrier.setId(jobFileId);
        carrier.setFileId(jobFileId);
        carrier.setBookfsId(jobFileId);
        carrier.setPages(new ArrayList<>());
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            renderPages(doc, carrier, true);
        }
        return carrier.getPages();
    }

    /** Pages of an uploaded PDF proof file, from the file its upload job put together (or the PDF made here). */
    private void renderUploadedPages(State state, FileProofRecordJson file) {
        Uploads.JobFile jobFile = state.uploads.jobFile(file.getId());
        File pdf = madePdfs.getOrDefault(file.getFileId(), jobFile == null ? null : jobFile.assembled);
        if (previewRoot == null || pdf == null || !pdf.getName().toLowerCase().endsWith(".pdf")) {
            return;
        }
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            file.setPages(new ArrayList<>());
            renderPages(doc, file, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void renderPages(PDDocument doc, FileProofRecordJson file, boolean addPages) throws IOException {
        PDFRenderer renderer = new PDFRenderer(doc);
        for (int i = 0; i < doc.getNumberOfPages(); i++) {
            PDRectangle box = doc.getPage(i).getMediaBox();
            FilePageJson page;
            if (addPages) {
                page = new FilePageJson();
                page.setPageNo(i + 1);
                page.setFileId(file.getFileId());
                page.setBookFsId(file.getBookfsId());
                page.setFileProofRecordId(file.getId());
                page.setPageUUID(UUID.randomUUID().toString().substring(0, 8));
                page.setPageWidthInPt(box.getWidth());
                page.setPageHeightInPt(box.getHeight());
                page.setPageState(FilePageStateJson.UNPROOFREADING.getValue());
                page.setUrx(box.getWidth());
                page.setUry(box.getHeight());
                file.getPages().add(page);
            } else {
                page = file.getPages().get(i);
            }
            BufferedImage image = renderer.renderImageWithDPI(i, 120);
            page.setWidth(image.getWidth());
            page.setHeight(image.getHeight());
            for (String dir : new String[]{"preview", "thumbnail", "original"}) {
                File out = pageImage(file, page, dir);
                out.getParentFile().mkdirs();
                ImageIO.write(image, "jpg", out);
            }
        }
    }
}
