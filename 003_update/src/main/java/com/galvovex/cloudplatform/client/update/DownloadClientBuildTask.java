/*
 * Downloads a server-described client build into a numbered folder under the local app data
 * "update" directory and prepares it to launch. As a JavaFX Task, call() first loads a fixed RSA
 * public key. It then takes an OS file lock on update.lock and picks a directory of
 * already-installed files. Next it walks the descriptor's entry tree, copying each local file
 * whose SHA1withRSA signature matches and downloading and verifying the rest, while publishing
 * message and progress. If the new build's update-checker jar is older than the current one, it
 * swaps in the current jar and rewrites the new build's config files so it starts through the
 * checker's Main. The finish callback runs under a caller-shared monitor, and only if the task was
 * not cancelled.
 */
package com.galvovex.cloudplatform.client.update;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.mrp.web.jsonEntity.client.UpdateDescriptor;
import com.galvovex.mrp.web.jsonEntity.client.UpdateEntry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import javafx.concurrent.Task;
import javafx.util.Pair;

import org.apache.http.HttpEntity;

/**
 * A Task so the caller can run it off the FX thread and observe the messages and progress it
 * publishes through updateMessage and updateProgress.
 */
public class DownloadClientBuildTask extends Task<Void> {

    private final Logger logger = Util.getLogger("ClientUpdateThread");
    
    /**
     * Run at most once, after a download that finished and was not cancelled, while holding lock.
     */
    private final Runnable finishCallback;
    
    /**
     * Bound in the constructor to the build's update root URL; every descriptor, exclusion-list
     * and file request goes through it.
     */
    private final ClientUpdateResourceDownloadService downloadSvc;
    
    /**
     * Set by loadPublicKey at the start of call(); if it were unset, verifySig would throw,
     * checkSig would return false, and every file would fail verification.
     */
    private PublicKey publicKey;
    
    /**
     * Number of non-folder entries in the whole descriptor tree, counted before any transfer so
     * progress has a denominator.
     */
    private int totalFileCount;
    
    /**
     * Incremented once per file copied or downloaded; excluded files never add to it.
     */
    private int completedFileCount;
    
    /**
     * Monitor shared with the caller; call() holds it while checking isCancelled and running the
     * callback, so code that cancels under the same monitor cannot interleave with the
     * notification.
     */
    private final Object lock;
    
    private static String getServerRootUrl() {
        String serverRootUrl = ServiceFactory.defaultInstance().getTarget().toString();
        int t = serverRootUrl.toLowerCase().indexOf("podcloud");
        if (t > 0) {
            serverRootUrl = serverRootUrl.substring(0, t);
        }
        if (!serverRootUrl.endsWith("/")) {
            serverRootUrl += "/";
        }
        return serverRootUrl;
    }
    
    public DownloadClientBuildTask(String updateRootUrl, Object lock, Runnable finishCallback) {
        this.finishCallback = finishCallback;
        this.lock = lock;

        String serverUrl = getServerRootUrl();
        updateRootUrl = serverUrl + "preview/" + updateRootUrl;
        while (updateRootUrl.endsWith("/")) {
            updateRootUrl = updateRootUrl.substring(0, updateRootUrl.length() - 1);
        }

        // The derived factory targets this URL, so the download service's requests resolve
        // relative to the build root.
        ServiceFactory updateSvcFactory = ServiceFactory.defaultInstance().derive(Util.createUrl(updateRootUrl));
        this.downloadSvc = updateSvcFactory.getServiceImpl(ClientUpdateResourceDownloadService.class);
    }
    
    @Override
    protected Void call() throws Exception {
        loadPublicKey();
        
        // If this throws, the task fails and the callback below is never reached.
        downloadUpdateVersion();
        synchronized (lock) {
            // 未被取消时才通知下载完成
            if (!isCancelled()) {
                finishCallback.run();
            }
        }
        return null;
    }
    
    /**
     * Builds the RSA verification key from a fixed hex modulus and exponent; nothing is read from
     * disk or network.
     */
    private void loadPublicKey() throws Exception {
        BigInteger m = new BigInteger("a4288733c5c6d6834ebfce233200b52adac606287c5550452ae9bfa8d4808f5e5" +
                "1526031e819f3869fc99a85fe2065021049cd68f3d4de2c98445613b8f24b52c" +
                "6a15edab277e089b3e6a81e6e917014ba0f651bab96e88ad8b2a398370c5a7e2" +
                "146df68beb5892f353d7aacf4b551e588f36947913b449448f02d99c6b0e9f3", 16);
        BigInteger e = new BigInteger("10001", 16);
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(m, e);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        publicKey = keyFactory.generatePublic(keySpec);
    }
    
