/*
 * Wraps Windows-only services for the client: it loads an optional native library, writes registry
 * entries for a URL protocol and for launch at logon, finds the native handle of a JavaFX stage,
 * sets window icons, and runs a notification-area icon with a popup menu. The tray icon lives on
 * its own thread, which registers a hidden window class, creates the window, adds the icon and
 * menu, then blocks in a message loop. The resulting handles are kept in static fields that the
 * other tray methods read. Until that thread has set them, those methods do nothing or act on a
 * null handle. Menu clicks and double clicks become TrayIconCommandEvent objects fired on the
 * JavaFX thread.
 */
package com.galvovex.cloudplatform.client.common.util;

import com.galvovex.cloudplatform.client.common.ClientType;
import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.Shell32Util;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef.ATOM;
import com.sun.jna.platform.win32.WinDef.DWORD;
import com.sun.jna.platform.win32.WinDef.HBRUSH;
import com.sun.jna.platform.win32.WinDef.HICON;
import com.sun.jna.platform.win32.WinDef.HMENU;
import com.sun.jna.platform.win32.WinDef.HMODULE;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.platform.win32.WinDef.LPARAM;
import com.sun.jna.platform.win32.WinDef.LRESULT;
import com.sun.jna.platform.win32.WinDef.POINT;
import com.sun.jna.platform.win32.WinDef.UINT;
import com.sun.jna.platform.win32.WinDef.UINT_PTR;
import com.sun.jna.platform.win32.WinDef.WPARAM;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.platform.win32.WinUser.MSG;
import com.sun.jna.platform.win32.WinUser.WNDCLASSEX;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javafx.application.Platform;
import javafx.stage.Stage;

import static com.sun.jna.platform.win32.Advapi32Util.registryCreateKey;
import static com.sun.jna.platform.win32.Advapi32Util.registryDeleteValue;
import static com.sun.jna.platform.win32.Advapi32Util.registrySetStringValue;
import static com.sun.jna.platform.win32.Advapi32Util.registryValueExists;
import static com.sun.jna.platform.win32.WinReg.HKEY_CURRENT_USER;
import static com.sun.jna.platform.win32.WinReg.HKEY_LOCAL_MACHINE;

/**
 * Native utilities(JNI)
 */
public class NativeUtil {
    /**
     * Written only by the static block below; true when either library name loaded.
     */
    private static boolean libraryLoaded = false;

    static {
        // The plain name is tried first and the X64 name only after an UnsatisfiedLinkError, so if
        // neither is found the class still initialises with libraryLoaded false.
        try {
            System.loadLibrary("NativeUtil");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError ex) {
            try {
                System.loadLibrary("NativeUtilX64");
                libraryLoaded = true;
            } catch (UnsatisfiedLinkError ex1) {
                libraryLoaded = false;
            }
        }
    }

    /**
     * Callers should check this before calling the native method, which throws
     * UnsatisfiedLinkError when no library was linked.
     */
    public static boolean libraryLoaded() {
        return libraryLoaded;
    }

    /**
     * The window handle is passed as a raw long rather than an HWND.
     */
    public static native boolean setAppRelaunchCommandAndName(long hwnd, String uniqueId, String cmd, String name, int flag);

    /**
     * Example: protocol "demo", clientName "Demo", launchCommand C:\app\demo.exe gives the value
     * "URL: Demo Protocol", the icon "C:\app\demo.exe,0" and the command "\"C:\app\demo.exe\"
     * \"%1\"". Registry errors are not caught here and reach the caller.
     */
    public static void registerProtocol(String protocol, String clientName, String launchCommand) {
        String protocolName = "URL: " + clientName + " Protocol";
        String defIconPath = launchCommand + ",0";
        String command = "\"" + launchCommand + "\" \"%1\"";
        // Creating the two deepest keys also creates the protocol key itself, so the values on it
        // below can be set.
        registryCreateKey(HKEY_LOCAL_MACHINE, "Software\\Classes\\" + protocol + "\\DefaultIcon");
        registryCreateKey(HKEY_LOCAL_MACHINE, "Software\\Classes\\" + protocol + "\\shell\\open\\command");
        registrySetStringValue(HKEY_LOCAL_MACHINE, "Software\\Classes\\" + protocol, "", protocolName);
        // The empty "URL Protocol" value is what makes Windows treat the key as a URL protocol
        // handler.
        registrySetStringValue(HKEY_LOCAL_MACHINE, "Software\\Classes\\" + protocol, "URL Protocol", "");
        registrySetStringValue(HKEY_LOCAL_MACHINE, "Software\\Classes\\" + protocol + "\\DefaultIcon", "", defIconPath);
        registrySetStringValue(HKEY_LOCAL_MACHINE, "Software\\Classes\\" + protocol + "\\shell\\open\\command", "", command);
    }

