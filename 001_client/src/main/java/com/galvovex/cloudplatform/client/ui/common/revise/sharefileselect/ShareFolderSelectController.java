/*
 * Shows a checkbox tree of shared directories in a JavaFX dialog and turns the folders the user
 * ticks into an upload task that is posted on the EventBus. loadRootFolder fetches the top level
 * from ReviseService. Ticking a folder that has no children yet starts a
 * RefreshSubFolderOfRootTask thread, which fills that folder through loadSubFileFromServer. The
 * shared loading property drives the progress box. The files list and rootPathInit carry the
 * selection from a contact walk into the task it builds. Clicks on the header label and the sort
 * combo reorder the tree using the comparator factories further down.
 */
package com.galvovex.cloudplatform.client.ui.common.revise.sharefileselect;

import com.galvovex.cloudplatform.client.common.control.SearchBox;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.cloudplatform.client.ui.common.tasklist.TaskEvent;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadMaterialTaskParam;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadShareResourceTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadTaskResource;
import com.galvovex.cloudplatform.client.ui.publisher.collect.BookService;
import com.galvovex.cloudplatform.client.ui.publisher.collect.ImportFileBookLogListController;
import com.galvovex.mrp.web.jsonEntity.UploadFileShareDirJson;
import com.galvovex.mrp.web.jsonEntity.UploadShareFileInfoJson;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

public class ShareFolderSelectController {

  @FXML
  private TreeTableView<UploadFileShareDirJson> shareDirTreeTableView;

  @FXML
  private TreeTableColumn<UploadFileShareDirJson, UploadFileShareDirJson> nameTreeTableColumn;

  @FXML
  private TreeTableColumn<UploadFileShareDirJson, String> sizeTreeTableColumn;

  @FXML
  private TreeTableColumn<UploadFileShareDirJson, String> timeTreeTableColumn;

  @FXML
  private ComboBox<FileFilter> filterComboBox;

  @FXML
  private ComboBox<ShareFolderSortType> FolderSortComboBox;

  @FXML
  private SearchBox searchTextField;

  @FXML
  private BorderPane rootPane;

  @FXML
  private HBox loadProgressBox;

  @FXML
  private Button batchImportFileHistory;

  @FXML
  private CheckBox isAutoIssueCheckBox;

  /**
   * Re-entrancy guard for ResTreeItemSelectHandler: while one handler cascades a tick down a
   * subtree, the listeners fired on each descendant return at once instead of cascading again.
   */
  private boolean skipTreeItemSelectEvent = false;
  private int componentId;
  private long bookId;
  /**
   * Batch flag handed unchanged to the import-history dialog in onBatchImportFileHistory.
   */
  private int bacthFalg;
  /**
   * Bound to the visibility of loadProgressBox in initialize; loadSubFileFromServer sets it only
   * through Platform.runLater, so every change happens on the FX thread.
   */
  private BooleanProperty loading = new SimpleBooleanProperty(false);
  private BookService bookService = ServiceFactory.defaultInstance().getServiceImpl(BookService.class);
  protected static Logger logger = Util.getLogger("ShareFolderSelectController");
  /**
   * Appended to by startContactResources and startBatchContactResources, then turned into
   * UploadTaskResource entries and handed to the UploadShareResourceTask.
   */
  private List<UploadShareFileInfoJson> files = new ArrayList<>();
  /**
   * Name of the top-level folder under which a ticked item was last found; each hit overwrites it,
   * so after a walk over several top-level folders it holds the last one.
   */
  private String rootPathInit;
  /**
   * Sort state of each header label built by addSortMethod, stored as "ASC" or "DESC"; the click
   * handler reads it to decide the next direction.
   */
  private HashMap<Label, String> orderMap = new HashMap<>();


