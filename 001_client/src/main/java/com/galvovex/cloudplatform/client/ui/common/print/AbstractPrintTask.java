/*
 * Base JavaFX Task for printing proof pages; it holds the file-to-pages map, the print setting,
 * the page format and the progress dialog. Subclasses supply the print mode. The shared helpers
 * check on the server that each page's print image exists. When some are missing, they ask the
 * user on the JavaFX thread whether to go on while the task thread waits. They also pre-download
 * the images and lay out each print page with its annotation text and a page code, which joins the
 * page number and proof record id with a Luhn check digit. Static helpers create and read a local
 * PrintConfig.properties file and write '|'-separated command lines to a stream.
 */
package com.galvovex.cloudplatform.client.ui.common.print;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.control.CommonProgressDialog;
import com.galvovex.cloudplatform.client.common.print.Luhn;
import com.galvovex.cloudplatform.client.common.print.PreviewImageService;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.PicUrlUtil;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PrintMode;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PrintPageController;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PrintSetting;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.awt.print.PageFormat;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.stage.Window;
import javafx.util.Pair;

import org.apache.http.client.HttpResponseException;

public abstract class AbstractPrintTask extends Task<Void> {
    /**
     * The insertion order of files, and of the pages within each list, sets the order of the
     * flattened pages list and of the missing-page report.
     */
    protected LinkedHashMap<FileProofRecordJson, List<FilePageJson>> filesAndPages;
    /**
     * Supplies the owner window for the missing-page dialogs and is hidden when the user declines
     * or no page can print.
     */
    protected CommonProgressDialog printProgressDialog;
    /**
     * May be null; the page annotations then leave out book, company and version.
     */
    protected ProofVersionJson proofVersion;
    protected PrintSetting printSetting;
    protected PageFormat pageFormat;
    // 保存待打印页面
    protected List<FilePageJson> pages;

    public AbstractPrintTask(LinkedHashMap<FileProofRecordJson, List<FilePageJson>> filesAndPages,
                             CommonProgressDialog printProgressDialog, ProofVersionJson proofVersion,
                             PrintSetting printSetting, PageFormat pageFormat) {
        this.filesAndPages = filesAndPages;
        this.proofVersion = proofVersion;
        this.printProgressDialog = printProgressDialog;
        this.printSetting = printSetting;
        this.pageFormat = pageFormat;
        // Flattened once into a new list. Example: file A with pages 1 and 2 and file B with page
        // 5 give [A1, A2, B5].
        pages = filesAndPages.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
    }

    public static List<String> getPageInfoStringList(ProofVersionJson proofVersion,
                                                     FileProofRecordJson proofFile, FilePageJson page) {
        String fileProofRecordIdStr = String.valueOf(page.getFileProofRecordId());
        String pageNumberStr = String.valueOf(page.getPageNo());
        String qrCode = encodePageId(pageNumberStr, fileProofRecordIdStr);
        List<String> pageInfoStrList = new ArrayList<>();
        // Annotation lines come in this order: the three version lines when a version is given,
        // then file name, page label, file id, page code, printer user and print time, so the list
        // has 9 or 6 entries.
        if (proofVersion != null) {
            pageInfoStrList.add(proofVersion.getBookName());
            pageInfoStrList.add(proofVersion.getCompName());
            pageInfoStrList.add(proofVersion.getVersionNo());
        }
        pageInfoStrList.add(proofFile.getBookfsName());
        pageInfoStrList.add("第" + page.getPageNo() + "页");
        pageInfoStrList.add("文件编号: " + proofFile.getFileId());
        pageInfoStrList.add("页面编号: " + qrCode);
        pageInfoStrList.add("打印人: " + GlobalVars.USER_NAME_PROPERTY.get());
        // 打印时间
        pageInfoStrList.add(Util.DEFAULT_DATE_TIME_FORMAT.get().format(new Date()));
        return pageInfoStrList;
    }

