/*
 * Server stand-in: not the platform's server. The resource library that files are put in storage
 * in: seeded with its kind and the FTP address the server hands out; the server itself "moves"
 * each file there and records it (no bytes leave the client).
 */
package com.galvovex.cloudplatform.stub.server;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.galvovex.mrp.web.jsonEntity.FTPAddressJson;
import com.galvovex.mrp.web.jsonEntity.FTPPathJson;
import com.galvovex.mrp.web.jsonEntity.ResourceLibConfigJson;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InStorage {

    /** Seed: "1" FTP, "2" SMB, "3" exchange platform. */
    public ResourceLibConfigJson libConfig;
    /** Seed: the FTP address of the library (kinds "1" and "3"). */
    public FTPAddressJson ftpAddress;

    /** A file put in the library (of the book's files or uploaded materials). */
    public static class Stored {
        public long bookFsId;
        public String name;
        public String md5;
        public String path;
        public int batch;
        /** Set once the library has taken it in (the data.xml notice or the SMB batch end). */
        public boolean registered;
        /** When and by whom (name, department) it was put in. */
        public Calendar time;
        public String person;
        public String depart;
    }

    @JsonIgnore
    public final List<Stored> stored = new ArrayList<>();
    /** data.xml notices by their folder: the ids of the files each lists. */
    @JsonIgnore
    private final Map<String, List<Long>> notices = new LinkedHashMap<>();
    private int nextBatch = 1;

    /** The FTP transfer: the client's address must be the one handed out, the file a known one. */
    synchronized boolean storeByFtp(State state, long bookFsId, String md5, String host, String user, String password,
            int port, String path, String displayName) {
        if (!isFtpAddress(host, user, password, port) || !known(state, bookFsId)) {
            return false;
        }
        stored.add(stored(bookFsId, md5, path, displayName, 0));
        return true;
    }

    /** Writes the data.xml of the folder, listing the file; it must have been stored there. */
    synchronized boolean writeNotice(String host, String user, String password, int port, String path, long bookFsId) {
        if (!isFtpAddress(host, user, password, port)
                || stored.stream().noneMatch(s -> s.bookFsId == bookFsId && path.equals(s.path))) {
            return false;
        }
        List<Long> ids = notices.computeIfAbsent(path, p -> new ArrayList<>());
        if (!ids.contains(bookFsId)) {
            ids.add(bookFsId);
        }
        return true;
    }

    /** The library reads the data.xml at the end of the URL and takes in the files it lists. */
    synchronized boolean register(String url) {
        String suffix = "/data.xml";
        int eq = url.lastIndexOf('=');
        String folder = url.endsWith(suffix) ? "/" + url.substring(eq + 1, url.length() - suffix.length()) : null;
        List<Long> ids = folder == null ? null : notices.get(folder);
        if (ids == null) {
            return false;
        }
        stored.stream().filter(s -> folder.equals(s.path) && ids.contains(s.bookFsId)).forEach(s -> s.registered = true);
        return true;
    }

    synchronized int startBatch() {
        return nextBatch++;
    }

    /** The SMB transfer: the client's library account must be the configured one. */
    synchronized boolean storeBySmb(State state, long bookFsId, String md5, String path, String filePath, String user,
            String password, String displayName, int batch) {
        if (!"2".equals(libConfig.getResourceLibType()) || !libConfig.getInstorgeUser().equals(user)
                || !libConfig.getInstorgePsw().equals(password) || !known(state, bookFsId)) {
            return false;
        }
        stored.add(stored(bookFsId, md5, path + filePath, displayName, batch));
        return true;
    }

    /** The batch end: its files named in the message are taken in. */
    synchronized boolean finishBatch(int batch, List<Long> bookFsIds) {
        List<Stored> files = new ArrayList<>();
        for (Stored s : stored) {
            if (s.batch == batch && bookFsIds.contains(s.bookFsId)) {
                files.add(s);
            }
        }
        files.forEach(s -> s.registered = true);
        return !files.isEmpty();
    }

    private boolean isFtpAddress(String host, String user, String password, int port) {
        FTPPathJson ftp = ftpAddress.getPath();
        return ftp.getFtpHost().equals(host) && ftp.getFtpUser().equals(user) && ftp.getFtpPass().equals(password)
                && Integer.parseInt(ftp.getFtpPort()) == port;
    }

    private static boolean known(State state, long bookFsId) {
        synchronized (state) {
            if (state.files.stream().anyMatch(f -> f.getBookfsId() == bookFsId)) {
                return true;
            }
        }
        synchronized (state.uploads) {
            if (state.uploads.materials.stream().anyMatch(m -> m.getId() == bookFsId)) {
                return true;
            }
        }
        return state.resInfo.isAttachment(bookFsId);
    }

    private static Stored stored(long bookFsId, String md5, String path, String displayName, int batch) {
        Stored s = new Stored();
        s.bookFsId = bookFsId;
        s.md5 = md5;
        s.path = path;
        s.name = displayName.substring(displayName.lastIndexOf('/') + 1);
        s.batch = batch;
        s.time = Calendar.getInstance();
        s.person = Session.current().user().info.getDisplayName();
        s.depart = Session.current().user().info.getClassifyName();
        return s;
    }
}
