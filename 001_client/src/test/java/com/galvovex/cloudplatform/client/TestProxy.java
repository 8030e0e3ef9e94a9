/*
 * Runs a loopback HTTP proxy for tests that records each request line and relays the request to
 * the server named in its absolute URL. The constructor starts an acceptor thread, and that thread
 * starts one daemon worker per connection. Each worker reads one request line, its headers and its
 * body, and records the line. It then streams a slow endless body, or opens a fresh socket
 * upstream, sends the request in origin form, and copies the answer back. Both directions drop
 * connection headers and add Connection: close, so every socket carries exactly one exchange. The
 * request-line list is the only state shared between workers and the test thread.
 */
package com.galvovex.cloudplatform.client;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A plain HTTP proxy on the loopback address for tests: it records each request line and forwards
 * the request to the server of its absolute URL, one request per connection. A request whose line
 * contains the slow text is answered with a long body sent a byte at a time, until the client drops
 * it: a download that runs until it is stopped.
 */
final class TestProxy {

    /**
     * Worker threads append to this while the test thread reads it through saw, and the
     * copy-on-write list allows both without locking.
     */
    final List<String> requestLines = new CopyOnWriteArrayList<>();
    private final ServerSocket serverSocket;
    /**
     * When null, the slow answer is never chosen. Otherwise it is matched as a substring of the
     * whole request line, which includes the method, the URL and the version.
     */
    private final String slow;

    TestProxy(String slow) throws IOException {
        this.slow = slow;
        // Port 0 lets the system pick a free port, which tests read through getPort. Binding to
        // the loopback address means only this machine can connect.
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket client = serverSocket.accept();
                    Thread worker = new Thread(() -> serve(client), "test-proxy-connection");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    // A failing accept ends the loop and the acceptor thread. Workers already
                    // started keep running on their own.
                    return;
                }
            }
        }, "test-proxy");
        // Daemon threads never keep the test JVM alive, which matters because both this loop and a
        // slow download can run forever.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Substring match over every recorded line. For example, saw("/update/") is true once any
     * request URL contains that path.
     */
    boolean saw(String text) {
        return requestLines.stream().anyMatch(line -> line.contains(text));
    }

    private void serve(Socket client) {
        // Closing the client socket here, on return or on any exception, is also what ends a slow
        // download from the proxy's side.
        try (client) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            String requestLine = readLine(in);
            List<String> headers = readHeaders(in);
            // The line is recorded before the body is read, so it counts as seen even if the body
            // never arrives.
            requestLines.add(requestLine);
            // The chunked check comes first. With neither chunking nor Content-Length,
            // contentLength gives 0, and readNBytes(0) yields an empty body.
            byte[] body = isChunked(headers) ? readChunks(in) : in.readNBytes(contentLength(headers));
            // The body has already been read and is ignored. The declared 100000000 bytes are
            // never reached: at one byte every 100 ms they would take about 116 days. The loop
            // ends only when a write fails after the client disconnects, or when the sleep is
            // interrupted; both are caught below.
            if (slow != null && requestLine.contains(slow)) {
                OutputStream out = client.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: 100000000\r\n"
                        + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                while (true) {
                    out.write(0);
                    out.flush();
                    Thread.sleep(100);
                }
            }
            String[] parts = requestLine.split(" ");
            URI uri = URI.create(parts[1]);
            try (Socket upstream = new Socket(uri.getHost(), uri.getPort())) {
                OutputStream up = upstream.getOutputStream();
                StringBuilder request = new StringBuilder(parts[0]).append(' ').append(uri.getRawPath())
                        .append(uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()).append(" HTTP/1.1\r\n");
                appendHeaders(request, headers);
                up.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
                // The body goes out exactly as read, chunk framing included, so it still matches
                // the forwarded Content-Length or Transfer-Encoding header.
                up.write(body);
                up.flush();

                InputStream upIn = new BufferedInputStream(upstream.getInputStream());
                // The status line is passed on unchanged, and readLine's stripped CRLF is added
                // back.
                StringBuilder response = new StringBuilder(readLine(upIn)).append("\r\n");
                appendHeaders(response, readHeaders(upIn));
                OutputStream out = client.getOutputStream();
                out.write(response.toString().getBytes(StandardCharsets.ISO_8859_1));
                // Because the upstream was told Connection: close, its response ends when it
                // closes the socket. Copying to end of stream therefore relays the whole body,
                // whatever its length or chunking, with those headers passed on unchanged.
                upIn.transferTo(out);
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the client or the server went away
        }
    }

    /** The headers without those about the connection, which is closed after one exchange. */
    private static void appendHeaders(StringBuilder message, List<String> headers) {
        for (String header : headers) {
            // The name is the text before the first colon, trimmed, and compared ignoring case.
            String name = header.substring(0, header.indexOf(':')).trim();
            if (!name.equalsIgnoreCase("Connection") && !name.equalsIgnoreCase("Proxy-Connection")
                    && !name.equalsIgnoreCase("Keep-Alive")) {
                message.append(header).append("\r\n");
            }
        }
        // Ends the header block with one Connection: close and the blank line, so the caller can
        // write the body directly after it.
        message.append("Connection: close\r\n\r\n");
    }

    private static int contentLength(List<String> headers) {
        for (String header : headers) {
            // The first matching header wins. Lowercasing is used only for the prefix test;
            // substring(15) skips the 15 characters of "content-length:".
            if (header.toLowerCase().startsWith("content-length:")) {
                return Integer.parseInt(header.substring(15).trim());
            }
        }
        return 0;
    }

    private static boolean isChunked(List<String> headers) {
        // The whole header must match. "Transfer-Encoding: chunked" does, while
        // "Transfer-Encoding: gzip, chunked" does not and falls back to Content-Length.
        return headers.stream().anyMatch(h -> h.toLowerCase().matches("transfer-encoding:\\s*chunked\\s*"));
    }

    /** A chunked body as it came, framing included. */
    private static byte[] readChunks(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (true) {
            String sizeLine = readLine(in);
            // readLine strips line endings, so CRLF is written back to keep the framing byte for
            // byte.
            body.write((sizeLine + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            // Chunk extensions after ';' are dropped, and the size is hexadecimal: "1a" gives 26.
            int size = Integer.parseInt(sizeLine.split(";")[0].trim(), 16);
            if (size == 0) {
                // After the zero-size chunk, trailer lines are copied until the blank line that
                // ends the body.
                for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                    body.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                }
                body.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return body.toByteArray();
            }
            // size + 2 takes the chunk data plus its closing CRLF; a 26-byte chunk reads 28 bytes.
            body.write(in.readNBytes(size + 2));
        }
    }

    private static List<String> readHeaders(InputStream in) throws IOException {
        List<String> headers = new ArrayList<>();
        // The first empty line ends the header block; the body, if any, follows it in the same
        // stream.
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            headers.add(line);
        }
        return headers;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads up to LF and drops every CR, so both CRLF and a bare LF end a line. End of stream
        // before LF raises an IOException instead of returning a partial line.
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b == -1) {
                throw new IOException("connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        // ISO-8859-1 maps each byte to exactly one char, so re-encoding with the same charset
        // restores the original bytes.
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
