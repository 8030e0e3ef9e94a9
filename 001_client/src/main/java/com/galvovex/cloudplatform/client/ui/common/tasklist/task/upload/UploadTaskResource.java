/*
 * Describes one file in an upload task and tracks its upload in fixed-size pieces. The pieces are
 * built lazily the first time getNextUnFinishedPiece or getPieceCount is called with a piece size.
 * After that, uploaders take WAITING pieces one at a time, and setFinishedPieces applies the
 * server's set of finished piece indexes and recomputes the transferred byte count. saveProperties
 * and the Properties constructor write and read the same index-suffixed keys, so a resource can be
 * stored and restored.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload;

import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskResource;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;
import com.galvovex.cloudplatform.client.ui.publisher.collect.FilePiece;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/**
 * 描述: 上传文件资源
 */
public class UploadTaskResource extends TaskResource {
    /**
     * Upload job file id; null until setJobFileId is called, and saved as the text null while
     * unset.
     */
    private Integer jobFileId;
    private String fileRelativePath;
    /**
     * Per the constructor doc, true when the file came in through association after classification
     * rather than being picked by the user as a final draft.
     */
    private boolean typeSettingFile;
    // 该文件的所有分片
    private List<FilePiece> pieces;
    // 针对共享关联，本地文件有可能不存在，因此需要单独定义文件名称，在共享关联时返回文件名称
    private String fileName;
    // 记录文件最后修改时间
    private long fileTime;
    // 共享文件夹id
    private int shareDirId;
    protected static Logger logger = Util.getLogger("UploadTaskResource");

    /**
     * 共享关联时使用的构造函数，本地文件可能不存在
     *
     * @param filePath
     * @param fileName
     * @param shareDirId
     */
    public UploadTaskResource(String filePath, String fileName, int shareDirId, boolean typeSettingFile) {
        // Size 0 and no File object; the display path joins filePath and fileName with a
        // backslash, and fileTime stays 0.
        super(0, null, null, filePath + "\\" + fileName);
        this.fileName = fileName;
        this.shareDirId = shareDirId;
        this.typeSettingFile = typeSettingFile;
        this.fileRelativePath = filePath;
        this.resourceState = TaskState.UPLOAD_NOT_STARTED;
    }

    /**
     * 构造函数。
     *
     * @param fileSize         该资源的大小
     * @param file             该资源关联的文件
     * @param typeSettingFile  表示该资源是否是分类后关联上来的，还是用户选择发送的终稿文件
     * @param fileDisplayPath  文件在界面显示的相对路径
     * @param fileRelativePath 文件在本地的相对路径
     */
    public UploadTaskResource(long fileSize, File file, boolean typeSettingFile, String fileDisplayPath, String fileRelativePath) {
        super(fileSize, null, file, fileDisplayPath);
        // file must not be null here; its last-modified time is recorded once, at construction.
        fileTime = file.lastModified();
        this.typeSettingFile = typeSettingFile;
        this.fileRelativePath = fileRelativePath;
    }