    /**
     * Creates the update directory if needed, then takes a non-blocking exclusive lock so only one
     * process writes into it at a time; if another holder has it, tryLock returns null and the
     * update aborts with an IOException.
     */
    public void downloadUpdateVersion() throws Exception {
        File localAppDataDir = GlobalVars.getLocalAppDataDir();
        File updateDir = new File(localAppDataDir, "update");
        if (!updateDir.exists()) {
            updateDir.mkdirs();
        }
        File lockFile = new File(updateDir, "update.lock");
        try (FileChannel fc = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            try (FileLock lock = fc.tryLock()) {
                // 获取锁失败，则退出
                if (lock == null) {
                    logger.severe("获取更新目录锁失败");
                    throw new IOException();
                }
                // 再次确认从哪个目录进行复制
                File copySourceDir = getCopySourceDir(updateDir);
                doUpdateImpl(updateDir, copySourceDir, downloadSvc);
            }
        } finally {
            // Runs after both try-with-resources blocks have released the lock and closed the
            // channel, whether or not the update succeeded.
            lockFile.delete();
        }
    }
    
    /**
     * Returns the number on the file's first line, e.g. "57" gives 57; a missing, empty or
     * non-numeric file is logged and yields 0.
     */
    private long readBuildNumberFromFile(File buildNumberFile) {
        try {
            List<String> lines = Files.readAllLines(buildNumberFile.toPath());
            return Long.parseLong(lines.get(0));
        } catch (Exception e) {
            logger.warning("读取本地版本记录文件失败");
            return 0;
        }
    }
    
    /**
     * Chooses where reusable files live: if update/buildnumber exists, update/<n> is used for n >
     * 0, and there is no fallback when n is 0. Otherwise the folder holding the relaunch command
     * is used when a buildnumber file sits beside it, or that folder's parent on macOS. The result
     * is null when neither applies.
     */
    private File getCopySourceDir(File updateDir) {
        File copySourceDir = null;
        File localBuildNumberFile = new File(updateDir, "buildnumber");
        if (localBuildNumberFile.exists()) {
            long localBuildNumber = readBuildNumberFromFile(localBuildNumberFile);
            if (localBuildNumber > 0) {
                copySourceDir = new File(updateDir, String.valueOf(localBuildNumber));
            }
        } else {
            String relaunchCommand = GlobalVars.getRelaunchCommand();
            if (relaunchCommand != null) {
                File commandFile = new File(relaunchCommand);
                File exeDirBuildNumberFile = new File(commandFile.getParentFile(), "buildnumber");
                if (exeDirBuildNumberFile.exists()) {
                    copySourceDir = Util.isMac() ? commandFile.getParentFile().getParentFile() : commandFile.getParentFile();
                }
            }
        }
        return copySourceDir;
    }
    
