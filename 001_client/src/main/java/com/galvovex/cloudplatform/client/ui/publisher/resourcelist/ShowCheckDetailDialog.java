/*
 * Fetches a book's components with a blocking service call and reports a failure or an empty list
 * in an alert; otherwise it shows the components in a table inside a DialogBuilder dialog. Picking
 * a component, by its OPEN button or a double click, closes the dialog. It then fires a
 * UINavigationEvent to the revise overview mode, with a ReviseParam that carries the parent mode.
 * The book id is the only state, so one instance can be shown more than once.
 */
package com.galvovex.cloudplatform.client.ui.publisher.resourcelist;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.control.Operation;
import com.galvovex.cloudplatform.client.common.control.OperationTableCell;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseParam;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.enumpackage.ComponentState;

import java.util.Collections;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.stage.Window;

/**
 * The check detail of one book: its components, each of which opens the revise overview of that
 * component. The message box passes it as the navigation param of FILE_CHECK and PUBLISHER_REVISE;
 * the resource list shows it for a book row and for such a param.
 */
public class ShowCheckDetailDialog {

    /**
     * Id of the book whose components are listed; it is fixed at construction.
     */
    private final int bookId;

    public ShowCheckDetailDialog(int bookId) {
        this.bookId = bookId;
    }

    /**
     * Lists the book's components in a dialog; choosing one closes the dialog and navigates to
     * overviewMode with a ReviseParam of that component, whose parent mode is parentUIMode.
     */
    public void show(Window owner, UIMode overviewMode, UIMode parentUIMode) {
        ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
        ClientResponse<List<BookComponentApiJson>> resp;
        try {
            // This runs on the caller's thread, so the caller waits for the answer; components of
            // every state are requested.
            resp = reviseService.getComponentsByBookIdAndState(bookId, ComponentState.ALL.getValue());
        } catch (Exception e) {
            e.printStackTrace();
            FXUtil.showAlert(Alert.AlertType.ERROR, owner, "获取" + GlobalVars.getCustomColumnComponent() + "列表失败！");
            return;
        }
        if (resp == null || resp.getCode() != 0 || resp.getData() == null) {
            // The server's message is preferred; the fallback names the component by its custom
            // column name.
            String msg = resp == null || resp.getMessage() == null ? "获取" + GlobalVars.getCustomColumnComponent() + "列表失败！" : resp.getMessage();
            FXUtil.showAlert(Alert.AlertType.ERROR, owner, msg);
            return;
        }
        List<BookComponentApiJson> components = resp.getData();
        // An empty list shows an information alert instead of an empty dialog.
        if (components.isEmpty()) {
            FXUtil.showAlert(Alert.AlertType.INFORMATION, owner, "没有可打开的" + GlobalVars.getCustomColumnComponent() + "！");
            return;
        }

        DialogBuilder dialogBuilder = DialogBuilder.create();

        TableView<BookComponentApiJson> tableView = new TableView<>();
        tableView.setPrefSize(520, 320);
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        TableColumn<BookComponentApiJson, String> nameColumn = new TableColumn<>(GlobalVars.getCustomColumnComponent());
        nameColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getComName()));
        TableColumn<BookComponentApiJson, List<Operation>> operationColumn = new TableColumn<>("操作");
        operationColumn.setSortable(false);
        operationColumn.setMaxWidth(120);
        // Every row gets the same single OPEN operation.
        operationColumn.setCellValueFactory(param -> new ReadOnlyObjectWrapper<>(Collections.singletonList(Operation.OPEN)));
        operationColumn.setCellFactory(OperationTableCell.forTableColumn(param -> {
            // The dialog closes before navigating, so it doesn't stay open over the overview page.
            dialogBuilder.close();
            openComponent(param.getRowValue(), overviewMode, parentUIMode);
            return null;
        }));
        tableView.getColumns().add(nameColumn);
        tableView.getColumns().add(operationColumn);
        tableView.getItems().setAll(components);
        tableView.setRowFactory(table -> {
            TableRow<BookComponentApiJson> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // A double click on a filled row does what OPEN does; empty rows ignore it.
                if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2 && !row.isEmpty()) {
                    dialogBuilder.close();
                    openComponent(row.getItem(), overviewMode, parentUIMode);
                }
            });
            return row;
        });

        // The title takes the book name from the first component, which exists because the list
        // isn't empty; e.g. mode X and book "Math" give "X - Math".
        String bookName = components.get(0).getBookName();
        dialogBuilder.title(bookName == null ? overviewMode.toString() : overviewMode + " - " + bookName)
                .content(tableView).resizable(true).closeButton()
                .build().showInWindow(owner);
    }

    private void openComponent(BookComponentApiJson component, UIMode overviewMode, UIMode parentUIMode) {
        // Only the component id is passed; the second ReviseParam argument stays null.
        ReviseParam reviseParam = new ReviseParam(component.getId(), null);
        // Records the parentUIMode passed to show; from the resource list this is the list's own
        // mode, e.g. FILE_CHECK.
        reviseParam.setParentUIMode(parentUIMode);
        EventBus.getInstance().fireEvent(new UINavigationEvent(overviewMode, reviseParam));
    }
}