    public static Map<FilePageJson, List<String>> getPrintPageAnnotations(ProofVersionJson proofVersion,
                                                                          FileProofRecordJson proofFile, List<FilePageJson> pages) {
        // Keyed by page in a HashMap, so pages that compare equal share one entry and iteration
        // order does not follow the list.
        Map<FilePageJson, List<String>> pageAnnoMap = new HashMap<>();
        for (FilePageJson page : pages) {
            pageAnnoMap.put(page, getPageInfoStringList(proofVersion, proofFile, page));
        }
        return pageAnnoMap;
    }

    /**
     * 检查待打印文件的所有页面图片生成情况, 需要排除不能打印的页面.
     *
     * @return 打印图缺失的页面
     */
    protected List<Pair<FileProofRecordJson, FilePageJson>> checkFiles(PrintMode printMode) {
        List<Pair<FileProofRecordJson, FilePageJson>> missingPages = new ArrayList<>();

        for (Map.Entry<FileProofRecordJson, List<FilePageJson>> entry : filesAndPages.entrySet()) {
            FileProofRecordJson file = entry.getKey();
            List<FilePageJson> pages = entry.getValue();
            for (FilePageJson page : pages) {
                // A cancelled task returns an empty list, which looks the same as "nothing
                // missing" unless the caller also checks isCancelled.
                if (isCancelled()) {
                    return Collections.emptyList();
                }

                String imageUrl;
                // The one-bit TIFF is checked only for grayscale printing in either PostScript
                // mode; every other case checks the JPG, the same choice preDownloadPageImageFiles
                // makes.
                if (printMode != PrintMode.WINDOWS_POSTSCRIPT && printMode != PrintMode.OSX_POSTSCRIPT
                        || !printSetting.isPrintInGrayscale()) {
                    imageUrl = PicUrlUtil.getPicRelativeUrl(page.getFileId(), page.getPageNo(), page.getPageUUID(),
                            PicUrlUtil.DirType.ORIGINAL, PicUrlUtil.FileType.JPG);
                } else {
                    imageUrl = PicUrlUtil.getPicRelativeUrl(page.getFileId(), page.getPageNo(), page.getPageUUID(),
                            PicUrlUtil.DirType.ORIGINAL, PicUrlUtil.FileType.ONE_BIT_TIFF);
                }
                try {
                    // Each page is checked through a service obtained for the root URL of its own
                    // book and file.
                    String fileRootUrl = PicUrlUtil.getPicRootUrl(file.getBookfsId(), page.getFileId());
                    PreviewImageService previewImageSrv =
                            ServiceFactory.getServiceFactory(fileRootUrl).getServiceImpl(PreviewImageService.class);
                    long s = System.currentTimeMillis();
                    previewImageSrv.checkFile(imageUrl);
                    long e = System.currentTimeMillis();
                    Util.getLogger("PrintTask").info(
                            "Check page origin image file, bookFsId: " + page.getBookFsId() + ", pageNo: " +
                                    page.getPageNo() + ", use time: " + (e - s) + "ms");
                } catch (HttpResponseException e) {
                    Util.getLogger("PrintTask").info(
                            "Check page origin image file, bookFsId: " + page.getBookFsId() + ", pageNo: " +
                                    page.getPageNo() + ". image file not found.");
                    missingPages.add(new Pair<>(file, page));
                }
            }
        }

        return missingPages;
    }

