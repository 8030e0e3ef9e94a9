/*
 * Bundles a page box, a proof version, a file proof record and a target page given at
 * construction, and exposes them only through getters.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile;

import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.AnnotationTargetPage;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

public class AnnotationToolActivateParam {
    private PageBox pageBox;
    private ProofVersionJson proofVersion;
    private FileProofRecordJson fileProofRecord;
    private AnnotationTargetPage targetPage;
    
    /**
     * No argument is checked, so any of the four may be null and is returned by its getter as
     * given.
     */
    public AnnotationToolActivateParam(PageBox pageBox, ProofVersionJson proofVersion, FileProofRecordJson fileProofRecord, AnnotationTargetPage targetPage) {
        this.pageBox = pageBox;
        this.proofVersion = proofVersion;
        this.fileProofRecord = fileProofRecord;
        this.targetPage = targetPage;
    }

    public PageBox getPageBox() {
        return pageBox;
    }

    public ProofVersionJson getProofVersion() {
        return proofVersion;
    }

    public FileProofRecordJson getFileProofRecord() {
        return fileProofRecord;
    }

    public AnnotationTargetPage getTargetPage() {
        return targetPage;
    }
}