    private void doUpdateImpl(File updateDir, File copySourceDir, 
            ClientUpdateResourceDownloadService downloadSvc) throws IOException {
        logger.info("开始更新客户端文件");
        updateMessage("正在下载...");
        // Fetched before the descriptor; a failed list just means fewer exclusions.
        List<String> excludeFiles = getExcludeFiles(downloadSvc);
        UpdateDescriptor serverDescriptor = downloadSvc.getUpdateDescriptor();
        // Target folder named by the server build number, e.g. build 58 gives update/58.
        File buildDir = new File(updateDir, String.valueOf(serverDescriptor.getBuildNumber()));
        buildDir.mkdirs();
        
        List<UpdateEntry> entries = serverDescriptor.getEntries();
        if (entries != null && entries.size() > 0) {
            int fileEntryCount = 0;
            for (UpdateEntry entry : entries) {
                fileEntryCount += getFileEntriesCount(entry);
            }
            // Example: entries {a, folder{b, c}} give 3; the bar starts at 0 of 3.
            totalFileCount = fileEntryCount;
            updateProgress(0, totalFileCount);
            for (UpdateEntry entry : entries) {
                // Cancellation is checked between top-level entries and again inside
                // copyOrDownloadEntry; returning early leaves whatever was already written in
                // buildDir.
                if (isCancelled()) {
                    return;
                }
                // The target path is confined to buildDir; the local source path is only read
                // from, so it is built without that check.
                File entryFile = resolveInside(buildDir, entry.getName());
                File localFile = copySourceDir == null ? null : new File(copySourceDir, entry.getName());
                String entryPath = entry.getName();
                copyOrDownloadEntry(entry, entryFile, localFile, downloadSvc, entryPath, excludeFiles);
            }
        }
        
        if (isCancelled()) {
            return;
        }
        // Patch errors are only printed, so a finished download still reports completion.
        try {
            patchOldVersion(updateDir, copySourceDir, serverDescriptor.getBuildNumber());
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        updateMessage("正在重新启动...");
        // Forces a full bar even when excluded files kept completedFileCount below the total; the
        // two-second sleep delays call() and therefore the finish callback.
        updateProgress(totalFileCount, totalFileCount);
        Util.sleep(2, TimeUnit.SECONDS);
    }

    /**
     * Compares Update-Checker-Version in each build's lib/update-checker.jar, where a missing jar
     * counts as 0. Example: new build 0 and current 3 means the current jar is copied over. The
     * original Client.config is then kept as Client_old.config and included from a new
     * Client.config that adds the jar to the path and sets the update Main as main class. When the
     * new version is at least the current one, nothing changes.
     */
    private void patchOldVersion(File updateDir, File copySourceDir, long buildNumber) throws IOException {
        File buildDir = new File(updateDir, String.valueOf(buildNumber));
        Pair<File, Integer> toPatch = getUpdateCheckerVersion(buildDir);
        Pair<File, Integer> current = getUpdateCheckerVersion(copySourceDir);
        if (toPatch.getValue() < current.getValue()) {
            Files.copy(current.getKey().toPath(), toPatch.getKey().toPath(), StandardCopyOption.REPLACE_EXISTING);
            
            Path cfgFile = new File(buildDir, "Client.config").toPath();
            Path loaderCfgFile = new File(buildDir, "Loader.config").toPath();
            
            Path oldCfgFile = new File(buildDir, "Client_old.config").toPath();
            Files.copy(cfgFile, oldCfgFile, StandardCopyOption.REPLACE_EXISTING);
            
            Files.write(cfgFile, Arrays.asList("addpath ${configFileDir}/lib/update-checker.jar",
                    "include ${configFileDir}/Client_old.config",
                    "mainclass com.galvovex.cloudplatform.client.update.Main"), StandardCharsets.UTF_8);

            // Overwrites Loader.config with one redirectTo line per OS, each pointing at the
            // Client executable in the exe folder.
            Files.write(loaderCfgFile, Arrays.asList(
                    "windows.var:redirectTo ${exeFileDir}\\Client.exe",
                    "osx.var:redirectTo ${exeFileDir}/Client",
                    "linux.var:redirectTo ${exeFileDir}/Client"), StandardCharsets.UTF_8);
        }
    }
    
    /**
     * Returns the jar File even when it does not exist, so patchOldVersion can copy onto that
     * path. A missing jar, a missing manifest or attribute, or a non-integer value all give
     * version 0, and exceptions are printed.
     */
    private Pair<File, Integer> getUpdateCheckerVersion(File dir) {
        File libDir = new File(dir, "lib");
        File updateCheckerJarFile = new File(libDir, "update-checker.jar");
        try {
            if (updateCheckerJarFile.exists()) {
                try (JarFile jf = new JarFile(updateCheckerJarFile)) {
                    return new Pair<>(updateCheckerJarFile, 
                            Integer.parseInt(jf.getManifest().getMainAttributes().getValue("Update-Checker-Version")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Pair<>(updateCheckerJarFile, 0);
    }
    
    /**
     * Counts leaf files recursively; a folder with null or no children adds 0.
     */
    private int getFileEntriesCount(UpdateEntry entry) {
        if (entry.isFolder()) {
            int n = 0;
            List<UpdateEntry> children = entry.getEntries();
            if (children != null) {
                for (UpdateEntry child : children) {
                    n += getFileEntriesCount(child);
                }
            }
            return n;
        } else {
            return 1;
        }
    }
    
    /**
     * entryPath is the slash-joined path relative to the build root; it is used both for exclusion
     * matching and as the download request path.
     */
    private void copyOrDownloadEntry(UpdateEntry entry, File entryFile, File localFile, 
            ClientUpdateResourceDownloadService downloadSvc, String entryPath, List<String> excludeFiles) throws IOException {
        if (isCancelled()) {
            return;
        }
        if (entry.isFolder()) {
            // The folder is created even when all of its children end up excluded.
            entryFile.mkdirs();
            logger.info("创建目录: " + entryFile.getPath());
            List<UpdateEntry> entries = entry.getEntries();
            if (entries != null && entries.size() > 0) {
                for (UpdateEntry childEntry : entries) {
                    if (isCancelled()) {
                        return;
                    }
                    File childEntryFile = resolveInside(entryFile, childEntry.getName());
                    // The local mirror path follows the same names; once it is null, every
                    // descendant is downloaded.
                    File childLocalFile = localFile == null ? null : new File(localFile, childEntry.getName());
                    copyOrDownloadEntry(childEntry, childEntryFile, childLocalFile, downloadSvc, entryPath + "/" + childEntry.getName(), excludeFiles);
                }
            }
        } else {
            // Excluded files are neither copied nor counted as completed.
            if (excludeUpdateFile(excludeFiles, entryPath)) {
                logger.info("跳过文件: " + entryPath);
                return;
            }
            updateMessage("正在下载文件: " + entryPath);
            // A local file is reused only if it exists and its signature matches; if copying it
            // fails, the code falls through to downloading.
            if (checkSig(entry.getSig(), localFile)) {
                try {
                    Files.copy(localFile.toPath(), entryFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    completedFileCount ++;
                    logger.info("复制本地文件: " + localFile.getPath() + " 完成");
                    updateProgress(completedFileCount, totalFileCount);
                    return;
                } catch (IOException e) {
                    logger.warning("复制本地文件失败: " + localFile.getPath());
                }
            }
            // A null entity aborts the whole update through the IOException, not just this file.
            HttpEntity httpEntity = downloadSvc.downloadFile(entryPath);
            if (httpEntity == null) {
                throw new IOException("下载 " + entryPath + " 失败");
            }
            try (InputStream is = httpEntity.getContent()) {
                Files.copy(is, entryFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // Verification runs on the written file; a mismatch throws and stops the update.
                if (!checkSig(entry.getSig(), entryFile)) {
                    throw new IOException("下载文件: " + entryPath + " 签名验证失败");
                }
                logger.info("下载文件: " + entryPath + " 完成");
                completedFileCount ++;
                updateProgress(completedFileCount, totalFileCount);
            }
        }
    }
    
    /**
     * Normalizes both paths and rejects names that resolve outside base or to base itself. Example
     * with base /u/58: "lib/a.jar" passes, "../57/x" gives /u/57/x and is rejected, and "." equals
     * base and is rejected. The returned File is the unnormalized base/name.
     */
    private static File resolveInside(File base, String name) throws IOException {
        Path basePath = base.toPath().toAbsolutePath().normalize();
        Path target = basePath.resolve(name).normalize();
        if (!target.startsWith(basePath) || target.equals(basePath)) {
            throw new IOException("非法的更新文件路径: " + name);
        }
        return new File(base, name);
    }
    
    /**
     * Any exception during verification counts as a mismatch, so callers only see true or false.
     */
    private boolean checkSig(String sig, File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        try {
            return verifySig(sig, file);
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Decodes the signature two hex characters per byte, e.g. "0aff" gives {0x0a, (byte) 0xff}; an
     * odd length returns false before decoding. The file is then fed to the verifier in 4 KB
     * chunks.
     */
    private boolean verifySig(String sigStr, File fileToVerify) throws Exception {
        if (sigStr.length() % 2 == 1) {
            return false;
        }
        byte[] sigToVerify = new byte[sigStr.length() / 2];
        for (int i = 0; i < sigStr.length(); i += 2) {
            int firstDigit = Character.digit(sigStr.charAt(i), 16);
            int secondDigit = Character.digit(sigStr.charAt(i + 1), 16);

             sigToVerify[i / 2] = (byte) ((firstDigit << 4) + secondDigit);
        }
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(publicKey);
        try (BufferedInputStream bufIn = new BufferedInputStream(new FileInputStream(fileToVerify))) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = bufIn.read(buffer)) != -1) {
                sig.update(buffer, 0, len);
            }
        }
        return sig.verify(sigToVerify);
    }
    
    private boolean excludeUpdateFile(List<String> excludeFiles, String entryPath) {
        // 其他平台特定的文件不用更新和下载
        for (String excludeFile : excludeFiles) {
            // Matching ignores case and treats backslashes as slashes, so "Lib\X.dll" matches
            // "lib/x.dll".
            if (excludeFile.replace('\\', '/').equalsIgnoreCase(entryPath.replace('\\', '/'))) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Collects the files specific to the two platforms other than the running one. Each list is
     * fetched in its own try, so one failing request does not drop the other, and the result can
     * be empty.
     */
    private List<String> getExcludeFiles(ClientUpdateResourceDownloadService downloadSvc) {
        List<String> excludeFiles = new ArrayList<>();
        try {
            if (Util.isWindows()) {
                try {
                    excludeFiles.addAll(downloadSvc.getMacOsSpecificFiles());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    excludeFiles.addAll(downloadSvc.getLinuxSpecificFiles());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (Util.isMac()) {
                try {
                    excludeFiles.addAll(downloadSvc.getWindowsSpecificFiles());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    excludeFiles.addAll(downloadSvc.getLinuxSpecificFiles());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    excludeFiles.addAll(downloadSvc.getWindowsSpecificFiles());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    excludeFiles.addAll(downloadSvc.getMacOsSpecificFiles());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return excludeFiles;
    }
}
