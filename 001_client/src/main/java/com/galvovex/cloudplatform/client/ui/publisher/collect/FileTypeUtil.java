/*
 * Maps file names and node types to icon resource names by pure lookup. Both file-name methods
 * take the text after the last dot, lowercase it and switch on it, so "Scan.JPEG" gives jpeg and
 * "a.tar.gz" gives gz.
 */
package com.galvovex.cloudplatform.client.ui.publisher.collect;

public class FileTypeUtil {

    /**
     * Checks the literal bracketed folder and repo names first, keeps separate names for bmp, jpg
     * and png, knows ai and psd, and falls back to filetype_default; a null name throws
     * NullPointerException at lastIndexOf.
     */
    public static String getFileTypePicName(String fileName) {
        if ("<folder>".equals(fileName)) return "filetype_folder";
        if ("<repo>".equals(fileName)) return "filetype_repo";
        // A name with no dot, or one ending in a dot so that the extension is empty, reaches the
        // fallback.
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex != -1) {
            String ext = fileName.substring(dotIndex + 1).toLowerCase();
            switch (ext) {
                case "doc":
                case "docx":
                    return "filetype_doc";
                case "pdf":
                    return "filetype_pdf";
                case "bmp":
                    return "filetype_bmp";
                case "jpg":
                case "jpeg":
                    return "filetype_jpg";
                case "png":
                    return "filetype_png";
                case "zip":
                case "rar":
                case "7z":
                case "tar":
                case "tgz":
                case "gz":
                    return "filetype_archive";
                case "xls":
                case "xlsx":
                    return "filetype_xls";
                case "ai":
                    return "filetype_ai";
                case "psd":
                    return "filetype_psd";
            }
        }
        return "filetype_default";
    }

    /**
     * Folder status comes from the caller, so for folders the name is never read and may be null;
     * otherwise this method groups images, sound and video, adds txt and xml, and falls back to
     * filetype_file.
     */
    public static String getFileTypeIconName(String fileName, boolean folder) {
        if (folder) {
            return "filetype_folder";
        }
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex != -1) {
            String ext = fileName.substring(dotIndex + 1).toLowerCase();
            switch (ext) {
                case "doc":
                case "docx":
                    return "filetype_doc";
                case "pdf":
                    return "filetype_pdf";
                case "txt":
                    return "filetype_txt";
                case "bmp":
                case "png":
                case "gif":
                case "jpg":
                case "jpeg":
                case "tif":
                case "tiff":
                    return "filetype_image";
                case "zip":
                case "rar":
                case "7z":
                case "tar":
                case "tgz":
                case "gz":
                    return "filetype_archive";
                case "xls":
                case "xlsx":
                    return "filetype_xls";
                case "wav":
                case "mp3":
                case "ogg":
                case "flv":
                case "flac":
                    return "filetype_sound";
                case "mpg":
                case "mpeg":
                case "mp4":
                case "avi":
                case "mkv":
                    return "filetype_video";
                case "xml":
                    return "filetype_xml";
            }
        }
        return "filetype_file";
    }

    /**
     * A null nodeType throws NullPointerException at the switch; every NodeType constant other
     * than the four listed gets nodetype_other.
     */
    public static String getNodeTypeIconName(NodeType nodeType) {
        switch (nodeType) {
            case MATERIALFILE:
                return "nodetype_material";
            case TYPESETTINGFILE:
                return "nodetype_typesetting";
            case CUR_PROOF_FILE:
                return "nodetype_product";
            case FINISHED_FILE_ARCHIVE:
                return "nodetype_efilm";
            default:
                return "nodetype_other";
        }
    }
}