  @FXML
  void initialize() {
    filterComboBox.getItems().addAll(FileFilter.values());
    filterComboBox.getSelectionModel().select(0);
    // Switching the filter asks the root to rebuild its visible children from the chosen filter's
    // expressions.
    filterComboBox.getSelectionModel().selectedItemProperty().addListener((InvalidationListener) e -> {
      ShareFileCheckBoxTreeItem root = (ShareFileCheckBoxTreeItem) shareDirTreeTableView.getRoot();
      root.refreshChildren(filterComboBox.getSelectionModel().getSelectedItem().getExpressions());
    });

    FolderSortComboBox.getItems().addAll(ShareFolderSortType.values());
    FolderSortComboBox.getSelectionModel().select(0);
    // The combo holds a single value, FileName with index 1, so this always passes 1 and true to
    // the root's onSortFolderTree.
    FolderSortComboBox.getSelectionModel().selectedItemProperty().addListener((InvalidationListener) e -> {
      ShareFileCheckBoxTreeItem root = (ShareFileCheckBoxTreeItem) shareDirTreeTableView.getRoot();
      int sortType = FolderSortComboBox.getSelectionModel().getSelectedItem().getSortTypeindex();
      root.onSortFolderTree(sortType, true);
    });

    // The name column's cell value is the whole JSON object rather than a string, so
    // FileCheckBoxTreeTableCell can draw both the checkbox and the name, and it gets the
    // controller for callbacks.
    nameTreeTableColumn.setCellValueFactory((param) -> new ReadOnlyObjectWrapper<>(param.getValue().getValue()));
    nameTreeTableColumn.setCellFactory((column) -> {
      return new FileCheckBoxTreeTableCell(shareDirTreeTableView,this);
    });

    // 文件大小转换，将byte的大小转换成其他的单位
    sizeTreeTableColumn.setCellValueFactory((param) -> {
      String fileSizeStr = "";
      long fileSize = param.getValue().getValue().getFileSize();
      // A negative size is left blank rather than formatted.
      if(fileSize>=0){
        fileSizeStr= Util.formatFileSize(fileSize);
      }

      // Folders always show an empty size, whatever value the server sent.
      if (!param.getValue().getValue().isFile()) {
        fileSizeStr = "";
      }

      return new ReadOnlyStringWrapper(fileSizeStr);

    });
    // 文件时间转换为字符串
    timeTreeTableColumn.setCellValueFactory((param) -> {
      if (param.getValue().getValue().isFile()) {
        Calendar modifyTime = param.getValue().getValue().getUpdateTime();
        // A file with no update time shows an empty string; folders get an empty wrapper.
        String modifyTimeStr = modifyTime == null ? "" : Util.DEFAULT_DATE_TIME_FORMAT.get().format(modifyTime.getTime());
        return new ReadOnlyStringWrapper(modifyTimeStr);
      }
      return new ReadOnlyStringWrapper();
    });


    shareDirTreeTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    // Search text drives row selection, not the checkboxes: each change clears the selection and
    // then selects every node whose name matches.
    searchTextField.textProperty().addListener((InvalidationListener) (o) -> {
      shareDirTreeTableView.getSelectionModel().clearSelection();
      updateTreeItemSelection(shareDirTreeTableView.getRoot(), searchTextField.getText());
    });

    loadProgressBox.visibleProperty().bind(loading);

    /**
     * 列标签设置排序标志,可根据需要改变排序方法（排序参数值为0-3）
     */
    addSortMethod(nameTreeTableColumn, 1);

  }

  public void setComponentId(int componentId) {
    this.componentId = componentId;
  }

  public void setBookId(long bookId) {
    this.bookId = bookId;
  }

  public void setBacthFalg(int bacthFalg) {
    this.bacthFalg = bacthFalg;
  }

  /**
   * A null parent tells loadSubFileFromServer to fetch the top level and replace the whole root.
   */
  public void loadRootFolder() {
    loadSubFileFromServer(null);
  }

