package com.galvovex.cloudplatform.client.ui.common.tasklist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvovex.cloudplatform.client.common.GlobalVars;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class TaskListPanelTest extends FinishedDownloadSupport {

    @Test
    void finishedDownloadIsListedWithItsCountAndItsRecordSavedAtLogout() throws Exception {
        finishDownloadInThePanel();

        File record = new File(GlobalVars.getIsolatedDataDir(GlobalVars.DataDirType.TASKS), "D_" + task.getId());
        chooseWindowMenuItem(main, "注销");
        waitFor(record::isFile);
        Properties saved = new Properties();
        try (InputStream in = new FileInputStream(record)) {
            saved.loadFromXML(in);
        }
        assertEquals("DOWNLOAD_FINISHED", saved.getProperty("taskState"));
        assertEquals(dir.getAbsolutePath(), saved.getProperty("rootDir"));
    }
}
