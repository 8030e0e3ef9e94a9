/*
 * Pairs an untyped file object with an optional page so one annotation target can describe either
 * a file or one of its pages; each typed getter returns null unless the file has that type.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile;

import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

/** 文件和页面，主要在页面上执行批注时使用，因为批注既可以是文件批注也可以是页面批注 */
public class FileAndPage {
    private Object file;
    private ResourceFilePage page;

    public FileAndPage(Object file, ResourceFilePage page) {
        this.file = file;
        this.page = page;
    }

    public FileProofRecordJson getProofFile() {
        return file instanceof FileProofRecordJson ? (FileProofRecordJson) file : null;
    }

    public BookFsApiJson getBookFsFile() {
        return file instanceof BookFsApiJson ? (BookFsApiJson) file : null;
    }

    public ResourceFilePage getPage() {
        return page;
    }
}
