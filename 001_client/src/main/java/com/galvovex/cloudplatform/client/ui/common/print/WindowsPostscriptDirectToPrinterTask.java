/*
 * Sends PostScript straight to the printer through an external process. OpenPrinter is sent with
 * empty printer data and its reply is checked for "OpenPrinter Done". StartDoc is sent with false.
 * Each page is then framed by CreatePostscriptPage, PostScript written by PrintPage in
 * WINDOWS_POSTSCRIPT mode, and OutputPostscriptPage. The shared print config is reread on every
 * page, so its options apply per page. In debug mode each page also gets a .ps file path.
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
 * 外部进程方式做打印，Windows专用，直接传给打印机
 * <p><b>发给外部进程的命令:</b>
 * <ol>
 * <li><code>OpenPrinter, ""</code>，不传打印机设置数据。</li>
 * <li><code>StartDoc, {打印任务名称}, false</code>, 创建打印任务</li>
 * <li><code>CreatePostscriptPage, {页宽(MM)}, {页高(MM)}, {PS Level}, {是否在此页输出PS头部：true|false}, {是否输出页面大小PS命令：true|false}</code></li>
 * <li>外部程序输出PS命令。</li>
 * <li><code>OutputPostscriptPage, {是否用PJL包装}, {是否是最后一页：true|false}, {Debug模式：页面PS文件路径|正常模式：空字符串}</code></li>
 * </ol>
 */
public class WindowsPostscriptDirectToPrinterTask extends ExternalProcessPrintTask {

    public WindowsPostscriptDirectToPrinterTask(ProofVersionJson proofVersion, LinkedHashMap<FileProofRecordJson, List<FilePageJson>> filesAndPages, PrintSetting printSetting, String printerName, CommonProgressDialog printProgressDialog) {
        super(proofVersion, filesAndPages, printSetting, EagleRIPPrintUtil.getPageFormatOfTemplate(printSetting.getUid(), false), printerName, printProgressDialog);
    }

    @Override
    protected void printPage(Logger logger, InputStream input, OutputStream output, double pageWidthInMM, double pageHeightInMM, FilePageJson page, PrintPage printPage, boolean firstPage, boolean lastPage) throws IOException {
        // Defaults when the config lacks a key: level "2", PJL "true", header on every page, no
        // page size command.
        Properties printCfg = AbstractPrintTask.getPrintConfig();
        String postscriptLevel = printCfg.getProperty("PostscriptLevel", "2");
        String wrapByPJL = printCfg.getProperty("PJL", "true");
        // The comparison is exact and case-sensitive, so "TRUE" or "yes" counts as false.
        boolean outputPsHeaderInEveryPage = "true".equals(printCfg.getProperty("OutputPsHeaderInEveryPage", "true"));
        boolean outputPageSizeCommand = "true".equals(printCfg.getProperty("OutputPageSizeCommand", "false"));
        logger.info("PrintTask CreatePostscriptPage: " + page.getPageNo());
        // With OutputPsHeaderInEveryPage=false the header flag is true only for the first page;
        // otherwise it is true for every page.
        outputCommand(output, "CreatePostscriptPage", pageWidthInMM, pageHeightInMM, postscriptLevel, outputPsHeaderInEveryPage || firstPage, outputPageSizeCommand);
        printPage.externalProcessPrint(getPrintMode(), output, input, printSetting.isPrintInGrayscale());
        logger.info("PrintTask Output postscript: " + page.getPageNo());
        //Debug模式下将每页PS输出到文件，正常模式传空字符串
        String dbgOutputFilePath = "";
        // debug is inherited state; for page 3 and the default directory the path is the temp
        // directory plus "page_3.ps".
        if (debug) {
            String dbgOutputDir = printCfg.getProperty("DebugOutputDir", System.getProperty("java.io.tmpdir"));
            File pagePsFile = new File(dbgOutputDir, "page_" + page.getPageNo() + ".ps");
            dbgOutputFilePath = pagePsFile.getAbsolutePath();
        }
        // wrapByPJL is passed as the raw config string, not reduced to a boolean like the two
        // flags above; lastPage tells the process whether this is the final page of the document.
        outputCommand(output, "OutputPostscriptPage", wrapByPJL, lastPage, dbgOutputFilePath);
    }

    @Override
    protected boolean openPrinter(OutputStream output, InputStream input) throws IOException {
        // No printer data is sent here, unlike the GDI and PostScript-through-GDI tasks.
        outputCommand(output, "OpenPrinter", "");
        String line = Util.readLineFromInputStream(input);
        // Success depends only on the prefix of the first reply line.
        return line.startsWith("OpenPrinter Done");
    }

    @Override
    protected void startDoc(OutputStream output, String jobName) throws IOException {
        outputCommand(output, "StartDoc", jobName, false);
    }

    @Override
    protected PrintMode getPrintMode() {
        return PrintMode.WINDOWS_POSTSCRIPT;
    }
}
