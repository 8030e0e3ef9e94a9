package com.galvovex.cloudplatform.client.common.util;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef.BOOL;
import com.sun.jna.platform.win32.WinDef.HMENU;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.platform.win32.WinDef.RECT;
import com.sun.jna.platform.win32.WinDef.UINT;
import com.sun.jna.platform.win32.WinDef.UINT_PTR;
import com.sun.jna.win32.W32APIOptions;

/**
 * user32 functions missing from JNA's User32 (popup menus). Unicode (W) entry points.
 */
public interface User32Ext extends User32 {
    User32Ext INSTANCE = Native.load("user32", User32Ext.class, W32APIOptions.DEFAULT_OPTIONS);

    HMENU CreatePopupMenu();

    BOOL AppendMenu(HMENU hMenu, UINT uFlags, UINT_PTR uIDNewItem, String lpNewItem);

    BOOL ModifyMenu(HMENU hMnu, UINT uPosition, UINT uFlags, UINT_PTR uIDNewItem, String lpNewItem);

    BOOL TrackPopupMenu(HMENU hMenu, UINT uFlags, int x, int y, int nReserved, HWND hWnd, RECT prcRect);
}
