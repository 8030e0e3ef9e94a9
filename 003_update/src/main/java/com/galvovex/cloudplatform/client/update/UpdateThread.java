/*
 * Background thread that checks the server for a newer client build every hour while a user is
 * logged in, and every 10 seconds otherwise. It reads the local build number from
 * update/buildnumber, or from a buildnumber file beside the relaunch command. It then fetches the
 * build descriptor from the server's preview path and, if the server number is higher, posts a
 * ClientUpdateEvent on the FX thread. After each check it deletes numbered build folders other
 * than the current build, unless their LastUse stamp falls within the configured number of days.
 */
package com.galvovex.cloudplatform.client.update;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.ResourceUrlUtil;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.UpdateDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javafx.application.Platform;

public class UpdateThread extends Thread {

    private final Logger logger = Util.getLogger("ClientUpdateThread");
    
    public UpdateThread() {
        super("Client Update Thread");
    }

    @Override
    public void run() {
        // 每小时检查一次
        while (true) {
            // A positive user id counts as logged in; the 10-second retry means a fresh login is
            // noticed quickly.
            if (GlobalVars.getLoginUserId() > 0) {
                doCheck();
                deleteOldUpdateVersions();
                Util.sleep(3600, TimeUnit.SECONDS);
            } else {
                Util.sleep(10, TimeUnit.SECONDS);
            }
        }
    }
    
    /**
     * Only directories whose names parse as positive numbers are candidates; other names throw
     * NumberFormatException and are skipped. The current build number string and folders still in
     * use are kept.
     */
    private void deleteOldUpdateVersions() {
        String curBuildNumberStr = ClientAppUpdateChecker.getInstance().getCurrentBuildNumber();
        File localAppDataDir = GlobalVars.getLocalAppDataDir();
        File updateDir = new File(localAppDataDir, "update");
        // listFiles returns null when the update folder is missing, so nothing is deleted.
        File files[] = updateDir.listFiles();
        if (files != null) {
            for (File file : files) {
                try {
                    if (file.isDirectory()
                            && Long.parseLong(file.getName()) > 0
                            && !Objects.equals(file.getName(), curBuildNumberStr)
                            && !inUse(file)) {
                        Util.delete(file);
                        logger.info("删除旧版本的目录: " + file.getPath());
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
    }

    /**
     * A folder counts as in use when the first line of LastUse, in yyyy-MM-dd HH:mm:ss form, is
     * newer than clientBuildExpireDays (default 30). Example: used 10 days ago gives true, 31 days
     * ago gives false. A missing LastUse file or an IO or parse failure gives false.
     */
    private boolean inUse(File buildDir) {
        int clientBuildExpireDays = PreferenceManager.loginNode().getInt("clientBuildExpireDays", 30);
        File lastUseFile = new File(buildDir, "LastUse");
        if (lastUseFile.exists()) {
            try {
                List<String> lines = Files.readAllLines(lastUseFile.toPath(), StandardCharsets.UTF_8);
                Date lastUseTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(lines.get(0));
                if ((System.currentTimeMillis() - lastUseTime.getTime())
                        < Duration.ofDays(clientBuildExpireDays).toMillis()) {
                    return true;
                } else {
                    return false;
                }
            } catch (IOException|ParseException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    
    /**
     * Returns true only when the server descriptor's build number exceeds the local one; every
     * other path returns false.
     */
    public boolean doCheck() {
        File localAppDataDir = GlobalVars.getLocalAppDataDir();
        File updateDir = new File(localAppDataDir, "update");
        if (!updateDir.exists()) {
            updateDir.mkdirs();
        }
        ClientUpdateService updateSvc = ServiceFactory.defaultInstance().getServiceImpl(ClientUpdateService.class);
        ClientResponse<String> resp = updateSvc.getClientUpdateUrlRoot(GlobalVars.CLIENT_TYPE.getClientName());
        // Needs response code 0 and non-empty data; otherwise the download service is never
        // contacted.
        if (resp != null && resp.getCode() == 0
                && resp.getData() != null
                && !resp.getData().equals("")) {
            String updateUrlRoot = resp.getData();
            // Only one trailing slash is removed here.
            if (updateUrlRoot.endsWith("/")) {
                updateUrlRoot = updateUrlRoot.substring(0, updateUrlRoot.length() - 1);
            }
            // Stays 0 when no buildnumber file is found or readable, so any positive server build
            // counts as newer.
            long localBuildNumber = 0;
            File localBuildNumberFile = new File(updateDir, "buildnumber");
            if (localBuildNumberFile.exists()) {
                localBuildNumber = readBuildNumberFromFile(localBuildNumberFile);
            } else {
                String relaunchCommand = GlobalVars.getRelaunchCommand();
                if (relaunchCommand != null) {
                    File commandFile = new File(relaunchCommand);
                    File exeDirBuildNumberFile = new File(commandFile.getParentFile(), "buildnumber");
                    if (exeDirBuildNumberFile.exists()) {
                        localBuildNumber = readBuildNumberFromFile(exeDirBuildNumberFile);
                    }
                }
            }
            String serverUrl = ResourceUrlUtil.getServerRootUrl();
            updateUrlRoot = serverUrl + "preview/" + updateUrlRoot;
            
            ServiceFactory updateSvcFactory = ServiceFactory.defaultInstance().derive(Util.createUrl(updateUrlRoot));
            ClientUpdateResourceDownloadService downloadSvc = updateSvcFactory.getServiceImpl(ClientUpdateResourceDownloadService.class);
            UpdateDescriptor serverDescriptor;
            try {
                serverDescriptor = downloadSvc.getUpdateDescriptor();
            } catch (Exception e) {
                logger.severe("读取服务器版本描述文件失败");
                // The derived factory is disposed on each exit path once it has been created.
                updateSvcFactory.dispose();
                return false;
            }
            if (serverDescriptor != null && localBuildNumber < serverDescriptor.getBuildNumber()) {
                // The event is fired through Platform.runLater so listeners run on the FX
                // application thread.
                Platform.runLater(() -> EventBus.getInstance().fireEvent(new ClientUpdateEvent(false)));
                updateSvcFactory.dispose();
                return true;
            }
            updateSvcFactory.dispose();
        }
        return false;
    }
    
    /**
     * Parses the first line as a long; a missing, empty or non-numeric file is logged and yields
     * 0.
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
}
