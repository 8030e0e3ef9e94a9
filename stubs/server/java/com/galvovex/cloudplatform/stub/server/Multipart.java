/*
 * Server stand-in: not the platform's server. Reads a multipart/form-data body as the client's
 * MultipartEntityBuilder writes it: text parts become strings, file parts become files in a
 * temporary folder under their own names.
 */
package com.galvovex.cloudplatform.stub.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a multipart/form-data body into a map from part name to value. Text parts become strings;
 * parts with a file name, or with bytes that are not valid UTF-8, become files in a new temporary
 * folder. Parts with no name are skipped.
 */
final class Multipart {

    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private Multipart() {
    }

    static Map<String, Object> parse(byte[] body, String contentType) throws IOException {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replaceAll("[\";].*$|\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Object> parts = new HashMap<>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int contentStart = headerEnd + 4;
            int contentEnd = next - 2; // CRLF before the next delimiter
            Matcher name = NAME.matcher(headers);
            if (name.find()) {
                Matcher fileName = FILE_NAME.matcher(headers);
                // A stream part comes without a file name; bytes that are no UTF-8 text are kept as a file.
                boolean binary = !fileName.find(0) && !isUtf8(body, contentStart, contentEnd);
                if (binary || fileName.find(0)) {
                    File dir = Files.createTempDirectory("stub-upload").toFile();
                    File file = new File(dir, binary || fileName.group(1).isEmpty() ? "part" : new File(fileName.group(1)).getName());
                    Files.write(file.toPath(), java.util.Arrays.copyOfRange(body, contentStart, contentEnd));
                    file.deleteOnExit();
                    dir.deleteOnExit();
                    parts.put(name.group(1), file);
                } else {
                    parts.put(name.group(1), new String(body, contentStart, contentEnd - contentStart, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
        return parts;
    }

    private static boolean isUtf8(byte[] data, int from, int to) {
        try {
            StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(data, from, to - from));
            return true;
        } catch (java.nio.charset.CharacterCodingException e) {
            return false;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
