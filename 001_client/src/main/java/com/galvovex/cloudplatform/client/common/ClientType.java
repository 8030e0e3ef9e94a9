/*
 * Lists the four client kinds. Each kind carries a numeric value, a display title, a client name
 * and a short protocol string, all read through plain getters.
 */
package com.galvovex.cloudplatform.client.common;

public enum ClientType {

    TYPESETTING_CLIENT(2, "排版客户端", "TypeSettingClient", "ftsc"),

    PUBLISHER_CLIENT(1, "出版管理客户端", "PublisherClient", "fcpc"),

    PRINTER_CLIENT(3, "印厂客户端", "PrinterClient", "fpc"),

    JOURNAL_CLIENT(4, "期刊管理客户端", "JournalClient", "fjc");

    /**
     * 对应数值
     */
    private final int value;
    /**
     * 客户端名称
     */
    private final String name;

    /**
     * 客户端协议
     */
    private final String protocol;
    /**
     * 主标题
     */
    private final String title;

    /**
     * The arguments arrive as value, title, name, protocol, which is not the field order, so the
     * second literal of each constant is its title.
     */
    ClientType(int value, String title, String name, String protocol) {
        this.value = value;
        this.title = title;
        this.name = name;
        this.protocol = protocol;
    }

    public int getValue() {
        return value;
    }

    public String getClientName() {
        return name;
    }

    public String getProtocolName() {
        return protocol;
    }

    /**
     * Returns the same protocol string as getProtocolName.
     */
    public String getProtocalName() {
        return protocol;
    }

    public String getMainTitle() {
        return title;
    }
}
