package com.galvovex.cloudplatform.client.common.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Checks of local files before upload. Each check returns "" when the files may be uploaded,
 * otherwise the offending file type (the extension, e.g. "exe"), which the callers show as
 * "上传文件包含…类型的不合法文件".
 */
public class FileFilterUtil {

    /** Programs and scripts, never accepted for upload. */
    private static final Set<String> FORBIDDEN_EXTS = Set.of(
            "exe", "com", "bat", "cmd", "msi", "scr", "pif", "cpl", "dll", "sys", "vbs", "vbe", "js", "jse",
            "wsf", "wsh", "hta", "ps1", "reg", "lnk", "jar", "sh", "php", "jsp", "asp", "aspx", "cgi");

    /** Shown as the type of a proof file upload without an extension. */
    private static final String NO_EXT = "无扩展名";

    /** Zip entry names without the UTF-8 flag are read in the Windows Chinese code page. */
    private static final Charset ZIP_NAME_CHARSET = Charset.forName("GBK");

    /**
     * Check of a file to upload to a book's folders: programs and scripts are refused.
     */
    public static String fileNameCheck(String fileName) {
        // Only the text after the last dot counts: "a.exe.txt" passes, "a.txt.exe" gives "exe". A
        // name without an extension gives "" and passes.
        String ext = getExt(fileName);
        return FORBIDDEN_EXTS.contains(ext) ? ext : "";
    }

    /**
     * Check of a single file uploaded as a proof file: only the proof file types
     * (FileChooserManager.PROOF_EF) are accepted.
     */
    public static String reviseOverviewFileNameCheck(String fileName) {
        String ext = getExt(fileName);
        // A name without an extension is refused with NO_EXT, so the message still has a type to
        // show.
        if (ext.isEmpty()) {
            return NO_EXT;
        }
        // ext is already lower case; the patterns are compared without regard to case, so "*.PDF"
        // would match too.
        boolean proofType = FileChooserManager.PROOF_EF.getExtensions().stream()
                .anyMatch(pattern -> pattern.equalsIgnoreCase("*." + ext));
        return proofType ? "" : ext;
    }

    /**
     * Checks every file under the folder with fileNameCheck. For proof uploads
     * (reviseOverview true) the server unpacks zip archives, so the files inside each zip are
     * checked too.
     */
    public static String folderFileNameCheck(File folder, boolean reviseOverview) {
        List<Path> files;
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            // Collected inside the try, so I/O errors raised while walking arrive here as
            // UncheckedIOException.
            files = paths.filter(Files::isRegularFile).collect(Collectors.toList());
        } catch (IOException | UncheckedIOException e) {
            Util.getLogger("FileFilterUtil").warning("Failed to list " + folder + ": " + e);
            // A folder that cannot be listed returns "", so the listing failure alone does not
            // stop the upload.
            return "";
        }

        // Stops at the first refused file, in Files.walk order. The names collected for the zip
        // are dropped; only the type is returned.
        for (Path path : files) {
            String fileName = path.getFileName().toString();
            String check = fileNameCheck(fileName);
            if (!check.isEmpty()) {
                return check;
            }
            if (reviseOverview && isZipFile(fileName)) {
                check = zipFileItemsTypeCheck(path.toFile(), new ArrayList<>());
                if (!check.isEmpty()) {
                    return check;
                }
            }
        }
        return "";
    }

    public static boolean isZipFile(String fileName) {
        return fileName != null && fileName.toLowerCase(Locale.ROOT).endsWith(".zip");
    }

    /**
     * Checks the files inside a zip archive with fileNameCheck. The names of the refused entries
     * are added to result; returns their types joined with "、", or "" when all are accepted. An
     * archive that cannot be read is left to the server.
     */
    public static String zipFileItemsTypeCheck(File zipFile, List<String> result) {
        // Each refused type appears once, in first-seen order: entries a.exe, b.bat and c.exe give
        // "exe、bat".
        Set<String> types = new LinkedHashSet<>();
        try (ZipFile zip = new ZipFile(zipFile, ZIP_NAME_CHARSET)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String name = entry.getName();
                // Only the last path segment is checked. A zip inside the zip is checked only by
                // its own name, not unpacked.
                String check = fileNameCheck(name.substring(name.lastIndexOf('/') + 1));
                if (!check.isEmpty()) {
                    result.add(name);
                    types.add(check);
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            Util.getLogger("FileFilterUtil").warning("Failed to read zip " + zipFile + ": " + e);
        }
        return String.join("、", types);
    }

    /** The lower-case extension without the dot, "" when there is none. */
    private static String getExt(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        // "" for "name." and for names without a dot; ".exe" still gives "exe".
        if (dot < 0 || dot == fileName.length() - 1) {
            return "";
        }
        return fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
