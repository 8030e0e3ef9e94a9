/*
 * Server stand-in: not the platform's server. The upload jobs of OpFileApiServiceStub: it keeps
 * each file's pieces in a work folder, checks them (size, place, MD5 after the XOR mask), puts the
 * file together at the finish call and records it under its book folder or proof version; it
 * keeps when that was done (the task list's processing times) and starts a job again (redo).
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.mrp.web.jsonEntity.FileProcessStatusJson;
import com.galvovex.mrp.web.jsonEntity.FileUploadConfig;
import com.galvovex.mrp.web.jsonEntity.UploadFileInfoJson;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.enumpackage.FileProcessStatus;
import com.galvovex.mrp.web.jsonEntity.enumpackage.FileProofState;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Uploads {

    /** Seed: the piece settings handed to the client (getFileUploadConfig). */
    public FileUploadConfig config;
    /** Seed: the interval, in ms, the client waits between file status polls. */
    public int pollTimeMillis;
    /** Holds each piece that arrives, before it is kept, while a test has put it on. */
    @JsonIgnore
    public final Hold hold = new Hold();

    /** Kinds of upload job, by the finish call that ends them. */
    public enum Kind { MATERIAL, PROOF_FILE, PAGE_RECOMBINE_TEMP_FILE }

    public static class Job {
        public final int id;
        public final int componentId;
        public int proofVersionId;
        public final long bookId;
        public final String userName;
        public final List<JobFile> files = new ArrayList<>();
        public boolean cancelled;
        public Kind finishedAs;
        /** When its files were handed in for processing, put together and recorded (ms; 0 until then). */
        long handedIn, assembledAt, processedAt;

        Job(int id, int componentId, int proofVersionId, long bookId, String userName) {
            this.id = id;
            this.componentId = componentId;
            this.proofVersionId = proofVersionId;
            this.bookId = bookId;
            this.userName = userName;
        }
    }

    public static class JobFile {
        public final int id;
        public final UploadFileInfoJson info;
        /** Piece index to the stored piece. */
        final Map<Integer, File> pieces = new HashMap<>();
        /** Every piece index accepted, in arrival order (a piece sent twice shows twice). */
        public final List<Integer> accepted = new ArrayList<>();
        /** The whole file, once the finish call put it together. */
        public File assembled;

        JobFile(int id, UploadFileInfoJson info) {
            this.id = id;
            this.info = info;
        }
    }

    @JsonIgnore
    private final Map<Integer, Job> jobs = new LinkedHashMap<>();
    @JsonIgnore
    private final Map<Integer, JobFile> jobFiles = new HashMap<>();
    /** The files recorded in the books' collect folders: uploaded, or linked from a share folder (Collect). */
    @JsonIgnore
    public final List<BookFsApiJson> materials = new ArrayList<>();
    private int nextId = 7000;
    private File workDir;

    synchronized Job createJob(int componentId, int proofVersionId, long bookId, String userName,
                               List<UploadFileInfoJson> infos) {
        Job job = new Job(nextId++, componentId, proofVersionId, bookId, userName);
        for (UploadFileInfoJson info : infos) {
            JobFile file = new JobFile(nextId++, info);
            job.files.add(file);
            jobFiles.put(file.id, file);
        }
        jobs.put(job.id, job);
        return job;
    }

    public synchronized Job job(int jobId) {
        return jobs.get(jobId);
    }

    synchronized JobFile jobFile(int jobFileId) {
        return jobFiles.get(jobFileId);
    }

    /** Forgets every job, as a server restart would. */
    public synchronized void forgetJobs() {
        jobs.clear();
        jobFiles.clear();
    }

    /**
     * Checks and keeps one piece. Returns null when it is kept, else the reason it is refused:
     * the client sends it again.
     */
    synchronized String putPiece(Job job, JobFile file, int pieceIndex, long startOffset, int pieceSize,
                                 int pieceCount, String pieceMask, byte[] data, byte[] md5) throws IOException {
        UploadFileInfoJson info = file.info;
        if (pieceCount != info.getPieceCount() || pieceIndex < 0 || pieceIndex >= pieceCount
                || startOffset < 0 || startOffset + pieceSize > info.getFileSize()) {
            return "文件片位置不符";
        }
        if (data.length != pieceSize) {
            return "文件片大小不符";
        }
        if (pieceMask != null && !pieceMask.isEmpty()) {
            byte[] mask = Util.decodeHexString(pieceMask);
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) (data[i] ^ mask[i % mask.length]);
            }
        }
        if (md5 == null || !Arrays.equals(md5(data), md5)) {
            return "文件片MD5校验失败";
        }
        File piece = new File(workDir(), job.id + "_" + file.id + "_" + pieceIndex + ".piece");
        Files.write(piece.toPath(), data);
        piece.deleteOnExit();
        file.pieces.put(pieceIndex, piece);
        file.accepted.add(pieceIndex);
        return null;
    }

    /** The pieces kept so far, per job file. */
    synchronized HashMap<Integer, Set<Integer>> progress(Job job) {
        HashMap<Integer, Set<Integer>> progress = new HashMap<>();
        for (JobFile file : job.files) {
            progress.put(file.id, new TreeSet<>(file.pieces.keySet()));
        }
        return progress;
    }

    /**
     * Puts every file of the job together from its pieces. Returns null when all are whole, else
     * the name of the first file that is not.
     */
    synchronized String assemble(Job job) throws IOException {
        if (job.handedIn == 0) {
            job.handedIn = System.currentTimeMillis();
        }
        for (JobFile file : job.files) {
            if (file.assembled != null) {
                continue;
            }
            int count = file.info.getPieceCount();
            for (int i = 0; i < count; i++) {
                if (!file.pieces.containsKey(i)) {
                    return file.info.getFileName();
                }
            }
            File whole = new File(workDir(), job.id + "_" + file.id + "_" + new File(file.info.getFileName()).getName());
            try (OutputStream out = Files.newOutputStream(whole.toPath())) {
                for (int i = 0; i < count; i++) {
                    Files.copy(file.pieces.get(i).toPath(), out);
                }
            }
            whole.deleteOnExit();
            if (whole.length() != file.info.getFileSize()) {
                whole.delete();
                return file.info.getFileName();
            }
            file.assembled = whole;
            for (File piece : file.pieces.values()) {
                piece.delete();
            }
        }
        job.assembledAt = System.currentTimeMillis();
        return null;
    }

    /**
     * Records the job's files in the book's file tree under the parent folder; a name listed in
     * targetNameMap replaces the file of that name already there.
     */
    synchronized void recordMaterials(Job job, long parentBookFsId, Map<String, String> targetNameMap) {
        for (JobFile file : job.files) {
            String name = file.info.getFileName();
            if (targetNameMap != null && targetNameMap.containsKey(name)) {
                materials.removeIf(m -> m.getParentId() == parentBookFsId && name.equals(m.getName()));
            }
            BookFsApiJson node = new BookFsApiJson();
            node.setId(file.id);
            node.setFileId(file.id);
            node.setBookId(job.bookId);
            node.setParentId(parentBookFsId);
            node.setName(name);
            node.setFileSize(file.assembled.length());
            node.setPath(file.assembled.getAbsolutePath());
            node.setOperater(job.userName);
            node.setCreateTime(Calendar.getInstance());
            materials.add(node);
        }
        finishedAs(job, Kind.MATERIAL);
    }

    /** Records the job's typesetting files as proof files of its component's proof version. */
    void recordProofFiles(State state, Job job) {
        synchronized (state) {
            for (JobFile file : job.files) {
                if (!file.info.isTypeSettingFile()) {
                    continue;
                }
                String name = file.info.getFileName();
                FileProofRecordJson record = new FileProofRecordJson();
                record.setId(file.id);
                record.setFileId(file.id);
                record.setBookfsId(file.id);
                record.setBookfsName(name);
                record.setSuffixName(name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "");
                record.setCompId(job.componentId);
                record.setVersionId(job.proofVersionId);
                record.setFileStatus(FileProofState.UNCOMMITTED.getValue());
                record.setCreatePeople(job.userName);
                record.setCreateTime(Calendar.getInstance());
                record.setPages(new ArrayList<>());
                // a redone job's file is made again
                state.files.removeIf(f -> f.getId() == file.id);
                state.files.add(record);
            }
        }
        finishedAs(job, Kind.PROOF_FILE);
    }

    synchronized void finishedAs(Job job, Kind kind) {
        job.finishedAs = kind;
        job.processedAt = System.currentTimeMillis();
    }

    /**
     * The job's processing times once it is done, in seconds from its hand-in: the PDF made, its
     * preflight, colour check start and end, the low-resolution file, and the whole processing.
     * The stand-in only puts the file together and records it, so the steps between end with the first.
     */
    synchronized List<String> processTimes(Job job) {
        if (job.processedAt == 0) {
            return List.of();
        }
        long from = job.handedIn == 0 ? job.processedAt : job.handedIn;
        String made = String.format("%.3f秒", Math.max(0, job.assembledAt - from) / 1000.0);
        String done = String.format("%.3f秒", (job.processedAt - from) / 1000.0);
        return List.of(made, made, made, made, done, done);
    }

    /**
     * The job's proof files that the server no longer holds whole, so a redo must upload them
     * again; none for a job that is unknown (not created yet).
     */
    synchronized List<Integer> filesToUpload(Job job) {
        List<Integer> ids = new ArrayList<>();
        for (JobFile file : job == null ? List.<JobFile>of() : job.files) {
            if (file.assembled == null || !file.assembled.isFile()) {
                ids.add(file.id);
            }
        }
        return ids;
    }

    /**
     * Starts the job again into the proof version: its files are processed anew and, with
     * reUpload, sent again as the infos now describe them.
     */
    synchronized void redo(Job job, int proofVersionId, boolean reUpload, Map<Integer, UploadFileInfoJson> infos) {
        job.proofVersionId = proofVersionId;
        job.cancelled = false;
        job.finishedAs = null;
        job.handedIn = job.assembledAt = job.processedAt = 0;
        for (int i = 0; reUpload && i < job.files.size(); i++) {
            JobFile file = job.files.get(i);
            UploadFileInfoJson info = infos == null ? null : infos.get(file.id);
            JobFile again = new JobFile(file.id, info == null ? file.info : info);
            job.files.set(i, again);
            jobFiles.put(again.id, again);
        }
    }

    /** The processing state of job files: done once their job finished, cancelled with it. */
    synchronized List<FileProcessStatusJson> processStatus(List<Integer> jobFileIds) {
        List<FileProcessStatusJson> list = new ArrayList<>();
        for (Integer id : jobFileIds) {
            Job job = id == null ? null : jobs.values().stream()
                    .filter(j -> j.files.stream().anyMatch(f -> f.id == id)).findFirst().orElse(null);
            if (job == null) {
                list.add(null);
                continue;
            }
            FileProcessStatusJson status = new FileProcessStatusJson();
            status.setPreflightProgress(-1);
            if (job.cancelled) {
                status.setStatus(FileProcessStatus.CANCELED.getValue());
            } else if (job.finishedAs != null) {
                status.setStatus(FileProcessStatus.FILE_PROCESS_OVER.getValue());
                status.setNormalizeProgress(100);
                status.setPreviewProgress(100);
            }
            list.add(status);
        }
        return list;
    }

    private File workDir() throws IOException {
        if (workDir == null) {
            workDir = Files.createTempDirectory("stub-uploads").toFile();
            workDir.deleteOnExit();
        }
        return workDir;
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
