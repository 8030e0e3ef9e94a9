/*
 * Runs a dialog in which the user picks a source file through an injected selector, then chooses
 * which of its pages to use by ticking rows or by typing page numbers, while previewing the
 * focused page. Tick state lives in pageSelectMap as one lazily created BooleanProperty per page.
 * The checkbox column, the header checkbox and the range text field all read and write these
 * properties, and the skipEvent flag keeps their listeners from feeding back into each other.
 * showPageSelectDialog loads the FXML, attaches the selector before anything asks it for a file,
 * and returns the file with its ticked pages. Previews come from a lazily created image loader
 * that is disposed when the dialog closes.
 */
package com.galvovex.cloudplatform.client.ui.common.pagerecombine;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.control.CheckBoxTableCell;
import com.galvovex.cloudplatform.client.common.image.ImageRegionParam;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.PicUrlUtil;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.NativePageBoxImageLoader;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBoxImageLoader;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.WholePageBoxImageLoader;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.pageRecombine.PageRecombineTempFile;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.Pair;

public class RecombinePageSelectController {

    @FXML
    SplitPane rootPane;
    @FXML
    VBox leftVBox;

    @FXML
    CheckBox allCheckBox;
    @FXML
    TextField pageNoRangeField;
    @FXML
    TableView<ResourceFilePage> pageTableView;
    @FXML
    TableColumn<ResourceFilePage, Boolean> checkColumn;
    @FXML
    TableColumn<ResourceFilePage, ResourceFilePage> pageColumn;

    @FXML
    ScrollPane scrollPane;
    @FXML
    PageBox pageBox;

    @FXML
    Label scaleText;
    @FXML
    Slider scaleSlider;

    private PageRecombineSrcFileSelector srcFileSelector;

    /**
     * Cleared whenever another file is selected, so the new file's pages start with fresh,
     * unticked properties and the old listeners are dropped.
     */
    private final Map<ResourceFilePage, BooleanProperty> pageSelectMap = new LinkedHashMap<>();
    private PageBoxImageLoader imageLoader;
    private ImageRegionParam lastImageRegionParam;
    private String lastPagePreviewSizeKey;
    /**
     * True while ticks are changed in bulk, so the per-page listeners neither switch the preview
     * nor rewrite the range field during the update.
     */
    private boolean skipEvent;

