/*
 * A JavaFX controller for a popup that picks users by department. Opening the popup builds the
 * department tree from the data source once. Picking a tree node fills a pane with one check box
 * per user of that department, plus a select-all box. Each check box or remove-button action edits
 * selectedUserSet, then rebuilds the chip pane, re-syncs the check boxes and runs the change
 * callback, in that order. The nested data source fetches departments and caches each department's
 * user list. The chip pane reads that cache, so only departments already opened can collapse into
 * a single "all users" chip.
 */
package com.galvovex.cloudplatform.client.ui.common.revise;

import com.galvovex.cloudplatform.client.common.control.PopupButton;
import com.galvovex.cloudplatform.client.common.control.SVGIconButton;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileService;
import com.galvovex.mrp.web.jsonEntity.ClassifyTree;
import com.galvovex.mrp.web.jsonEntity.UserDetailJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PopupControl;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.TextFieldTreeCell;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;

public class UserSelectBoxController {
  @FXML
  FlowPane userListPane;
  @FXML
  PopupButton selectButton;
  @FXML
  ToggleButton classifyToggleButton;
  @FXML
  ToggleButton userToggleButton;

  @FXML
  GridPane popupRootPane;
  @FXML
  TreeView<ClassifyTree> classifyTreeView;
  @FXML
  ScrollPane userSelectScrollPane;
  @FXML
  FlowPane userSelectPane;

  /**
   * Created on first use by getDataSource with book id 0, which makes the data source fetch all
   * departments rather than those of one book. Calling setDataSource later swaps in a new, empty
   * user cache.
   */
  private UserSelectBoxDataSource dataSource;
  /**
   * Insertion order is kept, so single-user chips appear in the order users were picked.
   * Duplicates are decided by UserDetailJson equality.
   */
  private final Set<UserDetailJson> selectedUserSet = new LinkedHashSet<>();
  private Runnable selectionChangeCallback;

  public UserSelectBoxDataSource getDataSource() {
    if (dataSource == null) {
      dataSource = new UserSelectBoxDataSource(0);
    }
    return dataSource;
  }

  /**
   * 设置数据源
   *
   * @param dataSource 数据源
   */
  public void setDataSource(UserSelectBoxDataSource dataSource) {
    this.dataSource = dataSource;
  }

  @FXML
  void onShowPopup() {
    selectButton.togglePopup(this::initClassifyTree);
  }

  @FXML
  void initialize() {
    selectButton.setPopupAnchor(userListPane);
    selectButton.setPopupOffsetY(5);
    // The root TreeItem has no value, so the converter shows an empty name for null.
    classifyTreeView.setCellFactory(treeView ->
        new TextFieldTreeCell<>(FXUtil.createStringConverter(object -> object != null ? object.getName() : "")));
    // Fires on every change, including a change to no selection, which clears the user pane.
    classifyTreeView.getSelectionModel().selectedItemProperty().addListener(o -> onClassifySelChange());

    // Adding or removing chips can wrap the flow pane and change its height. The open popup is
    // then shown again 5 px below the new bottom edge, the same gap as the offset set above.
    userListPane.heightProperty().addListener(o -> {
      PopupControl popup = selectButton.getPopupControl();
      if (popup != null && popup.isShowing()) {
        // Deferred so the pane's screen bounds reflect the finished layout.
        Platform.runLater(() -> {
          Bounds bounds = userListPane.localToScreen(userListPane.getBoundsInLocal());
          double x = bounds.getMinX();
          double y = bounds.getMaxY() + 5;
          popup.show(userListPane, x, y);
          // 在组件大小变化后，让DialogPane中的chrome调整大小.
          DialogPane dlgPane = FXUtil.getAncestorOfClass(DialogPane.class, userListPane);
          if (dlgPane != null) {
            // Deferred again so the dialog window resizes after the popup has moved.
            Platform.runLater(() -> FXUtil.getWindow(userListPane).sizeToScene());
          }
        });
      }
    });
    FXUtil.justifyAlignment(classifyToggleButton);
    FXUtil.justifyAlignment(userToggleButton);
  }

