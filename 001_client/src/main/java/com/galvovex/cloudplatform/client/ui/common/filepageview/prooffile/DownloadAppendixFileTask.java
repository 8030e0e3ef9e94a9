/*
 * Background task that downloads one proof attachment over HTTP, writes it to a local file while
 * reporting byte progress, and optionally opens it with the desktop's default application. With
 * open set, the given file is treated as a directory and a new name is generated inside it;
 * otherwise it is the exact target path.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile;

import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.revise.errordialog.PageErrorStateService;
import com.galvovex.mrp.web.jsonEntity.proof.PageProofAttachmentJson;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.UUID;

import javafx.concurrent.Task;

import org.apache.http.HttpEntity;

public class DownloadAppendixFileTask extends Task<Void> {

    private PageProofAttachmentJson appendixJson;
    private File file;
    private boolean open;

    /**
     * 下载附件并且打开功能
     *
     * @param appendixJson 附件信息
     * @param file         保存到本地的文件位置
     * @param open         是否下载到本地后点击打开
     */
    public DownloadAppendixFileTask(PageProofAttachmentJson appendixJson, File file, boolean open) {
        this.appendixJson = appendixJson;
        this.file = file;
        this.open = open;
    }

    @Override
    protected Void call() throws Exception {

        PageErrorStateService errorSvc = ServiceFactory.defaultInstance().getServiceImpl(PageErrorStateService.class);
        HttpEntity entity = errorSvc.downloadAppendix(appendixJson.getId());

        // The random UUID prefix gives each opened copy its own name, e.g. dir/uuid_report.pdf, so
        // opening the same attachment twice does not overwrite the earlier copy.
        file = open ? new File(file, UUID.randomUUID() + "_" + baseName(appendixJson.getOldName())) : file;
        file.getParentFile().mkdirs();

        // HttpEntity reports a negative length when the size is unknown; that value is passed to
        // updateProgress unchanged as the total.
        long contentLength = entity.getContentLength();
        this.updateProgress(0, contentLength);
        byte[] buf = new byte[8192];
        // Both streams close at the end of this block, before the file is opened, so the opened
        // file holds the complete download; any IOException propagates and fails the task.
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
             InputStream in = entity.getContent();) {
            int n;
            long has = 0;
            while ((n = in.read(buf)) != -1) {
                has += n;
                bos.write(buf, 0, n);
                this.updateProgress(has, contentLength);
            }
        }

        // 打开文件
        if (open) {
            Util.desktopOpen(file);
        }
        return null;
    }

    /**
     * Keeps only the text after the last forward or back slash, e.g. scans\p1/att.pdf gives
     * att.pdf; a name with neither separator stays whole because lastIndexOf returns -1 and
     * substring starts at 0.
     */
    private static String baseName(String name) {
        if (name == null) {
            return null;
        }
        int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return new File(name.substring(index + 1)).getName();
    }

}
