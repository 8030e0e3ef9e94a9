/*
 * Prints PostScript through the Windows printer driver using an external process. OpenPrinter
 * sends the printer data string for the setting's uid and needs a reply starting with "OpenPrinter
 * Done". StartDoc is sent with true. Each page is sent as InitPostscriptPage, then the PostScript
 * written by PrintPage in WINDOWS_POSTSCRIPT mode, then GDIOutputPostscriptPage. Unlike the
 * direct-to-printer task, only the PostScript level is read from the print config.
 */
package com.galvovex.cloudplatform.client.ui.common.print;

import com.galvovex.cloudplatform.client.common.control.CommonProgressDialog;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PrintMode;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PrintSetting;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * 外部进程方式做打印，Windows专用，通过打印机输出PS命令
 * <p><b>发给外部进程的命令:</b>
 * <ol>
 * <li><code>OpenPrinter, {打印机设置数据}</code>，外部进程返回以"OpenPrinter Done"开头的行表示成功。</li>
 * <li><code>StartDoc, {文档名称}, true</code></li>
 * <li><code>InitPostscriptPage, {页宽(MM)}, {页高(MM)}, {PS Level}, true</code></li>
 * <li>外部程序输出PS命令。</li>
 * <li><code>GDIOutputPostscriptPage, {Debug模式：页面PS文件路径|正常模式：空字符串}</code></li>
 * </ol>
 */
public class WindowsPostscriptPrintTask extends ExternalProcessPrintTask {

    public WindowsPostscriptPrintTask(ProofVersionJson proofVersion, LinkedHashMap<FileProofRecordJson, List<FilePageJson>> filesAndPages, PrintSetting printSetting, String printerName, CommonProgressDialog printProgressDialog) {
        super(proofVersion, filesAndPages, printSetting, EagleRIPPrintUtil.getPageFormatOfTemplate(printSetting.getUid(), false), printerName, printProgressDialog);
    }

    @Override
    protected void printPage(Logger logger, InputStream input, OutputStream output, double pageWidthInMM, double pageHeightInMM, FilePageJson page, PrintPage printPage, boolean firstPage, boolean lastPage) throws IOException {
        // The config is reread for every page; a missing PostscriptLevel falls back to "2".
        Properties printCfg = AbstractPrintTask.getPrintConfig();
        String postscriptLevel = printCfg.getProperty("PostscriptLevel", "2");
        logger.info("PrintTask InitPostscriptPage: " + page.getPageNo());
        // The last argument is fixed at true for every page, whereas the direct task computes its
        // header flag from the config and firstPage.
        outputCommand(output, "InitPostscriptPage", pageWidthInMM, pageHeightInMM, postscriptLevel, true);
        printPage.externalProcessPrint(getPrintMode(), output, input, printSetting.isPrintInGrayscale());
        logger.info("PrintTask Output postscript: " + page.getPageNo());
        //Debug模式下将每页PS输出到文件，正常模式传空字符串
        String dbgOutputFilePath = "";
        // For page 7 with no DebugOutputDir set, the path is the temp directory plus "page_7.ps";
        // outside debug mode an empty string is sent.
        if (debug) {
            String dbgOutputDir = printCfg.getProperty("DebugOutputDir", System.getProperty("java.io.tmpdir"));
            File pagePsFile = new File(dbgOutputDir, "page_" + page.getPageNo() + ".ps");
            dbgOutputFilePath = pagePsFile.getAbsolutePath();
        }
        // Only the debug path is sent; no PJL or last-page flag is part of this command.
        outputCommand(output, "GDIOutputPostscriptPage", dbgOutputFilePath);
    }

    @Override
    protected void startDoc(OutputStream output, String jobName) throws IOException {
        outputCommand(output, "StartDoc", jobName, true);
    }

    @Override
    protected boolean openPrinter(OutputStream output, InputStream input) throws IOException {
        // The printer data string comes from the setting's uid, the same lookup the GDI task uses.
        outputCommand(output, "OpenPrinter", EagleRIPPrintUtil.getPrinterDataString(printSetting.getUid()));
        String line = Util.readLineFromInputStream(input);
        return line.startsWith("OpenPrinter Done");
    }

    @Override
    protected PrintMode getPrintMode() {
        return PrintMode.WINDOWS_POSTSCRIPT;
    }
}