  private void onClassifySelChange() {
    TreeItem<ClassifyTree> sel = classifyTreeView.getSelectionModel().getSelectedItem();
    if (sel != null && sel.getValue() != null) {
      classifyToggleButton.setText(sel.getValue().getName());
      updateUserSelectPane(sel.getValue());
    } else {
      userSelectPane.getChildren().clear();
    }
  }

  private void updateUserSelectPane(ClassifyTree selectedClassify) {
    userSelectPane.getChildren().clear();

    // Served from the data source cache after the first request for this department. An empty list
    // leaves the pane empty, with no select-all box.
    List<UserDetailJson> userList = getDataSource().getUsersOfClassify(selectedClassify);
    if (!userList.isEmpty()) {
      // The select-all box is always the first child; updateUserCheckBoxes reads it at index 0.
      CheckBox selAllCheckBox = new CheckBox("全选");
      selAllCheckBox.setOnAction(e -> {
        if (selAllCheckBox.isSelected()) {
          selectedUserSet.addAll(userList);
        } else {
          // Unchecking select-all removes only this department's users; picks from other
          // departments stay.
          userList.forEach(selectedUserSet::remove);
        }
        updateUserListPane();
        updateUserCheckBoxes();
        fireSelectionChangeEvent();
      });
      userSelectPane.getChildren().add(selAllCheckBox);
      for (UserDetailJson user : userList) {
        CheckBox checkBox = new CheckBox(user.getUserInfo().getDisplayName());
        // User data marks user check boxes; the select-all box has none, so the sync loop skips
        // it.
        checkBox.setUserData(user);
        userSelectPane.getChildren().add(checkBox);
        checkBox.setOnAction(e -> {
          if (checkBox.isSelected()) {
            selectedUserSet.add(user);
          } else {
            selectedUserSet.remove(user);
          }
          updateUserListPane();
          updateUserCheckBoxes();
          fireSelectionChangeEvent();
        });
      }
      // Brings the new check boxes in line with users already selected, such as those set through
      // setSelectedUsers.
      updateUserCheckBoxes();
    }
  }

  private void updateUserListPane() {
    // Collects users already shown through a department chip, so they get no separate chip.
    Set<UserDetailJson> excludeSet = new HashSet<>();
    userListPane.getChildren().clear();
    // Only departments whose users were loaded are in this map. Example: department A with users
    // u1 and u2, both selected, gives one chip "A全部用户" and no chips for u1 or u2. A lone selected
    // u3 gets its own chip.
    for (Map.Entry<ClassifyTree, List<UserDetailJson>> entry : getDataSource().iterateClassifyAndUsers()) {
      ClassifyTree classify = entry.getKey();
      List<UserDetailJson> users = entry.getValue();
      // 该部门下的用户都被选中了
      if (!Util.isNullOrEmpty(users) && selectedUserSet.containsAll(users)) {
        excludeSet.addAll(users);
        Label classifyLabel = new Label(classify.getName() + "全部用户");
        classifyLabel.setContentDisplay(ContentDisplay.RIGHT);
        SVGIconButton removeButton = new SVGIconButton();
        removeButton.setIconName("icon_cross");
        removeButton.setScale(0.6);
        classifyLabel.setGraphic(removeButton);
        removeButton.setOnAction(e -> {
          // Removes every user of this department, including users that were also picked through
          // another department.
          users.forEach(selectedUserSet::remove);
          updateUserListPane();
          updateUserCheckBoxes();
          fireSelectionChangeEvent();
        });

        userListPane.getChildren().add(classifyLabel);
      }
    }
    for (UserDetailJson user : selectedUserSet) {
      if (!excludeSet.contains(user)) {
        Label userLabel = new Label(user.getUserInfo().getDisplayName());
        userLabel.setContentDisplay(ContentDisplay.RIGHT);
        SVGIconButton removeButton = new SVGIconButton();
        removeButton.setIconName("icon_cross");
        removeButton.setScale(0.6);
        userLabel.setGraphic(removeButton);
        removeButton.setOnAction(e -> {
          selectedUserSet.remove(user);
          updateUserListPane();
          updateUserCheckBoxes();
          fireSelectionChangeEvent();
        });

        userListPane.getChildren().add(userLabel);
      }
    }
  }


