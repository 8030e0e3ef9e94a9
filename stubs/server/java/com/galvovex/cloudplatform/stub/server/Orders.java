/*
 * Server stand-in: not the platform's server. The printer's side of the print orders (state.orders):
 * which are pre-print orders, their print attachments and feedback remarks (seeded from the data
 * file's "printOrders" entry); the two order lists with their filters, sorting and paging, the
 * combined-print detail, the existence check, progress feedback, the components arranged in an
 * order, and the print sheet and revise detail pages the client embeds.
 */
package com.galvovex.cloudplatform.stub.server;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.printBill.DistributedPrintingViewJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class Orders {

    /** Progress feedback states an order can be given (the names the print sheet shows). */
    private static final Map<Integer, String> FEEDBACK_STATES = Map.of(1, "开始印刷", 2, "开始送货", 3, "开始装订",
            4, "开始送蓝纸", 5, "开始送数码样");
    /** Print-shop attachment upload states by the filter's code. */
    private static final List<String> ATTACH_STATES = List.of("未上传", "已退回", "已撤回", "部分上传", "全部上传");

    /** Seed: ids of the pre-print orders (order type 1); the others are formal orders (type 0). */
    public List<Integer> preprint = new ArrayList<>();
    /** Seed: print attachments per order id, each a title followed by its lines. */
    public Map<Integer, List<List<String>>> attachments = new LinkedHashMap<>();
    /** The remark of each order's last progress feedback. */
    public Map<Integer, String> remarks = new LinkedHashMap<>();
    /** Holds each pre-print list answer before it is made, while a test has put it on. */
    @JsonIgnore
    public final Hold preprintHold = new Hold();

    // ------------------------------------------------------------ lists

    /** One page of the formal (0) or pre-print (1) list, filtered and sorted as asked. */
    ClientResponse<PagedResult<DistributedPrintingViewJson>> printOrders(State state, int publisherId, String keywords,
            int attachStatus, String startTime, String endTime, int pageIndex, int pageSize, String sortColumn,
            String sortDir, int printType, int printOrderType, int reviseBook, int historyBook) {
        if (printOrderType == 1) {
            preprintHold.step();
        }
        // The client sends the keyword URL-encoded once more than the query itself, so it is decoded
        // once more here.
        String keyword = keywords == null ? "" : URLDecoder.decode(keywords, StandardCharsets.UTF_8).trim().toLowerCase(Locale.ROOT);
        String publisherName = state.publisher.id == publisherId ? state.publisher.name : null;
        Predicate<DistributedPrintingViewJson> filter = o -> preprint.contains(o.getId()) == (printOrderType == 1);
        filter = filter.and(o -> publisherId == 0 || o.getPublisherName() != null && o.getPublisherName().equals(publisherName));
        filter = filter.and(o -> keyword.isEmpty() || contains(o.getPrintingNo(), keyword) || contains(o.getBookName(), keyword)
                || contains(o.getISBN(), keyword));
        filter = filter.and(o -> attachStatus < 0 || attachStatus(o).equals(ATTACH_STATES.get(attachStatus)));
        filter = filter.and(o -> startTime == null || startTime.isEmpty() || day(o).compareTo(startTime) >= 0);
        filter = filter.and(o -> endTime == null || endTime.isEmpty() || day(o).compareTo(endTime) <= 0);
        filter = filter.and(o -> printType < 0 || printType(o) == printType);
        filter = filter.and(o -> reviseBook == 0 || o.getReviseMediaId() > 0);
        filter = filter.and(o -> historyBook == 1 || !o.getIsHistoryBook());
        synchronized (state) {
            List<DistributedPrintingViewJson> rows = state.orders.stream().filter(filter).map(Orders::row).collect(Collectors.toList());
            return Replies.ok(page(sort(rows, sortColumn, sortDir), pageIndex, pageSize));
        }
    }

    /** One page of the orders of a combined-print task: those of its printing number and kind. */
    ClientResponse<PagedResult<DistributedPrintingViewJson>> colPrintDetail(State state, String printingNo, Integer colPrint,
            int pageSize, int pageIndex) {
        synchronized (state) {
            List<DistributedPrintingViewJson> rows = state.orders.stream()
                    .filter(o -> o.getPrintingNo() != null && o.getPrintingNo().equals(printingNo))
                    .map(Orders::row)
                    .filter(o -> o.getColPrint().equals(colPrint))
                    .collect(Collectors.toList());
            return Replies.ok(page(rows, pageIndex, pageSize));
        }
    }

    // ------------------------------------------------------------ one order

    boolean exists(State state, int id) {
        return find(state, id) != null;
    }

    List<List<String>> attachments(State state, int bookId, int id) {
        DistributedPrintingViewJson order = find(state, id);
        if (order == null || order.getBookId() != bookId) {
            return List.of();
        }
        return attachments.getOrDefault(id, List.of());
    }

    /** Records the order's progress; only a known order and one of the feedback states are taken. */
    boolean feedback(State state, int id, int stateFeedBack, String remark) {
        synchronized (state) {
            DistributedPrintingViewJson order = find(state, id);
            if (order == null || !FEEDBACK_STATES.containsKey(stateFeedBack)) {
                return false;
            }
            order.setStateFeedBack(stateFeedBack);
            remarks.put(id, remark == null ? "" : remark);
            return true;
        }
    }

    /** The components of the order's book that the order prints, in the book's order. */
    ClientResponse<List<BookComponentApiJson>> arrangedComponents(State state, int id) {
        synchronized (state) {
            DistributedPrintingViewJson order = find(state, id);
            if (order == null) {
                return Replies.error(1, "印制单不存在");
            }
            return Replies.ok(state.components.stream()
                    .filter(c -> c.getBookId() == order.getBookId() && names(order).contains(c.getComName()))
                    .collect(Collectors.toList()));
        }
    }

    // ------------------------------------------------------------ pages

    /** Serves the print sheet or revise detail page the path names; false for another path or an unknown order. */
    boolean page(State state, HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        String html;
        if (path.equals("/print/printSheet.action")) {
            html = printSheetPage(state, Integer.parseInt(query.getOrDefault("id", "0")));
        } else if (path.equals("/print/reviseMediaDetail.action")) {
            html = reviseDetailPage(state, Integer.parseInt(query.getOrDefault("bookId", "0")));
        } else if (path.equals("/print/getdistributeDetail.action")) {
            html = state.overview.distributeDetailPage(state, Integer.parseInt(query.getOrDefault("bookFsId", "0")));
        } else {
            return false;
        }
        if (html == null) {
            return false;
        }
        WebPages.html(exchange, 200, html);
        return true;
    }

    /** The print sheet (付印单) of an order, or null for an unknown order. */
    private String printSheetPage(State state, int id) {
        synchronized (state) {
            DistributedPrintingViewJson order = find(state, id);
            if (order == null) {
                return null;
            }
            DistributedPrintingViewJson row = row(order);
            StringBuilder body = new StringBuilder("<h2 id=\"printingNo\">付印单 ").append(WebPages.esc(row.getPrintingNo())).append("</h2><table>");
            cell(body, "书名", row.getBookName());
            cell(body, "出版社", row.getPublisherName());
            cell(body, "印厂", row.getPrintingShopName());
            cell(body, "印刷方式", printType(row) == 1 ? "数码印刷" : "传统印刷");
            cell(body, "印数", row.getPrintCopies() == null ? "" : String.valueOf(row.getPrintCopies()));
            cell(body, "组件", String.join("、", names(row)));
            cell(body, "下单时间", row.getCreateTime() == null ? "" : Util.DEFAULT_DATE_TIME_FORMAT.get().format(row.getCreateTime().getTime()));
            cell(body, "进度", FEEDBACK_STATES.getOrDefault(row.getStateFeedBack(), "未开始"));
            cell(body, "进度备注", remarks.getOrDefault(id, ""));
            for (List<String> attachment : attachments.getOrDefault(id, List.of())) {
                cell(body, attachment.get(0), String.join("；", attachment.subList(1, attachment.size())));
            }
            return WebPages.page("付印单", "", body.append("</table>").toString());
        }
    }

    /** The revise detail of a book: its orders that carry a revision, and its components' proof versions. */
    private String reviseDetailPage(State state, int bookId) {
        synchronized (state) {
            StringBuilder body = new StringBuilder("<h2>修订详情</h2><table id=\"revisions\"><tr><th>印制单号</th><th>修订</th></tr>");
            state.orders.stream().filter(o -> o.getBookId() == bookId && o.getReviseMediaId() > 0)
                    .forEach(o -> body.append("<tr><td>").append(WebPages.esc(o.getPrintingNo())).append("</td><td>")
                            .append(o.getReviseMediaId()).append("</td></tr>"));
            body.append("</table><table id=\"versions\"><tr><th>组件</th><th>校次</th></tr>");
            state.components.stream().filter(c -> c.getBookId() == bookId).forEach(c -> body.append("<tr><td>")
                    .append(WebPages.esc(c.getComName())).append("</td><td>")
                    .append(state.revisions.versions(state, c.getId()).getData().stream().map(ProofVersionJson::getVersionNo).collect(Collectors.joining(", ")))
                    .append("</td></tr>"));
            return WebPages.page("修订详情", "", body.append("</table>").toString());
        }
    }

    // ------------------------------------------------------------ helpers

    private static DistributedPrintingViewJson find(State state, int id) {
        synchronized (state) {
            return state.orders.stream().filter(o -> o.getId() != null && o.getId() == id).findFirst().orElse(null);
        }
    }

    /**
     * A copy of the order as the lists give it: the platform's defaults for what an order leaves
     * unset (a final-file order, not combined, offset print, nothing uploaded, no feedback).
     */
    private static DistributedPrintingViewJson row(DistributedPrintingViewJson order) {
        DistributedPrintingViewJson row = Util.getObjectMapper().convertValue(order, DistributedPrintingViewJson.class);
        if (row.getType() == null) {
            row.setType(1);
        }
        if (row.getColPrint() == null) {
            row.setColPrint(0);
        }
        row.setPrintType(printType(row));
        row.setPrintShopAttachStatus(attachStatus(row));
        if (row.getStateFeedBack() == null) {
            row.setStateFeedBack(0);
        }
        row.setCompNameListList(names(row));
        return row;
    }

    private static List<String> names(DistributedPrintingViewJson order) {
        return order.getCompNameListList() == null ? List.of() : order.getCompNameListList();
    }

    private static int printType(DistributedPrintingViewJson order) {
        return order.getPrintType() == null ? 0 : order.getPrintType();
    }

    private static String attachStatus(DistributedPrintingViewJson order) {
        return order.getPrintShopAttachStatus() == null ? ATTACH_STATES.get(0) : order.getPrintShopAttachStatus();
    }

    private static String day(DistributedPrintingViewJson order) {
        return order.getCreateTime() == null ? "" : Util.DEFAULT_DATE_FORMAT.get().format(order.getCreateTime().getTime());
    }

    private static boolean contains(String text, String keyword) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(keyword);
    }

    /** Sorts by the order's property the sort key names (as the rows are written); newest first by default. */
    private static List<DistributedPrintingViewJson> sort(List<DistributedPrintingViewJson> rows, String sortColumn, String sortDir) {
        String key = sortColumn == null || sortColumn.isEmpty() ? "createTime" : sortColumn;
        boolean asc = sortColumn != null && !sortColumn.isEmpty() && "asc".equalsIgnoreCase(sortDir);
        Comparator<JsonNode> byValue = (a, b) -> a.isNumber() && b.isNumber()
                ? Double.compare(a.asDouble(), b.asDouble()) : a.asText().compareTo(b.asText());
        Comparator<DistributedPrintingViewJson> comparator = Comparator.comparing(o -> {
            JsonNode value = Util.getObjectMapper().valueToTree(o).path(key);
            return value.isNull() || value.isMissingNode() ? null : value;
        }, Comparator.nullsLast(byValue));
        rows.sort(asc ? comparator : comparator.reversed());
        return rows;
    }

    private static PagedResult<DistributedPrintingViewJson> page(List<DistributedPrintingViewJson> rows, int pageIndex, int pageSize) {
        PagedResult<DistributedPrintingViewJson> page = new PagedResult<>();
        int from = Math.min(rows.size(), Math.max(0, pageIndex) * Math.max(1, pageSize));
        page.setResult(new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + Math.max(1, pageSize)))));
        page.setTotal(rows.size());
        return page;
    }

    private static void cell(StringBuilder body, String name, String value) {
        body.append("<tr><th>").append(WebPages.esc(name)).append("</th><td>").append(WebPages.esc(value)).append("</td></tr>");
    }
}
