/*
 * Adds, edits and deletes bookmark annotations on proof-file pages through ReviseService. It
 * collects user input with AnnotationInputController's edit dialog and announces each result on
 * the EventBus. addBookmarkOrShowSelectionPopupMenu is the add button's entry point and hands off
 * to addBookmark, which seeds a new bookmark from stored preferences; confirming the dialog runs
 * doAddBookmarks. Each successful change fires a PageAnnotationEvent (0 added, 1 deleted, 2
 * updated), and adds and edits also fire a SelectPageAnnotationEvent. Failures show an error
 * alert.
 */
package com.galvovex.cloudplatform.client.ui.common.revise;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.AnnotationInputController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.BookmarkAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.SelectPageAnnotationEvent;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.PageAnnotationCell;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageAnnotationEvent;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.client.PageAnnotationJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.tuple.Pair;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.geometry.Side;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Window;

public class PageBookmarkTool {

	/**
	 * An empty map is rejected before any dialog opens. Otherwise the title comes from the
	 * "lastTitle" preference, and the colour is read from a key built from that title, so each
	 * title can keep its own colour.
	 */
	public static void addBookmark(Window window, LinkedHashMap<FileProofRecordJson, List<FilePageJson>> filesAndPages) {
		if (filesAndPages.isEmpty()) {
			FXUtil.showAlert(AlertType.ERROR, window, "请选择要添加书签的页面!");
			return;
		}

		BookmarkAnnotation bookmark = new BookmarkAnnotation();
		Preferences pref = PreferenceManager.settingNode().node("pageBookmark");
		String lastBookmarkTitle = pref.get("lastTitle", "作者");
		bookmark.setParamsString(lastBookmarkTitle);
		String lastBookmarkColor = pref.get("titleColor_" + lastBookmarkTitle, null);

		if (!Util.isNullOrEmpty(lastBookmarkColor)) {
			// stored as "r,g,b"
			int t1 = lastBookmarkColor.indexOf(',');
			// Example: "255,0,128" gives t1 = 3 and t2 = 5, so r = 255, g = 0, b = 128 and the
			// colour is (1.0, 0.0, 0.502, 1). A value without two commas is ignored. Non-numeric
			// parts throw NumberFormatException, and parts outside 0–255 make the Color
			// constructor throw.
			int t2 = lastBookmarkColor.indexOf(',', t1 + 1);

			if (t1 != -1 && t2 != -1) {
				int r = Integer.parseInt(lastBookmarkColor.substring(0, t1));
				int g = Integer.parseInt(lastBookmarkColor.substring(t1 + 1, t2));
				int b = Integer.parseInt(lastBookmarkColor.substring(t2 + 1));
				bookmark.setColor(new Color(r / 255D, g / 255D, b / 255D, 1));
			}
		}

		// The cancel callback does nothing, so closing the dialog leaves no trace. Only a confirm
		// sends requests.
		AnnotationInputController.showAnnotationEditDialog(false, window, bookmark, () -> {
			doAddBookmarks(window, filesAndPages, bookmark);
		}, () -> {
		});
	}

	/**
	 * Sends one createAnnotation request per file, in the map's insertion order. The page numbers
	 * are joined with commas, e.g. pages 3 and 4 become "3,4", and the template is sent with
	 * pageNo 0. The first failing file stops the loop, and files handled before it keep their
	 * bookmarks. At most one error alert appears.
	 */
	private static void doAddBookmarks(Window window, LinkedHashMap<FileProofRecordJson, List<FilePageJson>> filesAndPages, BookmarkAnnotation bookmark) {
		boolean success = true;
		ReviseService reviseSvc = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);

