/*
 * Prints pages through a separate EagleRIP Java process, talking to it with text commands on its
 * stdin and reading replies from its stdout. call downloads every file's PDF first and then starts
 * the process. For each file it lays out the pages, sends one RIP request per page and blocks
 * until every page of that file has printed. A background reader thread parses the
 * "CloudPlatformPrint|" replies. Once all pages of the current file have a RIP job id, the reader
 * sends Print commands, and it removes each page from unPrintedPageSet as it finishes printing.
 * The two threads share pageRecordMap, unPrintedPageSet and errorMessage, and unPrintedPageSet is
 * the monitor for their wait/notifyAll handshake.
 */
package com.galvovex.cloudplatform.client.ui.common.print;

import com.galvovex.cloudplatform.client.common.control.CommonProgressDialog;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.pdf.DownloadPdfFileUtil;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PrintMode;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PrintPageController;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PrintSetting;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;
import com.sun.jna.platform.win32.Kernel32;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.layout.HBox;

public class EagleRIPPrintTask extends AbstractPrintTask {
    private InputStream input;
    private OutputStream output;
    /**
     * Keyed "fileProofRecordId_pageNo" and holds only the pages of the file being processed,
     * because call rebuilds it for each file. Insertion order follows the page list, so Print
     * commands go out in page order.
     */
    private final LinkedHashMap<String, PageRecord> pageRecordMap = new LinkedHashMap<>();
    /**
     * Holds the same keys as pageRecordMap, which match the print job id built in startPrint. It
     * is also the lock that call waits on and that the reader thread notifies on completion or
     * error.
     */
    private final Set<String> unPrintedPageSet = new HashSet<>();
    /**
     * Read once from the print config when the task is created. It turns on the JDWP and sleep
     * arguments of the child process and the debug mode of each info file.
     */
    private boolean debug = "true".equals(getPrintConfig().getProperty("Debug", "false"));
    private String templateName;
    /**
     * Written by the reader thread while it holds unPrintedPageSet's lock. Any non-null value
     * makes call's wait loop throw.
     */
    private String errorMessage;
    /**
     * Kept so that failed() can terminate the child process.
     */
    private Process eagleRIPProcess;

    public EagleRIPPrintTask(LinkedHashMap<FileProofRecordJson, List<FilePageJson>> filesAndPages, CommonProgressDialog printProgressDialog, ProofVersionJson proofVersion, PrintSetting printSetting) {
        // The page format comes from the template named by the setting's uid, which is also kept
        // as templateName.
        super(filesAndPages, printProgressDialog, proofVersion, printSetting, EagleRIPPrintUtil.getPageFormatOfTemplate(printSetting.getUid(), false));
        templateName = printSetting.getUid();
    }

