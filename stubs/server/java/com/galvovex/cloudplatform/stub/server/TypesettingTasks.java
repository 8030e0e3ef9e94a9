/*
 * Server stand-in: not the platform's server. The typesetting tasks handed to typesetting
 * companies (one per book component), and the operation log of their files.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.publisher.collect.NodeType;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.TypeSetOperateLogJson;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentApiJson;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.TypesettingSheetApiJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class TypesettingTasks {

    /** One task: its sheet as the list shows it, and what the list's filters look at. */
    public static class Task {
        public TypesettingSheetApiJson sheet;
        /** The typesetting company (organisation name) the task is handed to. */
        public String company;
        public int publisherId;
        /** The component's state, for a component the state does not hold. */
        public int componentState;
        public boolean reviseBook;
        public boolean historyBook;
    }

    /** One operation on a task's files. */
    public static class LogEntry {
        public long bookId;
        public long componentId;
        public int nodeType;
        public TypeSetOperateLogJson log;
    }

    public List<Task> tasks = new ArrayList<>();
    public List<LogEntry> logs = new ArrayList<>();

    /**
     * The tasks of the signed-in user's company (or publisher) that pass the filters, sorted, one page of them.
     * componentStatus is "" or a comma list of component states; madeFileState -1 all, 0 not
     * handed in, 1 handed in, 2 sent back; typeSetAttachStatus -1 all, 0 not uploaded, 1
     * uploaded; reviseBook 1 only revised books; historyBook 0 leaves history books out.
     */
    ClientResponse<PagedResult<TypesettingSheetApiJson>> sheets(State state, int pageIndex, int pageSize,
            String componentStatus, String keywords, int publisherId, String sortColumn, String sortDir,
            int madeFileState, int typeSetAttachStatus, int reviseBook, int historyBook) {
        String company = Session.current().user().info.getOrgName();
        String keyword = keywords == null ? "" : keywords.trim().toLowerCase();
        List<Integer> states = Util.isNullOrEmpty(componentStatus) ? List.of()
                : Arrays.stream(componentStatus.split(",")).map(s -> Integer.parseInt(s.trim())).collect(Collectors.toList());
        synchronized (state) {
            // a publisher sees the tasks of its own books (the download page's task numbers)
            Predicate<Task> filter = t -> company != null && (company.equals(t.company) || company.equals(t.sheet.getPublisherName()))
                    && (keyword.isEmpty() || matches(t.sheet, keyword))
                    && (publisherId == 0 || t.publisherId == publisherId)
                    && (states.isEmpty() || states.contains(componentState(state, t)))
                    && (madeFileState == -1 || madeFileState == madeFileState(t.sheet))
                    && (typeSetAttachStatus == -1 || typeSetAttachStatus == (t.sheet.isTypeSettingAttachUploaded() ? 1 : 0))
                    && (reviseBook == 0 || t.reviseBook)
                    && (historyBook == 1 || !t.historyBook);
            List<TypesettingSheetApiJson> found = tasks.stream().filter(filter).map(t -> t.sheet)
                    .sorted(order(sortColumn, sortDir)).collect(Collectors.toList());
            return Replies.ok(page(found, pageIndex, pageSize));
        }
    }

    /** Withdraws the handed-in typesetting file of the component's task; false if none is handed in. */
    boolean cancelUpload(State state, int componentId) {
        synchronized (state) {
            Task task = tasks.stream().filter(t -> t.sheet.getComponentId() != null && t.sheet.getComponentId() == componentId)
                    .findFirst().orElse(null);
            if (task == null || !task.sheet.isTypeSettingFileUploaded()) {
                return false;
            }
            task.sheet.setTypeSettingFileUploaded(false);
            LogEntry entry = new LogEntry();
            entry.bookId = task.sheet.getBookId();
            entry.componentId = componentId;
            entry.nodeType = NodeType.TYPESETTINGFILE.getValue();
            entry.log = new TypeSetOperateLogJson();
            entry.log.setType(6);
            entry.log.setOperator(Session.current().user().info.getDisplayName());
            entry.log.setOperateDetail("撤回制作文件：" + task.sheet.getComponentName());
            entry.log.setCreateTime(Calendar.getInstance());
            logs.add(entry);
            return true;
        }
    }

    /** The library of the node type of a book, holding only the named components' folders (a task's material page). */
    ClientResponse<List<BookFsApiJson>> componentFiles(State state, long bookId, int nodeType, List<String> componentNames) {
        Map<Long, BookFsApiJson> nodes = new java.util.LinkedHashMap<>();
        for (String name : componentNames) {
            for (BookFsApiJson node : state.collect.bookFsList(state, bookId, String.valueOf(nodeType), name).getData()) {
                nodes.putIfAbsent(node.getId(), node);
            }
        }
        return Replies.ok(new ArrayList<>(nodes.values()));
    }

    /** The version a component's handed-in making file is compared in: the component's newest. */
    ClientResponse<ProofVersionJson> compareVersion(State state, int componentId) {
        List<ProofVersionJson> versions = state.revisions.versions(state, componentId).getData();
        return versions.isEmpty() ? Replies.error(1, "没有可对比的版本") : Replies.ok(versions.get(0));
    }

    /**
     * One page of a component's operation log, newest first. operateType -1 is every type; the
     * dates (yyyy-MM-dd, "" for open) bound the day of the operation; nodeTypes is a comma list.
     */
    ClientResponse<PagedResult<TypeSetOperateLogJson>> operateLog(State state, long bookId, long componentId,
            String operator, int operateType, String startTime, String endTime, int pageSize, int pageIndex, String nodeTypes) {
        List<String> types = Util.isNullOrEmpty(nodeTypes) ? List.of() : Arrays.asList(nodeTypes.split(","));
        LocalDate start = Util.isNullOrEmpty(startTime) ? LocalDate.MIN : LocalDate.parse(startTime);
        LocalDate end = Util.isNullOrEmpty(endTime) ? LocalDate.MAX : LocalDate.parse(endTime);
        synchronized (state) {
            List<TypeSetOperateLogJson> found = logs.stream()
                    .filter(e -> e.bookId == bookId && e.componentId == componentId)
                    .filter(e -> types.isEmpty() || types.contains(String.valueOf(e.nodeType)))
                    .filter(e -> Util.isNullOrEmpty(operator) || (e.log.getOperator() != null && e.log.getOperator().contains(operator)))
                    .filter(e -> operateType == -1 || e.log.getType() == operateType)
                    .filter(e -> {
                        LocalDate day = e.log.getCreateTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                        return !day.isBefore(start) && !day.isAfter(end);
                    })
                    .map(e -> e.log)
                    .sorted(Comparator.comparing(TypeSetOperateLogJson::getCreateTime).reversed())
                    .collect(Collectors.toList());
            return Replies.ok(page(found, pageIndex, pageSize));
        }
    }

    private static boolean matches(TypesettingSheetApiJson sheet, String keyword) {
        for (String text : new String[]{sheet.getTypesetNo(), sheet.getBookName(), sheet.getComponentName(), sheet.getISBN(),
                sheet.getBookNumber()}) {
            if (text != null && text.toLowerCase().contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /** The state of the task's component as the state holds it now, else as the task was seeded. */
    private static int componentState(State state, Task task) {
        BookComponentApiJson component = task.sheet.getComponentId() == null ? null : state.findComponent(task.sheet.getComponentId());
        return component == null ? task.componentState : component.getCompState();
    }

    private static int madeFileState(TypesettingSheetApiJson sheet) {
        return sheet.isTypeSettingFileSendBack() ? 2 : sheet.isTypeSettingFileUploaded() ? 1 : 0;
    }

    /** By the sheet's JSON property named by sortColumn; newest first when no column is given. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<TypesettingSheetApiJson> order(String sortColumn, String sortDir) {
        if (Util.isNullOrEmpty(sortColumn)) {
            return Comparator.comparing(TypesettingSheetApiJson::getCreateTime, Comparator.nullsLast(Comparator.reverseOrder()));
        }
        Comparator<TypesettingSheetApiJson> byColumn = Comparator.comparing(sheet -> {
            Map<String, Object> json = Util.getObjectMapper().convertValue(sheet, Map.class);
            return (Comparable) json.get(sortColumn);
        }, Comparator.nullsFirst(Comparator.naturalOrder()));
        return "desc".equalsIgnoreCase(sortDir) ? byColumn.reversed() : byColumn;
    }

    /**
     * The typesetting sheet of a component: its task's sheet, else one made from the component
     * alone (without a task number); either with the component's files.
     */
    ClientResponse<TypesettingSheetApiJson> sheetOf(State state, int componentId) {
        synchronized (state) {
            BookComponentApiJson component = state.findComponent(componentId);
            if (component == null) {
                return Replies.error(1, "组件不存在");
            }
            TypesettingSheetApiJson sheet = tasks.stream().map(t -> t.sheet)
                    .filter(s -> s.getComponentId() != null && s.getComponentId() == componentId).findFirst()
                    .map(s -> Util.getObjectMapper().convertValue(s, TypesettingSheetApiJson.class))
                    .orElseGet(() -> {
                        TypesettingSheetApiJson made = new TypesettingSheetApiJson();
                        made.setId(component.getId());
                        made.setBookId(component.getBookId());
                        made.setBookName(component.getBookName());
                        made.setComponentId(component.getId());
                        made.setComponentName(component.getComName());
                        made.setPublisherName(state.publisher.name);
                        return made;
                    });
            sheet.setBookFsList(state.componentFiles(component));
            return Replies.ok(sheet);
        }
    }

    private static <T> PagedResult<T> page(List<T> all, int pageIndex, int pageSize) {
        PagedResult<T> result = new PagedResult<>();
        int from = Math.min(all.size(), Math.max(0, pageIndex) * pageSize);
        result.setResult(new ArrayList<>(all.subList(from, Math.min(all.size(), from + pageSize))));
        result.setTotal(all.size());
        return result;
    }
}