  private void fireSelectionChangeEvent() {
    if (selectionChangeCallback != null) {
      selectionChangeCallback.run();
    }
  }

  private void updateUserCheckBoxes() {
    // The pane is empty when no department is selected or the department has no users; this guard
    // keeps get(0) below from failing.
    if (!userSelectPane.getChildren().isEmpty()) {
      boolean allSelected = true;
      for (Node child : userSelectPane.getChildren()) {
        // Every child here is a check box, since updateUserSelectPane adds nothing else.
        CheckBox checkBox = (CheckBox) child;
        Object user = checkBox.getUserData();
        if (user instanceof UserDetailJson) {
          boolean sel = selectedUserSet.contains(user);
          checkBox.setSelected(sel);
          if (!sel) {
            allSelected = false;
          }
        }
      }
      // Checked only when every user box is checked.
      CheckBox selAllCheckBox = (CheckBox) userSelectPane.getChildren().get(0);
      selAllCheckBox.setSelected(allSelected);
    }
  }

  private void initClassifyTree() {
    // The tree is built once; a non-null root means later openings reuse it.
    if (classifyTreeView.getRoot() == null) {
      TreeItem<ClassifyTree> root = new TreeItem<>();
      root.setExpanded(true);
      List<ClassifyTree> rootClassifies = getDataSource().getRootClassifies();
      // getRootClassifies can return null when the service returned no data; the tree is then
      // left unbuilt so a later opening queries again.
      if (rootClassifies == null) {
        return;
      }
      for (ClassifyTree ct : rootClassifies) {
        root.getChildren().add(createClassifyTreeItem(ct));
      }
      classifyTreeView.setRoot(root);
      // Selecting the first department fires the selection listener, which loads and shows its
      // users.
      if (!root.getChildren().isEmpty()) {
        classifyTreeView.getSelectionModel().select(root.getChildren().get(0));
      }
    }
  }

  /**
   * Recursive and fully expanded. Children come from the tree that convertListToTree links up.
   */
  private TreeItem<ClassifyTree> createClassifyTreeItem(ClassifyTree ct) {
    TreeItem<ClassifyTree> treeItem = new TreeItem<>(ct);
    treeItem.setExpanded(true);
    if (!Util.isNullOrEmpty(ct.getChildren())) {
      for (ClassifyTree child : ct.getChildren()) {
        treeItem.getChildren().add(createClassifyTreeItem(child));
      }
    }
    return treeItem;
  }


  @FXML
  void onSelectClassify() {
    // The department toggle also sets the user toggle, and shows or hides both the tree and the
    // user pane together.
    boolean b = classifyToggleButton.isSelected();
    userToggleButton.setSelected(b);
    classifyTreeView.setVisible(b);
    userSelectScrollPane.setVisible(b);
  }

  @FXML
  void onSelectUser() {
    userSelectScrollPane.setVisible(userToggleButton.isSelected());
  }

  /**
   * A read-only live view; it reflects later changes to the selection.
   */
  public Set<UserDetailJson> getSelectedUsers() {
    return Collections.unmodifiableSet(selectedUserSet);
  }

  /**
   * Replaces the whole selection but does not run the change callback. A null argument makes
   * addAll throw NullPointerException after the old selection is already cleared.
   */
  public void setSelectedUsers(Set<UserDetailJson> users) {
    selectedUserSet.clear();
    selectedUserSet.addAll(users);
    updateUserListPane();
    updateUserCheckBoxes();
  }

  /**
   * Returns the chip texts, so a fully selected department is one entry rather than one per user.
   * Every child is a Label, as updateUserListPane adds only labels.
   */
  public List<String> getSelectedUsersDisplay() {
    return userListPane.getChildren().stream().map(n -> ((Label) n).getText()).collect(Collectors.toList());
  }

  public void setSelectionChangeCallback(Runnable selectionChangeCallback) {
    this.selectionChangeCallback = selectionChangeCallback;
  }

