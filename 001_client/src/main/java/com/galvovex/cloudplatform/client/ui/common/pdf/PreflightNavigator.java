/*
 * Opens preflight-report PDFs in Acrobat, either from a small Swing test window or from the JavaFX
 * client. showPreflightReport opens the report dialog only when the user has the preflight
 * permission for the given UI mode. downloadAndOpen gets the local PDF file through
 * DownloadPdfFileUtil. When that file is absent, it downloads it on a background thread behind a
 * progress dialog. Both paths end in process, which opens the file at the requested page or shows
 * an error alert.
 */
package com.galvovex.cloudplatform.client.ui.common.pdf;

import com.galvovex.cloudplatform.client.common.PermissionCheckTool;
import com.galvovex.cloudplatform.client.common.control.CommonProgressDialog;
import com.galvovex.cloudplatform.client.common.util.AcrobatUtil;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.stage.Window;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PreflightNavigator {

    /**
     * Standalone harness: a window with a path field, a page-number field and an Open button,
     * exiting the JVM when closed.
     */
    public static void main(String[] args) {
        final JFrame f = new JFrame();
        JPanel p = new JPanel();

        final JTextField filePathField = new JTextField(20);
        final JTextField pageNumField = new JTextField(5);

        JButton openButton = new JButton("Open");
        openButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (AcrobatUtil.isAcrobatInstalled()) {
                    // The page-number field must hold a decimal integer, since it is parsed before
                    // Acrobat is called.
                    int pageNum = Integer.parseInt(pageNumField.getText());
                    try {
                        // Opens the typed path in Acrobat with the fixed title "Test"; an
                        // IOException is shown in a message dialog over the frame.
                        AcrobatUtil.openPDFFile(filePathField.getText(), "Test", pageNum);
                    } catch (IOException e1) {
                        JOptionPane.showMessageDialog(f, e1.getMessage());
                        e1.printStackTrace();
                    }
                } else {
                    JOptionPane.showMessageDialog(f, "Acrobat not installed!");
                }
            }
        });

        p.add(filePathField);
        p.add(pageNumField);
        p.add(openButton);
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.getContentPane().add(p, BorderLayout.CENTER);
        f.pack();
        f.setLocationRelativeTo(null);
        f.setVisible(true);
    }


    /**
     * 打开预飞报告对话框
     *
     * @param ownerWindow 父窗口
     * @param bookName    书名
     * @param bookFsId    书id
     * @param pageNo      打开对话框后要显示的页号
     * @param fileId      文件id
     */
    public static void showPreflightReport(Window ownerWindow, String bookName, long bookFsId,
                                           int pageNo, int fileId, UIMode uiMode) {
        // Without preflight permission for this UI mode the dialog is not opened; an error alert
        // is shown over the owner window instead.
        if (PermissionCheckTool.hasPreflightPermission(uiMode)) {
            PreflightController.showPreflightDialog(ownerWindow, bookFsId, fileId, bookName, pageNo, uiMode);
        } else {
            FXUtil.showAlert(Alert.AlertType.ERROR, ownerWindow, "您没有查看预飞报告的权限！");
        }
    }

    public static void downloadAndOpen(Window owner, int bookFsId, int fileId, String title, int pageNum) {
        // The same third argument, true, is passed to the download task below, so the existence
        // check and the download use the same file.
        File pdfFile = DownloadPdfFileUtil.getPdfFile(bookFsId, fileId, true);

        if (pdfFile.exists()) {
            // The file is already on disk, so it is opened at once with no download or progress
            // dialog.
            process(owner, title, pageNum, pdfFile);
        } else {
            Task<Void> task = DownloadPdfFileUtil.createDownloadPdfFileTask(
                    pdfFile, bookFsId, fileId, true);
            CommonProgressDialog progressDialog = new CommonProgressDialog(owner, "加载进度", task);
            // Only successful completion opens the file; Task runs this handler on the JavaFX
            // thread, where process may show alerts.
            task.setOnSucceeded(e -> process(owner, title, pageNum, pdfFile));
            // The dialog is bound to the task and shown through delayedShow(300), so a fast
            // download may finish before it appears.
            progressDialog.delayedShow(300);
            // The download runs on its own named thread, so the JavaFX thread stays free.
            new Thread(task, "DownloadPreflightReport Thread").start();
        }
    }

    private static void process(Window owner, String title, int pageNum, File pdfFile) {
        try {
            // Existence is checked again so that a missing file is reported as a download failure
            // instead of being passed to Acrobat, whichever path led here.
            if (pdfFile != null && pdfFile.exists()) {
                AcrobatUtil.openPDFFile(pdfFile.getAbsolutePath(), title, pageNum);
            } else {
                FXUtil.showAlert(Alert.AlertType.ERROR, owner, "下载预飞报告文件失败！");
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            FXUtil.showAlert(Alert.AlertType.ERROR, owner, "打开预飞报告文件失败！");
        }
    }

}
