/*
 * Collects a print job's name, id, debug flag and ordered page items, then writes them as a
 * Properties file for a print process to read. Callers set the fields and add items, then call
 * saveToTempFile, which returns the file's path or null when writing fails.
 */
package com.galvovex.cloudplatform.client.ui.common.print;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 打印进程输入信息，会序列化为Properties写入到文件中
 */
class PrintProcessInfo {
    /**
     * 打印任务名称
     */
    private String printJobName;
    /**
     * 打印任务ID，打印完成时由打印进程原样返回
     */
    private String printJobId;
    /**
     * 待打印的页面
     */
    private final List<PrintProcessItem> items = new ArrayList<>();
    /**
     * 是否是Debug模式
     */
    private boolean debugMode;

    public void setPrintJobName(String printJobName) {
        this.printJobName = printJobName;
    }

    public void setPrintJobId(String printJobId) {
        this.printJobId = printJobId;
    }

    public void addItem(PrintProcessItem item) {
        items.add(item);
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public String saveToTempFile() {
        try {
            // The file goes to the system temp directory with a CP_ prefix and is deleted when the
            // JVM exits, so the print process must read it before then.
            File tempFile = File.createTempFile("CP_", ".properties");
            tempFile.deleteOnExit();

            Properties prop = new Properties();
            // The job name and job id must be set before saving, because Properties rejects a null
            // value with a NullPointerException.
            prop.setProperty("PrintJobName", printJobName);
            prop.setProperty("PrintJobId", printJobId);
            prop.setProperty("DebugMode", String.valueOf(debugMode));
            // ItemCount tells the reader how many Item_ key groups to read. Two items, for
            // example, give Item_0_* and Item_1_*.
            prop.setProperty("ItemCount", String.valueOf(items.size()));
            int i = 0;
            for (PrintProcessItem item : items) {
                // Keys are zero-based and follow the order the items were added.
                prop.setProperty("Item_" + i + "_RIPJobId", String.valueOf(item.getRipJobId()));
                prop.setProperty("Item_" + i + "_PageNo", String.valueOf(item.getPageNo()));
                prop.setProperty("Item_" + i + "_X", String.valueOf(item.getX()));
                prop.setProperty("Item_" + i + "_Y", String.valueOf(item.getY()));
                i++;
            }

            try (OutputStream output = new FileOutputStream(tempFile)) {
                prop.store(output, null);
            }
            return tempFile.getAbsolutePath();
        } catch (IOException e) {
            // An IOException is only printed here, and the method falls through to return null,
            // which callers must handle.
            e.printStackTrace();
        }
        return null;
    }
}