    @FXML
    void initialize() {
        // Each cell is given the setter and the header refresh as callbacks, and its value is the
        // page's property from pageSelectMap, created on first access.
        checkColumn.setCellFactory(col -> new CheckBoxTableCell<>(this::setPageSelected, this::updateHeaderCheckBox));
        checkColumn.setCellValueFactory(cellData -> getPageSelectedProperty(cellData.getValue()));
        pageColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue()));
        pageColumn.setCellFactory(col -> new PageNoCell<>());
        pageTableView.getSelectionModel().selectedItemProperty().addListener(this::onPageSelectionChanged);
        pageTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        scaleSlider.valueProperty().addListener((observable, oldValue, newValue) -> {
            // For example, a slider value of 1.25 gives the label "125%".
            String scaleStr = String.format("%.0f", newValue.doubleValue() * 100) + "%";
            scaleText.setText(scaleStr);
        });

        // The binding is two-way, so zoom changes made by the fit buttons also move the slider and
        // its label.
        pageBox.zoomScaleProperty().bindBidirectional(scaleSlider.valueProperty());
        // Both relayout and scrolling re-run onPageBoxLayout, because the visible region that the
        // native loader fetches depends on zoom and scroll position.
        pageBox.addLayoutCallback(this::onPageBoxLayout);
        scrollPane.hvalueProperty().addListener((InvalidationListener) o ->
                onPageBoxLayout(pageBox));
        scrollPane.vvalueProperty().addListener((InvalidationListener) o ->
                onPageBoxLayout(pageBox));

        pageNoRangeField.textProperty().addListener((InvalidationListener) o -> {
            // The parse is requested with a 500 ms delay under the fixed key "_PageNoRangeChange"
            // instead of running on every keystroke.
            Util.requestDelayExecute("_PageNoRangeChange", 500, true, this::updatePageSelectionByPageNoRangeInput);
        });
    }

    private void updatePageSelectionByPageNoRangeInput() {
        // Set so that the property listeners do not rewrite the text being typed or move the
        // preview once for each page.
        skipEvent = true;
        FXUtil.removeStyleClassSafe("error", pageNoRangeField);
        try {
            TreeSet<Integer> pageNoSet = Util.parsePageNos(pageNoRangeField.getText());
            for (ResourceFilePage page : pageTableView.getItems()) {
                // Every page is set to whether its number is in the parsed set, so pages that are
                // absent from the text get unticked.
                getPageSelectedProperty(page).set(pageNoSet.contains(page.getPageNo()));
            }
            for (int pageNo : pageNoSet) {
                // With 10 pages, a 0 or an 11 in the text flags the field, but the valid numbers
                // in the text still stay ticked.
                if (pageNo <= 0 || pageNo > pageTableView.getItems().size()) {
                    FXUtil.addStyleClassSafe("error", pageNoRangeField);
                    break;
                }
            }
        } catch (NumberFormatException e) {
            // When parsing fails, the loop above never runs, so the earlier ticks stay as they
            // were and only the error style is added.
            FXUtil.addStyleClassSafe("error", pageNoRangeField);
        }
        skipEvent = false;
    }

    public void setSrcFileSelector(PageRecombineSrcFileSelector srcFileSelector) {
        this.srcFileSelector = srcFileSelector;
        // The selector calls onFileSelect whenever its choice changes, and its UI goes in at index
        // 1, so the FXML must already give leftVBox at least one child.
        srcFileSelector.setFileSelectChangeCallback(this::onFileSelect);
        leftVBox.getChildren().add(1, srcFileSelector.getUINode());
    }

    private void onPageSelectionChanged(ObservableValue<? extends ResourceFilePage> observable,
                                        ResourceFilePage oldValue, ResourceFilePage newValue) {
        // When no row is focused, the preview is blanked.
        if (newValue == null) {
            pageBox.setTopPageImage(null);
        } else {
            updatePageView(newValue);
        }
    }

    /**
     * Only the native loader fetches a region that depends on zoom and scroll. A load is cancelled
     * and restarted only when the computed region differs from the last one, which avoids
     * reloading on every scroll tick that leaves the region unchanged.
     */
    private void onPageBoxLayout(PageBox pageBox) {
        if (imageLoader instanceof NativePageBoxImageLoader) {
            ResourceFilePage page = pageBox.getTopPage();
            if (page == null) return;
            ImageRegionParam pageImageRegion = ImageRegionParam.calcPageBoxImageRegion(pageBox, page, true);
            if (!pageImageRegion.equals(lastImageRegionParam)) {
                imageLoader.cancelLoad();
                lastImageRegionParam = pageImageRegion;
                PageBoxImageLoader.PageAndParam pageAndParam = new PageBoxImageLoader.PageAndParam(page, pageImageRegion);
                imageLoader.startLoad(pageImageMap -> {
                    PageBox.PageImage pageImage = pageImageMap.get(pageAndParam);
                    // A result that is missing or has no page is shown as no image.
                    PageBox.PageImage pageImgToSet = pageImage != null && pageImage.getPage() != null ? pageImage : null;
                    pageBox.setTopPageImage(pageImgToSet);
                }, 200, pageAndParam);
            }
        }
    }

    /**
     * The page is refit to the window only when the scroll pane size differs from the previous
     * call (a key such as "800.0 x 600.0"), so a user's zoom persists across page switches until
     * the dialog is resized. A placeholder shows immediately while the real image loads.
     */
    private void updatePageView(ResourceFilePage page) {
        boolean fitToWindow = false;
        String pagePreviewSizeKey = scrollPane.getWidth() + " x " + scrollPane.getHeight();
        if (!pagePreviewSizeKey.equals(lastPagePreviewSizeKey)) {
            lastPagePreviewSizeKey = pagePreviewSizeKey;
            fitToWindow = true;
        }
        // onFileSelect passes null, which clears the preview.
        PageBox.PageImage placeHolderPageImage = page == null ? null :
                new PageBox.PageImage(page, PageBox.PLACE_HOLDER_IMAGE);
        pageBox.setTopPageImage(placeHolderPageImage);
        if (fitToWindow) {
            pageBox.fitToScrollPane();
        }

        if (imageLoader != null) {
            imageLoader.cancelLoad();
        } else {
            // The loader is created on first use, and the preference is read again after
            // clearImageViews discards it.
            boolean hiResPageImg = PreferenceManager.settingNode().getBoolean("PageRecombineUIShowHiResPageImage", false);
            imageLoader = hiResPageImg ? new NativePageBoxImageLoader() :
                    new WholePageBoxImageLoader(PicUrlUtil.DirType.PREVIEW, PicUrlUtil.FileType.JPG, 50 * 1024 * 1024);
        }

        ImageRegionParam pageImageRegion = null;
        if (imageLoader instanceof NativePageBoxImageLoader) {
            pageImageRegion = ImageRegionParam.calcPageBoxImageRegion(pageBox, page, true);
            // Stored so that the next layout callback sees the same region and does not start a
            // second load.
            lastImageRegionParam = pageImageRegion;
        }

        PageBoxImageLoader.PageAndParam pageAndParam = new PageBoxImageLoader.PageAndParam(page, pageImageRegion);
        imageLoader.startLoad(pageImageMap -> {
            PageBox.PageImage pageImage = pageImageMap.get(pageAndParam);
            PageBox.PageImage pageImgToSet = pageImage != null && pageImage.getPage() != null ? pageImage : null;
            pageBox.setTopPageImage(pageImgToSet);
        }, 0, pageAndParam);
    }

    /**
     * Called after the dialog closes, whatever its outcome. Nulling the loader makes the next
     * preview create a new one.
     */
    private void clearImageViews() {
        pageBox.setTopPageImage(null);
        pageBox.setDiffMaskShape(null);

        if (imageLoader != null) {
            imageLoader.dispose();
            imageLoader = null;
        }
    }

    /**
     * The property is created once per page. Unless skipEvent is set, its listener previews a page
     * that has just been ticked and rebuilds the range text from all the ticks.
     */
    private BooleanProperty getPageSelectedProperty(ResourceFilePage page) {
        return pageSelectMap.computeIfAbsent(page, key -> {
            SimpleBooleanProperty prop = new SimpleBooleanProperty();
            prop.addListener((observable, oldValue, newValue) -> {
                if (newValue && !skipEvent) {
                    updatePageView(page);
                }
                if (!skipEvent) {
                    updatePageNoRangeField();
                }
            });
            return prop;
        });
    }

    /**
     * Merges the ticked page numbers, in list order, into runs where each number is one more than
     * the previous one. For example, ticks on 1, 2, 3, 5, 7 and 8 give "1-3,5,7-8". Setting the
     * text also schedules the delayed parse, which reapplies the same ticks.
     */
    private void updatePageNoRangeField() {
        FXUtil.removeStyleClassSafe("error", pageNoRangeField);

        Object selFile = srcFileSelector.getSelectedFile();
        if (selFile == null) {
            pageNoRangeField.setText("");
        } else {
            List<int[]> selPageNos = new ArrayList<>();
            for (ResourceFilePage page : getFilePages(selFile)) {
                if (getPageSelectedProperty(page).get()) {
                    int pageNo = page.getPageNo();
                    if (selPageNos.isEmpty()) {
                        selPageNos.add(new int[]{pageNo, pageNo});
                    } else {
                        int[] last = selPageNos.get(selPageNos.size() - 1);
                        if (last[1] == pageNo - 1) {
                            last[1] = pageNo;
                        } else {
                            selPageNos.add(new int[]{pageNo, pageNo});
                        }
                    }
                }
            }
            StringBuilder buf = new StringBuilder();
            for (int[] pageNoRange : selPageNos) {
                if (buf.length() > 0) {
                    buf.append(',');
                }
                if (pageNoRange[0] == pageNoRange[1]) {
                    buf.append(pageNoRange[0]);
                } else {
                    buf.append(pageNoRange[0]).append('-').append(pageNoRange[1]);
                }
            }
            pageNoRangeField.setText(buf.toString());
        }
    }

    /**
     * Checked only when every row is ticked. With an empty table anyMatch is false, so the header
     * shows checked.
     */
    public void updateHeaderCheckBox() {
        boolean hasNonSelectedFile = checkColumn.getTableView().getItems().stream()
                .anyMatch(page -> !isPageSelected(page));
        allCheckBox.setSelected(!hasNonSelectedFile);
    }

    /**
     * If any page is unticked, all pages get ticked; otherwise all get unticked.
     */
    private void togglePagesSelection() {
        boolean hasNonSelectedPage = pageTableView.getItems().stream().anyMatch(file -> !isPageSelected(file));
        for (ResourceFilePage page : pageTableView.getItems()) {
            setPageSelected(page, hasNonSelectedPage);
        }
    }

    @FXML
    void onAllCheckBoxAction() {
        // Per-page listeners are muted during the bulk toggle, and the header and range field are
        // then refreshed once at the end.
        if (!skipEvent) {
            skipEvent = true;
            togglePagesSelection();
            updateHeaderCheckBox();
            updatePageNoRangeField();
            skipEvent = false;
        }
    }

    private void setPageSelected(ResourceFilePage page, boolean selected) {
        getPageSelectedProperty(page).set(selected);
    }

    private boolean isPageSelected(ResourceFilePage page) {
        return getPageSelectedProperty(page).get();
    }

    /**
     * Returns the chosen file and its ticked pages in list order. It returns null on cancel, when
     * the dialog is closed without OK, and on any exception, which is printed.
     */
    public static Pair<Object, List<ResourceFilePage>> showPageSelectDialog(
            Window owner, String actionType, PageRecombineSrcFileSelector fileSelector) {
        try {
            FXMLHelper.LoadResult result = FXMLHelper.loadFXML(RecombinePageSelectController.class, "/fxml/pagerecombine/RecombinePageSelect.fxml");
            RecombinePageSelectController controller = (RecombinePageSelectController) result.getController();
            controller.setSrcFileSelector(fileSelector);

            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.initOwner(owner);
            dialog.setTitle(actionType);
            dialog.setResizable(true);
            dialog.getDialogPane().setContent(result.getNode());
            dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
            // Consuming the OK event keeps the dialog open, with an error alert, while no file is
            // chosen or none of its pages is ticked.
            FXUtil.addButtonTypeActionEventFilter(dialog.getDialogPane(), ButtonType.OK, event -> {
                Object selectedFile = controller.srcFileSelector.getSelectedFile();
                if (selectedFile != null) {
                    boolean hasPageSel = false;
                    List<? extends ResourceFilePage> pages = controller.getFilePages(selectedFile);
                    for (ResourceFilePage page : pages) {
                        if (controller.getPageSelectedProperty(page).get()) {
                            hasPageSel = true;
                            break;
                        }
                    }
                    if (!hasPageSel) {
                        FXUtil.showAlert(Alert.AlertType.ERROR, FXUtil.getWindow(controller.rootPane), "请选择页面!");
                        event.consume();
                    }
                } else {
                    event.consume();
                    FXUtil.showAlert(Alert.AlertType.ERROR, FXUtil.getWindow(controller.rootPane), "请选择文件!");
                }
            });
            Optional<ButtonType> ret = dialog.showAndWait();
            controller.clearImageViews();
            if (ret.isPresent() && ret.get() == ButtonType.OK) {
                Object selectedFile = controller.srcFileSelector.getSelectedFile();
                if (selectedFile != null) {
                    List<? extends ResourceFilePage> pages = controller.getFilePages(selectedFile);
                    List<ResourceFilePage> selectedPages = new ArrayList<>();
                    for (ResourceFilePage page : pages) {
                        if (controller.getPageSelectedProperty(page).get()) {
                            selectedPages.add(page);
                        }
                    }
                    return new Pair<>(selectedFile, selectedPages);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @FXML
    void onFileSelect() {
        Object selFile = srcFileSelector.getSelectedFile();
        pageSelectMap.clear();
        pageTableView.getItems().setAll(getFilePages(selFile));
        // Passing null leaves the preview without a page until a row is focused.
        updatePageView(null);
    }

    /**
     * Only these two file types provide pages; any other object, including null, yields null.
     */
    private List<? extends ResourceFilePage> getFilePages(Object file) {
        if(file instanceof PageRecombineTempFile) {
            return ((PageRecombineTempFile)file).getPages();
        }
        if(file instanceof FileProofRecordJson) {
            return ((FileProofRecordJson)file).getPages();
        }
        return null;
    }

    @FXML
    void onPageScaleReduceBtnClicked() {
        // step down to the previous multiple of 10%
        int scale = (int) (scaleSlider.getValue() * 100 + 0.5);
        double newScale = scale % 10 == 0 ? scale - 10 : Math.floor(scale / 10.0) * 10;
        newScale = Math.max(10, newScale);
        scaleSlider.setValue(newScale / 100);
    }

    @FXML
    void onPageScaleEnlargeBtnClicked() {
        // step up to the next multiple of 10%
        int scale = (int) (scaleSlider.getValue() * 100 + 0.5);
        double newScale = scale % 10 == 0 ? scale + 10 : Math.ceil(scale / 10.0) * 10;
        newScale = Math.min(400, newScale);
        scaleSlider.setValue(newScale / 100);
    }

    @FXML
    void onMatchWindowBtnClicked() {
        pageBox.fitToScrollPane();
    }

    @FXML
    void onMatchWindowWidthBtnClicked() {
        pageBox.fitToScrollPaneWidth();
    }
}
