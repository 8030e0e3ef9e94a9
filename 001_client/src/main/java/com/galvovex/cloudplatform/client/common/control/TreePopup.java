/*
 * Drop-down popup for a TreeBox: it shows the box's root item in a tree view, with the root itself
 * hidden, and writes the user's pick back into the box. Each call to show(Node) reloads the cell
 * factory, root, current selection and minimum width from the TreeBox, then opens the popup just
 * below the given node. Arrow keys push the highlighted item into the box while the popup stays
 * open, and Enter or a mouse release on a cell pushes it and closes the popup. The box's selection
 * filter, when present, can veto either path.
 */
package com.galvovex.cloudplatform.client.common.control;

import com.galvovex.cloudplatform.client.common.util.FXUtil;

import java.util.function.Function;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.PopupControl;
import javafx.scene.control.Skin;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.TextFieldTreeCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;

class TreePopup<T> extends PopupControl {
 
	private TreeBox<T> treeBox;
	/**
	 * One tree view is reused across every opening; show(Node) replaces its root and cell factory
	 * each time.
	 */
	private TreeView<T> treeView=new TreeView<>();
	
	public TreePopup(TreeBox<T> treeBox) {
		this.treeBox=treeBox;
		
		treeView.setShowRoot(false);
		// Arrow keys act on release, after the tree view has moved its selection, so the newly
		// highlighted item is pushed into the box as a live preview without closing.
		treeView.addEventHandler(KeyEvent.KEY_RELEASED, e->{
			if(e.getCode()==KeyCode.DOWN || e.getCode()==KeyCode.UP || e.getCode()==KeyCode.LEFT || e.getCode()==KeyCode.RIGHT) {
				selectItem(false);
			}
		});
		treeView.addEventHandler(KeyEvent.KEY_PRESSED, e->{
			if(e.getCode()==KeyCode.ENTER) {
				// Enter with nothing highlighted picks the first row, so Enter on a fresh popup
				// still commits something.
				if(treeView.getSelectionModel().getSelectedIndex()<0) {
					treeView.getSelectionModel().selectFirst();
				}
				
				treeBox.requestFocus();
				selectItem(true);
			}
		});
		
		setSkin(new PopOverSkin());
		FXUtil.addGlobalStyleSheet(this);
	}
	
	@Override
	public void hide() {
		super.hide();
	}

	public void show(Node node) {
		Bounds bounds=node.localToScreen(node.getBoundsInLocal());
		double x=bounds.getMinX();
		double y=bounds.getMaxY();
		
		// The handler captures this call's y and applies it once the window is up, overriding any
		// vertical shift made while showing; each show replaces the previous handler.
		setOnShown(e->{
			setY(y);
		});
		
		
		// Both branches wrap the cell factory so every cell, default or custom, commits and closes
		// on mouse release.
		Callback<TreeView<T>, TreeCell<T>> cellFactory = treeBox.getCellFactory();
		if(cellFactory==null) {
			treeView.setCellFactory(tv->{
				// Without a custom factory, cells render values through the box's string
				// converter.
				TextFieldTreeCell<T> cell = new TextFieldTreeCell<T>(treeBox.getStringConverter());
				cell.setOnMouseReleased(e->selectItem(true));
				return cell;
			});
		}else {
			treeView.setCellFactory(tv->{
				TreeCell<T> cell = cellFactory.call(tv);
				cell.setOnMouseReleased(e->selectItem(true));
				return cell;
			});
		}
		
		treeView.setRoot(treeBox.getRootTreeItem());
		
        // Mirrors the box's current choice, or clears any highlight left from an earlier opening.
        TreeItem<T> selectedItem = treeBox.getSelectedItem();
        if(selectedItem==null) {
			treeView.getSelectionModel().clearSelection();
		}else {
			treeView.getSelectionModel().select(selectedItem);
		}
        
        treeView.setMinWidth(treeBox.getPopupMinWidth());
		show(node, x, y);
	}

	class PopOverSkin extends BorderPane implements Skin<TreePopup<T>> {
		public PopOverSkin() {
			getStylesheets().add(getClass().getResource("/css/control/TreeBox.css").toExternalForm());
			getStyleClass().add("tree_box_popup");

			// The popup hides itself on a click outside it.
			setAutoHide(true);
			
			setCenter(treeView);
		}

		@Override
		public TreePopup<T> getSkinnable() {
			return TreePopup.this;
		}

		@Override
		public Node getNode() {
			return this;
		}

		@Override
		public void dispose() {
		}

	}
	
    /**
     * @param hide 是否隐藏弹窗
     */
    private void selectItem(final boolean hide) {
		// Returns without doing anything when no row is highlighted, or when the filter rejects
		// the value; in the rejected case the popup also stays open so the user can pick again.
		TreeItem<T> selectedItem = treeView.getSelectionModel().getSelectedItem();
		if(selectedItem!=null) {
			Function<T, Boolean> selectionFilter = treeBox.getSelectionFilter();
			if(selectionFilter!=null) {
				boolean canSelected=selectionFilter.apply(selectedItem.getValue());
				if(!canSelected) return;
			}
			
			treeBox.setSelectedItem(selectedItem);
			if(hide) hide();
		}
    }
}
