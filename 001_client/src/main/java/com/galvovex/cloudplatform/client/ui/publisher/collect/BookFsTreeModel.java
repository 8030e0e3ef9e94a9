/*
 * Builds a folder tree from a flat list of BookFsApiJson entries linked by parentId, indexing
 * every item by id in a map that also holds a virtual root under id 0. Folders (fileId <= 0)
 * become visible TreeItem children, while files are kept in a separate per-folder list that the
 * tree does not show. Each item remembers its parent folder, and the rename, upload and component
 * checks walk up through these links. initTreeModel must run first to create the root.
 * addBookFsItem and removeTreeItemById then keep the map and the parent links in step.
 */
package com.galvovex.cloudplatform.client.ui.publisher.collect;

import com.galvovex.cloudplatform.client.common.svgicon.SVGIconManager;
import com.galvovex.cloudplatform.client.common.util.CompositeUnmodifiableList;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.TreeItem;
import javafx.scene.shape.SVGPath;

public class BookFsTreeModel {

	public class BookFsTreeItem extends TreeItem<BookFsApiJson> {

		private ObservableList<BookFsTreeItem> files = null;	//文件子项，不显示在树中
		private BookFsTreeItem parentFolderTreeItem = null;
		/**
		 * Building an item registers it in idBookFsTreeItemMap, with a null value stored under 0
		 * as the virtual root, and replaces any item already held at that id.
		 */
		private BookFsTreeItem(BookFsApiJson bookFsItem) {
			super(bookFsItem, getBookFsItemIcon(bookFsItem));
			idBookFsTreeItemMap.put(bookFsItem == null ? 0 : bookFsItem.getId(), this);
			setExpanded(true);
		}
		
		public void addChild(BookFsTreeItem bookFsTreeItem) {
			
			// Only folders enter getChildren and so appear in the tree. The parent link is set for
			// both kinds.
			if (bookFsTreeItem.getFileId() > 0) {	//是文件不需要展示在树中
				getFiles().add(bookFsTreeItem);
			}
			else {
				getChildren().add(bookFsTreeItem);
			}
			bookFsTreeItem.parentFolderTreeItem = this;
		}
		
		public void removeChild(BookFsTreeItem bookFsTreeItem) {

			// The child's parent link is left as it is here; removeFromParent clears it.
			if (bookFsTreeItem.isFile()) {
				getFiles().remove(bookFsTreeItem);
			}
			else {
				getChildren().remove(bookFsTreeItem);
			}
		}
		
		public boolean isFile() {
			// Needs a non-null value, so it cannot be called on the virtual root.
			return getFileId() > 0;
		}
		
		public boolean isFolder() {
			return !isFile();
		}
		
		public long getId() {
			return getValue().getId();
		}
		
		public int getFileId() {
			return getValue().getFileId();
		}
		
		public int getNodeType() {
			return getValue().getNodeType();
		}
		
		public BookFsTreeItem getParentFolderTreeItem() {
			return parentFolderTreeItem;
		}
		
		public ObservableList<BookFsTreeItem> getFiles() {
			if (files == null) {
				files = FXCollections.observableArrayList();
			}
			return files;
		}
		
		public ObservableList<TreeItem<BookFsApiJson>> getFolders() {
			return getChildren();
		}
		
		/**
		 * Lists folders first, then files.
		 */
		public CompositeUnmodifiableList<BookFsTreeItem> getFolderAndFiles() {
			return new CompositeUnmodifiableList<>(getFolders(), getFiles());
		}
		
		public void removeFromParent() {
			
			BookFsTreeItem parent = getParentFolderTreeItem();
			if (parent != null) {
				parent.removeChild(this);
				this.parentFolderTreeItem = null;
			}
		}
		
		public void update() {
			//重新设置值以触发界面刷新
			BookFsApiJson bookFsItem = getValue();
			// Setting null before restoring the same object makes observers see a change, which
			// redraws the cell.
			setValue(null);
			setValue(bookFsItem);
		}
		
		public boolean canRenameOrDelete() {
			BookFsApiJson value = this.getValue();
			// True only when the item has parentId > 0 and its parent folder is the virtual root
			// or also has parentId > 0. So a top-level system folder (parentId 0) and a component
			// folder directly under it both give false, while anything below a component folder
			// gives true.
			if (value != null && value.getParentId() > 0) {
				BookFsTreeItem parent = getParentFolderTreeItem();
				if (parent != null && (parent.getValue() == null || parent.getValue().getParentId() > 0)) {
					return true;
				}
			}
			return false;
		}
		
