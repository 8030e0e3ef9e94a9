/*
 * Controls an FXML dialog for picking users: a classify tree and a search box filter a table of
 * all users, and picked users move into a separate list. Users and classifies are loaded once in
 * initialize. showDialog then applies the exclusion flag and preselected IDs, shows a modal dialog
 * and hands the chosen account IDs to a callback. The table shows a FilteredList whose predicate
 * updateUserTableViewFilter rebuilds whenever the tree selection, the search text or the picked
 * list changes, so a user sits in either the table or the picked list, not both.
 */
package com.galvovex.cloudplatform.client.ui.common;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.control.SearchBox;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileService;
import com.galvovex.mrp.web.jsonEntity.AccountJson;
import com.galvovex.mrp.web.jsonEntity.ClassifyTree;
import com.galvovex.mrp.web.jsonEntity.UserDetailJson;
import com.galvovex.mrp.web.jsonEntity.UserInfoJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.TextFieldTreeCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

/**
 * 用户选择对话框控制器
 */
public class UserSelectionDialogController {

    /**
     * Obtained once when the controller is constructed and used by both loading methods in
     * initialize.
     */
    private final FileService fileService = ServiceFactory.defaultInstance().getServiceImpl(FileService.class);


    @FXML
    GridPane rootPane;

    @FXML
    TreeView<ClassifyTree> classifyTreeView;

    @FXML
    SearchBox searchTextField;

    @FXML
    TableView<UserDetailJson> userTableView;

    @FXML
    TableColumn<UserDetailJson, String> nameColumn;

    @FXML
    TableColumn<UserDetailJson, String> classifyColumn;

    @FXML
    ListView<UserDetailJson> selectedUserListView;


    /**
     * Filled only by loadAllUsers; the table never shows this list directly, only its filtered
     * view.
     */
    private final ObservableList<UserDetailJson> allUserList = FXCollections.observableArrayList();
    private final FilteredList<UserDetailJson> filteredUserList = new FilteredList<>(allUserList);

    /**
     * Read by the filter predicate; it stays false until showDialog sets it.
     */
    private boolean excludeCurrentLoginUser;

