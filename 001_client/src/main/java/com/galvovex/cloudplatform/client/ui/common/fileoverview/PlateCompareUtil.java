/*
 * Runs an external comparison executable on Windows, found through an install path stored in the
 * registry. doCompare writes an XML parameter file naming one reference PDF and the list of test
 * files. It then starts the executable with that file and waits for the process on a background
 * thread. A single static process field allows at most one comparison at a time and is cleared on
 * the FX thread when the process ends.
 */
package com.galvovex.cloudplatform.client.ui.common.fileoverview;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;

class PlateCompareUtil {
    /**
     * Sent to the error callback when a comparison process is still alive.
     */
    static final String COMPARE_PROCESS_ALREADY_RUNNING_MESSAGE = "请先关闭已经打开的大版对比界面!";

    private static final String EXE_FILE_NAME = "方正云舒智能检测软件.exe";

    /**
     * Set once the waiter thread has started, cleared on the FX thread when the process exits, and
     * checked for isAlive to allow only one run.
     */
    private static Process currentCompareProcess;

    /**
     * Returns false on non-Windows systems, when the registry path is null or empty, or when the
     * executable is not a regular file in that directory.
     */
    static boolean isPlateCompareToolInstalled() {
        if (!Util.isWindows())
            return false;
        String plateCompareToolInstallDir = getPlateCompareToolInstallPath();
        if (plateCompareToolInstallDir == null || plateCompareToolInstallDir.isEmpty())
            return false;
        File exeFile = new File(plateCompareToolInstallDir, EXE_FILE_NAME);
        return exeFile.exists() && exeFile.isFile();
    }

    private static String getPlateCompareToolInstallPath() {
        if (!Util.isWindows())
            return null;
        try {
            // Reads the string value "Path" under this key of HKEY_LOCAL_MACHINE. A
            // Win32Exception, such as a missing key or value, yields null.
            return Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE,
                    "SOFTWARE\\Founder\\CompareInfo", "Path", 256);
        } catch (Win32Exception e) {
            return null;
        }
    }

    static boolean checkIfCompareProcessAlreadyRunning() {
        return currentCompareProcess != null && currentCompareProcess.isAlive();
    }

    // 转义XML属性值中的特殊字符
    private static String escapeXmlAttr(String value) {
        // The ampersand is replaced first so the entities added afterwards are not escaped again;
        // for example, a&<b becomes a&amp;&lt;b.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void doCompare(File pdfFile, List<File> plateFiles, Runnable finishCallback, Consumer<String> errorCallback) {
        if (currentCompareProcess != null && currentCompareProcess.isAlive()) {
            errorCallback.accept(COMPARE_PROCESS_ALREADY_RUNNING_MESSAGE);
            return;
        }
        StringBuilder plateFileElements = new StringBuilder();
        // One FilePath line per plate file. The TestFile FileNumber below is the list size, so two
        // plate files give FileNumber="2" and two FilePath lines.
        plateFiles.forEach(f ->
                plateFileElements.append("        <FilePath Value=\"").append(escapeXmlAttr(f.getAbsolutePath())).append("\"/>\n")
        );
        String paramXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<?FormatCompareInputFilePath version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<InputFilePath>\n" +
                "    <TempleFile FileNumber=\"1\" FileType=\"pdf\" DPI=\"300\">\n" +
                "        <FilePath Value=\"" + escapeXmlAttr(pdfFile.getAbsolutePath()) + "\"/>\n" +
                "    </TempleFile>\n" +
                "    <TestFile FileNumber=\"" + plateFiles.size() + "\" FileType=\"pdf\" DPI=\"300\">\n" +
                plateFileElements + "    </TestFile>\n" +
                "</InputFilePath>\n";

        File tempFileDir = GlobalVars.getIsolatedDataDir(GlobalVars.DataDirType.TEMP_FILE_DIR);
        try {
            // createTempFile makes a new uniquely named file in the isolated temp directory, and
            // the write then fills it with the UTF-8 XML.
            File paramXmlFile = File.createTempFile("PlateCompareParam_", ".xml", tempFileDir);
            Files.write(paramXmlFile.toPath(), paramXml.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

            // The install path is checked again after the XML is written. If it or the executable
            // is missing, the method returns without calling either callback.
            String plateCompareToolInstallDir = getPlateCompareToolInstallPath();
            if (plateCompareToolInstallDir == null || plateCompareToolInstallDir.isEmpty()) {
                return;
            }
            File exeFile = new File(plateCompareToolInstallDir, EXE_FILE_NAME);
            if (!exeFile.exists() || !exeFile.isFile()) {
                return;
            }
            // The executable gets the XML path as its only argument and runs in its install
            // directory. inheritIO makes the child use the same standard streams as this JVM.
            ProcessBuilder pb = new ProcessBuilder(exeFile.getAbsolutePath(), paramXmlFile.getAbsolutePath());
            pb.directory(new File(plateCompareToolInstallDir));
            pb.inheritIO();
            Process process = pb.start();

            // The waiter runs finishCallback on the FX thread only for exit code 0, and clears the
            // process field on the FX thread for any exit code. If the wait is interrupted, only
            // the stack trace is printed.
            new Thread(() -> {
                try {
                    int retCode = process.waitFor();
                    if (retCode == 0) {
                        Platform.runLater(finishCallback);
                    }
                    Platform.runLater(() -> currentCompareProcess = null);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }).start();

            currentCompareProcess = process;

        } catch (IOException e) {
            // An I/O failure while creating the file or starting the process is printed, and
            // neither callback runs.
            e.printStackTrace();
        }
    }
}
