/*
 * Downloads a book's preflight report XML into a local cache file, parses it into per-category
 * lists of PreflightDetail, and shows them in a modal dialog with one table per tab.
 * showPreflightDialog starts the download, and on success loadReport parses the file. After a
 * permission check, showReportDialog loads the FXML, which runs initialize and builds one table
 * per tab. It then fills the controller through the setters, setData and setPageNo, in that order.
 * The three category maps, keyed by each tab's user data string, link tabs, tables and count
 * labels. Page and status combo boxes filter every table at once, and a double-click or the locate
 * button opens the PDF at a page through PreflightNavigator.
 */
package com.galvovex.cloudplatform.client.ui.common.pdf;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.PermissionCheckTool;
import com.galvovex.cloudplatform.client.common.control.CommonProgressDialog;
import com.galvovex.cloudplatform.client.common.control.LineWrapTableCell;
import com.galvovex.cloudplatform.client.common.download.DownloadStatus;
import com.galvovex.cloudplatform.client.common.download.FileDownloadManager;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Window;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class PreflightController
{
	/**
	 * Loaded once, when the class loads, from classpath resources and shared by every status cell
	 * of every table.
	 */
	protected static final Image ERR_ICON = new Image(PreflightController.class.getResourceAsStream("/images/preflight/error.png"));

	protected static final Image WARN_ICON = new Image(PreflightController.class.getResourceAsStream("/images/preflight/warn.png"));

	protected static final Image NOTIFY_ICON = new Image(PreflightController.class.getResourceAsStream("/images/preflight/info.png"));

	@FXML
	private Label errCountLabel;

	@FXML
	private Label warnCountLabel;

	@FXML
	private Label infoCountLabel;

	@FXML
	private TabPane tabPane;

	@FXML
	private ComboBox<Integer> pageNoComboBox;

	@FXML
	private ComboBox<String> statusComboBox;

	@FXML
	private Button resetButton;

	/**
	 * One table per tab category, registered by createPreflightDetailTableView during initialize;
	 * each report category needs a tab whose user data matches its name for setTableViewData to
	 * find a table.
	 */
	private Map<String, TableView<PreflightDetail>> catTableViewMap = new HashMap<>();

	private Map<String, Tab> catTabMap = new HashMap<>();

	/**
	 * Each tab's original graphic Label, kept here because updateFilter detaches it from the tab
	 * when the category has no matching rows and reattaches it later.
	 */
	private Map<String, Label> catTabLabelMap = new HashMap<>();

	/**
	 * Held as a long but narrowed to int when the PDF is opened.
	 */
	private long bookFsId;

	private int fileId;

	private String bookName;

	/**
	 * Runs after FXML injection. A page value of -1 means all pages, and the status "All" means
	 * every action. The reset button is visible only while either combo narrows the view.
	 */
	@FXML
	void initialize()
	{
		// Any value of zero or less shows the all-pages label; for example, 3 is shown as "第3页".
		pageNoComboBox.setConverter(FXUtil.createStringConverter((i) -> {
			return i <= 0 ? "全部页面" : "第" + i + "页";
		}));
		statusComboBox.setCellFactory((view) -> new StatusListCell());
		statusComboBox.setButtonCell(new StatusListCell());
		pageNoComboBox.setValue(-1);
		statusComboBox.setValue("All");
		resetButton.visibleProperty().bind(Bindings.createBooleanBinding(
				() -> pageNoComboBox.getValue() > 0 || !"All".equals(statusComboBox.getValue()),
				pageNoComboBox.valueProperty(), statusComboBox.valueProperty()));
		// Each tab must carry a String category as user data and a Label as graphic, or these
		// casts fail.
		for(Tab tab : tabPane.getTabs())
		{
			String cat = (String)tab.getUserData();
			catTabMap.put(cat, tab);
			catTabLabelMap.put(cat, (Label)tab.getGraphic());
			TableView<PreflightDetail> tableView = createPreflightDetailTableView(cat);
			BorderPane tableContainer = new BorderPane(tableView);
			tableContainer.getStyleClass().add("table_container");
			tab.setContent(tableContainer);
		}
	}

	@FXML
	void onReset()
	{
		pageNoComboBox.setValue(-1);
		statusComboBox.setValue("All");
		updateFilter();
	}

	/**
	 * Builds one predicate from both combo values and applies it to every table. For example, page
	 * 3 with status "Warn" keeps only rows on page 3 whose action is "Warn". Any negative page
	 * matches all pages.
	 */
	@FXML
	void updateFilter()
	{
		// Unboxing requires the combo to hold a value; initialize and setPageNo always set one.
		int pageNo = pageNoComboBox.getValue();
		String status = statusComboBox.getValue();
		boolean allStatus = status.equals("All");
		Predicate<PreflightDetail> p = (detail) -> {
			return (pageNo < 0 || detail.getPageNo() == pageNo)
					&& (allStatus || status.equals(detail.getAction()));
		};
		for(Map.Entry<String, TableView<PreflightDetail>> entry : catTableViewMap.entrySet())
		{
			String cat = entry.getKey();
			TableView<PreflightDetail> tableView = entry.getValue();
			Tab tab = catTabMap.get(cat);
			// Every table holds a FilteredList: an empty one from createPreflightDetailTableView,
			// or the report's from setTableViewData.
			FilteredList<PreflightDetail> list = (FilteredList<PreflightDetail>)tableView.getItems();
			list.setPredicate(p);
			Label countLabel = catTabLabelMap.get(cat);
			// The tab count is the number of filtered rows, not the report total.
			countLabel.setText(String.valueOf(list.size()));
			tab.setGraphic(list.isEmpty() ? null : countLabel);
		}
		// Runs after every predicate is applied, so the check sees filtered sizes; if every table
		// is empty, the current tab stays selected.
		selectFirstNonEmptyTab();
	}

	/**
	 * The header counts are unfiltered totals over all categories. Actions other than "Error",
	 * "Warn" and "Notify" go into no count.
	 */
	private void setData(Map<String, List<PreflightDetail>> catDetailsMap)
	{
		// A sorted set removes duplicate pages, and -1 leads as the all-pages choice; for example,
		// rows on pages 5, 2 and 5 give the items -1, 2 and 5.
		TreeSet<Integer> pageNoSet = new TreeSet<>();
		pageNoSet.add(-1);
		int errCount = 0, warnCount = 0, infoCount = 0;
		for(Map.Entry<String, List<PreflightDetail>> entry : catDetailsMap.entrySet())
		{
			String cat = entry.getKey();
			List<PreflightDetail> details = entry.getValue();
			for(PreflightDetail detail : details)
			{
				pageNoSet.add(detail.getPageNo());
				if("Error".equals(detail.getAction())) errCount++;
				else if("Warn".equals(detail.getAction())) warnCount++;
				else if("Notify".equals(detail.getAction())) infoCount++;
			}
			setTableViewData(cat, details);
		}
		pageNoComboBox.getItems().setAll(pageNoSet);
		errCountLabel.setText(String.valueOf(errCount));
		warnCountLabel.setText(String.valueOf(warnCount));
		infoCountLabel.setText(String.valueOf(infoCount));
	}

	/**
	 * Replaces the empty list installed at creation. The new FilteredList has no predicate, so it
	 * shows every row until updateFilter runs.
	 */
	private void setTableViewData(String catName, List<PreflightDetail> details)
	{
		ObservableList<PreflightDetail> detailsList = FXCollections.observableArrayList();
		detailsList.addAll(details);
		FilteredList<PreflightDetail> filteredList = new FilteredList<>(detailsList);
		TableView<PreflightDetail> tableView = catTableViewMap.get(catName);
		tableView.setItems(filteredList);
	}

	/**
	 * Builds a read-only table with status icon, rule, result and page columns.
	 */
	private TableView<PreflightDetail> createPreflightDetailTableView(String catName)
	{
		TableView<PreflightDetail> tableView = new TableView<>();
		tableView.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
		tableView.setEditable(false);
		// Registering here ties the table to its category before data arrives; a category the
		// report lacks keeps an empty filtered list, which updateFilter casts to.
		catTableViewMap.put(catName, tableView);
		tableView.setItems(new FilteredList<>(FXCollections.observableArrayList()));
		TableColumn<PreflightDetail, String> statusColumn = new TableColumn<>("状态");
		statusColumn.setPrefWidth(60);
		// The icon is bound to the cell's item, so a reused cell changes its icon when its row
		// changes. An empty cell or an unrecognised action shows no icon.
		statusColumn.setCellFactory((tc) -> {
			TableCell<PreflightDetail, String> cell = new TableCell<>();
			ImageView iconImgView = new ImageView();
			cell.setGraphic(iconImgView);
			cell.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
			iconImgView.imageProperty().bind(Bindings.createObjectBinding(() -> {
				if("Notify".equals(cell.getItem())) return NOTIFY_ICON;
				if("Warn".equals(cell.getItem())) return WARN_ICON;
				if("Error".equals(cell.getItem())) return ERR_ICON;
				return null;
			}, cell.itemProperty()));
			return cell;
		});
		statusColumn.setCellValueFactory((f) -> new ReadOnlyStringWrapper(f.getValue().getAction()));
		statusColumn.setStyle("-fx-alignment: center");
		tableView.getColumns().add(statusColumn);

		TableColumn<PreflightDetail, String> ruleColumn = new TableColumn<>("规则");
		ruleColumn.setCellValueFactory((f) -> new ReadOnlyStringWrapper(f.getValue().getRule()));
		ruleColumn.setPrefWidth(310);
		ruleColumn.setCellFactory(LineWrapTableCell::new);
		tableView.getColumns().add(ruleColumn);

		TableColumn<PreflightDetail, String> resultColumn = new TableColumn<>("结果");
		resultColumn.setCellValueFactory((f) -> new ReadOnlyStringWrapper(f.getValue().getResult()));
		resultColumn.setPrefWidth(310);
		resultColumn.setCellFactory(LineWrapTableCell::new);
		tableView.getColumns().add(resultColumn);

		TableColumn<PreflightDetail, Integer> pageNoColumn = new TableColumn<>("页号");
		pageNoColumn.setCellValueFactory((f) -> new ReadOnlyObjectWrapper<>(f.getValue().getPageNo()));
		pageNoColumn.setPrefWidth(60);
		pageNoColumn.setStyle("-fx-alignment: center");
		tableView.getColumns().add(pageNoColumn);
		// With sorting disabled, rows keep the order in which they appear in the report.
		tableView.getColumns().forEach((c) -> c.setSortable(false));
		tableView.setOnMousePressed((event) -> {
			if(event.getClickCount() == 2)
			{
				PreflightDetail selected = tableView.getSelectionModel().getSelectedItem();
				//如果未选中任何项，则定位到单据开始页
				int pageNo = selected == null ? -1 : selected.getPageNo();
				// A page of -1 becomes page 1 in openPreflightPdfFile.
				openPreflightPdfFile(pageNo);
			}
		});
		return tableView;
	}

	/**
	 * The owner window comes from the combo box's scene, so the dialog must be showing. The call
	 * is queued with runLater to run after the current event. Pages of zero or less open at page
	 * 1.
	 */
	public void openPreflightPdfFile(int pageNo)
	{
		Window owner = statusComboBox.getScene().getWindow();
		Platform.runLater(() -> {
			PreflightNavigator.downloadAndOpen(owner, (int)bookFsId, fileId, bookName, pageNo > 0 ? pageNo : 1);
		});
	}

	/**
	 * Cache files are named from both ids; for example, ids 42 and 7 give "42_7_Preflight.xml" in
	 * the report cache directory, which mkdirs creates if it is absent.
	 */
	private static File getPreflightXmlFile(int bookFsId, int fileId)
	{
		GlobalVars.DataDirType dataDirType = GlobalVars.DataDirType.PREFLIGHT_REPORT_CACHE;
		File cacheDir = GlobalVars.getIsolatedDataDir(dataDirType);
		cacheDir.mkdirs();
		File reportFile = new File(cacheDir, bookFsId + "_" + fileId + "_Preflight.xml");
		return reportFile;
	}

	/**
	 * Returns the completed fraction, such as 256 of 1024 bytes giving 0.25. It returns null while
	 * the total length is unknown or nothing has completed.
	 */
	private static Double updateDownloadProgress(DownloadStatus downloadStatus)
	{
		long totalLen = downloadStatus.getTotalLength();
		long completedLength = downloadStatus.getCompletedLength();
		if(totalLen > 0 && completedLength > 0)
		{
			return (double)completedLength / (double)totalLen;
		}
		return null;
	}

	/**
	 * The report URL carries only bookFsId, while the cache file name uses both ids. The
	 * permission check runs only after the download and parse succeed.
	 */
	public static void showPreflightDialog(Window owner, long bookFsId, int fileId, String bookName, int pageNo, UIMode uiMode)
	{
		String rootUrl = ServiceFactory.defaultInstance().getTarget().toString();
		// The root is stripped of a trailing slash so that joining with "/" does not produce a
		// double slash before "api".
		if(rootUrl.endsWith("/"))
		{
			rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
		}
		StringJoiner sj = new StringJoiner("/", "", "");
		sj.add(rootUrl);
		sj.add("api/preflightReportXml.action?bookFsId=" + bookFsId);
		String url = sj.toString();
		File preflightXmlFile = getPreflightXmlFile((int)bookFsId, fileId);
		Task<FileDownloadManager.DownloadResult> downloadReportXmlFileTask = FileDownloadManager.getInstance().createDownloadFileTask(Util.createUrl(url), preflightXmlFile, true, true, 3,
					PreflightController::updateDownloadProgress, t -> "正在下载预飞报告...");
		CommonProgressDialog progressDialog = new CommonProgressDialog(owner, "下载预飞报告", downloadReportXmlFileTask);
		progressDialog.delayedShow(500);
		FileDownloadManager.getInstance().startDownloadTask(downloadReportXmlFileTask);
		downloadReportXmlFileTask.setOnSucceeded((e) -> {
			try
			{
				FileDownloadManager.DownloadResult result = downloadReportXmlFileTask.get();
				// Only result code 0 goes on to parsing and display.
				if(result.getCode() == 0)
				{
					Map<String, List<PreflightDetail>> catDetailsMap = loadReport(result.getFile());
					if(PermissionCheckTool.hasPreflightPermission(uiMode))
					{
						showReportDialog(owner, catDetailsMap, bookFsId, fileId, bookName, pageNo, uiMode);
					}
					else
					{
						FXUtil.showAlert(Alert.AlertType.ERROR, owner, "您没有查看预飞报告的权限！");
					}
				}
			}
			catch(Exception ex)
			{
				// Parse or dialog errors are printed and reported through the same alert as a
				// failed download.
				ex.printStackTrace();
				FXUtil.showAlert(Alert.AlertType.ERROR, owner, "加载预飞报告失败!");
			}
		});
		downloadReportXmlFileTask.setOnFailed((e) -> FXUtil.showAlert(Alert.AlertType.ERROR, owner, "加载预飞报告失败!"));
	}

	/**
	 * The FXML load runs initialize before any data is set. setData must come before setPageNo,
	 * because the updateFilter call inside setPageNo reads the FilteredLists that setData
	 * installs.
	 */
	private static void showReportDialog(Window owner, Map<String, List<PreflightDetail>> catDetailsMap, long bookFsId, int fileId, String bookName, int pageNo, UIMode uiMode)
	{
		FXMLHelper.LoadResult r = FXMLHelper.loadFXML(PreflightController.class, "/fxml/preflight/Preflight.fxml");
		PreflightController controller = (PreflightController)r.getController();
		controller.setBookFsId(bookFsId);
		controller.setFileId(fileId);
		controller.setBookName(bookName);
		controller.setData(catDetailsMap);
		controller.setPageNo(pageNo);

		ButtonType openFileButtonType = new ButtonType("预飞定位", ButtonBar.ButtonData.APPLY);
		ButtonType closeButtonType = new ButtonType("关闭", ButtonBar.ButtonData.CANCEL_CLOSE);

		Dialog<ButtonType> dialog = new Dialog<>();
		dialog.initOwner(owner);
		dialog.initModality(Modality.WINDOW_MODAL);
		dialog.setTitle("预飞报告 - " + bookName);

		dialog.setResizable(true);
		dialog.getDialogPane().setContent(r.getNode());
		if(PermissionCheckTool.hasPreflightLocationPermission(uiMode))
		{
			dialog.getDialogPane().getButtonTypes().setAll(openFileButtonType, closeButtonType);
			Button openFileButton = (Button)dialog.getDialogPane().lookupButton(openFileButtonType);
			// Consuming the action keeps the dialog open while it opens the PDF at the page chosen
			// in the combo; -1 becomes page 1.
			openFileButton.addEventFilter(ActionEvent.ACTION, (e) -> {
				e.consume();
				int pn = controller.pageNoComboBox.getValue();
				controller.openPreflightPdfFile(pn);
			});
		}
		else
		{
			dialog.getDialogPane().getButtonTypes().setAll(closeButtonType);
		}
		Button closeButton = (Button)dialog.getDialogPane().lookupButton(closeButtonType);
		// Making close the default button lets Enter close the dialog. showAndWait then blocks
		// until the dialog is closed.
		closeButton.setDefaultButton(true);
		dialog.showAndWait();
	}

	/**
	 * Checks the filtered items, so a tab counts as non-empty only if rows pass the current
	 * filter; tabs are checked in their display order.
	 */
	private void selectFirstNonEmptyTab()
	{
		for(Tab tab : tabPane.getTabs())
		{
			String category = (String)tab.getUserData();
			TableView<PreflightDetail> tableView = catTableViewMap.get(category);
			if(!tableView.getItems().isEmpty())
			{
				tabPane.getSelectionModel().select(tab);
				break;
			}
		}
	}

	/**
	 * Every negative page collapses to -1 so that the combo selects the all-pages item, then the
	 * filter is reapplied.
	 */
	private void setPageNo(int pageNo)
	{
		pageNoComboBox.setValue(pageNo < 0 ? -1 : pageNo);
		updateFilter();
	}

	public void setBookFsId(long bookFsId)
	{
		this.bookFsId = bookFsId;
	}

	public void setFileId(int fileId)
	{
		this.fileId = fileId;
	}

	public void setBookName(String bookName)
	{
		this.bookName = bookName;
	}

	/**
	 * Parses the report as a stream. Each category element selects its list, and each later
	 * PreflightDetail element is added to the most recently selected list; end elements are
	 * ignored. For example, a Page element with two details followed by a Font element with one
	 * detail yields Page with two rows and Font with one. Details before any category element are
	 * dropped.
	 */
	private static Map<String, List<PreflightDetail>> loadReport(File preflightXmlFile) throws IOException, XMLStreamException
	{
		Map<String, List<PreflightDetail>> catDetailsMap = new LinkedHashMap<>(); //使用LinkedHashMap来保持插入顺序
		List<PreflightDetail> details = null;
		try(InputStream input = new FileInputStream(preflightXmlFile))
		{
			XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
			// External entities are turned off, so the report cannot pull in outside content while
			// it is parsed.
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLEventReader reader = xmlInputFactory.createXMLEventReader(input);
			while(reader.hasNext())
			{
				XMLEvent event = reader.nextEvent();
				if(event.isStartElement())
				{
					StartElement startElement = event.asStartElement();
					String elementName = startElement.getName().getLocalPart();
					switch(elementName)
					{
						case "General":
						case "Page":
						case "Image":
						case "Color":
						case "Font":
						case "Rendering":
							// A repeated category element reuses its existing list instead of
							// replacing it.
							details = catDetailsMap.computeIfAbsent(elementName, key -> new ArrayList<>());
							break;
						case "PreflightDetail":
							if(details != null) details.add(new PreflightDetail(startElement));
							break;
					}
				}
			}
		}
		return catDetailsMap;
	}
}
