/*
 * Downloads files for the client as JavaFX Tasks. It drives a local aria2c over JSON-RPC, and
 * falls back to a plain HttpClient GET when aria2c is not running. The single instance starts
 * aria2c once, at first use, and publishes whether it came up through GlobalVars.
 * createDownloadFileTask builds a task, and startDownloadTask runs it on a daemon pool. Each
 * attempt of a task picks aria2 or HttpClient by whether the process is alive. In the aria2 path
 * the task adds the URI with the session cookies and proxy, then polls its status. Both paths
 * report through the caller's progress and message functions. All RPC calls share one secret, one
 * URL and one request counter.
 */
package com.galvovex.cloudplatform.client.common.download;

import com.fasterxml.jackson.databind.JsonNode;
import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.concurrent.Task;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.cookie.DefaultCookieSpec;
import org.apache.http.util.EntityUtils;

/**
 * 文件下载管理。前端驱动aria2(aria2c)：启动一个aria2c进程，其JSON-RPC接口只监听本机端口，
 * 每个下载通过aria2.addUri加入，通过aria2.tellStatus查询进度。aria2c无法启动时，改用客户端的HttpClient下载。
 */
public class FileDownloadManager {

    /**
     * The aria2 path sleeps this long between status queries.
     */
    private static final long STATUS_POLL_INTERVAL_MS = 500;
    /**
     * Limits tellStatus replies to the fields downloadByAria2 reads.
     */
    private static final List<String> STATUS_KEYS = Arrays.asList("status", "errorCode", "downloadSpeed",
            "totalLength", "completedLength", "files");

    /**
     * Created lazily under the synchronized getInstance.
     */
    private static FileDownloadManager instance;

    private final Logger logger = Util.getLogger("FileDownloadManager");
    /**
     * Daemon threads keep running downloads from holding the JVM open. The cached pool gives each
     * started task a thread, with no fixed cap.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "File Download Thread");
        thread.setDaemon(true);
        return thread;
    });
    // aria2只监听本机端口，RPC请求不走代理
    private final CloseableHttpClient rpcClient = HttpClients.custom().setMaxConnPerRoute(20).setMaxConnTotal(20).build();
    /**
     * Random for each run; rpc sends it as the first parameter ("token:" + secret) of every call,
     * and aria2c is started with the same value.
     */
    private final String rpcSecret = UUID.randomUUID().toString().replace("-", "");
    /**
     * Gives each request its own id.
     */
    private final AtomicLong rpcId = new AtomicLong();
    /**
     * Left null when aria2c could not be started or did not answer.
     */
    private Process aria2Process;
    private String rpcUrl;

    /**
     * The first caller blocks while aria2c is started and probed, which can take about 5 seconds.
     */
    public static synchronized FileDownloadManager getInstance() {
        if (instance == null) {
            instance = new FileDownloadManager();
        }
        return instance;
    }

    private FileDownloadManager() {
        // WebResourceCache chooses between aria2 and its own HttpClient download by this flag.
        GlobalVars.setExternalDownloadToolUsable(startAria2());
    }

