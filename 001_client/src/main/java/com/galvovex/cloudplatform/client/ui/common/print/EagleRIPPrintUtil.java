/*
 * Manages print templates for an external RIP install on Windows: it finds the install through the
 * registry, checks its license and system config, and reads, creates, copies and edits the
 * GBK-encoded INI template files kept in the isolated print-template data directory. Most
 * operations follow one path: loadTemplate parses <name>.tpl into an INIFileAccessor, helpers
 * change sections in memory, and saveTemplate stamps the name and writes the file back, so nothing
 * reaches disk until that last call. Printer changes go through Winspool and GDI, storing the
 * driver's DEVMODE bytes as hex lines under [WinPrint] plus device measurements converted to
 * points and millimetres. Color-mode changes move the old mode's per-channel keys into
 * "<Section>_<Mode>_Backup" sections and restore the new mode's from there. Every method is
 * static, no state is shared between calls, and methods that read a template reload it from disk
 * each time.
 */
package com.galvovex.cloudplatform.client.ui.common.print;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.INIFileAccessor;
import com.galvovex.cloudplatform.client.common.util.NativeUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.common.util.XMLUtil;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PrintSetting;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.GDI32;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.platform.win32.Winspool;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javafx.scene.control.Alert;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * EagleRIP相关的工具类
 */
public class EagleRIPPrintUtil {

    /**
     * 色彩模式
     */
    public enum RIPColorMode {
        /**
         * Each constant carries its channel count, whether it is the single-plane (BSPrint) mode,
         * the integer stored in the template's DeviceColorMode keys, and the plane order written
         * to [Device] ColorOrder; Gray is the only mode with BSPrint true and an empty order
         * string.
         */
        Gray(1, true, 0, ""),
        RGB(3, false, 1, "RGB"),
        CMYK(4, false, 2, "KCMY"),;

        /**
         * colorNumber also drives loops elsewhere: it is how many StandardN / StandardCalibrationN
         * keys a mode owns (1, 3 or 4), and createTempTemplateFile compares it with
         * [StandardColor] Number to decide whether the mode must be re-applied.
         */
        private int colorNumber;
        private boolean bsPrint;
        private int colorModeValue;
        private String colorOrder;

        RIPColorMode(int colorNumber, boolean bsPrint, int colorModeValue, String colorOrder) {
            this.colorNumber = colorNumber;
            this.bsPrint = bsPrint;
            this.colorModeValue = colorModeValue;
            this.colorOrder = colorOrder;
        }

        /**
         * Reverse lookup from the stored DeviceColorMode integer; any value other than 0, 1 or 2
         * falls back to Gray, so a damaged or missing value is treated as a one-channel template
         * rather than raising an error.
         */
        public static RIPColorMode findByColorModeValue(int colorModeValue) {
            for (RIPColorMode mode : RIPColorMode.values()) {
                if (mode.getColorModeValue() == colorModeValue) {
                    return mode;
                }
            }
            return Gray;
        }

        public int getColorNumber() {
            return colorNumber;
        }

        public boolean isBSPrint() {
            return bsPrint;
        }

        public int getColorModeValue() {
            return colorModeValue;
        }

        public String getColorOrder() {
            return colorOrder;
        }
    }

    //region 常量定义

    private static final String DEFAULT_GRAY_CALIBRATION_CURVE = "(Gray) 75.0 0 0.0 1.0 3.0 5.0 10.0 15.0 20.0 25.0 30.0 35.0 40.0 45.0 50.0 55.0 60.0 65.0 70.0 75.0 80.0 85.0 90.0 95.0 98.0 100.0";
    /**
     * Per-channel default calibration curves, used by changeTplColorMode only when the template
     * has no backup value saved for that channel in the target color mode.
     */
    private static final String DEFAULT_RED_CALIBRATION_CURVE = "(Red) 15.0 0 0.0 1.0 3.0 5.0 10.0 15.0 20.0 25.0 30.0 35.0 40.0 45.0 50.0 55.0 60.0 65.0 70.0 75.0 80.0 85.0 90.0 95.0 98.0 100.0";
    private static final String DEFAULT_GREEN_CALIBRATION_CURVE = "(Green) 45.0 0 0.0 1.0 3.0 5.0 10.0 15.0 20.0 25.0 30.0 35.0 40.0 45.0 50.0 55.0 60.0 65.0 70.0 75.0 80.0 85.0 90.0 95.0 98.0 100.0";
    private static final String DEFAULT_BLUE_CALIBRATION_CURVE = "(Blue) 90.0 0 0.0 1.0 3.0 5.0 10.0 15.0 20.0 25.0 30.0 35.0 40.0 45.0 50.0 55.0 60.0 65.0 70.0 75.0 80.0 85.0 90.0 95.0 98.0 100.0";
    private static final String DEFAULT_CYAN_CALIBRATION_CURVE = "(Cyan) 15.0 0 0.0 1.0 3.0 5.0 10.0 15.0 20.0 25.0 30.0 35.0 40.0 45.0 50.0 55.0 60.0 65.0 70.0 75.0 80.0 85.0 90.0 95.0 98.0 100.0";
    private static final String DEFAULT_MAGENTA_CALIBRATION_CURVE = "(Magenta) 45.0 0 0.0 1.0 3.0 5.0 10.0 15.0 20.0 25.0 30.0 35.0 40.0 45.0 50.0 55.0 60.0 65.0 70.0 75.0 80.0 85.0 90.0 95.0 98.0 100.0";
    private static final String DEFAULT_YELLOW_CALIBRATION_CURVE = "(Yellow) 90.0 0 0.0 1.0 3.0 5.0 10.0 15.0 20.0 25.0 30.0 35.0 40.0 45.0 50.0 55.0 60.0 65.0 70.0 75.0 80.0 85.0 90.0 95.0 98.0 100.0";
    private static final String DEFAULT_BLACK_CALIBRATION_CURVE = "(Black) 75.0 0 0.0 1.0 3.0 5.0 10.0 15.0 20.0 25.0 30.0 35.0 40.0 45.0 50.0 55.0 60.0 65.0 70.0 75.0 80.0 85.0 90.0 95.0 98.0 100.0";
    /**
     * Default anti-dot-gain curves: a channel label followed by two x/y pairs, 0 to 0.0 and 100 to
     * 100.0, the same "(Channel) x y x y ..." layout that convertToAntiDotGainCurveData produces
     * for imported curves. They also serve as the defaults for the [DotGain] keys.
     */
    private static final String DEFAULT_GRAY_ANTIDOTGAIN_CURVE = "(Gray) 0 0.0 100 100.0";
    private static final String DEFAULT_RED_ANTIDOTGAIN_CURVE = "(Red) 0 0.0 100 100.0";
    private static final String DEFAULT_GREEN_ANTIDOTGAIN_CURVE = "(Green) 0 0.0 100 100.0";
    private static final String DEFAULT_BLUE_ANTIDOTGAIN_CURVE = "(Blue) 0 0.0 100 100.0";
    private static final String DEFAULT_CYAN_ANTIDOTGAIN_CURVE = "(Cyan) 0 0.0 100 100.0";
    private static final String DEFAULT_MAGENTA_ANTIDOTGAIN_CURVE = "(Magenta) 0 0.0 100 100.0";
    private static final String DEFAULT_YELLOW_ANTIDOTGAIN_CURVE = "(Yellow) 0 0.0 100 100.0";
    private static final String DEFAULT_BLACK_ANTIDOTGAIN_CURVE = "(Black) 0 0.0 100 100.0";

    //endregion