    /**
     * 显示有问题的页面, 询问用户是否继续打印其他没问题的页面
     *
     * @param missingPages 打印任务中有问题的页面
     */
    protected void showMissingPagesMessage(List<Pair<FileProofRecordJson, FilePageJson>> missingPages) {
        // Must run off the JavaFX thread: the caller blocks in await until the runLater block
        // signals, and on the JavaFX thread that block would never get to run.
        if (!missingPages.isEmpty()) {
            Lock lock = new ReentrantLock();
            // The lock is held before the dialog is queued, so the JavaFX block cannot reach
            // signalAll until await has released the lock, and the signal cannot be lost.
            lock.lock();
            Condition condition = lock.newCondition();
            try {
                showConfirmDialog(missingPages, lock, condition);
                // 必须等待RUN LATER执行完
                condition.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }
    }

    private void showConfirmDialog(List<Pair<FileProofRecordJson, FilePageJson>> missingPages,
                                   Lock lock, Condition condition) {
        Platform.runLater(() -> {
            StringBuilder msg = new StringBuilder();
            // A cancelled task still falls through to signalAll, so the waiting task thread is
            // released in every case.
            if (!isCancelled() && !missingPages.isEmpty()) {
                int n = 0;
                for (Pair<FileProofRecordJson, FilePageJson> pair : missingPages) {
                    msg.append(pair.getKey().getBookfsName()).append(" / 第")
                            .append(pair.getValue().getPageNo()).append("页\n");
                    // At most five missing pages are listed, followed by an ellipsis line.
                    if (++n == 5) {
                        msg.append("......\n");
                        break;
                    }
                }
                msg.append("\n");
                // Example: with 10 pages and 3 missing, the user is asked whether to print the
                // other 7; with all 10 missing the count is 0 and printing is cancelled with an
                // error.
                int normalPageCount = pages.size() - missingPages.size();
                Window window = printProgressDialog.getDialogPane().getScene().getWindow();
                if (normalPageCount <= 0) {
                    FXUtil.showAlert(Alert.AlertType.ERROR, window,
                            "以下" + missingPages.size() + "个页面的打印图还没有生成, 无法继续打印!\n" + msg.toString());
                    // cancel(false) marks the task cancelled without interrupting the waiting
                    // thread, which resumes after the signal.
                    cancel(false);
                    printProgressDialog.hide();
                } else {
                    boolean result = FXUtil.showConfirm(window,
                            "以下" + missingPages.size() + "个页面的打印图还没有生成, 无法打印。" +
                                    " 要继续打印其余的" + normalPageCount + "个页面吗?\n" + msg.toString());
                    if (!result) {
                        cancel(false);
                        printProgressDialog.hide();
                    }
                }
            }
            lock.lock();
            try {
                condition.signalAll();
            } finally {
                lock.unlock();
            }
        });
    }

    protected PrintPageController loadPrintPage(boolean convertTextToImage) {
        try {
            FXMLLoader loader = new FXMLLoader(PrintPageController.class.getResource(
                    "/fxml/print/PrintPage.fxml"));
            // Returns null when the FXML cannot be loaded, so callers must handle a missing
            // controller.
            loader.load();
            PrintPageController controller = loader.getController();
            controller.setConvertTextToImage(convertTextToImage);
            return controller;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void updatePrintPage(PrintPageController controller, FileProofRecordJson proofFile, FilePageJson page) {
        String fileProofRecordIdStr = String.valueOf(page.getFileProofRecordId());
        String pageNumberStr = String.valueOf(page.getPageNo());
        String qrCode = encodePageId(pageNumberStr, fileProofRecordIdStr);
        List<String> pageInfoList = getPageInfoStringList(proofVersion, proofFile, page);

        // Layout changes JavaFX nodes, so it runs directly on the JavaFX thread and is otherwise
        // queued with runLater; in the queued case this method returns before layout is done.
        if (Platform.isFxApplicationThread()) {
            controller.layout(printSetting, pageFormat, page.getPageWidthInPt(),
                    page.getPageHeightInPt(), null, qrCode, pageInfoList);
        } else {
            Platform.runLater(() -> controller.layout(printSetting, pageFormat, page.getPageWidthInPt(),
                    page.getPageHeightInPt(), null, qrCode, pageInfoList));
        }
    }

    /**
     * 将页码和文件卷内流水号合成番号
     *
     * @param pageNumberStr         页码
     * @param fileProofRecordIdStr  文件卷内流水号
     * @return                      番号+检验码
     */
    public static String encodePageId(String pageNumberStr, String fileProofRecordIdStr) {
        // The length of the page number is put first so the parts can be split again: page 12 and
        // record 345 give "212345", to which the check digit from Luhn.generate is appended.
        String pId = pageNumberStr.length() + pageNumberStr + fileProofRecordIdStr;
        return pId + Luhn.generate(pId);
    }

    /**
     * 查找页面所属的文件
     *
     * @param page 页面信息
     * @return 页面所属的文件
     */
    protected FileProofRecordJson findFileOfPage(FilePageJson page) {
        // A linear scan for the first file whose list contains the page; a page that is in no list
        // makes Optional.get throw NoSuchElementException.
        return filesAndPages.entrySet().stream().filter(
                entry -> entry.getValue().contains(page)).findFirst().get().getKey();
    }

    protected void outputCommand(OutputStream output, Object... commands) throws IOException {
        // Example: the commands "A" and 3 are written as the UTF-8 line A|3 plus a newline, then
        // flushed so the reader gets each line at once.
        for (int i = 0; i < commands.length; i++) {
            // 命令间的分隔符
            if (i > 0) {
                output.write('|');
            }
            output.write(commands[i].toString().getBytes(StandardCharsets.UTF_8));
        }
        output.write('\n');
        output.flush();
    }

    /**
     * 创建打印配置文件(不存在时写入默认配置)。
     */
    public static synchronized void createPrintConfigFileIfNotExist() {
        // The file lives in the local app data directory and is shared with getPrintConfig; both
        // are synchronized on the class, so they do not interleave within this process.
        File printConfigFile = new File(GlobalVars.getLocalAppDataDir(), "PrintConfig.properties");
        // An existing file is never overwritten, so its edits survive; only a missing file gets
        // these defaults.
        if (!printConfigFile.exists()) {
            Properties printCfg = new Properties();
            printCfg.setProperty("Debug", "false");
            printCfg.setProperty("DebugSleep", "30000");

            printCfg.setProperty("OutputPsHeaderInEveryPage", "true");

            printCfg.setProperty("OutputPageSizeCommand", "false");

            printCfg.setProperty("RIPColorMode", "CMYK");

            printCfg.setProperty("PostscriptLevel", "2");

            try (FileOutputStream fos = new FileOutputStream(printConfigFile)) {
                printCfg.store(fos, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 读取打印配置文件, 文件不存在时返回空配置
     */
    public static synchronized Properties getPrintConfig() {
        Properties printCfg = new Properties();
        File printConfigFile = new File(GlobalVars.getLocalAppDataDir(), "PrintConfig.properties");
        // A missing or unreadable file gives an empty Properties, so callers need their own
        // defaults.
        if (printConfigFile.exists()) {
            try (Reader reader = Files.newBufferedReader(
                    printConfigFile.toPath(), StandardCharsets.UTF_8)) {
                printCfg.load(reader);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return printCfg;
    }

    /**
     * Selects the image format in preDownloadPageImageFiles: PostScript modes with grayscale use
     * one-bit TIFF, all others JPG.
     */
    protected abstract PrintMode getPrintMode();

    void preDownloadPageImageFiles(List<FilePageJson> pages) {
        int pageIndex = 0;
        for (FilePageJson page : pages) {
            // Cancellation is checked before each page, so the page already being loaded finishes
            // first.
            if (isCancelled()) {
                break;
            }
            // The owning file is found by a linear search and is used only for the status message
            // text.
            FileProofRecordJson proofFile = findFileOfPage(page);
            updateMessage("正在下载页面打印图, " + proofFile.getBookfsName() +
                    " 第" + page.getPageNo() + "页");
            if ((getPrintMode() == PrintMode.WINDOWS_POSTSCRIPT || getPrintMode() == PrintMode.OSX_POSTSCRIPT)
                    && printSetting.isPrintInGrayscale()) {
                // 灰度打印
                PicUrlUtil.loadPageImageFile(page, PicUrlUtil.DirType.ORIGINAL, PicUrlUtil.FileType.ONE_BIT_TIFF);
            } else {
                PicUrlUtil.loadPageImageFile(page, PicUrlUtil.DirType.ORIGINAL, PicUrlUtil.FileType.JPG);
            }
            // Progress counts loaded pages against the list size: with 4 pages it steps from 1/4
            // to 4/4.
            updateProgress(pageIndex + 1, pages.size());
            ++pageIndex;
        }
    }

}
