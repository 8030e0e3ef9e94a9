/*
 * Lists books page by page from the book service for one header mode and turns each row into the
 * operations that mode allows. Queries, resets, page changes, header sorts and navigation to this
 * mode all go through refreshTable. It sends the filters, the page and the first sort column
 * asynchronously, and loadSn makes it ignore answers that are no longer the latest. The shared
 * loading flag disables the controls in the meantime. Row operations either open
 * ShowCheckDetailDialog or fire UINavigationEvents on the EventBus. The static helpers pick a
 * download folder and build file-safe download folder names.
 */
package com.galvovex.cloudplatform.client.ui.publisher.resourcelist;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.Permission;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.control.Operation;
import com.galvovex.cloudplatform.client.common.control.OperationParam;
import com.galvovex.cloudplatform.client.common.control.OperationTableCell;
import com.galvovex.cloudplatform.client.common.control.Pager;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.FileChooserManager;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.common.resinfo.BookResourceDownloadParam;
import com.galvovex.cloudplatform.client.ui.printer.orderlist.MediaType;
import com.galvovex.cloudplatform.client.ui.publisher.collect.BookService;
import com.galvovex.cloudplatform.client.ui.publisher.collect.CollectController;
import com.galvovex.cloudplatform.client.ui.publisher.collect.NodeType;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.client.BookApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.enumpackage.ConfigName;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.ws.rs.client.InvocationCallback;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Window;

/**
 * The book list that starts the publisher and journal header modes. One cached instance serves
 * each mode (setUiMode); every row leads to the page its mode implies: the revise overview of one
 * of the book's components, the material collect page, or the book's resource pages.
 */
public class ResourceListController extends EventListenerOwnerDefaultImpl {
    /**
     * FileChooserManager remembers the last folder picked for downloads under this key.
     */
    private static final String DOWNLOAD_DIR_CHOOSER_KEY = "DownloadOrderChooser";

    /**
     * These operations are local to this list and are compared by identity in onOperation.
     */
    private static final Operation SHARE = new Operation("分享");
    private static final Operation IN_STORE = new Operation("入库");

    @FXML
    private BorderPane rootPane;
    @FXML
    private Label bookNameLabel;
    @FXML
    private TextField bookNameTextField;
    @FXML
    private Label isbnLabel;
    @FXML
    private TextField isbnTextField;
    @FXML
    private TextField serialNumTextField;
    @FXML
    private Button queryButton;
    @FXML
    private Button resetButton;
    @FXML
    private TableView<BookApiJson> tableView;
    @FXML
    private TableColumn<BookApiJson, Integer> indexColumn;
    @FXML
    private TableColumn<BookApiJson, Long> idColumn;
    @FXML
    private TableColumn<BookApiJson, String> nameColumn;
    @FXML
    private TableColumn<BookApiJson, List<Operation>> operationColumn;
    @FXML
    private HBox loadProgressBox;
    @FXML
    private Pager pager;

    private final BookService bookService = ServiceFactory.defaultInstance().getServiceImpl(BookService.class);

    private UIMode uiMode;
    /**
     * Rows per page; it is replaced by the PageSize setting on each navigation to this mode.
     */
    private int pageSize = 10;
    /**
     * Sequence number of the latest list request; an answer carrying an older one is dropped.
     */
    private int loadSn;
    /**
     * True from a request until that request's own answer arrives. It is bound to the query, reset
     * and pager controls and to the progress box.
     */
    private final BooleanProperty loading = new SimpleBooleanProperty(false);

