package com.galvovex.cloudplatform.client.ui.printer.orderlist;

/**
 * Navigation parameter of the order lists: the list opens the progress feedback dialog of this
 * order (from a 印制单进度反馈 message).
 */
public class OrderListParam {
    /**
     * orderId is a distribute id as OrderClientService uses it; stateFeedBack holds one of the
     * feedback codes of updateDistributePrintingFeedBackState.
     */
    private final int orderId;
    private final int stateFeedBack;

    public OrderListParam(int orderId, int stateFeedBack) {
        this.orderId = orderId;
        this.stateFeedBack = stateFeedBack;
    }

    public int getOrderId() {
        return orderId;
    }
}
