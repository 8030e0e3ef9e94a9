/*
 * Shows a paged table of the distributed-printing rows that belong to one combined print job, and
 * runs a per-row action for each button. setBookId stores the three query keys and calls
 * refreshTable, which fetches one page of 10 rows asynchronously through orderClientService and
 * fills the table on the FX thread. The loadSn counter lets each reply know whether a newer
 * request has replaced it. The shared loading property shows the progress box and disables the
 * pager buttons while a request runs. Cell factories draw the component names, striking through
 * withdrawn or abandoned ones, plus a download-state label and a list of operations filtered by
 * permission. Clicking an operation first checks that the order still exists, then opens the
 * resource overview, print sheet, download, attachment-upload or progress-feedback view.
 */
package com.galvovex.cloudplatform.client.ui.printer.orderlist;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.Permission;
import com.galvovex.cloudplatform.client.common.control.Operation;
import com.galvovex.cloudplatform.client.common.control.OperationParam;
import com.galvovex.cloudplatform.client.common.control.OperationTableCell;
import com.galvovex.cloudplatform.client.common.control.Pager;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper.LoadResult;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.fileoverview.FileOverviewParam;
import com.galvovex.cloudplatform.client.ui.common.fileoverview.FileOverviewUI;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.common.resinfo.DownloadPageParam;
import com.galvovex.cloudplatform.client.ui.common.resinfo.ResourceInfoController;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.cloudplatform.client.ui.publisher.collect.CollectController;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.printBill.DistributedPrintingViewJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Window;

import javax.ws.rs.client.InvocationCallback;

/**
 * 拼印任务详情
 */
public class ColPrintingDetailController {

    /**
     * Set to true when a page request starts and back to false when it completes or fails;
     * initBindings ties the progress box and pager buttons to it.
     */
    private final BooleanProperty loading = new SimpleBooleanProperty(false);

    @FXML
    private TableView<DistributedPrintingViewJson> tableView;

    @FXML
    private HBox loadProgressBox;

    @FXML
    private Pager pager;

    @FXML
    private TableColumn<DistributedPrintingViewJson, String> printingNoColumn;

    @FXML
    private TableColumn<DistributedPrintingViewJson, String> bookNameColumn;

    @FXML
    private TableColumn<DistributedPrintingViewJson, String> bookEditionColumn;

    @FXML
    private TableColumn<DistributedPrintingViewJson, String> printTimesColumn;

    @FXML
    private TableColumn<DistributedPrintingViewJson, List<Comp>> componentColumn;

    @FXML
    private TableColumn<DistributedPrintingViewJson, String> printerDownloadColumn;

    @FXML
    private TableColumn<DistributedPrintingViewJson, List<Operation>> operationTableColumn;

    @FXML
    private BorderPane rootPane;

    @FXML
    private Button queryButton;

    /**
     * 加载多次的序号
     */
    private int loadSn;

    /**
     * Used only to load table pages; the orderService field below comes from the same factory call
     * and handles the existence check and the feedback update.
     */
    private final OrderClientService orderClientService = ServiceFactory.defaultInstance()
            .getServiceImpl(OrderClientService.class);

    private final OrderClientService orderService =
            ServiceFactory.defaultInstance().getServiceImpl(OrderClientService.class);


    /**
     * Looks up proof versions per component when the resource-info operation builds its overview
     * map.
     */
    private final ReviseService reviseService = ServiceFactory.defaultInstance()
            .getServiceImpl(ReviseService.class);

    /**
     * Query keys set by setBookId and passed unchanged to every page request.
     */
    private String printingNo;

    private Integer colPrint;

    private int status;

