package com.galvovex.cloudplatform.client.ui.common.print;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.nio.ByteBuffer;

/**
 * JNA binding to gdi32 with ASCII options, so CreateDC is CreateDCA and the device name is the
 * caller's narrow (GBK) byte array.
 */
interface GDIExt extends StdCallLibrary {
    /**
     * The ASCII options map each Java String argument to a narrow char string. The device name is
     * passed as bytes, so the caller controls its encoding.
     */
    GDIExt INSTANCE = Native.load("gdi32", GDIExt.class, W32APIOptions.ASCII_OPTIONS);

    // 1- driver ("WINSPOOL"); 2- device, the printer name as a null-terminated byte array;
    // 3- output, unused (NULL); 4- initData, a DEVMODE buffer or NULL for the driver defaults.
    WinDef.HDC CreateDC(String lpszDriver, byte[] lpszDevice, String lpszOutput, byte[] lpInitData);

    // Returns > 0 when the escape succeeds; with QUERYESCSUPPORT, > 0 means the escape whose code
    // is in the input buffer is supported.
    int ExtEscape(WinDef.HDC hdc, int nEscape, int cbInput, ByteBuffer lpszInData, int cbOutput, Pointer lpszOutData);
}
