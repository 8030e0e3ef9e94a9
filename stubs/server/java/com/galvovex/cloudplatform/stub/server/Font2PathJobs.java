/*
 * Server stand-in: not the platform's server. Font-to-path jobs: each poll of a job moves its
 * conversion on by half; at the end every file of the job gets a converted copy, recorded as a new
 * file of the same version, derived from the request's file.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.mrp.web.jsonEntity.FileProcessStatusJson;
import com.galvovex.mrp.web.jsonEntity.enumpackage.FileProcessStatus;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Font2PathJobs {

    private static final int STEP = 50;

    public static class Job {
        public final List<FileProofRecordJson> sources = new ArrayList<>();
        public final List<FileProofRecordJson> results = new ArrayList<>();
        public int progress;
        public boolean cancelled;
        public long resultSize;
    }

    private final Map<Integer, Job> jobs = new LinkedHashMap<>();
    private int nextTaskId = 9000;
    private int nextFileId = 90000;
    private int nextLogId = 1;
    /** The batch logs: for each change-log id, each task's end state. */
    private final Map<Integer, Map<Integer, String>> batchLogs = new LinkedHashMap<>();

    synchronized int newTaskId() {
        return nextTaskId++;
    }

    public synchronized Job job(int taskId) {
        return jobs.get(taskId);
    }

    synchronized void add(int taskId, FileProofRecordJson source) {
        jobs.computeIfAbsent(taskId, id -> new Job()).sources.add(source);
    }

    synchronized int newLogId() {
        return nextLogId++;
    }

    synchronized void logBatch(int logId, Integer taskId, String result) {
        batchLogs.computeIfAbsent(logId, id -> new LinkedHashMap<>()).put(taskId, result);
    }

    public synchronized Map<Integer, String> batchLog(int logId) {
        return batchLogs.getOrDefault(logId, Map.of());
    }

    /** Whether any of the files is in a job still converting. */
    synchronized boolean converting(List<Integer> bookFsIds) {
        return jobs.values().stream().anyMatch(job -> !job.cancelled && job.progress < 100
                && job.sources.stream().anyMatch(f -> bookFsIds.contains(f.getBookfsId())));
    }

    /** The names of the converted copies the files have. */
    static List<String> convertedNames(State state, List<Integer> bookFsIds) {
        List<String> names = new ArrayList<>();
        synchronized (state) {
            for (FileProofRecordJson file : state.files) {
                if (bookFsIds.contains(file.getBookfsId()) && file.getFont2PathBookFsId() != 0) {
                    state.files.stream().filter(f -> f.getBookfsId() == file.getFont2PathBookFsId())
                            .findFirst().ifPresent(f -> names.add(f.getBookfsName()));
                }
            }
        }
        return names;
    }

    synchronized boolean cancel(int taskId) {
        Job job = jobs.get(taskId);
        if (job == null || job.progress >= 100) {
            return false;
        }
        job.cancelled = true;
        return true;
    }

    /** One poll: moves each running job on and reports its state; an unknown id reports null. */
    List<FileProcessStatusJson> poll(State state, List<Integer> taskIds) throws IOException {
        List<FileProcessStatusJson> list = new ArrayList<>();
        for (Integer id : taskIds) {
            Job job = id == null ? null : job(id);
            if (job == null) {
                list.add(null);
                continue;
            }
            FileProcessStatusJson status = new FileProcessStatusJson();
            status.setPreflightProgress(-1);
            status.setPreviewProgress(-1);
            synchronized (this) {
                if (!job.cancelled && job.progress < 100) {
                    job.progress = Math.min(100, job.progress + STEP);
                    if (job.progress == 100) {
                        convert(state, job);
                    }
                }
                status.setNormalizeProgress(job.progress);
                // 0: still converting (no end status yet)
                status.setStatus(job.cancelled ? FileProcessStatus.CANCELED.getValue()
                        : job.progress == 100 ? FileProcessStatus.FILE_PROCESS_OVER.getValue() : 0);
            }
            list.add(status);
        }
        return list;
    }

    /** Records, for each file of the job, its outlined copy next to it. */
    private void convert(State state, Job job) throws IOException {
        for (FileProofRecordJson source : job.sources) {
            String name = source.getBookfsName();
            int dot = name.lastIndexOf('.');
            String outlined = (dot < 0 ? name : name.substring(0, dot)) + "_outlined.pdf";
            File file = File.createTempFile("font2path", ".pdf");
            file.deleteOnExit();
            writePdf(outlined, file);
            FileProofRecordJson record = new FileProofRecordJson();
            int id = nextFileId++;
            record.setId(id);
            record.setFileId(id);
            record.setBookfsId(id);
            record.setBookfsName(outlined);
            record.setSuffixName("pdf");
            record.setCompId(source.getCompId());
            record.setVersionId(source.getVersionId());
            record.setFileStatus(FileProcessStatus.FILE_PROCESS_OVER.getValue());
            record.setCreatePeople(source.getCreatePeople());
            record.setCreateTime(Calendar.getInstance());
            record.setPages(source.getPages() == null ? new ArrayList<>() : new ArrayList<>(source.getPages()));
            record.setFont2pathFlag(true);
            synchronized (state) {
                source.setFont2PathBookFsId(id);
                state.files.add(record);
            }
            job.results.add(record);
            job.resultSize += file.length();
        }
    }

    private static void writePdf(String title, File file) throws IOException {
        Document document = new Document();
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            PdfWriter.getInstance(document, out);
            document.open();
            document.add(new Paragraph(title));
            document.close();
        } catch (DocumentException e) {
            throw new IOException(e);
        }
    }
}
