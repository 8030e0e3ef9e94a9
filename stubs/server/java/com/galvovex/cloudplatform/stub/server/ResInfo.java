/*
 * Server stand-in: not the platform's server. A book's resources as the send-back, share and
 * in-storage pages see them: its resource tree (a library per kind of file, a folder per
 * component in each, the files), built from the state; seeded with each book's catalogue data,
 * what each component's typesetter and print shop have handed in, and the attachment files; and
 * changed by the send-backs and shares the calls make.
 */
package com.galvovex.cloudplatform.stub.server;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.publisher.collect.NodeType;
import com.galvovex.mrp.web.jsonEntity.BookComponentJson;
import com.galvovex.mrp.web.jsonEntity.BookDetail;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.client.BookApiJson;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentApiJson;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.TypesettingSheetApiJson;
import com.galvovex.mrp.web.jsonEntity.fileShare.FileShareRecordJson;
import com.galvovex.mrp.web.jsonEntity.printBill.DistributedPrintingViewJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ResInfo {

    /** Seed: what has been handed in for each component. */
    public List<Handed> components = new ArrayList<>();
    /** Seed: the files in the components' typesetting and print-shop attachment folders. */
    public List<Attachment> attachments = new ArrayList<>();

    @JsonIgnore
    private final List<Share> shares = new ArrayList<>();
    /** The files the stand-in serves for the books' proof files (FileDownloads), by bookFsId. */
    @JsonIgnore
    final Map<Long, File> servedFiles = new ConcurrentHashMap<>();

    /** What the typesetter and the print shop have handed in for one component, and what was sent back. */
    public static class Handed {
        public int componentId;
        public boolean typesettingFiles;
        public boolean typesetAttachments;
        public boolean printShopAttachments;
        public SendBack filesSentBack;
        public SendBack typesetAttachmentsSentBack;
        public SendBack printShopAttachmentsSentBack;
        /** The print orders whose print-shop attachments were sent back. */
        public List<Integer> sentBackOrders = new ArrayList<>();
    }

    public static class SendBack {
        public Calendar time;
        public String name;
        public String classify;
        public String reason;
    }

    /** A file in a component's attachment folder (nodeType 10 typesetting, 11 print shop). */
    public static class Attachment {
        public long id;
        public int fileId;
        public int componentId;
        public int nodeType;
        public String name;
        public Calendar createTime;
        public String operater;
    }

    /** One file shared with one user; cancelled once cancelTime is set. */
    private static class Share {
        long bookId;
        BookFsApiJson file;
        State.User from;
        State.User to;
        Calendar time;
        Calendar cancelTime;
    }

    private static final int[] LIBRARIES = {NodeType.MATERIALFILE.getValue(), NodeType.TYPESETTINGFILE.getValue(),
            NodeType.TYPESET_ATTACHMENT.getValue(), NodeType.PRINTSHOP_ATTACHMENT.getValue()};

    /** The id of a book's library of one kind (book ids below 1000). */
    static long libraryId(long bookId, int nodeType) {
        return 900000 + bookId * 100 + nodeType;
    }

    /** The id of a component's folder in the library of one kind (component ids below 1000). */
    static long folderId(int componentId, int nodeType) {
        return 800000 + componentId * 100L + nodeType;
    }

    /**
     * The resource tree of a book, or with componentId > 0 of that component's folders and files
     * below the book's libraries; null if there is no such book.
     */
    List<BookFsApiJson> tree(State state, long bookId, int componentId) {
        List<BookComponentApiJson> comps;
        List<BookFsApiJson> proofFiles = new ArrayList<>();
        synchronized (state) {
            if (state.books.stream().noneMatch(b -> b.getId() == bookId)) {
                return null;
            }
            comps = state.components.stream().filter(c -> c.getBookId() == bookId && (componentId <= 0 || c.getId() == componentId))
                    .collect(Collectors.toList());
            for (BookComponentApiJson comp : comps) {
                for (BookFsApiJson file : state.componentFiles(comp)) {
                    describe(file, servedFile(state, file.getId()));
                    file.setNodeType(NodeType.TYPESETTINGFILE.getValue());
                    file.setParentId(folderId(comp.getId(), NodeType.TYPESETTINGFILE.getValue()));
                    proofFiles.add(file);
                }
            }
        }
        Map<Long, BookFsApiJson> folders = new LinkedHashMap<>();
        for (int nodeType : LIBRARIES) {
            String name = NodeType.valueOf(nodeType).toString();
            folders.put(libraryId(bookId, nodeType), folder(libraryId(bookId, nodeType), -1, bookId, nodeType, name, name));
            for (BookComponentApiJson comp : comps) {
                folders.put(folderId(comp.getId(), nodeType), folder(folderId(comp.getId(), nodeType), libraryId(bookId, nodeType),
                        bookId, nodeType, comp.getComName(), name + "/" + comp.getComName()));
            }
        }
        List<BookFsApiJson> files = new ArrayList<>(proofFiles);
        state.collect.adoptLinks(state);
        List<BookFsApiJson> uploads;
        synchronized (state.uploads) {
            uploads = state.uploads.materials.stream().filter(m -> m.getBookId() == bookId)
                    .map(m -> Util.getObjectMapper().convertValue(m, BookFsApiJson.class)).collect(Collectors.toList());
        }
        for (BookFsApiJson file : uploads) {
            // in the library of the collect folder it was uploaded or linked into, its component's folder and the folders below
            List<BookFsApiJson> above = state.collect.foldersAbove(state, file);
            int nodeType = above.isEmpty() ? NodeType.MATERIALFILE.getValue() : above.get(0).getNodeType();
            BookComponentApiJson comp = above.size() < 2 ? null
                    : comps.stream().filter(c -> c.getComName().equals(above.get(1).getName())).findFirst().orElse(null);
            if (componentId > 0 && comp == null) {
                continue;
            }
            String name = NodeType.valueOf(nodeType).toString();
            BookFsApiJson parent = folders.computeIfAbsent(libraryId(bookId, nodeType), id -> folder(id, -1, bookId, nodeType, name, name));
            if (comp != null) {
                long libraryId = parent.getId();
                parent = folders.computeIfAbsent(folderId(comp.getId(), nodeType),
                        id -> folder(id, libraryId, bookId, nodeType, comp.getComName(), name + "/" + comp.getComName()));
            }
            for (BookFsApiJson f : above.subList(Math.min(above.size(), comp == null ? 1 : 2), above.size())) {
                BookFsApiJson p = parent;
                parent = folders.computeIfAbsent(f.getId(), id -> folder(id, p.getId(), bookId, nodeType, f.getName(), p.getPath() + "/" + f.getName()));
            }
            file.setNodeType(nodeType);
            file.setParentId(parent.getId());
            files.add(file);
        }
        synchronized (this) {
            for (Attachment a : attachments) {
                if (comps.stream().anyMatch(c -> c.getId() == a.componentId)) {
                    BookFsApiJson file = new BookFsApiJson();
                    file.setId(a.id);
                    file.setFileId(a.fileId);
                    file.setBookId(bookId);
                    file.setParentId(folderId(a.componentId, a.nodeType));
                    file.setNodeType(a.nodeType);
                    file.setName(a.name);
                    describe(file, servedFiles.get(a.id));
                    file.setCreateTime(a.createTime);
                    file.setOperater(a.operater);
                    files.add(file);
                }
            }
        }
        for (BookFsApiJson file : files) {
            file.setUpdateTime(file.getCreateTime());
            BookFsApiJson parent = folders.get(file.getParentId());
            file.setPath(parent.getPath() + "/" + file.getName());
            for (BookFsApiJson p = parent; p != null; p = folders.get(p.getParentId())) {
                p.setFileCount(p.getFileCount() + 1);
                if (file.getCreateTime() != null && (p.getUpdateTime() == null || p.getUpdateTime().before(file.getCreateTime()))) {
                    p.setUpdateTime(file.getCreateTime());
                }
            }
        }
        List<BookFsApiJson> tree = new ArrayList<>(folders.values());
        tree.addAll(files);
        return tree;
    }

    /** The file served for a proof file: made at start (FileDownloads), else its upload or the PDF made of it (Revisions.pdfOf). */
    File servedFile(State state, long bookFsId) {
        File served = servedFiles.get(bookFsId);
        FileProofRecordJson record;
        synchronized (state) {
            record = state.files.stream().filter(f -> f.getBookfsId() == bookFsId).findFirst().orElse(null);
        }
        try {
            return served != null || record == null ? served : state.revisions.pdfOf(state, record);
        } catch (IOException e) {
            return null;
        }
    }

    /** Lists the served file's size and md5 for the file, if it is served. */
    private static void describe(BookFsApiJson file, File served) {
        if (served != null) {
            file.setFileSize(served.length());
            file.setMD5(md5(served));
        }
    }

    private static String md5(File file) {
        try {
            return Util.toHexString(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())));
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BookFsApiJson folder(long id, long parentId, long bookId, int nodeType, String name, String path) {
        BookFsApiJson folder = new BookFsApiJson();
        folder.setId(id);
        folder.setParentId(parentId);
        folder.setBookId(bookId);
        folder.setFileId(-1);
        folder.setNodeType(nodeType);
        folder.setName(name);
        folder.setPath(path);
        return folder;
    }

    /** Whether the component's typesetter (TYPESET_ATTACHMENT) or print shop (PRINTSHOP_ATTACHMENT) attachments are handed in. */
    boolean handedIn(int componentId, NodeType kind) {
        // read without this lock: callers hold the state's, which this class takes inside its own
        Handed handed = handed(componentId);
        return handed != null && (kind == NodeType.TYPESET_ATTACHMENT ? handed.typesetAttachments : handed.printShopAttachments);
    }

    /** The pages a book's detail is asked for by. */
    enum Page { DOWNLOAD, SEND_BACK, SHARE, IN_STORE }

    /** A book's detail for one of its pages: catalogue data, resource tree and component sheets. */
    ClientResponse<BookDetail> detail(State state, long bookId, Page page) {
        return detail(state, bookId, 0, page);
    }

    /** The detail of one component's resources (the download page of a typesetting task), under its book's libraries. */
    ClientResponse<BookDetail> componentDetail(State state, int componentId) {
        BookComponentApiJson component = state.findComponent(componentId);
        return component == null ? Replies.error(1, "分册不存在") : detail(state, component.getBookId(), componentId, Page.DOWNLOAD);
    }

    /** The detail of a book, or with componentId > 0 of that component's folders and files only. */
    private ClientResponse<BookDetail> detail(State state, long bookId, int componentId, Page page) {
        List<BookFsApiJson> tree = tree(state, bookId, componentId);
        if (tree == null) {
            return Replies.error(1, "图书不存在");
        }
        BookDetail detail = new BookDetail();
        synchronized (state) {
            detail.setMediaJson(state.bookPages.mediaJson(state.books.stream().filter(b -> b.getId() == bookId).findFirst().get()));
            state.bookPages.decorate(state, tree);
        }
        List<TypesettingSheetApiJson> sheets = new ArrayList<>();
        synchronized (this) {
            for (BookComponentApiJson comp : components(state, bookId)) {
                if (componentId > 0 && comp.getId() != componentId) {
                    continue;
                }
                Handed handed = handed(comp.getId());
                sheets.add(sheet(comp, handed));
                if (handed != null && handed.filesSentBack != null) {
                    tree.stream().filter(n -> n.getId() == folderId(comp.getId(), NodeType.TYPESETTINGFILE.getValue()))
                            .forEach(n -> n.setSendBackReason(handed.filesSentBack.reason));
                }
            }
            if (page == Page.SHARE) {
                for (BookFsApiJson node : tree) {
                    List<Share> active = shares.stream()
                            .filter(s -> s.file.getId() == node.getId() && s.cancelTime == null).collect(Collectors.toList());
                    if (!active.isEmpty()) {
                        Share last = active.get(active.size() - 1);
                        node.setShareTime(last.time);
                        node.setSharePerson(last.from.info.getDisplayName());
                        node.setShareDepart(last.from.info.getClassifyName());
                        node.setReceiveShare(active.stream().map(s -> s.to.info.getDisplayName()).distinct()
                                .collect(Collectors.joining(",")));
                    }
                }
            }
        }
        if (page == Page.IN_STORE) {
            synchronized (state.inStorage) {
                for (BookFsApiJson node : tree) {
                    state.inStorage.stored.stream().filter(s -> s.bookFsId == node.getId() && s.registered)
                            .reduce((a, b) -> b).ifPresent(s -> {
                                node.setInStorgeStatus(5);
                                node.setInStorgeTime(s.time);
                                node.setInStorgePerson(s.person);
                                node.setInStorgeDepart(s.depart);
                            });
                }
            }
        }
        detail.setBookFs(tree);
        detail.setTypeSettingSheetJsonList(sheets);
        return Replies.ok(detail);
    }

    private static List<BookComponentApiJson> components(State state, long bookId) {
        synchronized (state) {
            return state.components.stream().filter(c -> c.getBookId() == bookId).collect(Collectors.toList());
        }
    }

    private Handed handed(int componentId) {
        return components.stream().filter(h -> h.componentId == componentId).findFirst().orElse(null);
    }

    private static TypesettingSheetApiJson sheet(BookComponentApiJson comp, Handed handed) {
        TypesettingSheetApiJson sheet = new TypesettingSheetApiJson();
        sheet.setId(comp.getId());
        sheet.setBookId(comp.getBookId());
        sheet.setBookName(comp.getBookName());
        sheet.setComponentId(comp.getId());
        sheet.setComponentName(comp.getComName());
        if (handed == null) {
            return sheet;
        }
        sheet.setTypeSettingFileUploaded(handed.typesettingFiles);
        sheet.setTypeSettingAttachUploaded(handed.typesetAttachments);
        sheet.setPrintShopAttachUploaded(handed.printShopAttachments);
        SendBack files = handed.filesSentBack;
        sheet.setTypeSettingFileSendBack(files != null && !handed.typesettingFiles);
        if (files != null) {
            sheet.setSendBackTime(files.time);
            sheet.setSendBackName(files.name);
            sheet.setSendBackClassfy(files.classify);
        }
        SendBack typesetAttach = handed.typesetAttachmentsSentBack;
        if (typesetAttach != null) {
            sheet.setTypeSetAttachSendBackTime(typesetAttach.time);
            sheet.setTypeSetAttachSendBackName(typesetAttach.name);
            sheet.setTypeSetAttachSendBackClassify(typesetAttach.classify);
        }
        SendBack printShopAttach = handed.printShopAttachmentsSentBack;
        if (printShopAttach != null) {
            sheet.setPrintShopAttachsendBackTime(printShopAttach.time);
            sheet.setPrintShopAttachsendBackName(printShopAttach.name);
            sheet.setPrintShopAttachsendBackClassfy(printShopAttach.classify);
        }
        sheet.setPrintShopStatus(handed.printShopAttachments ? "已上传" : printShopAttach != null ? "已退回" : null);
        return sheet;
    }

    /** Sends a component's typesetting files back to the typesetter, with the reason. */
    synchronized ClientResponse<String> sendBackFiles(State state, int componentId, String reason) {
        Handed handed = handed(componentId);
        if (state.findComponent(componentId) == null || handed == null || !handed.typesettingFiles) {
            return Replies.error(1, "制作文件未上传，不能退回");
        }
        handed.typesettingFiles = false;
        handed.filesSentBack = sendBack(reason);
        return Replies.ok("");
    }

    /** Sends a component's typesetting attachments back. */
    synchronized ClientResponse<String> sendBackTypesetAttachments(State state, int componentId) {
        Handed handed = handed(componentId);
        if (state.findComponent(componentId) == null || handed == null || !handed.typesetAttachments) {
            return Replies.error(1, "排版附件未上传，不能退回");
        }
        handed.typesetAttachments = false;
        handed.typesetAttachmentsSentBack = sendBack(null);
        return Replies.ok("");
    }

    /**
     * Sends a component's print-shop attachments (its folder bookFsId) back, for the orders given
     * or, with none given, for all.
     */
    synchronized ClientResponse<String> sendBackPrintShopAttachments(State state, int componentId, long bookFsId, List<Integer> orderIds) {
        Handed handed = handed(componentId);
        BookComponentApiJson comp = state.findComponent(componentId);
        if (comp == null || handed == null || !handed.printShopAttachments) {
            return Replies.error(1, "印厂附件未上传，不能退回");
        }
        if (bookFsId != folderId(componentId, NodeType.PRINTSHOP_ATTACHMENT.getValue())) {
            return Replies.error(2, "不是该组件的印厂附件");
        }
        List<Integer> componentOrders = orders(state, comp.getBookId(), comp.getComName()).stream()
                .map(DistributedPrintingViewJson::getId).collect(Collectors.toList());
        List<Integer> chosen = orderIds == null || orderIds.isEmpty() ? componentOrders : orderIds;
        if (!componentOrders.containsAll(chosen)) {
            return Replies.error(3, "订单不包含该组件");
        }
        handed.printShopAttachments = false;
        handed.printShopAttachmentsSentBack = sendBack(null);
        handed.sentBackOrders.addAll(chosen);
        return Replies.ok("");
    }

    private static SendBack sendBack(String reason) {
        State.User user = Session.current().user();
        SendBack sendBack = new SendBack();
        sendBack.time = Calendar.getInstance();
        sendBack.name = user.info.getDisplayName();
        sendBack.classify = user.info.getClassifyName();
        sendBack.reason = reason;
        return sendBack;
    }

    /** The print orders that hold the component of the folder bookFsId (the print-shop attachments' folder). */
    ClientResponse<List<DistributedPrintingViewJson>> ordersOfFolder(State state, long bookFsId, String componentName) {
        BookComponentApiJson comp;
        synchronized (state) {
            comp = state.components.stream()
                    .filter(c -> folderId(c.getId(), NodeType.PRINTSHOP_ATTACHMENT.getValue()) == bookFsId)
                    .findFirst().orElse(null);
        }
        if (comp == null || !comp.getComName().equals(componentName)) {
            return Replies.error(1, "文件夹不存在");
        }
        return Replies.ok(orders(state, comp.getBookId(), componentName));
    }

    private List<DistributedPrintingViewJson> orders(State state, long bookId, String componentName) {
        synchronized (state) {
            return state.orders.stream()
                    .filter(o -> o.getBookId() != null && o.getBookId() == bookId && o.getCompNameListList() != null
                            && o.getCompNameListList().contains(componentName))
                    .map(o -> Util.getObjectMapper().convertValue(o, DistributedPrintingViewJson.class))
                    .collect(Collectors.toList());
        }
    }

    /** Shares each file with each user; a file already shared with a user stays shared once. */
    ClientResponse<String> share(State state, List<Long> bookFsIds, List<Integer> userIds) {
        if (bookFsIds == null || bookFsIds.isEmpty() || userIds == null || userIds.isEmpty()) {
            return Replies.error(1, "没有要分享的文件或用户");
        }
        List<State.User> users = new ArrayList<>();
        for (int userId : userIds) {
            State.User user = state.findUser(userId);
            if (user == null) {
                return Replies.error(2, "用户不存在: " + userId);
            }
            users.add(user);
        }
        List<Share> added = new ArrayList<>();
        for (long bookFsId : bookFsIds) {
            Share found = findFile(state, bookFsId);
            if (found == null) {
                return Replies.error(3, "文件不存在: " + bookFsId);
            }
            for (State.User user : users) {
                Share share = new Share();
                share.bookId = found.bookId;
                share.file = found.file;
                share.from = Session.current().user();
                share.to = user;
                share.time = Calendar.getInstance();
                added.add(share);
            }
        }
        synchronized (this) {
            for (Share share : added) {
                boolean active = shares.stream().anyMatch(s -> s.file.getId() == share.file.getId()
                        && s.to == share.to && s.cancelTime == null);
                if (!active) {
                    shares.add(share);
                }
            }
        }
        return Replies.ok("");
    }

    /** The file of that id among the books' files, with its book, as a share without users. */
    private Share findFile(State state, long bookFsId) {
        List<Long> bookIds;
        synchronized (state) {
            bookIds = state.books.stream().map(BookApiJson::getId).collect(Collectors.toList());
        }
        for (long bookId : bookIds) {
            for (BookFsApiJson node : tree(state, bookId, 0)) {
                if (node.getId() == bookFsId && node.getFileId() > 0) {
                    Share share = new Share();
                    share.bookId = bookId;
                    share.file = node;
                    return share;
                }
            }
        }
        return null;
    }

    /**
     * The users a book's files are shared with, one record each: cancelled (status true) once
     * none of their shares is left; by user name, share time (yyyy-MM-dd), sorted and paged.
     */
    synchronized ClientResponse<PagedResult<FileShareRecordJson>> receivers(int bookId, String userName, String start, String end,
            int pageIndex, int pageSize, String sortColumn, String sortDir) {
        Map<State.User, List<Share>> byUser = shares.stream().filter(s -> s.bookId == bookId)
                .filter(s -> Util.isNullOrEmpty(userName) || s.to.info.getDisplayName().contains(userName)
                        || s.to.account.getUserName().contains(userName))
                .filter(s -> within(s.time, start, end))
                .collect(Collectors.groupingBy(s -> s.to, LinkedHashMap::new, Collectors.toList()));
        List<FileShareRecordJson> records = new ArrayList<>();
        byUser.forEach((user, list) -> {
            Share last = list.get(list.size() - 1);
            FileShareRecordJson record = record(last);
            record.setStatus(list.stream().allMatch(s -> s.cancelTime != null));
            records.add(record);
        });
        return Replies.ok(page(records, Util.isNullOrEmpty(sortColumn) ? "userName" : sortColumn, sortDir, pageIndex, pageSize));
    }

    /** Cancels every share of the book's files with those users. */
    synchronized ClientResponse<String> cancelShares(long bookId, List<Integer> userIds) {
        List<Share> active = shares.stream().filter(s -> s.bookId == bookId && s.cancelTime == null
                && userIds != null && userIds.contains(s.to.account.getId())).collect(Collectors.toList());
        if (active.isEmpty()) {
            return Replies.error(1, "没有可取消的分享");
        }
        Calendar now = Calendar.getInstance();
        active.forEach(s -> s.cancelTime = now);
        return Replies.ok("");
    }

    /**
     * A book's share records, one per file and user: by status (-1 all, 0 shared, 1 cancelled),
     * by share (timeType 0) or cancel time (1) between the dates (yyyy-MM-dd, either may be
     * empty), sorted and paged.
     */
    synchronized ClientResponse<PagedResult<FileShareRecordJson>> history(Integer bookId, int status, int timeType, String start,
            String end, int pageIndex, int pageSize, String sortColumn, String sortDir) {
        List<FileShareRecordJson> records = shares.stream()
                .filter(s -> bookId != null && s.bookId == bookId)
                .filter(s -> status == -1 || (status == 1) == (s.cancelTime != null))
                .filter(s -> within(timeType == 1 ? s.cancelTime : s.time, start, end))
                .map(ResInfo::record)
                .collect(Collectors.toList());
        return Replies.ok(page(records, Util.isNullOrEmpty(sortColumn) ? "shareTime" : sortColumn, sortDir, pageIndex, pageSize));
    }

    private static FileShareRecordJson record(Share share) {
        FileShareRecordJson record = new FileShareRecordJson();
        record.setPath(share.file.getPath());
        record.setBookFsName(share.file.getName());
        record.setShareTime(share.time);
        record.setCancelShareTime(share.cancelTime);
        record.setStatus(share.cancelTime != null);
        record.setShareName(share.from.info.getDisplayName());
        record.setShareClassifyName(share.from.info.getClassifyName());
        record.setUserName(share.to.info.getDisplayName());
        record.setClassifyName(share.to.info.getClassifyName());
        record.setUserId(share.to.account.getId());
        record.setMediaId(share.bookId);
        return record;
    }

    /** Whether the time lies within the days from start to end (yyyy-MM-dd; an empty side is open). */
    private static boolean within(Calendar time, String start, String end) {
        if (Util.isNullOrEmpty(start) && Util.isNullOrEmpty(end)) {
            return true;
        }
        if (time == null) {
            return false;
        }
        String day = Util.DEFAULT_DATE_FORMAT.get().format(time.getTime());
        try {
            return (Util.isNullOrEmpty(start) || day.compareTo(day(start)) >= 0)
                    && (Util.isNullOrEmpty(end) || day.compareTo(day(end)) <= 0);
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期格式不对: " + e.getMessage());
        }
    }

    private static String day(String date) throws ParseException {
        return Util.DEFAULT_DATE_FORMAT.get().format(Util.DEFAULT_DATE_FORMAT.get().parse(date));
    }

    private static final Map<String, Function<FileShareRecordJson, Comparable>> SORT_KEYS = Map.of(
            "path", FileShareRecordJson::getPath,
            "bookFsName", FileShareRecordJson::getBookFsName,
            "shareTime", FileShareRecordJson::getShareTime,
            "cancelShareTime", FileShareRecordJson::getCancelShareTime,
            "status", FileShareRecordJson::isStatus,
            "shareName", FileShareRecordJson::getShareName,
            "shareClassifyName", FileShareRecordJson::getShareClassifyName,
            "userName", FileShareRecordJson::getUserName,
            "classifyName", FileShareRecordJson::getClassifyName);

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static PagedResult<FileShareRecordJson> page(List<FileShareRecordJson> records, String sortColumn, String sortDir,
            int pageIndex, int pageSize) {
        Function<FileShareRecordJson, Comparable> key = SORT_KEYS.get(sortColumn);
        if (key == null) {
            throw new IllegalArgumentException("不能按此列排序: " + sortColumn);
        }
        Comparator<FileShareRecordJson> order = Comparator.comparing(key, Comparator.nullsFirst(Comparator.naturalOrder()));
        records.sort("desc".equalsIgnoreCase(sortDir) ? order.reversed() : order);
        PagedResult<FileShareRecordJson> page = new PagedResult<>();
        page.setTotal(records.size());
        int from = Math.min(records.size(), Math.max(0, pageIndex) * pageSize);
        page.setResult(new ArrayList<>(records.subList(from, Math.min(records.size(), from + pageSize))));
        return page;
    }

    /** Whether the id is one of the seeded attachment files (files the library may take in). */
    synchronized boolean isAttachment(long bookFsId) {
        return attachments.stream().anyMatch(a -> a.id == bookFsId);
    }
}
