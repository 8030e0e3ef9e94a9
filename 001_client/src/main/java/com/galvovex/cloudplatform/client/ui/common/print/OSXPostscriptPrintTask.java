/*
 * Supplies the macOS CUPS steps of an external process print task. openPrinter names the CUPS
 * queue by its device name and accepts the reply only if its first line starts with the expected
 * prefix. startDoc sends the job name. printPage wraps each page's PostScript output between
 * CreatePostscriptPage and OutputPostscriptPage. The PostScript options in those commands are read
 * again from the print config on every page.
 */
package com.galvovex.cloudplatform.client.ui.common.print;

import com.galvovex.cloudplatform.client.common.control.CommonProgressDialog;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PrintMode;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PrintSetting;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.awt.print.PageFormat;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * 外部进程方式做打印，macOS专用，生成PS命令后经CUPS传给打印机
 * <p><b>发给外部进程的命令:</b>
 * <ol>
 * <li><code>OpenPrinter, {打印机设备名称}</code>，外部进程返回以"OpenPrinter Done"开头的行表示成功。</li>
 * <li><code>StartDoc, {打印任务名称}, false</code>, 创建打印任务</li>
 * <li><code>CreatePostscriptPage, {页宽(MM)}, {页高(MM)}, {PS Level}, {是否在此页输出PS头部：true|false}, {是否输出页面大小PS命令：true|false}</code></li>
 * <li>外部程序输出PS命令。</li>
 * <li><code>OutputPostscriptPage, {是否用PJL包装}, {是否是最后一页：true|false}, {Debug模式：页面PS文件路径|正常模式：空字符串}</code></li>
 * </ol>
 */
public class OSXPostscriptPrintTask extends ExternalProcessPrintTask {
    // CUPS 中的打印机设备名称
    private final String deviceName;

    /**
     * printerName goes to the base class; deviceName is kept only for the OpenPrinter command.
     */
    public OSXPostscriptPrintTask(ProofVersionJson proofVersion, LinkedHashMap<FileProofRecordJson, List<FilePageJson>> filesAndPages,
                                  PrintSetting printSetting, PageFormat pageFormat, String printerName, String deviceName,
                                  CommonProgressDialog printProgressDialog) {
        super(proofVersion, filesAndPages, printSetting, pageFormat, printerName, printProgressDialog);
        this.deviceName = deviceName;
    }

    @Override
    protected boolean openPrinter(OutputStream output, InputStream input) throws IOException {
        // The job goes to the CUPS queue, which is named by the device name, not the display name.
        outputCommand(output, "OpenPrinter", deviceName);
        // Only the first reply line is read; any other start means failure and false.
        String line = Util.readLineFromInputStream(input);
        return line.startsWith("OpenPrinter Done");
    }

    @Override
    protected void startDoc(OutputStream output, String jobName) throws IOException {
        outputCommand(output, "StartDoc", jobName, false);
    }

    @Override
    protected void printPage(Logger logger, InputStream input, OutputStream output, double pageWidthInMM, double pageHeightInMM, FilePageJson page, PrintPage printPage, boolean firstPage, boolean lastPage) throws IOException {
        Properties printCfg = AbstractPrintTask.getPrintConfig();
        // Falls back to level "2" when the config does not set it.
        String postscriptLevel = printCfg.getProperty("PostscriptLevel", "2");
        // CUPS types the job by its content, so PJL wrapping is off unless configured.
        String wrapByPJL = printCfg.getProperty("PJL", "false");
        boolean outputPsHeaderInEveryPage = "true".equals(printCfg.getProperty("OutputPsHeaderInEveryPage", "true"));
        boolean outputPageSizeCommand = "true".equals(printCfg.getProperty("OutputPageSizeCommand", "false"));
        logger.info("PrintTask CreatePostscriptPage: " + page.getPageNo());
        // The header is sent on every page by default. If the config turns that off, only the
        // first page gets it.
        outputCommand(output, "CreatePostscriptPage", pageWidthInMM, pageHeightInMM, postscriptLevel, outputPsHeaderInEveryPage || firstPage, outputPageSizeCommand);
        // The page's PostScript is produced between the two commands, using the task's grayscale
        // setting.
        printPage.externalProcessPrint(getPrintMode(), output, input, printSetting.isPrintInGrayscale());
        logger.info("PrintTask Output postscript: " + page.getPageNo());
        //Debug模式下将每页PS输出到文件，正常模式传空字符串
        String dbgOutputFilePath = "";
        if (debug) {
            // For example, with no DebugOutputDir set, page 5 goes to page_5.ps in the Java temp
            // directory.
            String dbgOutputDir = printCfg.getProperty("DebugOutputDir", System.getProperty("java.io.tmpdir"));
            File pagePsFile = new File(dbgOutputDir, "page_" + page.getPageNo() + ".ps");
            dbgOutputFilePath = pagePsFile.getAbsolutePath();
        }
        outputCommand(output, "OutputPostscriptPage", wrapByPJL, lastPage, dbgOutputFilePath);
    }

    @Override
    protected PrintMode getPrintMode() {
        return PrintMode.OSX_POSTSCRIPT;
    }
}