		public boolean canUploadFileOrCreateSubDir() {
			BookFsApiJson value = this.getValue();
			// Any item below the top level qualifies, except the one with this fixed name.
			if (value != null && value.getParentId() > 0) {
				if ("系统自动保存终稿原文件".equals(value.getName())) {
					return false;
				}
				return true;
			}
			return false;
		}
		
		//判断是组件目录
		public boolean isComponentDir() {
			//不是系统顶层目录，且上层目录是系统顶层目录
			BookFsApiJson value = this.getValue();
			// Example: root, then a top-level folder with parentId 0, then a folder whose parentId
			// is that folder's id; the last one is a component directory.
			if (value != null && value.getParentId() > 0) {
				BookFsTreeItem parent = getParentFolderTreeItem();
				if (parent != null && parent.getValue() != null && 
					parent.getValue().getParentId() <= 0) {

					return true;
				}
			}
			return false;
		}
		
		//可能为null
		public BookFsTreeItem getComponentTreeItem() {	//从当前节点向上查找组件节点
			// The walk stops at the first component directory, or returns null at an item with no
			// parent folder.
			if (isComponentDir()) {
				return this;
			}
			
			BookFsTreeItem parent = getParentFolderTreeItem();
			return parent == null ? null : parent.getComponentTreeItem();
		}
	}
	
	
	private static Node getBookFsItemIcon(BookFsApiJson fsItem) {
		// Folders get an SVG icon chosen by node type; files and the null root get no graphic.
		if (fsItem != null && fsItem.getFileId() <= 0) {
			String iconName = FileTypeUtil.getNodeTypeIconName(NodeType.valueOf(fsItem.getNodeType()));
			String iconPath = SVGIconManager.getInstance().getIconPath(iconName);
			
			SVGPath svgPath = new SVGPath();
			svgPath.getStyleClass().add("node_type_icon");
			svgPath.setContent(iconPath);
			return svgPath;
		}
		return null;
	}
	
	private HashMap<Long, BookFsTreeItem> idBookFsTreeItemMap = new HashMap<>();
	public BookFsTreeItem getBookFsTreeItemById(long id) {
		// Every id of zero or less maps to the virtual root, so top-level entries with parentId 0
		// attach to it.
		if (id <= 0) {
			id = 0;	//虚拟根节点
		}
		return idBookFsTreeItemMap.get(id);
	}

	public void initTreeModel(List<BookFsApiJson> fsItemList) {
		idBookFsTreeItemMap.clear();
		
		//注意：bookFsTreeItem的parent不一定存在
		new BookFsTreeItem(null) ;//id == 0，根节点（不需要显示但可以得到其下级）
		
		if (fsItemList != null) {
			//先创建所有节点，再建立父子关系
			for (BookFsApiJson fsItem : fsItemList) {
				if (fsItem.getId() > 0) {
					new BookFsTreeItem(fsItem);
				}
			}
			for (BookFsApiJson fsItem : fsItemList) {
				if (fsItem.getId() > 0) {
					BookFsTreeItem fsTreeItem = getBookFsTreeItemById(fsItem.getId());
					BookFsTreeItem parentFsTreeItem = getBookFsTreeItemById(fsItem.getParentId());
					
					if (parentFsTreeItem != null) {
						parentFsTreeItem.addChild(fsTreeItem);
					}
				}
			}
		}
	}
	
	/**
	 * Always 0, so getRoot returns the virtual root.
	 */
	private long rootId = 0;
	public BookFsTreeItem getRoot() {
		return getBookFsTreeItemById(rootId);
	}
	
	public void removeTreeItemById(long bookFsItemId) {
		
		BookFsTreeItem fsTreeItem = getBookFsTreeItemById(bookFsItemId);
		if (fsTreeItem != null) {
			idBookFsTreeItemMap.remove(bookFsItemId);
			if (fsTreeItem != null) {
				fsTreeItem.removeFromParent();
			}
			// The list is copied because each recursive call detaches a child from this item's
			// lists, which would change a list being iterated.
			List<BookFsTreeItem> children = new ArrayList<>(fsTreeItem.getFolderAndFiles());
			for (BookFsTreeItem child : children) {
				removeTreeItemById(child.getId());
			}
		}
	}
	
	public void addBookFsItem(BookFsApiJson bookFsItem) {
		
		// An id already present is ignored rather than replaced. If the parent is unknown, the new
		// item is indexed but attached nowhere.
		if (!idBookFsTreeItemMap.containsKey(bookFsItem.getId())) {
			BookFsTreeItem bookFsTreeItem = new BookFsTreeItem(bookFsItem);
			BookFsTreeItem parentFsTreeItem = getBookFsTreeItemById(bookFsItem.getParentId());
			if (parentFsTreeItem != null) {
				parentFsTreeItem.addChild(bookFsTreeItem);
			}
		}
	}
}