  void loadSubFile(ShareFileCheckBoxTreeItem parentTreeItem) {
    System.out.println("加载子文件夹" + parentTreeItem.getValue().getPath() + parentTreeItem.getValue().getName());

    // An item already marked as loading does not start a second thread.
    if (!parentTreeItem.isLoading()) {
      new Thread(new RefreshSubFolderOfRootTask(parentTreeItem, this)).start();
    }
  }

  /**
   * 根据topId read子文件和目录数据并生成树节点
   *
   * @param parentTreeItem 父
   */
  void loadSubFileFromServer(ShareFileCheckBoxTreeItem parentTreeItem) {
    // Runs on a worker thread when called from RefreshSubFolderOfRootTask. The alert paths
    // therefore reset loading inside Platform.runLater, and the other updates to loading go the same way.
    Platform.runLater(() -> loading.set(true));
    // Requests the server's isAll mode only when the parent is already ticked; the top-level
    // request (null parent) never uses it.
    boolean isAll = parentTreeItem != null && parentTreeItem.isSelected();
    ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
    ClientResponse<List<UploadFileShareDirJson>> uploadSameFileNameRes;
    try {
      // The top level is requested with topId -1 and an empty path; a child request reuses the
      // parent's topId and path.
      uploadSameFileNameRes = reviseService.getShareFiles(parentTreeItem == null ? -1 : parentTreeItem.getValue()
        .getTopId(), parentTreeItem == null ? "" : parentTreeItem.getValue().getPath(), isAll, false);
    } catch (Exception e) {
      e.printStackTrace();
      // Clearing the parent's loading flag on failure lets a later tick call loadSubFile for it
      // again.
      if (parentTreeItem != null) {
        parentTreeItem.setLoading(false);
      }
      Platform.runLater(() -> {
        FXUtil.showAlert(Alert.AlertType.ERROR, rootPane.getScene().getWindow(), "获取共享目录信息失败！");
        loading.set(false);
      });
      return;
    }
    // Any non-zero code counts as failure; the server message, when present, is added on a new
    // line after the fixed text.
    if (uploadSameFileNameRes.getCode() != 0) {
      if (parentTreeItem != null) {
        parentTreeItem.setLoading(false);
      }
      Platform.runLater(() -> {
        String msg = "获取共享目录信息失败！";
        if (uploadSameFileNameRes.getMessage() != null) {
          msg = msg + "\n" + "原因：" + uploadSameFileNameRes.getMessage();
        }
        FXUtil.showAlert(Alert.AlertType.ERROR, rootPane.getScene().getWindow(), msg);
        loading.set(false);
      });
      return;
    }
    // The loading reset is queued after the addSubFolder runnables queued inside
    // onRefreshResourceFsTree, and runLater runs in order, so the progress box hides only after
    // the new items are attached.
    onRefreshResourceFsTree(uploadSameFileNameRes.getData(), parentTreeItem);
    Platform.runLater(() -> loading.set(false));
  }

