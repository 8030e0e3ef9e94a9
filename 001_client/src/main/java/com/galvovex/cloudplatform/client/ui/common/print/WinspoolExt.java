/*
 * JNA binding to Winspool.drv that exposes DocumentProperties together with the DM_* mode flags
 * and the IDOK/IDCANCEL results. ASCII_OPTIONS maps Java Strings to ANSI char* arguments. The
 * DM_IN_* and DM_OUT_* names are aliases of the base flags, so they can be combined with bitwise
 * OR.
 */
package com.galvovex.cloudplatform.client.ui.common.print;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

interface WinspoolExt extends StdCallLibrary {
    //用户点击确定
    public static final int   IDOK = 1;
    //用户点击取消
    public static final int   IDCANCEL = 2;
    /**
     * Aliased by DM_OUT_DEFAULT. Flags are ORed into mode; for example, DM_IN_BUFFER |
     * DM_OUT_BUFFER is 8 | 2 = 10.
     */
    public static final int   DM_UPDATE = 1;
    //  获取DEVICE_MODE结构默认值
    public static final int   DM_COPY = 2;
    //    显示打印驱动对话框，根据用户选择重新设置DEVICE_MODE结构成员
    public static final int   DM_PROMPT = 4;
    //    更新DEVICE_MODE结构成员为用户指定值
    public static final int   DM_MODIFY = 8;
    //    根据pDevModeInput参数制定的DEVMODE结构作为打印设置
    public static final int   DM_IN_BUFFER = DM_MODIFY;
    //    显示打印对话框为用户提供可以修改的打印设置，点击OK后更新pDevModeOutput参数
    public static final int   DM_IN_PROMPT = DM_PROMPT;
    //    返回DEVMODE结构到pDevModeOutput参数
    public static final int   DM_OUT_BUFFER = DM_COPY;
    //    返回一个默认DEVMODE结构到pDevModeOutput参数
    public static final int    DM_OUT_DEFAULT = DM_UPDATE;
    /**
     * Loaded when the interface is first initialized, so any use of INSTANCE fails where
     * Winspool.drv cannot be loaded.
     */
    WinspoolExt INSTANCE = (WinspoolExt) Native.load("Winspool.drv", WinspoolExt.class, W32APIOptions.ASCII_OPTIONS);

    //       １- hWnd, 对话框父窗口句柄，可以为NULL；２- hPrinter, 打印机句柄（用OpenPrinter函数获取的，之后用ClosePrinter关闭）；３- deviceName,打印机
    //        名字；４- devModeOutput,输出DEVMODE结构的缓冲区；５- devModeInput,输入DEVMODE结构的缓冲区；
    //        6- mode, 上述DM_*标志的组合。
    int DocumentProperties(WinNT.HANDLE hWnd, WinNT.HANDLE hPrinter, String deviceName, byte[] devModeOutput, byte[] devModeInput, WinDef.DWORD mode);
}
