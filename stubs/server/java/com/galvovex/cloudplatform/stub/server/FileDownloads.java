/*
 * Server stand-in: not the platform's server. Serves the bytes of the book files the client's
 * download task asks for (DownloadResourceTask: api/downloadFile.action?bookFsId=..&orderId=..),
 * to signed-in sessions, with byte ranges for resumed downloads, and records each download from
 * the start (BookPages). The files are made at start in the stand-in's work folder from the seed:
 * for each proof file, a PDF of its pages, for each attachment of the seed (ResInfo) a zip or a PDF
 * that names it; the files of the collect folders (Collect) and materials
 * uploaded since are served from where they are kept, proof files uploaded or made since from their
 * file (Revisions.pdfOf). A proof file's PDF is also its normalized PDF (NORMALIZED_PDF_PATH, the
 * path DownloadPdfFileUtil asks for).
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class FileDownloads implements HttpHandler {

    static final String PATH = "api/downloadFile.action";
    static final String NORMALIZED_PDF_PATH = "api/downloadNormalizedPdfFile.action";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final Sessions sessions;
    private final State state;
    /** The file of each bookFsId. */
    private final Map<Long, File> files = new ConcurrentHashMap<>();

    FileDownloads(State state, Sessions sessions, File workDir) throws IOException {
        this.sessions = sessions;
        this.state = state;
        File root = new File(workDir, "downloads");
        synchronized (state) {
            for (FileProofRecordJson record : state.files) {
                writePdf(record.getBookfsName(), record.getPages(), served(root, record.getBookfsId(), record.getBookfsName()));
            }
            for (ResInfo.Attachment attachment : state.resInfo.attachments) {
                File file = served(root, attachment.id, attachment.name);
                if (attachment.name.endsWith(".zip")) {
                    writeZip(attachment.name, file);
                } else {
                    writePdf(attachment.name, List.of(), file);
                }
            }
        }
    }

    /** The file served for the bookFsId, in a folder of its own, yet to be written. */
    private File served(File root, long bookFsId, String name) {
        File dir = new File(root, String.valueOf(bookFsId));
        dir.mkdirs();
        File file = new File(dir, name);
        files.put(bookFsId, file);
        state.resInfo.servedFiles.put(bookFsId, file);
        return file;
    }

    /** A PDF with the pages, each of its size, naming the file and the page; with no pages, one that names the file. */
    private static void writePdf(String name, List<FilePageJson> pages, File file) throws IOException {
        Document document = new Document();
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            PdfWriter.getInstance(document, out);
            int pageNo = 0;
            for (FilePageJson page : pages) {
                document.setPageSize(new Rectangle((float) page.getPageWidthInPt(), (float) page.getPageHeightInPt()));
                if (pageNo++ == 0) {
                    document.open();
                } else {
                    document.newPage();
                }
                document.add(new Paragraph(name + " - page " + page.getPageNo()));
            }
            if (pageNo == 0) {
                document.open();
                document.add(new Paragraph(name));
            }
            document.close();
        } catch (DocumentException e) {
            throw new IOException(e);
        }
    }

    /** A zip with one text file naming the zip. */
    private static void writeZip(String name, File file) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
            zip.putNextEntry(new ZipEntry("readme.txt"));
            zip.write((name + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
            if (!head && !"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            Session session = sessions.find(exchange);
            if (session == null) {
                // The client treats 420 as "signed out" (ServiceInvocationHandler).
                exchange.sendResponseHeaders(420, -1);
                return;
            }
            Map<String, String> query = Dispatcher.parseUrlEncoded(exchange.getRequestURI().getRawQuery());
            File file;
            try {
                long bookFsId = Long.parseLong(query.getOrDefault("bookFsId", ""));
                // Proof files made at start, else a collect folder's file (uploaded or linked), else a proof file since.
                file = files.containsKey(bookFsId) ? files.get(bookFsId) : state.collect.fileOf(state, bookFsId);
                file = file != null ? file : state.resInfo.servedFile(state, bookFsId);
            } catch (NumberFormatException e) {
                file = null;
            }
            if (file == null || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            long length = file.length();
            long start = 0;
            long end = length - 1;
            int status = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : RANGE.matcher(range.trim());
            if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                if (m.group(1).isEmpty()) {
                    // bytes=-n: the last n bytes
                    start = Math.max(0, length - Long.parseLong(m.group(2)));
                } else {
                    start = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty()) {
                        end = Math.min(end, Long.parseLong(m.group(2)));
                    }
                }
                if (start >= length || start > end) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
            long count = end - start + 1;
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (head) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(count));
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            if (start == 0) {
                state.bookPages.recordDownload(state, Long.parseLong(query.get("bookFsId")),
                        Integer.parseInt(query.getOrDefault("orderId", "-1")), session.user());
            }
            exchange.sendResponseHeaders(status, count);
            try (InputStream in = Files.newInputStream(file.toPath()); OutputStream out = exchange.getResponseBody()) {
                in.skipNBytes(start);
                byte[] buf = new byte[65536];
                while (count > 0) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, count));
                    if (n < 0) {
                        break;
                    }
                    out.write(buf, 0, n);
                    count -= n;
                }
            }
        } finally {
            exchange.close();
        }
    }
}