  /**
   * 刷新资源树
   *
   * @param resourceDirList 位置树数据
   */
  private void onRefreshResourceFsTree(List<UploadFileShareDirJson> resourceDirList, ShareFileCheckBoxTreeItem parentTreeItem) {
    // Null parent: build a new root, attach every top-level entry unticked and install it as the
    // table root.
    if (parentTreeItem == null) {
      ShareFileCheckBoxTreeItem rootTreeItem = new ShareFileCheckBoxTreeItem();
      // The root is independent, so in CheckBoxTreeItem terms its own check state is not tied to
      // its children; propagating ticks downward is left to ResTreeItemSelectHandler.
      rootTreeItem.setIndependent(true);

      if (resourceDirList != null) {
        for (UploadFileShareDirJson resFSItem : resourceDirList) {
          ShareFileCheckBoxTreeItem resFsTreeItem = new ShareFileCheckBoxTreeItem(resFSItem, true);
          // The listener is attached before setSelected, so a true value below fires
          // ResTreeItemSelectHandler at once.
          resFsTreeItem.selectedProperty().addListener(new ResTreeItemSelectHandler(resFsTreeItem));
          resFsTreeItem.setExpanded(true);
          resFsTreeItem.setSelected(false);
          rootTreeItem.addSubFolder(resFsTreeItem);
        }
      }
      shareDirTreeTableView.setRoot(rootTreeItem);
    } else if (resourceDirList != null) {
      // Child items start ticked when their parent is ticked; the handler fired by that tick finds
      // no children yet and calls loadSubFile for any folder among them.
      for (UploadFileShareDirJson resFSItem : resourceDirList) {
        ShareFileCheckBoxTreeItem resFsTreeItem = new ShareFileCheckBoxTreeItem(resFSItem, false);
        resFsTreeItem.selectedProperty().addListener(new ResTreeItemSelectHandler(resFsTreeItem));
        resFsTreeItem.setExpanded(true);
        resFsTreeItem.setSelected(parentTreeItem.isSelected());
        // This branch runs on the worker thread, so attaching to the live tree is queued to the FX
        // thread; siblings keep the server's order because runLater is FIFO.
        Platform.runLater(() -> parentTreeItem.addSubFolder(resFsTreeItem));
        // Children nested in the response are built recursively under the new item, and their
        // attach runnables are queued after the one for their own parent.
        if (resFSItem.getChildren() != null && resFSItem.getChildren().size() > 0) {
          onRefreshResourceFsTree(resFSItem.getChildren(), resFsTreeItem);
        }
      }
    }
  }


  /**
   * 上传任务
   */
  public void doContact(BookFsApiJson selectedFolderFsItem, String componentName, int distributeId) {
    // Only the top-level items are checked for a running load before anything is collected.
    for (TreeItem<UploadFileShareDirJson> treeItem : shareDirTreeTableView.getRoot().getChildren()) {
      ShareFileCheckBoxTreeItem item = (ShareFileCheckBoxTreeItem) treeItem;
      if (item.isLoading()) {
        FXUtil.showAlert(Alert.AlertType.INFORMATION, rootPane.getScene().getWindow(), "请加载完毕之后再上传，防止遗漏文件！");
        return;
      }
    }

    // Each top-level item starts the walk with path "\\" and its own name as rootPath.
    for (TreeItem<UploadFileShareDirJson> treeItem : shareDirTreeTableView.getRoot().getChildren()) {
      startContactResources((CheckBoxTreeItem<UploadFileShareDirJson>) treeItem, "\\", treeItem.getValue()
        .getName(), true);
    }
    // Every collected entry becomes an UploadTaskResource with its path, an empty string, its
    // share directory id and false.
    if (files != null && files.size() > 0) {
      List<UploadTaskResource> uploadResList = new ArrayList<>();
      for (UploadShareFileInfoJson json : files) {
        UploadTaskResource res = new UploadTaskResource(json.getFilePath(), "", json.getShareDirId(),false);
        uploadResList.add(res);
      }
      // 责编素材任务关联信息
      UploadShareResourceTask task = new UploadShareResourceTask(selectedFolderFsItem.getBookId(), componentId,
        selectedFolderFsItem.getId(), distributeId, files, rootPathInit, false, uploadResList,
        new UploadMaterialTaskParam(selectedFolderFsItem.getBookId(), componentName, selectedFolderFsItem.getId(),
          selectedFolderFsItem.getNodeType(), distributeId));
      // The task only runs once a TaskEvent listener on the EventBus picks it up; nothing here
      // waits for it.
      EventBus.getInstance().fireEvent(new TaskEvent(0, task));
    } else {
      logger.info("请选中要共享关联的目录！");
      FXUtil.showAlert(Alert.AlertType.WARNING, rootPane.getScene().getWindow(), "请选中要共享关联的目录！");
    }
  }