  /**
   * 在弹出窗口中显示选择用户面板
   */
  public void showUserSelectPopup(Node anchor) {
    final String cssFilePath = "/css/revise/UserSelectBox.css";
    // The contains check keeps repeated calls from adding the stylesheet more than once.
    if (!popupRootPane.getStylesheets().contains(cssFilePath)) {
      popupRootPane.getStylesheets().add(cssFilePath);
    }
    // Replaces the anchor set to userListPane in initialize.
    selectButton.setPopupAnchor(anchor);
    selectButton.togglePopup(this::initClassifyTree);
  }

  public static class UserSelectBoxDataSource {
    private final FileService fileService;
    private final long bookId;
    // this is a tree
    private List<ClassifyTree> rootClassifies;
    /**
     * Caches each department's users by ClassifyTree key, in the order departments were first
     * loaded; the chip pane iterates it in that order.
     */
    private final Map<ClassifyTree, List<UserDetailJson>> classifyUserListMap =
        new LinkedHashMap<>();

    public UserSelectBoxDataSource(long bookId) {
      this.fileService = ServiceFactory.defaultInstance().getServiceImpl(FileService.class);
      this.bookId = bookId;
    }

    /**
     * 返回树状结构的root 结点
     *
     * @return 部门树的root 结点
     *
     */
    public List<ClassifyTree> getRootClassifies() {
      // Fetched once and then cached. A null or empty response leaves the field null, so the next
      // call asks the service again.
      if (rootClassifies == null) {
        ClientResponse<List<ClassifyTree>> resp;
        // A positive book id limits departments to that book; zero or a negative id fetches all of
        // them.
        if (bookId > 0) {
          resp = fileService.getClassifiesByBookId(bookId);
        } else {
          resp = fileService.getClassifies();
        }
        if (resp != null && !Util.isNullOrEmpty(resp.getData())) {
          rootClassifies = convertListToTree(resp.getData());
        }
      }
      return rootClassifies;
    }

    /**
     * Links a flat list into a tree through parentId. A parentId of 0 or less marks a root, and a
     * node whose parent id is absent is dropped. Example: 1 (parent 0), 2 (parent 1), 3 (parent 9)
     * gives roots [1], 1's children [2], and 3 is dropped. Order follows HashMap iteration, and a
     * repeated id keeps the last node.
     */
    private List<ClassifyTree> convertListToTree(List<ClassifyTree> classifyTreeList) {
      Map<Integer, ClassifyTree> idClassifyMap = new HashMap<>();
      for (ClassifyTree classify : classifyTreeList) {
        idClassifyMap.put(classify.getId(), classify);
      }
      List<ClassifyTree> roots = new ArrayList<>();
      for (ClassifyTree classifyTree : idClassifyMap.values()) {
        if (classifyTree.getParentId() <= 0) {
          roots.add(classifyTree);
        } else {
          ClassifyTree parent = idClassifyMap.get(classifyTree.getParentId());
          if (parent != null) {
            // Children are attached to the response objects themselves; this is run only once,
            // because the result is cached.
            List<ClassifyTree> children = parent.getChildren();
            if (children == null) {
              children = new ArrayList<>();
              parent.setChildren(children);
            }
            children.add(classifyTree);
          }
        }
      }
      return roots;
    }

    /**
     * 获取指定部门所有的用户
     *
     * @param classify 部门结点
     *
     * @return 用户列表 / Collections.emptyList();
     *
     */
    public List<UserDetailJson> getUsersOfClassify(final ClassifyTree classify) {
      // Caches whatever comes back, including an empty list after a failed response, so that
      // department is not fetched again. The response is a map keyed by department id, and only
      // this department's entry is used.
      return classifyUserListMap.computeIfAbsent(classify, c -> {
        ClientResponse<Map<Integer, List<UserDetailJson>>> resp = fileService.getAllChildrenClassifyById(c.getId());
        if (resp != null && resp.getData() != null) {
          List<UserDetailJson> users = resp.getData().get(c.getId());
          return users == null ? Collections.emptyList() : users;
        }
        return Collections.emptyList();
      });
    }

    /**
     * 迭代部门-用户List Map集合
     *
     * @return Map的Set迭代器
     *
     */
    public Iterable<Map.Entry<ClassifyTree, List<UserDetailJson>>> iterateClassifyAndUsers() {
      // A live view of the cache, covering only departments fetched so far.
      return classifyUserListMap.entrySet();
    }

  }

}
