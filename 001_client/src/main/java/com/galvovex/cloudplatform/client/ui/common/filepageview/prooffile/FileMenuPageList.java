/*
 * Lays out page thumbnails in centered rows inside a vertically scrolling pane, building FXML page
 * nodes only for pages that overlap the viewport and handing the rest back to the layout support's
 * cache. computePrefHeight runs layoutNodes, which sizes every page with one hidden measuring node
 * and stores its bounds in pageLayoutSupport. layoutContents then reads those bounds to place,
 * recycle or create nodes, and applies any pending scroll. Mouse presses, setSelectedPage and
 * page-list changes all set scrollIntoViewPage and request layout. setFileController has to be
 * called before layout, because node styling reads the controller's schema.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile;

import com.galvovex.cloudplatform.client.common.control.ItemLayoutSupport;
import com.galvovex.cloudplatform.client.common.control.VerticalScrollLayoutPane;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListener;
import com.galvovex.cloudplatform.client.common.event.EventListenerRegistration;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.BookmarkAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageAnnotationEvent;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * 档案页缩略图列表控件
 * <p>
 * 承载档案页缩略图部分的显示和相关平铺布局，只为当前窗口内可见的页生成页节点，移出窗口的页节点放回缓存重用。
 */
public class FileMenuPageList extends VerticalScrollLayoutPane {
    /**
     * One handler instance serves every page node: it is attached when the support adds a node and
     * detached when it removes one.
     */
    private final ItemSelectionHandler itemSelHandler = new ItemSelectionHandler();
    //页上的右键菜单
    private ContextMenu cellContextMenu;
    //选择的页
    private final ObjectProperty<FilePageJson> selectedPage = new SimpleObjectProperty<>();
    //页输入到页节点的支持类
    private final ItemLayoutSupport<FilePageJson, Node> pageLayoutSupport = new ItemLayoutSupport<>(this, null);
    //主控制器对象
    private ProofFileController fileController;
    //页节点的水平间距
    private final double pageHorSpacing = 10;
    //页节点的竖直间距
    private final double pageVerSpacing = 10;
    //页节点的参考宽度
    private final double prefContentWidth = 300;
    //布局时临时测量尺寸使用的节点，通过FXML读入生成，不参与显示
    private Node layoutTempNode = null;
    //输入页
    private ObservableList<FilePageJson> pages;
    //下次布局时需要滚动至可见的页
    private FilePageJson scrollIntoViewPage = null;

    /**
     * Kept in a field so that the same listener instance is registered on the EventBus; eventReg
     * removes it through the dispose action added in setFileController.
     */
    private final EventListener<PageAnnotationEvent> pageAnnotationEventHandler = this::onPageAnnotationEvent;
    private final EventListenerRegistration eventReg;

    /**
     * Only bookmark annotations cause a relayout, and only when the annotation's proof record id
     * equals the first page's; an empty page list is ignored.
     */
    private void onPageAnnotationEvent(PageAnnotationEvent event) {
        PageAnnotation annotation = event.getPageAnnotation();
        if (annotation instanceof BookmarkAnnotation && !pages.isEmpty()) {
            if (pages.get(0).getFileProofRecordId() == annotation.getFileProofRecordId()) {
                this.requestLayout();
            }
        }
    }

    public FileMenuPageList() {
        getStyleClass().add("file_menu_page_list");

        // Nodes made by the factory get their page and selection styles at once (update = true),
        // unlike the measuring node made in layoutNodes.
        pageLayoutSupport.setAddNodeCallback(node -> node.addEventHandler(MouseEvent.MOUSE_PRESSED, itemSelHandler));
        pageLayoutSupport.setRemoveNodeCallback(node -> node.removeEventHandler(MouseEvent.MOUSE_PRESSED, itemSelHandler));
        pageLayoutSupport.setItemNodeFactory(item -> createFileMenuPage(item, true));

        // The registration is kept so the listener can later be removed when the controller
        // disposes.
        eventReg = EventBus.getInstance().addEventListener(PageAnnotationEvent.class, pageAnnotationEventHandler, null);
    }

    public void setFileController(ProofFileController fileController) {
        this.fileController = fileController;
        // The schema decides which selection styles pages get, so any schema change forces a
        // relayout.
        fileController.schemaProperty().addListener((InvalidationListener) o -> requestLayout());
        fileController.addDisposeAction(eventReg::removeEventListener);
    }