  /**
   * A ticked node is added as one entry and its descendants are not visited, so a fully ticked
   * subtree yields a single entry. Example: top-level A unticked, child B ticked, child C unticked
   * holding ticked D gives files B and D, with rootPathInit "A".
   */
  private void startContactResources(CheckBoxTreeItem<UploadFileShareDirJson> treeItem, String path, String
    rootPath, boolean isDirRoot) {
    UploadFileShareDirJson resFsItem = treeItem.getValue();
    if (treeItem.isSelected() && resFsItem != null) {
      rootPathInit = rootPath;
      files.add(new UploadShareFileInfoJson(resFsItem.getPath(), resFsItem.getName(), resFsItem.getTopId(), true));
    } else {
      for (TreeItem<UploadFileShareDirJson> childTreeItem : treeItem.getChildren()) {
        startContactResources((CheckBoxTreeItem<UploadFileShareDirJson>) childTreeItem, isDirRoot ? "" : path +
          "\\" + resFsItem.getName(), rootPath, false);
      }
    }
  }


  /**
   * 批量上传任务
   */
  public void doBatchContact() {
    for (TreeItem<UploadFileShareDirJson> treeItem : shareDirTreeTableView.getRoot().getChildren()) {
      ShareFileCheckBoxTreeItem item = (ShareFileCheckBoxTreeItem) treeItem;
      if (item.isLoading()) {
        FXUtil.showAlert(Alert.AlertType.INFORMATION, rootPane.getScene().getWindow(), "请加载完毕之后再上传，防止遗漏文件！");
        return;
      }
    }

    for (TreeItem<UploadFileShareDirJson> treeItem : shareDirTreeTableView.getRoot().getChildren()) {
      startBatchContactResources((CheckBoxTreeItem<UploadFileShareDirJson>) treeItem, "\\", treeItem.getValue()
        .getName(), true);
    }
    if (files != null && files.size() > 0) {
      List<UploadTaskResource> uploadResList = new ArrayList<>();
      for (UploadShareFileInfoJson json : files) {
        UploadTaskResource res = new UploadTaskResource(json.getFilePath(), "", json.getShareDirId(),false);
        uploadResList.add(res);
      }
      // 批量关联上传任务
      UploadShareResourceTask task = new UploadShareResourceTask(isAutoIssueCheckBox.isSelected(), files, rootPathInit,
        true, uploadResList);
      EventBus.getInstance().fireEvent(new TaskEvent(0, task));
    } else {
      logger.info("批量关联上传请选中共享文件夹下的第一级书目目录！");
      FXUtil.showAlert(Alert.AlertType.WARNING, rootPane.getScene().getWindow(), "批量关联上传请选中共享文件夹下的第一级书目目录！");
    }
  }

  /**
   * Looks one level down only. Example: with top-level S holding ticked X and unticked Y
   * containing ticked Z, only X is added; S itself and Z are never added.
   */
  private void startBatchContactResources(CheckBoxTreeItem<UploadFileShareDirJson> treeItem, String path, String
    rootPath, boolean isDirRoot) {
    for (TreeItem<UploadFileShareDirJson> childTreeItem : treeItem.getChildren()) {
      UploadFileShareDirJson resFsItem = childTreeItem.getValue();
      if (((CheckBoxTreeItem<UploadFileShareDirJson>) childTreeItem).isSelected()) {
        rootPathInit = rootPath;
        files.add(new UploadShareFileInfoJson(resFsItem.getPath(), resFsItem.getName(), resFsItem.getTopId(), true));
      }
    }
  }

  @FXML
  void onBatchImportFileHistory() {
    // Loads the import-history dialog and passes it the component id, batch flag and book id set
    // on this controller.
    FXMLHelper.LoadResult result = FXMLHelper.loadFXML(this.getClass(), "/fxml/publisher/ImportFileBookLog" +
      ".fxml");
    ImportFileBookLogListController controller = (ImportFileBookLogListController) result.getController();
    controller.setComponentId(componentId);
    controller.setBatchFlag(bacthFalg);
    controller.setBookId(bookId);
    controller.showDialog(rootPane.getScene().getWindow());
  }


