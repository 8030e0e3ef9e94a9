/*
 * A value object holding a bookFsId and a FileProofRecordJson that are set only in the constructor
 * and read through two getters; no method changes either field afterwards.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile;

import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

public class FileProcessFinishedEvent {

    private long bookFsId;

    private FileProofRecordJson newFile;

    public FileProcessFinishedEvent(long bookFsId, FileProofRecordJson newFile) {
        this.bookFsId = bookFsId;
        this.newFile = newFile;
    }

    public long getBookFsId() {
        return bookFsId;
    }

    public FileProofRecordJson getNewFile() {
        return newFile;
    }

}
