/*
 * Server stand-in: not the platform's server. The publisher's book pages: the book list
 * (mediaList), a book's resources as the download page shows them (its file libraries, component
 * folders and files, with the typesetting sheets of its components), the download marks, the
 * download records, and the platform parameters page of 参数管理. Seeded from the data file's
 * "bookPages" entry; the rest is computed from the state.
 */
package com.galvovex.cloudplatform.stub.server;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.galvovex.cloudplatform.client.ui.publisher.collect.NodeType;
import com.galvovex.mrp.web.jsonEntity.BookComponentJson;
import com.galvovex.mrp.web.jsonEntity.DownLoaderMessageJson;
import com.galvovex.mrp.web.jsonEntity.MediaJson;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.client.BookApiJson;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentApiJson;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.DownTypeAndComJson;
import com.galvovex.mrp.web.jsonEntity.client.RoleComponentJson;
import com.galvovex.mrp.web.jsonEntity.client.RoleDownTypeJson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class BookPages {

    /** The media record of a book: what the list filters on and the download page heads with. */
    public static class Media {
        public long bookId;
        /** MediaType value: 1 book, 2 magazine... */
        public int mediaType;
        public String isbn;
        public String additionalCode;
        public String bookNumber;
        public String bookEdition;
        public String bookImpression;
        public String bookPrintTimes;
        public String additionName;
    }

    /** One download of a book file: who, from which organisation, when, for which print order (-1 none). */
    public static class Download {
        public long bookFsId;
        public int orderId;
        public String userName;
        public String orgName;
        public String classifyName;
        public Calendar time;
    }

    /** A download mark: a kind (制作文件, 一校一次文件, 终稿文件, 排版附件, 印厂附件) of a book, for one component or (null) all. */
    public static class Mark {
        public long bookId;
        public String kind;
        public String comName;
        public String person;
    }

    /** The kind a mark permission stands for. */
    private static final Map<Integer, String> MARK_KINDS = Map.of(201, "制作文件", 203, "一校一次文件", 202, "终稿文件", 204, "排版附件", 205, "印厂附件");

    /** Each book's one media record. */
    public List<Media> media = new ArrayList<>();
    /** The mark permissions whose marks are refined to components and download kinds. */
    public List<Integer> refinedMarkPermissions = new ArrayList<>();
    /** The download kinds a refined mark offers. */
    public List<String> downloadKinds = new ArrayList<>();
    public List<Download> downloads = new ArrayList<>();
    public List<Mark> marks = new ArrayList<>();
    /** Components whose files were taken in a download (signDownInsert): "comName/kind". */
    @JsonIgnore
    public Set<String> downloadedParts = new LinkedHashSet<>();

    // ---- book list ----

    ClientResponse<PagedResult<BookApiJson>> books(State state, int mediaType, int pageIndex, int pageSize, String serialNum,
                                                   String bookName, String isbn, String sortColumnName, boolean sortAsc) {
        synchronized (state) {
            List<BookApiJson> list = state.books.stream().filter(b -> {
                Media m = media(b.getId());
                return (mediaType < 0 || (m != null && m.mediaType == mediaType))
                        && contains(b.getName(), bookName)
                        && contains(m == null ? null : m.isbn, isbn)
                        && contains(m == null ? null : m.bookNumber, serialNum);
            }).collect(Collectors.toList());
            Comparator<BookApiJson> order = "name".equals(sortColumnName)
                    ? Comparator.comparing(BookApiJson::getName, Comparator.nullsFirst(Comparator.naturalOrder()))
                    : Comparator.comparingLong(BookApiJson::getId);
            list.sort(sortAsc ? order : order.reversed());
            PagedResult<BookApiJson> page = new PagedResult<>();
            page.setTotal(list.size());
            int size = pageSize <= 0 ? list.size() : pageSize;
            int from = Math.min(list.size(), Math.max(0, pageIndex) * size);
            page.setResult(new ArrayList<>(list.subList(from, Math.min(list.size(), from + size))));
            return Replies.ok(page);
        }
    }

    private static boolean contains(String value, String part) {
        return part == null || part.trim().isEmpty() || (value != null && value.toLowerCase().contains(part.trim().toLowerCase()));
    }

    private Media media(long bookId) {
        return media.stream().filter(m -> m.bookId == bookId).findFirst().orElse(null);
    }

    ClientResponse<List<BookComponentApiJson>> components(State state, int bookId, int compState) {
        synchronized (state) {
            if (state.books.stream().noneMatch(b -> b.getId() == bookId)) {
                return Replies.error(1, "图书不存在");
            }
            return Replies.ok(state.components.stream()
                    .filter(c -> c.getBookId() == bookId && (compState == 0 || c.getCompState() == compState))
                    .collect(Collectors.toList()));
        }
    }

    /**
     * What the book tree's nodes show of this side: each file's latest download, and on each
     * component's typesetting-file folder its typesetting task's number and who marked its files
     * downloaded. Call holding the state's lock.
     */
    void decorate(State state, List<BookFsApiJson> tree) {
        for (BookFsApiJson node : tree) {
            if (node.getFileId() > 0) {
                downloaded(node);
            } else if (node.getNodeType() == NodeType.TYPESETTINGFILE.getValue() && node.getParentId() > 0) {
                BookComponentApiJson component = state.components.stream()
                        .filter(c -> ResInfo.folderId(c.getId(), NodeType.TYPESETTINGFILE.getValue()) == node.getId())
                        .findFirst().orElse(null);
                if (component != null) {
                    state.typesetting.tasks.stream().map(t -> t.sheet)
                            .filter(s -> s.getComponentId() != null && s.getComponentId() == component.getId())
                            .findFirst().ifPresent(s -> node.setTaskNo(s.getTypesetNo()));
                    node.setSignDownloadPerson(markPerson(component.getBookId(), "制作文件", component.getComName()));
                }
            }
        }
    }

    /** Puts the latest download of the file on its row. */
    private void downloaded(BookFsApiJson file) {
        Download last = null;
        for (Download d : downloads) {
            if (d.bookFsId == file.getId()) {
                last = d;
            }
        }
        if (last != null) {
            file.setDownloadTime(last.time);
            file.setDownloadPerson(last.userName);
            file.setDownloadDepart(last.classifyName == null ? last.orgName : last.orgName + "/" + last.classifyName);
        }
    }

    /** The book's media record as the pages head with it. */
    MediaJson mediaJson(BookApiJson book) {
        MediaJson json = new MediaJson();
        json.setId(book.getId());
        json.setName(book.getName());
        Media m = media(book.getId());
        if (m != null) {
            json.setISBN(m.isbn);
            json.setAdditionalCode(m.additionalCode);
            json.setBookNumber(m.bookNumber);
            json.setBookEdition(m.bookEdition);
            json.setBookImpression(m.bookImpression);
            json.setBookPrintTimes(m.bookPrintTimes);
            json.setAdditionName(m.additionName);
        }
        return json;
    }

    ClientResponse<BookComponentJson> componentInfo(State state, int compId) {
        synchronized (state) {
            BookComponentApiJson component = state.findComponent(compId);
            if (component == null) {
                return Replies.error(1, "分册不存在");
            }
            BookComponentJson json = new BookComponentJson();
            json.setId(component.getId());
            json.setComName(component.getComName());
            json.setCompStatusSave(component.getCompState());
            // Handed to a printer once a print order of the book lists it.
            json.setFinalFilePrint(state.orders.stream().anyMatch(o -> o.getBookId() != null && o.getBookId() == component.getBookId()
                    && o.getCompNameListList() != null && o.getCompNameListList().contains(component.getComName())));
            return Replies.ok(json);
        }
    }

    // ---- download records ----

    /** Called by the file download handler when a file's bytes are sent from the start. */
    void recordDownload(State state, long bookFsId, int orderId, State.User user) {
        synchronized (state) {
            Download d = new Download();
            d.bookFsId = bookFsId;
            d.orderId = orderId;
            d.userName = user.info.getDisplayName();
            d.orgName = user.info.getOrgName();
            d.classifyName = user.info.getClassifyName();
            d.time = Calendar.getInstance();
            downloads.add(d);
        }
    }

    /** The downloads of a file, newest first, a page of them. */
    ClientResponse<PagedResult<DownLoaderMessageJson>> downloadRecords(State state, long bookFsId, int pageSize, int pageIndex) {
        synchronized (state) {
            List<DownLoaderMessageJson> list = new ArrayList<>();
            for (int i = downloads.size() - 1; i >= 0; i--) {
                Download d = downloads.get(i);
                if (d.bookFsId == bookFsId) {
                    DownLoaderMessageJson json = new DownLoaderMessageJson();
                    json.setId(d.orderId);
                    json.setDownLoadTime(d.time);
                    json.setOpUsername(d.userName);
                    json.setOpUserOrgName(d.classifyName == null ? d.orgName : d.orgName + "/" + d.classifyName);
                    list.add(json);
                }
            }
            PagedResult<DownLoaderMessageJson> page = new PagedResult<>();
            page.setTotal(list.size());
            int size = pageSize <= 0 ? list.size() : pageSize;
            int from = Math.min(list.size(), Math.max(0, pageIndex) * size);
            page.setResult(new ArrayList<>(list.subList(from, Math.min(list.size(), from + size))));
            return Replies.ok(page);
        }
    }

    // ---- 参数管理 ----

    /** What the platform parameters are called on the 参数管理 page. */
    private static final Map<String, String> PARAM_NAMES = Map.of("systemTimeAlert", "制作文件超期提醒天数",
            "inStorgeURL", "资源入库地址", "fileCheckConfiguration", "文件校验配置");

    /**
     * The body of the 参数管理 page: a form of the platform parameters. A posted form saves them
     * first; 超期提醒天数 must be a whole number of days (0 turns the reminder off).
     */
    String paramPage(State state, Map<String, String> form) {
        synchronized (state) {
            String message = "";
            if (!form.isEmpty()) {
                String days = form.getOrDefault("systemTimeAlert", state.systemParameters.get("systemTimeAlert"));
                if (days != null && !days.trim().matches("\\d+")) {
                    message = "<p id=\"message\" class=\"error\">" + PARAM_NAMES.get("systemTimeAlert") + "须为不小于0的整数</p>";
                } else {
                    for (String key : new ArrayList<>(state.systemParameters.keySet())) {
                        if (form.containsKey(key)) {
                            state.systemParameters.put(key, form.get(key).trim());
                        }
                    }
                    message = "<p id=\"message\">已保存</p>";
                }
            }
            StringBuilder rows = new StringBuilder();
            for (Map.Entry<String, String> param : state.systemParameters.entrySet()) {
                rows.append("<tr><td>").append(WebPages.esc(PARAM_NAMES.getOrDefault(param.getKey(), param.getKey())))
                        .append("</td><td><input style=\"width:95%\" name=\"").append(WebPages.esc(param.getKey()))
                        .append("\" id=\"").append(WebPages.esc(param.getKey())).append("\" value=\"")
                        .append(WebPages.esc(param.getValue())).append("\"></td></tr>");
            }
            return message + "<form method=\"post\"><table id=\"params\"><tr><th>参数</th><th>值</th></tr>" + rows
                    + "</table><div class=\"bar\"><button id=\"save\" type=\"submit\">保存</button></div></form>";
        }
    }

    // ---- download marks ----

    /** Whether the book has files of the kind to mark: the component list it applies to. */
    private List<BookComponentApiJson> markable(State state, long bookId, String kind) {
        Predicate<BookComponentApiJson> has;
        switch (kind) {
            case "制作文件":
                has = c -> state.files.stream().anyMatch(f -> f.getCompId() == c.getId());
                break;
            case "一校一次文件":
                // the first proof version has been submitted
                has = c -> state.versions.stream().anyMatch(v -> v.getCompId() == c.getId() && "一校一次".equals(v.getVersionNo()));
                break;
            case "终稿文件":
                has = c -> c.getCompState() >= 7;
                break;
            case "排版附件":
                has = c -> state.resInfo.handedIn(c.getId(), NodeType.TYPESET_ATTACHMENT);
                break;
            case "印厂附件":
                has = c -> state.resInfo.handedIn(c.getId(), NodeType.PRINTSHOP_ATTACHMENT);
                break;
            default:
                has = c -> false;
        }
        return state.components.stream().filter(c -> c.getBookId() == bookId).filter(has).collect(Collectors.toList());
    }

    /** "1" when the kind is marked for the whole book or for each of its components that has such files. */
    boolean isMarked(State state, long bookId, String kind) {
        synchronized (state) {
            if (marks.stream().anyMatch(m -> m.bookId == bookId && kind.equals(m.kind) && m.comName == null)) {
                return true;
            }
            List<BookComponentApiJson> components = markable(state, bookId, kind);
            return !components.isEmpty() && components.stream().allMatch(c -> markPerson(bookId, kind, c.getComName()) != null);
        }
    }

    private String markPerson(long bookId, String kind, String comName) {
        return marks.stream().filter(m -> m.bookId == bookId && kind.equals(m.kind) && (m.comName == null || m.comName.equals(comName)))
                .map(m -> m.person).findFirst().orElse(null);
    }

    /** Marks (or with mark false, unmarks) the kind for the whole book; false when there is nothing to (un)mark. */
    boolean mark(State state, long bookId, String kind, boolean mark) {
        synchronized (state) {
            if (kind == null || !MARK_KINDS.containsValue(kind)) {
                return false;
            }
            if (!mark) {
                return marks.removeIf(m -> m.bookId == bookId && kind.equals(m.kind));
            }
            if (markable(state, bookId, kind).isEmpty()) {
                return false;
            }
            marks.removeIf(m -> m.bookId == bookId && kind.equals(m.kind));
            marks.add(newMark(bookId, kind, null));
            return true;
        }
    }

    private static Mark newMark(long bookId, String kind, String comName) {
        Mark m = new Mark();
        m.bookId = bookId;
        m.kind = kind;
        m.comName = comName;
        m.person = Session.current() == null ? null : Session.current().user().info.getDisplayName();
        return m;
    }

    boolean isRefined(int permissionId) {
        synchronized (this) {
            return refinedMarkPermissions.contains(permissionId);
        }
    }

    /** The download kinds and the component kinds of the user's organisation a refined mark chooses from. */
    ClientResponse<DownTypeAndComJson> markChoices(State state, int permissionId) {
        if (!MARK_KINDS.containsKey(permissionId)) {
            return Replies.error(1, "无此下载标记权限");
        }
        DownTypeAndComJson json = new DownTypeAndComJson();
        json.setDownTypeJsons(downloadKinds.stream().map(name -> {
            RoleDownTypeJson type = new RoleDownTypeJson();
            type.setName(name);
            return type;
        }).collect(Collectors.toList()));
        String org = Session.current() == null ? null : WebPages.orgOf(Session.current().user());
        json.setRoleComponentJsons(WebPages.organisation(state).componentKinds.stream()
                .filter(k -> org == null || org.equals(k.org)).map(k -> {
                    RoleComponentJson com = new RoleComponentJson();
                    com.setComName(k.name);
                    return com;
                }).collect(Collectors.toList()));
        return Replies.ok(json);
    }

    /**
     * A refined mark (type 1) or unmark (0) of the permission's kind for the chosen components of
     * the book; false when none of them is a component of the book with such files, or nothing
     * was chosen.
     */
    boolean refinedMark(State state, long bookId, int permissionId, int type, DownTypeAndComJson chosen) {
        synchronized (state) {
            String kind = MARK_KINDS.get(permissionId);
            if (kind == null || chosen == null || chosen.getRoleComponentJsons() == null || chosen.getDownTypeJsons() == null
                    || chosen.getDownTypeJsons().isEmpty()) {
                return false;
            }
            Set<String> names = chosen.getRoleComponentJsons().stream().map(RoleComponentJson::getComName).collect(Collectors.toSet());
            List<String> hits = markable(state, bookId, kind).stream().map(BookComponentApiJson::getComName)
                    .filter(names::contains).collect(Collectors.toList());
            if (hits.isEmpty()) {
                return false;
            }
            for (String comName : hits) {
                marks.removeIf(m -> m.bookId == bookId && kind.equals(m.kind) && comName.equals(m.comName));
                if (type == 1) {
                    marks.add(newMark(bookId, kind, comName));
                }
            }
            if (type != 1) {
                marks.removeIf(m -> m.bookId == bookId && kind.equals(m.kind) && m.comName == null);
            }
            return true;
        }
    }

    /** Records that a download took the component's files of a kind. */
    boolean downloadTaken(State state, String comName, long id, String kind) {
        synchronized (state) {
            downloadedParts.add(comName + "/" + kind);
            return true;
        }
    }

    /** The version of the component folder's files: "一校一次" while its first proof is current. */
    ClientResponse<String> versionOf(State state, String comName, long id) {
        synchronized (state) {
            BookComponentApiJson component = state.components.stream()
                    .filter(c -> ResInfo.folderId(c.getId(), NodeType.CUR_PROOF_FILE.getValue()) == id || c.getComName().equals(comName))
                    .findFirst().orElse(null);
            if (component == null) {
                return Replies.error(1, "分册不存在");
            }
            boolean first = state.versions.stream().filter(v -> v.getCompId() == component.getId())
                    .max(Comparator.comparingLong(v -> v.getId())).map(v -> "一校一次".equals(v.getVersionNo())).orElse(false);
            return Replies.ok(first ? "一校一次" : "");
        }
    }

    /** After a download the user marks what it took: each component folder row, by its library. */
    void markDownloaded(State state, List<BookFsApiJson> rows) {
        synchronized (state) {
            for (BookFsApiJson row : rows) {
                String kind = kindOf(NodeType.valueOf(row.getNodeType()));
                String comName = row.getName();
                BookComponentApiJson component = state.components.stream()
                        .filter(c -> c.getBookId() == row.getBookId() && c.getComName().equals(comName)).findFirst().orElse(null);
                if (kind != null && component != null) {
                    marks.removeIf(m -> m.bookId == row.getBookId() && kind.equals(m.kind) && comName.equals(m.comName));
                    marks.add(newMark(row.getBookId(), kind, comName));
                }
            }
        }
    }

    private static String kindOf(NodeType type) {
        switch (type) {
            case TYPESETTINGFILE:
                return "制作文件";
            case CUR_PROOF_FILE:
            case FINISHED_FILE_ARCHIVE:
                return "一校一次文件";
            case FINAL_PRODUCT_FILE:
                return "终稿文件";
            case TYPESET_ATTACHMENT:
                return "排版附件";
            case PRINTSHOP_ATTACHMENT:
                return "印厂附件";
            default:
                return null;
        }
    }
}
