/*
 * Prints through an external process using the Windows GDI path. It overrides the command steps of
 * ExternalProcessPrintTask. StartDoc is sent with the job name and true. OpenPrinter carries the
 * printer data string for this setting's uid and succeeds only on a reply line starting with
 * "OpenPrinter Done". Each page is handed to PrintPage in WINDOWS_GDI mode.
 */
package com.galvovex.cloudplatform.client.ui.common.print;

import com.galvovex.cloudplatform.client.common.control.CommonProgressDialog;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PrintMode;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PrintSetting;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Logger;

/**
 * 外部进程方式做打印，Windows专用，使用Windows自带的打印API
 * <p><b>发给外部进程的命令:</b>
 * <ol>
 * <li><code>StartDoc, {JobName}, true</code></li>
 * <li><code>OpenPrinter, {打印机设置数据}</code>，外部进程返回以"OpenPrinter Done"开头的行表示成功。</li>
 * <li>外部程序按GDI方式打印各页面。</li>
 * </ol>
 */
public class WindowsNativePrintTask extends ExternalProcessPrintTask {
    public WindowsNativePrintTask(ProofVersionJson proofVersion, LinkedHashMap<FileProofRecordJson,
            List<FilePageJson>> filesAndPages, PrintSetting printSetting, String printerName,
            CommonProgressDialog printProgressDialog) {
        // The page format is looked up from the template for the setting's uid here, so callers
        // supply only the printer name and dialog.
        super(proofVersion, filesAndPages, printSetting, EagleRIPPrintUtil.getPageFormatOfTemplate(printSetting.getUid(), false), printerName, printProgressDialog);
    }

    @Override
    protected void startDoc(OutputStream output, String jobName) throws IOException {
        outputCommand(output, "StartDoc", jobName, true);
    }

    @Override
    protected boolean openPrinter(OutputStream output, InputStream input) throws IOException {
        outputCommand(output, "OpenPrinter", EagleRIPPrintUtil.getPrinterDataString(printSetting.getUid()));
        // Only the first reply line is checked; any other prefix makes openPrinter return false.
        String line = Util.readLineFromInputStream(input);
        return line.startsWith("OpenPrinter Done");
    }

    @Override
    protected void printPage(Logger logger, InputStream input, OutputStream output, double pageWidthInMM, double pageHeightInMM, FilePageJson page, PrintPage printPage, boolean firstPage, boolean lastPage) throws IOException {
        // No per-page command is sent first in this mode; the page size, page and first/last flags
        // are not passed on, and only the grayscale setting goes to externalProcessPrint.
        printPage.externalProcessPrint(getPrintMode(), output, input, printSetting.isPrintInGrayscale());
    }

    @Override
    protected PrintMode getPrintMode() {
        return PrintMode.WINDOWS_GDI;
    }
}