    @FXML
    void initialize() {
        // The same custom book name labels both the search field and the name column.
        String bookNameText = GlobalVars.getAppConfig(ConfigName.CUSTOM_BOOK_NAME);
        bookNameLabel.setText(bookNameText);
        nameColumn.setText(bookNameText);
        isbnLabel.setText(GlobalVars.getCustomColumnBookISBN());

        // Sorting is done by the server: a header click reloads the first page in the new order.
        tableView.setSortPolicy(table -> {
            // Returning true reports the sort as handled, so the items are not reordered locally
            // and the server's order stands.
            refreshTable(true);
            return true;
        });

        indexColumn.setCellFactory(column -> new TableCell<BookApiJson, Integer>() {
            @Override
            protected void updateItem(Integer item, boolean empty) {
                super.updateItem(item, empty);
                // Numbers run on across pages: with page index 2 and pageSize 10, the rows are 21
                // to 30, so row index 3 shows 24.
                setText(empty ? null : String.valueOf(pager.getCurrentPage() * pageSize + getIndex() + 1));
            }
        });
        idColumn.setCellValueFactory(param -> new ReadOnlyObjectWrapper<>(param.getValue().getId()));
        nameColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getName()));
        // Each cell asks getOperations anew, so the buttons follow the mode and the current
        // permissions.
        operationColumn.setCellValueFactory(param -> new ReadOnlyObjectWrapper<>(getOperations()));
        operationColumn.setCellFactory(OperationTableCell.forTableColumn(this::onOperation));

        tableView.setRowFactory(table -> {
            TableRow<BookApiJson> row = new TableRow<>();
            // A double click does what the row's first operation does.
            row.setOnMouseClicked(event -> {
                if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2 && !row.isEmpty()) {
                    List<Operation> operations = getOperations();
                    // In a mode with no operations, or without the needed permissions, a double
                    // click does nothing.
                    if (!operations.isEmpty()) {
                        onOperation(new OperationParam<>(row, row.getItem(), operations.get(0)));
                    }
                }
            });
            return row;
        });

        // While a request runs, query, reset and paging can't start another one. A header sort
        // still can, and loadSn then drops the older answer.
        queryButton.disableProperty().bind(loading);
        resetButton.disableProperty().bind(loading);
        pager.disableButtonsProperty().bind(loading);
        loadProgressBox.visibleProperty().bind(loading);

        // Every navigation event reaches this handler; onUINavigation filters by mode.
        EventBus.getInstance().addEventListener(UINavigationEvent.class, this::onUINavigation, this);
    }

    /**
     * This must be set before the list loads anything; refreshTable returns at once while uiMode
     * is null.
     */
    public void setUiMode(UIMode uiMode) {
        this.uiMode = uiMode;
    }

    /**
     * Only the instance of the event's mode answers, and only while its page is shown, so the pages
     * dropped at logout stay quiet. A ShowCheckDetailDialog param opens that book's check detail.
     */
    private void onUINavigation(UINavigationEvent event) {
        if (event.getUIMode() != uiMode || rootPane.getScene() == null) {
            return;
        }
        int oldPageSize = pageSize;
        // The page size is reread from the settings on every navigation, defaulting to the current
        // value.
        pageSize = PreferenceManager.settingNode().getInt("PageSize", pageSize);
        // Another page size pages the list anew, from its first page.
        refreshTable(pageSize != oldPageSize);
        // The list reload is only requested here; the dialog opens only for the check modes that
        // have a revise overview mode.
        if (event.getParam() instanceof ShowCheckDetailDialog) {
            UIMode overviewMode = getReviseOverviewMode();
            if (overviewMode != null) {
                ((ShowCheckDetailDialog) event.getParam()).show(rootPane.getScene().getWindow(), overviewMode, uiMode);
            }
        }
    }

    @FXML
    void onQuery(ActionEvent event) {
        refreshTable(true);
    }

    @FXML
    void onReset(ActionEvent event) {
        bookNameTextField.clear();
        isbnTextField.clear();
        serialNumTextField.clear();
        // With no sort order there is nothing to clear, so the reload is asked for directly.
        if (tableView.getSortOrder().isEmpty()) {
            refreshTable(true);
        } else {
            // Clearing the sort order sorts again, which reloads the first page.
            tableView.getSortOrder().clear();
        }
    }

    @FXML
    void onPageChange(Pager.PageChangedEvent event) {
        // Keeps the page the pager moved to.
        refreshTable(false);
    }

    private void refreshTable(boolean gotoFirstPage) {
        // Nothing is listed before the page knows its mode (setting the sort policy asks for a
        // sort already while the FXML loads).
        if (uiMode == null) {
            return;
        }
        if (gotoFirstPage) {
            pager.setCurrentPage(0);
        }
        // Captured in a local so each callback can compare its own number with the latest one.
        int loadSn = ++this.loadSn;
        int pageIndex = pager.getCurrentPage();
        // When no column is sorted, an empty sort key with ascending order is sent.
        String sortColumnName = "";
        boolean sortAsc = true;
        ObservableList<TableColumn<BookApiJson, ?>> sortOrder = tableView.getSortOrder();
        if (!sortOrder.isEmpty()) {
            // The column's userData is the server's sort key; only the first sort column is sent.
            sortColumnName = (String) sortOrder.get(0).getUserData();
            sortAsc = sortOrder.get(0).getSortType() == TableColumn.SortType.ASCENDING;
        }
        // The journal client lists only magazines; the other clients list all media types.
        int mediaType = GlobalVars.isJournalClient() ? MediaType.MAGAZINE.getInt() : MediaType.ALL.getInt();

        // Old rows are cleared at once, so a stale page doesn't show during the load.
        tableView.getItems().clear();
        loading.set(true);
        bookService.getBooks(mediaType, pageIndex, pageSize, -1,
                serialNumTextField.getText().trim(), bookNameTextField.getText().trim(), isbnTextField.getText().trim(),
                0, sortColumnName, sortAsc, new InvocationCallback<ClientResponse<PagedResult<BookApiJson>>>() {
                    @Override
                    public void completed(ClientResponse<PagedResult<BookApiJson>> resp) {
                        // An older request's answer is dropped without touching loading, which
                        // still belongs to the newer request.
                        if (loadSn != ResourceListController.this.loadSn) {
                            return;
                        }
                        // loading is cleared before the checks, so a failed answer also re-enables
                        // the controls.
                        loading.set(false);
                        if (resp == null || resp.getCode() != 0 || resp.getData() == null) {
                            // The server's message is shown when present; otherwise a generic one
                            // is shown.
                            showError(resp == null || resp.getMessage() == null ? "获取列表失败！" : resp.getMessage());
                            return;
                        }
                        PagedResult<BookApiJson> data = resp.getData();
                        if (data.getResult() != null) {
                            // A null result leaves the table empty, as it was cleared before the
                            // request.
                            tableView.getItems().setAll(data.getResult());
                        }
                        int total = data.getTotal();
                        // Rounds up: 25 books at 10 per page give 3 pages, 20 give 2, and 0 give
                        // 0.
                        pager.setTotalPageCount(total % pageSize == 0 ? total / pageSize : total / pageSize + 1);
                    }

                    @Override
                    public void failed(Throwable throwable) {
                        if (loadSn != ResourceListController.this.loadSn) {
                            return;
                        }
                        loading.set(false);
                        showError("获取列表失败！");
                    }
                });
    }

    private void showError(String message) {
        // No alert is shown once the page has left its scene, e.g. after navigating away.
        if (rootPane.getScene() != null) {
            FXUtil.showAlert(Alert.AlertType.ERROR, rootPane.getScene().getWindow(), message);
        }
    }

    /**
     * The revise overview mode a check mode opens, or null for the modes that lead elsewhere.
     */
    private UIMode getReviseOverviewMode() {
        if (uiMode == UIMode.FILE_CHECK) {
            return UIMode.REVISE_OVERVIEW_FILE_CHECK;
        } else if (uiMode == UIMode.PUBLISHER_REVISE) {
            return UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE;
        } else if (uiMode == UIMode.PUBLISHER_TYPESET) {
            return UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET;
        } else if (uiMode == UIMode.PRINT_CHECK) {
            return UIMode.REVISE_OVERVIEW_PRINT_CHECK;
        }
        // Every other mode gets null. onOperation uses the result only for OPEN, which only the
        // four check modes offer.
        return null;
    }

    /**
     * The operations of a row, the same for every row of this mode.
     */
    private List<Operation> getOperations() {
        List<Operation> operations = new ArrayList<>();
        if (uiMode == null) {
            return operations;
        }
        // Each case lists its operations in button order; the first one is also the double-click
        // action.
        switch (uiMode) {
            case TYPESETTING_DISTRIBUTION:
                if (GlobalVars.hasPermission(Permission.出版_排版分发_上传素材文件)) {
                    operations.add(Operation.COLLECT);
                }
                if (GlobalVars.hasPermission(Permission.出版_排版分发_下载)) {
                    operations.add(Operation.DOWNLOAD);
                }
                break;
            case FILE_CHECK:
            case PUBLISHER_REVISE:
            case PUBLISHER_TYPESET:
            case PRINT_CHECK:
                operations.add(Operation.OPEN);
                break;
            case FILE_DOWNLOAD:
                operations.add(Operation.DOWNLOAD);
                if (GlobalVars.hasPermission(Permission.出版_文件退回)) {
                    operations.add(Operation.SEND_BACK);
                }
                operations.add(SHARE);
                if (GlobalVars.hasPermission(Permission.出版_资源入库)) {
                    operations.add(IN_STORE);
                }
                break;
            case PROCESS_MONITOR:
                operations.add(Operation.RESOURCE_INFO);
                break;
            case DOCKING_PROCESS:
            case POD_DOCKING_PROCESS:
            case DOCKING_MANAGE:
                operations.add(IN_STORE);
                break;
            // Any other mode shows no operations.
            default:
                break;
        }
        return operations;
    }

    private Object onOperation(OperationParam<BookApiJson> param) {
        BookApiJson book = param.getRowValue();
        Operation operation = param.getOperation();
        if (operation == Operation.OPEN) {
            // OPEN is listed only in the four check modes, so getReviseOverviewMode is not null
            // here.
            new ShowCheckDetailDialog((int) book.getId()).show(rootPane.getScene().getWindow(), getReviseOverviewMode(), uiMode);
        } else if (operation == Operation.COLLECT) {
            CollectController.CollectParam collectParam = new CollectController.CollectParam(book.getId(), NodeType.MATERIALFILE);
            // The collect page opens on the book's material files node.
            EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.MATERIAL_COLLECT, collectParam, UIMode.MATERIAL_COLLECT.toString()));
        } else if (operation == Operation.DOWNLOAD || operation == Operation.RESOURCE_INFO) {
            // DOWNLOAD and RESOURCE_INFO both open the book's resource download page, with an
            // empty string as the second argument.
            EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.BOOK_RESOURCE_DOWNLOAD,
                    new BookResourceDownloadParam((int) book.getId(), ""), UIMode.BOOK_RESOURCE_DOWNLOAD.toString()));
        } else if (operation == Operation.SEND_BACK) {
            EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.BOOK_RESOURCE_REBACK, (int) book.getId(), UIMode.BOOK_RESOURCE_REBACK.toString()));
        } else if (operation == SHARE) {
            EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.BOOK_RESOURCE_SHARE, (int) book.getId(), UIMode.BOOK_RESOURCE_SHARE.toString()));
        } else if (operation == IN_STORE) {
            EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.RESOURCE_INSTORE, (int) book.getId(), UIMode.RESOURCE_INSTORE.toString()));
        }
        // The return value is always null.
        return null;
    }

    /**
     * The folder downloads go to: the fixed download folder when the settings say so (created if
     * missing), otherwise the one the user picks; null when the user cancels.
     */
    public static File chooseDownloadDir(Window owner) {
        Preferences settingNode = PreferenceManager.settingNode();
        // ChooseSaveLocation defaults to true, so without that setting the user is asked every
        // time.
        if (!settingNode.getBoolean("ChooseSaveLocation", true)) {
            String folder = settingNode.get("DownloadFolder", "").trim();
            if (!folder.isEmpty()) {
                File dir = new File(folder);
                // An existing folder is used as it is, and a missing one is created. If creating
                // it fails, the chooser opens instead.
                if (dir.isDirectory() || dir.mkdirs()) {
                    return dir;
                }
            }
        }
        DirectoryChooser dirChooser = FileChooserManager.getInstance().getDirChooser(DOWNLOAD_DIR_CHOOSER_KEY);
        dirChooser.setTitle("下载文件");
        File dir = dirChooser.showDialog(owner);
        if (dir != null) {
            // The picked folder becomes the chooser's starting folder next time; a cancel leaves
            // the starting folder unchanged.
            FileChooserManager.getInstance().setInitialDirectory(DOWNLOAD_DIR_CHOOSER_KEY, dir);
        }
        return dir;
    }

    /**
     * Replaces the characters a file name may not contain (\ / : * ? " < > | and control
     * characters) with "_" and trims the result; null stays null.
     */
    public static String replaceIllegalChars(String name) {
        if (name == null) {
            return null;
        }
        // E.g. "a/b:c " becomes "a_b_c": each forbidden character maps to one underscore, then the
        // trailing space is trimmed.
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    }

    /**
     * The name of a book's download folder, made from the folder naming rule of the platform's
     * parameters (GlobalVars.getFolderNameRule): each field name the rule contains (the custom
     * names of 书名, ISBN, 书号, 版次 and 选题号, or 附加码 and 印次) is replaced by the book's value,
     * e.g. "书名_ISBN" gives "bookName_9787000000000". Without a rule, or when the result is empty,
     * it is the book name. additionName is the topic number.
     */
    public static String downloadFileNameReplace(String bookName, String isbn, String additionCode, String bookNumber,
                                                 String bookEdition, String additionName, String printTimes) {
        // A null book name falls back to "", so the method never returns null.
        String defaultName = bookName == null ? "" : bookName;
        String rule = GlobalVars.getFolderNameRule();
        if (rule == null || rule.trim().isEmpty()) {
            return defaultName;
        }
        // Keyed by the field names the rule may contain; names that come back null or empty are
        // removed from the match list below.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put(GlobalVars.getAppConfig(ConfigName.CUSTOM_BOOK_NAME), bookName);
        fields.put(GlobalVars.getCustomColumnBookISBN(), isbn);
        fields.put("附加码", additionCode);
        fields.put(GlobalVars.getCustomColumnBookNumber(), bookNumber);
        fields.put(GlobalVars.getCustomColumnBookEdition(), bookEdition);
        fields.put(GlobalVars.getCustomColumnTopicNumber(), additionName);
        fields.put("印次", printTimes);
        // Longer names first, so a name that contains another is replaced as a whole.
        List<String> names = new ArrayList<>(fields.keySet());
        names.removeIf(name -> name == null || name.isEmpty());
        // Sorted by descending length, so at each position the longest matching name wins.
        names.sort((a, b) -> b.length() - a.length());

        StringBuilder result = new StringBuilder();
        int i = 0;
        // Scans the rule left to right: at each position a field name is swapped for its value,
        // otherwise one character is copied. E.g. if the custom book name is 书名, the rule "书名-印次"
        // with book "Math" and print times "3" gives "Math-3". A null value adds nothing.
        while (i < rule.length()) {
            String matched = null;
            for (String name : names) {
                if (rule.startsWith(name, i)) {
                    matched = name;
                    break;
                }
            }
            if (matched != null) {
                String value = fields.get(matched);
                result.append(value == null ? "" : value);
                i += matched.length();
            } else {
                result.append(rule.charAt(i));
                i++;
            }
        }
        // Values can carry illegal characters too, so the whole result is cleaned. A result that
        // ends up blank, e.g. only spaces, falls back to the book name.
        String fileName = replaceIllegalChars(result.toString());
        return fileName.isEmpty() ? defaultName : fileName;
    }
}
