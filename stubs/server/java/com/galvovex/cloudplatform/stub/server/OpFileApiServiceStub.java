/*
 * Server stand-in: not the platform's server. Implements the client's OpFileApiService.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.ui.publisher.collect.OpFileApiService;
import com.galvovex.mrp.web.jsonEntity.FileProcessStatusJson;
import com.galvovex.mrp.web.jsonEntity.FileUploadConfig;
import com.galvovex.mrp.web.jsonEntity.RedoUploadJobCheckResult;
import com.galvovex.mrp.web.jsonEntity.UploadFileInfoJson;
import com.galvovex.mrp.web.jsonEntity.UploadShareFileInfoJson;
import com.galvovex.mrp.web.jsonEntity.UploadShareFileJson;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentApiJson;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.enumpackage.FileProcessStatus;
import com.galvovex.mrp.web.jsonEntity.enumpackage.FileProofState;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Answers the client's file-service calls from one shared State, mostly by passing them to its
 * collect, uploads, revisions, font2Path and shareLinks parts and wrapping results with Replies.
 * An upload starts in createUploadJob, which checks the proof version or the book and answers with
 * the job id followed by the file ids. Pieces then arrive through uploadFilePiece, and a finish
 * call puts them together and records them. Once cancelFileUploadJob flags a job as cancelled, the
 * piece, progress and finish calls answer with an error.
 */
public class OpFileApiServiceStub implements OpFileApiService {

    private final State state;

    public OpFileApiServiceStub(State state) {
        this.state = state;
    }

    /**
     * nodeType and distributeId are ignored here: the folder is made from the name, book and
     * parent alone.
     */
    @Override
    public ClientResponse<BookFsApiJson> createFolder( String textFolderName, long bookId, long parentId, int nodeType, int distributeId) {
        return state.collect.createFolder(state, textFolderName, bookId, parentId);
    }

