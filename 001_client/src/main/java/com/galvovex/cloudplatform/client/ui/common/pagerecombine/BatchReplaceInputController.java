/*
 * Two modal page-range dialogs for page recombination. The batch-replace dialog loads its form
 * from FXML and embeds a source-file selector's UI node, so the user picks the replacement file
 * and both page ranges in one window. The batch-delete dialog builds its form in code. Both attach
 * a filter to the OK button that validates the typed page numbers, and consume the event to keep
 * the dialog open while the input is invalid. Once OK gets through, they parse the fields again
 * and return the result. Page numbers are 1-based and handled as TreeSets, so they are sorted and
 * free of duplicates.
 */
package com.galvovex.cloudplatform.client.ui.common.pagerecombine;

import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.mrp.web.jsonEntity.pageRecombine.PageRecombineTempFile;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

import java.util.List;
import java.util.Optional;
import java.util.TreeSet;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class BatchReplaceInputController {

    @FXML TextField originFilePageNoTextField;

    @FXML HBox srcFileBox;

    @FXML TextField srcFilePageNoTextField;

    /**
     * Returns true only when the user confirms valid input. It then appends the original-file page
     * numbers to originFilePageNoList and the replacement page numbers to replaceFilePageNoList.
     * Both lists are supplied by the caller and are appended to, not cleared. On cancel, on close,
     * or on any exception, it returns false and leaves the lists untouched.
     */
    public static boolean showBatchReplaceInputDialog(Window owner, PageRecombineSrcFileSelector srcFileSelector,
                                               int originFilePageCount,
                                               List<Integer> originFilePageNoList, List<Integer> replaceFilePageNoList) {
        try {
            //加载FXML文件
            FXMLHelper.LoadResult result = FXMLHelper.loadFXML(PageRecombineController.class, "/fxml/pagerecombine/BatchReplaceInput.fxml");
            BatchReplaceInputController controller = (BatchReplaceInputController) result.getController();
            // The selector's node goes inside the dialog, so the file chosen there is the one
            // whose page count the OK filter checks the replacement range against.
            controller.srcFileBox.getChildren().setAll(srcFileSelector.getUINode());

            //创建文件选择弹出窗口
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.initOwner(owner);
            dialog.setTitle("批量替换");
            dialog.setResizable(true);

            //设置文件选择窗口UI
            DialogPane dialogPane = dialog.getDialogPane();
            dialogPane.setContent(result.getNode());
            dialogPane.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
            // Checks run in a fixed order and stop at the first failure: empty original range,
            // empty replacement range, original pages out of 1..originFilePageCount, replacement
            // pages out of the selected file's range, then unequal page counts. Each failure shows
            // an alert and consumes the event, so the dialog stays open with the user's text
            // intact.
            FXUtil.addButtonTypeActionEventFilter(dialogPane, ButtonType.OK, event -> {
                Window dialogWindow = FXUtil.getWindow(dialogPane);
                try {
                    TreeSet<Integer> originFilePageNoSet = Util.parsePageNos(controller.originFilePageNoTextField.getText());
                    TreeSet<Integer> replaceFilePageNoSet = Util.parsePageNos(controller.srcFilePageNoTextField.getText());
                    if (originFilePageNoSet.isEmpty()) {
                        FXUtil.showAlert(Alert.AlertType.ERROR, dialogWindow, "请输入原始文件页面范围!");
                        event.consume();
                    }
                    else if (replaceFilePageNoSet.isEmpty()) {
                        FXUtil.showAlert(Alert.AlertType.ERROR, dialogWindow, "请输入替换文件页面范围!");
                        event.consume();
                    }
                    else if (!checkPageRange(originFilePageNoSet, originFilePageCount)) {
                        FXUtil.showAlert(Alert.AlertType.ERROR, dialogWindow, "输入的原始文件页面页号超过范围!");
                        event.consume();
                    }
                    else if (!checkPageRange(replaceFilePageNoSet, getSelectedFilePageCount(srcFileSelector))) {
                        FXUtil.showAlert(Alert.AlertType.ERROR, dialogWindow, "输入的替换文件页面页号超过范围!");
                        event.consume();
                    }
                    else if (originFilePageNoSet.size() != replaceFilePageNoSet.size()) {
                        FXUtil.showAlert(Alert.AlertType.ERROR, dialogWindow, "输入的原始文件页面范围和替换文件页面范围页数不一样!");
                        event.consume();
                    }
                }
                catch (NumberFormatException e) {
                    // A NumberFormatException thrown by parsing either field is reported as a
                    // page-number format error, and the dialog stays open in the same way.
                    FXUtil.showAlert(Alert.AlertType.ERROR, dialogWindow, "页号格式错误!");
                    event.consume();
                }
            });

            //显示文件选择窗口
            Optional<ButtonType> ret = dialog.showAndWait();
            // A missing result or any button other than OK, such as Cancel or closing the window,
            // counts as no change.
            if (!ret.isPresent() || ret.get() != ButtonType.OK) {
                return false;
            }

            //获取选择结果
            TreeSet<Integer> originFilePageNoSet = Util.parsePageNos(controller.originFilePageNoTextField.getText());
            TreeSet<Integer> replaceFilePageNoSet = Util.parsePageNos(controller.srcFilePageNoTextField.getText());
            // Both lists receive values in ascending TreeSet order, and the size check guarantees
            // equal lengths.
            originFilePageNoList.addAll(originFilePageNoSet);
            replaceFilePageNoList.addAll(replaceFilePageNoSet);

            return true;
        }
        catch (Exception e) {
            // Any failure, including loading the FXML, is printed and then falls through to return
            // false, the same result as a cancel.
            e.printStackTrace();
        }

        return false;
    }

    /**
     * A PageRecombineTempFile reports its page count directly. Any other selection is cast to
     * FileProofRecordJson, and its count is the size of its page list.
     */
    private static int getSelectedFilePageCount(PageRecombineSrcFileSelector srcFileSelector) {
        Object selFile = srcFileSelector.getSelectedFile();
        if (selFile instanceof PageRecombineTempFile)
            return ((PageRecombineTempFile)selFile).getPageCount();
        else
            return ((FileProofRecordJson)selFile).getPages().size();
    }

    /**
     * Valid pages lie in 1..pageCount. With pageCount 10, the set {4, 10} passes, while {0, 4}
     * fails on 0 and {4, 11} fails on 11. An empty set passes, but callers reject empty sets
     * before this check.
     */
    private static boolean checkPageRange(TreeSet<Integer> pageNoSet, int pageCount) {
        for (int pageNo : pageNoSet) {
            if (pageNo <= 0 || pageNo > pageCount)
                return false;
        }

        return true;
    }

    /**
     * Returns the confirmed page numbers as a non-empty, in-range set, or null if the dialog is
     * cancelled or closed.
     */
    public static TreeSet<Integer> showBatchDeleteInputDialog(Window owner, int originFilePageCount) {
        //创建页号输入文本行
        TextField pageNoInputField = new TextField();
        pageNoInputField.setPrefColumnCount(30);
        VBox inputBox = new VBox(10,
                new Label("请输入页面范围: (例如: 1, 5-8, 10-12)"),
                pageNoInputField);

        //创建页面范围输入弹出窗口
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle("批量删除");
        dialog.setResizable(true);

        //设置输入窗口UI
        DialogPane dialogPane = dialog.getDialogPane();
        dialogPane.setContent(inputBox);
        dialogPane.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // The focus request is deferred with runLater until after the window is shown, so that the
        // text field actually receives focus.
        dialog.setOnShown(event -> Platform.runLater(pageNoInputField::requestFocus));//确保显示后文本行获得焦点
        FXUtil.addButtonTypeActionEventFilter(dialogPane, ButtonType.OK, event -> {
            Window dialogWindow = FXUtil.getWindow(dialogPane);
            try {
                TreeSet<Integer> pageNoSet = Util.parsePageNos(pageNoInputField.getText());
                if (pageNoSet.isEmpty()) {
                    FXUtil.showAlert(Alert.AlertType.ERROR, dialogWindow, "请输入页面范围!");
                    event.consume();
                }
                else if (!checkPageRange(pageNoSet, originFilePageCount)) {
                    FXUtil.showAlert(Alert.AlertType.ERROR, dialogWindow, "输入的页号超过范围!");
                    event.consume();
                }
            }
            catch (NumberFormatException e) {
                FXUtil.showAlert(Alert.AlertType.ERROR, dialogWindow, "页号格式错误!");
                event.consume();
            }
        });

        //显示输入窗口
        Optional<ButtonType> ret = dialog.showAndWait();
        // The OK filter guarantees that this parse succeeds and yields a non-empty set.
        if (ret.isPresent() && ret.get() == ButtonType.OK)
            return Util.parsePageNos(pageNoInputField.getText());
        else
            return null;
    }
}
