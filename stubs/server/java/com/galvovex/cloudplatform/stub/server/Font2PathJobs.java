/*
 * Server stand-in: not the platform's server. Font-to-path jobs: each poll of a job moves its
 * conversion on by half; at the end every file of the job gets a converted copy, a new file of the
 * same version (or the copy it already has, converted again), its pages drawn from the source's.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.mrp.web.jsonEntity.FileProcessStatusJson;
import com.galvovex.mrp.web.jsonEntity.enumpackage.FileProcessStatus;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.rendering.PDFRenderer;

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

    /**
     * Records, for each file of the job, its outlined copy next to it, or outlines it again into
     * the copy it has: the source's pages drawn as images, so that no text or font is left.
     */
    private void convert(State state, Job job) throws IOException {
        for (FileProofRecordJson source : job.sources) {
            synchronized (state) {
                FileProofRecordJson record = state.files.stream().filter(f -> source.getFont2PathBookFsId() != 0
                        && f.getBookfsId() == source.getFont2PathBookFsId()).findFirst().orElse(null);
                if (record == null) {
                    String name = source.getBookfsName();
                    int dot = name.lastIndexOf('.');
                    record = state.revisions.newProofFile(state, source, (dot < 0 ? name : name.substring(0, dot)) + "_outlined.pdf");
                    record.setFont2pathFlag(true);
                    source.setFont2PathBookFsId(record.getBookfsId());
                }
                try (PDDocument from = Loader.loadPDF(state.revisions.pdfOf(state, source)); PDDocument outlined = new PDDocument()) {
                    PDFRenderer renderer = new PDFRenderer(from);
                    for (int i = 0; i < from.getNumberOfPages(); i++) {
                        PDRectangle box = from.getPage(i).getMediaBox();
                        PDPage page = new PDPage(box);
                        outlined.addPage(page);
                        try (PDPageContentStream content = new PDPageContentStream(outlined, page)) {
                            content.drawImage(JPEGFactory.createFromImage(outlined, renderer.renderImageWithDPI(i, 150)), 0, 0, box.getWidth(), box.getHeight());
                        }
                    }
                    state.revisions.savePdf(state, record, outlined);
                }
                job.results.add(record);
                job.resultSize += state.revisions.pdfOf(state, record).length();
            }
        }
    }
}