    @FXML
    void initialize() {
        // The tree is built and its root selected before the selection listener below is added, so
        // no filtering runs here; the predicate is first set in showDialog.
        initClassifyTree();
        loadAllUsers();

        classifyTreeView.setCellFactory(treeView -> new TextFieldTreeCell<>(FXUtil.createStringConverter(ClassifyTree::getName)));

        selectedUserListView.setCellFactory(listView -> new UserDisplayNameListCell());

        // Clearing the selection is undone through runLater, which restores the previous item
        // after the listener returns instead of changing the selection inside it.
        classifyTreeView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null) {
                //不允许取消选择
                Platform.runLater(() -> {
                    classifyTreeView.getSelectionModel().select(oldValue);
                });
            } else {
                updateUserTableViewFilter();
            }
        });

        nameColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getUserInfo().getDisplayName()));

        classifyColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getAcc().getClassifyName()));

        userTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        selectedUserListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        userTableView.setItems(filteredUserList);

        //筛选
        searchTextField.setPromptText("请输入姓名或" + GlobalVars.getCustomColumnDepartment() + "进行查询");
        searchTextField.textProperty().addListener((InvalidationListener) o -> updateUserTableViewFilter());

    }

    //更新已加载用户筛选条件
    private void updateUserTableViewFilter() {
        TreeItem<ClassifyTree> selTreeItem = classifyTreeView.getSelectionModel().getSelectedItem();
        ClassifyTree classify = selTreeItem == null ? null : selTreeItem.getValue();
        // The synthetic root "全部" has ID -1, so any ID of 0 or less shows users of every classify.
        int classifyId = classify == null ? -1 : classify.getId();

        // The text is captured when the predicate is built, so the predicate must be rebuilt
        // whenever the text changes, which the listener in initialize does.
        String text = searchTextField.getText();
        filteredUserList.setPredicate(user -> {
            AccountJson acc = user.getAcc();
            UserInfoJson userInfo = user.getUserInfo();
                    /*符合条件则：
                    1. 部门为全部或等于用户的所属部门
                    2. 需要时排除当前登录用户
                    3. 不在已选择的列表中
                    4. 当前关键字筛选条件为空或者用户的姓名包含当前关键字筛选条件或者用户的所属部门包含当前关键字筛选条件
                     */
            String classifyName = acc.getClassifyName();
            String userName = userInfo.getDisplayName();
            // Keyword matching uses String.contains, so it is case-sensitive and matches a
            // substring of either the display name or the classify name. The picked-list check
            // compares users with equals.
            return (classifyId <= 0 || acc.getClassifyId() == classifyId)
                    && (!excludeCurrentLoginUser || user.getAcc().getId() != GlobalVars.getLoginUserId())
                    && !selectedUserListView.getItems().contains(user)
                    && (Util.isNullOrEmpty(text)
                    || userName.contains(text)
                    || classifyName.contains(text)
            );

        });
    }


    private void loadAllUsers() {
        // Called with -1, the same ID as the synthetic root. The map keys are dropped, and the
        // user lists are flattened into one list in the map's iteration order.
        ClientResponse<Map<Integer, List<UserDetailJson>>> respUser = fileService.getAllChildrenClassifyById(-1);
        allUserList.setAll(respUser.getData().entrySet().stream().flatMap(entry -> entry.getValue().stream()).collect(Collectors.toList()));
    }


    private void initClassifyTree() {
        ClientResponse<List<ClassifyTree>> resp = fileService.getClassifies();
        ClassifyTree rootClassify = new ClassifyTree();
        rootClassify.setId(-1);
        rootClassify.setName("全部");

        Map<Integer, TreeItem<ClassifyTree>> classifyIdTreeItemMap = new HashMap<>();

        TreeItem<ClassifyTree> rootTreeItem = new TreeItem<>(rootClassify);
        rootTreeItem.setExpanded(true);
        classifyIdTreeItemMap.put(rootClassify.getId(), rootTreeItem);

        List<ClassifyTree> classifyList = resp.getData();
        // The first pass registers every classify by ID, alongside the root already stored under
        // -1.
        for (ClassifyTree classify : classifyList) {
            classifyIdTreeItemMap.put(classify.getId(), new TreeItem<>(classify));
        }

        // The second pass links each item under its parent. A null or non-positive parent ID means
        // the root, and an item whose parent ID is not in the map is left out of the tree.
        // Children are added in HashMap iteration order, not in response order.
        for (TreeItem<ClassifyTree> treeItem : classifyIdTreeItemMap.values()) {
            ClassifyTree classify = treeItem.getValue();
            if (classify != null && classify != rootClassify) {
                Integer parentId = classify.getParentId();
                if (parentId == null || parentId <= 0) {
                    parentId = rootClassify.getId();
                }
                TreeItem<ClassifyTree> parentTreeItem = classifyIdTreeItemMap.get(parentId);
                if (parentTreeItem != null) {
                    parentTreeItem.getChildren().add(treeItem);
                }
            }
        }
        classifyTreeView.setRoot(rootTreeItem);
        // Selecting the root makes "全部" the starting filter.
        classifyTreeView.getSelectionModel().select(rootTreeItem);
    }


    /**
     * 显示对话框
     *
     * @param title                对话框标题
     * @param confirmButtonText    确定按钮文字
     * @param excludeCurrentLoginUser        是否排除当前登录用户
     * @param confirmCallback               点击确定按钮的回调
     */
    public void showDialog(Window window, String title, String confirmButtonText, boolean excludeCurrentLoginUser, List<Integer> preSelectUserIdList, Function<List<Integer>, Boolean> confirmCallback) {
        this.excludeCurrentLoginUser = excludeCurrentLoginUser;
        // Only users already in allUserList can be preselected; an ID with no matching account is
        // ignored.
        if (!Util.isNullOrEmpty(preSelectUserIdList)){
            for (UserDetailJson user: allUserList) {
                if (preSelectUserIdList.contains(user.getAcc().getId())){
                    selectedUserListView.getItems().add(user);
                }
            }
        }
        // Refreshes the filter so the preselected users, and the current login user if requested,
        // drop out of the table.
        updateUserTableViewFilter();


        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(window);
        dialog.setTitle(title);
        dialog.setResizable(true);
        DialogPane dialogPane = dialog.getDialogPane();
        dialogPane.setContent(rootPane);

        ButtonType confirmBtnType = new ButtonType(confirmButtonText, ButtonBar.ButtonData.OK_DONE);

        dialogPane.getButtonTypes().setAll(confirmBtnType, ButtonType.CANCEL);

        // The filter runs before the dialog closes. When the callback returns false the event is
        // consumed and the dialog stays open.
        FXUtil.addButtonTypeActionEventFilter(dialogPane, confirmBtnType, event -> {
            //选择的用户列表
            List<Integer> selectedUserIdList = selectedUserListView.getItems().stream().map(user -> user.getAcc().getId()).collect(Collectors.toList());

            Boolean ret = confirmCallback.apply(selectedUserIdList);
            if (!ret) {
                event.consume();
            }
        });

        // Blocks until the dialog closes. Cancel closes it without calling the callback.
        dialog.showAndWait();
    }

    @FXML
    void onAdd() {
        ObservableList<UserDetailJson> selectedUsers = userTableView.getSelectionModel().getSelectedItems();
        if (!Util.isNullOrEmpty(selectedUsers)) {
            // Refreshing after the add moves these users out of the table, which also stops them
            // from being added twice.
            selectedUserListView.getItems().addAll(selectedUsers);
            updateUserTableViewFilter();
        }
    }

    @FXML
    void onRemove() {
        ObservableList<UserDetailJson> selectedUsers = selectedUserListView.getSelectionModel().getSelectedItems();
        if (!Util.isNullOrEmpty(selectedUsers)) {
            // Removed users reappear in the table if they still match the classify and text
            // filters.
            selectedUserListView.getItems().removeAll(selectedUsers);
            updateUserTableViewFilter();
        }
    }

    @FXML
    void onUserListViewMousePress(MouseEvent mouseEvent) {
        // Acts on every even click count, so a double click acts, and a fourth click in the same
        // sequence acts again. This handler removes the selected users from the picked list.
        if (mouseEvent.getClickCount() % 2 == 0) {
            onRemove();
        }
    }

    @FXML
    void onSelectedUserTableViewMousePress(MouseEvent mouseEvent) {
        // On the same even click counts, this handler adds the table's selected users to the
        // picked list.
        if (mouseEvent.getClickCount() % 2 == 0) {
            onAdd();
        }
    }
}
