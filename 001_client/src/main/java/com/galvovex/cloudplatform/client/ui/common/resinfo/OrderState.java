/*
 * Maps print-order status codes to constants whose toString returns the display label.
 */
package com.galvovex.cloudplatform.client.ui.common.resinfo;

public enum OrderState {

    TO_BE_DISTRIBUTED(20, "待分发"),
    TO_BE_RECEIVE(30, "待印厂接收"),
    PRE_PRESS(40, "印前中"),
    PRESS(41, "印刷中"),
    POST_PRESS(42, "印后中"),
    DELIVERING(50, "配送中"),
    COMPLETED(60, "订单已完成"),
    CANCELLED(70, "订单已取消");

    private String dispText;
    private int code;

    private OrderState(int code, String dispText) {
        this.code = code;
        this.dispText = dispText;
    }

    public String toString() {
        return dispText;
    }

    public int getCode() {
        return code;
    }

    /**
     * Searches the constants one by one and returns null for any code not listed, such as 45.
     */
    public static OrderState getOrderStateByCode(int code) {
        for (OrderState state : OrderState.values()) {
            if (state.getCode() == code)
                return state;
        }

        return null;
    }
}