    //更新页节点显示的页及其选中状态
    private void updateFileMenuPage(Node pageNode, FilePageJson page) {
        // Each page node carries its FileMenuPage controller as user data, which
        // createFileMenuPage sets.
        FileMenuPage pageController = (FileMenuPage) pageNode.getUserData();
        pageController.setPage(page, false);
        // Both selection styles are cleared first because a reused node may still carry styles
        // from the page it showed before.
        FXUtil.removeStyleClassSafe("selected", pageNode);
        FXUtil.removeStyleClassSafe("secondary_selected", pageNode);
        final ViewSchema schema = fileController.getSchema();
        // In joint and two-page views the selected page gets "selected", and another page in the
        // controller's current file-and-page list gets "secondary_selected". For example, with
        // pages 3 and 4 shown and 3 selected, page 4's node is marked secondary.
        if (schema == fileController.jointPageView || schema == fileController.twoPageView) {
            //获取当前文件和页组合
            List<FileAndPage> currentFileAndPageList = fileController.getCurrentFileAndPageList();
            for (FileAndPage fileAndPage : currentFileAndPageList) {
                if (page == selectedPage.get()) {
                    FXUtil.addStyleClassSafe("selected", pageNode);
                } else if (fileAndPage.getPage() == page) {
                    FXUtil.addStyleClassSafe("secondary_selected", pageNode);
                }
            }
        } else {
            // Other views mark only the selected page.
            if (page == selectedPage.get()) {
                FXUtil.addStyleClassSafe("selected", pageNode);
            } else {
                FXUtil.removeStyleClassSafe("selected", pageNode);
            }
        }
    }

    //创建页节点，可能是临时节点也可能是缓存重用的节点
    private Node createFileMenuPage(FilePageJson page, boolean update) {
        // Each call loads a fresh FXML node; with update false the page is not applied here, and
        // layoutNodes applies it to the measuring node itself.
        final FXMLHelper.LoadResult result = FXMLHelper.loadFXML(getClass(), "/fxml/filepageview/FileMenuPage.fxml");
        Parent pageNode = result.getNode();
        FileMenuPage pageController = result.getController();
        pageController.setFileController(fileController);
        pageNode.setUserData(pageController);
        if (update) {
            updateFileMenuPage(pageNode, page);
        }
        return pageNode;
    }

    //获取当前使用的右键菜单
    public ContextMenu getCellContextMenu() {
        return cellContextMenu;
    }

    //设置右键菜单
    public void setCellContextMenu(ContextMenu cellContextMenu) {
        this.cellContextMenu = cellContextMenu;
    }

    //根据页码查找页输入对象
    public FilePageJson getPageByPageNo(int pageNo) {
        // Linear scan that returns the first page with that number, or null when none matches;
        // setPages must have been called.
        return pages.stream().filter(page -> page.getPageNo() == pageNo).findFirst().orElse(null);
    }

    //获取当前选择的页输入对象属性
    public final ObjectProperty<FilePageJson> selectedPageProperty() {
        return selectedPage;
    }

    //设置当前选择的页输入对象
    public final void setSelectedPage(FilePageJson page) {
        // Recorded so that the next layoutContents pass scrolls this page into view and then
        // clears the field.
        scrollIntoViewPage = page;
        selectedPageProperty().set(page);
        requestLayout();
    }

    //获取当前选择的页输入对象
    public final FilePageJson getSelectedPage() {
        return selectedPageProperty().get();
    }

    //获取当前设置的整组输入页（只读）
    public final List<FilePageJson> getAllPages() {
        // A read-only view over the same list, so later changes to the list show through it.
        return Collections.unmodifiableList(pages);
    }

