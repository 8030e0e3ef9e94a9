package com.galvovex.cloudplatform.client.ui.common.tasklist.task.download;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvovex.cloudplatform.client.StubServerSupport;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;

import java.io.File;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.BeforeAll;

/** Signs in as the publisher and runs download tasks the way the task list's worker threads do. */
public abstract class DownloadSupport extends StubServerSupport {

    @BeforeAll
    static void signIn() throws Exception {
        // Code 0 means signed in. Every subclass shares this session.
        assertEquals(0, signIn("editor", "editor-pass").getCode());
    }

    /** The bytes the server holds for a book file, read straight from its download address. */
    public static byte[] serverBytes(long bookFsId) throws Exception {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("bookFsId", bookFsId);
        params.put("orderId", -1);
        // Reads the bytes without the task, so the expected content does not depend on the code
        // under test.
        HttpGet get = new HttpGet(ServiceFactory.defaultInstance().getServiceUrl("api/downloadFile.action", params).toURI());
        try (CloseableHttpResponse response = ServiceFactory.defaultInstance().getHttpClient().execute(get)) {
            assertEquals(200, response.getStatusLine().getStatusCode());
            return EntityUtils.toByteArray(response.getEntity());
        }
    }

    public static String md5(byte[] bytes) throws Exception {
        // Hex MD5 of the bytes, in the form a DownloadTaskResource carries.
        return Util.toHexString(MessageDigest.getInstance("MD5").digest(bytes));
    }

    /** Creates the task on the FX thread and runs it on a download thread, as the task list does. */
    static DownloadResourceTask runTask(File dir, DownloadTaskResource... resources) throws Exception {
        DownloadResourceTask task = fx(() -> new DownloadResourceTask("样书", List.of(resources), dir));
        Thread thread = new Thread(task, "Resource Download Thread");
        thread.start();
        // Joins with a limit, so a hung download fails the asserts instead of blocking the run.
        thread.join(60_000);
        // the task's last updates, posted to the FX thread, are done before this
        fx(() -> null);
        return task;
    }

}
