/*
 * Drives a dialog for rearranging the pages of one proof file: each table row pairs an original
 * page (left) with an optional page taken from another file (right), and the user replaces,
 * inserts, deletes, cancels or reorders rows. showPageRecombineDialog loads the view, seeds one
 * row per original page through setProofFile, and on submit turns the rows into page items for a
 * service, then polls the job's progress on a background task. Selecting a row shows both pages in
 * two linked PageBox views whose images come from a loader built on first use. The properties of
 * startCompareButton carry the current pair between updatePageView, onPixelCompare and
 * CompareTarget, which together run and redraw a pixel comparison of the two pages.
 */
package com.galvovex.cloudplatform.client.ui.common.pagerecombine;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.control.CommonProgressDialog;
import com.galvovex.cloudplatform.client.common.control.LineWrapTableCell;
import com.galvovex.cloudplatform.client.common.control.Operation;
import com.galvovex.cloudplatform.client.common.control.OperationTableCell;
import com.galvovex.cloudplatform.client.common.control.SelectLocalFiles;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.image.ImageRegionParam;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.FileChooserManager;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.PicUrlUtil;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.ContrastControlBarController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.ContrastMode;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.ContrastUIOptions;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.NativePageBoxImageLoader;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageAlignmentParams;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBoxImageLoader;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.WholePageBoxImageLoader;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.PageListPixelCompareTask;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.PagePair;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.PageCompareTarget;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.PixelCompareHelper;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileProcessFinishedEvent;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskResource;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadPageRecombineTempFileTaskParam;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadResourceTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadTaskResource;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PageAlignment;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PixelCompareParams;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PixelCompareParamsSet;
import com.galvovex.mrp.web.jsonEntity.pageRecombine.PageRecombinePageItem;
import com.galvovex.mrp.web.jsonEntity.pageRecombine.PageRecombineParams;
import com.galvovex.mrp.web.jsonEntity.pageRecombine.PageRecombineProgress;
import com.galvovex.mrp.web.jsonEntity.pageRecombine.PageRecombineTempFile;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.paint.Color;
import javafx.stage.Window;
import javafx.util.Pair;

public class PageRecombineController {
    /**
     * The six operation constants are matched by identity in the operation cell callback, so the
     * lists built for the operation column must hold these same instances and not new ones with
     * equal labels.
     */
    private static final Operation REPLACE_PAGE_OPERATION = new Operation("替换");
    private static final Operation INSERT_PAGE_OPERATION = new Operation("插入");
    private static final Operation DELETE_PAGE_OPERATION = new Operation("删除");
    private static final Operation CANCEL_OPERATION = new Operation("取消");
    private static final Operation MOVE_UP_OPERATION = new Operation("上移");
    private static final Operation MOVE_DOWN_OPERATION = new Operation("下移");

    @FXML SplitPane rootSplitPane;
    @FXML CheckBox showPageThumbCheckBox;
    @FXML CheckBox showModifiedPageOnlyCheckBox;
    @FXML MenuButton uploadMenuButton;
    @FXML TableView<ModifyPagePair> pagePairTableView;
    @FXML TableColumn<ModifyPagePair, Pair<ModifyType, ResourceFilePage>> leftPageColumn;
    @FXML TableColumn<ModifyPagePair, ResourceFilePage> rightPageColumn;
    @FXML TableColumn<ModifyPagePair, String> rightFileColumn;
    @FXML TableColumn<ModifyPagePair, List<Operation>> operationColumn;
    @FXML Slider scaleSlider;
    @FXML Label scaleText;
    @FXML Label leftPageNameLabel;
    @FXML Label rightPageNameLabel;
    @FXML Button startCompareButton;
    @FXML ScrollPane splitLeftScrollPane;
    @FXML PageBox leftPageBox;
    @FXML ScrollPane splitRightScrollPane;
    @FXML PageBox rightPageBox;
    @FXML CheckBox hiResPageImageCheckBox;
    @FXML ContextMenu insertPopupMenu;
    @FXML MenuItem insertBeforeMenuItem;
    @FXML MenuItem insertAfterMenuItem;
    @FXML Node controlBar;
    /**
     * Injected by FXML as the controller of the included control bar; it supplies the current
     * pixel compare parameters, alignment and diff colour used throughout the compare code.
     */
    @FXML ContrastControlBarController controlBarController;

    /**
     * Built on first use in updatePageView, as a native or whole-page loader depending on the
     * hi-res preference; onToggleHiResPageImage and clearImageViews set it back to null so the
     * next preview builds a fresh one.
     */
    private PageBoxImageLoader imageLoader;
    /**
     * Image regions last requested from the native loader; onPageBoxLayout restarts a load only
     * when the left or right region differs from these, which keeps scroll and layout events from
     * reloading unchanged regions.
     */
    private ImageRegionParam lastLeftImageRegionParam;
    private ImageRegionParam lastRightImageRegionParam;

    /**
     * Master list of rows in result order. The table shows a FilteredList over it, so moves,
     * inserts and removals are done on this list, while filtering only hides rows from view.
     */
    private final ObservableList<ModifyPagePair> allPagePairs = FXCollections.observableArrayList();
    /**
     * Set while the width listener re-applies the divider so the position listener does not
     * overwrite the stored pixel position; showPreviewOfPagePair also returns early while it is
     * set.
     */
    private boolean skipEvent = false;
    /**
     * Divider position kept in pixels rather than as a fraction, so the left pane keeps its width
     * in pixels when the dialog is resized.
     */
    private double dividerPosition;
    /**
     * The proof file being recombined; its pages seed the rows, it is the left file of every row
     * that has a left page, and its id goes into the submitted parameters.
     */
    private FileProofRecordJson targetFile;
    /**
     * Records the file chosen most recently by replace, insert or batch replace.
     */
    private Object lastSelectedCandidateFile;
    /**
     * Text built from the sizes of both scroll panes; when it changes, the next preview fits both
     * pages to the window.
     */
    private String lastPagePreviewSizeKey;

    /**
     * Created on the first pixel compare; while it is null the auto-align callback returns null
     * and diff mask redraws are skipped.
     */
    private PixelCompareHelper pixelCompareHelper;
    /**
     * Handed to the control bar as the page compare target; it reads the current pair from the
     * properties of startCompareButton.
     */
    private final CompareTarget compareTarget = new CompareTarget();

    /**
     * Source of candidate files for replace and insert; it must be set through setSrcFileSelector
     * before any operation runs, since initialize runs during FXML loading when it is still null.
     */
    private PageRecombineSrcFileSelector srcFileSelector;