    //设置页输入（当前本控件显示的整组页输入）
    public void setPages(ObservableList<FilePageJson> pages) {
        this.pages = pages;
        // Any change to the list empties the node cache and all children, because stored bounds
        // and nodes belong to the old pages. This also detaches layoutTempNode, which is why
        // layoutNodes re-adds it.
        pages.addListener((InvalidationListener) o -> {
            //变更时清空当前缓存
            pageLayoutSupport.clear();
            getChildren().clear();
            //保持原选择页，找不到时选择第一页
            FilePageJson oldSelPage = selectedPage.get();
            // The selection is matched by page number, not by identity, and 0 stands for no
            // selection. For example, if page 5 was selected and the new list has a page 5, that
            // new object is selected; otherwise the first page is selected, or null for an empty
            // list.
            int oldSelPageNo = oldSelPage == null ? 0 : oldSelPage.getPageNo();
            if (pages.stream().noneMatch(p -> p.getPageNo() == oldSelPageNo)) {
                if (pages.isEmpty()) {
                    selectedPage.set(null);
                } else {
                    selectedPage.set(pages.get(0));
                }
            } else {
                pages.stream().filter(p -> p.getPageNo() == oldSelPageNo).findFirst().ifPresent(selectedPage::set);
            }
            //设置滚动条滚至选择页
            scrollIntoViewPage = selectedPage.get();
            requestLayout();
        });
        requestLayout();
    }

    //获取内容偏好轴向，水平或竖直，确定最佳尺寸时需要一个指向性，即高度或宽度之一朝向
    @Override
    public Orientation getContentBias() {
        return Orientation.HORIZONTAL;
    }

    //布局节点，标准流程实现，按指定宽度布置子节点
    private void layoutNodes(double width) {
        if (pages == null) {
            return;
        }
        Insets insets = getInsets();
        double top = insets.getTop();
        double left = insets.getLeft();
        // The scroll bar's preferred width is reserved on the right so that no thumbnail sits
        // under it.
        double right = insets.getRight() + scrollBar.prefWidth(-1);
        double contentWidth = width - left - right;
        double x = left;
        double y = top;
        double rowHeight = 0;
        LinkedList<FilePageJson> rowPages = new LinkedList<>();
        for (FilePageJson page : pages) {
            //通过FXML读入的节点只作布置参考尺寸使用，不参与实际显示，第一次使用时加入
            if (layoutTempNode == null) {
                layoutTempNode = createFileMenuPage(page, false);
                layoutTempNode.setManaged(false);
                layoutTempNode.setVisible(false);
                getChildren().add(layoutTempNode);
            } else if (layoutTempNode.getParent() != this) {
                getChildren().add(layoutTempNode);
            }
            FileMenuPage pageController = (FileMenuPage) layoutTempNode.getUserData();
            // Every page is measured by loading it into the measuring node and reading that node's
            // preferred size.
            pageController.setPage(page, true);
            double pageNodeWidth = layoutTempNode.prefWidth(-1);
            double pageNodeHeight = layoutTempNode.prefHeight(-1);
            // A row wraps when the next node would pass the right edge: the finished row is
            // centered and y moves below its tallest node plus 10. For example, with width 320, no
            // insets and a 10-pixel scroll bar, the limit is 310; 140-wide nodes go at x = 0 and
            // 150, and a third at 300 would end at 440, so it wraps.
            if (x + pageNodeWidth > width - right) {
                centerRowPages(contentWidth, x, rowPages);
                x = left;
                y += rowHeight + pageVerSpacing;
                rowHeight = 0;
                rowPages.clear();
            }
            // Bounds are snapped to pixels and stored per page; computePrefHeight and
            // layoutContents read them.
            pageLayoutSupport.setItemBounds(page, new ItemLayoutSupport.ItemBounds(
                    snapPosition(x), snapPosition(y), snapSize(pageNodeWidth), snapSize(pageNodeHeight)));
            x += pageNodeWidth + pageHorSpacing;
            rowHeight = Math.max(rowHeight, pageNodeHeight);
            rowPages.add(page);
        }
        // The last row is centered after the loop, since no wrap closes it.
        centerRowPages(contentWidth, x, rowPages);
    }

    private void centerRowPages(double contentWidth, double x, LinkedList<FilePageJson> rowPages) {
        // x has already advanced past the trailing spacing, so x − 10 is the row's right end and
        // dx is half the space left over. With content width 300 and two 140-wide nodes, x is 300
        // and the end is 290, so dx = 5 moves each node right by 5. Rows with no space left over
        // stay left-aligned.
        double dx = (contentWidth - (x - pageHorSpacing)) / 2;
        if (dx > 0) {
            for (FilePageJson p : rowPages) {
                ItemLayoutSupport.ItemBounds oldPageBounds = pageLayoutSupport.getItemBounds(p);
                pageLayoutSupport.setItemBounds(p, new ItemLayoutSupport.ItemBounds(
                        snapPosition(oldPageBounds.getMinX() + dx),
                        oldPageBounds.getMinY(), oldPageBounds.getWidth(), oldPageBounds.getHeight()));
            }
        }
    }