		for (Map.Entry<FileProofRecordJson, List<FilePageJson>> entry : filesAndPages.entrySet()) {
			FileProofRecordJson proofFile = entry.getKey();
			StringJoiner sj = new StringJoiner(",");

			for (FilePageJson page : entry.getValue()) {
				sj.add(String.valueOf(page.getPageNo()));
			}

			try {
				PageAnnotationJson bookMarkJson = new PageAnnotationJson();
				bookMarkJson.setFileProofRecordId(proofFile.getId());
				bookMarkJson.setPageNo(0);
				bookMarkJson.setParams(bookmark.getParamsString());
				bookMarkJson.setType(bookmark.getType().getValue());
				bookMarkJson.setColor(PageAnnotation.colorToInt(bookmark.getColor()));
				bookMarkJson.setComment(bookmark.getComment());
				bookMarkJson.setParams(bookmark.getParamsString());
				bookMarkJson.setCancelled(false);
				bookMarkJson.setReplyTo(0);
				ClientResponse<Pair<List<PageAnnotationJson>, List<Integer>>> resp = reviseSvc.createAnnotation(sj.toString(), bookMarkJson);

				// A response with an empty list of created annotations also counts as a failure.
				if (resp != null && resp.getCode() == 0 && resp.getData() != null && !Util.isNullOrEmpty(resp.getData().getValue1())) {
					for (PageAnnotationJson newBookmarkJson : resp.getData().getValue1()) {
						// Each returned annotation becomes its own local BookmarkAnnotation filled
						// from the server copy, so ids and page numbers come from the server.
						PageAnnotation newBookmark = new BookmarkAnnotation();
						newBookmark.updateFromJson(newBookmarkJson);
						// 0: annotation added
						EventBus.getInstance().fireEvent(new PageAnnotationEvent(0, newBookmark));
						// The selection event is queued with Platform.runLater, so it runs on the
						// FX thread after this loop and the add events above.
						Platform.runLater(() -> EventBus.getInstance().fireEvent(new SelectPageAnnotationEvent(newBookmark, 1)));
					}
				} else {
					success = false;
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
				break;
			}
		}

		if (!success) {
			FXUtil.showAlert(AlertType.ERROR, window, "添加书签失败!");
		}
	}

	public static void editBookmark(Window window, PageAnnotation bookmark) {
		// The cancel action is obtained before the dialog can change the bookmark. It serves both
		// as the dialog's cancel callback and as the revert step doEditBookmark runs when the
		// update fails.
		Runnable cancelAction = bookmark.getCancelAction(true);
		AnnotationInputController.showAnnotationEditDialog(false, window, bookmark, () -> {
			doEditBookmark(window, bookmark, cancelAction);
		}, cancelAction);
	}

	/**
	 * Sends the whole annotation state with otherParams cleared. A null, nonzero or empty
	 * response, or an exception, reverts the edits and shows an error.
	 */
	private static void doEditBookmark(Window window, PageAnnotation bookmark, Runnable cancelAction) {
		ReviseService reviseSvc = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);

		int annotationType = bookmark.getType().getValue();
		PageAnnotationJson bookmarkJson = new PageAnnotationJson();
		bookmarkJson.setFileProofRecordId(bookmark.getFileProofRecordId());
		bookmarkJson.setPageNo(bookmark.getPageNo());
		bookmarkJson.setAuthorId(bookmark.getAuthorId());
		bookmarkJson.setAuthorName(bookmark.getAuthorName());
		bookmarkJson.setId(bookmark.getId());
		bookmarkJson.setType(annotationType);
		bookmarkJson.setLineWidth(bookmark.getLineWidth());
		bookmarkJson.setFont(bookmark.getFont());
		bookmarkJson.setColor(PageAnnotation.colorToInt(bookmark.getColor()));
		bookmarkJson.setComment(bookmark.getComment());
		bookmarkJson.setCorrection(bookmark.getCorrection());
		bookmarkJson.setParams(bookmark.getParamsString());
		bookmarkJson.setCancelled(bookmark.isCancelled());
		bookmarkJson.setReplyTo(bookmark.getReplyTo());
		bookmarkJson.setOtherParams(null);
		ClientResponse<Pair<PageAnnotationJson, Boolean>> resp;

