/*
 * Lists the printing methods with their display text and keeps the last chosen one in user
 * preferences. A stored name is read back through lookup, which maps names saved on another
 * platform, or in a looser form, to a mode the current platform can use.
 */
package com.galvovex.cloudplatform.client.ui.common.print.printsetting;

import com.galvovex.cloudplatform.client.common.PermissionCheckTool;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.print.EagleRIPPrintUtil;

public enum PrintMode {
    DEFAULT("缺省方式"),    // 缺省方式, 在 win 下代表 WINDOWS_GDI
    WINDOWS_GDI("Windows 打印"),
    OSX_POSTSCRIPT("Postscript"),
    WINDOWS_POSTSCRIPT("Postscript"),
    EAGLE_RIP("高清打印")
    ;
    private String displayText;

    PrintMode(String displayText) {
        this.displayText = displayText;
    }

    // 对记录的模式值进行兼容处理, 映射为当前系统下可用的打印方式
    public static PrintMode lookup(String mode) {
        // Any value containing POSTSCRIPT maps to the Postscript mode of the current OS; Linux has
        // none and prints in the default mode.
        if (mode.contains("POSTSCRIPT")) {  // 包括 POSTSCRIPT, WINDOWS_POSTSCRIPT 及 OSX_POSTSCRIPT
            mode = Util.isWindows() ? WINDOWS_POSTSCRIPT.name() : Util.isMac() ? OSX_POSTSCRIPT.name() : DEFAULT.name();
        } else if (!Util.isWindows() && (WINDOWS_GDI.name().equals(mode) || EAGLE_RIP.name().equals(mode))) {
            // GDI and RIP printing are only offered on Windows, so on other platforms they fall
            // back to the default mode.
            mode = DEFAULT.name();
        } else if (Util.isWindows() && DEFAULT.name().equals(mode)) {
            // On Windows a stored default resolves to GDI printing.
            mode = WINDOWS_GDI.name();
        }
        try {
            return PrintMode.valueOf(mode);
        } catch (IllegalArgumentException e) {
            // Any name that is still unrecognised falls back to Postscript: the Windows mode on
            // Windows and the macOS mode everywhere else, Linux included.
            return Util.isWindows() ? WINDOWS_POSTSCRIPT : OSX_POSTSCRIPT;
        }
    }

    public static PrintMode getLastUsedPrintMode(UIMode uiMode) {
        // With no saved preference the value is POSTSCRIPT, which lookup turns into the current
        // platform's Postscript mode.
        String dotImgPrintMode = PreferenceManager.settingNode().get("DotImagePrintMode", "POSTSCRIPT");
        // A saved RIP choice is downgraded to GDI when the RIP is not installed or the UI mode
        // lacks the HD print permission; lookup then maps GDI to the default mode outside Windows.
        if (EAGLE_RIP.name().equals(dotImgPrintMode)) {
            if (!EagleRIPPrintUtil.isEagleRIPInstalled()
                    || !PermissionCheckTool.hasHDPrintPermission(uiMode)
            ) {
                dotImgPrintMode = WINDOWS_GDI.name();
            }
        }
        return PrintMode.lookup(dotImgPrintMode);
    }

    public static void setLastUsedPrintMode(PrintMode mode) {
        // Stores the enum name rather than the display text, so that lookup can parse it back with
        // valueOf.
        PreferenceManager.settingNode().put("DotImagePrintMode", mode.name());
    }

    /**
     * Returns the display text, so controls that show the enum directly list these labels; the two
     * Postscript modes share one label.
     */
    public String toString() {
        return this.displayText;
    }

}
