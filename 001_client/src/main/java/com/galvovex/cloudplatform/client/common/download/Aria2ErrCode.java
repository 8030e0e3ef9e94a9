/*
 * Maps numeric aria2 error codes to enum constants, each carrying the number, a retry flag and a
 * readable description. findByCode turns a raw code back into a constant by scanning every value
 * and falls back to a default supplied by the caller. The -1 entry is not an aria2 code; it marks
 * that querying the download status itself failed.
 */
package com.galvovex.cloudplatform.client.common.download;

enum Aria2ErrCode {
    /**
     * The negative code keeps this entry from colliding with the 0 to 32 range used by the other
     * constants.
     */
    QUERY_STATUS_FAILED(-1, true, "Query download status failed."),
    SUCCESS(0, false, "If all downloads were successful."),
    UNKNOWN(1, true, "If an unknown error occurred."),
    TIMEOUT(2, true, "If time out occurred."),
    NOT_FOUND(3, false, "If a resource was not found."),
    MAX_NOT_FOUND(4, false, "If aria2 saw the specified number of \"resource not found\" error. See --max-file-not-found option."),
    TOO_SLOW(5, true, "If a download aborted because download speed was too slow. See --lowest-speed-limit option."),
    NETWORK_PROBLEM(6, true, "If network problem occurred."),
    UNFINISHED_DOWNLOADS(7, false, "If there were unfinished downloads. This error is only reported if all finished downloads were successful and there were unfinished downloads in a queue when aria2 exited by pressing Ctrl-C by an user or sending TERM or INT signal."),
    CANNOT_RESUME(8, false, "If remote server did not support resume when resume was required to complete download."),
    NOT_ENOUGH_DISK_SPACE(9, false, "If there was not enough disk space available."),
    PIECE_LEN_CHANGED(10, false, "If piece length was different from one in .aria2 control file. See --allow-piece-length-change option."),
    DOWNLOADING_SAME_FILE(11, false, "If aria2 was downloading same file at that moment."),
    DOWNLOADING_SAME_TORRENT(12, false, "If aria2 was downloading same info hash torrent at that moment."),
    FILE_ALREADY_EXISTED(13, false, "If file already existed. See --allow-overwrite option."),
    RENAMING_FILE_FAILED(14, false, "If renaming file failed. See --auto-file-renaming option."),
    COULD_NOT_OPEN_EXISTING_FILE(15, false, "If aria2 could not open existing file."),
    COULD_NOT_CREATE_OR_TRUNCATE_FILE(16, false, "If aria2 could not create new file or truncate existing file."),
    FILE_IO_ERROR(17, true, "If file I/O error occurred."),
    COULD_NOT_CREATE_DIR(18, false, "If aria2 could not create directory."),
    NAME_RESOLUTION_FAILED(19, false, "If name resolution failed."),
    COULD_NOT_PARSE_META_LINK(20, false, "If aria2 could not parse Metalink document."),
    FTP_COMMAND_FAILED(21, false, "If FTP command failed."),
    BAD_HTTP_HEADER(22, true, "If HTTP response header was bad or unexpected."),
    TOO_MANY_REDIRECTS(23, false, "If too many redirects occurred."),
    HTTP_AUTH_FAILED(24, false, "If HTTP authorization failed."),
    COULD_NOT_PARSE_BENCODED_FILE(25, false, "If aria2 could not parse bencoded file (usually \".torrent\" file)."),
    BT_FILE_CORRUPTED(26, false, "If \".torrent\" file was corrupted or missing information that aria2 needed."),
    BAD_MAGNET_URL(27, false, "If Magnet URI was bad."),
    BAD_OPTION(28, false, "If bad/unrecognized option was given or unexpected option argument was given."),
    TEMP_SERVER_PROBLEM(29, true, "If the remote server was unable to handle the request due to a temporary overloading or maintenance."),
    COULD_NOT_PARSE_JSON_RPC_REQUEST(30, false, "If aria2 could not parse JSON-RPC request."),
    /**
     * Kept so that code 31 resolves to a constant in findByCode instead of falling through to the
     * default.
     */
    RESERVED(31, false, "Reserved. Not used."),
    INVALID_CHECKSUM(32, false, "If checksum validation failed.");
    private int errCode;
    /**
     * True only for QUERY_STATUS_FAILED, UNKNOWN, TIMEOUT, TOO_SLOW, NETWORK_PROBLEM,
     * FILE_IO_ERROR, BAD_HTTP_HEADER and TEMP_SERVER_PROBLEM; every other constant, SUCCESS
     * included, is false.
     */
    private boolean canRetry;
    private String errMsg;

    public int getErrCode() {
        return errCode;
    }

    public boolean isCanRetry() {
        return canRetry;
    }

    public String getErrMsg() {
        return errMsg;
    }

    Aria2ErrCode(int errCode, boolean canRetry, String errMsg) {
        this.errCode = errCode;
        this.canRetry = canRetry;
        this.errMsg = errMsg;
    }

    /**
     * Linear scan over all constants that returns the first one whose code equals the argument;
     * the codes are distinct, so at most one can match. For example, findByCode(6, UNKNOWN) yields
     * NETWORK_PROBLEM, while findByCode(99, UNKNOWN) yields UNKNOWN. The default is returned as
     * given, so passing null yields null for an unlisted code.
     */
    public static Aria2ErrCode findByCode(int code, Aria2ErrCode defVal) {
        for (Aria2ErrCode errCode : Aria2ErrCode.values()) {
            if (errCode.errCode == code) {
                return errCode;
            }
        }
        return defVal;
    }
}
