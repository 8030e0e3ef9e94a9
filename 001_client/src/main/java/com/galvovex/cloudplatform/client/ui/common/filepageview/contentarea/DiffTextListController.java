/*
 * Shows the text differences of a page comparison as a table, one row per diff box pairing an
 * old-file box with a new-file box, and drives the page views to each selected diff through
 * DiffBoxLocateCallback. updateContentsView rebuilds the rows from DiffTextListContents when the
 * contents are set or the tab-selected flag changes, and it fills rows only while the tab is
 * selected. Each rebuild first disposes the image loaders that thumbnail cells registered. Table
 * selection, row mouse presses, the prev/next buttons and the sync toggle all end in
 * locateDiffBox. setInSelectedTabProperty must be called before contents are set, because
 * updateContentsView reads that flag.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.image.NativeImageLoaderWrapper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.DiffTextListResult;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PdfCompareDiffTextBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TableView.TableViewSelectionModel;

public class DiffTextListController {

	/**
	 * Combo value meaning no type filter, set apart from the type codes the switches handle (-2 to
	 * 3); the filter predicate checks it first.
	 */
	private static final int ALL_DIFF_TYPE = 10000;

	@FXML Slider zoomScaleSlider;
	@FXML Slider diffAreaSlider;
	@FXML Label zoomScaleLabel;
	@FXML CheckBox diffSyncDisplayCheckBox;
	@FXML ComboBox<Integer> diffTypeComboBox;

	@FXML TableView<DiffBoxWrapper> diffTableView;

	@FXML TableColumn<DiffBoxWrapper, String> diffNoColumn;
	@FXML TableColumn<DiffBoxWrapper, String> diffTypeColumn;

	@FXML TableColumn<DiffBoxWrapper, List<String>> proofVersionColumn;
	@FXML TableColumn<DiffBoxWrapper, List<String>> pageNoColumn;
	@FXML TableColumn<DiffBoxWrapper, List<PdfCompareDiffTextBox>> diffThumbColumn;
	@FXML TableColumn<DiffBoxWrapper, List<String>> diffTextColumn;

	/**
	 * DPI of the current result, or 0 when there is none; thumbnail cells read it through a
	 * supplier, so each render sees the latest value.
	 */
	private int resultDpi;

	private List<ResourceFilePage> oldFilePages;
	private List<ResourceFilePage> newFilePages;

	/**
	 * Loaders registered by thumbnail cells, kept so they can be disposed; every access
	 * synchronizes on the set itself.
	 */
	private final Set<NativeImageLoaderWrapper> imageLoaderSet = new HashSet<>();

	private DiffTextListContents diffTextListContents;

	private ObservableBooleanValue inSelectedTab;

	private DiffBoxLocateCallback diffTextBoxLocateCallback;

	private final ObservableList<DiffBoxWrapper> diffBoxList = FXCollections.observableArrayList();
	/**
	 * The table shows this filtered view; diffBoxList holds every row, and onDiffTypeChange only
	 * swaps the predicate.
	 */
	private final FilteredList<DiffBoxWrapper> filteredDiffBoxList = new FilteredList<>(diffBoxList);

	/**
	 * Set while a locate queued by a selection change is pending, so the row press handler does
	 * not queue a second locate for the same click; cleared once that locate has run.
	 */
	private boolean skipMouseEvent = false;

	public void setInSelectedTabProperty(ObservableBooleanValue inSelectedTab) {
		this.inSelectedTab = inSelectedTab;
		// Fires on every change, so leaving the tab clears the rows and disposes the loaders, and
		// returning rebuilds them.
		inSelectedTab.addListener(o -> updateContentsView());
	}

	public void setDiffTextBoxLocateCallback(DiffBoxLocateCallback callback) {
		this.diffTextBoxLocateCallback = callback;
	}

	@FXML
	void initialize() {
		diffTableView.setItems(filteredDiffBoxList);		

		// The list order is the display order; the no-filter entry comes first and is the default.
		diffTypeComboBox.getItems().addAll(ALL_DIFF_TYPE, -1, 1, 0, 2);
		diffTypeComboBox.setValue(ALL_DIFF_TYPE);
		diffTypeComboBox.setConverter(FXUtil.createStringConverter(type -> {
			switch (type) {
			case -2:
			case -1:
				return "缺少文字";
			case 1:
				return "多余文字";
			case 0:
				return "文字错误";
			case 2:
				return "字体改变";
			default:
				return "所有类型";
			}
		}));

		Preferences prefSettingNode = PreferenceManager.settingNode();

		zoomScaleSlider.valueProperty().addListener((ov, old_val, new_val) -> {
			String scaleStr = String.format("%.0f", new_val.doubleValue()) + "%";
			zoomScaleLabel.setText(scaleStr);
			// The queued task reads the slider again instead of using new_val, so it applies
			// whatever value the slider holds when it runs.
			Util.requestDelayExecute("diffTextListZoomScale", 300, true, () -> {
				// The slider is in percent and the preference stores a factor: a slider value of
				// 150 saves 1.5, and at startup 1.5 * 100 restores 150.
				double newZoomScale = zoomScaleSlider.getValue() / 100;
				diffTableView.lookupAll(".diff_text_image_view").forEach(n -> {
					((DiffTextImageView)n).updateZoomScale(newZoomScale);
				});
				prefSettingNode.putDouble("diffTextListZoomScale", newZoomScale);
			});
		});
		// Set after the listener is registered so the restored value also updates the label; with
		// no saved value the factor is 1, shown as 100%.
		zoomScaleSlider.setValue(prefSettingNode.getDouble("diffTextListZoomScale", 1) * 100);

		diffAreaSlider.valueProperty().addListener((ov, old_val, new_val) -> {
			Util.requestDelayExecute("diffTextListAreaScale", 300, true, () -> {
				double newDiffAreaScale = diffAreaSlider.getValue() / 100;
				diffTableView.lookupAll(".diff_text_image_view").forEach(n -> {
					((DiffTextImageView)n).updateDiffAreaScale(newDiffAreaScale);
				});
				prefSettingNode.putDouble("diffTextListAreaScale", newDiffAreaScale);
			});
		});
		diffAreaSlider.setValue(prefSettingNode.getDouble("diffTextListAreaScale", 1) * 100);

		//设置列
		diffNoColumn.setCellValueFactory(f -> {
			// The index is the row's zero-based position in the full list, so filtering does not
			// renumber rows: the third box always reads as number 3.
			return new SimpleStringProperty("第" + (f.getValue().getIndex() + 1) + "处");
		});
		// The type is read from the new-file box only; a code with no case gives an empty label.
		diffTypeColumn.setCellValueFactory(f -> {
			PdfCompareDiffTextBox diffTextBox = f.getValue().getNewFileDiffTextBox();
			String typeName = "";
			switch (diffTextBox.getType()) {
			case -2:
			case -1:
				typeName = "缺少文字";
				break;
			case 1:
				typeName = "多余文字";
				break;
			case 0:
				typeName = "文字错误";
				break;
			case 2:
				typeName = "字体改变";
				break;
			case 3:
				typeName = "插图改变";
				break;
			default:
				break;
			}
			return new SimpleStringProperty(typeName);
		});

		pageNoColumn.setCellValueFactory(f -> {
			DiffBoxWrapper wrapper = f.getValue();
			// Old-file entry first, then new-file, shown stacked by VerticalSplitTableCell; a box
			// on page 3 of a 10-page file reads "3/10".
			return new SimpleObjectProperty<>(Arrays.asList(
					wrapper.getOldFileDiffTextBox().getPageNo() + "/" + wrapper.getOldFileTotalPageCount(), 
					wrapper.getNewFileDiffTextBox().getPageNo() + "/" + wrapper.getNewFileTotalPageCount()));
		});

		proofVersionColumn.setCellValueFactory(f -> {
			DiffBoxWrapper wrapper = f.getValue();
			return new SimpleObjectProperty<>(Arrays.asList(wrapper.getOldFileProofVersion(), wrapper.getNewFileProofVersion()));
		});

		diffThumbColumn.setCellValueFactory(f -> {
			DiffBoxWrapper wrapper = f.getValue();
			return new SimpleObjectProperty<>(Arrays.asList(wrapper.getOldFileDiffTextBox(), wrapper.getNewFileDiffTextBox()));
		});

		diffTextColumn.setCellValueFactory(f -> {
			DiffBoxWrapper wrapper = f.getValue();
			return new SimpleObjectProperty<>(Arrays.asList(wrapper.getOldFileDiffTextBox().getDiffText(), 
					wrapper.getNewFileDiffTextBox().getDiffText()));
		});

		pageNoColumn.setCellFactory((col) -> new VerticalSplitTableCell<>());

		proofVersionColumn.setCellFactory((col) -> new VerticalSplitTableCell<>());

		// The cell receives the page lookup, DPI and both slider factors as suppliers, so it reads
		// the current values whenever it renders; each loader it creates goes into imageLoaderSet
		// for later disposal.
		diffThumbColumn.setCellFactory((col) -> new VerticalSplitDiffImageTableCell(this::findPage, 
				() -> resultDpi, () -> zoomScaleSlider.getValue() / 100, () -> diffAreaSlider.getValue() / 100, 
				(imageLoader) -> {
					synchronized (imageLoaderSet) {
						imageLoaderSet.add(imageLoader);
					}
				}));

		diffTextColumn.setCellFactory((col) -> new VerticalSplitDiffTextTableCell());

		diffTableView.getSelectionModel().selectedItemProperty().addListener((ov, oldSel, newSel) -> {
			if (newSel != null) {
				//选择后先跳转一次
				skipMouseEvent = true;
				// Shares the "locateDiffBox" key with the row press handler, and locates with the
				// old page first.
				Util.requestDelayExecute("locateDiffBox", 50, true, () -> {
					locateDiffBox(newSel, false, true);
					skipMouseEvent = false;
				});
			}
		});
		diffTableView.setRowFactory(tableView -> {
			TableRow<DiffBoxWrapper> row = new TableRow<>();
			// Tags only rows that hold an item with the not_empty class, for styling.
			row.emptyProperty().addListener((ov, oldEmpty, newEmpty) -> {
				if (newEmpty) {
					FXUtil.removeStyleClassSafe("not_empty", row);
				} else {
					FXUtil.addStyleClassSafe("not_empty", row);
				}
			});			
			row.setOnMousePressed(event -> {
				//双击时缺陷放大
				if (!skipMouseEvent && !row.isEmpty()) {
					//按下上半部分时先定位新文件，否则先定位老文件
					boolean pressedOnOldVersion = event.getY() < row.getHeight() / 2;
					Util.requestDelayExecute("locateDiffBox", 50, true, () -> {
						locateDiffBox(row.getItem(), event.getClickCount() >= 2, !pressedOnOldVersion);
					});					
				}
			});
			return row;
		});
	}

	/**
	 * Both pages are looked up by page number and may be null when no page matches; they are
	 * passed to the callback as found.
	 */
	private void locateDiffBox(DiffBoxWrapper diffBoxWrapper, boolean maxZoom, boolean oldPageFirst) {
		PdfCompareDiffTextBox oldDefectBox = diffBoxWrapper.getOldFileDiffTextBox();
		PdfCompareDiffTextBox newDefectBox = diffBoxWrapper.getNewFileDiffTextBox();
		ResourceFilePage oldPage = findPage(true, oldDefectBox.getPageNo());
		ResourceFilePage newPage = findPage(false, newDefectBox.getPageNo());
		//定位缺陷box回调
		Runnable locateRunnable = () -> {
			if (oldPageFirst) {
				diffTextBoxLocateCallback.locateDiffBox(oldPage, oldDefectBox,
						resultDpi, maxZoom, oldDefectBox, newDefectBox);
				diffTextBoxLocateCallback.locateDiffBox(newPage, newDefectBox, 
						resultDpi, maxZoom, oldDefectBox, newDefectBox);						
			} else {
				diffTextBoxLocateCallback.locateDiffBox(newPage, newDefectBox, 
						resultDpi, maxZoom, oldDefectBox, newDefectBox);						
				diffTextBoxLocateCallback.locateDiffBox(oldPage, oldDefectBox,
						resultDpi, maxZoom, oldDefectBox, newDefectBox);
			}						
		};

		// With sync on, split-view sync is turned off; if either page is not showing, a
		// ComparePagePairSelectEvent carrying locateRunnable is fired, so locating waits for the
		// page pair to be selected instead of running now.
		if (diffSyncDisplayCheckBox.isSelected()) {
			//启用左右同步后要判断是否在显示相关页，不是的话要先选中相关页
			diffTextBoxLocateCallback.disableSplitPageViewSync();

			boolean oldPageShowing = diffTextBoxLocateCallback.isPageShowing(true, oldPage);
			boolean newPageShowing = diffTextBoxLocateCallback.isPageShowing(false, newPage);
			if (!oldPageShowing || !newPageShowing) {
				EventBus.getInstance().fireEvent(new ComparePagePairSelectEvent(FXUtil.getWindow(diffTableView), 
						oldPage, newPage, locateRunnable));
				return;
			}
		}
		locateRunnable.run();
	}

	private ResourceFilePage findPage(boolean isOldPage, int pageNo) {
		// Linear search of the chosen side's pages; the first page whose number matches wins.
		return (isOldPage ? oldFilePages : newFilePages).stream().filter(p -> p.getPageNo() == pageNo).findFirst().orElse(null);
	}

	public void setDiffTextListContents(DiffTextListContents diffTextListContents) {
		this.diffTextListContents = diffTextListContents;
		updateContentsView();
	}

	void updateContentsView() {
		// Loaders from the previous contents are disposed before any rebuild, including when the
		// list is about to be emptied.
		synchronized (imageLoaderSet) {
			imageLoaderSet.forEach(NativeImageLoaderWrapper::dispose);
			imageLoaderSet.clear();
		}		
		if (diffTextListContents != null && inSelectedTab.get()) {
			oldFilePages = diffTextListContents.getOldFilePages();
			newFilePages = diffTextListContents.getNewFilePages();
			DiffTextListResult diffTextListResult = diffTextListContents.getDiffTextListResult();
			// A missing result is treated as zero boxes with DPI 0.
			List<PdfCompareDiffTextBox> boxes = diffTextListResult == null ? Collections.emptyList() : diffTextListResult.getBoxes();
			resultDpi = diffTextListResult == null ? 0 : diffTextListResult.getDpi();
			List<DiffBoxWrapper> diffList = new ArrayList<>();
			int index = 0;
			for (PdfCompareDiffTextBox box : boxes) {
				// index++ gives each wrapper its zero-based position in result order; the page
				// counts and proof versions are copied into every wrapper.
				diffList.add(new DiffBoxWrapper(index++, diffTextListContents.getOldFilePageCount(), 
						diffTextListContents.getNewFilePageCount(), diffTextListContents.getOldFileProofVersion(), 
						diffTextListContents.getNewFileProofVersion(), box));
			}
			// The filtered view applies the current type predicate to the new rows, so the chosen
			// filter stays active across rebuilds.
			diffBoxList.setAll(diffList);
		} else {
			diffBoxList.clear();
		}
		// Checks the filtered items the table shows, so it scrolls only when at least one row
		// passes the filter.
		if (!diffTableView.getItems().isEmpty()) {
			diffTableView.scrollTo(0);
		}
	}

	/**
	 * Frees image loaders without touching the rows; later thumbnail cells register new loaders
	 * into the same set.
	 */
	public void dispose() {
		synchronized (imageLoaderSet) {
			imageLoaderSet.forEach(NativeImageLoaderWrapper::dispose);
			imageLoaderSet.clear();
		}		
	}

	@FXML
	void onGotoPrevDiff() {
		// With no rows it moves to the previous page pair; with no selection it picks the last
		// row; from the first row it also moves to the previous pair. With 5 rows, index 3 steps
		// to 2, and index 0 calls selectPrevPagePair.
		TableViewSelectionModel<DiffBoxWrapper> selModel = diffTableView.getSelectionModel();
		int itemCount = diffTableView.getItems().size();
		if (itemCount == 0) {
			diffTextBoxLocateCallback.selectPrevPagePair();
		} else if (selModel.getSelectedItem() == null) {
			selModel.select(itemCount - 1);
			diffTableView.scrollTo(itemCount - 1);
		} else {
			int selIndex = selModel.getSelectedIndex();
			if (selIndex == 0) {
				diffTextBoxLocateCallback.selectPrevPagePair();
			} else {
				selModel.select(selIndex - 1);
				diffTableView.scrollTo(selIndex - 1);
			}						
		}
	}

	@FXML
	void onGotoNextDiff() {
		// Mirror of onGotoPrevDiff: no selection picks row 0, and from the last row (index 4 of 5)
		// it moves to the next page pair.
		TableViewSelectionModel<DiffBoxWrapper> selModel = diffTableView.getSelectionModel();
		int itemCount = diffTableView.getItems().size();
		if (itemCount == 0) {
			diffTextBoxLocateCallback.selectNextPagePair();
		} else if (selModel.getSelectedItem() == null) {
			selModel.select(0);
			diffTableView.scrollTo(0);
		} else {
			int selIndex = selModel.getSelectedIndex();
			if (selIndex == itemCount - 1) {
				diffTextBoxLocateCallback.selectNextPagePair();
			} else {
				selModel.select(selIndex + 1);
				diffTableView.scrollTo(selIndex + 1);
			}						
		}
	}

	@FXML
	void onDiffTypeChange() {
		int diffType = diffTypeComboBox.getValue();
		// Compares the exact type code of the new-file box, so a row shows only when its code
		// equals the chosen value.
		filteredDiffBoxList.setPredicate(diffBoxWrapper -> 
			diffType == ALL_DIFF_TYPE || 
			diffType == diffBoxWrapper.getNewFileDiffTextBox().getType()
		);
	}

	@FXML
	void onToggleDiffSyncDisplay() {
		// Turning sync off locates nothing; turning it on relocates the current selection, old
		// page first.
		if (diffSyncDisplayCheckBox.isSelected()) {
			//选中之后需要立即同步左右缺陷显示
			DiffBoxWrapper selDiffBox = diffTableView.getSelectionModel().getSelectedItem();
			if (selDiffBox != null) {
				locateDiffBox(selDiffBox, false, true);
			}
		}
	}

	public void selectFirstDiffItem() {
		// Selecting a row fires the selection listener, which queues a locate.
		if (!diffTableView.getItems().isEmpty()) {
			diffTableView.getSelectionModel().select(0);
			diffTableView.scrollTo(0);
		}		
	}

	public void selectLastDiffItem() {
		if (!diffTableView.getItems().isEmpty()) {
			// The last index of the filtered view the table shows.
			int lastRow = diffTableView.getItems().size() - 1;
			diffTableView.getSelectionModel().select(lastRow);
			diffTableView.scrollTo(lastRow);
		}		
	}
}
