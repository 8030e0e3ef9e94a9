/*
 * Declares the libcurl C functions and option ids that JNA binds to a native library: an easy
 * handle, a MIME multipart body, a response-code query and a Java callback that receives response
 * bytes. A caller inits a handle, builds MIME parts, sets options and performs the transfer. It
 * then reads info and frees the MIME structure before cleaning up the handle.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;
import com.sun.jna.win32.StdCallLibrary;

public interface LibCurl extends StdCallLibrary {
    /**
     * Option ids are a type base plus an offset, so CURLOPT_URL is 10000 + 2 = 10002 and
     * CURLOPT_WRITEFUNCTION is 20000 + 11 = 20011.
     */
    int CURLOPTTYPE_LONG = 0;
    int CURLOPTTYPE_OBJECTPOINT = 10000;
    int CURLOPTTYPE_FUNCTIONPOINT = 20000;
    int CURLOPTTYPE_STRINGPOINT = CURLOPTTYPE_OBJECTPOINT;

    int CURLOPT_URL           = CURLOPTTYPE_STRINGPOINT + 2;
    int CURLOPT_PROXY         = CURLOPTTYPE_STRINGPOINT + 4;
    int CURLOPT_COOKIE        = CURLOPTTYPE_STRINGPOINT + 22;
    int CURLOPT_MIMEPOST      = CURLOPTTYPE_OBJECTPOINT + 269;
    int CURLOPT_WRITEFUNCTION = CURLOPTTYPE_FUNCTIONPOINT + 11;
    int CURLOPT_LOW_SPEED_LIMIT = 19;
    int CURLOPT_LOW_SPEED_TIME = 20;

    int CURLINFO_LONG          = 0x200000;
    int CURLINFO_RESPONSE_CODE = 2 + CURLINFO_LONG;

    Pointer curl_easy_init();

    void curl_easy_cleanup(Pointer curl);

    int curl_easy_perform(Pointer curl);

    int curl_easy_setopt(Pointer curl, int option, Object... value);

    int curl_easy_getinfo(Pointer curl, int info, Object... value);

    Pointer curl_mime_init(Pointer pCurl);

    Pointer curl_mime_addpart(Pointer pMime);

    int curl_mime_name(Pointer pPart, String name);

    int curl_mime_data(Pointer pPart, byte[] buf, int bufLen);

    void curl_mime_free(Pointer pMime);

    interface WriteFunction extends Callback {

        int writeCallback(Pointer ptr, int size, int nmemb, Pointer userdata);
    }
}
