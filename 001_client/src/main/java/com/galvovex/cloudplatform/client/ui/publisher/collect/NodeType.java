/*
 * Lists the file library node types with a display label and a numeric code; toString returns the
 * label, so controls show it, and valueOf(int) turns a code back into a constant by scanning all
 * of them.
 */
package com.galvovex.cloudplatform.client.ui.publisher.collect;

/**
 * 节点类型  1：素材文件库,2：制作文件库,3：当前校次文件库,4：历史校次文件库,5：制作对比文件库,6：终稿文件库,7：低精度文件库,9：印刷附件库,10：排版附件库,11：印厂附件库
 */
public enum NodeType {
    /**
     * Codes are explicit and are not ordinals: PRINT_ATTACHMENT has ordinal 7 but code 9.
     */
    MATERIALFILE("素材文件库",1),
    TYPESETTINGFILE("制作文件库",2),
    CUR_PROOF_FILE("当前校次文件库",3),

    FINISHED_FILE_ARCHIVE("历史校次文件库",4),
    TYPESETTING_COMPARE_FILE("制作对比文件库",5),
    FINAL_PRODUCT_FILE("终稿文件库",6),
    DROP_DPI_FILE("低精度文件库",7),
   PRINT_ATTACHMENT("印刷附件库",9),
    TYPESET_ATTACHMENT("排版附件库",10),
    PRINTSHOP_ATTACHMENT("印厂附件库",11);
    private String dispText;
    private int value;

    NodeType(String dispText, int value) {
        this.dispText = dispText;
        this.value = value;
    }

    @Override
    public String toString() {
        return dispText;
    }

    public int getValue(){
        return this.value;
    }

    // 未匹配到的值返回制作对比文件库
    public static NodeType valueOf(int value) {
        // This overload takes an int and sits beside the built-in valueOf(String); it returns the
        // first constant with an equal code.
        for (NodeType type : values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return TYPESETTING_COMPARE_FILE;
    }

}
