/*
 * Server stand-in: not the platform's server. Share-folder links: the server copies the named
 * files of a share folder into a component; each progress poll moves the copy on by half, and at
 * the end the files are recorded as linked. A batch import (the printer's) is done with the
 * slowest of its links.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.mrp.web.jsonEntity.UploadShareFileInfoJson;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShareLinks {

    private static final int STEP = 50;

    public static class Link {
        public final int id;
        public final long bookId;
        public final int componentId;
        public final long bookFsId;
        public final int distributeId;
        public final List<UploadShareFileInfoJson> files;
        public int progress;
        /** The files copied in, once the link is done. */
        public final List<UploadShareFileInfoJson> linked = new ArrayList<>();

        Link(int id, long bookId, int componentId, long bookFsId, int distributeId, List<UploadShareFileInfoJson> files) {
            this.id = id;
            this.bookId = bookId;
            this.componentId = componentId;
            this.bookFsId = bookFsId;
            this.distributeId = distributeId;
            this.files = new ArrayList<>(files);
        }
    }

    private final Map<Integer, Link> links = new LinkedHashMap<>();
    /** Batch imports: their links, and whether each left a chosen folder out. */
    private final Map<Integer, List<Integer>> batches = new LinkedHashMap<>();
    private final Map<Integer, Boolean> leftOut = new LinkedHashMap<>();
    private int nextId = 7000;

    public synchronized Link link(int id) {
        return links.get(id);
    }

    synchronized Link start(long bookId, int componentId, long bookFsId, int distributeId, List<UploadShareFileInfoJson> files) {
        Link link = new Link(nextId++, bookId, componentId, bookFsId, distributeId, files);
        links.put(link.id, link);
        return link;
    }

    synchronized int startBatch(List<Integer> linkIds, boolean complete) {
        int id = nextId++;
        batches.put(id, new ArrayList<>(linkIds));
        leftOut.put(id, !complete);
        return id;
    }

    /** One poll of a batch: its links move on; done with the slowest, failed (progressFlag 1) if a folder was left out. */
    synchronized Map<String, Double> pollBatch(int id) {
        if (!batches.containsKey(id)) {
            return null;
        }
        double progress = 100;
        for (int link : batches.get(id)) {
            progress = Math.min(progress, poll(link).get("progress"));
        }
        Map<String, Double> result = new LinkedHashMap<>();
        result.put("progress", progress);
        result.put("progressFlag", leftOut.get(id) ? 1.0 : 0.0);
        return result;
    }

    /** One poll: moves the copy on; null for an unknown link. progressFlag 0 is success. */
    synchronized Map<String, Double> poll(int id) {
        Link link = links.get(id);
        if (link == null) {
            return null;
        }
        if (link.progress < 100) {
            link.progress = Math.min(100, link.progress + STEP);
            if (link.progress == 100) {
                link.linked.addAll(link.files);
            }
        }
        Map<String, Double> progress = new LinkedHashMap<>();
        progress.put("progress", (double) link.progress);
        progress.put("progressFlag", 0.0);
        return progress;
    }
}
