/*
 * Server stand-in: not the platform's server, whose books, proofing workflow, page renderer and
 * compare engine are not rebuilt. A plain HTTP server on 127.0.0.1 that answers the client's REST
 * calls under /PodCloud/ from its in-memory state, and serves its files under /preview/.
 * Start: StubServer [port] (8080 unless given).
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.common.print.PreviewImageService;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.PageCompareService;
import com.galvovex.cloudplatform.client.ui.common.font2path.Font2PathService;
import com.galvovex.cloudplatform.client.ui.common.login.LoginLogoutService;
import com.galvovex.cloudplatform.client.ui.common.main.userinfo.UserInfoService;
import com.galvovex.cloudplatform.client.ui.common.message.ClientMessageService;
import com.galvovex.cloudplatform.client.ui.common.pagerecombine.PageRecombineService;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.cloudplatform.client.ui.common.revise.errordialog.PageErrorStateService;
import com.galvovex.cloudplatform.client.ui.common.setting.PasswordResetService;
import com.galvovex.cloudplatform.client.ui.common.smartnotation.PageInfoService;
import com.galvovex.cloudplatform.client.ui.common.systemparameter.SystemParameterService;
import com.galvovex.cloudplatform.client.ui.printer.orderlist.OrderClientService;
import com.galvovex.cloudplatform.client.ui.publisher.bookdetail.BookDetailService;
import com.galvovex.cloudplatform.client.ui.publisher.collect.BookResourceService;
import com.galvovex.cloudplatform.client.ui.publisher.collect.BookService;
import com.galvovex.cloudplatform.client.ui.publisher.collect.ErrorRequestService;
import com.galvovex.cloudplatform.client.ui.publisher.collect.OpFileApiService;
import com.galvovex.cloudplatform.client.ui.typesetting.typesettinglist.PublisherService;
import com.galvovex.cloudplatform.client.ui.typesetting.typesettinglist.TypesettingService;
import com.galvovex.cloudplatform.client.update.ClientUpdateService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileCompareParamManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class StubServer {

    public static final String CONTEXT = "PodCloud";

    private final HttpServer server;
    final State state;
    final Sessions sessions = new Sessions();
    final File workDir;

    public StubServer(int port) throws IOException {
        state = State.load();
        workDir = Files.createTempDirectory("stub-server").toFile();
        File previewRoot = new File(workDir, "preview");
        previewRoot.mkdirs();

        Dispatcher dispatcher = new Dispatcher(CONTEXT, sessions);
        dispatcher.register(LoginLogoutService.class, new LoginLogoutServiceStub(state, sessions), "clientLogin");
        dispatcher.register(UserInfoService.class, new UserInfoServiceStub(state));
        dispatcher.register(SystemParameterService.class, new SystemParameterServiceStub(state));
        dispatcher.register(ClientMessageService.class, new ClientMessageServiceStub(state));
        dispatcher.register(ClientUpdateService.class, new ClientUpdateServiceStub(state));
        dispatcher.register(PreviewImageService.class, new PreviewImageServiceStub(previewRoot));
        dispatcher.register(ReviseService.class, new ReviseServiceStub(state));
        dispatcher.register(BookResourceService.class, new BookResourceServiceStub(state));
        dispatcher.register(com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileService.class, new ProofFileServiceStub(state));
        dispatcher.register(OpFileApiService.class, new OpFileApiServiceStub(state));
        dispatcher.register(com.galvovex.cloudplatform.client.ui.common.resinfo.FileService.class, new ResInfoFileServiceStub(state));
        dispatcher.register(Font2PathService.class, new Font2PathServiceStub(state));
        dispatcher.register(PageCompareService.class, new PageCompareServiceStub(state));
        dispatcher.register(PageRecombineService.class, new PageRecombineServiceStub(state));
        dispatcher.register(TypesettingService.class, new TypesettingServiceStub(state));
        dispatcher.register(PageErrorStateService.class, new PageErrorStateServiceStub(state));
        dispatcher.register(BookService.class, new BookServiceStub(state));
        dispatcher.register(BookDetailService.class, new BookDetailServiceStub(state));
        dispatcher.register(ErrorRequestService.class, new ErrorRequestServiceStub(state));
        dispatcher.register(PageInfoService.class, new PageInfoServiceStub(state));
        dispatcher.register(PasswordResetService.class, new PasswordResetServiceStub(state));
        dispatcher.register(OrderClientService.class, new OrderClientServiceStub(state));
        dispatcher.register(PublisherService.class, new PublisherServiceStub(state));
        dispatcher.register(FileCompareParamManager.FileCompareParamService.class, new FileCompareParamServiceStub(state));

        dispatcher.setFallback(new WebPages(state, sessions));
        UpdateFiles.write(state, previewRoot);
        state.viewer.start(previewRoot);
        state.revisions.setPreviewRoot(state, previewRoot);
        state.compares.start(state, previewRoot);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.createContext("/" + CONTEXT + "/", dispatcher);
        FileDownloads fileDownloads = new FileDownloads(state, sessions, workDir);
        server.createContext("/" + CONTEXT + "/" + FileDownloads.PATH, fileDownloads);
        server.createContext("/" + CONTEXT + "/" + FileDownloads.NORMALIZED_PDF_PATH, fileDownloads);
        server.createContext("/" + CONTEXT + "/api/preflightReportXml.action", exchange -> state.revisions.jobs.servePreflight(state, sessions, exchange, false));
        server.createContext("/" + CONTEXT + "/api/preflightReportPdf.action", exchange -> state.revisions.jobs.servePreflight(state, sessions, exchange, true));
        server.createContext("/preview/", exchange -> servePreview(exchange, previewRoot));
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public StubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The login URL the client is pointed at. */
    /** The stand-in's state, for tests that set it up or check what the client's calls changed. */
    public State getState() {
        return state;
    }

    public String getLoginUrl() {
        return "http://127.0.0.1:" + getPort() + "/" + CONTEXT;
    }

    /**
     * Serves a file of the preview folder, named either by the path after /preview/ (or after an
     * absolute address of it there) or, as the client asks for relative roots, by the address
     * parameter.
     */
    private static void servePreview(HttpExchange exchange, File previewRoot) throws IOException {
        try {
            String rawQuery = exchange.getRequestURI().getRawQuery();
            String relative = rawQuery != null && rawQuery.startsWith("address=")
                    ? URLDecoder.decode(rawQuery.substring(8), StandardCharsets.UTF_8)
                    : exchange.getRequestURI().getPath().replaceFirst("^/+preview/+", "");
            // an absolute address of the preview folder behind the preview root, as the client
            // reaches a result root the server names in full (preview/http://host/preview/...)
            relative = relative.replaceFirst("^https?:/+[^/]+/+preview/+", "");
            File file = new File(previewRoot, relative).getCanonicalFile();
            if (!file.toPath().startsWith(previewRoot.getCanonicalFile().toPath()) || !file.isFile()) {
                Dispatcher.reply(exchange, 404, null);
                return;
            }
            boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, head ? -1 : file.length());
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer stubServer = new StubServer(port).start();
        System.out.println("Server stand-in listening at " + stubServer.getLoginUrl());
    }
}
