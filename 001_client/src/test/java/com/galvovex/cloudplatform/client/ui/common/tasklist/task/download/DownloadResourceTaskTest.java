/*
 * Runs download tasks directly, outside the task-list UI, against the server. Book file 600 must
 * finish with the server's exact bytes, leave no .aria2 control file and open as a two-page PDF.
 * An unknown file id must fail the task and count one failed resource.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist.task.download;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.galvovex.cloudplatform.client.common.download.FileDownloadManager;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;

import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;

class DownloadResourceTaskTest extends DownloadSupport {

    @Test
    void aria2DownloadsTheBookFileAndItsMd5Matches() throws Exception {
        // Called only so the download manager, which starts aria2c, exists before the task runs.
        FileDownloadManager.getInstance();
        byte[] expected = serverBytes(600);
        File dir = Files.createTempDirectory("downloads").toFile();
        File file = new File(dir, "Main text/chapter-1.pdf");

        DownloadResourceTask task = runTask(dir,
                new DownloadTaskResource(-1, 600, expected.length, md5(expected), file, "Main text/chapter-1.pdf"));

        assertEquals(TaskState.DOWNLOAD_FINISHED, task.getTaskState());
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
        // aria2 keeps a .aria2 control file next to a download that is not complete, so none may
        // remain once the task has finished.
        assertFalse(new File(file.getPath() + ".aria2").exists());
        try (PDDocument pdf = Loader.loadPDF(file)) {
            assertEquals(2, pdf.getNumberOfPages());
        }
    }

    @Test
    void unknownFileFailsTheTaskWithItsCount() throws Exception {
        FileDownloadManager.getInstance();
        File dir = Files.createTempDirectory("downloads").toFile();

        DownloadResourceTask task = runTask(dir,
                new DownloadTaskResource(-1, 999_999, 1000, null, new File(dir, "gone.pdf"), "gone.pdf"));

        assertEquals(TaskState.DOWNLOAD_FAILED, task.getTaskState());
        // The property is read through fx, where the task posts its final updates.
        assertEquals(1, fx(() -> task.failedResourceNumProperty().get()));
    }
}
