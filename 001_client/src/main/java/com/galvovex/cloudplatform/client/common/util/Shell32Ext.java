package com.galvovex.cloudplatform.client.common.util;

import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.Guid.GUID;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.WinDef.BOOL;
import com.sun.jna.platform.win32.WinDef.DWORD;
import com.sun.jna.platform.win32.WinDef.HICON;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.platform.win32.WinDef.UINT;
import com.sun.jna.win32.W32APIOptions;

/**
 * shell32 functions missing from JNA's Shell32 (notification area icon). Unicode (W) entry points.
 */
public interface Shell32Ext extends Shell32 {
    Shell32Ext INSTANCE = Native.load("shell32", Shell32Ext.class, W32APIOptions.DEFAULT_OPTIONS);

    BOOL Shell_NotifyIcon(DWORD dwMessage, NOTIFYICONDATA lpdata);

    /**
     * NOTIFYICONDATAW, the full (Vista and later) layout; cbSize is set from size().
     */
    @Structure.FieldOrder({"cbSize", "hWnd", "uID", "uFlags", "uCallbackMessage", "hIcon", "szTip",
            "dwState", "dwStateMask", "szInfo", "uVersion", "szInfoTitle", "dwInfoFlags", "guidItem",
            "hBalloonIcon"})
    class NOTIFYICONDATA extends Structure {
        public DWORD cbSize;
        public HWND hWnd;
        public UINT uID;
        public UINT uFlags;
        public UINT uCallbackMessage;
        public HICON hIcon;
        public char[] szTip = new char[128];
        public DWORD dwState;
        public DWORD dwStateMask;
        public char[] szInfo = new char[256];
        /** union { UINT uTimeout; UINT uVersion; } */
        public UINT uVersion;
        public char[] szInfoTitle = new char[64];
        public DWORD dwInfoFlags;
        public GUID guidItem;
        public HICON hBalloonIcon;
    }
}
