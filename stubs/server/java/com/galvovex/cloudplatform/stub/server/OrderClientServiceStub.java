/*
 * Server stand-in: not the platform's server. Implements the client's OrderClientService.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.printer.orderlist.OrderClientService;
import com.galvovex.cloudplatform.client.ui.publisher.collect.NodeType;
import com.galvovex.mrp.web.jsonEntity.AbutmentJson;
import com.galvovex.mrp.web.jsonEntity.FTPAddressJson;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.ResourceLibConfigJson;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.printBill.DistributedPrintingViewJson;
import java.util.ArrayList;
import java.util.List;
import javax.ws.rs.client.InvocationCallback;

/**
 * Answers the client's print-order calls from the shared State, mostly by passing them to its
 * printOrders, collect, resInfo and inStorage parts. getProofDownloadFsList adds the files of the
 * order's components to a copy of the order.
 */
public class OrderClientServiceStub implements OrderClientService {

    private final State state;

    public OrderClientServiceStub(State state) {
        this.state = state;
    }

    /**
     * The callback completes at once on the calling thread, and failed is never called. A JAX-RS
     * async invocation instead calls it later from another thread.
     */
    @Override
    public void getPrintOrder( int publisherId, String keywords, int printShopAttachStatus, String startTime, String endTime, int pageIndex, int pageSize, String sortColumn, String sortDir, int printType, int printOrderType, int reviseBook, int historyBook, InvocationCallback<ClientResponse<PagedResult<DistributedPrintingViewJson>>> callback) {
        callback.completed(state.printOrders.printOrders(state, publisherId, keywords, printShopAttachStatus, startTime, endTime,
                pageIndex, pageSize, sortColumn, sortDir, printType, printOrderType, reviseBook, historyBook));
    }

    /**
     * status is ignored here.
     */
    @Override
    public void downloadableColPrintDetailList( String printingNo, Integer colPrint, int status, int pageSize, int pageIndex, InvocationCallback<ClientResponse<PagedResult<DistributedPrintingViewJson>>> callback) {
        callback.completed(state.printOrders.colPrintDetail(state, printingNo, colPrint, pageSize, pageIndex));
    }

    @Override
    public boolean getOrderIsExist( int id) {
        return state.printOrders.exists(state, id);
    }

    @Override
    public List<List<String>> getAttachmentsByBookId( int bookId, int distributeId) {
        return state.printOrders.attachments(state, bookId, distributeId);
    }

    @Override
    public boolean updateDistributePrintingFeedBackState( int id, int stateFeedBack, String remark) {
        return state.printOrders.feedback(state, id, stateFeedBack, remark);
    }

    @Override
    public ClientResponse<DistributedPrintingViewJson> getProofDownloadFsList( int id) {
        synchronized (state) {
            DistributedPrintingViewJson order = state.orders.stream().filter(o -> o.getId() != null && o.getId() == id)
                    .findFirst().map(o -> Util.getObjectMapper().convertValue(o, DistributedPrintingViewJson.class)).orElse(null);
            if (order == null) {
                return Replies.error(1, "印制单不存在");
            }
            // The files to download: those of the order's components of its book.
            List<BookFsApiJson> files = new ArrayList<>();
            state.components.stream()
                    .filter(c -> c.getBookId() == order.getBookId())
                    .filter(c -> order.getCompNameListList() == null || order.getCompNameListList().contains(c.getComName()))
                    .forEach(c -> files.addAll(state.componentFiles(c)));
            order.setBookFsList(files);
            return Replies.ok(order);
        }
    }

    /**
     * Any call throws UnsupportedOperationException instead of returning a ClientResponse.
     */
    @Override
    public ClientResponse<DistributedPrintingViewJson> getOrderFiles( Integer id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<List<DistributedPrintingViewJson>> getDistributedPrintingViewJsonList( long bookFsId, String componentName) {
        return state.resInfo.ordersOfFolder(state, bookFsId, componentName);
    }

    @Override
    public ResourceLibConfigJson getResourceLibConfig() {
        return state.inStorage.libConfig;
    }

    @Override
    public FTPAddressJson getFTPAddress() {
        return state.inStorage.ftpAddress;
    }

    @Override
    public AbutmentJson inStorge( String url) {
        AbutmentJson abutment = new AbutmentJson();
        abutment.ret = state.inStorage.register(url) ? "success" : "fail";
        return abutment;
    }

    @Override
    public ClientResponse<Boolean> isEditOrDeleteDisabled( long bookFsId, int distributeId) {
        return Replies.ok(state.collect.isDownloaded("fs:" + bookFsId));
    }

    @Override
    public boolean getDownloadTypesettingAttachmentFinishedById( int componentId) {
        return state.collect.isDownloaded(NodeType.TYPESET_ATTACHMENT.getValue() + ":" + componentId);
    }

    @Override
    public ClientResponse<Boolean> getPrintShopAttachUploadFinishStatus( String componentName, int distributeId) {
        return Replies.ok(state.collect.isDownloaded("11:" + distributeId + ":" + componentName));
    }

    @Override
    public int getComponentIdByBookIdAndComName( String comName, long bookId) {
        return Collect.componentId(state, comName, bookId);
    }

}