  /**
   * 根据搜索字符串，更新树节点选择状态
   */
  private void updateTreeItemSelection(TreeItem<UploadFileShareDirJson> treeItem, String text) {
    UploadFileShareDirJson resFsItem = treeItem.getValue();
    if ((text != null) && !text.equals("") && (resFsItem != null) && resFsItem.getName().toLowerCase().contains
      (text.toLowerCase())) {
      shareDirTreeTableView.getSelectionModel().select(treeItem);
    }
    for (TreeItem<UploadFileShareDirJson> childTreeItem : treeItem.getChildren()) {
      updateTreeItemSelection(childTreeItem, text);
    }
  }

  /**
   * 给列标签添加排序标志
   */
  public void addSortMethod(TreeTableColumn<UploadFileShareDirJson,
    ?> column, int type) {
    // 图片路径
    ImageView sortBoth = new ImageView("/images/publisher/sort_both.png");
    ImageView sortAsc = new ImageView("/images/publisher/sort_asc.png");
    ImageView sortDesc = new ImageView("/images/publisher/sort_desc.png");
    // 创建排序label
    Label label = new Label();
    label.setText(column.getText());
    label.setPrefWidth(column.getPrefWidth());
    label.setMinWidth(column.getMinWidth());
    label.setMaxWidth(column.getMaxWidth());
    label.setGraphic(sortBoth);
    // 将label加入到map集合中(默认为升序状态)
    orderMap.put(label, "ASC");
    // 将原有列标签数据清空，并给列标签添加图片
    column.setText(null);
    column.setGraphic(label);
    column.setSortable(false);
    // 给label添加点击事件监听，按传入的排序类型排序
    label.setOnMouseClicked(new EventHandler<MouseEvent>() {
      @Override
      public void handle(MouseEvent event) {
        // Every header label is reset to the neutral icon first, so only the clicked label shows
        // an arrow.
        orderMap.keySet().stream().forEach(lab -> lab.setGraphic(new ImageView("/images/publisher/sort_both" +
          ".png")));
        switch (orderMap.get(label)) {
          case "NO":// 无状态 ------->升序状态
            orderMap.replace(label, "ASC");
            label.setGraphic(sortAsc);
            // Sorts the root's children, then each top-level subtree through onSortResourceFsTree
            // in the same direction.
            FXCollections.sort(shareDirTreeTableView.getRoot().getChildren(), createAscComparator(type));
            List<TreeItem<UploadFileShareDirJson>> allChildren = shareDirTreeTableView.getRoot()
              .getChildren();
            for (TreeItem<UploadFileShareDirJson> child : allChildren) {
              onSortResourceFsTree(child, type, true);
            }
            break;
          case "ASC"://升序状态----------->降序状态

            orderMap.put(label, "DESC");
            // 将label中的图片改为降序图片
            label.setGraphic(sortDesc);
            // 利用降序比较器，使用FXCollections中的sort方法进行排序
            FXCollections.sort(shareDirTreeTableView.getRoot().getChildren(), createDescComparator(type));
            List<TreeItem<UploadFileShareDirJson>> allChildren2 = shareDirTreeTableView.getRoot()
              .getChildren();
            for (TreeItem<UploadFileShareDirJson> child : allChildren2) {
              onSortResourceFsTree(child, type, false);
            }
            break;
          case "DESC"://降序状态----------->升序状态
            orderMap.put(label, "ASC");
            label.setGraphic(sortAsc);
            shareDirTreeTableView.getRoot().getChildren().sort(createAscComparator(type));
            FXCollections.sort(shareDirTreeTableView.getRoot().getChildren(), createAscComparator(type));
            List<TreeItem<UploadFileShareDirJson>> allChildren1 = shareDirTreeTableView.getRoot()
              .getChildren();
            for (TreeItem<UploadFileShareDirJson> child : allChildren1) {
              onSortResourceFsTree(child, type, true);
            }
            break;
          default:
            break;
        }
      }
    });
  }

