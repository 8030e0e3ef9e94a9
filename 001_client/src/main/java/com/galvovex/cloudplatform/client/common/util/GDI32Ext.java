/*
 * Loads the Windows gdi32 library through JNA and adds GetStockObject, which returns the handle of
 * a predefined GDI object.
 */
package com.galvovex.cloudplatform.client.common.util;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.GDI32;
import com.sun.jna.platform.win32.WinNT.HANDLE;
import com.sun.jna.win32.W32APIOptions;

/**
 * gdi32 functions missing from JNA's GDI32.
 */
public interface GDI32Ext extends GDI32 {
    GDI32Ext INSTANCE = Native.load("gdi32", GDI32Ext.class, W32APIOptions.DEFAULT_OPTIONS);

    /**
     * fnObject is a Windows stock object index.
     */
    HANDLE GetStockObject(int fnObject);
}
