/*
 * Server stand-in: not the platform's server. The attachments of refused pages: the revise jobs
 * (ProofJobs) record a refused page's reason and its attachments' names; the files uploaded with
 * them are kept here, to be downloaded and deleted from the proof-file window's side bar.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.proof.PageProofAttachmentJson;
import com.galvovex.mrp.web.jsonEntity.proof.PageProofRecordJson;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;

public class PageAttachments {

    /** An uploaded attachment: its file and the page whose record lists it. */
    private static final class Kept {
        final File file;
        final int fileProofId;
        final int pageNo;

        Kept(File file, int fileProofId, int pageNo) {
            this.file = file;
            this.fileProofId = fileProofId;
            this.pageNo = pageNo;
        }
    }

    private final Map<Integer, Kept> kept = new HashMap<>();

    /** Refuses the page with its reason as the revise jobs do, and keeps the files of the attachments it adds. */
    ClientResponse<String> refuse(State state, List<File> files, int fileProofId, int pageNo, String content) {
        ClientResponse<String> reply = state.revisions.jobs.pageError(state, files, fileProofId, pageNo, content);
        PageProofRecordJson record = state.revisions.jobs.pageErrorRecord(fileProofId, pageNo);
        if (reply.getCode() == 0 && record != null && files != null && !files.isEmpty()) {
            synchronized (state.revisions.jobs) {
                List<PageProofAttachmentJson> list = record.getProofAttachmentList();
                synchronized (this) {
                    for (int i = 0; i < files.size(); i++) {
                        kept.put(list.get(list.size() - files.size() + i).getId(), new Kept(files.get(i), fileProofId, pageNo));
                    }
                }
            }
        }
        return reply;
    }

    synchronized HttpEntity download(int attachmentId) throws HttpResponseException {
        Kept k = kept.get(attachmentId);
        if (k == null || !k.file.isFile()) {
            throw new HttpResponseException(404, "附件不存在");
        }
        return new FileEntity(k.file, ContentType.APPLICATION_OCTET_STREAM);
    }

    /** Takes the attachment off its page's record. */
    ClientResponse<String> delete(State state, int attachmentId) {
        Kept k;
        synchronized (this) {
            k = kept.remove(attachmentId);
        }
        PageProofRecordJson record = k == null ? null : state.revisions.jobs.pageErrorRecord(k.fileProofId, k.pageNo);
        if (record == null) {
            return Replies.error(1, "附件不存在");
        }
        synchronized (state.revisions.jobs) {
            record.getProofAttachmentList().removeIf(a -> a.getId() == attachmentId);
        }
        try {
            java.nio.file.Files.deleteIfExists(k.file.toPath());
        } catch (IOException e) {
            // the record no longer lists it
        }
        return Replies.ok("");
    }
}