  /**
   * 创建升序比较器
   */
  public Comparator<TreeItem<UploadFileShareDirJson>> createAscComparator(int type) {
    //按文件后缀名比较排序
    if (type == 0) {
      Comparator<TreeItem<UploadFileShareDirJson>> FileTypeComparatorAsc = (o1, o2) -> {
        // 名称中可能包含数字，使用考虑数字的比较方法
        int diff = Util.numbericAwareStringCompare(getSuffix(o1.getValue().getName()), getSuffix(o2.getValue()
          .getName()));
        return diff;
      };
      return FileTypeComparatorAsc;
    }
    //按文件名比较排序
    if (type == 1) {
      Comparator<TreeItem<UploadFileShareDirJson>> FileNameComparatorAsc = (o1, o2) -> {
        // 名称中可能包含数字，使用考虑数字的比较方法
        int diff = Util.numbericAwareStringCompare(o1.getValue().getName(), o2.getValue().getName());
        return diff;
      };
      return FileNameComparatorAsc;
    }
    //按文件大小排序
    if (type == 2) {
      Comparator<TreeItem<UploadFileShareDirJson>> FileSizeComparatorAsc = (o1, o2) -> o1.getValue().getFileSize()
        .compareTo(o2.getValue().getFileSize());
      return FileSizeComparatorAsc;

    }
    //按修改日期排序
    if (type == 3) {
      Comparator<TreeItem<UploadFileShareDirJson>> ModifyTimeComparatorAsc = new Comparator<TreeItem<UploadFileShareDirJson>>() {
        @Override
        public int compare(TreeItem<UploadFileShareDirJson> o1, TreeItem<UploadFileShareDirJson> o2) {
          // A missing update time is treated as the epoch, so such items sort first in ascending
          // order.
          Date d1 = new Date(0);
          Date d2 = new Date(0);
          if (o1.getValue().getUpdateTime() != null) {
            d1 = o1.getValue().getUpdateTime().getTime();
          }
          if (o2.getValue().getUpdateTime() != null) {
            d2 = o2.getValue().getUpdateTime().getTime();
          }
          // The dates are compared as strings formatted with DEFAULT_DATE_TIME_FORMAT, not as Date
          // values.
          return Util.DEFAULT_DATE_TIME_FORMAT.get().format(d1).compareTo(Util.DEFAULT_DATE_TIME_FORMAT.get().format
            (d2));
        }
      };
      return ModifyTimeComparatorAsc;
    }
    return null;
  }

  /**
   * 创建降序比较器
   */
  public Comparator<TreeItem<UploadFileShareDirJson>> createDescComparator(int type) {
    //按文件后缀名比较排序
    if (type == 0) {
      Comparator<TreeItem<UploadFileShareDirJson>> FileTypeComparatorDesc = (o1, o2) -> {
        // 名称中可能包含数字，使用考虑数字的比较方法
        int diff = Util.numbericAwareStringCompare(getSuffix(o2.getValue().getName()), getSuffix(o1.getValue()
          .getName()));
        return diff;
      };
      return FileTypeComparatorDesc;
    }
    //按文件名比较排序
    if (type == 1) {
      Comparator<TreeItem<UploadFileShareDirJson>> FileNameComparatorDesc = (o1, o2) -> {
        // 名称中可能包含数字，使用考虑数字的比较方法
        int diff = Util.numbericAwareStringCompare(o2.getValue().getName(), o1.getValue().getName());
        return diff;
      };
      return FileNameComparatorDesc;
    }
    //按文件大小排序
    if (type == 2) {
      Comparator<TreeItem<UploadFileShareDirJson>> FileSizeComparatorDesc = (o1, o2) -> o2.getValue().getFileSize()
        .compareTo(o1.getValue().getFileSize());
      return FileSizeComparatorDesc;

    }
    //按修改日期排序
    if (type == 3) {
      Comparator<TreeItem<UploadFileShareDirJson>> ModifyTimeComparatorDesc = new Comparator<TreeItem<UploadFileShareDirJson>>() {
        @Override
        public int compare(TreeItem<UploadFileShareDirJson> o1, TreeItem<UploadFileShareDirJson> o2) {
          Date d1 = new Date(0);
          Date d2 = new Date(0);
          if (o1.getValue().getUpdateTime() != null) {
            d1 = o1.getValue().getUpdateTime().getTime();
          }
          if (o2.getValue().getUpdateTime() != null) {
            d2 = o2.getValue().getUpdateTime().getTime();
          }
          return Util.DEFAULT_DATE_TIME_FORMAT.get().format(d2).compareTo(Util.DEFAULT_DATE_TIME_FORMAT.get().format
            (d1));
        }
      };
      return ModifyTimeComparatorDesc;
    }
    return null;
  }