    //标准流程实现，计算首选宽度
    protected double computePrefWidth(double height) {
        Insets insets = getInsets();
        // The preferred width is a fixed 300 content plus insets, whatever the pages are.
        return snapSpace(insets.getLeft()) + prefContentWidth + snapSpace(insets.getRight());
    }

    //标准流程实现，计算首选高度
    protected double computePrefHeight(double width) {
        if (pages == null) {
            return 0;
        }
        // A width of −1 means none was given, so prefContentWidth is used as the full width. In
        // this class, this call is what fills the bounds that layoutContents reads.
        layoutNodes(width == -1 ? prefContentWidth : width);
        double y = 0;
        // The height is the lowest bottom edge of any page plus the bottom padding.
        for (FilePageJson page : pages) {
            ItemLayoutSupport.ItemBounds pageBounds = pageLayoutSupport.getItemBounds(page);
            y = Math.max(y, pageBounds.getMaxY());
        }
        return y + getPadding().getBottom();
    }

    //标准流程实现，布置内容节点
    @Override
    protected void layoutContents(double width, double height, double viewportMinY, double viewportMaxY, double scrollBarWidth) {
        if (pages == null) {
            return;
        }
        for (FilePageJson page : pages) {
            Node pageNode = pageLayoutSupport.getItemNode(page);
            //页基本的输入和布置等参数
            ItemLayoutSupport.ItemBounds pageBounds = pageLayoutSupport.getItemBounds(page);
            double x = pageBounds.getMinX();
            double y = pageBounds.getMinY();
            double pageNodeWidth = pageBounds.getWidth();
            double pageNodeHeight = pageBounds.getHeight();
            // A page is off screen when it starts below the viewport or ends above it; its node
            // then goes back to the cache.
            if (y > viewportMaxY || y + pageNodeHeight < viewportMinY) {
                //不在当前窗口视线内的回收
                if (pageNode != null) {
                    pageLayoutSupport.putNodeToCache(pageNode);
                    pageNode = null;
                }
            } else if (pageNode == null) {
                //在当前窗口内，取缓存节点或新建节点
                pageNode = pageLayoutSupport.getNodeForItem(page);
            }
            if (pageNode != null) {
                // Every held node is refreshed and placed relative to the viewport top, with
                // scrolling applied by subtracting viewportMinY from y.
                updateFileMenuPage(pageNode, page);
                pageNode.resizeRelocate(x, y - viewportMinY, pageNodeWidth, pageNodeHeight);
            }
        }
        if (scrollIntoViewPage != null) {
            ItemLayoutSupport.ItemBounds bounds = pageLayoutSupport.getItemBounds(scrollIntoViewPage);
            // The field is cleared before scrolling so the scroll happens once, and the target is
            // padded by 5 pixels above and below.
            scrollIntoViewPage = null;
            scrollRectToVisible(new Rectangle2D(bounds.getMinX(), bounds.getMinY() - 5, bounds.getWidth(), bounds.getHeight() + 10));
        }
    }

    //刷新
    public void refresh() {
        requestLayout();
    }

    //简单的选择处理，页点击时选择
    private class ItemSelectionHandler implements EventHandler<MouseEvent> {
        @Override
        public void handle(MouseEvent event) {
            // The source is the page node the handler was attached to.
            Node pageNode = (Node) event.getSource();
            pageNode.requestFocus();
            final FilePageJson page = pageLayoutSupport.getNodeItem(pageNode);
            // A primary press selects the page and closes an open menu. A secondary press
            // reselects only a different page, then reopens the menu at the pointer.
            // setCellContextMenu must have been called before any press.
            if (event.getButton() == MouseButton.PRIMARY) {
                if (page != null) {
                    setSelectedPage(page);
                }
                if (cellContextMenu.isShowing()) {
                    cellContextMenu.hide();
                }
            } else if (event.getButton() == MouseButton.SECONDARY) {
                //右键时先选中所点击的页，再显示右键菜单
                if (page != null && getSelectedPage() != page) {
                    setSelectedPage(page);
                }

                if (cellContextMenu.isShowing()) {
                    cellContextMenu.hide();
                }
                cellContextMenu.show(pageNode, event.getScreenX(), event.getScreenY());
            }
            // Consuming the press keeps ancestors from handling it as well.
            event.consume();
        }
    }

}