    /**
     * Starts aria2c with RPC on a free loopback port. The bundled aria2c (Windows) is preferred,
     * else the one on the PATH (Debian's aria2). aria2c ends itself when this process ends.
     */
    private boolean startAria2() {
        File bundledExe = new File(Util.getExeFilePath("aria2c"));
        String exe = bundledExe.exists() ? bundledExe.getPath() : "aria2c";
        try {
            int port;
            // Binding port 0 lets the OS choose a free loopback port. The socket is closed before
            // aria2c starts so that aria2c can bind the port.
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = socket.getLocalPort();
            }
            rpcUrl = "http://127.0.0.1:" + port + "/jsonrpc";
            // No config file is read, RPC listens on loopback only with the secret, output is
            // discarded, and aria2c stops when this JVM's pid ends.
            aria2Process = new ProcessBuilder(exe, "--no-conf=true", "--enable-rpc=true", "--rpc-listen-all=false",
                    "--rpc-listen-port=" + port, "--rpc-secret=" + rpcSecret,
                    "--stop-with-process=" + ProcessHandle.current().pid(), "--quiet=true")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Up to 50 probes 100 ms apart, about 5 s, with getVersion until the RPC port answers.
            // The loop ends early if the process has died.
            for (int i = 0; i < 50 && aria2Process.isAlive(); i++) {
                try {
                    logger.info("aria2 started, version " + rpc("aria2.getVersion").path("version").asText());
                    return true;
                } catch (IOException e) {
                    Util.sleep(100, TimeUnit.MILLISECONDS);
                }
            }
            aria2Process.destroy();
        } catch (IOException e) {
            logger.warning("Start aria2 failed: " + e.getMessage());
        }
        // Reached on every failure, so isAria2Running is false and every task takes the HttpClient
        // path.
        aria2Process = null;
        return false;
    }

    /**
     * Checked on each attempt, so if aria2c dies mid-run the later attempts fall back to
     * HttpClient.
     */
    private boolean isAria2Running() {
        return aria2Process != null && aria2Process.isAlive();
    }

    /**
     * Sends one JSON-RPC 2.0 call whose params are the token followed by the given values; for
     * tellStatus these are [token, gid, STATUS_KEYS]. An "error" member in the reply becomes an
     * IOException carrying its message. Otherwise "result" is returned, which is Jackson's missing
     * node if absent.
     */
    private JsonNode rpc(String method, Object... params) throws IOException {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("jsonrpc", "2.0");
        request.put("id", String.valueOf(rpcId.incrementAndGet()));
        request.put("method", method);
        List<Object> paramList = new ArrayList<>();
        paramList.add("token:" + rpcSecret);
        Collections.addAll(paramList, params);
        request.put("params", paramList);
        HttpPost post = new HttpPost(rpcUrl);
        post.setEntity(new StringEntity(Util.getObjectMapper().writeValueAsString(request), ContentType.APPLICATION_JSON));
        try (CloseableHttpResponse response = rpcClient.execute(post)) {
            JsonNode reply = Util.getObjectMapper().readTree(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
            if (reply.hasNonNull("error")) {
                throw new IOException(method + ": " + reply.path("error").path("message").asText());
            }
            return reply.path("result");
        }
    }

    /**
     * 创建下载任务
     *
     * @param url             下载地址，请求带上客户端的会话cookie和代理设置
     * @param file            保存到的文件
     * @param overwrite       文件已存在时覆盖；否则aria2自动改名(name.1.ext)，实际文件见DownloadResult.getFile()
     * @param deleteOnFailure 下载失败或取消时删除未完成的文件；否则保留未完成的文件和.aria2控制文件，下次下载同一文件时续传
     * @param retries         可重试的错误(见Aria2ErrCode)最多重试的次数
     * @param progressFn      由下载状态计算进度(0-1)，返回null时不更新进度，可为null
     * @param messageFn       由下载状态生成消息，返回null时不更新消息，可为null
     */
    public Task<DownloadResult> createDownloadFileTask(URL url, File file, boolean overwrite, boolean deleteOnFailure,
                                                       int retries, Function<DownloadStatus, Double> progressFn,
                                                       Function<DownloadStatus, String> messageFn) {
        // The task is returned unstarted; pass it to startDownloadTask.
        return new DownloadFileTask(url, file, overwrite, deleteOnFailure, retries, progressFn, messageFn);
    }

    public void startDownloadTask(Task<DownloadResult> task) {
        executor.execute(task);
    }

    private class DownloadFileTask extends Task<DownloadResult> {
        private final URL url;
        private final File file;
        private final boolean overwrite;
        private final boolean deleteOnFailure;
        private final int retries;
        private final Function<DownloadStatus, Double> progressFn;
        private final Function<DownloadStatus, String> messageFn;
        /**
         * Starts as the requested file and is updated to the path aria2 reports, which differs
         * when aria2 renames the output.
         */
        private File downloadFile;

        DownloadFileTask(URL url, File file, boolean overwrite, boolean deleteOnFailure, int retries,
                         Function<DownloadStatus, Double> progressFn, Function<DownloadStatus, String> messageFn) {
            this.url = url;
            // Made absolute so getParent is non-null for mkdirs and the aria2 "dir" option.
            this.file = file.getAbsoluteFile();
            this.downloadFile = this.file;
            this.overwrite = overwrite;
            this.deleteOnFailure = deleteOnFailure;
            this.retries = retries;
            this.progressFn = progressFn;
            this.messageFn = messageFn;
        }

        @Override
        protected DownloadResult call() throws Exception {
            file.getParentFile().mkdirs();
            // Recorded before any attempt, so the cleanup below knows whether the requested file
            // was there already.
            boolean existed = file.exists();
            DownloadResult result = null;
            // A null result means the task was cancelled.
            for (int attempt = 0; attempt <= retries && !isCancelled(); attempt++) {
                result = isAria2Running() ? downloadByAria2() : downloadByHttpClient();
                if (result == null || result.getCode() == 0
                        || !Aria2ErrCode.findByCode(result.getCode(), Aria2ErrCode.UNKNOWN).isCanRetry()) {
                    break;
                }
                logger.warning("Download failed, retry. url=" + url + ", code=" + result.getCode());
            }
            // Cleanup runs only when deleteOnFailure is set and the last attempt failed or was
            // cancelled.
            if (deleteOnFailure && (result == null || result.getCode() != 0)) {
                // On cancellation no result exists, so the last path aria2 reported is used.
                File partFile = result == null ? downloadFile : result.getFile();
                // A renamed partial file is this task's own; the requested file goes only when this
                // task created or overwrote it.
                if (!partFile.equals(file)) {
                    Files.deleteIfExists(partFile.toPath());
                    Files.deleteIfExists(new File(partFile.getPath() + ".aria2").toPath());
                }
                if (overwrite || !existed) {
                    Files.deleteIfExists(file.toPath());
                    Files.deleteIfExists(new File(file.getPath() + ".aria2").toPath());
                }
            }
            return result;
        }

        private DownloadResult downloadByAria2() throws IOException {
            Map<String, Object> options = new HashMap<>();
            options.put("dir", file.getParent());
            options.put("out", file.getName());
            options.put("allow-overwrite", String.valueOf(overwrite));
            List<String> cookieHeaders = getCookieHeaders(url);
            if (!cookieHeaders.isEmpty()) {
                options.put("header", cookieHeaders);
            }
            String proxy = getProxy(url);
            if (proxy != null) {
                options.put("all-proxy", proxy);
            }
            // addUri returns the GID used to address this download in every later call.
            String gid = rpc("aria2.addUri", Collections.singletonList(url.toString()), options).asText();
            boolean removing = false;
            int queryFailures = 0;
            try {
                while (true) {
                    // forceRemove is sent only once; polling then continues until aria2 reports
                    // the download as "removed".
                    if (isCancelled() && !removing) {
                        // Stops the download; its file and control file stay for a later resume.
                        rpc("aria2.forceRemove", gid);
                        removing = true;
                    }
                    JsonNode st = null;
                    DownloadStatus status;
                    try {
                        st = rpc("aria2.tellStatus", gid, STATUS_KEYS);
                        String state = st.path("status").asText();
                        // Only "error" and "removed" carry an error code; a missing code defaults
                        // to 1 and unknown codes map to UNKNOWN. Active, waiting and paused states
                        // count as SUCCESS.
                        Aria2ErrCode errCode = "error".equals(state) || "removed".equals(state)
                                ? Aria2ErrCode.findByCode(st.path("errorCode").asInt(1), Aria2ErrCode.UNKNOWN)
                                : Aria2ErrCode.SUCCESS;
                        status = new DownloadStatus(state, errCode, st.path("downloadSpeed").asLong(),
                                st.path("totalLength").asLong(), st.path("completedLength").asLong());
                        // The path stays empty until aria2 knows the output name, so the last
                        // known file is kept.
                        String path = st.path("files").path(0).path("path").asText();
                        if (!path.isEmpty()) {
                            downloadFile = new File(path);
                        }
                        // Reset on each good reply, so only consecutive query failures count.
                        queryFailures = 0;
                    } catch (IOException e) {
                        status = new DownloadStatus(Aria2ErrCode.QUERY_STATUS_FAILED);
                        // The retries count also limits consecutive failed queries; for example
                        // retries = 3 gives up on the 4th and returns the QUERY_STATUS_FAILED
                        // code.
                        if (++queryFailures > retries) {
                            return new DownloadResult(status.getErrCode().getErrCode(), downloadFile);
                        }
                    }
                    report(status);
                    if ("complete".equals(status.getStatus())) {
                        // The result file is aria2's path for the first file, or the requested
                        // file when the reply has no path.
                        return new DownloadResult(0, new File(st.path("files").path(0).path("path").asText(file.getPath())));
                    } else if ("removed".equals(status.getStatus()) && removing) {
                        return null;
                    } else if ("error".equals(status.getStatus()) || "removed".equals(status.getStatus())) {
                        return new DownloadResult(status.getErrCode().getErrCode(), downloadFile);
                    }
                    try {
                        // An interrupt from cancel(true) only ends the sleep early; the next round
                        // sees isCancelled and removes the download.
                        Thread.sleep(STATUS_POLL_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        // cancel(true) interrupts; the next round removes the download
                    }
                }
            } finally {
                try {
                    // Clears the stopped download from aria2's result list; this fails, and is
                    // ignored, while the download is still active.
                    rpc("aria2.removeDownloadResult", gid);
                } catch (IOException e) {
                    // still active after a failed status query: leave it to aria2
                }
            }
        }

        /**
         * Used when aria2c is not running: a GET through the client's HttpClient for the URL's
         * server, which carries the session cookies and the proxy setting.
         */
        private DownloadResult downloadByHttpClient() throws URISyntaxException {
            // This path cannot rename like aria2, so an existing file with overwrite off is
            // reported as FILE_ALREADY_EXISTED.
            if (!overwrite && file.exists()) {
                return new DownloadResult(Aria2ErrCode.FILE_ALREADY_EXISTED.getErrCode(), file);
            }
            URI uri = url.toURI();
            CloseableHttpClient httpClient = ServiceFactory.getServiceFactory(uri.resolve("/").toString()).getHttpClient();
            HttpGet get = new HttpGet(uri);
            try (CloseableHttpResponse response = httpClient.execute(get)) {
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK) {
                    // The body is consumed so the connection can be reused. A 404 maps to
                    // NOT_FOUND and any other non-200 status to BAD_HTTP_HEADER.
                    EntityUtils.consume(response.getEntity());
                    return new DownloadResult((statusCode == HttpStatus.SC_NOT_FOUND ? Aria2ErrCode.NOT_FOUND
                            : Aria2ErrCode.BAD_HTTP_HEADER).getErrCode(), file);
                }
                HttpEntity entity = response.getEntity();
                // This is -1 when the server sends no length; progressFn must cope with that.
                long totalLength = entity.getContentLength();
                long completedLength = 0;
                long startTime = System.currentTimeMillis();
                byte[] buf = new byte[65536];
                // Files.newOutputStream with no options truncates an existing file, so this path
                // always starts from byte 0 and never resumes.
                try (InputStream in = entity.getContent(); OutputStream out = Files.newOutputStream(file.toPath())) {
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        // Checked after every read; abort closes the connection, and null marks
                        // the attempt as cancelled.
                        if (isCancelled()) {
                            get.abort();
                            return null;
                        }
                        out.write(buf, 0, n);
                        completedLength += n;
                        // Average bytes per second since the start, with at least 1 ms to avoid
                        // dividing by zero. Example: 1,048,576 bytes after 500 ms gives 2,097,152.
                        long speed = completedLength * 1000 / Math.max(1, System.currentTimeMillis() - startTime);
                        report(new DownloadStatus("active", Aria2ErrCode.SUCCESS, speed, totalLength, completedLength));
                    }
                }
                // The total is reported as the bytes received, so a download of unknown length
                // ends at full progress.
                report(new DownloadStatus("complete", Aria2ErrCode.SUCCESS, 0, completedLength, completedLength));
                return new DownloadResult(0, file);
            } catch (IOException e) {
                logger.warning("Download failed, url=" + url + ", " + e);
                // An IOException caused by abort after cancellation yields null rather than a
                // network error.
                return isCancelled() ? null : new DownloadResult(Aria2ErrCode.NETWORK_PROBLEM.getErrCode(), file);
            }
        }

        /**
         * Called on the task thread. updateProgress and updateMessage hand the values to the FX
         * thread, and a null from either function leaves that value unchanged.
         */
        private void report(DownloadStatus status) {
            Double progress = progressFn == null ? null : progressFn.apply(status);
            if (progress != null) {
                updateProgress(progress, 1.0);
            }
            String message = messageFn == null ? null : messageFn.apply(status);
            if (message != null) {
                updateMessage(message);
            }
        }
    }

    /**
     * The Cookie header HttpClient would send to this URL from the client's cookie store.
     */
    private static List<String> getCookieHeaders(URL url) {
        CookieSpec cookieSpec = new DefaultCookieSpec();
        // Matched as HttpClient would send it: default port when none is given (443 for https),
        // "/" for an empty path, and secure cookies only over https.
        int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
        CookieOrigin origin = new CookieOrigin(url.getHost(), port, url.getPath().isEmpty() ? "/" : url.getPath(),
                "https".equalsIgnoreCase(url.getProtocol()));
        Date now = new Date();
        List<Cookie> cookies = ServiceFactory.defaultInstance().getCookieStore().getCookies().stream()
                .filter(cookie -> !cookie.isExpired(now) && cookieSpec.match(cookie, origin))
                .collect(Collectors.toList());
        List<String> headers = new ArrayList<>();
        // With no matching cookie, no header is produced, and downloadByAria2 then adds no header
        // option.
        if (!cookies.isEmpty()) {
            for (Header header : cookieSpec.formatCookies(cookies)) {
                headers.add(header.getName() + ": " + header.getValue());
            }
        }
        return headers;
    }

    /**
     * The proxy the client's ProxySelector (the proxy setting) gives for this URL, as aria2's
     * all-proxy value, or null for a direct connection.
     */
    private static String getProxy(URL url) {
        try {
            // The first HTTP proxy is used. SOCKS and direct entries are skipped, so a selector
            // that returns only those gives null. getHostString avoids a reverse DNS lookup.
            for (Proxy proxy : ProxySelector.getDefault().select(url.toURI())) {
                if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
                    InetSocketAddress address = (InetSocketAddress) proxy.address();
                    return "http://" + address.getHostString() + ":" + address.getPort();
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static class DownloadResult {
        private final int code;
        private final File file;

        DownloadResult(int code, File file) {
            this.code = code;
            this.file = file;
        }

        /**
         * 0 for success, otherwise the aria2 error code (see Aria2ErrCode)
         */
        public int getCode() {
            return code;
        }

        /**
         * The file the download was written to
         */
        public File getFile() {
            return file;
        }
    }
}
