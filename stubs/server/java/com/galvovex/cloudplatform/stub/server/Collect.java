/*
 * Server stand-in: not the platform's server. The books' collect folders (the collect page): the
 * library folders of each book with their component folders (seeded), the folders users make, the
 * files uploaded into them (Uploads) or linked from the server's share folders (ShareLinks), the
 * upload-finished marks, downloads and withdrawals, the operation log, the typesetting-file check
 * results and the share-folder import records.
 */
package com.galvovex.cloudplatform.stub.server;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.galvovex.cloudplatform.client.common.util.JsonUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.publisher.collect.NodeType;
import com.galvovex.mrp.web.jsonEntity.FileCheckInfoJson;
import com.galvovex.mrp.web.jsonEntity.FileCheckResultJSON;
import com.galvovex.mrp.web.jsonEntity.ImportFileBookLogJson;
import com.galvovex.mrp.web.jsonEntity.ImportFileDetailsLogJson;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.UploadFileShareDirJson;
import com.galvovex.mrp.web.jsonEntity.UploadLogJson;
import com.galvovex.mrp.web.jsonEntity.UploadShareFileInfoJson;
import com.galvovex.mrp.web.jsonEntity.UploadShareFileJson;
import com.galvovex.mrp.web.jsonEntity.client.BookApiJson;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentApiJson;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.CheckFileNameResult;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.client.SameFileInfo;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class Collect {

    /** Operation log types (the collect page's 操作日志). */
    static final int LOG_UPLOAD = 0;
    static final int LOG_DELETE = 1;
    static final int LOG_RENAME = 2;
    static final int LOG_DOWNLOAD = 3;
    static final int LOG_FINISHED = 4;
    static final int LOG_WITHDRAW = 5;
    static final int LOG_FILE_CHECK = 11;

    /** Characters the server refuses in an uploaded file's name ("/" separates a relative path). */
    private static final String ILLEGAL_NAME_CHARS = "\\:*?\"<>|#%&";

    /** A share folder of the server: a top folder and the files below it (paths with "/"). */
    public static class ShareDir {
        public int id;
        public String name;
        public List<ShareFile> files = new ArrayList<>();
    }

    public static class ShareFile {
        public String path;
        public long size;
        public Calendar time;
    }

    private static class LogEntry {
        final long bookId;
        final int nodeType;
        final UploadLogJson log;

        LogEntry(long bookId, int nodeType, UploadLogJson log) {
            this.bookId = bookId;
            this.nodeType = nodeType;
            this.log = log;
        }
    }

    private static class CheckRecord {
        final long bookId;
        final String componentName;
        final File makeFile;
        final String finalMd5;
        final FileCheckResultJSON result;

        CheckRecord(long bookId, String componentName, File makeFile, String finalMd5, FileCheckResultJSON result) {
            this.bookId = bookId;
            this.componentName = componentName;
            this.makeFile = makeFile;
            this.finalMd5 = finalMd5;
            this.result = result;
        }
    }

    /** One share-folder link into a book folder, with the files it brought in. */
    private static class ImportRecord {
        final ImportFileBookLogJson log;
        final int componentId;
        final List<ImportFileDetailsLogJson> details = new ArrayList<>();
        boolean adopted;

        ImportRecord(ImportFileBookLogJson log, int componentId) {
            this.log = log;
            this.componentId = componentId;
        }
    }

    /** Seed: each book's library folders (parentId 0, with their node type) and component folders. */
    public List<BookFsApiJson> folders = new ArrayList<>();
    /** Seed: files that are not uploads, such as the final files the typesetting check compares with. */
    public List<BookFsApiJson> files = new ArrayList<>();
    /** Seed: the server's share folders. */
    public List<ShareDir> shareDirs = new ArrayList<>();

    @JsonIgnore
    private final List<LogEntry> logs = new ArrayList<>();
    @JsonIgnore
    private final List<CheckRecord> checks = new ArrayList<>();
    /** Upload-finished component names per "bookId:nodeType:distributeId". */
    @JsonIgnore
    private final Map<String, Set<String>> finished = new HashMap<>();
    /** What the other side downloaded: "nodeType:componentId", "11:distributeId:componentName", "fs:bookFsId". */
    @JsonIgnore
    private final Set<String> downloaded = new HashSet<>();
    @JsonIgnore
    private final Map<Integer, ImportRecord> imports = new LinkedHashMap<>();
    @JsonIgnore
    private final Map<String, String> md5Cache = new HashMap<>();
    @JsonIgnore
    private long nextId = 50000;
    @JsonIgnore
    private File workDir;

    // ---- the folder tree -------------------------------------------------------------------

    /** Every node of every book: folders, seeded files, uploads. Call holding this lock. */
    private List<BookFsApiJson> nodes(State state) {
        List<BookFsApiJson> all = new ArrayList<>(folders);
        all.addAll(files);
        synchronized (state.uploads) {
            all.addAll(state.uploads.materials);
        }
        return all;
    }

    private BookFsApiJson find(State state, long id) {
        return id <= 0 ? null : nodes(state).stream().filter(n -> n.getId() == id).findFirst().orElse(null);
    }

    private List<BookFsApiJson> children(State state, long parentId) {
        return nodes(state).stream().filter(n -> n.getParentId() == parentId).collect(Collectors.toList());
    }

    /** The library folder (parentId 0) above a node, or the node itself. */
    private BookFsApiJson library(State state, BookFsApiJson node) {
        while (node != null && node.getParentId() > 0) {
            node = find(state, node.getParentId());
        }
        return node;
    }

    /** The component folder (a child of a library folder) a node is in, or null above that level. */
    private BookFsApiJson componentFolder(State state, BookFsApiJson node) {
        BookFsApiJson parent = node == null || node.getParentId() <= 0 ? null : find(state, node.getParentId());
        while (parent != null && parent.getParentId() > 0) {
            node = parent;
            parent = find(state, node.getParentId());
        }
        return parent == null ? null : node;
    }

    private static boolean isFile(BookFsApiJson node) {
        return node.getFileId() > 0;
    }

    private static String userName() {
        Session session = Session.current();
        return session == null ? "" : session.user().info.getDisplayName();
    }

    private void log(long bookId, int nodeType, int type, String detail) {
        UploadLogJson log = new UploadLogJson();
        log.setType(type);
        log.setOperateDetail(detail);
        log.setCreateTime(Calendar.getInstance());
        log.setOperater(userName());
        logs.add(new LogEntry(bookId, nodeType, log));
    }

    /** The folder and its descendants as they are sent: node type, file counts and MD5s filled in. */
    private void collectSubtree(State state, BookFsApiJson node, int nodeType, List<BookFsApiJson> out) {
        BookFsApiJson copy = Util.getObjectMapper().convertValue(node, BookFsApiJson.class);
        copy.setNodeType(nodeType);
        out.add(copy);
        if (isFile(node)) {
            copy.setMD5(md5(node));
            return;
        }
        int before = out.size();
        for (BookFsApiJson child : children(state, node.getId())) {
            collectSubtree(state, child, nodeType, out);
        }
        copy.setFileCount((int) out.subList(before, out.size()).stream().filter(Collect::isFile).count());
    }

    synchronized ClientResponse<List<BookFsApiJson>> bookFsList(State state, long bookId, String nodeTypes, String componentName) {
        adoptLinks(state);
        Set<Integer> types = Arrays.stream(nodeTypes == null ? new String[0] : nodeTypes.split(","))
                .map(String::trim).filter(s -> !s.isEmpty()).map(Integer::valueOf).collect(Collectors.toSet());
        return Replies.ok(libraryTree(state, bookId, types::contains, componentName));
    }

    synchronized ClientResponse<List<BookFsApiJson>> printShopAttachments(State state, long bookId) {
        adoptLinks(state);
        return Replies.ok(libraryTree(state, bookId, t -> t == NodeType.PRINTSHOP_ATTACHMENT.getValue(), ""));
    }

    private List<BookFsApiJson> libraryTree(State state, long bookId, Predicate<Integer> nodeType, String componentName) {
        List<BookFsApiJson> out = new ArrayList<>();
        for (BookFsApiJson top : folders) {
            if (top.getBookId() != bookId || top.getParentId() > 0 || !nodeType.test(top.getNodeType())) {
                continue;
            }
            BookFsApiJson topCopy = Util.getObjectMapper().convertValue(top, BookFsApiJson.class);
            out.add(topCopy);
            int before = out.size();
            for (BookFsApiJson component : children(state, top.getId())) {
                if (Util.isNullOrEmpty(componentName) || componentName.equals(component.getName())) {
                    collectSubtree(state, component, top.getNodeType(), out);
                }
            }
            topCopy.setFileCount((int) out.subList(before, out.size()).stream().filter(Collect::isFile).count());
        }
        return out;
    }

    private String md5(BookFsApiJson file) {
        if (file.getMD5() != null || file.getPath() == null) {
            return file.getMD5();
        }
        return md5Cache.computeIfAbsent(file.getId() + ":" + file.getPath(), key -> {
            try (InputStream in = Files.newInputStream(new File(file.getPath()).toPath())) {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) {
                    digest.update(buf, 0, n);
                }
                return Util.toHexString(digest.digest()).toLowerCase();
            } catch (IOException | NoSuchAlgorithmException e) {
                return null;
            }
        });
    }

    /** The collect folders above a node, from its library folder down to its parent. */
    synchronized List<BookFsApiJson> foldersAbove(State state, BookFsApiJson node) {
        List<BookFsApiJson> above = new ArrayList<>();
        for (BookFsApiJson p = find(state, node.getParentId()); p != null; p = find(state, p.getParentId())) {
            above.add(0, p);
        }
        return above;
    }

    /** The file of a collect node, for the download handler; null when it has none. */
    synchronized File fileOf(State state, long bookFsId) {
        BookFsApiJson node = find(state, bookFsId);
        return node == null || !isFile(node) || node.getPath() == null ? null : new File(node.getPath());
    }

    // ---- folders ------------------------------------------------------------------------------

    synchronized ClientResponse<BookFsApiJson> createFolder(State state, String name, long bookId, long parentId) {
        BookFsApiJson parent = find(state, parentId);
        if (parent == null || isFile(parent) || parent.getBookId() != bookId || parent.getParentId() <= 0) {
            return Replies.error(1, "不能在此目录下新建文件夹");
        }
        if (name == null || name.trim().isEmpty()) {
            return Replies.error(1, "请输入文件夹名称");
        }
        String folderName = name.trim();
        if (children(state, parentId).stream().anyMatch(n -> !isFile(n) && n.getName().equals(folderName))) {
            return Replies.error(-2, "当前目录下已有相同名称的文件夹");
        }
        BookFsApiJson folder = newFolder(bookId, parentId, folderName);
        folder.setOperater(userName());
        return Replies.ok(folder);
    }

    private BookFsApiJson newFolder(long bookId, long parentId, String name) {
        BookFsApiJson folder = new BookFsApiJson();
        folder.setId(nextId++);
        folder.setBookId(bookId);
        folder.setParentId(parentId);
        folder.setName(name);
        folder.setCreateTime(Calendar.getInstance());
        folders.add(folder);
        return folder;
    }

    /**
     * A node below a component folder, which may be changed while its component is not marked
     * upload-finished; null when it may, else the refusal.
     */
    private ClientResponse<String> refuseChange(State state, BookFsApiJson node) {
        BookFsApiJson component = componentFolder(state, node);
        if (node == null || component == null || component == node) {
            return Replies.error(1, "不能修改系统目录或组件目录");
        }
        BookFsApiJson library = library(state, node);
        // Material marked finished is only a notice to the typesetters; the other libraries lock.
        boolean locked = library.getNodeType() != NodeType.MATERIALFILE.getValue() && finished.entrySet().stream().anyMatch(e -> e.getKey().startsWith(node.getBookId() + ":" + library.getNodeType() + ":")
                && e.getValue().contains(component.getName()));
        return locked ? Replies.error(1, "组件“" + component.getName() + "”已上传完成，不能修改") : null;
    }

    synchronized ClientResponse<String> rename(State state, long bookFsId, String newName) {
        BookFsApiJson node = find(state, bookFsId);
        ClientResponse<String> refused = refuseChange(state, node);
        if (refused != null) {
            return refused;
        }
        if (newName == null || newName.trim().isEmpty()) {
            return Replies.error(1, "名称不能为空");
        }
        String name = newName.trim();
        if (children(state, node.getParentId()).stream()
                .anyMatch(n -> n != node && isFile(n) == isFile(node) && n.getName().equals(name))) {
            return Replies.error(-2, "当前目录下已有相同名称的" + (isFile(node) ? "文件" : "文件夹"));
        }
        String oldName = node.getName();
        node.setName(name);
        log(node.getBookId(), library(state, node).getNodeType(), LOG_RENAME, path(state, node.getParentId()) + oldName + " 重命名为 " + name);
        return Replies.ok(null);
    }

    synchronized ClientResponse<String> delete(State state, long bookFsId) {
        BookFsApiJson node = find(state, bookFsId);
        ClientResponse<String> refused = refuseChange(state, node);
        if (refused != null) {
            return refused;
        }
        int nodeType = library(state, node).getNodeType();
        String detail = "删除" + (isFile(node) ? "文件 " : "文件夹 ") + path(state, node.getParentId()) + node.getName();
        removeSubtree(state, node);
        log(node.getBookId(), nodeType, LOG_DELETE, detail);
        return Replies.ok(null);
    }

    private void removeSubtree(State state, BookFsApiJson node) {
        for (BookFsApiJson child : children(state, node.getId())) {
            removeSubtree(state, child);
        }
        folders.remove(node);
        files.remove(node);
        synchronized (state.uploads) {
            state.uploads.materials.remove(node);
        }
    }

    /** "component/folder/" of a folder below a library folder. */
    private String path(State state, long folderId) {
        StringBuilder path = new StringBuilder();
        for (BookFsApiJson f = find(state, folderId); f != null && f.getParentId() > 0; f = find(state, f.getParentId())) {
            path.insert(0, f.getName() + "/");
        }
        return path.toString();
    }

    // ---- uploads --------------------------------------------------------------------------------

    /** The node at a relative path ("a/b.pdf") below a folder, or null. */
    private BookFsApiJson resolve(State state, long folderId, String relativePath) {
        BookFsApiJson node = null;
        long parent = folderId;
        for (String part : relativePath.split("/")) {
            long p = parent;
            node = children(state, p).stream().filter(n -> n.getName().equals(part)).findFirst().orElse(null);
            if (node == null) {
                return null;
            }
            parent = node.getId();
        }
        return node;
    }

    /** The final file (终稿) of this name in the component of the same name, or null. */
    private BookFsApiJson finalFile(State state, long bookId, String componentName, String name) {
        for (BookFsApiJson top : folders) {
            if (top.getBookId() == bookId && top.getParentId() <= 0 && top.getNodeType() == NodeType.FINAL_PRODUCT_FILE.getValue()) {
                for (BookFsApiJson component : children(state, top.getId())) {
                    if (component.getName().equals(componentName)) {
                        BookFsApiJson file = resolve(state, component.getId(), name);
                        if (file != null && isFile(file)) {
                            return file;
                        }
                    }
                }
            }
        }
        return null;
    }

    synchronized ClientResponse<CheckFileNameResult> sameFileNames(State state, long bookFsId, List<String> fileNames) {
        BookFsApiJson folder = find(state, bookFsId);
        if (folder == null || isFile(folder)) {
            return Replies.error(1, "目录不存在");
        }
        BookFsApiJson component = componentFolder(state, folder);
        int nodeType = library(state, folder).getNodeType();
        List<String> existPaths = new ArrayList<>();
        Map<String, String> sameFileInfos = new LinkedHashMap<>();
        for (String path : fileNames == null ? List.<String>of() : fileNames) {
            BookFsApiJson existing = resolve(state, bookFsId, path);
            if (existing == null || !isFile(existing)) {
                continue;
            }
            existPaths.add(path);
            String name = existing.getName();
            BookFsApiJson finalFile = component == null ? null : finalFile(state, folder.getBookId(), component.getName(), name);
            SameFileInfo info = new SameFileInfo();
            // Type 1: a final file of this name exists, whose MD5 the new typesetting file must match.
            info.setFileType(finalFile == null ? 0 : 1);
            info.setMd5(finalFile == null ? md5(existing) : md5(finalFile));
            try {
                sameFileInfos.put(name, JsonUtil.encodeObject(info));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        CheckFileNameResult result = new CheckFileNameResult();
        result.setExistPaths(existPaths);
        result.setSameFileInfos(sameFileInfos);
        // A print shop may overwrite files of other orders only when the platform allows it.
        result.setPrinterDeleteOtherFile(nodeType != NodeType.PRINTSHOP_ATTACHMENT.getValue()
                || "1".equals(state.appConfigs.get("PRINTER_DELETE_OTHER_ORDER")));
        return Replies.ok(result);
    }

    static ClientResponse<Boolean> fileNameValid(List<String> fileNames) {
        for (String path : fileNames == null ? List.<String>of() : fileNames) {
            for (char c : path.toCharArray()) {
                if (c < 32 || ILLEGAL_NAME_CHARS.indexOf(c) >= 0) {
                    return Replies.ok(false);
                }
            }
        }
        return Replies.ok(true);
    }

    /**
     * Ends a material upload job: puts its files together and records them (Uploads), then places
     * each in the folder its relative path names below the target folder (making missing folders),
     * where it replaces a file of the same name; logs it, and keeps the typesetting check result
     * the client sent for a file replacing one with a final file.
     */
    ClientResponse<String> finishUpload(State state, long parentBookFsId, int jobId, Map<String, String> targetNameMap) throws IOException {
        Uploads.Job job = state.uploads.job(jobId);
        if (job == null || job.cancelled) {
            return Replies.error(1, "未查询到上传任务");
        }
        synchronized (this) {
            BookFsApiJson target = find(state, parentBookFsId);
            if (target == null || isFile(target) || target.getBookId() != job.bookId) {
                return Replies.error(-2, "上传目录不存在");
            }
        }
        String broken = state.uploads.assemble(job);
        if (broken != null) {
            return Replies.error(1, "文件不完整：" + broken);
        }
        state.uploads.recordMaterials(job, parentBookFsId, targetNameMap);
        synchronized (this) {
            BookFsApiJson target = find(state, parentBookFsId);
            BookFsApiJson component = componentFolder(state, target);
            int nodeType = library(state, target).getNodeType();
            for (Uploads.JobFile jobFile : job.files) {
                BookFsApiJson node = find(state, jobFile.id);
                String relativePath = jobFile.info.getFileRelativePath();
                long parentId = parentBookFsId;
                String[] parts = relativePath == null ? new String[0] : relativePath.split("/");
                for (int i = 0; i < parts.length - 1; i++) {
                    String part = parts[i];
                    long p = parentId;
                    BookFsApiJson folder = children(state, p).stream().filter(n -> !isFile(n) && n.getName().equals(part))
                            .findFirst().orElseGet(() -> newFolder(job.bookId, p, part));
                    parentId = folder.getId();
                }
                long placedIn = parentId;
                node.setParentId(placedIn);
                node.setOperater(Session.current() == null ? job.userName : userName());
                synchronized (state.uploads) {
                    state.uploads.materials.removeIf(m -> m != node && m.getParentId() == placedIn && m.getName().equals(node.getName()));
                }
                log(job.bookId, nodeType, LOG_UPLOAD, "上传文件 " + path(state, placedIn) + node.getName());
                String infoJson = targetNameMap == null ? null : targetNameMap.get(node.getName());
                if (infoJson != null && component != null) {
                    keepCheckResult(state, job.bookId, component.getName(), nodeType, node, jobFile.assembled, infoJson);
                }
            }
        }
        return Replies.ok(null);
    }

    private void keepCheckResult(State state, long bookId, String componentName, int nodeType, BookFsApiJson makeFile,
                                 File bytes, String infoJson) throws IOException {
        SameFileInfo info = JsonUtil.decodeJson(infoJson, SameFileInfo.class);
        BookFsApiJson finalFile = finalFile(state, bookId, componentName, makeFile.getName());
        if (info.getFileType() != 1 || finalFile == null) {
            return;
        }
        checks.removeIf(c -> c.result.getFinalFileId() == finalFile.getId());
        FileCheckResultJSON result = new FileCheckResultJSON();
        result.setFinalFileName(finalFile.getName());
        result.setMakeFileName(makeFile.getName());
        result.setCheckUserName(userName());
        result.setCheckTime(Calendar.getInstance());
        result.setCheckResult(info.getCheckResult());
        result.setMakeFileId(makeFile.getId());
        result.setFinalFileId(finalFile.getId());
        checks.add(new CheckRecord(bookId, componentName, bytes, md5(finalFile), result));
        log(bookId, nodeType, LOG_FILE_CHECK, "制作文件 " + makeFile.getName() + " 校验" + (info.getCheckResult() == 1 ? "一致" : "不一致"));
    }

    // ---- upload finished, downloads, withdrawals -------------------------------------------------

    private static String finishedKey(long bookId, int nodeType, int distributeId) {
        return bookId + ":" + nodeType + ":" + distributeId;
    }

    synchronized ClientResponse<List<String>> finishedNames(long bookId, NodeType nodeType, int distributeId) {
        return Replies.ok(new ArrayList<>(finished.getOrDefault(finishedKey(bookId, nodeType.getValue(), distributeId), Set.of())));
    }

    /** Marks a component's files of one library finished; it needs at least one file. */
    synchronized ClientResponse<String> markFinished(State state, long bookId, String componentName, int nodeType, int distributeId) {
        BookFsApiJson component = folders.stream()
                .filter(f -> f.getBookId() == bookId && f.getParentId() <= 0 && f.getNodeType() == nodeType)
                .flatMap(top -> children(state, top.getId()).stream())
                .filter(c -> c.getName().equals(componentName)).findFirst().orElse(null);
        if (component == null) {
            return Replies.error(1, "组件目录不存在");
        }
        List<BookFsApiJson> subtree = new ArrayList<>();
        collectSubtree(state, component, nodeType, subtree);
        if (subtree.stream().noneMatch(Collect::isFile)) {
            return Replies.error(1, "组件“" + componentName + "”下还没有上传文件");
        }
        finished.computeIfAbsent(finishedKey(bookId, nodeType, distributeId), k -> new HashSet<>()).add(componentName);
        log(bookId, nodeType, LOG_FINISHED, "组件 " + componentName + " " + NodeType.valueOf(nodeType) + "上传完成");
        return Replies.ok("已通知服务器上传完成");
    }

    synchronized void downloaded(State state, int componentId, NodeType nodeType, int distributeId, long bookFsId) {
        BookComponentApiJson component = state.findComponent(componentId);
        String componentName = component == null ? "其他" : component.getComName();
        if (nodeType == NodeType.PRINTSHOP_ATTACHMENT) {
            downloaded.add("11:" + distributeId + ":" + componentName);
            downloaded.add("fs:" + bookFsId);
        } else {
            downloaded.add(nodeType.getValue() + ":" + componentId);
        }
        if (component != null) {
            log(component.getBookId(), nodeType.getValue(), LOG_DOWNLOAD, "下载组件 " + componentName + " 的" + nodeType);
        }
    }

    synchronized boolean isDownloaded(String key) {
        return downloaded.contains(key);
    }

    /** Takes back a finished mark the other side has not downloaded yet. */
    synchronized boolean withdraw(long bookId, String componentName, NodeType nodeType, int distributeId, String downloadKey) {
        Set<String> names = finished.get(finishedKey(bookId, nodeType.getValue(), distributeId));
        if (names == null || !names.contains(componentName) || downloaded.contains(downloadKey)) {
            return false;
        }
        names.remove(componentName);
        log(bookId, nodeType.getValue(), LOG_WITHDRAW, "撤回组件 " + componentName + " 的" + nodeType);
        return true;
    }

    /** Takes back the typesetting attachments' finished mark of a component not yet downloaded. */
    boolean withdrawTypesetAttach(State state, int componentId) {
        BookComponentApiJson component = state.findComponent(componentId);
        return component != null && withdraw(component.getBookId(), component.getComName(), NodeType.TYPESET_ATTACHMENT, 0,
                NodeType.TYPESET_ATTACHMENT.getValue() + ":" + componentId);
    }

    static int componentId(State state, String comName, long bookId) {
        synchronized (state) {
            return state.components.stream().filter(c -> c.getBookId() == bookId && c.getComName().equals(comName))
                    .map(BookComponentApiJson::getId).findFirst().orElse(-1);
        }
    }

    static ClientResponse<BookApiJson> mediaInfo(State state, long id) {
        synchronized (state) {
            return state.books.stream().filter(b -> b.getId() == id).findFirst()
                    .map(Replies::ok).orElseGet(() -> Replies.error(1, "书刊不存在"));
        }
    }

    // ---- operation log and check results ---------------------------------------------------------

    private static <T> PagedResult<T> page(List<T> all, int pageSize, int pageIndex) {
        PagedResult<T> page = new PagedResult<>();
        int from = Math.min(all.size(), Math.max(0, pageIndex) * Math.max(1, pageSize));
        page.setResult(new ArrayList<>(all.subList(from, Math.min(all.size(), from + Math.max(1, pageSize)))));
        page.setTotal(all.size());
        return page;
    }

    /** Whether a time falls within the days given as "yyyy-MM-dd" (either may be empty). */
    private static boolean inDays(Calendar time, String startDay, String endDay) {
        LocalDate day = time.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return (Util.isNullOrEmpty(startDay) || !day.isBefore(LocalDate.parse(startDay)))
                && (Util.isNullOrEmpty(endDay) || !day.isAfter(LocalDate.parse(endDay)));
    }

    synchronized ClientResponse<PagedResult<UploadLogJson>> operationLog(long bookId, String operater, int operateType, String startTime,
                                                                        String endTime, int pageSize, int pageIndex, String nodeTypes) {
        Set<String> types = Util.isNullOrEmpty(nodeTypes) ? Set.of() : Set.of(nodeTypes.split(","));
        List<UploadLogJson> rows = new ArrayList<>();
        for (int i = logs.size() - 1; i >= 0; i--) {
            LogEntry e = logs.get(i);
            if (e.bookId == bookId && (types.isEmpty() || types.contains(String.valueOf(e.nodeType)))
                    && (operateType < 0 || e.log.getType() == operateType)
                    && (Util.isNullOrEmpty(operater) || e.log.getOperater().contains(operater.trim()))
                    && inDays(e.log.getCreateTime(), startTime, endTime)) {
                rows.add(e.log);
            }
        }
        return Replies.ok(page(rows, pageSize, pageIndex));
    }

    synchronized ClientResponse<PagedResult<FileCheckResultJSON>> checkResults(long bookId, String compName, int pageSize, int pageIndex) {
        List<FileCheckResultJSON> rows = checks.stream()
                .filter(c -> c.bookId == bookId && (Util.isNullOrEmpty(compName) || compName.equals(c.componentName)))
                .map(c -> c.result).collect(Collectors.toList());
        return Replies.ok(page(rows, pageSize, pageIndex));
    }

    /** The kept make file (by its name) and the final file's MD5 it is checked against. */
    synchronized ClientResponse<FileCheckInfoJson> checkInfo(long makeFileId, long finalFileId) {
        CheckRecord record = checks.stream().filter(c -> c.result.getMakeFileId() == makeFileId && c.result.getFinalFileId() == finalFileId)
                .findFirst().orElse(null);
        if (record == null) {
            return Replies.error(1, "校验记录不存在");
        }
        SameFileInfo info = new SameFileInfo();
        info.setFileType(1);
        info.setMd5(record.finalMd5);
        FileCheckInfoJson checkInfo = new FileCheckInfoJson();
        checkInfo.setFileMap(new HashMap<>(Map.of(record.result.getMakeFileName(), record.makeFile)));
        try {
            checkInfo.setFinalFileCheckInfo(new HashMap<>(Map.of(record.result.getMakeFileName(), JsonUtil.encodeObject(info))));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Replies.ok(checkInfo);
    }

    synchronized ClientResponse<Integer> updateCheckResult(long finalFileId, int result) {
        List<CheckRecord> records = checks.stream().filter(c -> c.result.getFinalFileId() == finalFileId).collect(Collectors.toList());
        if (records.isEmpty()) {
            return Replies.error(1, "校验记录不存在");
        }
        for (CheckRecord record : records) {
            record.result.setCheckResult(result);
            record.result.setCheckTime(Calendar.getInstance());
            record.result.setCheckUserName(userName());
            log(record.bookId, NodeType.TYPESETTINGFILE.getValue(), LOG_FILE_CHECK,
                    "制作文件 " + record.result.getMakeFileName() + " 重新校验" + (result == 1 ? "一致" : "不一致"));
        }
        return Replies.ok(records.size());
    }

    // ---- share folders ----------------------------------------------------------------------------

    /** The items directly below a folder ("" is the top) of a share folder, or all below with allChildren. */
    private List<UploadFileShareDirJson> shareItems(ShareDir dir, String parentPath, boolean allChildren) {
        String prefix = parentPath.isEmpty() ? "" : parentPath + "/";
        Map<String, UploadFileShareDirJson> items = new LinkedHashMap<>();
        for (ShareFile file : dir.files) {
            if (!file.path.startsWith(prefix)) {
                continue;
            }
            String rest = file.path.substring(prefix.length());
            int slash = rest.indexOf('/');
            String name = slash < 0 ? rest : rest.substring(0, slash);
            UploadFileShareDirJson item = items.computeIfAbsent(name, n -> {
                UploadFileShareDirJson json = new UploadFileShareDirJson();
                json.setName(n);
                json.setPath(prefix + n);
                json.setTopId(dir.id);
                json.setFile(slash < 0);
                json.setFileSize(0L);
                json.setUpdateTime(file.time);
                return json;
            });
            // a folder's size is that of the files below it
            item.setFileSize(item.getFileSize() + file.size);
            if (slash >= 0 && allChildren && item.getChildren() == null) {
                item.setChildren(shareItems(dir, item.getPath(), true));
            }
        }
        List<UploadFileShareDirJson> list = new ArrayList<>(items.values());
        list.sort(Comparator.comparing(UploadFileShareDirJson::isFile).thenComparing(UploadFileShareDirJson::getName));
        return list;
    }

    synchronized ClientResponse<List<UploadFileShareDirJson>> shareFiles(int topDirId, String parentPath, boolean allChildren) {
        if (topDirId < 0) {
            List<UploadFileShareDirJson> tops = new ArrayList<>();
            for (ShareDir dir : shareDirs) {
                UploadFileShareDirJson top = new UploadFileShareDirJson();
                top.setName(dir.name);
                top.setPath("");
                top.setTopId(dir.id);
                top.setFileSize(dir.files.stream().mapToLong(f -> f.size).sum());
                tops.add(top);
            }
            return Replies.ok(tops);
        }
        ShareDir dir = shareDirs.stream().filter(d -> d.id == topDirId).findFirst().orElse(null);
        return dir == null ? Replies.error(1, "共享目录不存在") : Replies.ok(shareItems(dir, parentPath == null ? "" : parentPath, allChildren));
    }

    /** Starts linking share-folder files into a book folder and opens its import record. */
    synchronized ClientResponse<List<Integer>> linkShareFiles(State state, long bookId, int componentId, long bookFsId, int distributeId,
                                                              List<UploadShareFileInfoJson> fileInfos) {
        if (fileInfos == null || fileInfos.isEmpty()) {
            return Replies.error(1, "没有要关联的文件");
        }
        BookComponentApiJson component = state.findComponent(componentId);
        BookFsApiJson folder = find(state, bookFsId);
        BookFsApiJson componentFolder = componentFolder(state, folder);
        // The collect page passes no component id: the target folder's component folder names it.
        if (componentId <= 0 && componentFolder != null) {
            component = state.findComponent(componentId(state, componentFolder.getName(), bookId));
        }
        if (folder == null || isFile(folder) || folder.getBookId() != bookId || componentFolder == null) {
            return Replies.error(2, "关联目录不存在");
        }
        // A component id that is given must be one of the book's.
        if (componentId > 0 && (component == null || component.getBookId() != bookId)) {
            return Replies.error(3, "分册不属于该图书");
        }
        ShareLinks.Link link = state.shareLinks.start(bookId, component == null ? componentId : component.getId(), bookFsId, distributeId, fileInfos);
        ImportFileBookLogJson log = new ImportFileBookLogJson();
        log.setId(link.id);
        log.setBookId(bookId);
        log.setBookName(mediaInfo(state, bookId).getData() == null ? "" : mediaInfo(state, bookId).getData().getName());
        log.setCreateTime(Calendar.getInstance());
        log.setOpUserName(userName());
        log.setUploadFolderName(fileInfos.stream().map(UploadShareFileInfoJson::getFileName).collect(Collectors.joining(",")));
        log.setUploadStatus(0);
        log.setMessage("正在关联");
        imports.put(link.id, new ImportRecord(log, link.componentId));
        return Replies.ok(List.of(link.id, fileInfos.size()));
    }

    /**
     * The printer's batch import: each chosen share folder named after a book is linked into the 其他
     * folder of that book's material library; the stand-in keeps no final drafts apart, so none is
     * left for the client to upload. Refused when no chosen folder names a book.
     */
    synchronized ClientResponse<Map<Integer, List<UploadShareFileJson>>> linkBatch(State state, List<UploadShareFileInfoJson> fileInfos) {
        List<Integer> links = new ArrayList<>();
        for (UploadShareFileInfoJson info : fileInfos == null ? List.<UploadShareFileInfoJson>of() : fileInfos) {
            BookFsApiJson target = folders.stream().filter(f -> "其他".equals(f.getName()) && f.getParentId() > 0
                    && library(state, f).getNodeType() == NodeType.MATERIALFILE.getValue()
                    && mediaInfo(state, f.getBookId()).getData().getName().equals(info.getFileName())).findFirst().orElse(null);
            if (target != null) {
                links.add(linkShareFiles(state, target.getBookId(), 0, target.getId(), 0, List.of(info)).getData().get(0));
            }
        }
        if (links.isEmpty()) {
            return Replies.error(1, "没有与所选文件夹同名的图书");
        }
        return Replies.ok(Map.of(state.shareLinks.startBatch(links, links.size() == fileInfos.size()), List.of()));
    }

    /** Brings the files of links the server finished copying into their book folders. */
    synchronized void adoptLinks(State state) {
        for (ImportRecord record : imports.values()) {
            ShareLinks.Link link = state.shareLinks.link(record.log.getId());
            List<UploadShareFileInfoJson> linked;
            synchronized (state.shareLinks) {
                linked = link == null || record.adopted ? List.of() : new ArrayList<>(link.linked);
            }
            if (linked.isEmpty()) {
                continue;
            }
            record.adopted = true;
            BookFsApiJson folder = find(state, link.bookFsId);
            if (folder == null) {
                record.log.setMessage("关联目录已删除");
                continue;
            }
            String componentName = componentFolder(state, folder).getName();
            String nodeTypeName = NodeType.valueOf(library(state, folder).getNodeType()).toString();
            for (UploadShareFileInfoJson item : linked) {
                ShareDir dir = shareDirs.stream().filter(d -> d.id == item.getShareDirId()).findFirst().orElse(null);
                if (dir == null) {
                    continue;
                }
                // A share folder's top (an empty path) is linked whole, as a folder of its name.
                boolean whole = Util.isNullOrEmpty(item.getFilePath());
                String prefix = item.getFilePath() + "/";
                for (ShareFile file : dir.files) {
                    if (!whole && !file.path.equals(item.getFilePath()) && !file.path.startsWith(prefix)) {
                        continue;
                    }
                    // A linked folder keeps its own name and inner folders below the target folder.
                    String base = !whole && item.getFilePath().contains("/") ? item.getFilePath().substring(0, item.getFilePath().lastIndexOf('/') + 1) : "";
                    String[] parts = ((whole ? dir.name + "/" : "") + file.path.substring(base.length())).split("/");
                    long parentId = folder.getId();
                    for (int i = 0; i < parts.length - 1; i++) {
                        String part = parts[i];
                        long p = parentId;
                        parentId = children(state, p).stream().filter(n -> !isFile(n) && n.getName().equals(part)).findFirst()
                                .orElseGet(() -> newFolder(folder.getBookId(), p, part)).getId();
                    }
                    long placedIn = parentId;
                    String name = parts[parts.length - 1];
                    files.removeIf(f -> f.getParentId() == placedIn && f.getName().equals(name));
                    synchronized (state.uploads) {
                        state.uploads.materials.removeIf(m -> m.getParentId() == placedIn && m.getName().equals(name));
                    }
                    BookFsApiJson node = new BookFsApiJson();
                    node.setId(nextId);
                    node.setFileId((int) nextId++);
                    node.setBookId(folder.getBookId());
                    node.setParentId(placedIn);
                    node.setName(name);
                    node.setFileSize(file.size);
                    node.setPath(materialize(dir, file).getAbsolutePath());
                    node.setOperater(record.log.getOpUserName());
                    node.setCreateTime(Calendar.getInstance());
                    // with the uploads: the one record of a book's files that every page lists and downloads from
                    synchronized (state.uploads) {
                        state.uploads.materials.add(node);
                    }
                    ImportFileDetailsLogJson detail = new ImportFileDetailsLogJson();
                    detail.setUploadStatus(1);
                    detail.setCreateTime(node.getCreateTime());
                    detail.setNodeTypeName(nodeTypeName);
                    detail.setUploadFileName(name);
                    detail.setComponentName(componentName);
                    detail.setMessage("导入成功");
                    detail.setFilePath(dir.name + "/" + file.path);
                    detail.setFolderName(find(state, placedIn).getName());
                    record.details.add(detail);
                }
            }
            record.log.setUploadStatus(1);
            record.log.setMessage("共导入" + record.details.size() + "个文件");
        }
    }

    /**
     * The bytes of a share-folder file: as many as its size says, naming it; a PDF's are a PDF of
     * one page naming it, as a seeded proof file's, padded out with blanks.
     */
    private File materialize(ShareDir dir, ShareFile file) {
        try {
            if (workDir == null) {
                workDir = Files.createTempDirectory("stub-share").toFile();
                workDir.deleteOnExit();
            }
            File out = new File(workDir, nextId + "_" + file.path.replace('/', '_'));
            byte[] line = (dir.name + "/" + file.path + "\n").getBytes(StandardCharsets.UTF_8);
            byte[] pdf = file.path.toLowerCase().endsWith(".pdf") ? pdfNaming(file.path) : new byte[0];
            byte[] bytes = Arrays.copyOf(pdf, (int) Math.max(file.size, pdf.length));
            for (int i = pdf.length; i < bytes.length; i++) {
                bytes[i] = pdf.length > 0 ? (byte) ' ' : line[i % line.length];
            }
            Files.write(out.toPath(), bytes);
            out.deleteOnExit();
            return out;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A PDF of one A5 page naming the file (past ASCII as "?"), drawn as a seeded proof file's pages are. */
    private static byte[] pdfNaming(String name) throws IOException {
        FileProofRecordJson named = new FileProofRecordJson();
        named.setBookfsName(name.replaceAll("[^ -~]", "?"));
        FilePageJson page = new FilePageJson();
        page.setPageNo(1);
        page.setPageWidthInPt(PDRectangle.A5.getWidth());
        page.setPageHeightInPt(PDRectangle.A5.getHeight());
        named.setPages(List.of(page));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDDocument doc = Revisions.seedDocument(named)) {
            doc.save(out);
        }
        return out.toByteArray();
    }

    /** The path below a share folder's top ("a/b") of a folder the client names backslash-led ("\a\b"). */
    static String sharePath(String folderPath) {
        return folderPath == null ? "" : folderPath.replaceAll("^\\\\+", "").replace('\\', '/');
    }

    /**
     * A file of a share folder as the server copies it in, named by its folder's path below the
     * top (backslash-led, as the client sends it) and its name; null when it is not there.
     */
    synchronized File shareFile(int shareDirId, String folderPath, String name) {
        String parent = sharePath(folderPath);
        String path = parent.isEmpty() ? name : parent + "/" + name;
        ShareDir dir = shareDirs.stream().filter(d -> d.id == shareDirId).findFirst().orElse(null);
        ShareFile file = dir == null ? null : dir.files.stream().filter(f -> f.path.equals(path)).findFirst().orElse(null);
        return file == null ? null : materialize(dir, file);
    }

    synchronized ClientResponse<PagedResult<ImportFileBookLogJson>> importLogs(State state, long bookId, String operater, int status,
                                                                               String startTime, String endTime, int pageSize, int pageIndex) {
        adoptLinks(state);
        List<ImportFileBookLogJson> rows = new ArrayList<>();
        for (ImportRecord record : imports.values()) {
            ImportFileBookLogJson log = record.log;
            if ((bookId <= 0 || log.getBookId() == bookId) && (status < 0 || log.getUploadStatus() == status)
                    && (Util.isNullOrEmpty(operater) || log.getOpUserName().contains(operater.trim()))
                    && inDays(log.getCreateTime(), startTime, endTime)) {
                rows.add(0, log);
            }
        }
        return Replies.ok(page(rows, pageSize, pageIndex));
    }

    synchronized ClientResponse<PagedResult<ImportFileDetailsLogJson>> importDetails(State state, int logId, int status, String startTime,
                                                                                     String endTime, int pageSize, int pageIndex) {
        adoptLinks(state);
        ImportRecord record = imports.get(logId);
        if (record == null) {
            return Replies.error(1, "导入记录不存在");
        }
        List<ImportFileDetailsLogJson> rows = record.details.stream()
                .filter(d -> (status < 0 || d.getUploadStatus() == status) && inDays(d.getCreateTime(), startTime, endTime))
                .collect(Collectors.toList());
        return Replies.ok(page(rows, pageSize, pageIndex));
    }
}
