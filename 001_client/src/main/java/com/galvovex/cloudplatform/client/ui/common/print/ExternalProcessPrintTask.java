/*
 * A base class for print tasks that drive the external CloudPlatformPrint executable with text
 * commands sent to its stdin. call checks which pages have print images and drops the missing
 * ones, pre-downloads the rest and launches the process. It then sets the printer name, opens the
 * printer and starts a document. Each page is wrapped in StartPage/EndPage around the subclass's
 * printPage, and the run ends with EndDoc, ClosePrinter and Exit before waiting briefly for the
 * process to end. Subclasses supply startDoc and printPage and may override openPrinter and
 * onPrintPagesDone.
 */
package com.galvovex.cloudplatform.client.ui.common.print;

import com.galvovex.cloudplatform.client.common.control.CommonProgressDialog;
import com.galvovex.cloudplatform.client.common.util.TeeOutputStream;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PrintPageController;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PrintSetting;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.awt.print.PageFormat;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.scene.layout.HBox;
import javafx.util.Pair;

public abstract class ExternalProcessPrintTask extends AbstractPrintTask {
    private String printerName;
    /**
     * Loaded once when the task is built and reused for every page.
     */
    private PrintPageController printPageController = loadPrintPage(true);

    /**
     * In debug, commands are also copied to a file and a DebugSleep command is sent first.
     */
    protected boolean debug = "true".equals(getPrintConfig().getProperty("Debug", "false"));

    ExternalProcessPrintTask(ProofVersionJson proofVersion, LinkedHashMap<FileProofRecordJson, List<FilePageJson>> filesAndPages,
                                    PrintSetting printSetting, PageFormat pageFormat, String printerName, CommonProgressDialog printProgressDialog) {
        super(filesAndPages, printProgressDialog, proofVersion, printSetting, pageFormat);
        this.printerName = printerName;
    }

    @Override
    protected Void call() throws Exception {
        Logger logger = Util.getLogger("PrintTask");

        updateProgress(0, pages.size());
        updateMessage("正在检查页面打印图...");

        List<Pair<FileProofRecordJson, FilePageJson>> missingPages = checkFiles(getPrintMode());
        if (isCancelled()) return null;
        showMissingPagesMessage(missingPages);

        if(!missingPages.isEmpty()) {
            // Missing pages are matched by reference (==) against the pairs returned by
            // checkFiles.
            pages = pages.stream().filter(page -> missingPages.stream().noneMatch(pair -> pair.getValue() == page)).collect(Collectors.toList());
        }
        preDownloadPageImageFiles(pages);
        if (isCancelled()) return null;

        PrintProcessInputAndOutput inputAndOutput = launchExternalPrintApplication();
        Process process = inputAndOutput.getProcess();
        InputStream input = inputAndOutput.getInput();
        OutputStream output = inputAndOutput.getOutput();

        logger.info("PrintTask SetPrinterName: " + printerName);
        outputCommand(output, "SetPrinterName", printerName);

        boolean openPrinterSucceed = openPrinter(output, input);
        // If the printer does not open, Exit is sent and call returns normally, so the task ends
        // without an error.
        if (!openPrinterSucceed) {
            outputCommand(output, "Exit");
            return null;
        }

        //start the doc
        FileProofRecordJson file = findFileOfPage(pages.get(0));
        String jobName;
        if (proofVersion == null) {
            jobName = file.getBookfsName();
        }
        else {
            jobName = proofVersion.getBookName() + " - " + proofVersion.getCompName() + " - " + proofVersion.getVersionNo() + " - " + file.getBookfsName();
        }
        logger.info("PrintTask StartDoc");
        startDoc(output, jobName);

        //print pages
        double pageWidthInMM = pageFormat.getWidth() / 72d * 25.4;
        double pageHeightInMM = pageFormat.getHeight() / 72d * 25.4;

        int pageIndex = 0;
        for(FilePageJson page : pages) {
            if(isCancelled()) break;

            FileProofRecordJson proofFile = findFileOfPage(page);
            updatePrintPage(printPageController, proofFile, page);
            updateMessage("正在打印 " + proofFile.getBookfsName() + " 第" + page.getPageNo() + "页");

            HBox pageLayoutBox = printProgressDialog.getLayoutBox();
            pageLayoutBox.setPadding(new Insets(pageFormat.getImageableY(), pageFormat.getWidth() - pageFormat.getImageableX() - pageFormat.getImageableWidth(), pageFormat.getHeight() - pageFormat.getImageableY() - pageFormat.getImageableHeight(), pageFormat.getImageableX()));
            PrintPage printPage = new PrintPage(page, printPageController, pageLayoutBox, printSetting.isPrintInGrayscale());

            logger.info("PrintTask StartPage: " + page.getPageNo());
            outputCommand(output, "StartPage");
            // A single-page run passes true for both firstPage and lastPage.
            printPage(logger, input, output, pageWidthInMM, pageHeightInMM, page, printPage, pageIndex == 0, pageIndex == (pages.size() - 1));

            logger.info("PrintTask EndPage: " + page.getPageNo());
            outputCommand(output, "EndPage");

            updateProgress(pageIndex + 1, pages.size());
            pageIndex++;
        }

        logger.info("PrintTask EndDoc");
        outputCommand(output, "EndDoc");

        logger.info("PrintTask ClosePrinter");
        outputCommand(output, "ClosePrinter");

        logger.info("PrintTask Exit");
        outputCommand(output, "Exit");

        // Subclass hook that runs after Exit is sent and before waiting for the process.
        onPrintPagesDone();

        // Gives the process up to 5 seconds to exit after Exit, and kills it forcibly otherwise.
        process.waitFor(5, TimeUnit.SECONDS);
        if(process.isAlive()) {
            process.destroyForcibly();
        }

        return null;
    }

