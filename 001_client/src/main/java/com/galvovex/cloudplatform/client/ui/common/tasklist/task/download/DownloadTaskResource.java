/*
 * One file to download. It adds the order id and the server file id to the base resource, and both
 * are written to and read from Properties with the resource index as the key suffix.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist.task.download;

import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskResource;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;

import java.io.File;
import java.util.Properties;

/**
 * 描述: 下载文件资源
 */
public class DownloadTaskResource extends TaskResource {
    // 所属印制单id，非印制单文件为-1
    private long orderId;
    private long bookFsId;

    /**
     * 构造函数。
     *
     * @param orderId         印制单id，非印制单文件传-1
     * @param bookFsId        服务器上的文件id
     * @param fileSize        文件大小
     * @param md5             文件的md5，为空时不校验
     * @param file            下载保存到的本地文件
     * @param fileDisplayPath 文件在界面显示的路径
     */
    public DownloadTaskResource(long orderId, long bookFsId, long fileSize, String md5, File file, String fileDisplayPath) {
        super(fileSize, md5, file, fileDisplayPath);
        this.orderId = orderId;
        this.bookFsId = bookFsId;
        // A new resource starts as DOWNLOAD_NOT_STARTED; the Properties constructor leaves the
        // state to the superclass.
        this.resourceState = TaskState.DOWNLOAD_NOT_STARTED;
    }

    /**
     * 构造函数，该构造函数将从属性中加载内容
     */
    public DownloadTaskResource(Properties prop, int index) {
        super(prop, index);
        // A missing orderId loads as -1, a non-order file. A missing bookFsId makes parseLong
        // throw a NumberFormatException.
        this.orderId = Long.parseLong(prop.getProperty("orderId" + index, "-1"));
        this.bookFsId = Long.parseLong(prop.getProperty("bookFsId" + index));
    }

    public long getOrderId() {
        return orderId;
    }

    public long getBookFsId() {
        return bookFsId;
    }

    @Override
    public void saveProperties(Properties prop, int index) {
        super.saveProperties(prop, index);
        // Keys are the name plus the index, for example "orderId2" and "bookFsId2" for index 2,
        // matching the loading constructor.
        prop.setProperty("orderId" + index, String.valueOf(orderId));
        prop.setProperty("bookFsId" + index, String.valueOf(bookFsId));
    }
}