    /**
     * 构造函数，该构造函数将从属性中加载内容
     *
     * @param prop
     * @param index
     */
    public UploadTaskResource(Properties prop, int index) {
        super(prop, index);
        // Keys are suffixed with the resource index so that several resources can share one
        // Properties object. Missing numeric keys fall back to 0 and a missing flag falls back to
        // false.
        // A resource saved before its upload job was created holds the text "null".
        String tempFileId = prop.getProperty("tempFileId" + index, "0");
        jobFileId = "null".equals(tempFileId) ? null : Integer.parseInt(tempFileId);
        fileRelativePath = prop.getProperty("fileRelativePath" + index);
        typeSettingFile = Boolean.parseBoolean(prop.getProperty("typeSettingFile" + index, "false"));
        shareDirId = Integer.parseInt(prop.getProperty("shareDirId" + index, "0"));
        fileName = prop.getProperty("fileName" + index);
        fileTime = Long.parseLong(prop.getProperty("fileTime" + index, "0"));
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getFileRelativePath() {
        return fileRelativePath;
    }

    @Override
    public void saveProperties(Properties prop, int index) {
        super.saveProperties(prop, index);
        prop.setProperty("shareDirId" + index, String.valueOf(shareDirId));
        prop.setProperty("fileName" + index, String.valueOf(fileName));
        prop.setProperty("fileTime" + index, String.valueOf(fileTime));
        // String.valueOf writes a null jobFileId as the text null, which the loading constructor
        // turns back into null.
        prop.setProperty("tempFileId" + index, String.valueOf(jobFileId));
        prop.setProperty("fileRelativePath" + index, fileRelativePath);
        prop.setProperty("typeSettingFile" + index, String.valueOf(typeSettingFile));
    }

    public void setJobFileId(int jobFileId) {
        this.jobFileId = jobFileId;
    }

    public Integer getJobFileId() {
        return jobFileId;
    }

    public boolean isTypeSettingFile() {
        return typeSettingFile;
    }

    /**
     * 将自己分成多片，如果文件为空文件，则不生成弄片
     *
     * @param pieceSize
     */
    private void splitToPieces(int pieceSize) {
        // Every piece except the last is pieceSize bytes, and the last takes the rest, so it can
        // approach twice pieceSize. Example: a 10-byte file with pieceSize 4 gives 10/4 = 2 pieces
        // of 4 and 6 bytes; a 3-byte file gives one 3-byte piece.
        ArrayList<FilePiece> pieces = new ArrayList<FilePiece>();
        File file = getFile();
        long fileLen = file.length();
        if (fileLen > 0) {
            int pieceCount = (int) (fileLen < pieceSize ? 1 : (fileLen / pieceSize));
            long start = 0;
            int size;
            for (int i = 0; i < pieceCount; i++) {
                size = (int) (i < pieceCount - 1 ? pieceSize : fileLen - (long) pieceSize * (pieceCount - 1));
                FilePiece piece = new FilePiece(this, i, start, size);
                start += size;
                pieces.add(piece);
            }
        }
        // Wrapped as unmodifiable so callers cannot add or drop pieces; a zero-length file ends
        // with an empty list rather than null, so splitting is not repeated.
        this.pieces = Collections.unmodifiableList(pieces);
    }

    /**
     * 取得一个尚未上传完成或者上传失败的文件切片。
     *
     * @param pieceSize
     * @return 如果所有切片都已经上传完成且都成功，则返回null，否则返回一个未上传完成或者上传失败的切片
     */
    public synchronized FilePiece getNextUnFinishedPiece(int pieceSize) {
        // Pieces are split on first use with the pieceSize the first caller passes; later calls
        // with other sizes do not re-split.
        if (pieces == null) {
            splitToPieces(pieceSize);
        }

        for (FilePiece piece : pieces) {
            if (piece.getState() == FilePiece.PieceState.WAITING) {// 选择状态为WAITING的piece上传，失败情况下需要重置状态为WAITING
                // Marking the piece UPLOADING inside this synchronized method keeps two callers
                // from receiving the same piece.
                piece.setState(FilePiece.PieceState.UPLOADING);
                return piece;
            }
        }
        return null;
    }

    public synchronized int getPieceCount(int pieceSize) {
        if (pieces == null) {
            splitToPieces(pieceSize);
        }
        return this.pieces.size();
    }

    /**
     * 设置文件片的上传状态。
     *
     * @param finishedPieceIndexList
     */
    public void setFinishedPieces(Set<Integer> finishedPieceIndexList) {
        StringBuilder log = new StringBuilder("置resource上传进度，uploadfilejobid：" + getJobFileId() + " finishedPieces(共" + finishedPieceIndexList + "片)：");
        long transfered = 0L;
        // pieces must already have been split by getNextUnFinishedPiece or getPieceCount before
        // this is called.
        for (FilePiece piece : pieces) {
            if (finishedPieceIndexList.contains(piece.getPieceIndex())) {
                piece.setState(FilePiece.PieceState.UPLOADED);
                transfered += piece.getPieceSize();
                log.append(piece.getPieceIndex()).append(",");
            } else {
                // reset is called on every piece missing from the server's set, including one this
                // client had already marked UPLOADED or UPLOADING.
                piece.reset();
            }
        }
        logger.info(log.toString());
        // transfered becomes the sum of the finished pieces' sizes; for example, pieces of 4 and 6
        // bytes with only index 1 listed give 6.
        this.transfered = transfered;
    }

    public String getFileName() {
        // A resource built without a File uses the name stored at construction or loaded from
        // properties.
        return getFile() == null ? fileName : getFile().getName();
    }

    public long getFileTime() {
        return fileTime;
    }

    public int getShareRootId() {
        return shareDirId;
    }

    public boolean isCompressFile() {
        if (getFileName() != null) {
            String fileNameLowerCase = getFileName().toLowerCase();
            // The match is on the lowercased name, so A.ZIP also counts as compressed.
            return fileNameLowerCase.endsWith(".zip") || fileNameLowerCase.endsWith(".7z") || fileNameLowerCase.endsWith(".rar");
        }
        return false;
    }

    @Override
    public synchronized boolean isTransferFinished() {
        // Before the pieces are split this reports true, as it also does for a zero-length file
        // whose piece list is empty.
        if (pieces != null) {
            for (FilePiece piece : pieces) {
                if (piece.getState() != FilePiece.PieceState.UPLOADED) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isAllPieceUploaded() {
        // Unlike isTransferFinished, failed pieces also count as done here, and the pieces must
        // already be split.
        for (FilePiece piece : pieces) {
            // 把所有上传完成的片和上传失败的片都算进去（否则无法继续上传）
            if (piece.getState() != FilePiece.PieceState.UPLOADED && !piece.failed()) {
                return false;
            }
        }
        return true;
    }

}