    protected abstract void startDoc(OutputStream output, String jobName) throws IOException;

    protected void onPrintPagesDone() {
    }

    /**
     * Reads exactly one reply line and succeeds only if it starts with "OpenPrinter Done". Any
     * other first line counts as failure.
     */
    protected boolean openPrinter(OutputStream output, InputStream input) throws IOException {
        outputCommand(output, "OpenPrinter");
        String line = Util.readLineFromInputStream(input);
        return line.startsWith("OpenPrinter Done");
    }

    protected abstract void printPage(Logger logger, InputStream input, OutputStream output, double pageWidthInMM, double pageHeightInMM,
                                      FilePageJson page, PrintPage printPage, boolean firstPage, boolean lastPage) throws IOException;

    /**
     * Throws FileNotFoundException if the executable is missing. In debug, output is wrapped in a
     * TeeOutputStream that copies every command to print_commands.txt in DebugOutputDir, which
     * defaults to java.io.tmpdir. The wrap happens before any command is written, so the copy
     * includes DebugSleep, which is sent only when the configured value is above 0.
     */
    private PrintProcessInputAndOutput launchExternalPrintApplication() throws IOException {
        String exeFileName = Util.getExeFilePath("CloudPlatformPrint");
        if(!new File(exeFileName).exists()) {
            throw new FileNotFoundException("没有找到打印程序文件!");
        }

        ProcessBuilder pb = new ProcessBuilder(exeFileName);
        Process process = pb.start();

        InputStream input = process.getInputStream();
        OutputStream output = process.getOutputStream();

        InputStream errInput = process.getErrorStream();
        if(debug) {
            Properties printCfg = getPrintConfig();
            String dbgOutputDir = printCfg.getProperty("DebugOutputDir", System.getProperty("java.io.tmpdir"));

            output = new TeeOutputStream(output, new FileOutputStream(new File(dbgOutputDir, "print_commands.txt")));
            long dbgSleepTime = Long.parseLong(printCfg.getProperty("DebugSleep", "30000"));
            if(dbgSleepTime > 0) {
                outputCommand(output, "DebugSleep", dbgSleepTime);
            }
        }

        // stderr is copied to System.out on its own thread so it is drained while the task writes
        // commands and reads replies.
        new Thread(() -> {
            try {
                Util.copy(errInput, System.out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();

        return new PrintProcessInputAndOutput(process, input, output);
    }

    /**
     * Groups the process with its input and output. In debug, output is the tee-wrapped stream.
     */
    private static class PrintProcessInputAndOutput {
        private Process process;
        private InputStream input;
        private OutputStream output;

        PrintProcessInputAndOutput(Process process, InputStream input, OutputStream output) {
            this.process = process;
            this.input = input;
            this.output = output;
        }

        public Process getProcess() {
            return process;
        }

        public InputStream getInput() {
            return input;
        }

        public OutputStream getOutput() {
            return output;
        }
    }
}