    /**
     * The Run value is named after clientName, so disabling deletes only that value and skips the
     * delete when it is absent; any registry error is printed and swallowed.
     */
    public static void setRunAtStartUp(String clientName, boolean runAtStartUp, String launchCommand) {
        try {
            if (runAtStartUp) {
                registrySetStringValue(HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Run", clientName, launchCommand);
            } else {
                if (registryValueExists(HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Run", clientName))
                    registryDeleteValue(HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Run", clientName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only checks that the value exists, not that it still holds the current launch command;
     * errors count as false.
     */
    public static boolean isRunAtStartUp(String clientName) {
        try {
            return registryValueExists(HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Run", clientName);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private static final int CSIDL_LOCAL_APPDATA = 0x001c;

    /**
     * Returns the per-user local application data folder resolved by the shell.
     */
    public static String getLocalAppDataFolder() {
        return Shell32Util.getFolderPath(CSIDL_LOCAL_APPDATA);
    }

    /**
     * Finds the handle by giving the stage a unique temporary title, then enumerating top-level
     * windows of this process that are visible and comparing their text. Returns null if none
     * matches, for example when the stage is not shown. Titles longer than the 1024-char buffer
     * are cut and cannot match.
     */
    public static HWND getWindowHWND(Stage window) {
        String oldTitle = window.getTitle();
        String newTitle = oldTitle + "_" + Util.generateUniqueId();
        window.setTitle(newTitle);
        HWND[] result = new HWND[1];
        int curProcId = Kernel32.INSTANCE.GetCurrentProcessId();
        User32.INSTANCE.EnumWindows((hWnd, pointer) -> {
            IntByReference dwProcId = new IntByReference();
            User32.INSTANCE.GetWindowThreadProcessId(hWnd, dwProcId);
            if (dwProcId.getValue() == curProcId && User32.INSTANCE.IsWindowVisible(hWnd)) {
                final char[] buf = new char[1024];
                int len = User32Ext.INSTANCE.GetWindowText(hWnd, buf, buf.length);
                String winTitle = new String(buf, 0, len);
                if (winTitle.equals(newTitle)) {
                    result[0] = hWnd;
                    // Returning false stops EnumWindows once the window is found.
                    return false;
                }
            }
            return true;
        }, null);
        // The original title is restored whether or not a match was found.
        window.setTitle(oldTitle);
        return result[0];
    }

    /**
     * Loads the extracted .ico twice, as a 24px large icon on Windows 10 or later, otherwise 32px,
     * and as a 16px small icon. The large one is sent with WPARAM 1 and the small with 0. Nothing
     * happens if the icon file cannot be produced.
     */
    public static void setWindowIcons(HWND hwnd) {
        File iconFile = extractClientIconFile();
        if (iconFile != null && iconFile.exists()) {
            int largeIconSize = 32;
            if (Util.isWindows10OrAbove())
                largeIconSize = 24;
            HICON largeIcon = new HICON(User32.INSTANCE.LoadImage(null, iconFile.getAbsolutePath(), 1, largeIconSize, largeIconSize, 0x00000010).getPointer());
            User32.INSTANCE.SendMessage(hwnd, 0x0080, new WPARAM(1), new LPARAM(Pointer.nativeValue(largeIcon.getPointer())));
            HICON smallIcon = new HICON(User32.INSTANCE.LoadImage(null, iconFile.getAbsolutePath(), 1, 16, 16, 0x00000010).getPointer());
            User32.INSTANCE.SendMessage(hwnd, 0x0080, new WPARAM(0), new LPARAM(Pointer.nativeValue(smallIcon.getPointer())));
        }
    }

    /**
     * These ids serve both as menu item ids and as the command carried by TrayIconCommandEvent.
     */
    private static final int CMD_OPEN_MAIN_SCREEN = 1034;
    private static final int CMD_LOGOUT = 1035;
    private static final int CMD_EXIT_APP = 1036;
    private static final int CMD_OPEN_PORTAL = 1037;
    private static final int CMD_TAKE_PICTURE = 1038;

    /**
     * Menu type flags; GRAYED is OR-ed with STRING to disable an item.
     */
    private static final int MFT_STRING = 0x0000;
    private static final int MFT_SEPARATOR = 0x0800;
    private static final int MFT_GRAYED = 0x0003;

    /**
     * Set by the tray thread and read by the public tray methods from other threads.
     */
    private static HWND hTrayIconWnd = null;
    private static HMENU hPopupMenu = null;
    private static HICON systemTrayIconHandle = null;
    // Keeps the window procedure reachable for as long as the tray window class is in use.
    private static TryIconWndProc trayIconWndProc = null;

    /**
     * The work runs on a new thread because the window must be created on the thread that pumps
     * its messages and the message loop blocks. The boolean result of the implementation is
     * discarded, so a failed setup is not reported.
     */
    public static void addSystemTrayIcon(ClientType clientType, String clientName, String tooltip) {
        Thread iconThread = new Thread(() -> addSystemTrayIconImpl(clientType, clientName, tooltip), "NotifyIconThread");
        iconThread.start();
    }

    private static boolean addSystemTrayIconImpl(ClientType clientType, String clientName, String tooltip) {
        HMODULE hInstance = Kernel32.INSTANCE.GetModuleHandle(null);
        WNDCLASSEX wndClass = new WNDCLASSEX();
        wndClass.style = 0;
        // 0x0401 matches uCallbackMessage set below, so the shell's icon notifications arrive here
        // with the mouse message in lParam. Events are posted with Platform.runLater because this
        // runs on the tray thread.
        wndClass.lpfnWndProc = trayIconWndProc = (TryIconWndProc) (hWnd, uMsg, wParam, lParam) -> {
            int mouseMsg = lParam.intValue();
            if (uMsg.intValue() == 0x0401) {
                switch (mouseMsg) {
                    case 0x0203:    //  WM_LBUTTONDBLCLK
                        Platform.runLater(() -> EventBus.getInstance().fireEvent(new TrayIconCommandEvent(CMD_OPEN_MAIN_SCREEN)));
                        return new LRESULT(0);
                    case 0x0205:    //  WM_RBUTTONUP
                        POINT point = new POINT();
                        User32.INSTANCE.GetCursorPos(point);
                        // Bringing the hidden window forward before TrackPopupMenu and posting
                        // WM_NULL afterwards lets the menu close when the user clicks elsewhere.
                        User32.INSTANCE.SetForegroundWindow(hWnd);
                        User32Ext.INSTANCE.TrackPopupMenu(hPopupMenu, new UINT(0x0002), point.x, point.y, 0, hWnd, null);
                        User32.INSTANCE.PostMessage(hWnd, 0x0000, new WPARAM(0), new LPARAM(0));   //  WM_NULL
                        return new LRESULT(0);
                }
            } else if (uMsg.intValue() == 0x0111) {    //  WM_COMMAND
                // The low 16 bits of wParam hold the chosen item id, e.g. clicking the logout item
                // gives 1035, which is CMD_LOGOUT.
                Platform.runLater(() -> EventBus.getInstance().fireEvent(new TrayIconCommandEvent(wParam.intValue() & 0xFFFF)));
                return new LRESULT(0);
            }
            return User32.INSTANCE.DefWindowProc(hWnd, uMsg.intValue(), wParam, lParam);
        };
        wndClass.cbClsExtra = 0;
        wndClass.cbWndExtra = 0;
        wndClass.hInstance = hInstance;
        wndClass.hIcon = null;
        wndClass.hCursor = null;
        wndClass.hbrBackground = new HBRUSH(GDI32Ext.INSTANCE.GetStockObject(0).getPointer());  //	BLACK_BRUSH == 4L   WHITE_BRUSH == 0L
        wndClass.lpszMenuName = null;
        // A second call in the same process reuses this class name, so RegisterClassEx returns 0
        // and setup stops.
        wndClass.lpszClassName = clientName + "_TrayWnd";
        ATOM atom = User32.INSTANCE.RegisterClassEx(wndClass);
        if (atom.intValue() == 0)
            return false;
        // The window stays hidden and exists only to receive tray callbacks and menu commands.
        hTrayIconWnd = User32.INSTANCE.CreateWindowEx(0,
                wndClass.lpszClassName, clientName + " System Tray",
                0x00CF0000,         //  WS_OVERLAPPEDWINDOW
                Integer.MIN_VALUE,  //  CW_USEDEFAULT
                Integer.MIN_VALUE,  //  CW_USEDEFAULT
                Integer.MIN_VALUE,  //  CW_USEDEFAULT
                Integer.MIN_VALUE,  //  CW_USEDEFAULT
                null, null, hInstance, null);
        if (hTrayIconWnd == null)
            return false;
        User32.INSTANCE.ShowWindow(hTrayIconWnd, WinUser.SW_HIDE);
        // The 16px handle is loaded once and reused by changeSystemTrayIcon; it stays null if the
        // file is unavailable.
        if (systemTrayIconHandle == null) {
            File iconFile = extractClientIconFile();
            if (iconFile != null && iconFile.exists())
                systemTrayIconHandle = new HICON(User32.INSTANCE.LoadImage(null, iconFile.getAbsolutePath(), 1, 16, 16, 0x00000010).getPointer());
        }
        final int NIM_ADD = 0x00000000;
        final int NIF_MESSAGE = 0x00000001;
        final int NIF_ICON = 0x00000002;
        final int NIF_TIP = 0x00000004;

        Shell32Ext.NOTIFYICONDATA notifyIconData = new Shell32Ext.NOTIFYICONDATA();
        notifyIconData.cbSize = new DWORD(notifyIconData.size());
        notifyIconData.hWnd = hTrayIconWnd;
        // hWnd plus uID 1026 identify this icon; change, remove and notify use the same pair.
        notifyIconData.uID = new UINT(1026);
        notifyIconData.uFlags = new UINT(NIF_MESSAGE | NIF_ICON | NIF_TIP);
        notifyIconData.uCallbackMessage = new UINT(0x0401);
        notifyIconData.hIcon = systemTrayIconHandle;
        // The tooltip is truncated to the fixed szTip array.
        System.arraycopy(tooltip.toCharArray(), 0, notifyIconData.szTip, 0, Math.min(tooltip.length(), notifyIconData.szTip.length));
        Shell32Ext.INSTANCE.Shell_NotifyIcon(new DWORD(NIM_ADD), notifyIconData);
        // The menu is built after the icon is added; the take-picture item exists only for
        // publisher and journal clients.
        hPopupMenu = User32Ext.INSTANCE.CreatePopupMenu();
        User32Ext.INSTANCE.AppendMenu(hPopupMenu, new UINT(MFT_STRING), new UINT_PTR(CMD_OPEN_MAIN_SCREEN), "显示主界面");
        User32Ext.INSTANCE.AppendMenu(hPopupMenu, new UINT(MFT_STRING), new UINT_PTR(CMD_OPEN_PORTAL), "访问统一工作平台网站");
        if (clientType == ClientType.PUBLISHER_CLIENT || clientType == ClientType.JOURNAL_CLIENT)
            User32Ext.INSTANCE.AppendMenu(hPopupMenu, new UINT(MFT_STRING), new UINT_PTR(CMD_TAKE_PICTURE), "拍照");
        User32Ext.INSTANCE.AppendMenu(hPopupMenu, new UINT(MFT_SEPARATOR), new UINT_PTR(0), null);
        User32Ext.INSTANCE.AppendMenu(hPopupMenu, new UINT(MFT_STRING), new UINT_PTR(CMD_LOGOUT), "注销");
        User32Ext.INSTANCE.AppendMenu(hPopupMenu, new UINT(MFT_STRING), new UINT_PTR(CMD_EXIT_APP), "退出");
        // Initial state: every item but exit is grayed until the caller reports a login.
        updateTrayIconPopupMenu(false, false, false);
        MSG msg = new MSG();
        // Runs until GetMessage returns 0, keeping the thread and window alive for the life of the
        // tray icon.
        while (User32.INSTANCE.GetMessage(msg, null, 0, 0) != 0) {
            User32.INSTANCE.TranslateMessage(msg);
            User32.INSTANCE.DispatchMessage(msg);
        }

        return true;
    }

    /**
     * Changes only the icon image; with changeToBlank the icon is given a null handle.
     * Synchronized so concurrent callers do not interleave.
     */
    public static synchronized void changeSystemTrayIcon(boolean changeToBlank) {
        final int NIM_MODIFY = 0x00000001;
        final int NIF_ICON = 0x00000002;

        Shell32Ext.NOTIFYICONDATA notifyIconData = new Shell32Ext.NOTIFYICONDATA();
        notifyIconData.cbSize = new DWORD(notifyIconData.size());
        notifyIconData.hWnd = hTrayIconWnd;
        notifyIconData.uID = new UINT(1026);
        notifyIconData.uFlags = new UINT(NIF_ICON);
        notifyIconData.hIcon = changeToBlank ? null : systemTrayIconHandle;
        Shell32Ext.INSTANCE.Shell_NotifyIcon(new DWORD(NIM_MODIFY), notifyIconData);
    }

    /**
     * Any older Client.ico is deleted on every call. The resource is copied only when
     * ClientIcon.ico is absent, so an existing file is reused as is. A missing resource yields a
     * null stream, Files.copy throws, and null is returned.
     */
    private static File extractClientIconFile() {
        File localAppDataDir = GlobalVars.getLocalAppDataDir();
        {
            File oldIconFile = new File(localAppDataDir, "Client.ico");
            if (oldIconFile.exists())
                oldIconFile.delete();
        }
        File iconFile = new File(localAppDataDir, "ClientIcon.ico");
        if (!iconFile.exists()) {
            try (InputStream input = NativeUtil.class.getResourceAsStream("/images/logo/" + GlobalVars.CLIENT_TYPE.getClientName() + ".ico")) {
                Files.copy(input, iconFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
        return iconFile;
    }

    /**
     * Removes the icon only; the hidden window and its message loop thread keep running.
     */
    public static void removeSystemTrayIcon() {
        if (hTrayIconWnd != null) {
            final int NIM_DELETE = 0x00000002;
            Shell32Ext.NOTIFYICONDATA notifyIconData = new Shell32Ext.NOTIFYICONDATA();
            notifyIconData.cbSize = new DWORD(notifyIconData.size());
            notifyIconData.hWnd = hTrayIconWnd;
            notifyIconData.uID = new UINT(1026);
            Shell32Ext.INSTANCE.Shell_NotifyIcon(new DWORD(NIM_DELETE), notifyIconData);
        }
    }

    /**
     * Items are found by their command id, which is also passed as the unchanged new id. Without a
     * login, open, logout and portal are grayed. Take-picture is enabled only when logged in and
     * enableTakingPicture is true. The open label switches to the hide text when mainUIShowing is
     * true. For clients whose menu has no take-picture item, that call finds nothing to change.
     */
    public static void updateTrayIconPopupMenu(boolean enableTakingPicture, boolean mainUIShowing, boolean userLogin) {
        if (hPopupMenu != null) {
            if (!userLogin) {
                User32Ext.INSTANCE.ModifyMenu(hPopupMenu, new UINT(CMD_OPEN_MAIN_SCREEN), new UINT(MFT_STRING | MFT_GRAYED), new UINT_PTR(CMD_OPEN_MAIN_SCREEN), mainUIShowing ? "隐藏主界面" : "显示主界面");
                User32Ext.INSTANCE.ModifyMenu(hPopupMenu, new UINT(CMD_LOGOUT), new UINT(MFT_STRING | MFT_GRAYED), new UINT_PTR(CMD_LOGOUT), "注销");
                User32Ext.INSTANCE.ModifyMenu(hPopupMenu, new UINT(CMD_OPEN_PORTAL), new UINT(MFT_STRING | MFT_GRAYED), new UINT_PTR(CMD_OPEN_PORTAL), "访问统一工作平台网站");
            } else {
                User32Ext.INSTANCE.ModifyMenu(hPopupMenu, new UINT(CMD_OPEN_MAIN_SCREEN), new UINT(MFT_STRING), new UINT_PTR(CMD_OPEN_MAIN_SCREEN), mainUIShowing ? "隐藏主界面" : "显示主界面");
                User32Ext.INSTANCE.ModifyMenu(hPopupMenu, new UINT(CMD_LOGOUT), new UINT(MFT_STRING), new UINT_PTR(CMD_LOGOUT), "注销");
                User32Ext.INSTANCE.ModifyMenu(hPopupMenu, new UINT(CMD_OPEN_PORTAL), new UINT(MFT_STRING), new UINT_PTR(CMD_OPEN_PORTAL), "访问统一工作平台网站");
            }
            if (userLogin && enableTakingPicture)
                User32Ext.INSTANCE.ModifyMenu(hPopupMenu, new UINT(CMD_TAKE_PICTURE), new UINT(MFT_STRING), new UINT_PTR(CMD_TAKE_PICTURE), "拍照");
            else
                User32Ext.INSTANCE.ModifyMenu(hPopupMenu, new UINT(CMD_TAKE_PICTURE), new UINT(MFT_STRING | MFT_GRAYED), new UINT_PTR(CMD_TAKE_PICTURE), "拍照");
        }
    }

    /**
     * Shows a balloon on the existing icon; title and message are truncated to their fixed arrays,
     * and the quiet-time flag lets Windows hold it back.
     */
    public static void showTrayIconNotification(String title, String message) {
        if (hTrayIconWnd != null) {
            final int NIM_MODIFY = 0x00000001;
            final int NIF_INFO = 0x00000010;
            final int NIIF_INFO = 0x00000001;
            final int NIIF_RESPECT_QUIET_TIME = 0x00000080;

            Shell32Ext.NOTIFYICONDATA notifyIconData = new Shell32Ext.NOTIFYICONDATA();
            notifyIconData.cbSize = new DWORD(notifyIconData.size());
            notifyIconData.hWnd = hTrayIconWnd;
            notifyIconData.uID = new UINT(1026);
            notifyIconData.uFlags = new UINT(NIF_INFO);
            notifyIconData.dwInfoFlags = new DWORD(NIIF_INFO | NIIF_RESPECT_QUIET_TIME);
            System.arraycopy(title.toCharArray(), 0, notifyIconData.szInfoTitle, 0, Math.min(title.length(), notifyIconData.szInfoTitle.length));
            System.arraycopy(message.toCharArray(), 0, notifyIconData.szInfo, 0, Math.min(message.length(), notifyIconData.szInfo.length));
            Shell32Ext.INSTANCE.Shell_NotifyIcon(new DWORD(NIM_MODIFY), notifyIconData);
        }
    }

    /**
     * Extending StdCallCallback makes JNA call this with the stdcall convention a window procedure
     * needs; the static field keeps it from being garbage collected.
     */
    interface TryIconWndProc extends StdCallLibrary.StdCallCallback {
        LRESULT callback(HWND hWnd, UINT uMsg, WPARAM wParam, LPARAM lParam);
    }

    /**
     * Opens a file, folder or URL with its default handler and a normal window; the ShellExecute
     * result is ignored.
     */
    public static void open(String target) {
        Shell32.INSTANCE.ShellExecute(null, "open", target, null, null, 1);
    }
}