		try {
			resp = reviseSvc.updateAnnotation(bookmarkJson);
			if (resp != null && resp.getCode() == 0 && resp.getData() != null && resp.getData().getValue1() != null) {
				// The server's version overwrites the local object before the events fire, so
				// listeners see the saved state.
				bookmark.updateFromJson(resp.getData().getValue1());
				// 2: annotation updated
				EventBus.getInstance().fireEvent(new PageAnnotationEvent(2, bookmark));
				EventBus.getInstance().fireEvent(new SelectPageAnnotationEvent(bookmark, 1));
			} else {
				cancelAction.run();
				FXUtil.showAlert(AlertType.ERROR, window, "编辑书签失败!");
			}
		} catch (Exception e) {
			e.printStackTrace();
			cancelAction.run();
			FXUtil.showAlert(AlertType.ERROR, window, "编辑书签失败!");
		}
	}

	/**
	 * Shows a preview cell of the bookmark, styled with the "to_delete" class from the annotation
	 * list stylesheet, above the question. It returns FXUtil.showConfirm's answer.
	 */
	private static boolean confirmDelete(Window window, PageAnnotation bookmark) {
		PageAnnotationCell cell = new PageAnnotationCell(bookmark);
		cell.setStyle("-fx-border-width: 1px;-fx-max-width:400px;");
		cell.getStyleClass().add("to_delete");
		VBox content = new VBox(10, new Label("确定要删除此书签吗?"), cell);
		content.getStylesheets().add("/css/filepageview/annotation/AnnotationListCell.css");
		return FXUtil.showConfirm(window, "", content);
	}

	public static void deleteBookmark(Window window, PageAnnotation bookmark) {
		if (confirmDelete(window, bookmark)) {
			ReviseService reviseSvc = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
			// Only the response code is checked; the Boolean payload is not read. Exceptions from
			// this call are not caught here and reach the caller.
			ClientResponse<Boolean> resp = reviseSvc.deleteAnnotation(bookmark.getId());
			if (resp != null && resp.getCode() == 0) {
				// 1: annotation deleted
				EventBus.getInstance().fireEvent(new PageAnnotationEvent(1, bookmark));
			} else {
				FXUtil.showAlert(AlertType.ERROR, window, "删除书签失败!");
			}
		}
	}

	/**
	 * Nothing is sent to the server from here.
	 */
	public static void addBookmarkOrShowSelectionPopupMenu(Button addBookmarkBtn, LinkedHashMap<FileProofRecordJson, List<FilePageJson>> filesAndPages) {
		Window window = FXUtil.getWindow(addBookmarkBtn);

		if (filesAndPages.size() == 1) {
			FileProofRecordJson file = filesAndPages.keySet().iterator().next();
			List<FilePageJson> pages = filesAndPages.values().iterator().next();

			// The menu appears only for exactly one file with exactly two pages: pages.get(0) is
			// treated as the left page and pages.get(1) as the right. "Both" passes the original
			// map unchanged.
			if (pages != null && pages.size() == 2) {
				ContextMenu popupMenu = new ContextMenu();
				MenuItem addToLeftMenuItem = new MenuItem("在左侧页面上添加");
				MenuItem addToRightMenuItem = new MenuItem("在右侧页面上添加");
				MenuItem addToBothMenuItem = new MenuItem("在两个页面上都添加");
				addToLeftMenuItem.setOnAction(e -> {
					LinkedHashMap<FileProofRecordJson, List<FilePageJson>> fap = new LinkedHashMap<>();
					fap.put(file, Collections.singletonList(pages.get(0)));
					addBookmark(window, fap);
				});
				addToRightMenuItem.setOnAction(e -> {
					LinkedHashMap<FileProofRecordJson, List<FilePageJson>> fap = new LinkedHashMap<>();
					fap.put(file, Collections.singletonList(pages.get(1)));
					addBookmark(window, fap);
				});
				addToBothMenuItem.setOnAction(e -> {
					addBookmark(window, filesAndPages);
				});
				popupMenu.getItems().add(addToLeftMenuItem);
				popupMenu.getItems().add(addToRightMenuItem);
				popupMenu.getItems().add(addToBothMenuItem);
				// The menu is anchored under the button. Any other shape of input goes straight to
				// addBookmark.
				popupMenu.show(addBookmarkBtn, Side.BOTTOM, 0, 0);
				return;
			}
		}

		addBookmark(window, filesAndPages);
	}
}