    /**
     * 检查高清打印模块的注册信息是否有效
     *
     * @param owner 提示框的父窗口
     * @return true, 有效;<br/>
     * false, 无效;
     */
    public static boolean checkLicense(Window owner) {
        // The license is judged only by the RIP's own INI file: a non-blank SerialNum under
        // [BITANSWER_LIC] counts as licensed. When no install path is found the method returns
        // false silently, with no alert and no tool launched.
        String eagleRIPInstallDir = getEagleRIPInstallPath();
        if (eagleRIPInstallDir != null && !eagleRIPInstallDir.isEmpty()) {
            boolean snFound = false;
            // The path is relative to the install root with a Windows separator, matching the
            // registry-provided directory.
            File bitAuthIniFile = new File(eagleRIPInstallDir, "bin\\BitAuthLic.ini");
            if (bitAuthIniFile.exists() && bitAuthIniFile.isFile()) {
                INIFileAccessor ini = new INIFileAccessor(bitAuthIniFile, false);
                // trim() makes a serial of only whitespace count as missing.
                if (!ini.get("BITANSWER_LIC", "SerialNum", "").trim().isEmpty()) {
                    snFound = true;
                }
            }

            if (snFound) {
                return true;
            } else {
                // The alert is shown first, then the authorization tool is started without waiting
                // for it, so the caller gets false at once and must check again after the user has
                // entered a code.
                FXUtil.showAlert(Alert.AlertType.ERROR, owner, "高清打印模块授权信息无效, 请先填写授权码!");
                // If the tool executable is absent only the alert is shown; a launch failure is
                // printed and still ends in false.
                File authToolExeFile = new File(eagleRIPInstallDir, "bin\\云舒授权管理工具.exe");
                if (authToolExeFile.exists()) {
                    try {
                        new ProcessBuilder(authToolExeFile.getAbsolutePath()).start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Reached both when the install is missing and after the unlicensed branch above.
        return false;
    }

    /**
     * 修正EagleRIP系统配置文件\Config\system.cfg里面表示路径的值为当前目录对应的绝对路径.
     */
    static void fixSystemConfigFilePathValues() {
        // Rewrites three path keys in the RIP's Config\system.cfg so they point at the fbs,
        // PageBuffer and Temp folders under the current install root, which keeps them valid if
        // the install directory has moved. Does nothing when the install path or the file is
        // missing.
        String eagleRIPInstallDir = getEagleRIPInstallPath();
        if (eagleRIPInstallDir != null && !eagleRIPInstallDir.isEmpty()) {
            File sysConfigFile = new File(eagleRIPInstallDir, "Config\\system.cfg");
            if (sysConfigFile.exists() && sysConfigFile.isFile()) {
                File fbsDir = new File(eagleRIPInstallDir, "fbs");
                File imgRootDir = new File(eagleRIPInstallDir, "PageBuffer");
                File tempDir = new File(eagleRIPInstallDir, "Temp");

                // The whole file is parsed, three keys are set, and the full content is written
                // back over the original in GBK; keys not touched here are carried through by the
                // accessor.
                INIFileAccessor ini = new INIFileAccessor(sysConfigFile, false);
                ini.add("Halftone", "installpath", fbsDir.getAbsolutePath());
                ini.add("SysPath", "imageroot", imgRootDir.getAbsolutePath());
                ini.add("SysPath", "temp", tempDir.getAbsolutePath());

                // Opening a FileOutputStream truncates the file first, so an IOException during
                // save can leave system.cfg partly written; the error is only printed.
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(sysConfigFile), "GBK")) {
                    ini.save(writer);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 检测EagleRIP是否已安装
     */
    public static boolean isEagleRIPInstalled() {
        // Non-Windows systems are rejected before any registry call, because the lookups below use
        // the Windows registry API through JNA.
        if (!Util.isWindows()) {
            return false;
        }

        String eagleRIPInstallDir = getEagleRIPInstallPath();

        if (eagleRIPInstallDir != null && !eagleRIPInstallDir.isEmpty()) {
            // An install counts as present only when this native wrapper DLL exists as a regular
            // file, not merely when the registry key exists.
            File dllWrapperFile = new File(eagleRIPInstallDir, "jre\\bin\\RIPDLLWrapper.dll");
            return dllWrapperFile.exists() && dllWrapperFile.isFile();
        }

        return false;
    }

    /**
     * 获取EagleRIP的安装路径.
     */
    static String getEagleRIPInstallPath() {
        // Returns the install directory string from the registry, or null when not on Windows or
        // when neither key exists; callers treat null and empty as "not installed".
        if (!Util.isWindows()) {
            return null;
        }

        try {
            // The newer product key is tried first; JNA throws Win32Exception when the key or
            // value is missing, which moves on to the older key.
            return Advapi32Util.registryGetStringValue(
                    WinReg.HKEY_LOCAL_MACHINE,
                    "SOFTWARE\\Founder\\YunShuHDPrint\\InstallInfo",
                    "InstallDir");
        } catch (Win32Exception e) {
            // 继续尝试旧版本的注册表项
        }

        // Fallback for installs registered under the older key; its failure is swallowed too so
        // the method can return null.
        try {
            return Advapi32Util.registryGetStringValue(
                    WinReg.HKEY_LOCAL_MACHINE,
                    "SOFTWARE\\Founder\\EagleRIP 4.0\\InstallInfo",
                    "InstallDir");
        } catch (Win32Exception e) {
        }

        // Both registry lookups failed.
        return null;
    }

    /**
     * Parses <templateName>.tpl in GBK and returns it, or returns null when the file does not
     * exist or reading fails; every public caller checks for null and then does nothing, so a
     * missing template is a silent no-op for most operations.
     */
    private static INIFileAccessor loadTemplate(String templateName) {
        File templateFile = getTemplateFile(templateName);
        if (templateFile.exists()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(templateFile), "GBK")) {
                INIFileAccessor ini = new INIFileAccessor();
                ini.load(reader);
                return ini;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * 获取模板中表示PrinterData的字符串
     *
     * @param templateName 模板名称
     */
    static String getPrinterDataString(String templateName) {
        // Returns the DEVMODE hex text exactly as stored, without decoding: the ModeDataLineCount
        // lines value0..valueN-1 joined with whitespace trimmed. A missing template gives an empty
        // string.
        StringBuilder devModeData = new StringBuilder();

        INIFileAccessor tplIni = loadTemplate(templateName);
        if (tplIni != null) {
            // A non-numeric line count makes parseInt throw NumberFormatException, which is not
            // caught here.
            int dataLineCount = Integer.parseInt(tplIni.get("WinPrint", "ModeDataLineCount"));
            for (int i = 0; i < dataLineCount; i++) {
                devModeData.append(tplIni.get("WinPrint", "value" + i).trim());
            }
        }

        return devModeData.toString();
    }

    /**
     * Template names map straight to file names, so "abc" resolves to <print-template data
     * dir>/abc.tpl; names that already end in "_temp" are the ones deleteAllTempTemplate later
     * removes.
     */
    static File getTemplateFile(String templateName) {
        File templateDir = GlobalVars.getIsolatedDataDir(GlobalVars.DataDirType.PRINT_TEMPLATE);
        return new File(templateDir, templateName + ".tpl");
    }

    /**
     * Writes the template over any existing file, in GBK, the same encoding loadTemplate reads
     * with.
     */
    private static void saveTemplate(String templateName, INIFileAccessor tplIni) {
        try {
            File templateFile = getTemplateFile(templateName);
            // The name is stamped into [Template] before writing, so a template saved under a new
            // name (such as a temp copy) records that new name rather than the one it was loaded
            // from.
            tplIni.add("Template", "TemplateName", templateName);
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(templateFile), "GBK")) {
                tplIni.save(writer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inverse of setPrinterDataToTemplate: joins the stored hex lines and decodes them back into
     * the raw DEVMODE bytes passed to DocumentProperties and CreateDC.
     */
    private static byte[] getPrinterDataFromTemplate(INIFileAccessor tplIni) {
        int dataLineCount = Integer.parseInt(tplIni.get("WinPrint", "ModeDataLineCount"));
        StringBuilder dataBuf = new StringBuilder();
        for (int i = 0; i < dataLineCount; i++) {
            dataBuf.append(tplIni.get("WinPrint", "value" + i).trim());
        }

        // The decoded length is what callers compare against the size the driver reports to decide
        // whether the stored data can be reused.
        return Util.decodeHexString(dataBuf.toString());
    }

    /**
     * Stores the DEVMODE bytes as uppercase hex, 40 bytes (80 characters) per line. For 100 bytes:
     * lineCount = ceil(100 / 40.0) = 3, value0 and value1 hold bytes 0..39 and 40..79, and value2
     * holds bytes 80..99 (40 characters).
     */
    private static void setPrinterDataToTemplate(INIFileAccessor tplIni, byte[] printerData) {
        int len = printerData.length;
        // Floating-point division is needed; integer 100 / 40 would give 2 lines and drop the last
        // 20 bytes.
        int lineCount = (int) Math.ceil(len / 40.0);

        tplIni.add("WinPrint", "ModeDataSizeInBytes", len);
        tplIni.add("WinPrint", "ModeDataLineCount", lineCount);

        // 每行保存40个字节的十六进制数据
        for (int i = 0; i < lineCount; i++) {
            int start = i * 40;
            int end = Math.min(len, (i + 1) * 40);

            StringBuilder buf = new StringBuilder();
            for (int j = start; j < end; j++) {
                byte b = printerData[j];
                // The & 0x0f mask undoes sign extension: for byte 0xFF (-1), b >> 4 is still -1,
                // and masking gives 15, i.e. 'F'.
                buf.append("0123456789ABCDEF".charAt((b >> 4) & 0x0f));
                buf.append("0123456789ABCDEF".charAt(b & 0x0f));
            }

            tplIni.add("WinPrint", "value" + i, buf.toString());
        }
    }

    /**
     * 显示模板中选择的打印机的打印机参数对话框，并更新相关模板.
     *
     * @param ownerStage   父窗口
     * @param templateName 模板名称
     */
    public static void showPrinterPropertyDialog(Stage ownerStage, String templateName) {
        // Loads the template's printer name and stored DEVMODE, shows the driver's property dialog
        // seeded with that data, and only when the user confirms writes the new DEVMODE and the
        // measurements derived from it back to the template file.
        INIFileAccessor tplIni = EagleRIPPrintUtil.loadTemplate(templateName);
        if (tplIni != null) {
            String printerName = tplIni.get("Template", "WinPrinterName", "");
            // The stored bytes may be from an older driver or another printer; their length is
            // checked against the driver's size before use.
            byte[] printerData = EagleRIPPrintUtil.getPrinterDataFromTemplate(tplIni);

            WinDef.HWND hWnd = NativeUtil.getWindowHWND(ownerStage);
            WinNT.HANDLEByReference hPrinter = new WinNT.HANDLEByReference();

            try {
                Winspool.INSTANCE.OpenPrinter(printerName, hPrinter, null);

                // 获取DevMode的大小
                int size = WinspoolExt.INSTANCE.DocumentProperties(null, hPrinter.getValue(), printerName, null, null, new WinDef.DWORD(0));

                // 若大小不匹配, 则重新调用DocumentProperties()获取打印机的默认数据(DM_OUT_BUFFER).
                if (printerData.length != size) {
                    // Mode 2 (DM_OUT_BUFFER) with no input fills the new buffer with the driver's
                    // defaults, replacing the stale stored data.
                    printerData = new byte[size];
                    WinspoolExt.INSTANCE.DocumentProperties(null, hPrinter.getValue(), null, printerData, null, new WinDef.DWORD(2));
                }

                // 弹出属性对话框并获取DevMode数据(DM_IN_PROMPT | DM_IN_BUFFER | DM_OUT_BUFFER)
                byte[] outputBuf = new byte[size];
                // Mode 14 is DM_IN_PROMPT | DM_IN_BUFFER | DM_OUT_BUFFER (4 | 8 | 2): show the
                // dialog, start from printerData, and write the result into outputBuf, which is
                // sized to the driver's reported DEVMODE size.
                int r = WinspoolExt.INSTANCE.DocumentProperties(hWnd, hPrinter.getValue(), null, outputBuf, printerData, new WinDef.DWORD(14));
                // DocumentProperties returns IDOK (1) when the user confirms; on cancel the
                // template is left untouched on disk.
                if (r == 1) {
                    EagleRIPPrintUtil.setPrinterInfoToTemplate(tplIni, outputBuf, printerName);
                    EagleRIPPrintUtil.setPrinterDataToTemplate(tplIni, outputBuf);
                    EagleRIPPrintUtil.saveTemplate(templateName, tplIni);
                }
            } finally {
                // The printer handle is released even when a native call throws; the null check
                // covers an OpenPrinter call that never set a handle.
                if (hPrinter.getValue() != null) {
                    Winspool.INSTANCE.ClosePrinter(hPrinter.getValue());
                }
            }
        }
    }

    /**
     * Creates a device context from the DEVMODE, probes PostScript support, and writes paper and
     * printable-area values in points (for the Java PageFormat), millimetres and DPI (for the
     * RIP's sections). Only the printer name is written when CreateDC fails and returns null.
     */
    private static void setPrinterInfoToTemplate(INIFileAccessor tplIni, byte[] devMode, String printerName) {
        tplIni.add("Template", "WinPrinterName", printerName);

        // CreateDC receives the printer name as a NUL-terminated GBK byte array, so names with
        // Chinese characters reach the ANSI API in the system code page.
        byte[] printerNameArray = Util.stringToCByteArray(printerName, Charset.forName("GBK"));
        // The DEVMODE is passed in, so the measurements below reflect the selected paper size,
        // orientation and resolution rather than the driver's defaults.
        WinDef.HDC hdc = GDIExt.INSTANCE.CreateDC("WINSPOOL", printerNameArray, null, devMode);
        if (hdc != null) {
            // The printer is flagged as PostScript when the driver reports support for any one of
            // the three pass-through escapes queried below.
            boolean isPsPrinter = false;
            // check postscript pass through
            {
                // QUERYESCSUPPORT asks whether the escape whose number is placed in the 4-byte
                // input buffer is supported; a value above zero means yes.
                final int QUERYESCSUPPORT = 8;
                final int PASSTHROUGH = 0x13;
                final int POSTSCRIPT_DATA = 37;
                final int POSTSCRIPT_PASSTHROUGH = 0x1013;
                ByteBuffer inputBuf = ByteBuffer.wrap(new byte[4]);
                inputBuf.order(ByteOrder.LITTLE_ENDIAN);

                inputBuf.putInt(0, POSTSCRIPT_PASSTHROUGH);
                // The same buffer is reused for each probe, its first int overwritten in
                // little-endian order as the native API expects.
                int psPass = GDIExt.INSTANCE.ExtEscape(hdc, QUERYESCSUPPORT, 4, inputBuf, 0, null);

                inputBuf.putInt(0, POSTSCRIPT_DATA);
                int psData = GDIExt.INSTANCE.ExtEscape(hdc, QUERYESCSUPPORT, 4, inputBuf, 0, null);

                inputBuf.putInt(0, PASSTHROUGH);
                int pass = GDIExt.INSTANCE.ExtEscape(hdc, QUERYESCSUPPORT, 4, inputBuf, 0, null);

                if (psPass > 0 || psData > 0 || pass > 0) {
                    isPsPrinter = true;
                }
            }

            // Wrapping gives little-endian access to the DEVMODE bytes; the form name below is
            // read from the array directly.
            ByteBuffer devModeBuf = ByteBuffer.wrap(devMode);
            devModeBuf.order(ByteOrder.LITTLE_ENDIAN);

            // GetDeviceCaps: PHYSICALOFFSETX, PHYSICALOFFSETY, HORZRES, VERTRES
            int left = GDI32.INSTANCE.GetDeviceCaps(hdc, 112);
            int top = GDI32.INSTANCE.GetDeviceCaps(hdc, 113);
            int width = GDI32.INSTANCE.GetDeviceCaps(hdc, 8);
            int height = GDI32.INSTANCE.GetDeviceCaps(hdc, 10);

            // LOGPIXELSX, LOGPIXELSY
            int resX = GDI32.INSTANCE.GetDeviceCaps(hdc, 88);
            int resY = GDI32.INSTANCE.GetDeviceCaps(hdc, 90);

            // PHYSICALWIDTH, PHYSICALHEIGHT
            int paperWidth = GDI32.INSTANCE.GetDeviceCaps(hdc, 110);
            int paperHeight = GDI32.INSTANCE.GetDeviceCaps(hdc, 111);

            // Device pixels are converted to points (1/72 inch) using the DPI of the same axis.
            // Example: width 4800 px at 600 DPI is 8 inches, so PrintableAreaWidth = 576.0 points.
            tplIni.add("CloudPlatformPrint", "PrintableAreaX", left / (double) resX * 72);
            tplIni.add("CloudPlatformPrint", "PrintableAreaY", top / (double) resY * 72);
            tplIni.add("CloudPlatformPrint", "PrintableAreaWidth", width / (double) resX * 72);
            tplIni.add("CloudPlatformPrint", "PrintableAreaHeight", height / (double) resY * 72);
            tplIni.add("CloudPlatformPrint", "PaperWidth", paperWidth / (double) resX * 72);
            tplIni.add("CloudPlatformPrint", "PaperHeight", paperHeight / (double) resY * 72);

            // The same printable width in millimetres: 4800 / 600 * 25.4 = 203.2. These millimetre
            // values, not the physical paper size, are what go into [WinPrint] and [Device] paper
            // width and height.
            double printableAreaWidth = width / (double) resX * 25.4;
            double printableAreaHeight = height / (double) resY * 25.4;

            // The DC is only needed for the queries above; it is released before the remaining
            // writes, which use only stored numbers and the DEVMODE bytes.
            GDI32.INSTANCE.DeleteDC(hdc);

            // One decimal place for all RIP-facing numbers, so 203.2 stays "203.2" and a DPI of
            // 600 becomes "600.0".
            DecimalFormat df = new DecimalFormat("0.0");
            StringBuilder paperNameBuf = new StringBuilder();
            // DEVMODEA.dmFormName: 偏移70, 长度32字节
            for (int i = 70; i < 70 + 32; i++) {
                // Copies bytes up to the first NUL within the 32-byte form-name field; a name that
                // fills all 32 bytes ends at the field limit.
                byte b = devMode[i];
                if (b != 0) {
                    paperNameBuf.append((char) b);
                } else {
                    break;
                }
            }
            String paperName = paperNameBuf.toString();
            // WinPrint
            tplIni.add("WinPrint", "PaperWidth", df.format(printableAreaWidth));
            tplIni.add("WinPrint", "PaperHeight", df.format(printableAreaHeight));
            tplIni.add("WinPrint", "PaperName", paperName);
            // ResName joins the two resolutions, e.g. "600.0*600.0"; importAntiDotGainCurve later
            // reads XResolution and YResolution back from here.
            tplIni.add("WinPrint", "XResolution", df.format(resX));
            tplIni.add("WinPrint", "YResolution", df.format(resY));
            tplIni.add("WinPrint", "ResName", df.format(resX) + "*" + df.format(resY));
            tplIni.add("WinPrint", "Copies", "1");
            tplIni.add("WinPrint", "PostScriptPrinter", isPsPrinter ? "1" : "0");
            tplIni.add("WinPrint", "ColorBits", "8");

            // Device
            tplIni.add("Device", "PaperSizeX", df.format(printableAreaWidth));
            tplIni.add("Device", "PaperSizeY", df.format(printableAreaHeight));
            tplIni.add("Device", "PaperName", paperName);

            // Calibration
            tplIni.add("Calibration", "ResX", df.format(resX));
            // [Calibration] and [Device] resolutions are kept equal to the printer's logical DPI.
            tplIni.add("Calibration", "ResY", df.format(resY));
            tplIni.add("Calibration", "ResX", df.format(resX));
            tplIni.add("Calibration", "ResY", df.format(resY));

            // Device
            tplIni.add("Device", "ResX", df.format(resX));
            tplIni.add("Device", "ResY", df.format(resY));
            tplIni.add("Device", "ResName", df.format(resX) + "*" + df.format(resY));
        }
    }

    /**
     * 复制模板
     *
     * @param srcTemplateName 源模板名称
     * @param destTemplateName 复制后生成的模板名称
     */
    public static void copyTemplate(String srcTemplateName, String destTemplateName) {
        // Copies the source .tpl over the destination, replacing it if present; a missing source
        // or IO error is only printed, so the caller cannot tell the copy failed.
        File srcTemplateFile = getTemplateFile(srcTemplateName);
        File destTemplateFile = getTemplateFile(destTemplateName);
        try {
            Files.copy(srcTemplateFile.toPath(), destTemplateFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 移动模板
     *
     * @param srcTemplateName 源模板名称
     * @param destTemplateName 移动后的模板名称
     */
    public static void moveTemplate(String srcTemplateName, String destTemplateName) {
        // Renames a template file and replaces any existing destination; on failure the error is
        // only printed and the source remains where it was.
        File srcTemplateFile = getTemplateFile(srcTemplateName);
        File destTemplateFile = getTemplateFile(destTemplateName);
        try {
            // Both files live in the same template directory, so an atomic rename is requested;
            // Files.move throws if the file system cannot move atomically.
            Files.move(srcTemplateFile.toPath(), destTemplateFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 重置'模板管理'中的配置数据
     */
    public static void resetTemplateToDefault(String templateName, String printerName, RIPColorMode colorMode) {
        // Starts from the bundled default template on the classpath rather than the current file,
        // so every earlier edit, imported curve and mode backup is discarded; the printer and
        // color mode are applied before the single save.
        INIFileAccessor tplIni = new INIFileAccessor(EagleRIPPrintUtil.class.getResource("/template/EagleRIPTemplate.tpl"));
        changeTplPrinter(tplIni, printerName);
        changeTplColorMode(tplIni, colorMode);
        saveTemplate(templateName, tplIni);
    }

    /**
     * 给模板设置打印机和色彩模式
     *
     * @param templateName 原模板名称uid, 当render-temp模板不存在时, 尝试复制其配置; 若该模板文件不存在, 也一并保存.
     * @param tempTemplateName render-temp模板名称
     */
    public static void createTempTemplateFile(String templateName, String tempTemplateName, String printerName, RIPColorMode colorMode) {
        // Source priority for the temp template: an existing temp file, then the original
        // template, then the bundled default. The first one found is adjusted and saved under the
        // temp name.
        INIFileAccessor tplIni = loadTemplate(tempTemplateName);
        if (tplIni == null) {
            tplIni = loadTemplate(templateName);
        }
        if (tplIni == null) {
            tplIni = new INIFileAccessor(EagleRIPPrintUtil.class.getResource("/template/EagleRIPTemplate.tpl"));
        }

        // The printer is re-applied when the name differs or when [CloudPlatformPrint] is absent;
        // that section is written only by setPrinterInfoToTemplate, so its absence means the page
        // measurements were never captured, as with the bundled default.
        if (!tplIni.get("Template", "WinPrinterName", "").equals(printerName)
                || (tplIni.getSection("CloudPlatformPrint") == null)) {
            changeTplPrinter(tplIni, printerName);
        }

        // The mode is identified by channel count (Gray 1, RGB 3, CMYK 4), which is unique per
        // mode; a template without the key reads 0 and always gets the mode applied.
        if (tplIni.getInt("StandardColor", "Number", 0) != colorMode.getColorNumber()) {
            changeTplColorMode(tplIni, colorMode);
        }

        // The temp template is written on every call even when nothing changed, so it also picks
        // up the name stamp from saveTemplate.
        saveTemplate(tempTemplateName, tplIni);

        // The original template is only created, never overwritten here, so a first-time caller
        // gets a permanent template matching the temp one.
        File templateFile = getTemplateFile(templateName);
        if (templateFile.exists() == false) {
            saveTemplate(templateName, tplIni);
        }
    }

    /**
     * Sets the template's printer and DEVMODE. The stored DEVMODE is kept only when it belongs to
     * the same printer and its length still matches the driver's size; otherwise the driver's
     * defaults replace it.
     */
    private static void changeTplPrinter(INIFileAccessor tplIni, String printerName) {
        WinNT.HANDLEByReference hPrinter = new WinNT.HANDLEByReference();
        try {
            byte[] printerData = null;

            // Data stored for a different printer's driver is never reused, since its layout may
            // not match the new driver.
            String tplPrinterName = tplIni.get("Template", "WinPrinterName", "");
            if (tplPrinterName.equals(printerName)) {
                printerData = getPrinterDataFromTemplate(tplIni);
            }

            // This method always opens the named printer, even when it matches the template.
            Winspool.INSTANCE.OpenPrinter(printerName, hPrinter, null);

            // 获取DevMode的大小
            int size = WinspoolExt.INSTANCE.DocumentProperties(null, hPrinter.getValue(), printerName, null, null, new WinDef.DWORD(0));

            // 若无数据或大小不匹配, 则重新调用DocumentProperties()获取打印机的默认数据.
            if (printerData == null || printerData.length != size) {
                // Mode 2 (DM_OUT_BUFFER) fills the buffer with the driver's defaults.
                printerData = new byte[size];
                WinspoolExt.INSTANCE.DocumentProperties(null, hPrinter.getValue(), null, printerData, null, new WinDef.DWORD(2));
            }

            // Measurements must be derived from the same bytes that are stored, so both calls
            // receive printerData; neither saves, leaving the write to the caller.
            setPrinterInfoToTemplate(tplIni, printerData, printerName);
            setPrinterDataToTemplate(tplIni, printerData);
        } finally {
            if (hPrinter.getValue() != null) {
                Winspool.INSTANCE.ClosePrinter(hPrinter.getValue());
            }
        }
    }

    /**
     * Switches the template's color mode in memory. The order matters:
     * backupTemplateColorModeValues reads the current [Calibration] DeviceColorMode to learn the
     * old mode, so it must run before that key is overwritten below.
     */
    private static void changeTplColorMode(INIFileAccessor tplIni, RIPColorMode colorMode) {
        // Example Gray to CMYK: StandardCalibration0, StandardCtrPoints0, the two Standard0 curves
        // and StandardColor0 move into the *_Gray_Backup sections and are removed from the live
        // sections.
        backupTemplateColorModeValues(tplIni);

        // The scalar mode settings are written the same way for every mode; only the per-channel
        // keys differ in the switch below.
        tplIni.add("Template", "BSPrint", colorMode.isBSPrint() ? 1 : 0);

        tplIni.add("Calibration", "DeviceColorMode", colorMode.getColorModeValue());
        tplIni.add("Calibration", "StandardNumbers", colorMode.getColorNumber());

        tplIni.add("DotGain", "DeviceColorMode", colorMode.getColorModeValue());
        tplIni.add("DotGain", "StandardNumbers", colorMode.getColorNumber());

        tplIni.add("AntiDotGain", "DeviceColorMode", colorMode.getColorModeValue());
        tplIni.add("AntiDotGain", "StandardNumbers", colorMode.getColorNumber());

        tplIni.add("StandardColor", "Number", colorMode.getColorNumber());

        tplIni.add("Device", "CompositeColor", colorMode.isBSPrint() ? 0 : 1);
        tplIni.add("Device", "DeviceColorMode", colorMode.getColorModeValue());
        tplIni.add("Device", "ColorOrder", colorMode.getColorOrder());

        // Each per-channel key is restored from the "<Section>_<Mode>_Backup" section of the new
        // mode when present, else from the default given here; CMYK therefore restores indices
        // 0..3 and RGB 0..2.
        switch (colorMode) {
            case Gray:
                setTemplateColorModeValue(colorMode, tplIni, "Calibration", "StandardCalibration0", DEFAULT_GRAY_CALIBRATION_CURVE);
                setTemplateColorModeValue(colorMode, tplIni, "Calibration", "StandardCtrPoints0", "(Gray) 0.0,0.0 100.0,100.0");

                // Both the [DotGain] and [AntiDotGain] channel keys default to the anti-dot-gain
                // curves.
                setTemplateColorModeValue(colorMode, tplIni, "DotGain", "Standard0", DEFAULT_GRAY_ANTIDOTGAIN_CURVE);
                setTemplateColorModeValue(colorMode, tplIni, "AntiDotGain", "Standard0", DEFAULT_GRAY_ANTIDOTGAIN_CURVE);

                setTemplateColorModeValue(colorMode, tplIni, "StandardColor", "StandardColor0", "Gray 0 45.0 100.0 1");

                // Gray uses plane type 1; RGB and CMYK both use 8.
                tplIni.add("Device", "DevicePlaneType", 1);

                break;

            case RGB:
                setTemplateColorModeValue(colorMode, tplIni, "Calibration", "StandardCalibration0", DEFAULT_RED_CALIBRATION_CURVE);
                setTemplateColorModeValue(colorMode, tplIni, "Calibration", "StandardCalibration1", DEFAULT_GREEN_CALIBRATION_CURVE);
                setTemplateColorModeValue(colorMode, tplIni, "Calibration", "StandardCalibration2", DEFAULT_BLUE_CALIBRATION_CURVE);

                setTemplateColorModeValue(colorMode, tplIni, "Calibration", "StandardCtrPoints0", "(Red) 0.0,0.0 100.0,100.0");
                setTemplateColorModeValue(colorMode, tplIni, "Calibration", "StandardCtrPoints1", "(Green) 0.0,0.0 100.0,100.0");
                setTemplateColorModeValue(colorMode, tplIni, "Calibration", "StandardCtrPoints2", "(Blue) 0.0,0.0 100.0,100.0");

                setTemplateColorModeValue(colorMode, tplIni, "DotGain", "Standard0", DEFAULT_RED_ANTIDOTGAIN_CURVE);
                setTemplateColorModeValue(colorMode, tplIni, "DotGain", "Standard1", DEFAULT_GREEN_ANTIDOTGAIN_CURVE);
                setTemplateColorModeValue(colorMode, tplIni, "DotGain", "Standard2", DEFAULT_BLUE_ANTIDOTGAIN_CURVE);

                setTemplateColorModeValue(colorMode, tplIni, "AntiDotGain", "Standard0", DEFAULT_RED_ANTIDOTGAIN_CURVE);
                setTemplateColorModeValue(colorMode, tplIni, "AntiDotGain", "Standard1", DEFAULT_GREEN_ANTIDOTGAIN_CURVE);
                setTemplateColorModeValue(colorMode, tplIni, "AntiDotGain", "Standard2", DEFAULT_BLUE_ANTIDOTGAIN_CURVE);

                setTemplateColorModeValue(colorMode, tplIni, "StandardColor", "StandardColor0", "Red 0 15.0 100.0 1");
                setTemplateColorModeValue(colorMode, tplIni, "StandardColor", "StandardColor1", "Green 0 45.0 100.0 1");
                setTemplateColorModeValue(colorMode, tplIni, "StandardColor", "StandardColor2", "Blue 0 90.0 100.0 1");

                tplIni.add("Device", "DevicePlaneType", 8);

                break;

            case CMYK:
                setTemplateColorModeValue(colorMode, tplIni, "Calibration", "StandardCalibration0", DEFAULT_CYAN_CALIBRATION_CURVE);
                setTemplateColorModeValue(colorMode, tplIni, "Calibration", "StandardCalibration1", DEFAULT_MAGENTA_CALIBRATION_CURVE);
                setTemplateColorModeValue(colorMode, tplIni, "Calibration", "StandardCalibration2", DEFAULT_YELLOW_CALIBRATION_CURVE);
                setTemplateColorModeValue(colorMode, tplIni, "Calibration", "StandardCalibration3", DEFAULT_BLACK_CALIBRATION_CURVE);

                setTemplateColorModeValue(colorMode, tplIni, "Calibration", "StandardCtrPoints0", "(Cyan) 0.0,0.0 100.0,100.0");
                setTemplateColorModeValue(colorMode, tplIni, "Calibration", "StandardCtrPoints1", "(Magenta) 0.0,0.0 100.0,100.0");
                setTemplateColorModeValue(colorMode, tplIni, "Calibration", "StandardCtrPoints2", "(Yellow) 0.0,0.0 100.0,100.0");
                setTemplateColorModeValue(colorMode, tplIni, "Calibration", "StandardCtrPoints3", "(Black) 0.0,0.0 100.0,100.0");

                setTemplateColorModeValue(colorMode, tplIni, "DotGain", "Standard0", DEFAULT_CYAN_ANTIDOTGAIN_CURVE);
                setTemplateColorModeValue(colorMode, tplIni, "DotGain", "Standard1", DEFAULT_MAGENTA_ANTIDOTGAIN_CURVE);
                setTemplateColorModeValue(colorMode, tplIni, "DotGain", "Standard2", DEFAULT_YELLOW_ANTIDOTGAIN_CURVE);
                setTemplateColorModeValue(colorMode, tplIni, "DotGain", "Standard3", DEFAULT_BLACK_ANTIDOTGAIN_CURVE);

                setTemplateColorModeValue(colorMode, tplIni, "AntiDotGain", "Standard0", DEFAULT_CYAN_ANTIDOTGAIN_CURVE);
                setTemplateColorModeValue(colorMode, tplIni, "AntiDotGain", "Standard1", DEFAULT_MAGENTA_ANTIDOTGAIN_CURVE);
                setTemplateColorModeValue(colorMode, tplIni, "AntiDotGain", "Standard2", DEFAULT_YELLOW_ANTIDOTGAIN_CURVE);
                setTemplateColorModeValue(colorMode, tplIni, "AntiDotGain", "Standard3", DEFAULT_BLACK_ANTIDOTGAIN_CURVE);

                setTemplateColorModeValue(colorMode, tplIni, "StandardColor", "StandardColor0", "Cyan 0 15.0 100.0 1");
                setTemplateColorModeValue(colorMode, tplIni, "StandardColor", "StandardColor1", "Magenta 0 45.0 100.0 1");
                setTemplateColorModeValue(colorMode, tplIni, "StandardColor", "StandardColor2", "Yellow 0 90.0 100.0 1");
                setTemplateColorModeValue(colorMode, tplIni, "StandardColor", "StandardColor3", "Black 0 75.0 100.0 1");

                tplIni.add("Device", "DevicePlaneType", 8);

                break;
        }
    }

    /**
     * Returns the current anti-dot-gain curves for display, or null when the template is missing.
     * Entries keep insertion order: "CurveName" first, then one entry per channel of the given
     * mode under a Chinese color label, each falling back to the default curve.
     */
    public static Map<String, String> getCurveData(String templateName, RIPColorMode colorMode) {
        INIFileAccessor tplIni = loadTemplate(templateName);
        if (tplIni != null) {
            // LinkedHashMap keeps CurveName first and the channels in plane order (C, M, Y, K for
            // CMYK) for the caller to iterate.
            Map<String, String> curData = new LinkedHashMap<>();

            // The name falls back to the "default curve" label when no curve has been imported or
            // after resetAntiDotGainCurve removed it.
            curData.put("CurveName", tplIni.get("CloudPlatformPrint", "AntiDotGainCurveName", "缺省曲线"));

            switch (colorMode) {
                case Gray:
                    curData.put("灰色", tplIni.get("AntiDotGain", "Standard0", DEFAULT_GRAY_ANTIDOTGAIN_CURVE));
                    break;
                case RGB:
                    curData.put("红色", tplIni.get("AntiDotGain", "Standard0", DEFAULT_RED_ANTIDOTGAIN_CURVE));
                    curData.put("绿色", tplIni.get("AntiDotGain", "Standard1", DEFAULT_GREEN_ANTIDOTGAIN_CURVE));
                    curData.put("蓝色", tplIni.get("AntiDotGain", "Standard2", DEFAULT_BLUE_ANTIDOTGAIN_CURVE));
                    break;
                case CMYK:
                    curData.put("青色", tplIni.get("AntiDotGain", "Standard0", DEFAULT_CYAN_ANTIDOTGAIN_CURVE));
                    curData.put("品红色", tplIni.get("AntiDotGain", "Standard1", DEFAULT_MAGENTA_ANTIDOTGAIN_CURVE));
                    curData.put("黄色", tplIni.get("AntiDotGain", "Standard2", DEFAULT_YELLOW_ANTIDOTGAIN_CURVE));
                    curData.put("黑色", tplIni.get("AntiDotGain", "Standard3", DEFAULT_BLACK_ANTIDOTGAIN_CURVE));
                    break;
            }

            return curData;
        }

        return null;
    }

    /**
     * 检查上调颜色曲线的参考打印机名称是否与当前模板的打印机一致.
     *
     * @param templateName 模板uid
     * @return true, 参考打印机与当前模板的打印机不一致; <br/>
     * false, 参考打印机与当前模板的打印机一致.
     */
    public static boolean checkCurvePrinterName(String templateName) {
        // Detects an imported curve that was recorded against a different printer than the
        // template now uses; a missing template or a template without a recorded curve printer
        // yields false.
        INIFileAccessor tplIni = loadTemplate(templateName);
        if (tplIni != null) {
            String curvePrinterName = tplIni.get("CloudPlatformPrint", "AntiDotGainCurvePrinterName", null);
            String printerName = tplIni.get("Template", "WinPrinterName");

            // An empty recorded name is treated like no name, so it never reports a mismatch.
            return (curvePrinterName != null)
                    && (!curvePrinterName.isEmpty())
                    && (!curvePrinterName.equals(printerName));
        }

        return false;
    }

    /**
     * 根据指定模板中的上调颜色曲线生成曲线配置文件, 并将文件路径写回模板
     *
     * @param templateName 模板uid
     * @param debug        为true时不在退出时删除曲线文件
     */
    public static void createAntiDotGainCurveFileIfNecessary(String templateName, boolean debug) {
        // Turns an imported curve into a file the RIP can load: only when [AntiDotGain] CurveMode
        // is "-1", which importAntiDotGainCurve sets, the section is copied into a new .dtg file
        // under the install's DotGain config folder and its path written back to the template.
        try {
            INIFileAccessor tplIni = loadTemplate(templateName);
            if (tplIni != null) {
                // A template that never had a curve imported, or was reset to "0", needs no file
                // and is left unchanged.
                String curveModeValue = tplIni.get("AntiDotGain", "CurveMode", "0");
                // 只有导入了新曲线时才需要创建曲线配置文件.
                if ("-1".equals(curveModeValue)) {
                    // 将[AntiDotGain] Section改为[DotGain] Section保存为上调颜色曲线文件
                    INIFileAccessor.Section section = tplIni.getSection("AntiDotGain");
                    // Every key of [AntiDotGain] is copied under [DotGain], the section name the
                    // curve file uses.
                    INIFileAccessor curveIni = new INIFileAccessor();
                    for (Map.Entry<String, String> entry : section.entrySet()) {
                        curveIni.add("DotGain", entry.getKey(), entry.getValue());
                    }
                    // A fresh unique name is used on every call, so each call writes a new file
                    // and the template then points at the newest one.
                    String tempCurveName = Util.generateUniqueId();
                    String ripInstallPath = getEagleRIPInstallPath();
                    // mkdirs() creates the folder if missing; its result is not checked, so a
                    // failure shows up when saving the file.
                    File dotGainConfigDir = new File(ripInstallPath, "Config\\WinPrint\\DotGain");
                    dotGainConfigDir.mkdirs();
                    File curveFile = new File(dotGainConfigDir, tempCurveName + ".dtg");
                    // Without debug the JVM deletes the file at normal exit, so these files last
                    // only for the session.
                    if (!debug) {
                        curveFile.deleteOnExit();
                    }

                    // The file records its own absolute path and the generated name as its curve
                    // name.
                    curveIni.add("DotGain", "FilePath", curveFile.getAbsolutePath());
                    curveIni.add("DotGain", "RedeemCurveName", tempCurveName);
                    curveIni.add("DotGain", "SpotNumbers", 1);
                    curveIni.add("DotGain", "Spot0", "(Default Spot) 0 0.0 100 100.0");
                    curveIni.save(curveFile);
                    // 将上述文件名回写到模板中
                    tplIni.add("AntiDotGain", "FilePath", curveFile.getAbsolutePath());
                    // The template's FilePath and RedeemCurveName are updated to the generated
                    // file, which is what the saved template points at.
                    tplIni.add("AntiDotGain", "RedeemCurveName", tempCurveName);
                    curveIni.add("AntiDotGain", "SpotNumbers", 1);
                    curveIni.add("AntiDotGain", "Spot0", "(Default Spot) 0 0.0 100 100.0");

                    // The template is re-saved with the new path; CurveMode stays "-1", so the
                    // next call generates another file.
                    saveTemplate(templateName, tplIni);
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing [AntiDotGain] section or an unwritable folder, is
            // only printed, leaving the template as it was on disk.
            e.printStackTrace();
        }
    }

    /**
     * 导入上调颜色曲线
     *
     * @param templateName 模板名称uid
     * @param colorMode    当前色彩模式
     * @param curveFile    曲线文件
     */
    public static void importAntiDotGainCurve(String templateName, RIPColorMode colorMode, File curveFile)
            throws IOException, ParserConfigurationException, SAXException {
        // Reads an XML curve file whose root carries a Name attribute and contains a
        // TransferCurveSet of TransferCurve elements, each with a Separation and a Curve
        // attribute. Curves are written for the current mode and into the backups of all three
        // modes, so a later color-mode switch restores the imported curves too.
        INIFileAccessor tplIni = loadTemplate(templateName);
        if (tplIni != null) {
            try (InputStream input = new FileInputStream(curveFile)) {
                // The document is checked before the TransferCurveSet lookup is used, so a null
                // document never reaches getDocumentElement().
                Document curveFileDoc = XMLUtil.loadXMLDocument(input);
                Element curveSetEle = (curveFileDoc == null) ? null :
                        XMLUtil.getSingleElementByTagName(curveFileDoc.getDocumentElement(), "TransferCurveSet");

                // Both failures are reported as IOException, before anything is written to the
                // template; a missing template is not an error and returns silently.
                if (curveFileDoc == null) {
                    throw new IOException("Load AntiDotGain Curve failed, ret document is null");
                } else if (curveSetEle == null) {
                    throw new IOException("Load AntiDotGain Curve failed, TransferCurveSet element not found");
                } else {
                    final String CURVE_NAME_ATTR = "Name";

                    // getAttribute returns an empty string when the attribute is missing, so an
                    // unnamed curve is stored with an empty name.
                    String curveName = curveFileDoc.getDocumentElement().getAttribute(CURVE_NAME_ATTR);
                    // 将上调曲线的名称和文件名写入模板中
                    tplIni.add("CloudPlatformPrint", "AntiDotGainCurveName", curveName);
                    tplIni.add("CloudPlatformPrint", "AntiDotGainCurveFileName", curveFile.getName());

                    String blackValue = null;
                    String cyanValue = null;
                    String magentaValue = null;
                    String yellowValue = null;
                    String redValue = null;
                    String greenValue = null;
                    String blueValue = null;

                    final String SEPARATION_NAME_BLACK = "Black";
                    final String SEPARATION_NAME_CYAN = "Cyan";
                    final String SEPARATION_NAME_MAGENTA = "Magenta";
                    final String SEPARATION_NAME_YELLOW = "Yellow";
                    final String SEPARATION_NAME_RED = "Red";
                    final String SEPARATION_NAME_GREEN = "Green";
                    final String SEPARATION_NAME_BLUE = "Blue";

                    // Separation names are matched exactly and case-sensitively; unknown names are
                    // ignored, and if one name appears twice the later curve wins.
                    Element[] curves = XMLUtil.getElementsByTagName(curveSetEle, "TransferCurve");
                    for (Element curve : curves) {
                        // Each Curve attribute is a space-separated list of output values, paired
                        // here with fixed input percentages.
                        String curveValue = convertToAntiDotGainCurveData(curve.getAttribute("Curve"));
                        String sepName = curve.getAttribute("Separation");

                        switch (sepName) {
                            case SEPARATION_NAME_BLACK:
                                blackValue = curveValue;
                                break;
                            case SEPARATION_NAME_CYAN:
                                cyanValue = curveValue;
                                break;
                            case SEPARATION_NAME_MAGENTA:
                                magentaValue = curveValue;
                                break;
                            case SEPARATION_NAME_YELLOW:
                                yellowValue = curveValue;
                                break;
                            case SEPARATION_NAME_RED:
                                redValue = curveValue;
                                break;
                            case SEPARATION_NAME_GREEN:
                                greenValue = curveValue;
                                break;
                            case SEPARATION_NAME_BLUE:
                                blueValue = curveValue;
                                break;
                        }
                    }

                    // The resolutions come from the values setPrinterInfoToTemplate stored, e.g.
                    // "600.0" and "600.0", giving ResolutionName "600.0*600.0".
                    String resX = tplIni.get("WinPrint", "XResolution");
                    String resY = tplIni.get("WinPrint", "YResolution");

                    // 将上调颜色曲线写入当前模板
                    tplIni.add("AntiDotGain", "RedeemCurveName", curveName);
                    tplIni.add("AntiDotGain", "ResolutionName", resX + "*" + resY);
                    tplIni.add("AntiDotGain", "ResX", resX);
                    tplIni.add("AntiDotGain", "ResY", resY);
                    // CurveMode "-1" marks a freshly imported curve, and clearing FilePath means
                    // createAntiDotGainCurveFileIfNecessary must generate the curve file before
                    // printing.
                    tplIni.add("AntiDotGain", "CurveMode", "-1");
                    tplIni.add("AntiDotGain", "FilePath", "");
                    // Each channel missing from the XML gets the default curve. Gray mode takes
                    // the Black separation, relabelled "(Gray)".
                    if (colorMode == RIPColorMode.Gray) {
                        tplIni.add("AntiDotGain", "Standard0", blackValue == null ? DEFAULT_BLACK_ANTIDOTGAIN_CURVE : "(Gray) " + blackValue);
                    } else if (colorMode == RIPColorMode.CMYK) {
                        tplIni.add("AntiDotGain", "Standard0", cyanValue == null ? DEFAULT_CYAN_ANTIDOTGAIN_CURVE : "(Cyan) " + cyanValue);
                        tplIni.add("AntiDotGain", "Standard1", magentaValue == null ? DEFAULT_MAGENTA_ANTIDOTGAIN_CURVE : "(Magenta) " + magentaValue);
                        tplIni.add("AntiDotGain", "Standard2", yellowValue == null ? DEFAULT_YELLOW_ANTIDOTGAIN_CURVE : "(Yellow) " + yellowValue);
                        tplIni.add("AntiDotGain", "Standard3", blackValue == null ? DEFAULT_BLACK_ANTIDOTGAIN_CURVE : "(Black) " + blackValue);
                    } else if (colorMode == RIPColorMode.RGB) {
                        tplIni.add("AntiDotGain", "Standard0", redValue == null ? DEFAULT_RED_ANTIDOTGAIN_CURVE : "(Red) " + redValue);
                        tplIni.add("AntiDotGain", "Standard1", greenValue == null ? DEFAULT_GREEN_ANTIDOTGAIN_CURVE : "(Green) " + greenValue);
                        tplIni.add("AntiDotGain", "Standard2", blueValue == null ? DEFAULT_BLUE_ANTIDOTGAIN_CURVE : "(Blue) " + blueValue);
                    }

                    // 记录下所有的颜色曲线
                    tplIni.add("AntiDotGain_Gray_Backup", "Standard0", blackValue == null ? DEFAULT_BLACK_ANTIDOTGAIN_CURVE : "(Gray) " + blackValue);

                    // The backups are written for all three modes, not only the current one,
                    // because setTemplateColorModeValue reads these sections when the mode is
                    // changed later.
                    tplIni.add("AntiDotGain_RGB_Backup", "Standard0", redValue == null ? DEFAULT_RED_ANTIDOTGAIN_CURVE : "(Red) " + redValue);
                    tplIni.add("AntiDotGain_RGB_Backup", "Standard1", greenValue == null ? DEFAULT_GREEN_ANTIDOTGAIN_CURVE : "(Green) " + greenValue);
                    tplIni.add("AntiDotGain_RGB_Backup", "Standard2", blueValue == null ? DEFAULT_BLUE_ANTIDOTGAIN_CURVE : "(Blue) " + blueValue);

                    tplIni.add("AntiDotGain_CMYK_Backup", "Standard0", cyanValue == null ? DEFAULT_CYAN_ANTIDOTGAIN_CURVE : "(Cyan) " + cyanValue);
                    tplIni.add("AntiDotGain_CMYK_Backup", "Standard1", magentaValue == null ? DEFAULT_MAGENTA_ANTIDOTGAIN_CURVE : "(Magenta) " + magentaValue);
                    tplIni.add("AntiDotGain_CMYK_Backup", "Standard2", yellowValue == null ? DEFAULT_YELLOW_ANTIDOTGAIN_CURVE : "(Yellow) " + yellowValue);
                    tplIni.add("AntiDotGain_CMYK_Backup", "Standard3", blackValue == null ? DEFAULT_BLACK_ANTIDOTGAIN_CURVE : "(Black) " + blackValue);

                    // 记录上调曲线数据
                    byte[] curveFileBytes = Files.readAllBytes(curveFile.toPath());
                    // The raw XML bytes are kept as hex inside the template, so the template stays
                    // complete even if the original file is moved or deleted.
                    tplIni.add("CloudPlatformPrint", "AntiDotGainCurveBytes", Util.toHexString(curveFileBytes));

                    // 记录当前打印机的名称
                    String printerName = tplIni.get("Template", "WinPrinterName");
                    // Recording the current printer lets checkCurvePrinterName warn if the
                    // template's printer is changed later.
                    tplIni.add("CloudPlatformPrint", "AntiDotGainCurvePrinterName", printerName);
                    saveTemplate(templateName, tplIni);
                }
            }
        }
    }

    /**
     * Pairs each value from the Curve attribute with a fixed x percentage. Example: "0.0 2.0 4.5"
     * becomes "0 0.0 1 2.0 3 4.5 ", with a trailing space. The input must have at most 24 values,
     * the length of xValues; a 25th token throws ArrayIndexOutOfBoundsException.
     */
    private static String convertToAntiDotGainCurveData(String curveData) {
        // These 24 x positions run from 0 to 100 and match the steps in the default calibration
        // curves above.
        int[] xValues = {0, 1, 3, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85, 90, 95, 98, 100};

        StringTokenizer st = new StringTokenizer(curveData, " ");
        StringBuilder buf = new StringBuilder();

        int i = 0;
        while (st.hasMoreTokens()) {
            // Values are copied as text without parsing, so their formatting passes through
            // unchanged.
            buf.append(xValues[i++]).append(' ').append(st.nextToken()).append(' ');
        }

        return buf.toString();
    }

    /**
     * 重置指定模板中的上调颜色曲线数据.
     *
     * @param templateName 模板uid
     */
    public static void resetAntiDotGainCurve(String templateName) {
        // Undoes importAntiDotGainCurve: live curves and all three mode backups return to
        // defaults, CurveMode goes back to "0" so no curve file is generated, and the imported
        // curve's name, file name, bytes and printer are removed. A missing template is ignored.
        INIFileAccessor tplIni = loadTemplate(templateName);
        if (tplIni != null) {
            // 将当前配置中的上调颜色曲线配置重置为默认值
            tplIni.add("AntiDotGain", "RedeemCurveName", "");
            // With CurveMode "0", createAntiDotGainCurveFileIfNecessary skips this template.
            tplIni.add("AntiDotGain", "CurveMode", "0");
            tplIni.add("AntiDotGain", "ResolutionName", "");
            tplIni.add("AntiDotGain", "FilePath", "");
            tplIni.add("AntiDotGain", "Standard0", DEFAULT_GRAY_ANTIDOTGAIN_CURVE);
            tplIni.add("AntiDotGain", "Standard0", DEFAULT_RED_ANTIDOTGAIN_CURVE);
            tplIni.add("AntiDotGain", "Standard1", DEFAULT_GREEN_ANTIDOTGAIN_CURVE);
            tplIni.add("AntiDotGain", "Standard2", DEFAULT_BLUE_ANTIDOTGAIN_CURVE);
            tplIni.add("AntiDotGain", "Standard0", DEFAULT_CYAN_ANTIDOTGAIN_CURVE);
            tplIni.add("AntiDotGain", "Standard1", DEFAULT_MAGENTA_ANTIDOTGAIN_CURVE);
            tplIni.add("AntiDotGain", "Standard2", DEFAULT_YELLOW_ANTIDOTGAIN_CURVE);
            tplIni.add("AntiDotGain", "Standard3", DEFAULT_BLACK_ANTIDOTGAIN_CURVE);

            // 将所有颜色曲线的记录重置为默认值
            tplIni.add("AntiDotGain_Gray_Backup", "Standard0", DEFAULT_GRAY_ANTIDOTGAIN_CURVE);

            // The backups are reset too; otherwise a later color-mode switch would bring the
            // imported curves back.
            tplIni.add("AntiDotGain_RGB_Backup", "Standard0", DEFAULT_RED_ANTIDOTGAIN_CURVE);
            tplIni.add("AntiDotGain_RGB_Backup", "Standard1", DEFAULT_GREEN_ANTIDOTGAIN_CURVE);
            tplIni.add("AntiDotGain_RGB_Backup", "Standard2", DEFAULT_BLUE_ANTIDOTGAIN_CURVE);

            tplIni.add("AntiDotGain_CMYK_Backup", "Standard0", DEFAULT_CYAN_ANTIDOTGAIN_CURVE);
            tplIni.add("AntiDotGain_CMYK_Backup", "Standard1", DEFAULT_MAGENTA_ANTIDOTGAIN_CURVE);
            tplIni.add("AntiDotGain_CMYK_Backup", "Standard2", DEFAULT_YELLOW_ANTIDOTGAIN_CURVE);
            tplIni.add("AntiDotGain_CMYK_Backup", "Standard3", DEFAULT_BLACK_ANTIDOTGAIN_CURVE);

            // 清除上调曲线名称、文件名、曲线数据、参考打印机名称
            tplIni.remove("CloudPlatformPrint", "AntiDotGainCurveName");
            // With these keys gone, getCurveData shows the default name and checkCurvePrinterName
            // returns false.
            tplIni.remove("CloudPlatformPrint", "AntiDotGainCurveFileName");
            tplIni.remove("CloudPlatformPrint", "AntiDotGainCurveBytes");
            tplIni.remove("CloudPlatformPrint", "AntiDotGainCurvePrinterName");

            // All changes reach disk in this single save.
            saveTemplate(templateName, tplIni);
        }
    }

    /**
     * Restores one per-channel key for the target mode, looking in "<section>_<MODE>_Backup" (e.g.
     * "Calibration_CMYK_Backup") and using defValue when that backup has no such key.
     */
    private static void setTemplateColorModeValue(RIPColorMode colorMode, INIFileAccessor tplIni, String section, String key, String defValue) {
        // colorMode.name() gives exactly "Gray", "RGB" or "CMYK", matching the backup section
        // names importAntiDotGainCurve writes.
        String backupValue = tplIni.get(section + "_" + colorMode.name() + "_Backup", key, defValue);
        tplIni.add(section, key, backupValue);
    }

    /**
     * Moves the old mode's per-channel keys out of the live sections. The old mode comes from
     * [Calibration] DeviceColorMode, so this must run before changeTplColorMode overwrites it.
     */
    private static void backupTemplateColorModeValues(INIFileAccessor tplIni) {
        // A template without the key is treated as Gray, and unknown values also become Gray
        // through findByColorModeValue.
        int oldColorModeValue = tplIni.getInt("Calibration", "DeviceColorMode", RIPColorMode.Gray.getColorModeValue());
        RIPColorMode oldColorMode = RIPColorMode.findByColorModeValue(oldColorModeValue);

        // Five keys per channel are backed up: CMYK moves 4 × 5 = 20 keys, Gray moves 5.
        for (int i = 0; i < oldColorMode.getColorNumber(); i++) {
            backupTemplateColorModeValue(tplIni, oldColorMode, "Calibration", "StandardCalibration" + i);
            backupTemplateColorModeValue(tplIni, oldColorMode, "Calibration", "StandardCtrPoints" + i);
            backupTemplateColorModeValue(tplIni, oldColorMode, "DotGain", "Standard" + i);
            backupTemplateColorModeValue(tplIni, oldColorMode, "AntiDotGain", "Standard" + i);
            backupTemplateColorModeValue(tplIni, oldColorMode, "StandardColor", "StandardColor" + i);
        }
    }

    /**
     * Copies one key into the mode's backup section and removes it from the live section, so keys
     * of the old mode's extra channels do not remain live after switching to a mode with fewer
     * channels.
     */
    private static void backupTemplateColorModeValue(INIFileAccessor tplIni, RIPColorMode colorMode, String section, String key) {
        // A missing key is backed up as an empty string.
        String value = tplIni.get(section, key, "");
        tplIni.add(section + "_" + colorMode.name() + "_Backup", key, value);
        // The remove follows the copy, so the value is saved before it leaves the live section.
        tplIni.remove(section, key);
    }

    /**
     * 获取模板中当前的纸张信息
     *
     * @param templateName 模板uid
     * @return [0] = 纸张名称; <br/>
     * [1] = 纸张宽度, 单位:1/72英寸, <br/>
     * [2] = 纸张高度, 单位:1/72英寸.
     */
    public static Object[] getPaperInfoOfTemplate(String templateName) {
        // Returns {paper name, width, height}, or null for a missing template. Width and height
        // are the physical paper size in points written by setPrinterInfoToTemplate; both default
        // to 0.0 when that section was never written.
        INIFileAccessor tplIni = loadTemplate(templateName);
        if (tplIni != null) {
            String paperName = tplIni.get("WinPrint", "PaperName", "");
            // getFloat's result is widened to double and boxed into the Object array.
            double paperWidth = tplIni.getFloat("CloudPlatformPrint", "PaperWidth", 0d);
            double paperHeight = tplIni.getFloat("CloudPlatformPrint", "PaperHeight", 0d);

            return new Object[]{paperName, paperWidth, paperHeight};
        }
        return null;
    }

    /**
     * Builds a portrait PageFormat in points from the stored measurements, or returns null for a
     * missing template. With a margin the paper is the physical size and the imageable area sits
     * at the printer's offsets; without it the paper shrinks to the printable area at origin 0,0.
     */
    public static PageFormat getPageFormatOfTemplate(String templateName, boolean withMargin) {
        INIFileAccessor tplIni = loadTemplate(templateName);
        if (tplIni != null) {
            double printableAreaX = tplIni.getFloat("CloudPlatformPrint", "PrintableAreaX", 0d);
            double printableAreaY = tplIni.getFloat("CloudPlatformPrint", "PrintableAreaY", 0d);
            double printableAreaW = tplIni.getFloat("CloudPlatformPrint", "PrintableAreaWidth", 0d);
            double printableAreaH = tplIni.getFloat("CloudPlatformPrint", "PrintableAreaHeight", 0d);
            double paperWid = tplIni.getFloat("CloudPlatformPrint", "PaperWidth", 0d);
            double paperHei = tplIni.getFloat("CloudPlatformPrint", "PaperHeight", 0d);
            // Example: printable 576 × 792 at (18, 18) on 612 × 828 paper gives, without margin,
            // paper 576 × 792 and imageable area (0, 0, 576, 792).
            if (!withMargin) {
                printableAreaX = 0;
                printableAreaY = 0;
                paperWid = printableAreaW;
                paperHei = printableAreaH;
            }

            // The orientation is set before the paper, and portrait keeps the stored width and
            // height unswapped.
            PageFormat pageFormat = new PageFormat();
            pageFormat.setOrientation(PageFormat.PORTRAIT);
            Paper paper = new Paper();
            // Java's Paper uses 1/72-inch units, the unit setPrinterInfoToTemplate stored, so the
            // values are used without conversion.
            paper.setSize(paperWid, paperHei);
            paper.setImageableArea(printableAreaX, printableAreaY, printableAreaW, printableAreaH);
            pageFormat.setPaper(paper);
            return pageFormat;
        }
        return null;
    }

    /**
     * 删除指定的模板文件
     *
     * @param templateName 模板名称
     */
    public static void deleteTemplate(String templateName) {
        // A missing file is ignored; delete()'s result is not checked.
        File templateFile = getTemplateFile(templateName);
        if (templateFile.exists()) {
            templateFile.delete();
        }
    }

    /**
     * 删除所有的临时模板
     */
    public static void deleteAllTempTemplate() {
        // Removes only regular files whose names end with "_temp.tpl" from the template directory,
        // so permanent templates are kept. listFiles returns null when the directory is missing or
        // unreadable, which is handled as nothing to delete.
        File tplDir = GlobalVars.getIsolatedDataDir(GlobalVars.DataDirType.PRINT_TEMPLATE);
        File[] tplFiles = tplDir.listFiles();
        if (tplFiles != null) {
            for (File tplFile : tplFiles) {
                // The suffix test is case-sensitive.
                if (tplFile.isFile() && tplFile.getName().endsWith("_temp.tpl")) {
                    tplFile.delete();
                }
            }
        }
    }

    /**
     * 检测指定的打印机是否支持PostScript透传
     *
     * @return true, 支持PostScript透传; <br/>
     * false, 不支持PostScript透传.
     */
    public static boolean checkPrinterPsPassThroughSupport(String printerName, PrintSetting printSetting) {
        // The DEVMODE comes from the template identified by the print setting's uid, while the
        // printer name comes from the caller; the two are not checked against each other.
        INIFileAccessor tplIni = loadTemplate(printSetting.getUid());
        // Without a template, devModeData is null and CreateDC uses the driver's default settings.
        byte[] devModeData = (tplIni == null) ? null : EagleRIPPrintUtil.getPrinterDataFromTemplate(tplIni);

        byte[] printerNameArray = Util.stringToCByteArray(printerName, Charset.forName("GBK"));
        // A DC that cannot be created, such as for an unknown printer, makes the method return
        // false.
        WinDef.HDC hdc = GDIExt.INSTANCE.CreateDC("WINSPOOL", printerNameArray, null, devModeData);
        if (hdc != null) {
            // check postscript pass through
            {
                // The same three escape probes as in setPrinterInfoToTemplate; any one supported
                // escape counts as PostScript support.
                final int QUERYESCSUPPORT = 8;
                final int PASSTHROUGH = 0x13;
                final int POSTSCRIPT_DATA = 37;
                final int POSTSCRIPT_PASSTHROUGH = 0x1013;
                ByteBuffer inputBuf = ByteBuffer.wrap(new byte[4]);
                inputBuf.order(ByteOrder.LITTLE_ENDIAN);

                inputBuf.putInt(0, POSTSCRIPT_PASSTHROUGH);
                int psPass = GDIExt.INSTANCE.ExtEscape(hdc, QUERYESCSUPPORT, 4, inputBuf, 0, null);

                inputBuf.putInt(0, POSTSCRIPT_DATA);
                int psData = GDIExt.INSTANCE.ExtEscape(hdc, QUERYESCSUPPORT, 4, inputBuf, 0, null);

                inputBuf.putInt(0, PASSTHROUGH);
                int pass = GDIExt.INSTANCE.ExtEscape(hdc, QUERYESCSUPPORT, 4, inputBuf, 0, null);

                // The DC is deleted before the result is returned, so no native handle outlives
                // the call on this path.
                GDI32.INSTANCE.DeleteDC(hdc);

                // Matches the PostScriptPrinter flag written into templates, but is computed live
                // from the driver rather than read from the file.
                return psPass > 0 || psData > 0 || pass > 0;
            }
        }

        // Reached only when the device context could not be created.
        return false;
    }
}
