/*
 * Backs a resizable dialog that lists a page's bookmarks in a table showing color, title, author,
 * creation time and content. Each row gets copy, edit and delete actions according to its content
 * and its author. Edit and delete are passed on to PageBookmarkTool, and the table catches up
 * through PageAnnotationEvent messages on the EventBus, which it handles by removing or replacing
 * rows. showBookmarkListDialog loads the FXML, fills the table and blocks until the dialog is
 * closed.
 */
package com.galvovex.cloudplatform.client.ui.common.revise;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.control.LineWrapTableCell;
import com.galvovex.cloudplatform.client.common.control.Operation;
import com.galvovex.cloudplatform.client.common.control.OperationTableCell;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.BookmarkAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageAnnotationEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.scene.paint.Color;
import javafx.stage.Window;

/**
 * 书签列表对话框的控制器。
 */
public class PageBookmarkListController extends EventListenerOwnerDefaultImpl {
    @FXML
    TableView<PageAnnotation> tableView;
    @FXML
    TableColumn<PageAnnotation, Color> iconColumn;
    @FXML
    TableColumn<PageAnnotation, String> titleColumn;
    @FXML
    TableColumn<PageAnnotation, String> creatorColumn;
    @FXML
    TableColumn<PageAnnotation, String> createTimeColumn;
    @FXML
    TableColumn<PageAnnotation, String> contentColumn;
    @FXML
    TableColumn<PageAnnotation, List<Operation>> operationColumn;

    /**
     * The action handler compares operations by identity, so rows must carry these shared
     * instances and not equal copies.
     */
    private static final Operation COPY = new Operation("复制内容");
    private static final Operation EDIT = new Operation("编辑");
    private static final Operation DELETE = new Operation("删除");

    @FXML
    void initialize() {
        iconColumn.setCellValueFactory(param -> new ReadOnlyObjectWrapper<>(param.getValue().getColor()));
        creatorColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getAuthorName()));
        createTimeColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(Util.DEFAULT_DATE_TIME_FORMAT.get().format(param.getValue().getCreateTime())));
        titleColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getParamsString()));
        contentColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getComment()));
        // Rebuilt for each row: COPY only when the comment is non-empty, and EDIT and DELETE only
        // when the logged-in user wrote the bookmark. A user's own bookmark with no comment
        // therefore offers just edit and delete.
        operationColumn.setCellValueFactory(param -> {
            List<Operation> operations = new ArrayList<>();
            if (!Util.isNullOrEmpty(param.getValue().getComment()))
                operations.add(COPY);
            //只有本人的标注才能编辑和删除
            if (GlobalVars.getLoginUserId() == param.getValue().getAuthorId()) {
                operations.add(EDIT);
                operations.add(DELETE);
            }
            return new ReadOnlyObjectWrapper<>(operations);
        });
        // Edit and delete do not change the table here; the table is updated when the resulting
        // PageAnnotationEvent arrives.
        operationColumn.setCellFactory(OperationTableCell.forTableColumn(false, param -> {
            PageAnnotation bookmark = (PageAnnotation) param.getRowValue();
            if (param.getOperation() == DELETE)
                PageBookmarkTool.deleteBookmark(FXUtil.getWindow(tableView), bookmark);
            else if (param.getOperation() == EDIT)
                PageBookmarkTool.editBookmark(FXUtil.getWindow(tableView), bookmark);
            else if (param.getOperation() == COPY) {
                // Puts the comment on the system clipboard as plain text only.
                Map<DataFormat, Object> content = new HashMap<>();
                content.put(DataFormat.PLAIN_TEXT, bookmark.getComment());
                Clipboard.getSystemClipboard().setContent(content);
            }
            return null;
        }));
        iconColumn.setCellFactory(column -> new BookmarkIconCell());
        contentColumn.setCellFactory(LineWrapTableCell::new);

        //监听删除和更新事件
        EventBus.getInstance().addEventListener(PageAnnotationEvent.class, this::onPageAnnotationEvent, this);
    }

    /**
     * Type 1 removes the row and type 2 replaces it in place so the table redraws it. Other types,
     * and annotations that are not bookmarks, are ignored.
     */
    private void onPageAnnotationEvent(PageAnnotationEvent e) {
        PageAnnotation pageAnnotation = e.getPageAnnotation();
        if (pageAnnotation instanceof BookmarkAnnotation) {//只处理书签
            if (e.getType() == 1)
                tableView.getItems().remove(pageAnnotation);
            else if (e.getType() == 2) {
                int index = tableView.getItems().indexOf(pageAnnotation);
                // Updates to bookmarks that are not in this list are ignored, so no rows are
                // added.
                if (index != -1)//已有的才修改
                    tableView.getItems().set(index, pageAnnotation);
            }
        }
    }

    /**
     * 显示该控制适配的对话框。
     */
    public static void showBookmarkListDialog(Window owner, List<PageAnnotation> bookmarks) {
        try {
            //加载fxml和对应的控制器
            FXMLHelper.LoadResult result = FXMLHelper.loadFXML(PageBookmarkListController.class, "/fxml/filepageview/PageBookmarkList.fxml");
            PageBookmarkListController controller = (PageBookmarkListController) result.getController();
            // setAll copies the elements into the table's own list, so removals caused by events
            // leave the caller's list unchanged.
            controller.tableView.getItems().setAll(bookmarks);

            //创建对话框
            Dialog<ButtonType> dialog = new Dialog();
            dialog.initOwner(owner);
            dialog.setTitle("书签列表");
            dialog.setResizable(true);
            dialog.getDialogPane().setContent(result.getNode());
            dialog.getDialogPane().getButtonTypes().setAll(new ButtonType("关闭", ButtonBar.ButtonData.OK_DONE));
            // Blocks until the single close button or the window closes the dialog.
            dialog.showAndWait();
        } catch (Exception e) {
            // Any failure to load or show the dialog is only printed, and the method returns
            // normally.
            e.printStackTrace();
        }
    }

}
