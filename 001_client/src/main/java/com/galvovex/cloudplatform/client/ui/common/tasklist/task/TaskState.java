package com.galvovex.cloudplatform.client.ui.common.tasklist.task;

/**
 * 任务(及任务资源)的状态。toString()返回界面上显示的状态文字。
 *
 * <p>Names are stored in task record files (name()/valueOf), so constants must not be renamed.
 * "Running" covers the waiting (not started) states too: a queued task only runs while its state
 * is a running one, and the server-side processing phases (decompress, normalize, preflight,
 * preview, font-to-path) count as running while the client polls them.
 */
public enum TaskState {
    // 上传
    UPLOAD_NOT_STARTED("等待上传", true),
    UPLOADING("正在上传", true),
    UPLOAD_PAUSED("上传已暂停", false),
    UPLOAD_VERIFYING("正在保存文件", true),
    UPLOAD_VERIFY_FAILED("文件校验失败", false),
    UPLOAD_FINISHED("上传完成", false),
    UPLOAD_FAILED("上传失败", false),
    UPLOAD_CANCELED("上传已取消", false),
    UPLOAD_TASK_DELETED("上传任务已删除", false),

    // 上传后服务器端的处理
    DECOMPRESSING("正在解压文件", true),
    DECOMPRESS_FAILED("解压文件失败", false),
    NORMALIZING("正在生成及优化PDF", true),
    NORMALIZE_FAILED("PDF生成失败", false),
    PREFLIGHTING("正在进行印刷适性检查", true),
    PREFLIGHT_FAILED("印刷适性检查失败", false),
    GENERATING_PREVEW_IMAGES("正在生成预览图", true),
    GENPREVIEW_FAILED("生成预览图失败", false),

    // 共享联系单
    SHARE_CONTACT("正在关联文件", true),
    SHARE_CONTACT_FINISHED("关联完成", false),
    SHARE_CONTACT_FAILED("关联失败", false),

    // 下载
    DOWNLOAD_NOT_STARTED("等待下载", true),
    DOWNLOADING("正在下载", true),
    DOWNLOAD_PAUSED("下载已暂停", false),
    DOWNLOAD_VERIFYING("正在校验文件", true),
    DOWNLOAD_VERIFY_FAILED("文件校验失败", false),
    DOWNLOAD_ADDING_WATER_MARK("正在添加水印", true),
    DOWNLOAD_FINISHED("下载完成", false),
    DOWNLOAD_FAILED("下载失败", false),
    DOWNLOAD_CANCELED("下载已取消", false),
    DOWNLOAD_TASK_DELETED("下载任务已删除", false),

    // 入库
    INSTORGE_NOT_STARTED("等待入库", true),
    INSTORGING("正在入库", true),
    INSTORGE_PAUSED("入库已暂停", false),
    INSTORGE_VERIFY_FAILED("入库校验失败", false),
    INSTORGE_FINISHED("入库完成", false),
    INSTORGE_FAILED("入库失败", false),

    // 转曲
    FONT_2_PATH_NOT_STARTED("等待转曲", true),
    FONT_2_PATHING("正在转曲", true),
    FONT_2_PATH_FINISH("转曲完成", false),
    FONT_2_PATH_FAILED("转曲失败", false),
    FONT_2_PATH_CANCELED("转曲已取消", false);

    private final String displayText;
    private final boolean running;

    TaskState(String displayText, boolean running) {
        this.displayText = displayText;
        this.running = running;
    }

    /** 任务正在等待或执行中 */
    public boolean isRunning() {
        return running;
    }

    public boolean isPaused() {
        return this == UPLOAD_PAUSED || this == DOWNLOAD_PAUSED || this == INSTORGE_PAUSED;
    }

    /**
     * Only client-side transfers can be paused (the transfer loops and the MD5 check stop on the
     * paused state); server-side phases, in-storage and font-to-path tasks cannot.
     */
    public boolean canPause() {
        switch (this) {
            // The waiting states can be paused too, so a queued transfer can be paused before it
            // starts.
            case UPLOAD_NOT_STARTED:
            case UPLOADING:
            case DOWNLOAD_NOT_STARTED:
            case DOWNLOADING:
            case DOWNLOAD_VERIFYING:
                return true;
            default:
                return false;
        }
    }

    public boolean canResume() {
        // Only the three paused states can be resumed.
        return isPaused();
    }

    /** In-storage tasks have no cancel operation. */
    public boolean canCancel() {
        // Any waiting, running or paused task can be cancelled except in-storage ones. For
        // example, DECOMPRESSING can be cancelled but INSTORGING cannot.
        return (isRunning() || isPaused()) && !isInStorge();
    }

    /** 已结束(完成或失败)的任务可从列表中删除 */
    public boolean canRemove() {
        // Server-side phases count as running, so a task still in DECOMPRESSING cannot be removed.
        return !isRunning() && !isPaused();
    }

    /** 已结束的上传、下载任务可重做 */
    public boolean canRedo() {
        // Uploads that failed in a server phase after the upload can be redone. Cancelled tasks
        // and in-storage, share and font-to-path states cannot.
        switch (this) {
            case UPLOAD_FINISHED:
            case UPLOAD_FAILED:
            case UPLOAD_VERIFY_FAILED:
            case DECOMPRESS_FAILED:
            case NORMALIZE_FAILED:
            case PREFLIGHT_FAILED:
            case GENPREVIEW_FAILED:
            case DOWNLOAD_FINISHED:
            case DOWNLOAD_FAILED:
            case DOWNLOAD_VERIFY_FAILED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Whether the client may exit without interrupting the task: a task that is over, or one whose
     * remaining work runs on the server (its state is polled again after the next start).
     */
    public boolean canClientExit() {
        switch (this) {
            case DECOMPRESSING:
            case NORMALIZING:
            case PREFLIGHTING:
            case GENERATING_PREVEW_IMAGES:
            case FONT_2_PATHING:
                return true;
            default:
                // For example, DOWNLOADING blocks the exit, while DOWNLOAD_PAUSED and
                // UPLOAD_FAILED do not.
                return !isRunning();
        }
    }

    private boolean isInStorge() {
        return this == INSTORGE_NOT_STARTED || this == INSTORGING || this == INSTORGE_PAUSED;
    }

    @Override
    public String toString() {
        // This is display text only. Stored records use name().
        return displayText;
    }
}