  /**
   * Text after the last dot: "a.tar.gz" gives "gz"; a name with no dot gives the whole name, since
   * lastIndexOf returns -1 and the substring starts at 0.
   */
  private String getSuffix(String fileName) {
    return fileName.substring(fileName.lastIndexOf(".") + 1);
  }

  /**
   * Sorts the given node's children with the chosen comparator, then for each child with children
   * sorts that list and recurses into it; a leaf child causes its parent's list to be sorted
   * again.
   */
  public void onSortResourceFsTree(TreeItem<UploadFileShareDirJson> allChildren, int type, Boolean bool) {
    if (allChildren != null && allChildren.getChildren().size() > 0) {
      FXCollections.sort(allChildren.getChildren(), bool ? createAscComparator(type) : createDescComparator(type));
      for (TreeItem<UploadFileShareDirJson> child : allChildren.getChildren()) {
        if (child.getChildren().size() > 0) {
          FXCollections.sort(child.getChildren(), bool ? createAscComparator(type) : createDescComparator(type));
          onSortResourceFsTree(child, type, bool);
        } else {
          FXCollections.sort(child.getParent().getChildren(),
            bool ? createAscComparator(type) : createDescComparator(type));
        }
      }
    }
  }

  /**
   * 文件夹排序类型
   */
  enum ShareFolderSortType {
    //按文件夹名称排序
    FileName("文件夹名称", 1),;

    private String sortType;
    private int sortTypeindex;

    private ShareFolderSortType(String sortType, int sortTypeindex) {
      this.sortType = sortType;
      this.sortTypeindex = sortTypeindex;
    }

    @Override
    public String toString() {
      return sortType;
    }

    public int getSortTypeindex() {
      return sortTypeindex;
    }

    public void setSortTypeindex(int sortTypeindex) {
      this.sortTypeindex = sortTypeindex;
    }
  }

  /**
   * 项选择监听器
   */
  class ResTreeItemSelectHandler implements ChangeListener<Boolean> {

    private ShareFileCheckBoxTreeItem treeItem;

    ResTreeItemSelectHandler(ShareFileCheckBoxTreeItem treeItem) {
      this.treeItem = treeItem;
    }

    @Override
    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
      // Events raised by the cascade below land here and are ignored until the outer call resets
      // the flag.
      if (skipTreeItemSelectEvent) {
        return;
      }
      skipTreeItemSelectEvent = true;
      if (Boolean.TRUE.equals(newValue)) {
        setSelected(treeItem, true);
        // The load check uses getAllChildren, while the cascade below walks getChildren.
        if (!treeItem.getValue().isFile() && treeItem.getAllChildren().size() == 0) {
          loadSubFile(treeItem);
        }
      } else {
        setSelected(treeItem, false);
      }
      skipTreeItemSelectEvent = false;
    }

    /**
     * Recursive depth-first walk that applies the same value to the item and every descendant
     * reached through getChildren.
     */
    private void setSelected(CheckBoxTreeItem<UploadFileShareDirJson> treeItem, boolean selected) {
      treeItem.setSelected(selected);
      for (TreeItem<UploadFileShareDirJson> child : treeItem.getChildren()) {
        setSelected((CheckBoxTreeItem<UploadFileShareDirJson>) child, selected);
      }
    }
  }
}
