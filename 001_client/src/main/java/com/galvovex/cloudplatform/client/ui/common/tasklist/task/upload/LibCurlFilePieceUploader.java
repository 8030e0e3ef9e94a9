/*
 * Uploads file pieces through a native libcurl loaded with JNA, one multipart POST per call with
 * the piece bytes and then a 16-byte MD5. The constructor captures cookies, proxy and one curl
 * handle that every call reuses. doUpload rebuilds the URL and MIME body, performs the request and
 * parses a 2xx JSON body; libcurl calls writeCallback during perform to collect that body. close
 * releases the handle, and because buffers and handle are shared, calls must not overlap.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload;

import com.fasterxml.jackson.databind.JavaType;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.PersistentCookieStore;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.publisher.collect.FilePiece;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.http.cookie.Cookie;

public class LibCurlFilePieceUploader implements LibCurl.WriteFunction, UploadResourceTask.FilePieceUploader {

    /**
     * Stays null off Windows or when loading fails, which makes isSupported return false.
     */
    private static LibCurl LIB_CURL_INSTANCE = null;

    static {
        if (Util.isWindows()) {
            try {
                LIB_CURL_INSTANCE = Native.load("libcurl", LibCurl.class);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Built once, since a generic ClientResponse<String> cannot be written as a class literal.
     */
    private static final JavaType RESP_TYPE =
            Util.getObjectMapper().getTypeFactory().constructParametricType(ClientResponse.class, String.class);

    /**
     * Needs both a loaded library and a plain http target; an https target returns false.
     */
    public static boolean isSupported() {
        return LIB_CURL_INSTANCE != null &&
                "http".equalsIgnoreCase(ServiceFactory.defaultInstance().getTarget().getProtocol());
    }

    /**
     * Together these make libcurl abort when the transfer stays below lowSpeedLimit bytes per
     * second for lowSpeedTimeOut seconds.
     */
    private final long lowSpeedLimit;
    private final long lowSpeedTimeOut;
    /**
     * Fixed at construction, so cookies added to the store later are not sent by this instance.
     */
    private final String cookie;
    private final String proxy;
    /**
     * Grows to the largest piece seen and is reused; it never shrinks.
     */
    private byte[] postDataBuffer;
    private final byte[] md5Buffer = new byte[16];
    private final byte[] respBodyBuffer = new byte[256];

    private final ByteArrayOutputStream respBody = new ByteArrayOutputStream(64);
    private Pointer pCurl;

    LibCurlFilePieceUploader(int lowSpeedLimit, int lowSpeedTimeOut) {
        this.lowSpeedLimit = lowSpeedLimit;
        this.lowSpeedTimeOut = lowSpeedTimeOut;
        PersistentCookieStore cookieStore = ServiceFactory.defaultInstance().getCookieStore();
        this.cookie = getCookies(cookieStore.getCookies());
        InetSocketAddress proxyAddress = ServiceFactory.defaultInstance().getProxyInetSocketAddress();
        if (proxyAddress != null) {
            proxy = "http://" + proxyAddress.getHostString() + ":" + proxyAddress.getPort();
        } else {
            proxy = null;
        }
        // Reached only when isSupported is true; otherwise the null library reference throws here.
        pCurl = LIB_CURL_INSTANCE.curl_easy_init();
    }

    /**
     * Keeps unexpired cookies with a non-empty name whose domain equals the target host exactly,
     * so a=1 and b=2 give "a=1; b=2"; an empty list gives an empty string.
     */
    private static String getCookies(List<Cookie> cookies) {
        long now = System.currentTimeMillis();
        String domain = ServiceFactory.defaultInstance().getTarget().getHost();
        return cookies.stream().filter(cookie -> !Util.isNullOrEmpty(cookie.getName())).filter(cookie -> Objects.equals(cookie.getDomain(), domain)).filter(cookie -> cookie.getExpiryDate() == null || cookie.getExpiryDate().getTime() > now).map(cookie -> cookie.getName() + "=" + cookie.getValue()).collect(Collectors.joining("; "));
    }

    @Override
    public boolean progressAfterPieceUpload() {
        return true;
    }

    @Override
    public ClientResponse<String> doUpload(int uploadJobId, UploadTaskResource resource, FilePiece piece, int pieceCount) throws IOException {
        byte[] mask = piece.getXorMask();
        int maskLen = mask == null ? 0 : mask.length;
        Pointer pMime = null;
        try {
            // Cleared first because writeCallback appends and the handle is reused across pieces.
            respBody.reset();
            String url = ServiceFactory.defaultInstance().getTarget().toExternalForm();
            // Drops one trailing slash so the appended path does not produce a double slash.
            if (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            // The mask is sent as hex so the server can undo the XOR; with no mask pieceMask is
            // empty.
            url += "/api/uploadFilePiece.action?disableMultiPartFileAutoParse=true&jobId=" + uploadJobId + "&jobFileId=" + resource.getJobFileId() + "&pieceIndex=" + piece.getPieceIndex() + "&startOffset=" + piece.getStartOffset() + "&pieceSize=" + piece.getPieceSize() + "&pieceCount=" + pieceCount + "&pieceMask=" + (mask == null ? "" : Util.toHexString(mask));

            // A fresh MIME structure per call, freed in the finally block while the easy handle
            // persists.
            pMime = LIB_CURL_INSTANCE.curl_mime_init(pCurl);
            LIB_CURL_INSTANCE.curl_easy_setopt(pCurl, LibCurl.CURLOPT_MIMEPOST, pMime);
            LIB_CURL_INSTANCE.curl_easy_setopt(pCurl, LibCurl.CURLOPT_URL, url);
            LIB_CURL_INSTANCE.curl_easy_setopt(pCurl, LibCurl.CURLOPT_COOKIE, cookie);
            LIB_CURL_INSTANCE.curl_easy_setopt(pCurl, LibCurl.CURLOPT_LOW_SPEED_TIME, lowSpeedTimeOut);
            LIB_CURL_INSTANCE.curl_easy_setopt(pCurl, LibCurl.CURLOPT_LOW_SPEED_LIMIT, lowSpeedLimit);
            // Routes the response body into writeCallback during perform.
            LIB_CURL_INSTANCE.curl_easy_setopt(pCurl, LibCurl.CURLOPT_WRITEFUNCTION, this);
            if (proxy != null) {
                LIB_CURL_INSTANCE.curl_easy_setopt(pCurl, LibCurl.CURLOPT_PROXY, proxy);
            }
            Pointer pPiecePart = LIB_CURL_INSTANCE.curl_mime_addpart(pMime);
            LIB_CURL_INSTANCE.curl_mime_name(pPiecePart, "piece");
            int pieceSize = piece.getPieceSize();
            if (postDataBuffer == null || postDataBuffer.length < pieceSize) {
                postDataBuffer = new byte[pieceSize];
            }
            try (InputStream input = piece.getPieceInputStream()) {
                for (int n = 0, r; n < pieceSize; n += r) {
                    // Loops because read may return fewer bytes than asked; end of stream stops
                    // filling early.
                    r = input.read(postDataBuffer, n, pieceSize - n);
                    if (r < 0) {
                        break;
                    }
                    if (mask != null) {
                        // XOR uses the offset within the piece, so with a 4-byte mask the byte at
                        // offset 5 meets mask[1], however the reads were split.
                        for (int i = 0; i < r; i++) {
                            postDataBuffer[i + n] = (byte) (postDataBuffer[i + n] ^ mask[(i + n) % maskLen]);
                        }
                    }
                }
            }
            // Passes pieceSize rather than the buffer length, since the buffer may be larger from
            // an earlier piece.
            LIB_CURL_INSTANCE.curl_mime_data(pPiecePart, postDataBuffer, pieceSize);

            Pointer pMD5Part = LIB_CURL_INSTANCE.curl_mime_addpart(pMime);
            LIB_CURL_INSTANCE.curl_mime_name(pMD5Part, "md5");
            try (InputStream input = piece.getPieceMD5InputStream()) {
                for (int n = 0, r; n < 16; n += r) {
                    r = input.read(md5Buffer, n, 16 - n);
                    if (r < 0) {
                        break;
                    }
                }
            }
            LIB_CURL_INSTANCE.curl_mime_data(pMD5Part, md5Buffer, 16);

            // Blocks until the request ends; a nonzero CURLcode, such as a low-speed abort,
            // becomes an IOException.
            int code = LIB_CURL_INSTANCE.curl_easy_perform(pCurl);
            if (code != 0) {
                throw new IOException("LibCurl upload file piece failed, time=" + Util.DEFAULT_DATE_TIME_FORMAT.get().format(new Date()) + ", pieceIndex=" + piece.getPieceIndex() + ", pieceSize=" + piece.getPieceSize() + ", pieceFailCount=" + piece.getFailCount() + ", code=" + code);
            }
            LongByReference pRespCode = new LongByReference();
            LIB_CURL_INSTANCE.curl_easy_getinfo(pCurl, LibCurl.CURLINFO_RESPONSE_CODE, pRespCode);
            long statusCode = pRespCode.getValue();
            // Only 2xx bodies are parsed as JSON; any other status raises IOException carrying
            // that status.
            if (statusCode >= 200 && statusCode < 300) {
                return Util.getObjectMapper().readValue(respBody.toByteArray(), RESP_TYPE);
            } else {
                throw new IOException("LibCurl upload file piece failed, time=" + Util.DEFAULT_DATE_TIME_FORMAT.get().format(new Date()) + ", pieceIndex=" + piece.getPieceIndex() + ", pieceSize=" + piece.getPieceSize() + ", pieceFailCount=" + piece.getFailCount() + ", httpStatusCode=" + statusCode);
            }
        } finally {
            // Runs even when reading or performing fails, so the MIME structure is released for a
            // failing piece too.
            if (pMime != null) {
                LIB_CURL_INSTANCE.curl_mime_free(pMime);
            }
        }
    }

    @Override
    public void close() {
        if (pCurl != null) {
            LIB_CURL_INSTANCE.curl_easy_cleanup(pCurl);
            pCurl = null;
        }
    }

    @Override
    public int writeCallback(Pointer ptr, int size, int nmemb, Pointer userdata) {
        // Copies nmemb bytes in 256-byte chunks, e.g. 600 as 256, 256 and 88, and returns the
        // total; libcurl aborts the transfer when the return differs from the delivered size, and
        // size is passed as 1.
        if (nmemb > 0) {
            int n = 0;
            while (n < nmemb) {
                int len = Math.min(respBodyBuffer.length, nmemb - n);
                ptr.read(n, respBodyBuffer, 0, len);
                n += len;
                respBody.write(respBodyBuffer, 0, len);
            }
            return n;
        } else {
            return nmemb;
        }
    }
}