    /**
     * Called by the FXML loader after the fields are injected, so the bindings and cell factories
     * rely on the controls already existing.
     */
    @FXML
    void initialize() {
        initBindings();

        printTimesColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getPrintTimes()));

        bookEditionColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getBookEdition()));

        printingNoColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getPrintingNo()));

        bookNameColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getBookName()));

        // When batchStatus is 0, each name from getCompNameListList is marked removed if it is in
        // the abandoned or withdrawn list, and a null list counts as empty. Any other status shows
        // a single fixed label. Example: names [A, B] with abandoned [B] give A as plain text and
        // B struck through.
        componentColumn.setCellValueFactory(param ->
        {
            List<Comp> compList = new ArrayList<Comp>();
            DistributedPrintingViewJson dis = param.getValue();
            if (dis.getBatchStatus() == 0) {
                List<String> removeList = dis.getRemoveCompNameListList();  //撤回
                List<String> abandonedList = dis.getAbandonedNameList();
                List<String> list = dis.getCompNameListList();
                // The name list is iterated without a null check, so it must be non-null whenever
                // batchStatus is 0.
                for (String compName : list) {
                    if ((abandonedList != null && abandonedList.contains(compName)) || (removeList != null && removeList.contains(compName))) {
                        compList.add(new Comp(compName, true));
                    } else {
                        compList.add(new Comp(compName, false));
                    }
                }
            } else {
                compList.add(new Comp("图书", false));
            }
            return new ReadOnlyObjectWrapper<>(compList);
        });
        // The cell clears its text and graphic before each update, so a reused cell that turns
        // empty shows nothing. A non-empty cell rebuilds its HBox of Text nodes every time.
        componentColumn.setCellFactory(param -> new TableCell<DistributedPrintingViewJson, List<Comp>>() {
            @Override
            protected void updateItem(List<Comp> item, boolean empty) {
                setText("");
                setGraphic(null);
                if (!empty) {
                    HBox box = new HBox(5);
                    box.setAlignment(Pos.CENTER_LEFT);
                    for (Comp comp : item) {
                        Text compLabel = new Text(comp.getName());
                        if (comp.isRemoved()) {
                            // Removed components are drawn red with a strikethrough; the others
                            // use the theme's text colour.
                            compLabel.setStyle("-fx-strikethrough: true; -fx-fill: red");
                        } else {
                            compLabel.setStyle("-fx-fill: -fx-text-background-color");
                        }
                        box.getChildren().add(compLabel);
                    }
                    setGraphic(box);
                }
            }
        });


        // The label depends only on whether a printer download time is present, not on its value.
        printerDownloadColumn.setCellValueFactory(param ->
        {
            String state = "未下载";
            if (param.getValue().getPrinterDownloadTime() != null) {
                state = "已下载";
            }
            return new ReadOnlyStringWrapper(state);
        });


        // Operations are added in a fixed order, which sets the button order. Resource info needs
        // a non-empty component list, download needs any one of three permissions, and state
        // feedback is always added.
        operationTableColumn.setCellValueFactory(param ->
        {
            List<Operation> operations = new ArrayList<>();

            if (GlobalVars.hasPermission(Permission.印厂_查看任务)) {
                operations.add(Operation.VIEW_PRINT_SHEET);
            }

            if (GlobalVars.hasPermission(Permission.印厂_预览资源)) {
                if (param.getValue().getCompNameListList().size() > 0)
                    operations.add(Operation.RESOURCE_INFO);
            }

            if (GlobalVars.hasPermission(Permission.下载_终稿文件库)
                    || GlobalVars.hasPermission(Permission.下载_印刷附件库)
                    || GlobalVars.hasPermission(Permission.下载_印厂附件库)) {
                operations.add(Operation.DOWNLOAD);
            }


            if (GlobalVars.hasPermission(Permission.印厂_上传印厂附件)) {
                operations.add(Operation.UPLOAD_PRINTSHOP_ATTACH_FILE);
            }

            operations.add(Operation.STATE_FEEDBACK);

            return new ReadOnlyObjectWrapper<>(operations);
        });

        // Each click first asks orderService whether the order still exists. If it does not, an
        // error alert is shown and the current page is reloaded; either way the handler returns
        // null.
        operationTableColumn.setCellFactory(OperationTableCell.forTableColumn(param -> {
            try {
                if (orderService.getOrderIsExist(param.getRowValue().getId())) {
                    if (param.getOperation() == Operation.RESOURCE_INFO) {
                        // Builds an insertion-ordered map from each component to its proof
                        // versions, using one synchronous call per component. A null response, a
                        // non-zero code or null data leaves that component with an empty list.
                        OrderListController orderListController = new OrderListController();
                        List<BookComponentApiJson> components = orderListController.getBookDistributeComponents(param.getRowValue());
                        LinkedHashMap<BookComponentApiJson, List<ProofVersionJson>> componentAndVersions = new LinkedHashMap<>();

                        for (BookComponentApiJson component : components) {
                            componentAndVersions.put(component, new ArrayList<>());
                            ClientResponse<List<ProofVersionJson>> resp = reviseService.getProofVersion(component.getId());

                            if (resp != null && resp.getCode() == 0) {
                                List<ProofVersionJson> proofVersions = resp.getData();
                                if (proofVersions != null) {
                                    componentAndVersions.get(component).addAll(proofVersions);
                                }
                            }
                        }

                        FileOverviewUI.showFileOverviewUI(new FileOverviewParam(UIMode.PRINTSHEET_LIST, param.getRowValue().getBookId(),
                                param.getRowValue().getBookName(), param.getRowValue().getId(), componentAndVersions));
                    } else if (param.getOperation() == Operation.VIEW_PRINT_SHEET) {
                        PrintSheetController.showPrintSheet(param.getRowValue().getId(), param.getRowValue().getPrintingNo());
                    } else if (param.getOperation() == Operation.DOWNLOAD) {
                        // Loads the resource-info view, marks the parameter as a combined-print
                        // download, switches the view into file-download mode, and shows it in a
                        // resizable dialog owned by the root pane's window.
                        LoadResult loadResult = FXMLHelper.loadFXML(getClass().getResource("/fxml/resinfo/ResourceInfo.fxml"));
                        ResourceInfoController controller = loadResult.getController();
                        DownloadPageParam downloadPageParam = new DownloadPageParam(param.getRowValue());
                        downloadPageParam.setColPrintFlag(true);
                        controller.onEvent(new UINavigationEvent(UIMode.PROOF_FILE_DOWNLOAD,downloadPageParam,"文件下载"));
                        Parent node = loadResult.getNode();
                        DialogBuilder.create().title("文件下载")
                                .content(node)
                                .resizable(true)
                                .build()
                                .showInWindow(rootPane.getScene().getWindow());
                    } else if (param.getOperation().toString().startsWith(Operation.UPLOAD_PRINTSHOP_ATTACH_FILE.toString())) {
                        LoadResult loadResult = FXMLHelper.loadFXML(getClass().getResource("/fxml/publisher/Collect.fxml"));
                        CollectController controller = loadResult.getController();
                        CollectController.CollectParam collectParam = new CollectController.CollectParam(param.getRowValue().getBookId(), param.getRowValue().getId());
                        controller.onUINavigation(new UINavigationEvent(UIMode.PRINTSHOP_ATTACH_UPLOAD,collectParam,"印厂附件上传"));
                        // The collect view's own close button is hidden because the dialog window
                        // contains it.
                        controller.hideCloseButton();
                        Parent node = loadResult.getNode();
                        DialogBuilder.create().title("印厂附件")
                                .content(node)
                                .contentMinHeight(500)
                                .contentMinWidth(800)
                                .resizable(true)
                                .build()
                                .showInWindow(rootPane.getScene().getWindow());
                    } else if (param.getOperation() == Operation.STATE_FEEDBACK) {
                        // The feedback dialog uses the table's window as its owner, which its
                        // window-modal setting needs.
                        showStateBackDialog(param.getRowValue().getId(), tableView.getScene().getWindow());
                    }
                } else {
                    FXUtil.showAlert(Alert.AlertType.ERROR, rootPane.getScene().getWindow(), "该印制单已被取消！");
                    refreshTable(false);

                }
            } catch (UndeclaredThrowableException e) {
                e.printStackTrace();
            }

            return null;
        }));
    }

    private void initBindings() {
        // The pager is shown and takes layout space only when there is at least one page, so an
        // empty result hides it completely.
        pager.visibleProperty().bind(pager.totalPageCount().greaterThan(0));
        pager.managedProperty().bind(pager.totalPageCount().greaterThan(0));
        pager.disableButtonsProperty().bind(loading);

        loadProgressBox.visibleProperty().bind(loading);
    }

    /**
     * Stores the query keys and loads from page 0; the table has no data until this is called.
     */
    public void setBookId(String printingNo, Integer colPrint, int status) {
        this.printingNo = printingNo;
        this.colPrint = colPrint;
        this.status = status;
        refreshTable(true);
    }

    private void refreshTable(boolean gotoFirstPage) {
        if (gotoFirstPage) {
            pager.setCurrentPage(0);
        }
        // The value is captured for the callback so that a reply from an earlier request is
        // dropped if another refresh has started since. The check runs on the callback thread
        // before runLater.
        int loadSn = ++this.loadSn;
        int pageIndex = pager.getCurrentPage();

        // Rows are cleared at once so the old page is not shown while the new one loads.
        tableView.getItems().clear();
        loading.set(true);
        int pageSize = 10;
        orderClientService.downloadableColPrintDetailList(printingNo, colPrint, status, pageSize, pageIndex, new InvocationCallback<ClientResponse<PagedResult<DistributedPrintingViewJson>>>() {
            @Override
            public void completed(ClientResponse<PagedResult<DistributedPrintingViewJson>> resp) {
                if (loadSn != ColPrintingDetailController.this.loadSn) {
                    return;
                }
                Platform.runLater(() -> {
                    // A non-zero code or null data stops the loading state but leaves the table
                    // empty and the pager's page count unchanged.
                    if (resp.getCode() != 0 || resp.getData() == null) {
                        loading.set(false);
                        return;
                    }
                    tableView.getItems().addAll(resp.getData().getResult());
                    int total = resp.getData().getTotal();
                    // Rounds up the page count. With 25 rows, 25/10 is 2 with remainder 5, giving
                    // 3 pages; 20 rows give 2 pages; 0 rows give 0 pages, which hides the pager.
                    int pageCount = total % pageSize == 0 ? total / pageSize : total / pageSize + 1;
                    pager.setTotalPageCount(pageCount);
                    loading.set(false);
                });
            }

            @Override
            public void failed(Throwable throwable) {
                // On failure only the loading flag is reset; the table stays empty.
                Platform.runLater(() -> {
                    loading.set(false);
                });
            }
        });
    }

    /**
     * A new query always starts again at the first page.
     */
    @FXML
    void onQuery() {
        refreshTable(true);
    }

    /**
     * Reloads whatever page the pager now shows, keeping the current page index.
     */
    @FXML
    void onPageChange() {
        refreshTable(false);
    }

    /**
     * Puts rootPane in a dialog with a minimum width of 800 and a close button, owned by the given
     * window.
     */
    public void showDialog(Window window) {
        DialogBuilder.create().title("拼印任务详情")
                .contentMinWidth(800)
                .content(rootPane)
                .closeButton()
                .build()
                .showInWindow(window);
    }

    /**
     * Loads the feedback view, fills its choices for this order, and shows a window-modal
     * OK/Cancel dialog. On OK, the chosen progress id and remark are sent synchronously, and the
     * current page is reloaded when the service returns true; the dialog hides after the handler
     * runs.
     */
    public void showStateBackDialog(int orderId, Window ownerWindow) {
        LoadResult result = FXMLHelper.loadFXML(ProgressFeedBackController.class.getResource("/fxml/printer/ProgressFeedBack.fxml"));
        ProgressFeedBackController progressFeedBackController = result.getController();
        progressFeedBackController.refreshChoices(orderId);
        String title = "进度反馈";
        DialogBuilder.CustomDialog dialog = DialogBuilder.create().title(title)
                .modality(Modality.WINDOW_MODAL)
                .owner(ownerWindow)
                .content(result.getNode())
                .okCancelButton(DialogBuilder.HideOption.HIDE_DIALOG_AFTER_EVENT_HANDLER, okActionEvent -> {
                    int progressId = progressFeedBackController.getProgressChoice();
                    String remark = progressFeedBackController.getRemark();
                    boolean finish = orderService.updateDistributePrintingFeedBackState(orderId, progressId, remark);
                            if (finish) {
                                refreshTable(false);
                            }

                })
                .build();
        // Blocks until the dialog closes, so the handler below is registered only after it has
        // already been hidden.
        dialog.showAndWait();
        dialog.setOnHidden(e -> {
            if (dialog.getResult() != ButtonType.OK) {
                return;
            }
        });
    }

    /**
     * 组件名称及是否已撤回/废弃
     */
    private static class Comp {
        private final String name;
        private final boolean removed;

        public Comp(String name, boolean removed) {
            this.name = name;
            this.removed = removed;
        }

        public String getName() {
            return name;
        }

        public boolean isRemoved() {
            return removed;
        }
    }
}