    @FXML
    void initialize() {
        // The same preference key is written in onToggleHiResPageImage and read again in
        // updatePageView when the loader is built.
        boolean hiResPageImg = PreferenceManager.settingNode()
                .getBoolean("PageRecombineUIShowHiResPageImage", false);
        hiResPageImageCheckBox.setSelected(hiResPageImg);

        // sync split divider position
        rootSplitPane.getDividers().get(0).positionProperty().addListener((observable, oldValue, newValue) -> {
            if (!skipEvent) {
                dividerPosition = (Double) newValue * rootSplitPane.getWidth();
            }
        });
        // Re-applies the stored pixel position as a fraction of the new width, e.g. 300 px at
        // width 1200 becomes 0.25. On the first change the stored value is still 0, so it is taken
        // from the current fraction times the new width.
        rootSplitPane.widthProperty().addListener((observable, oldValue, newValue) -> {
            skipEvent = true;
            if (dividerPosition <= 0) {
                dividerPosition = rootSplitPane.getDividers().get(0).getPosition() * (Double) newValue;
            }
            rootSplitPane.setDividerPositions(dividerPosition / (Double) newValue);
            skipEvent = false;
        });

        // The slider holds a factor, so a value of 1.25 is shown as "125%".
        scaleSlider.valueProperty().addListener((observable, oldValue, newValue) -> {
            String scaleStr = String.format("%.0f", (Double) newValue * 100) + "%";
            scaleText.setText(scaleStr);
        });
        // The cell value pairs the row's modify type with its left page and is bound to both
        // properties, so the cell redraws when either changes.
        leftPageColumn.setCellValueFactory(cellData -> {
            ModifyPagePair pagePair = cellData.getValue();
            return Bindings.createObjectBinding(
                    ()->new Pair<>(pagePair.getModifyType(), pagePair.getLeftPage()),
                    pagePair.modifyTypeProperty(), pagePair.leftPageProperty());
        });

        // The file name comes from getFileName, so a row with no right file shows an empty string;
        // the binding follows rightFileProperty so the text updates when the right file is set or
        // cleared.
        rightFileColumn.setCellValueFactory(cellData ->
                (ObservableValue) Bindings.createStringBinding(
                        ()-> getFileName(cellData.getValue().getRightFile()),
                        cellData.getValue().rightFileProperty()));
        rightFileColumn.setCellFactory(LineWrapTableCell::new);

        rightPageColumn.setCellValueFactory(cellData -> cellData.getValue().rightPageProperty());
        // The list is rebuilt whenever the row's modify type or the show-modified checkbox
        // changes. For example, an unmodified row in the full view gets replace, insert, delete,
        // move up and move down, while a deleted row gets only cancel.
        operationColumn.setCellValueFactory(cellData -> {
            return Bindings.createObjectBinding(()-> {
                List<Operation> operations = new ArrayList<>();
                // modifyType 左侧页面的状态为已操作  !=NONE 则可以取消
                ModifyType modifyType = cellData.getValue().getModifyType();
                if (modifyType == ModifyType.NONE) {
                    operations.add(REPLACE_PAGE_OPERATION);
                    operations.add(INSERT_PAGE_OPERATION);
                    operations.add(DELETE_PAGE_OPERATION);
                } else {
                    operations.add(CANCEL_OPERATION);
                }
                // 只显示已修改的页面模式下, 不提供上移,下移操作
                if (!showModifiedPageOnlyCheckBox.isSelected()) {
                    // 当前页面是被删除的页面,  不提供上移,下移操作
                    if (modifyType != ModifyType.DELETE){
                        operations.add(MOVE_UP_OPERATION);
                        operations.add(MOVE_DOWN_OPERATION);
                    }
                }
                return operations;
            }, cellData.getValue().modifyTypeProperty(), showModifiedPageOnlyCheckBox.selectedProperty());
        });
        // Each operation first selects its row, so the preview and selection-based code refer to
        // the clicked row. Insert rebinds both popup menu items on every click, so the before and
        // after choices act on the row whose button was pressed.
        operationColumn.setCellFactory(OperationTableCell.forTableColumn(false, param -> {
            ModifyPagePair pagePair = (ModifyPagePair) param.getRowValue();
            pagePairTableView.getSelectionModel().select(pagePair);
            if (param.getOperation() == REPLACE_PAGE_OPERATION) {
                onReplacePage(pagePair);
            } else if (param.getOperation() == INSERT_PAGE_OPERATION) {
                if (srcFileSelector.isEmpty()) {
                    FXUtil.showAlert(Alert.AlertType.WARNING, FXUtil.getWindow(rootSplitPane), "请先上传要插入的文件或目录!");
                } else {
                    insertBeforeMenuItem.setOnAction(event -> onInsertPage(pagePair, true));
                    insertAfterMenuItem.setOnAction(event -> onInsertPage(pagePair, false));
                    insertPopupMenu.show(param.getControl(), Side.BOTTOM, 0, 0);
                }
            } else if (param.getOperation() == DELETE_PAGE_OPERATION) {
                onDeletePage(pagePair);
            } else if (param.getOperation() == CANCEL_OPERATION) {
                onCancelPageModify(pagePair);
            } else if (param.getOperation() == MOVE_UP_OPERATION) {
                moveUp(pagePair);
            } else if (param.getOperation() == MOVE_DOWN_OPERATION) {
                moveDown(pagePair);
            }
            return null;
        }));

        // Installs the cell factories for the current thumbnail checkbox state before the rows are
        // shown.
        onTogglePageThumbnail();
        // onToggleShowBoundPageOnly casts the table items back to FilteredList, so the items must
        // stay a FilteredList over allPagePairs.
        pagePairTableView.setItems(new FilteredList<>(allPagePairs));
        // A null selection passes null through and clears both page views.
        pagePairTableView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            showPreviewOfPagePair(newValue);
        });


        // Both scroll positions are bound in both directions and each PageBox knows its partner,
        // so the two pages scroll together.
        splitLeftScrollPane.hvalueProperty().bindBidirectional(splitRightScrollPane.hvalueProperty());
        splitLeftScrollPane.vvalueProperty().bindBidirectional(splitRightScrollPane.vvalueProperty());
        leftPageBox.setPartner(rightPageBox);
        rightPageBox.setPartner(leftPageBox);

        // Layout changes of the left box and scrolling of the right pane, which drives the left
        // one through the binding, all go to onPageBoxLayout, which acts only for the native
        // loader.
        leftPageBox.addLayoutCallback(this::onPageBoxLayout);
        splitRightScrollPane.hvalueProperty().addListener((observable) -> {
            onPageBoxLayout(leftPageBox);
        });
        splitRightScrollPane.vvalueProperty().addListener((observable) -> {
            onPageBoxLayout(leftPageBox);
        });

        // Both zoom scales are bound to the slider, so the slider, the zoom buttons and the boxes
        // stay at one scale.
        leftPageBox.zoomScaleProperty().bindBidirectional(scaleSlider.valueProperty());
        rightPageBox.zoomScaleProperty().bindBidirectional(scaleSlider.valueProperty());

        // The control bar stays hidden until updatePageView shows a pair with both files and both
        // pages.
        controlBar.setVisible(false);
        controlBar.setManaged(false);

        controlBarController.hideApplyToOptions();
        controlBarController.setPageCompareTarget(compareTarget);
        controlBarController.contrastModeChanged();
        // Auto-align asks the helper for offsets from the left box and wraps them as a top-left
        // alignment; it returns null before the first compare has created the helper or when the
        // helper finds no offsets.
        controlBarController.setAutoAlignPageCallback(() -> {
            double[] offsets = pixelCompareHelper == null ? null : pixelCompareHelper.autoAlignImages(leftPageBox);
            if (offsets != null) {

                return new PageAlignmentParams(PageAlignment.TOP_LEFT, offsets[0], offsets[1]);
            } else {
                return null;
            }
        });

    }

    /**
     * Swaps the row with its predecessor: with rows A, B, C, moving C (index 2) removes it and
     * inserts it at 1, giving A, C, B. The first row is left alone. The row is reselected because
     * removing it from the list drops it from the selection.
     */
    private void moveUp(ModifyPagePair pair) {
        int index = allPagePairs.indexOf(pair);
        if (index == 0) return;

        allPagePairs.remove(pair);
        allPagePairs.add(index-1, pair);
        pagePairTableView.getSelectionModel().select(pair);
    }

    /**
     * Swaps the row with its successor: with rows A, B, C, moving A removes it to give B, C and
     * inserts it at 1, giving B, A, C. The last row is left alone.
     */
    private void moveDown(ModifyPagePair pair) {
        int index = allPagePairs.indexOf(pair);
        if (index == allPagePairs.size()-1) return;

        allPagePairs.remove(pair);
        allPagePairs.add(index+1, pair);
        pagePairTableView.getSelectionModel().select(pair);

    }

    /**
     * An inserted row has no original page, so cancelling removes it and previews the row that
     * took its place, or the previous row when it was last; e.g. with five rows, cancelling the
     * row at 4 leaves four rows and previews row 3. Other rows are reset to NONE with their right
     * side cleared.
     */
    private void onCancelPageModify(ModifyPagePair pagePair) {
        if (pagePair.getModifyType() == ModifyType.INSERT) {
            // 插入新加入的页面, 直接删掉当前页面对
            int index = allPagePairs.indexOf(pagePair);
            allPagePairs.remove(pagePair);
            if (index < allPagePairs.size()) {
                showPreviewOfPagePair(allPagePairs.get(index));
            } else {
                showPreviewOfPagePair(allPagePairs.get(index-1));
            }
        } else {
            pagePair.setRightFile(null);
            pagePair.setRightPage(null);
            pagePair.setModifyType(ModifyType.NONE);
            showPreviewOfPagePair(pagePair);
        }
    }

    /**
     * The row is only marked, not removed, so cancel can restore it and submit emits a delete item
     * for its original page.
     */
    private void onDeletePage(ModifyPagePair pagePair) {
        pagePair.setModifyType(ModifyType.DELETE);
        showPreviewOfPagePair(pagePair);
    }

    public void setSrcFileSelector(PageRecombineSrcFileSelector srcFileSelector) {
        this.srcFileSelector = srcFileSelector;
    }

    /**
     * The chosen pages go to consecutive rows starting at the clicked one, whatever their current
     * type; rows without an original page become INSERT and others REPLACE. Pages beyond the last
     * row are dropped, e.g. four pages chosen at row 8 of 10 fill rows 8 and 9 only. No rows are
     * added.
     */
    private void onReplacePage(ModifyPagePair pagePair) {
        if (srcFileSelector.isEmpty()) {
            FXUtil.showAlert(Alert.AlertType.WARNING, FXUtil.getWindow(rootSplitPane), "请先上传要替换的文件或目录!");
        } else {
            Pair<Object, List<ResourceFilePage>> ret = RecombinePageSelectController
                    .showPageSelectDialog(FXUtil.getWindow(rootSplitPane), "选择要替换的页面", srcFileSelector);

            if (ret != null && !ret.getValue().isEmpty()) {
                Object selectedFile = ret.getKey();
                int index = allPagePairs.indexOf(pagePair);
                int n = 0;
                for (ResourceFilePage page : ret.getValue()) {
                    if (index + n < allPagePairs.size()) {
                        ModifyPagePair pair = allPagePairs.get(index + n);
                        pair.setModifyType(pair.getLeftPage() == null ? ModifyType.INSERT : ModifyType.REPLACE);
                        pair.setRightFile(selectedFile);
                        pair.setRightPage(page);
                        n++;
                    } else {
                        break;
                    }
                }
                showPreviewOfPagePair(pagePair);
                lastSelectedCandidateFile = selectedFile;

            }
        }
    }

    /**
     * Adds one INSERT row per chosen page, in the chosen order. With the clicked row at index 3
     * and two pages, before puts them at 3 and 4 and pushes the clicked row to 5; after puts them
     * at 4 and 5. The first inserted row is then selected, which triggers its preview.
     */
    private void onInsertPage(ModifyPagePair pagePair, boolean before) {
        Pair<Object, List<ResourceFilePage>> ret = RecombinePageSelectController
                .showPageSelectDialog(FXUtil.getWindow(rootSplitPane), "选择要插入的页面", srcFileSelector);
        if (ret != null && !ret.getValue().isEmpty()) {
            Object selectedFile = ret.getKey();
            int index = allPagePairs.indexOf(pagePair);
            int n = 0;
            for (ResourceFilePage page : ret.getValue()) {
                ModifyPagePair insertPagePair = new ModifyPagePair(null);
                insertPagePair.setModifyType(ModifyType.INSERT);
                insertPagePair.setRightFile(selectedFile);
                insertPagePair.setRightPage(page);
                if (before) {
                    allPagePairs.add(index + n, insertPagePair);
                } else {
                    allPagePairs.add(index + n + 1, insertPagePair);
                }
                n++;
            }
            pagePairTableView.getSelectionModel().select(before ? index : index+1);
            lastSelectedCandidateFile = selectedFile;
        }
    }


    /**
     * Proof records give their book name, temp files their file name, any other object its
     * toString, and null gives an empty string, so labels and cells show nothing for a missing
     * file.
     */
    protected static String getFileName(Object file) {
        if (file instanceof FileProofRecordJson) {
            return ((FileProofRecordJson) file).getBookfsName();
        } else if (file instanceof PageRecombineTempFile) {
            return ((PageRecombineTempFile) file).getFileName();
        }
        return file == null ? "" : file.toString();
    }

    /**
     * Only the native loader loads by visible region, so other loaders ignore layout and scroll
     * events. When neither box has a top page there is nothing to load.
     */
    private void onPageBoxLayout(PageBox pageBox) {
        if (imageLoader instanceof NativePageBoxImageLoader) {
            ResourceFilePage leftPage = leftPageBox.getTopPage();
            ResourceFilePage rightPage = rightPageBox.getTopPage();
            if (leftPage == null && rightPage == null) {
                return;
            }
            ImageRegionParam leftPageImageRegion = ImageRegionParam.calcPageBoxImageRegion(leftPageBox, leftPage, true);
            ImageRegionParam rightPageImageRegion = ImageRegionParam.calcPageBoxImageRegion(rightPageBox, rightPage, true);
            // A changed region in either box cancels the load in progress and requests both pages
            // again, remembering the new regions so unchanged ones are not requested twice.
            if (!leftPageImageRegion.equals(lastLeftImageRegionParam)
                    || !rightPageImageRegion.equals(lastRightImageRegionParam)) {
                imageLoader.cancelLoad();
                lastLeftImageRegionParam = leftPageImageRegion;
                lastRightImageRegionParam = rightPageImageRegion;

                PageBoxImageLoader.PageAndParam leftPageAndParam
                        = new PageBoxImageLoader.PageAndParam(leftPage, leftPageImageRegion);
                PageBoxImageLoader.PageAndParam rightPageAndParam
                        = new PageBoxImageLoader.PageAndParam(rightPage, rightPageImageRegion);

                // Each loaded image becomes the top image of its own box and the bottom image of
                // the other box, so each box holds both pages for overlay; images whose page is
                // null are dropped and leave the box empty.
                imageLoader.startLoad((pageAndParamPageImageMap) -> {
                    // 很多时候page图片加载失败, 但是会返回一个page==null的图片.
                    PageBox.PageImage leftPageImage = pageAndParamPageImageMap.get(leftPageAndParam);
                    PageBox.PageImage rightPageImage = pageAndParamPageImageMap.get(rightPageAndParam);
                    PageBox.PageImage leftPageImgToSet = leftPageImage != null && leftPageImage.getPage() != null ?
                            leftPageImage : null;
                    PageBox.PageImage rightPageImgToSet = rightPageImage != null && rightPageImage.getPage() != null ?
                            rightPageImage : null;
                    leftPageBox.setTopPageImage(leftPageImgToSet);
                    rightPageBox.setBottomPageImage(leftPageImgToSet);
                    rightPageBox.setTopPageImage(rightPageImgToSet);
                    leftPageBox.setBottomPageImage(rightPageImgToSet);
                }, 200, leftPageAndParam, rightPageAndParam);
            }
        }
    }

    /**
     * Called after the dialog closes: drops all images and diff masks and disposes the loader.
     */
    private void clearImageViews() {
        leftPageBox.setTopPageImage(null);
        leftPageBox.setBottomPageImage(null);
        leftPageBox.setDiffMaskShape(null);
        rightPageBox.setTopPageImage(null);
        rightPageBox.setBottomPageImage(null);
        rightPageBox.setDiffMaskShape(null);
        if (imageLoader != null) {
            imageLoader.dispose();
            imageLoader = null;
        }
    }

    /**
     * Saves the choice, then drops the loader so the next preview builds one of the chosen kind,
     * and shows the selected row again.
     */
    @FXML void onToggleHiResPageImage() {
        PreferenceManager.settingNode().putBoolean("PageRecombineUIShowHiResPageImage",
                hiResPageImageCheckBox.isSelected());
        if (imageLoader != null) {
            imageLoader.cancelLoad();
            imageLoader = null;
        }
        showPreviewOfPagePair(pagePairTableView.getSelectionModel().getSelectedItem());
    }

    /**
     * Shows one pair in both boxes. With both files and both pages it reveals the control bar and,
     * when an earlier compare stored an alignment for this same combination, restores it and asks
     * the helper to redraw the diff mask. The key joins file ids and page numbers, e.g. files 12
     * and 34 with pages 5 and 7 give "PageAlignmentParams_12_34_5_7".
     */
    private void updatePageView(Object leftFile, Object rightFile, ResourceFilePage leftPage, ResourceFilePage rightPage,
                                boolean fitToWindow) {
        if (leftFile != null && rightFile != null && leftPage != null && rightPage != null) {
            controlBar.setVisible(true);
            controlBar.setManaged(true);
            int leftFileId = getFileId(leftFile);
            int rightFileId = getFileId(rightFile);
            String key = "PageAlignmentParams_" + leftFileId + "_" + rightFileId + "_"
                    + leftPage.getPageNo() + "_" + rightPage.getPageNo();
            PageAlignmentParams pageAlignmentParams
                    = (PageAlignmentParams) controlBar.getProperties().get(key);
            if (pageAlignmentParams != null && pixelCompareHelper != null) {
                controlBarController.setPageAlignmentParams(pageAlignmentParams);
                PixelCompareParamsSet pixelCompareParamsSet
                        = new PixelCompareParamsSet(controlBarController.getCurrentPixelCompareParams());
                pixelCompareHelper.requestUpdatePixelDiffMask(300, FXUtil.getWindow(rootSplitPane), compareTarget,
                        pixelCompareParamsSet, new PageBox[]{leftPageBox, rightPageBox});
            }
        } else {
            // Without a full pair the top pages are reset to centred with zero offset, so offsets
            // from an earlier compare do not carry over.
            controlBar.setVisible(false);
            controlBar.setManaged(false);
            leftPageBox.setTopPageAlignmentAndOffset(PageAlignment.CENTER, 0, 0);
            rightPageBox.setTopPageAlignmentAndOffset(PageAlignment.CENTER, 0, 0);
        }

        // The button's properties hold the current pair for onPixelCompare and CompareTarget; they
        // are removed when either page is missing, so CompareTarget then reports null pages.
        // Inserted rows have no left page and so cannot be compared.
        ObservableMap<Object, Object> props = startCompareButton.getProperties();
        startCompareButton.setVisible(leftPage != null && rightPage != null);
        if (startCompareButton.isVisible()) {
            props.put("LeftFile", leftFile);
            props.put("RightFile", rightFile);
            props.put("LeftPage", leftPage);
            props.put("RightPage", rightPage);
        } else {
            props.remove("LeftFile");
            props.remove("RightFile");
            props.remove("LeftPage");
            props.remove("RightPage");
        }


        // Each label reads file name, " / ", then the page number text, e.g. "a.pdf / 第 3 页"; with
        // no file only the page part shows, and with neither the label is empty.
        StringBuilder leftPageName = new StringBuilder(getFileName(leftFile));
        StringBuilder rightPageName = new StringBuilder(getFileName(rightFile));
        if (leftPage != null) {
            if (leftPageName.length() > 0) {
                leftPageName.append(" / ");
            }
            leftPageName.append("第 ").append(leftPage.getPageNo()).append(" 页");
        }
        if (rightPage != null) {
            if (rightPageName.length() > 0) {
                rightPageName.append(" / ");
            }
            rightPageName.append("第 ").append(rightPage.getPageNo()).append(" 页");
        }

        leftPageNameLabel.setText(leftPageName.toString());
        rightPageNameLabel.setText(rightPageName.toString());

        // Placeholder images show the page frames at once while real images load; as in the load
        // callback, each page is the top of its own box and the bottom of the other.
        PageBox.PageImage leftPlaceHolderPageImage =
                leftPage == null ? null : new PageBox.PageImage(leftPage, PageBox.PLACE_HOLDER_IMAGE);
        leftPageBox.setTopPageImage(leftPlaceHolderPageImage);
        rightPageBox.setBottomPageImage(leftPlaceHolderPageImage);

        PageBox.PageImage rightPlaceHolderPageImage =
                        rightPage == null ? null : new PageBox.PageImage(rightPage, PageBox.PLACE_HOLDER_IMAGE);
        rightPageBox.setTopPageImage(rightPlaceHolderPageImage);
        leftPageBox.setBottomPageImage(rightPlaceHolderPageImage);

        if (fitToWindow) {
            leftPageBox.fitToScrollPane();
            rightPageBox.fitToScrollPane();
        }
        // Diff masks belong to the previous pair, so they are cleared before the new pages load.
        leftPageBox.setDiffMaskShape(null);
        rightPageBox.setDiffMaskShape(null);
        // An existing loader only has its pending load cancelled; otherwise a new one is built
        // from the preference, native for hi-res or a whole-page preview JPG loader.
        if (imageLoader != null) {
            imageLoader.cancelLoad();
        } else {
            boolean hiResPageImg = PreferenceManager.settingNode()
                    .getBoolean("PageRecombineUIShowHiResPageImage", false);
            imageLoader = hiResPageImg ?
                    new NativePageBoxImageLoader() : new WholePageBoxImageLoader(
                            PicUrlUtil.DirType.PREVIEW, PicUrlUtil.FileType.JPG, 50 * 1024 * 1024);
        }

        // Regions are computed only for the native loader; the whole-page loader gets null
        // regions. Storing them as the last regions keeps onPageBoxLayout from requesting the same
        // regions again right away.
        ImageRegionParam leftPageImageRegion = null;
        ImageRegionParam rightPageImageRegion = null;
        if (imageLoader instanceof NativePageBoxImageLoader) {
            leftPageImageRegion = ImageRegionParam.calcPageBoxImageRegion(leftPageBox, leftPage, true);
            rightPageImageRegion = ImageRegionParam.calcPageBoxImageRegion(rightPageBox, rightPage, true);
            lastLeftImageRegionParam = leftPageImageRegion;
            lastRightImageRegionParam = rightPageImageRegion;
        }

        PageBoxImageLoader.PageAndParam leftPageAndParam
                = new PageBoxImageLoader.PageAndParam(leftPage, leftPageImageRegion);
        PageBoxImageLoader.PageAndParam rightPageAndParam
                = new PageBoxImageLoader.PageAndParam(rightPage, rightPageImageRegion);

        imageLoader.startLoad((pageAndParamPageImageMap) -> {
            // 很多时候page图片加载失败, 但是会返回一个page==null的图片.
            PageBox.PageImage leftPageImage = pageAndParamPageImageMap.get(leftPageAndParam);
            PageBox.PageImage rightPageImage = pageAndParamPageImageMap.get(rightPageAndParam);
            PageBox.PageImage leftPageImgToSet = leftPageImage != null && leftPageImage.getPage() != null ?
                    leftPageImage : null;
            leftPageBox.setTopPageImage(leftPageImgToSet);
            rightPageBox.setBottomPageImage(leftPageImgToSet);
            PageBox.PageImage rightPageImgToSet = rightPageImage != null && rightPageImage.getPage() != null ?
                    rightPageImage : null;
            rightPageBox.setTopPageImage(rightPageImgToSet);
            leftPageBox.setBottomPageImage(rightPageImgToSet);
        }, 0, leftPageAndParam, rightPageAndParam);

    }

    @FXML void onMatchWindowBtnClicked() {
        leftPageBox.fitToScrollPane();
        rightPageBox.fitToScrollPane();
    }

    @FXML void onMatchWindowWidthBtnClicked() {
        leftPageBox.fitToScrollPaneWidth();
        rightPageBox.fitToScrollPaneWidth();
    }

    /**
     * Returns while the divider is being re-applied. The left file is the target file only when
     * the row has an original page, so inserted rows show no left file name.
     */
    private void showPreviewOfPagePair(ModifyPagePair pagePair) {
        if (skipEvent) return;

        Object leftFile = null;
        Object rightFile = null;
        ResourceFilePage  leftPage = null;
        ResourceFilePage rightPage = null;

        if (pagePair != null) {
            leftPage = pagePair.getLeftPage();
            rightPage = pagePair.getRightPage();
            leftFile = leftPage == null ? null : targetFile;
            rightFile = pagePair.getRightFile();
        }

        boolean fitToWindow = false;
        // The key is the concatenated sizes, e.g. "400.0 x 600.0_400.0 x 600.0". It is null before
        // the first call, so the first preview always fits to the window, and later previews fit
        // only after a pane was resized.
        String pagePreviewSizeKey = splitLeftScrollPane.getWidth() + " x "
                + splitLeftScrollPane.getHeight() + "_"
                + splitRightScrollPane.getWidth() + " x "
                + splitRightScrollPane.getHeight();
        if (!pagePreviewSizeKey.equals(lastPagePreviewSizeKey)) {
            lastPagePreviewSizeKey = pagePreviewSizeKey;
            fitToWindow = true;
        }
        updatePageView(leftFile, rightFile, leftPage, rightPage, fitToWindow);
    }

    /**
     * Setting the predicate hides rows whose type is NONE; a null predicate shows all rows again.
     */
    @FXML void onToggleShowBoundPageOnly() {
        FilteredList<ModifyPagePair> filteredPagePairs = (FilteredList<ModifyPagePair>) pagePairTableView.getItems();
        if (showModifiedPageOnlyCheckBox.isSelected()) {
            filteredPagePairs.setPredicate(pagePair -> pagePair.getModifyType() != ModifyType.NONE);
        } else {
            filteredPagePairs.setPredicate(null);
        }
    }

    /**
     * Rounds the factor to whole percent, then steps down to the previous multiple of ten, with
     * 10% as the floor. For example 1.25 gives 125 and then 120, 1.30 gives 130 and then 120, and
     * 0.10 stays at 10%.
     */
    @FXML void onPageScaleReduceBtnClicked() {
        int scale = (int) (scaleSlider.getValue() * 100 + .5);
        double newScale = scale % 10 == 0 ? scale - 10 : Math.floor(scale/10f) * 10;
        newScale = Math.max(10, newScale);
        scaleSlider.setValue(newScale / 100);
    }
    /**
     * Same rounding, stepping up to the next multiple of ten with 400% as the ceiling: 1.25 gives
     * 130, 1.30 gives 140, and 4.00 stays at 400%.
     */
    @FXML void onPageScaleEnlargeBtnClicked() {
        int scale = (int) (scaleSlider.getValue() * 100 + .5);
        double newScale = scale % 10 == 0 ? scale + 10 : Math.ceil(scale/10f) * 10;
        newScale = Math.min(400, newScale);
        scaleSlider.setValue(newScale / 100);
    }

    /**
     * Replacing the cell factories rebuilds the cells of both page columns, switching between
     * thumbnails and page numbers.
     */
    @FXML void onTogglePageThumbnail() {
        if (showPageThumbCheckBox.isSelected()) {
            leftPageColumn.setCellFactory(column -> new PageThumbnailCellWithDeleteLine<>());
            rightPageColumn.setCellFactory(column -> new PageThumbnailCell<>());
        } else {
            leftPageColumn.setCellFactory(column -> new PageNoCellWidthDeleteLine<>());
            rightPageColumn.setCellFactory(column -> new PageNoCell<>());
        }
    }

    /**
     * Returning false makes the submit button's filter consume the event, so the dialog stays
     * open. One item is built per row in list order, with modify codes NONE 1, INSERT 2, REPLACE 3
     * and DELETE 4.
     */
    private boolean submitPageRecombineTask() {
        if (!checkInput()) return false;

        PageRecombineService prService = ServiceFactory.defaultInstance().getServiceImpl(PageRecombineService.class);

        List<PageRecombinePageItem> pageItems = new ArrayList<>();
        Map<Integer, String> tempFileIdNameMap = new HashMap<>();
        // Only kept and new pages take result numbers; deleted rows get 0. For example rows NONE,
        // DELETE, INSERT, NONE give result numbers 1, 0, 2, 3.
        int resultPageNo = 1;
        for (ModifyPagePair pagePair : allPagePairs) {
            ModifyType modifyType = pagePair.getModifyType();
            // Inserted rows have no original page, so only the NONE, REPLACE and DELETE branches
            // read from it.
            FilePageJson originalPage = (FilePageJson) pagePair.getLeftPage();
            PageRecombinePageItem pageItem = new PageRecombinePageItem();
            if (modifyType == ModifyType.NONE) {
                pageItem.setModifyType(1);
                pageItem.setOriginFileProofRecordId(targetFile.getId());
                pageItem.setOriginPageNo(originalPage.getPageNo());
                pageItem.setOriginPageUUID(originalPage.getPageUUID());
                pageItem.setSourceId(targetFile.getId());
                pageItem.setSourceIdType(1); // FileProofRecord
                pageItem.setSourcePageNo(originalPage.getPageNo());
                pageItem.setSourcePageUUID(originalPage.getPageUUID());
                pageItem.setResultPageNo(resultPageNo++);
                // The random UUID with dashes removed is 32 hex characters.
                pageItem.setResultPageUUID(UUID.randomUUID().toString().replaceAll("-", ""));
            } else if (modifyType == ModifyType.REPLACE || modifyType ==ModifyType.INSERT) {
                if (modifyType == ModifyType.REPLACE) {
                    pageItem.setModifyType(3);
                    pageItem.setOriginFileProofRecordId(targetFile.getId());
                    pageItem.setOriginPageNo(originalPage.getPageNo());
                    pageItem.setOriginPageUUID(originalPage.getPageUUID());
                } else { // for insert modify type
                    pageItem.setModifyType(2);
                    pageItem.setOriginFileProofRecordId(0);
                    pageItem.setOriginPageNo(0);
                    pageItem.setOriginPageUUID(null);
                }
                pageItem.setResultPageNo(resultPageNo++);
                pageItem.setResultPageUUID(UUID.randomUUID().toString().replaceAll("-", ""));

                // Source type 1 uses the proof record's id and type 2 the temp file's file id;
                // temp file ids are also mapped to their names for the service. Any other right
                // file throws IllegalArgumentException out of the submit.
                Object rightFile = pagePair.getRightFile();
                ResourceFilePage rightPage = pagePair.getRightPage();
                int id;
                int idType;
                String pageUUID;
                if (rightFile instanceof FileProofRecordJson) {
                    id = ((FileProofRecordJson) rightFile).getId();
                    idType = 1;
                    pageUUID = ((FilePageJson) rightPage).getPageUUID();
                } else if (rightFile instanceof PageRecombineTempFile) {
                    id = ((PageRecombineTempFile) rightFile).getFileId();
                    idType = 2;
                    pageUUID = ((FilePageJson) rightPage).getPageUUID();
                    tempFileIdNameMap.put(id, ((PageRecombineTempFile) rightFile).getFileName());
                } else {
                    throw new IllegalArgumentException();
                }
                pageItem.setSourceId(id);
                pageItem.setSourceIdType(idType);
                pageItem.setSourcePageNo(rightPage.getPageNo());
                pageItem.setSourcePageUUID(pageUUID);
            } else { // for delete Modify Type
                pageItem.setModifyType(4);
                pageItem.setOriginFileProofRecordId(targetFile.getId());
                pageItem.setOriginPageNo(originalPage.getPageNo());
                pageItem.setOriginPageUUID(originalPage.getPageUUID());
                pageItem.setSourceId(0);
                pageItem.setSourceIdType(0);
                pageItem.setSourcePageNo(0);
                pageItem.setSourcePageUUID(null);
                pageItem.setResultPageNo(0);
                pageItem.setResultPageUUID(null);
            }

            pageItems.add(pageItem);
        }
        PageRecombineParams pageRecombineParams = new PageRecombineParams();
        pageRecombineParams.setFileProofRecordId(targetFile.getId());
        pageRecombineParams.setPageItems(pageItems);
        pageRecombineParams.setTempFileIdNameMap(tempFileIdNameMap);

        // A null response or a non-zero code keeps the dialog open after an error alert. On
        // success the response data is the job id polled by PageRecombineProgressTask.
        ClientResponse<String> resp = prService.submitPageRecombineTask(pageRecombineParams);
        if (resp == null || resp.getCode() != 0) {
            FXUtil.showAlert(Alert.AlertType.ERROR, FXUtil.getWindow(rootSplitPane), "页面管理作业提交失败");
            return false;
        } else {
            PageRecombineProgressTask task = new PageRecombineProgressTask(resp.getData(), prService);
            CommonProgressDialog progressDialog = new CommonProgressDialog(FXUtil.getWindow(rootSplitPane),
                    "页面管理", task, false, false);

            // Task handlers run on the FX application thread. An error message from the job is
            // shown as an alert; otherwise the result file is announced through the event bus with
            // its book id.
            task.setOnSucceeded(event -> {
                PageRecombineProgress result = task.getValue();
                if (result != null) {
                    if (result.getErrorMessage() != null) {
                        FXUtil.showAlert(Alert.AlertType.ERROR, FXUtil.getWindow(rootSplitPane), result.getErrorMessage());
                    } else if (result.getResultFile() != null) {
                        FileProofRecordJson newFile = result.getResultFile();
                        EventBus.getInstance().fireEvent(
                                new FileProcessFinishedEvent(newFile.getBookfsId(), newFile));
                    }
                }
            });
            task.setOnFailed(event -> {
                FXUtil.showAlert(Alert.AlertType.ERROR, FXUtil.getWindow(rootSplitPane), "页面组合处理出错");
                task.getException().printStackTrace();
            });

            // The poll runs on its own thread while the progress dialog is shown and waited on;
            // submit then returns true so the dialog closes.
            Thread th = new Thread(task);
            th.start();
            progressDialog.showAndWait();

            return true;
        }
    }

    /**
     * Proof records give their file id (not the record id used in submit); any other object is
     * cast to a temp file.
     */
    private int getFileId(Object file) {
        if (file instanceof FileProofRecordJson) {
            return ((FileProofRecordJson) file).getFileId();
        } else  {
            return ((PageRecombineTempFile) file).getFileId();
        }

    }

    /**
     * Runs only while the button is visible and hides it, so a second click cannot start another
     * compare. The left file is always the target proof file here, because showPreviewOfPagePair
     * sets a left file whenever a left page exists.
     */
    @FXML void onPixelCompare() {
        ObservableMap<Object, Object> props = startCompareButton.getProperties();
        if (startCompareButton.isVisible()) {
            startCompareButton.setVisible(false);
            Object leftFile = props.get("LeftFile");
            Object rightFile = props.get("RightFile");
            ResourceFilePage leftPage = (ResourceFilePage) props.get("LeftPage");
            ResourceFilePage rightPage = (ResourceFilePage) props.get("RightPage");

            int leftFileId = getFileId(leftFile);
            int leftBookFsId = ((FileProofRecordJson) leftFile).getBookfsId();
            int rightFileId  = getFileId(rightFile);
            int rightBookFsId = 0;

            PagePair pagePair = new PagePair(leftPage, rightPage, null);


            if (pixelCompareHelper == null) {
                pixelCompareHelper = new PixelCompareHelper();
            }

            Window ownerWindow  = FXUtil.getWindow(rootSplitPane);

            PixelCompareParams currentPixelCompareParams = controlBarController.getCurrentPixelCompareParams();
            PixelCompareParamsSet pixelCompareParamsSet = new PixelCompareParamsSet(currentPixelCompareParams);

            // The alignment is captured at start, so the callback stores the alignment the compare
            // was run with, not one changed while it runs.
            PageAlignment pageAlign = currentPixelCompareParams.getPageAlignment();
            double pageXOffset = currentPixelCompareParams.getPageXOffset();
            double pageYOffset = currentPixelCompareParams.getPageYOffset();
            PageAlignmentParams pageAlignmentParams = new
                    PageAlignmentParams(pageAlign, pageXOffset, pageYOffset);

            // The callback stores the alignment under the same key that updatePageView reads, so
            // revisiting this pair restores it, and then redraws the diff mask on both boxes.
            PageListPixelCompareTask compareTask = new PageListPixelCompareTask(
                    null,
                    ownerWindow, pair->{

                String key = "PageAlignmentParams_" + leftFileId + "_" + rightFileId + "_"
                        + leftPage.getPageNo() + "_" + rightPage.getPageNo();
                controlBar.getProperties().put(key, pageAlignmentParams);
                pixelCompareHelper.requestUpdatePixelDiffMask(0, ownerWindow, compareTarget,
                        pixelCompareParamsSet, new PageBox[]{leftPageBox, rightPageBox});

            }, Collections.singletonList(pagePair), pixelCompareParamsSet,
                    leftFileId, rightFileId, leftBookFsId, rightBookFsId);

            // The progress dialog is shown without waiting, and the compare runs on a new thread.
            CommonProgressDialog progressDialog = new CommonProgressDialog(
                    ownerWindow, "页面对比", compareTask);
            progressDialog.show();


            Thread th = new Thread(compareTask);
            th.start();
        }
    }

    /**
     * 按页码批量删除
     */
    @FXML void onBatchDelete() {
        // The dialog gets the page count of the target file and returns the page numbers to
        // delete. Each row whose original page number is in the set becomes DELETE with its right
        // side cleared, even if it was replaced; inserted rows are untouched, and only the
        // selected row's preview refreshes.
        Window window = FXUtil.getWindow(rootSplitPane);
        TreeSet<Integer> pageNoSet = BatchReplaceInputController.showBatchDeleteInputDialog(window,
                targetFile.getPages().size());
        if (pageNoSet != null) {
            for (ModifyPagePair pagePair : allPagePairs) {
                ResourceFilePage leftPage = pagePair.getLeftPage();
                if (leftPage != null) {
                    if (pageNoSet.contains(leftPage.getPageNo())) {
                        pagePair.setModifyType(ModifyType.DELETE);
                        pagePair.setRightFile(null);
                        pagePair.setRightPage(null);

                        if (pagePairTableView.getSelectionModel().getSelectedItem() == pagePair) {
                            showPreviewOfPagePair(pagePair);
                        }
                    }
                }
            }
        }
    }

    /**
     * 按页码批量替换
     */
    @FXML void onBatchReplace() {
        // The dialog fills two parallel lists: the i-th original page number is replaced by the
        // page at the i-th replacement number of the selector's current file. Numbers are 1-based,
        // so originals [3, 5] with replacements [1, 2] give the row for page 3 the first page and
        // the row for page 5 the second.
        if (srcFileSelector.isEmpty()) {
            FXUtil.showAlert(Alert.AlertType.WARNING,
                    FXUtil.getWindow(rootSplitPane), "请先上传要替换的文件或目录!");
            return;
        }
        List<Integer> originFilePageNoList = new ArrayList<>();
        List<Integer> replaceFilePageNoList = new ArrayList<>();

        Window window = FXUtil.getWindow(rootSplitPane);
        boolean success = BatchReplaceInputController.showBatchReplaceInputDialog(window,
                srcFileSelector, targetFile.getPages().size(), originFilePageNoList, replaceFilePageNoList);
        if (success) {
            Object replaceFileObj = srcFileSelector.getSelectedFile();
            List<FilePageJson> replacePages;
            if (replaceFileObj instanceof PageRecombineTempFile) {
                PageRecombineTempFile replaceFile = (PageRecombineTempFile) replaceFileObj;
                replacePages = replaceFile.getPages();
            } else {
                FileProofRecordJson replaceFile = (FileProofRecordJson) replaceFileObj;
                replacePages = replaceFile.getPages();
            }
            int index = 0;
            for (Integer integer : originFilePageNoList) {
                int pageNo = integer;
                int replacePageNo = replaceFilePageNoList.get(index++);
                // Only the first row holding that original page is changed, then the search moves
                // on to the next number.
                for (ModifyPagePair pagePair : allPagePairs) {
                    ResourceFilePage leftPage = pagePair.getLeftPage();
                    if (leftPage != null) {
                        if (leftPage.getPageNo() == pageNo) {
                            FilePageJson replacePage = replacePages.get(replacePageNo-1);
                            pagePair.setModifyType(ModifyType.REPLACE);
                            pagePair.setRightFile(replaceFileObj);
                            pagePair.setRightPage(replacePage);

                            if (pagePairTableView.getSelectionModel().getSelectedItem() == pagePair) {
                                showPreviewOfPagePair(pagePair);
                            }
                            break;
                        }
                    }
                }
            }
            lastSelectedCandidateFile = replaceFileObj;
        }
    }

    /**
     * Rejects a list in which every row is deleted, which includes an empty list. When the row
     * count equals the original page count, it also rejects rows that are all NONE and in original
     * order; swapping the first two rows passes, since row 0 then holds page 2.
     */
    private boolean checkInput() {
        boolean allDeleted = true;
        for (ModifyPagePair pagePair : allPagePairs) {
            if (pagePair.getModifyType() != ModifyType.DELETE) {
                allDeleted = false;
                break;
            }
        }
        if (allDeleted) {
            FXUtil.showAlert(Alert.AlertType.ERROR,
                    FXUtil.getWindow(rootSplitPane), "不能删除所有的页面!");
            return false;
        }

        List<FilePageJson> originPages = targetFile.getPages();
        if (allPagePairs.size() == originPages.size()) {
            boolean noEdit = true;
            for (int i = 0; i < allPagePairs.size(); i++) {
                ModifyPagePair pairPair = allPagePairs.get(i);
                // A row that is not NONE ends the check before its left page is read, so inserted
                // rows with no left page never reach the page number comparison.
                if (pairPair.getModifyType() != ModifyType.NONE) {
                    noEdit = false;
                    break;
                }
                FilePageJson originPage = originPages.get(i);
                if (originPage.getPageNo() != pairPair.getLeftPage().getPageNo()) {
                    noEdit = false;
                    break;
                }
            }
            if (noEdit) {
                FXUtil.showAlert(Alert.AlertType.ERROR,
                        FXUtil.getWindow(rootSplitPane), "没有找到改动过的页面!");
                return false;
            }
        }

        return true;
    }

    /**
     * Builds one NONE row per page of the file, in file order; it must run before any operation,
     * since the rest of the controller reads targetFile.
     */
    private void setProofFile(FileProofRecordJson proofFile) {
        this.targetFile = proofFile;
        allPagePairs.clear();
        List<FilePageJson> pages = proofFile.getPages();
        for (FilePageJson page : pages) {
            allPagePairs.add(new ModifyPagePair(page));
        }
    }

    /**
     * Loading the FXML runs initialize, then the file and selector are set. Submit failures
     * consume the button event, so the dialog closes only after a successful submit or cancel. The
     * pane size is saved on hiding and restored only when both saved values are positive, the -1
     * defaults meaning none saved.
     */
    public static void showPageRecombineDialog(Window owner, FileProofRecordJson proofFile,
                                               PageRecombineSrcFileSelector srcFileSelector) {
        try {
            FXMLHelper.LoadResult result = FXMLHelper.loadFXML(PageRecombineController.class,
                    "/fxml/pagerecombine/PageRecombine.fxml");
            PageRecombineController controller = (PageRecombineController) result.getController();
            controller.setProofFile(proofFile);
            controller.setSrcFileSelector(srcFileSelector);

            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.initOwner(owner);
            dialog.setTitle("页面管理");
            dialog.setResizable(true);
            final DialogPane dialogPane = dialog.getDialogPane();
            dialogPane.setContent(result.getNode());
            ButtonType submitButtonType = new ButtonType("提交", ButtonBar.ButtonData.OK_DONE);
            dialogPane.getButtonTypes().setAll(submitButtonType, ButtonType.CANCEL);

            FXUtil.addButtonTypeActionEventFilter(dialogPane, submitButtonType, event -> {
                if (!controller.submitPageRecombineTask()) {
                    event.consume();
                }
            });

            Preferences settingNode = PreferenceManager.settingNode();
            dialog.setOnHiding(event -> {
                settingNode.putDouble("PageRecombineDialogWidth", dialogPane.getWidth());
                settingNode.putDouble("PageRecombineDialogHeight",dialogPane.getHeight());
            });
            double w = settingNode.getDouble("PageRecombineDialogWidth", -1);
            double h = settingNode.getDouble("PageRecombineDialogHeight", -1);
            if (w > 0 && h > 0) {
                dialogPane.setPrefWidth(w);
                dialogPane.setPrefHeight(h);
            }

            dialog.showAndWait();

            // After the dialog closes, images and the loader are released and deleteTempFiles is
            // scheduled with a delay of 10000.
            controller.clearImageViews();
            Util.requestDelayExecute(null, 10000, false, controller::deleteTempFiles);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteTempFiles() {
    }

    /**
     * true selects a single file; onUploadFolder passes false to select a directory.
     */
    @FXML void onUploadFile() {
        onUploadFileOrFolder(true);
    }

    @FXML void onUploadFolder() {
        onUploadFileOrFolder(false);
    }

    /**
     * A null task means the user declined or the folder held no proof file, so nothing uploads. On
     * success each entry is handled in turn: a null file shows its message and stops handling the
     * rest, a message marks that file as failed, and otherwise the file becomes a candidate and
     * its page count is shown.
     */
    private void onUploadFileOrFolder(boolean file){
        Window ownerWindow = FXUtil.getWindow(rootSplitPane);
        File selectedFile = SelectLocalFiles.openReplaceSelectFileWindow(ownerWindow, file);
        if (selectedFile != null) {
            UploadPageRecombineTempFileTaskParam uploadParam
                    = new UploadPageRecombineTempFileTaskParam();
            UploadResourceTask task = createUploadTask(selectedFile, uploadParam);
            if (task == null) return;

            UploadTempFileTask uploadTempFileTask = new UploadTempFileTask(task);
            uploadTempFileTask.setOnSucceeded(event -> {
                try {
                    Map<PageRecombineTempFile, String> result = uploadTempFileTask.get();
                    if (result != null) {
                        for (Map.Entry<PageRecombineTempFile, String> entry : result.entrySet()) {
                            PageRecombineTempFile tplFile = entry.getKey();
                            String message = entry.getValue();
                            if (tplFile == null) {
                                FXUtil.showAlert(Alert.AlertType.ERROR, ownerWindow, message);
                                return;
                            } else if (message != null) {
                                FXUtil.showAlert(Alert.AlertType.ERROR,
                                        ownerWindow, tplFile.getFileName() + "  : " + message);
                            } else {
                                srcFileSelector.addCandidateFile(tplFile);
                                FXUtil.showAlert(Alert.AlertType.INFORMATION, ownerWindow, "上传完成:\n"
                                        + tplFile.getFileName() + "     页数: " + tplFile.getPageCount());
                            }
                        }
                    }
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }
            });
            // The progress dialog is shown without waiting, and the upload runs on a new thread.
            CommonProgressDialog progressDialog = new CommonProgressDialog(
                    ownerWindow, "上传" + (file ? "文件":"目录"), uploadTempFileTask);
            progressDialog.show();
            Thread th = new Thread(uploadTempFileTask);
            th.start();
        }
    }

    /**
     * Collects the files to upload: the file itself, or every regular file under the folder,
     * searched recursively. An error while walking is printed and the files collected so far are
     * kept.
     */
    private UploadResourceTask createUploadTask(File selectedFile,
                                          UploadPageRecombineTempFileTaskParam uploadParam) {
        Window ownerWindow = FXUtil.getWindow(rootSplitPane);

        List<Pair<String, java.io.File>> uploadList = new ArrayList<>();
        if (selectedFile.isFile()) {
            uploadList.add(new Pair<>(selectedFile.getName(), selectedFile));
        } else {
            try {
                Files.walk(selectedFile.toPath())
                        .filter(path -> Files.isRegularFile(path))
                        .map(path -> new Pair<>(path.toFile().getName(), path.toFile()))
                        .collect(Collectors.toCollection(() -> uploadList));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Zero-length files are listed in a confirm dialog; declining returns null, and confirming
        // continues with them still in the upload list.
        List<File> invalidFiles = uploadList.stream()
                .map(Pair::getValue).filter(file -> file.length() == 0)
                .collect(Collectors.toList());
        if (!invalidFiles.isEmpty()) {
            if (!FXUtil.showConfirm(ownerWindow, "文件："+invalidFiles.toString()
                    + " 无法上传（大小为0或已损坏）")) {
                return null;
            }
        }
        // A single file is uploaded as one resource flagged true, with its parent folder as root.
        if (selectedFile.isFile()) {
            UploadTaskResource res = new UploadTaskResource(selectedFile.length(),
                    selectedFile, true, selectedFile.getName(), selectedFile.getName());
            return new UploadResourceTask(
                    selectedFile.getParentFile(), selectedFile.getParentFile().getAbsolutePath(),
                    Collections.singletonList(res), uploadParam);
        } else {

            Path rootPath = selectedFile.toPath();
            String rootDisplayName = selectedFile.getAbsolutePath();
            List<UploadTaskResource> resources = new ArrayList<>();
            for (Pair<String, File> filePair : uploadList) {
                Path path = filePair.getValue().toPath();
                // Paths are relative to the chosen folder, e.g. root /data/book and file
                // /data/book/ch1/a.pdf give "ch1/a.pdf"; the flag is true for names ending in .ps
                // or .pdf in any case, such as "A.PDF".
                String fileRelativePath = rootPath.relativize(path).toString();
                boolean typeSettingFile = fileRelativePath.toLowerCase().endsWith(".ps")
                        || fileRelativePath.toLowerCase().endsWith(".pdf");
                try {
                    resources.add(new UploadTaskResource(Files.size(path), path.toFile(), typeSettingFile,
                            fileRelativePath, fileRelativePath));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A folder in which no file is accepted as a proof file is rejected with an alert, and
            // null stops the upload.
            if (resources.stream().map(TaskResource::getFile).noneMatch(FileChooserManager.getInstance()::isProofFile)) {
                FXUtil.showAlert(Alert.AlertType.ERROR, ownerWindow, "选中的目录中不包含 PS 或 PDF 文件!");
                return null;
            }
            return new UploadResourceTask(selectedFile, rootDisplayName, resources, uploadParam);
        }
    }

    /**
     * Polls the job every two seconds until it is cancelled. It returns the data as soon as an
     * error message appears or progress reaches 100, and otherwise reports progress out of 100 and
     * the message; responses with a non-zero code are skipped and polled again. A cancelled task
     * returns null.
     */
    static class PageRecombineProgressTask extends Task<PageRecombineProgress> {
        private String taskUid;
        private PageRecombineService prService;

        PageRecombineProgressTask(String taskUid, PageRecombineService prService) {
            this.taskUid = taskUid;
            this.prService = prService;
        }

        @Override
        protected PageRecombineProgress call() {
            while (!isCancelled()) {
                Util.sleep(2, TimeUnit.SECONDS);
                ClientResponse<PageRecombineProgress> resp = prService.getPageRecombineProgress(taskUid);
                if (resp.getCode() == 0) {
                    PageRecombineProgress data = resp.getData();
                    int progress = data.getProgress();
                    String progressMsg = data.getProgressMessage();
                    String errMsg = data.getErrorMessage();
                    if (errMsg != null) {
                        // 处理页面组合出错
                        return data;
                    } else if (progress == 100) {
                        updateProgress(100, 100);
                        return data;
                    } else {
                        updateProgress(progress, 100);
                        updateMessage(progressMsg);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Receives control bar changes and reports the current pair from the properties of
     * startCompareButton, so it sees null pages whenever no full pair is shown.
     */
    class CompareTarget implements PageCompareTarget {

        private final String delayExecKey = Util.generateUniqueId();

        /**
         * Applies the diff colour and alignment first; the left box gets the negated offsets and
         * the right box the offsets as given, so offset (4, -2) shifts the left top page by (-4,
         * 2) and the right by (4, -2).
         */
        @Override
        public void onContrastParamsChange(int changeFields, boolean applyToAllPages) {
            ContrastUIOptions contrastUIOptions = controlBarController.getContrastUIOptions();
            PixelCompareParams currentPixelCompareParams = controlBarController.getCurrentPixelCompareParams();
            PageAlignment pageAlign = currentPixelCompareParams.getPageAlignment();
            double pageXOffset = currentPixelCompareParams.getPageXOffset();
            double pageYOffset = currentPixelCompareParams.getPageYOffset();

            Color diffColor = contrastUIOptions.getDiffColor();
            leftPageBox.setDiffColor(diffColor);
            rightPageBox.setDiffColor(diffColor);

            leftPageBox.setTopPageAlignmentAndOffset(pageAlign, -pageXOffset, -pageYOffset);
            rightPageBox.setTopPageAlignmentAndOffset(pageAlign, pageXOffset, pageYOffset);
            // change field bits that require a new compare run
            boolean needRunCompareTask = (changeFields & 1) != 0
                    || (changeFields & 2) != 0
                    || (changeFields & 4) != 0;
            // Bits 1, 2 or 4 re-run the compare after a delay under this target's own key; the
            // button is made visible first because onPixelCompare returns at once while it is
            // hidden. For example changeFields 3 runs a compare.
            if (needRunCompareTask) {
                Util.requestDelayExecute(delayExecKey, 500, true,
                        () -> {
                            startCompareButton.setVisible(true);
                            onPixelCompare();
                        });

            } else {
                // change field bits that only require the diff mask to be redrawn
                boolean needUpdateDiffMask = (changeFields & 8) != 0
                        || (changeFields & 0x800) != 0;
                // Bits 8 or 0x800 without any compare bit, e.g. 0x808, only redraw the mask with
                // the current parameters under the single key "0_0", and only once the helper
                // exists.
                if (needUpdateDiffMask && pixelCompareHelper != null) {
                    PixelCompareParamsSet pixelCompareParamsSet
                            = new PixelCompareParamsSet(Collections.singletonMap("0_0", currentPixelCompareParams), null, null);
                    pixelCompareHelper.requestUpdatePixelDiffMask(500, FXUtil.getWindow(rootSplitPane), this,
                            pixelCompareParamsSet,
                            new PageBox[]{leftPageBox, rightPageBox});
                }
            }

        }

        /**
         * This dialog always compares in split pixel mode.
         */
        @Override
        public ContrastMode getContrastMode() {
            return ContrastMode.PIXEL_SPLIT;
        }

        @Override
        public ResourceFilePage getLeftPage() {
            ObservableMap<Object, Object> props = startCompareButton.getProperties();
            return (ResourceFilePage) props.get("LeftPage");
        }

        @Override
        public ResourceFilePage getRightPage() {
            ObservableMap<Object, Object> props = startCompareButton.getProperties();
            return (ResourceFilePage) props.get("RightPage");
        }

        /**
         * Only one pair is compared at a time, so both page list getters return null.
         */
        @Override
        public List<ResourceFilePage> getLeftPages() {
            return null;
        }

        @Override
        public List<ResourceFilePage> getRightPages() {
            return null;
        }
    }
}
