/*
 * Recomputes the MD5 of local PDF and PostScript files on a JavaFX background thread and compares
 * each result with the MD5 in the JSON record that finalFileCheckInfo holds under the file's bare
 * name. Only records whose file type is 1 and whose name ends in .pdf or .ps are hashed; other
 * entries are passed through as decoded. For each hashed file, the pass or fail code is written
 * into the record, the record is re-encoded into the same map, and a name-record pair is appended
 * to fileCheckRes. The caller supplies both the map and the list and reads them after the task
 * ends, while progress counts bytes read against filesLen.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist.task;

import com.galvovex.cloudplatform.client.common.util.JsonUtil;
import com.galvovex.cloudplatform.client.common.util.MD5Util;
import com.galvovex.cloudplatform.client.ui.publisher.collect.FileCheckResultCode;
import com.galvovex.mrp.web.jsonEntity.client.SameFileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

public class FileCheckTask extends javafx.concurrent.Task<Void> {

    /**
     * Running byte count across all files, so one progress bar covers the whole batch rather than
     * restarting per file.
     */
    private long currReadLen = 0;

    /**
     * The constructor replaces this initial list with the caller's list, so results land where the
     * caller can read them.
     */
    private List<Pair<String, SameFileInfo>> fileCheckRes = new ArrayList<>();

    private long filesLen = 0;

    private List<Pair<String, File>> sameUploadFiles;

    /**
     * Keyed by bare file name, with SameFileInfo JSON as values; entries for hashed files are
     * overwritten with the updated record.
     */
    private Map<String, String> finalFileCheckInfo;

    public FileCheckTask(long filesLen, List<Pair<String, File>> sameUploadFiles,
                         Map<String, String> finalFileCheckInfo, List<Pair<String, SameFileInfo>> fileCheckRes) {

        this.filesLen = filesLen;
        this.sameUploadFiles = sameUploadFiles;
        this.finalFileCheckInfo = finalFileCheckInfo;
        this.fileCheckRes = fileCheckRes;
    }

    @Override
    protected Void call() throws Exception {

        // Cancellation is checked only here, before any file is read.
        if(isCancelled()) {
            return null;
        }

        updateMessage("正在校验...");
        updateProgress(0, filesLen);

        String md5 = "";
        String name = "";

        for (Pair<String, File> i : sameUploadFiles) {

            // Keeps the text after the last '/', so "a/b/c.pdf" gives "c.pdf"; with no '/'
            // lastIndexOf returns -1 and the whole key is used.
            name = i.getKey().substring(i.getKey().lastIndexOf("/") + 1);

            SameFileInfo respInfo = JsonUtil.decodeJson(finalFileCheckInfo.get(name), SameFileInfo.class);

            if (respInfo.getFileType() == 1) {

                if(name.toLowerCase().endsWith(".pdf") ||
                        name.toLowerCase().endsWith(".ps")) {

                    File f = i.getValue();

                    try (InputStream fis = new FileInputStream(f)) {

                        MessageDigest md_S = MD5Util.getNewMessageDigest();

                        // Returning here ends the whole task, so the remaining files get no pair
                        // in fileCheckRes.
                        if (null == md_S) {
                            return null;
                        }

                        int numRead = 0;
                        int s = 256 * 1024;
                        byte[] buffer = new byte[s];
                        while ((numRead = fis.read(buffer)) != -1) {
                            md_S.update(buffer, 0, numRead);

                            // Progress moves after each 256 KiB chunk rather than once per file.
                            currReadLen += numRead;
                            updateProgress(currReadLen, filesLen);
                        }

                        updateMessage("文件“" + f.getName() + "”" + "校验完成");
                        // Progress shows complete after each file; the next file's first chunk
                        // sets it back to the running total.
                        updateProgress(filesLen, filesLen);

                        md5 = MD5Util.bufferToHex(md_S.digest());


                        // An exact string match, so the hex text must agree with the server's MD5
                        // in letter case as well.
                        int checkResult = md5.equals(respInfo.getMd5()) ?
                                FileCheckResultCode.CHECK_PASSED.getValue() : FileCheckResultCode.CHECK_FAIR.getValue();
                        respInfo.setCheckResult(checkResult);

                        finalFileCheckInfo.put(name, JsonUtil.encodeObject(respInfo));

                        Pair<String, SameFileInfo> checkResultPair = new Pair<>(name, respInfo);
                        fileCheckRes.add(checkResultPair);

                    } catch (Exception e) {
                        // A read or hash error leaves the map entry unchanged and adds no pair for
                        // this file.
                        e.printStackTrace();
                    }

                }else {

                    // Non-PDF/PS type-1 files are reported with the record exactly as decoded,
                    // with no check result set here.
                    Pair<String, SameFileInfo> checkResultPair = new Pair<>(name, respInfo);
                    fileCheckRes.add(checkResultPair);
                }

            } else {

                Pair<String, SameFileInfo> checkResultPair = new Pair<>(name, respInfo);
                fileCheckRes.add(checkResultPair);
            }
        }

        return null;
    }
}