    /**
     * Asks the running EagleRIP process to cancel over its stdin. If the process was never
     * launched, output is still null and nothing is sent. A write failure is only printed.
     */
    @Override
    protected void cancelled() {
        if(output != null) {
            try {
                outputCommand(output, "Cancel");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * After the base failure handling, destroys the child process so it does not keep running once
     * the task has failed.
     */
    @Override
    protected void failed() {
        super.failed();
        if(eagleRIPProcess != null) {
            eagleRIPProcess.destroy();
        }
    }

    @Override
    protected PrintMode getPrintMode() {
        return PrintMode.EAGLE_RIP;
    }

    /**
     * Runs EagleRIP's bundled java.exe on PrintStartUp from EagleRIPPrint.jar, with EagleRIP's
     * jre\bin as the working directory, then wires up the three streams. It must run before any
     * command is sent, because input and output stay null until then.
     */
    private void launchEagleRIPProcess() throws IOException {
        //SEM_NOGPFAULTERRORBOX
        Kernel32.INSTANCE.SetErrorMode(2);
        File eagleRIPJarFile = Util.getJarFile("EagleRIPPrint.jar");
        // A missing jar aborts with EagleRIPPrintException before any process is started.
        if(eagleRIPJarFile == null) {
            throw new EagleRIPPrintException("启动打印进程失败");
        }

        EagleRIPPrintUtil.fixSystemConfigFilePathValues();
        String eagleRIPInstallPath = EagleRIPPrintUtil.getEagleRIPInstallPath();

        List<String> command = new ArrayList<>();
        command.add(eagleRIPInstallPath + "\\jre\\bin\\java.exe");
        // In debug, the JDWP agent listens on socket port 5005 and, with suspend=n, does not wait
        // for a debugger before running.
        if (debug) {
            command.add("-Xdebug");
            command.add("-Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=5005");
        }
        command.add("-classpath");
        command.add(eagleRIPJarFile.getAbsolutePath());
        command.add("cn.com.founder.startUp.PrintStartUp");
        // These are program arguments placed after the main class. The sleep length comes from
        // DebugSleep, default 30000.
        if(debug) {
            command.add("DEBUG");
            command.add("-sleep");
            command.add(getPrintConfig().getProperty("DebugSleep", "30000"));
        }

        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(new File(eagleRIPInstallPath, "jre\\bin"));
        // stdout and stdin are pipes so the task can exchange messages with the process. stderr is
        // not redirected here and is drained separately below.
        pb.redirectOutput(ProcessBuilder.Redirect.PIPE);
        pb.redirectInput(ProcessBuilder.Redirect.PIPE);
        Process process = pb.start();
        eagleRIPProcess = process;

        InputStream errInput = process.getErrorStream();
        // Copying stderr on its own thread keeps the child from stalling if that pipe fills.
        new Thread(() -> {
            try {
                Util.copy(errInput, System.out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();

        input = process.getInputStream();
        output = process.getOutputStream();

        // The reader thread starts last, after input has been assigned, because it begins reading
        // at once.
        new Thread(this::processEagleRIPReturnMessages, "EagleRIP Print Message Process Thread").start();
    }

    /**
     * Runs until the read returns an empty string, an Exit or error message arrives, or an
     * IOException occurs. Messages are split on '|' into program name, type and then type-specific
     * fields. Every way out of the method leaves errorMessage non-null and calls notifyAll, so a
     * waiting call throws instead of waiting on.
     */
    private void processEagleRIPReturnMessages() {
        try {
            String line;
            while(!"".equals(line = Util.readLineFromInputStream(input))) {
                // Lines without the protocol prefix are just logged.
                if(!line.startsWith("CloudPlatformPrint|")) {
                    Util.getLogger("EagleRIP print").info(line);
                    continue; //Ignore log message
                }

                // Example: "CloudPlatformPrint|PageRIPFinished|42|7|3" sets ripJobId 42 on the
                // record keyed "7_3".
                StringTokenizer st = new StringTokenizer(line, "|");
                st.nextToken(); //Ignore program name
                String type = st.nextToken();

                // Exit ends the loop; the waiter is then told that the process has stopped.
                if (type.equals("Exit")) {
                    break;
                }

                if(type.equals("Error")) {
                    String errorType = st.nextToken();
                    Util.getLogger("EagleRIP print").warning("EagleRIP 打印进程错误, errorType=" + errorType);

                    // errorMessage is set under the same lock call holds while it checks the
                    // value. The return ends this thread, so no later messages are read.
                    synchronized (unPrintedPageSet) {
                        errorMessage = getErrorMessage(errorType);
                        unPrintedPageSet.notifyAll();
                        return;
                    }
                }
                else if (type.equals("PageRIPFinished")) {
                    long ripJobId = Long.parseLong(st.nextToken());
                    int fileProofRecordId = Integer.parseInt(st.nextToken());
                    int pageNo = Integer.parseInt(st.nextToken());

                    String key = fileProofRecordId + "_" + pageNo;
                    // The reported page must belong to the file currently held in pageRecordMap
                    // for this lookup to find a record.
                    PageRecord pageRecord = pageRecordMap.get(key);
                    pageRecord.setRipJobId(ripJobId);

                    updatePrintProgress("已处理页面: ", fileProofRecordId, pageNo);

                    //检查页面是否已经处理完成，如果已经处理完成则启动打印
                    Collection<PageRecord> pageRecords = pageRecordMap.values();
                    // Printing starts only when every page of the current file has a positive
                    // ripJobId. The records are then sent together in map order.
                    if (pageRecords.stream().allMatch(r -> r.getRipJobId() > 0)) {
                        for(PageRecord record : pageRecords) {
                            // An IOException from startPrint reaches the catch below and is
                            // recorded as a print failure.
                            startPrint(record);
                        }
                    }
                }
                else if (type.equals("PagePrintFinished")) {
                    // The job id has the form "fileProofRecordId_pageNo" as built in startPrint.
                    // Any nonzero result code fails the whole print.
                    String printJobId = st.nextToken();
                    int printResult = Integer.parseInt(st.nextToken());
                    if(printResult != 0) {
                        Util.getLogger("EagleRIP print").warning("EagleRIP 打印处理错误, resultCode=" + printResult);
                        synchronized (unPrintedPageSet) {
                            errorMessage = "打印失败!";
                            unPrintedPageSet.notifyAll();
                            return;
                        }
                    }

                    // Splits at the first underscore, so "7_3" gives record 7 and page 3.
                    int underscoreIndex = printJobId.indexOf("_");
                    int fileProofRecord = Integer.parseInt(printJobId.substring(0, underscoreIndex));
                    int pageNo = Integer.parseInt(printJobId.substring(underscoreIndex + 1));

                    updatePrintProgress("已打印页面: ", fileProofRecord, pageNo);
                    synchronized (unPrintedPageSet) {
                        unPrintedPageSet.remove(printJobId);
                        // The 2-second sleep happens while this thread holds the lock, so call
                        // cannot return from wait until after the pause.
                        if(unPrintedPageSet.isEmpty()) {
                            //打印已全部完成
                            updateProgress(1, 1);
                            Util.sleep(2, TimeUnit.SECONDS);

                            unPrintedPageSet.notifyAll();
                        }
                    }
                }

                // Protocol messages other than Exit and errors are echoed to stdout after they are
                // handled.
                System.out.println(line);
            }
            // Reached on Exit or end of stream. errorMessage gets the default only if nothing set
            // it earlier, and it matters only if call is still waiting.
            synchronized (unPrintedPageSet) {
                if(errorMessage == null) {
                    errorMessage = "打印失败";
                }
                unPrintedPageSet.notifyAll();
            }
        } catch (IOException e) {
            e.printStackTrace();
            synchronized (unPrintedPageSet) {
                errorMessage = "打印失败";
                unPrintedPageSet.notifyAll();
            }
        }
    }

    /**
     * Looks up the file by id and the page by number in filesAndPages. Progress is the page's
     * 1-based position among that file's pages, so the third of 5 pages gives 3/5. With no match,
     * the message and progress stay unchanged.
     */
    private void updatePrintProgress(String messagePrefix, int fileProofRecordId, int pageNo) {
        for(Map.Entry<FileProofRecordJson, List<FilePageJson>> entry : filesAndPages.entrySet()) {
            FileProofRecordJson fileProofRecord = entry.getKey();
            if(fileProofRecord.getId() == fileProofRecordId) {
                int index = 0;
                List<FilePageJson> pages = entry.getValue();
                for(FilePageJson page : pages) {
                    if (page.getPageNo() == pageNo) {
                        updateMessage(messagePrefix + fileProofRecord.getBookfsName() + "  第" + pageNo + "页");
                        updateProgress(index + 1, pages.size());
                        return;
                    }
                    index++;
                }
            }
        }
    }

    /**
     * Maps the error codes the process can report to user messages. Any other code gets the
     * generic failure text.
     */
    private String getErrorMessage(String errorType) {
        switch (errorType) {
            case "RIPDllInitFail":
                return "EagleRIP dll 初始化失败";
            case "RIPDllLoadFail":
                return "EagleRIP dll 加载失败";
            case "CreateRIPDllInstanceFail":
                return "创建 EagleRIP dll 实例失败";
            case  "HaspError":
                return "EagleRIP 加密狗错误";
        }

        return "打印失败";
    }

    /**
     * Saves a single-page PrintProcessInfo to a temp file and sends its path with a Print command.
     * The page is placed using the RIP job id and the X/Y offset stored by layout. The job id
     * built here is what PagePrintFinished returns and what unPrintedPageSet holds.
     */
    private void startPrint(PageRecord pageRecord) throws IOException {
        Util.getLogger("EagleRIP print").info("Start Print: " + pageRecord.getFileProofRecordId() + ":" + pageRecord.getPageNo());
        PrintProcessInfo printProcessInfo = new PrintProcessInfo();
        printProcessInfo.setDebugMode(debug);

        printProcessInfo.setPrintJobName(pageRecord.getFileName() + "_第" + pageRecord.getPageNo() + "页");
        printProcessInfo.setPrintJobId(pageRecord.getFileProofRecordId() + "_" + pageRecord.getPageNo());
        PrintProcessItem pageContentItem = new PrintProcessItem(pageRecord.getRipJobId(), pageRecord.getPageNo());
        pageContentItem.setX(pageRecord.getX());
        pageContentItem.setY(pageRecord.getY());
        printProcessInfo.addItem(pageContentItem);

        outputCommand(output, "Print", printProcessInfo.saveToTempFile());
    }

    /**
     * Runs on the task thread. Downloads finish before the process is launched, and files are
     * processed strictly one after another. Any exception thrown here fails the task, and failed()
     * then destroys the process.
     */
    @Override
    protected Void call() throws Exception {
        //支持不同文件使用不同的pdf files，为不同的fileProofRecord下载pdf file，保存fileProofRecord和pdf File的对应关系
        Map<FileProofRecordJson, File> proofRecordFileMap = new HashMap<>();

        //1.自动下载所有打印用PDF文件
        for(FileProofRecordJson fileProofRecord : filesAndPages.keySet()) {
            int bookFsId = fileProofRecord.getBookfsId();
            // The file id comes from the first page of the record's own page list, not from
            // filesAndPages. The PDF path is resolved whether or not it has been downloaded, so a
            // file already on disk is reused.
            int fileId = fileProofRecord.getPages().get(0).getFileId();

            File pdfFile = DownloadPdfFileUtil.getPdfFile(bookFsId, fileId, false);
            proofRecordFileMap.put(fileProofRecord, pdfFile);

            updateMessage("正在下载文件: " + fileProofRecord.getBookfsName());
            if(!pdfFile.exists()) {
                updateProgress(0, 1);
                Task<?> downloadTask = DownloadPdfFileUtil.createDownloadPdfFileTask(pdfFile, bookFsId, fileId, false);

                downloadTask.progressProperty().addListener((observable, oldValue, newValue) -> {
                    updateProgress(newValue.doubleValue(), 1);
                });

                // run performs the download on this thread, and get rethrows any failure from it.
                downloadTask.run();
                downloadTask.get();
            }
        }

        //下载完成
        updateProgress(1, 1);
        // Keeps the full bar visible for 2 seconds before resetting it for the RIP phase.
        Util.sleep(2, TimeUnit.SECONDS);
        updateProgress(0, 1);

        //2.启动EagleRIP执行文件RIP和Print
        launchEagleRIPProcess();

        //3.为每个文件发送RIP请求给EagleRIP
        for(Map.Entry<FileProofRecordJson, List<FilePageJson>> entry : filesAndPages.entrySet()) {
            FileProofRecordJson fileProofRecord = entry.getKey();
            List<FilePageJson> pages = entry.getValue();

            updateProgress(0, 1);
            // Clearing per file limits tracking to the current file. The records must exist before
            // startRIPPdfFile, whose layout step looks them up by key.
            pageRecordMap.clear();
            unPrintedPageSet.clear();

            for(FilePageJson page : pages) {
                String key = fileProofRecord.getId() + "_" + page.getPageNo();
                pageRecordMap.put(key, new PageRecord(fileProofRecord.getBookfsName(), fileProofRecord.getId(), page.getPageNo()));
                unPrintedPageSet.add(key);
            }

            File pdfFile = proofRecordFileMap.get(fileProofRecord);
            startRIPPdfFile(fileProofRecord, pdfFile);
            synchronized (unPrintedPageSet) {
                while(!unPrintedPageSet.isEmpty()) {
                    // A timed wait with an errorMessage check on each round. The reader thread
                    // wakes it on completion or failure, and the timeout bounds the gap between
                    // checks.
                    unPrintedPageSet.wait(2000);
                    //查看是否发生错误
                    if(errorMessage != null) {
                        throw new EagleRIPPrintException(errorMessage);
                    }
                }
            }
        }

        //4.通知EagleRIP程序退出
        outputCommand(output, "Exit");
        return null;
    }

    /**
     * Lays out every page first, which fills the rotation and mark maps and each PageRecord's
     * offset, then sends one RIP command per page. The unboxing of the rotation relies on layout
     * having added an entry for each page in the list.
     */
    private void startRIPPdfFile(FileProofRecordJson fileProofRecord, File pdfFile) throws IOException {
        Map<Integer, List<String>> pageNoMarkListMap = new HashMap<>();
        Map<Integer, Integer> pageNoContentRotationMap = new HashMap<>();
        layoutAndGenerateUserMarks(fileProofRecord, pageNoMarkListMap, pageNoContentRotationMap);

        List<FilePageJson> pageList = filesAndPages.get(fileProofRecord);

        for(FilePageJson page : pageList) {
            int pageContentRotation = pageNoContentRotationMap.get(page.getPageNo());

            //为每一个页面发送一个单独的RIP请求
            RIPProcessInfo ripProcessInfoOfOnePage = createRIPProcessInfo(fileProofRecord, pdfFile, pageContentRotation, new int[]{page.getPageNo()});
            List<String> userMarkList = pageNoMarkListMap.get(page.getPageNo());
            // Marks are attached only when layout produced at least one for the page.
            if (userMarkList != null && !userMarkList.isEmpty()) {
                ripProcessInfoOfOnePage.addUserMark(userMarkList);
            }

            outputCommand(output, "RIP", ripProcessInfoOfOnePage.saveToTempFile());
        }
    }

    /**
     * The file proof record id is passed as user data. The scale is the setting's percentage only
     * when auto-scale is on, otherwise 100. The anti-dot-gain curve file is created, if needed,
     * before each request is built.
     */
    private RIPProcessInfo createRIPProcessInfo(FileProofRecordJson fileProofRecord, File pdfFile, int pageContentRotation, int[] pageNumbers) {
        EagleRIPPrintUtil.createAntiDotGainCurveFileIfNecessary(templateName, debug);

        RIPProcessInfo ripProcessInfo = new RIPProcessInfo();
        ripProcessInfo.setUserData(String.valueOf(fileProofRecord.getId()));
        ripProcessInfo.setInputFilePath(pdfFile.getAbsolutePath());
        ripProcessInfo.setTemplateFilePath(EagleRIPPrintUtil.getTemplateFile(templateName).getAbsolutePath());
        ripProcessInfo.setScalePercentage(printSetting.isAutoScalePageContent() ? printSetting.getScalePercentage() : 100);
        ripProcessInfo.setRotation(pageContentRotation);
        ripProcessInfo.setPageNumbers(pageNumbers);
        ripProcessInfo.setDebugMode(debug);
        return ripProcessInfo;
    }

    /*
     *
     * 布局PrintTicket并生成相应的User Mark文件
     * */
    private void layoutAndGenerateUserMarks(FileProofRecordJson fileProofRecord, Map<Integer, List<String>> pageNoMarkListMap, Map<Integer, Integer> pageNoContentRotationMap) {
        List<FilePageJson> pageList = filesAndPages.get(fileProofRecord);

        HBox pageLayoutBox = printProgressDialog.getLayoutBox();
        // The padding equals the page's non-imageable margins. For example, width 595 with
        // imageableX 36 and imageableWidth 523 gives a right inset of 595 - 36 - 523 = 36.
        pageLayoutBox.setPadding(new Insets(pageFormat.getImageableY(), pageFormat.getWidth() - pageFormat.getImageableX() - pageFormat.getImageableWidth(), pageFormat.getHeight() - pageFormat.getImageableY() - pageFormat.getImageableHeight(), pageFormat.getImageableX()));
        PrintPageController printPageController = loadPrintPage(false);

        for(FilePageJson page : pageList) {
            List<String> pageMarkList = new ArrayList<>();
            updatePrintPage(printPageController, fileProofRecord, page);

            PrintPage printPage = new PrintPage(page, printPageController, pageLayoutBox, printSetting.isPrintInGrayscale());
            // Fills pageMarkList and returns the offset that is stored below as the page's print X
            // and Y.
            double[] offset = printPage.createQrCodeAndPageInfoLabelEpsFiles(printSetting, pageMarkList);

            // Read after updatePrintPage has applied this page to the controller, and truncated to
            // an int.
            int contentRotate = (int) printPageController.pageContentImageView.getRotate();

            pageNoContentRotationMap.put(page.getPageNo(), contentRotate);

            // Relies on call having created the record for this page before layout runs.
            PageRecord pageRecord = pageRecordMap.get(fileProofRecord.getId() + "_" + page.getPageNo());
            pageRecord.setX(offset[0]);
            pageRecord.setY(offset[1]);

            pageNoMarkListMap.put(page.getPageNo(), pageMarkList);

            updatePrintProgress("已完成页面布局: ", fileProofRecord.getId(), page.getPageNo());
        }
    }
}