    @Override
    public ClientResponse<LinkedHashMap<String, BookFsApiJson>> createFolders( long bookId, long parentId, int nodeType, List<String> names) {
        // Any call throws UnsupportedOperationException instead of returning the ClientResponse
        // the method's type promises.
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<Integer> getFileStatusPollTime() {
        return Replies.ok(state.uploads.pollTimeMillis);
    }

    /**
     * componentName and distributeId are ignored; only bookFsId picks what is deleted.
     */
    @Override
    public ClientResponse<String> deleteFileOrFolder( long bookFsId, String componentName, int distributeId) {
        return state.collect.delete(state, bookFsId);
    }

    /**
     * comName and distributeId are ignored; only bookFsId and the new name are used.
     */
    @Override
    public ClientResponse<String> renameFileOrFolder( long bookFsId, String newName, String comName, int distributeId) {
        return state.collect.rename(state, bookFsId, newName);
    }

    @Override
    public ClientResponse<List<FileProcessStatusJson>> getFilesProcessStatusAndProgress(List<Integer> bookFsIds, boolean isFont2Path) {
        if (isFont2Path) {
            try {
                return Replies.ok(state.font2Path.poll(state, bookFsIds));
            } catch (IOException e) {
                return Replies.error(1, e.getMessage());
            }
        }
        return Replies.ok(state.uploads.processStatus(bookFsIds));
    }

    @Override
    public ClientResponse<FileUploadConfig> getFileUploadConfig() {
        return Replies.ok(state.uploads.config);
    }

    @Override
    public ClientResponse<List<Integer>> createUploadJob( int componentId, int proofVersionId, long bookId, List<UploadFileInfoJson> fileInfos) {
        if (fileInfos == null || fileInfos.isEmpty()) {
            return Replies.error(1, "没有要上传的文件");
        }
        if (proofVersionId > 0) {
            // A proof upload goes to a version of the component that is still being typeset.
            ProofVersionJson version;
            synchronized (state) {
                version = state.versions.stream().filter(v -> Integer.valueOf(proofVersionId).equals(v.getId())).findFirst().orElse(null);
            }
            if (version == null) {
                return Replies.error(2, "该校次已被删除");
            }
            if (version.getCompId() != componentId) {
                return Replies.error(3, "该校次不属于该" + "组件");
            }
        } else if (bookId > 0) {
            boolean known;
            synchronized (state) {
                known = state.books.stream().anyMatch(b -> b.getId() == bookId);
            }
            if (!known) {
                return Replies.error(1, "书刊不存在");
            }
        }
        Uploads.Job job = state.uploads.createJob(componentId, proofVersionId, bookId,
                Session.current().user().account.getUserName(), fileInfos);
        List<Integer> ids = new ArrayList<>();
        ids.add(job.id);
        job.files.forEach(f -> ids.add(f.id));
        return Replies.ok(ids);
    }

    @Override
    public ClientResponse<List<Integer>> createUploadFileShareJob( long bookId, int componentId, int proofVersionId, boolean isAutoSign, List<UploadShareFileInfoJson> fileInfos) {
        // the server copies the share files in at once: the job is finished as it is made
        List<UploadFileInfoJson> infos = state.revisions.jobs.shareFileInfos(state, fileInfos);
        ClientResponse<List<Integer>> made = infos == null ? Replies.error(1, "共享文件不存在") : createUploadJob(componentId, proofVersionId, bookId, infos);
        if (made.getCode() == 0) {
            Uploads.Job job = state.uploads.job(made.getData().get(0));
            // the copies are the job's files, as an upload's pieces put together are: their pages are drawn from them
            for (int i = 0; i < fileInfos.size(); i++) {
                UploadShareFileInfoJson info = fileInfos.get(i);
                job.files.get(i).assembled = state.collect.shareFile(info.getShareDirId(), info.getFilePath(), info.getFileName());
            }
            state.uploads.recordProofFiles(state, job);
        }
        return made;
    }

    @Override
    public ClientResponse<List<Integer>> finishShareContactFile( long bookId, int componentId, long bookFsId, int distributeId, List<UploadShareFileInfoJson> fileInfos) {
        return state.collect.linkShareFiles(state, bookId, componentId, bookFsId, distributeId, fileInfos);
    }

    @Override
    public ClientResponse<Map<Integer, List<UploadShareFileJson>>> finishBatchShareContactFile( List<UploadShareFileInfoJson> fileInfos) {
        return state.collect.linkBatch(state, fileInfos);
    }

    /**
     * distributeId is ignored here.
     */
    @Override
    public ClientResponse<String> finishUploadJob( long parentBookFsId, int jobId, int distributeId, Map<String, String> targetNameMap) throws IOException {
        return state.collect.finishUpload(state, parentBookFsId, jobId, targetNameMap);
    }

    @Override
    public ClientResponse<String> finishProofFileUploadJob( int jobId) throws IOException {
        Uploads.Job job = state.uploads.job(jobId);
        if (job == null || job.cancelled) {
            return Replies.error(4, "上传任务已失效");
        }
        String broken = state.uploads.assemble(job);
        if (broken != null) {
            return Replies.error(2, "文件不完整：" + broken);
        }
        state.uploads.recordProofFiles(state, job);
        return Replies.ok(null);
    }

    @Override
    public ClientResponse<String> finishDecompressUploadJob( int jobId) {
        Uploads.Job job = state.uploads.job(jobId);
        if (job == null || job.cancelled) {
            return Replies.error(4, "上传任务已失效");
        }
        // the PDFs in the job's zip files become proof files of its version; the zip files themselves are none
        FileProofRecordJson model = new FileProofRecordJson();
        model.setCompId(job.componentId);
        model.setVersionId(job.proofVersionId);
        model.setFileStatus(FileProofState.UNCOMMITTED.getValue());
        for (Uploads.JobFile file : job.files) {
            String name = file.info.getFileName().toLowerCase();
            if (name.endsWith(".7z") || name.endsWith(".rar")) {
                return Replies.error(1, "不支持的压缩格式：" + file.info.getFileName());
            }
            if (!name.endsWith(".zip") || file.assembled == null) {
                continue;
            }
            synchronized (state) {
                try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(file.assembled.toPath()))) {
                    for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                        String entryName = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
                        if (!entry.isDirectory() && entryName.toLowerCase().endsWith(".pdf")) {
                            try (PDDocument doc = Loader.loadPDF(zip.readAllBytes())) {
                                state.revisions.savePdf(state, state.revisions.newProofFile(state, model, entryName), doc);
                            }
                        }
                    }
                } catch (IOException e) {
                    return Replies.error(1, "解压失败：" + file.info.getFileName());
                }
                state.files.removeIf(f -> f.getId() == file.id);
            }
        }
        return Replies.ok(null);
    }

    @Override
    public ClientResponse<String> finishPageRecombineTempFileUploadJob( int jobId) throws IOException {
        Uploads.Job job = state.uploads.job(jobId);
        if (job == null || job.cancelled) {
            return Replies.error(1, "未查询到上传任务");
        }
        String broken = state.uploads.assemble(job);
        if (broken != null) {
            return Replies.error(1, "文件不完整：" + broken);
        }
        state.uploads.finishedAs(job, Uploads.Kind.PAGE_RECOMBINE_TEMP_FILE);
        return Replies.ok(null);
    }

    @Override
    public ClientResponse<String> cancelFileUploadJob( int uploadJobId) throws IOException {
        Uploads.Job job = state.uploads.job(uploadJobId);
        if (job == null) {
            // A job never created (the task was cancelled before it started) has nothing to stop.
            return uploadJobId <= 0 ? Replies.ok(null) : Replies.error(1, "未查询到上传任务");
        }
        synchronized (state.uploads) {
            job.cancelled = true;
        }
        return Replies.ok(null);
    }

    @Override
    public ClientResponse<RedoUploadJobCheckResult> redoUploadJobCheck( int uploadJobId, int componentId, Map<Object, String> files) {
        Uploads.Job job = state.uploads.job(uploadJobId);
        if (uploadJobId > 0 && job == null) {
            return Replies.error(1, "未查询到上传任务");
        }
        // the files go to the component's newest version
        RedoUploadJobCheckResult result = new RedoUploadJobCheckResult();
        List<ProofVersionJson> versions = state.revisions.versions(state, componentId).getData();
        BookComponentApiJson component = state.findComponent(componentId);
        if (component != null) {
            result.setBookName(component.getBookName());
            result.setComponentName(component.getComName());
        }
        if (!versions.isEmpty()) {
            result.setProofVersionId(versions.get(0).getId());
            result.setProofVersionName(versions.get(0).getVersionNo());
            result.setProofVersionStatus(versions.get(0).getStatus());
        }
        result.setFilesToUpload(state.uploads.filesToUpload(job));
        return Replies.ok(result);
    }

    @Override
    public ClientResponse<String> redoUploadJob( int uploadJobId, int proofVersionId, boolean reUploadFiles, Map<Integer, UploadFileInfoJson> pathResMap) {
        Uploads.Job job = state.uploads.job(uploadJobId);
        if (job == null) {
            return Replies.error(1, "未查询到上传任务");
        }
        if (state.revisions.versions(state, job.componentId).getData().stream().noneMatch(v -> v.getId() == proofVersionId)) {
            return Replies.error(2, "该校次已被删除");
        }
        state.uploads.redo(job, proofVersionId, reUploadFiles, pathResMap);
        return Replies.ok(null);
    }

    /**
     * disableMultiPartFileAutoParse is ignored; the piece body and its MD5 are always read in
     * full.
     */
    @Override
    public ClientResponse<String> uploadFilePiece( boolean disableMultiPartFileAutoParse, int jobId, int jobFileId, int pieceIndex, long pieceStartOffset, int pieceSize, int totalPieceCount, String pieceMask, InputStream pieceFileContent, InputStream pieceFileMD5) throws IOException, InterruptedException {
        Uploads.Job job = state.uploads.job(jobId);
        Uploads.JobFile file = job == null ? null : state.uploads.jobFile(jobFileId);
        if (job == null || job.cancelled || file == null || !job.files.contains(file)) {
            return Replies.error(-1, "未查询到上传任务");
        }
        byte[] data = pieceFileContent == null ? new byte[0] : pieceFileContent.readAllBytes();
        byte[] md5 = pieceFileMD5 == null ? null : pieceFileMD5.readAllBytes();
        state.uploads.hold.step();
        String refused = state.uploads.putPiece(job, file, pieceIndex, pieceStartOffset, pieceSize, totalPieceCount,
                pieceMask, data, md5);
        return refused == null ? Replies.ok(null) : Replies.error(FileProcessStatus.VALIDATE_FAILED.getValue(), refused);
    }

    @Override
    public ClientResponse<HashMap<Integer, Set<Integer>>> getUploadJobProgress( int uploadJobId) {
        Uploads.Job job = state.uploads.job(uploadJobId);
        if (job == null || job.cancelled) {
            return Replies.error(1, "未查询到上传任务");
        }
        return Replies.ok(state.uploads.progress(job));
    }

    @Override
    public ClientResponse<Map<String, Double>> getShareContactFileProgress( int importFileBookLogId) {
        Map<String, Double> progress = state.shareLinks.poll(importFileBookLogId);
        return progress == null ? Replies.error(1, "关联记录不存在") : Replies.ok(progress);
    }

    @Override
    public ClientResponse<Map<String, Double>> getBatchShareContactFileProgress( int batchContactFileJobId) {
        Map<String, Double> progress = state.shareLinks.pollBatch(batchContactFileJobId);
        return progress == null ? Replies.error(1, "批量关联记录不存在") : Replies.ok(progress);
    }

}
