/*
 * Ends the aria2c processes that the download manager started as children of this JVM, then
 * downloads book file 600. The test checks that the task still finishes and that the file holds
 * the server's exact bytes.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist.task.download;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.galvovex.cloudplatform.client.common.download.FileDownloadManager;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DownloadWithoutAria2Test extends DownloadSupport {

    @Test
    void whenAria2HasEndedTheClientDownloadsItself() throws Exception {
        FileDownloadManager.getInstance();
        // aria2c, started by the download manager, ends: downloads go through the client's HttpClient.
        List<ProcessHandle> aria2 = ProcessHandle.current().children()
                .filter(p -> p.info().command().orElse("").endsWith("aria2c")).collect(Collectors.toList());
        // Guards the premise: with no aria2c child found, the test would not cover the fallback at
        // all.
        assertFalse(aria2.isEmpty());
        aria2.forEach(p -> {
            p.destroy();
            // Waits until each process has exited, so the task cannot reach an aria2c that is
            // still running.
            p.onExit().join();
        });
        byte[] expected = serverBytes(600);
        File dir = Files.createTempDirectory("downloads").toFile();
        File file = new File(dir, "chapter-1.pdf");

        DownloadResourceTask task = runTask(dir,
                new DownloadTaskResource(-1, 600, expected.length, md5(expected), file, "chapter-1.pdf"));

        assertEquals(TaskState.DOWNLOAD_FINISHED, task.getTaskState());
        // The file written through the client's own HttpClient must equal the bytes the server
        // holds.
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
    }
}
