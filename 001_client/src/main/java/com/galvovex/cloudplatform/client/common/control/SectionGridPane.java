/*
 * A JavaFX scrolling pane that shows a list of sections, each drawn as a header node followed by
 * its items in a grid of equal-size cells, and lets the user collapse sections and select items
 * with the mouse. Sections are stored by setSections or addSections; itemFactory turns each one
 * into an item list cached in sectionItemsMap. layoutContents walks every section and item in
 * order, records their bounds in two ItemLayoutSupport instances, gives nodes only to entries
 * inside the viewport, and fills them through the two updater callbacks. Selection is kept as a
 * set of items apart from the nodes and is reapplied as the "selected" style class at each layout.
 * Nothing is built until the item factory and both node factories are set, and layout waits until
 * a measured section header template has a positive height.
 */
package com.galvovex.cloudplatform.client.common.control;

import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.TripleConsumer;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Dimension2D;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.ImageCursor;
import javafx.scene.Node;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.util.Callback;

public class SectionGridPane<S, I, SN extends Node&SectionNode> extends VerticalScrollLayoutPane {

    /** 反转光标 */
    private static ImageCursor FLIPPED_CURSOR = null;

    public static final String SECTION_GRID_PANE_STYLE_CLASS = "section_grid_pane";      // 样式
    public static final String ITEM_NODE_STYLE_CLASS = "item_node";                      // 样式
    public static final String SECTION_TOGGLE_BUTTON_CLASS = "section_toggle_button";    // 样式

    /**
     * Single shared instances, so the same block handler is registered for four event types and
     * the same item handler can be added to and removed from each item node.
     */
    private SectionGridPane<S, I, SN>.BlockSelectionHandler blockSelHandler = new BlockSelectionHandler();
    private SectionGridPane<S, I, SN>.ItemSelectionHandler itemSelHandler = new ItemSelectionHandler();

    /**
     * Called for every section on each updateNodes, and on each addNodes for the sections passed
     * in; the returned list is stored as is and defines both display order and row wrapping.
     */
    private Callback<S, List<I>> itemFactory;
    /**
     * Receives the node, its item and the owning section each time a visible item node is laid
     * out.
     */
    private TripleConsumer<Node, I, S> itemNodeUpdater;
    /**
     * Used both to fill the hidden measuring template for every section and to fill each visible
     * header node.
     */
    private BiConsumer<SN, S> sectionNodeUpdater;

    /**
     * Null until setSections or addSections runs; updateNodes, addNodes, layoutContents and
     * computePrefHeight check for null before using it.
     */
    private List<S> sections;
    private IntegerProperty sectionCountProperty = new SimpleIntegerProperty(0);

    private IntegerProperty pagerSizeProperty = new SimpleIntegerProperty(100);    // 这样写死，先不搞成可改的了

    /**
     * Keyed by section, so lookups depend on the section type's equals and hashCode; the same
     * section added twice shares a single entry.
     */
    private Map<S, List<I>> sectionItemsMap = new HashMap<>();
    /**
     * updateNodes empties this set, so collapse state does not survive setSections or a factory
     * change.
     */
    private Set<S> collapsedSections = new HashSet<>();

    /**
     * Holds items, not nodes, so an item stays selected while its node is scrolled away or reused;
     * layoutContents reapplies the style.
     */
    private Set<I> selectedItems = new HashSet<>();  // 已选择的节点
    /**
     * Anchor for SHIFT ranges; set by plain, CTRL and right clicks and by the first item a drag
     * rectangle touches.
     */
    private I leadSelection = null;    // 选择锚点节点，用于shift选择时选择范围
    /**
     * Snapshot taken when a background press starts, so every drag step recomputes CTRL and SHIFT
     * results from the same starting state.
     */
    private Set<I> initialSelection;    // 拖动开始时的初始选择

    private double itemNodeHorSpacing = 10;     // 水平方向间距
    private double itemNodeVerSpacing = 10;     // 垂直方向间距
    private double itemIndent = 10;             // 缩进
    private double sectionNodeTopSpacing = 10;    // 组节点的前缩进
    private double sectionNodeBottomSpacing = 10; // 组节点的后缩进
    private double itemCellWidth = 30;          // 节点宽度
    private double itemCellHeight = 45;         // 节点高度

    /**
     * Used only by computePrefWidth.
     */
    private int prefColumns = 20;               // 缺省一行显示列数

    private boolean sectionNodeFillWidth = false;   // 组节点是否填满宽度

    private Rectangle selectRect = new Rectangle();     // 选择区域框
    private Region blockSelectRegion = new Region();    // 块选择区域
    private SVGPath selectIndicatePath = new SVGPath();  // 选定组或行时的标志

    private Point2D pressedPoint = null;        // 按下点

    /**
     * Section headers get no style class, while item nodes get ITEM_NODE_STYLE_CLASS.
     */
    private ItemLayoutSupport<S, SN> sectionLayoutSupport = new ItemLayoutSupport<>(this, null);    // 组管理工具
    private ItemLayoutSupport<I, Node> itemLayoutSupport = new ItemLayoutSupport<>(this, ITEM_NODE_STYLE_CLASS);    // 节点管理工具

    private ObjectProperty<EventHandler<ActionEvent>> onCellDoubleClicked = new SimpleObjectProperty<>(); // 双击事件

    // 计算高度时使用的临时变量
    private SN sectionNodeTemplate = null;    // 组节点模板

    /**
     * Sets up cursor, indicator, rubber-band rectangle and mouse handlers; no nodes exist until
     * sections and factories are supplied.
     */
    public SectionGridPane() {

        // Must run before the block region's cursor is set below, because it creates
        // FLIPPED_CURSOR.
        initCursor();

        // One scroll step is one row: with the defaults 45 + 10 = 55.
        setScrollIncrement(itemCellHeight + itemNodeVerSpacing);

        // Gives the left strip its own cursor so users see where whole sections or rows can be
        // picked.
        blockSelectRegion.setCursor(FLIPPED_CURSOR);

        // 初始化查找到的组或行后显示的标志样式
        selectIndicatePath.setManaged(false);
        // The indicator is unmanaged and drawn at absolute coordinates given by its path content
        // in showSelectIndicate.
        selectIndicatePath.setStroke(Color.ORANGE);
        selectIndicatePath.setFill(null);
        selectIndicatePath.setStrokeWidth(2);
        selectIndicatePath.setStrokeLineCap(StrokeLineCap.ROUND);
        selectIndicatePath.setStrokeLineJoin(StrokeLineJoin.ROUND);

        getStylesheets().add(getClass().getResource("/css/control/SectionGridPane.css").toExternalForm());
        getStyleClass().addAll(SECTION_GRID_PANE_STYLE_CLASS);     // 设置样式

        selectRect.getStyleClass().add("select_rectangle");
        selectRect.setManaged(false);   // 让Container不管理选择框
        selectRect.setVisible(false);   // 默认不可见

        // 初始化节点的鼠标事件
        itemLayoutSupport.setAddNodeCallback(node -> node.addEventHandler(MouseEvent.MOUSE_PRESSED,itemSelHandler));
        // Pairing the add and remove callbacks with the same handler instance keeps one press
        // handler per item node as nodes come and go.
        itemLayoutSupport.setRemoveNodeCallback(node -> node.removeEventHandler(MouseEvent.MOUSE_PRESSED,itemSelHandler));

        // 节点上按下时把事件继续上传到容器
        addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            // Item and block handlers consume their presses, so an unconsumed press here landed on
            // the background; a plain press there drops the selection.
            if(!e.isConsumed() && !e.isControlDown() && !e.isShiftDown())  // 没被结点处理事件
                clearSelection();     // 没有按CTRL或SHIFT时，清空已有选择

            // Only a primary background press starts a rubber band, by recording its origin and
            // the selection at that moment.
            if(!e.isConsumed() && e.getButton() == MouseButton.PRIMARY) {
                pressedPoint = new Point2D(e.getX(), e.getY());
                initialSelection = new HashSet<>(selectedItems);
            }
        });

        // Runs only while a background press is active; item and block presses consume their
        // events, so pressedPoint stays null for them.
        addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
            if(pressedPoint != null && e.getButton() == MouseButton.PRIMARY)
            {// 左键拖动时画选择框，表示范围
                // The rectangle is normalized for any drag direction: press (100,50), drag to
                // (60,80) gives x 60.5, y 50.5, width 40, height 30.
                selectRect.setX(Math.min(pressedPoint.getX(), e.getX()) + 0.5);
                selectRect.setY(Math.min(pressedPoint.getY(), e.getY()) + 0.5);
                selectRect.setWidth(Math.abs(pressedPoint.getX() - e.getX()));
                selectRect.setHeight(Math.abs(pressedPoint.getY() - e.getY()));
                selectRect.setVisible(true);
                selectRect.toFront();

                // 更新选择节点的选择状态
                updateSelectionByRect(e.isControlDown(), e.isShiftDown());
            }
        });

        // 块选择区域的事件
        blockSelectRegion.addEventHandler(MouseEvent.MOUSE_PRESSED, blockSelHandler);
        // Its handler consumes every event, so presses and drags in the strip never reach the
        // pane's rubber-band handlers.
        blockSelectRegion.addEventHandler(MouseEvent.MOUSE_EXITED, blockSelHandler);
        blockSelectRegion.addEventHandler(MouseEvent.MOUSE_MOVED, blockSelHandler);
        blockSelectRegion.addEventHandler(MouseEvent.MOUSE_DRAGGED, blockSelHandler);

        // Ends any rubber band; clearing pressedPoint stops further drag events from changing the
        // selection.
        addEventHandler(MouseEvent.MOUSE_RELEASED, e -> {
            selectRect.setVisible(false);
            pressedPoint = null;
        });
    }

    /// 初始化光标
    private static void initCursor()
    {
        // Lazily builds the shared cursor once; later panes reuse it.
        if(FLIPPED_CURSOR == null)
        {// 需要创建光标文件
            Image cursorImage = new Image(SectionGridPane.class.getResourceAsStream("/images/control/flipped_cursor.png"));
            // The image is copied, not scaled, into the platform's best cursor size: a 48x48 image
            // with a 32x32 best size keeps only its top-left 32x32 pixels.
            Dimension2D size = ImageCursor.getBestSize(cursorImage.getWidth(), cursorImage.getHeight());
            // 创建可设置的图像
            WritableImage bestSizeImage = new WritableImage((int)size.getWidth(), (int)size.getHeight());
            // 把原图的像素数据尽可能复制到新的图像上去，以确保尺寸符合要求
            bestSizeImage.getPixelWriter().setPixels(0, 0,
                    Math.min((int)cursorImage.getWidth(), (int)bestSizeImage.getWidth()),
                    Math.min((int)cursorImage.getHeight(), (int)bestSizeImage.getHeight()),
                    cursorImage.getPixelReader(),
                    0, 0
            );
            // 创建指定大小的光标
            FLIPPED_CURSOR = new ImageCursor(bestSizeImage, 14, 1);
        }
    }

    /// 显示选择标志
    public void showSelectIndicate(SectionGridPane<S, I, SN>.BlockSelectFindResult result)
    {
        // Draws a bracket against the strip's right edge: with a width of 40 the path runs from x
        // 40 left to 30, down to y2, and back to 40.
        double x = blockSelectRegion.getWidth() - 10;
        double y1, y2;
        if(result.item != null)
        {
            ItemLayoutSupport.ItemBounds bounds = itemLayoutSupport.getItemBounds(result.item);
            y1 = bounds.getMinY() - itemNodeVerSpacing / 2;
            y2 = bounds.getMaxY() + itemNodeVerSpacing / 2;
        }
        else
        {
            double[] range = getSectionYRange(result.section);
            y1 = range[0];
            y2 = range[1];
        }

        // For an item row with bounds 100 to 145 and spacing 10 the bracket spans 95 to 150; for a
        // header the range of all the section's items is used.
        selectIndicatePath.setContent("M " + (x + 10) + " " + y1 + " h -10 "
                + " V " + y2 + " h 10");
        selectIndicatePath.setVisible(true);
    }

    public IntegerProperty sectionCountProperty() {
        return sectionCountProperty;
    }

    /// 选中组内指定Y坐标所在行的全部节点
    protected void setRowSelected(S section, double y, boolean select)
    {
        // Callers pass a row's mid-height; since every cell in a row shares the same top and
        // bottom, the strict test matches exactly that row's items.
        List<I> items = sectionItemsMap.get(section);

        // 找到选个区域内的项目
        for (I item : items)
        {
            ItemLayoutSupport.ItemBounds bounds = itemLayoutSupport.getItemBounds(item);
            if(y > bounds.getMinY() && y < bounds.getMaxY())
                setItemSelected(item, select);
        }

        // Fires a change event right away, in addition to the delayed ones each setItemSelected
        // call requests.
        fireEvent(new ItemSelectionChangeEvent(this));
    }

    /// 设置组内项目已选择
    public void setSelectionSelected(S section, boolean select)
    {
        // Affects every item of the section, including those in a collapsed section whose nodes
        // are hidden.
        List<I> items = sectionItemsMap.get(section);
        for (I item : items)
            setItemSelected(item, select);
    }

    /// 根据Y坐标获取组或某一行的节点
    private BlockSelectFindResult findBlockSelectNode(double mouseY)
    {
        // Checks sections in display order against the bounds stored by the last layout and
        // returns the first hit, or null when the Y lies in no header zone and no row.
        for (S section : sections)
        {
            // Collapsed sections are skipped entirely, so neither their header nor their items can
            // be hit here.
            if(collapsedSections.contains(section))
                continue;

            // 首先需要获取组边界
            ItemLayoutSupport.ItemBounds bounds = sectionLayoutSupport.getItemBounds(section);

            // 看看是否在组内
            if(mouseY >= bounds.getMinY() - sectionNodeTopSpacing && mouseY <= bounds.getMaxY() + sectionNodeBottomSpacing)
                return new BlockSelectFindResult(section, null);

            // 看看结点内部哪一行
            List<I> items = sectionItemsMap.get(section);
            // The header zone is widened by the top and bottom section spacings; a header spanning
            // 10 to 40 with spacings of 10 matches any Y from 0 to 50.
            for (I item : items)
            {
                // Each row is widened by half the vertical spacing on both sides, so the gap
                // between two rows is split evenly between them.
                ItemLayoutSupport.ItemBounds itemBounds = itemLayoutSupport.getItemBounds(item);
                if(mouseY >= itemBounds.getMinY() - itemNodeVerSpacing / 2 &&
                        mouseY <= itemBounds.getMaxY() + itemNodeVerSpacing / 2)
                    return new BlockSelectFindResult(section, item);
            }
        }

        return null;
    }

    /// 获取组节点的Y坐标范围，用于画选择标志
    protected double[] getSectionYRange(S section)
    {
        // Takes the lowest top and highest bottom over all the section's items, then widens them
        // by half the vertical spacing, matching the row hit zones.
        double minY = Double.MAX_VALUE, maxY = 0;

        List<I> items = sectionItemsMap.get(section);
        for (I item : items)
        {
            ItemLayoutSupport.ItemBounds bounds = itemLayoutSupport.getItemBounds(item);
            minY = Math.min(minY, bounds.getMinY());
            maxY = Math.max(maxY, bounds.getMaxY());
        }

        return new double[]{minY - itemNodeVerSpacing / 2, maxY + itemNodeVerSpacing / 2};
    }

    /**
     * Fired by ItemSelectionHandler on a primary double click, with the item as the ActionEvent
     * source and its node as the target.
     */
    public final ObjectProperty<EventHandler<ActionEvent>> onCellDoubleClickedProperty() {
        return onCellDoubleClicked;
    }

    public final void setOnCellDoubleClicked(EventHandler<ActionEvent> value) {
        onCellDoubleClickedProperty().set(value);
    }

    public final EventHandler<ActionEvent> getOnCellDoubleClicked() {
        return onCellDoubleClickedProperty().get();
    }

    public double getItemNodeHorSpacing() {
        return itemNodeHorSpacing;
    }

    public void setItemNodeHorSpacing(double itemNodeHorSpacing) {
        this.itemNodeHorSpacing = itemNodeHorSpacing;
        requestLayout();
    }

    public double getItemNodeVerSpacing() {
        return itemNodeVerSpacing;
    }

    /**
     * Keeps the scroll step equal to one row height plus spacing.
     */
    public void setItemNodeVerSpacing(double itemNodeVerSpacing) {
        this.itemNodeVerSpacing = itemNodeVerSpacing;
        setScrollIncrement(itemCellHeight + itemNodeVerSpacing);
        requestLayout();
    }

    public double getItemIndent() {
        return itemIndent;
    }

    public void setItemIndent(double itemIndent) {
        this.itemIndent = itemIndent;
        requestLayout();
    }

    public double getSectionNodeTopSpacing() {
        return sectionNodeTopSpacing;
    }

    public void setSectionNodeTopSpacing(double sectionNodeTopSpacing) {
        this.sectionNodeTopSpacing = sectionNodeTopSpacing;
        requestLayout();
    }

    public double getSectionNodeBottomSpacing() {
        return sectionNodeBottomSpacing;
    }

    public void setSectionNodeBottomSpacing(double sectionNodeBottomSpacing) {
        this.sectionNodeBottomSpacing = sectionNodeBottomSpacing;
        requestLayout();
    }

    public double getItemCellWidth() {
        return itemCellWidth;
    }

    public void setItemCellWidth(double itemCellWidth) {
        this.itemCellWidth = itemCellWidth;
        requestLayout();
    }

    public double getItemCellHeight() {
        return itemCellHeight;
    }

    public void setItemCellHeight(double itemCellHeight) {
        this.itemCellHeight = itemCellHeight;
        setScrollIncrement(itemCellHeight + itemNodeVerSpacing);
        requestLayout();
    }

    public Callback<S, List<I>> getItemFactory() {
        return itemFactory;
    }

    /**
     * Like the other factory and updater setters, this rebuilds everything through updateNodes,
     * clearing selection and collapse state.
     */
    public void setItemFactory(Callback<S, List<I>> itemFactory) {
        this.itemFactory = itemFactory;
        updateNodes();
    }

    /**
     * Both node factories must be set, or updateNodes and addNodes return without doing anything.
     */
    public void setItemNodeFactory(Callback<I, Node> itemNodeFactory) {
        itemLayoutSupport.setItemNodeFactory(itemNodeFactory);
        updateNodes();
    }

    public void setItemNodeUpdater(TripleConsumer<Node, I, S> itemNodeUpdater)
    {
        this.itemNodeUpdater = itemNodeUpdater;
        updateNodes();
    }

    public void setSectionNodeUpdater(BiConsumer<SN, S> sectionNodeUpdater)
    {
        this.sectionNodeUpdater = sectionNodeUpdater;
        updateNodes();
    }

    public void setSectionNodeFactory(Callback<S, SN> sectionNodeFactory) {
        sectionLayoutSupport.setItemNodeFactory(sectionNodeFactory);
        updateNodes();
    }

    /**
     * Does not request a layout; the new setting takes effect on the next layout pass.
     */
    public void setSectionNodeFillWidth(boolean sectionNodeFillWidth) {
        this.sectionNodeFillWidth = sectionNodeFillWidth;
    }

    public boolean isSectionNodeFillWidth() {
        return sectionNodeFillWidth;
    }

    /**
     * Yields items in screen order, by section and then by item, skipping collapsed sections;
     * rubber-band and SHIFT range selection rely on this order.
     */
    private Stream<I> allVisibleItems() {
        return sections.stream().filter(section -> !collapsedSections.contains(section))
                .flatMap(section -> sectionItemsMap.get(section).stream());
    }

    /// 根据选择框矩形更新节点的选择状态
    private void updateSelectionByRect(boolean ctrlDown, boolean shiftDown)
    {
    	// The anchor becomes the first item in screen order that the rectangle touches, so a later
    	// SHIFT click extends from it.
    	leadSelection = null;
        allVisibleItems().forEachOrdered(item -> {
            ItemLayoutSupport.ItemBounds itemBounds = itemLayoutSupport.getItemBounds(item);
            boolean intersects = itemBounds.intersects(selectRect.getX(), selectRect.getY(), selectRect.getWidth(), selectRect.getHeight());

            // Starting from {A} with the rectangle over A and B, SHIFT gives {A, B}, CTRL gives
            // {B}, and neither key gives {A, B}; items in collapsed sections are left unchanged.
            if(shiftDown)   // SHIFT：原来选中的仍然选中，被选择区域包含的也选中
                setItemSelected(item, initialSelection.contains(item) || intersects);
            else if(ctrlDown)   // CTRL按下：被选择区域包含的取初始反选，其余保持初始状态
            {
                if(intersects)
                    setItemSelected(item, !initialSelection.contains(item));
                else
                    setItemSelected(item, initialSelection.contains(item));
            }
            else // 按下，但没有CTRL和SHIFT，处理为全重新选择
                setItemSelected(item, intersects);

            if (intersects && leadSelection == null)
            	leadSelection = item; 
        });
    }

    /// 判断节点是否已选择
    public boolean isItemSelected(I item)
    {
        return selectedItems.contains(item);
    }

    /// 设置节点的选择状态
    public void setItemSelected(I item, boolean select)
    {
        // 获取节点
        Node itemNode = itemLayoutSupport.getItemNode(item);

        // The node is null when the item is outside the viewport; the set change is then shown
        // once layout gives the item a node.
        if(select)
        {
            selectedItems.add(item);
            if(itemNode != null) // 若不在缓存，暂时没有节点
                FXUtil.addStyleClassSafe("selected", itemNode);
        }
        else
        {
            selectedItems.remove(item);
            if(itemNode != null)  // 若不在缓存，暂时没有节点
                FXUtil.removeStyleClassSafe("selected", itemNode);
        }
        
        // 触发选择变化事件 -- 延时100毫秒合并触发
        Util.requestDelayExecute("SectionGridPane_Selection_Change", 100, true,
            () -> fireEvent(new ItemSelectionChangeEvent(this)));
    }

    /// 清除所有已有选择
    public void clearSelection()
    {
        // Each item is cleared through setItemSelected, so visible nodes also lose their style
        // class.
        new HashSet<>(selectedItems).forEach(cell -> setItemSelected(cell, false));   // 要复制一下，否则修改时抛ConcurrentModifyException

        leadSelection = null;
    }

    /// 设置组列表缓存. 设置后立即加载全部列表
    public void setSections(List<S> sections) {
        // Keeps its own copy of the list, resets the scroll position and rebuilds; if any factory
        // is missing the sections are stored but no items are built.
        this.sections = new ArrayList<>(sections);
        sectionCountProperty.set(sections.size());
        scrollBar.setValue(0);
        updateNodes();
    }

    /**
     * Unlike setSections, keeps existing items, selection and collapse state and only builds items
     * for the new sections.
     */
    public void addSections(List<S> sections)
    {
        // The first call sets up the overlay children that updateNodes would otherwise install.
        if(this.sections == null)
        {
            this.sections = new ArrayList<>(sections);
            this.sectionCountProperty.set(sections.size());
            getChildren().setAll(selectRect, blockSelectRegion, selectIndicatePath, scrollBar);
        }
        else
        {
            // Later batches are inserted at index 0, so they appear above the sections already
            // shown.
            this.sections.addAll(0, sections);
            this.sectionCountProperty.set(sectionCountProperty.get() + sections.size());
        }
        addNodes(sections);
    }

    /**
     * Returns a copy, or an empty list before any sections are set.
     */
    public List<S> getSections()
    {
        if(sections == null)
            return Collections.emptyList();

        return new ArrayList<>(sections);
    }

    public void addNodes(List<S> sections)
    {
        // Same precondition as updateNodes.
        if(sections == null || itemFactory == null || sectionLayoutSupport.getItemNodeFactory() == null || itemLayoutSupport.getItemNodeFactory() == null)
            return;

        // 逐个缓存各组的项目, 不缓存节点
        for (S section : sections)
        {
            // 缓存一组的数据
            List<I> items = itemFactory.call(section);
            // A section already in the map gets its item list replaced.
            sectionItemsMap.put(section, items);
        }

        requestLayout();
    }

    /**
     * Leaves sections as an empty but non-null list, so a later addSections takes the prepend
     * path; collapse state and the lead anchor are not reset here.
     */
    public void clearSections()
    {
        if(sections != null)
        {
            sections.clear();
            sectionCountProperty.set(0);

            sectionItemsMap.clear();
            itemLayoutSupport.clear();
            sectionLayoutSupport.clear();
            selectedItems.clear();

            // 清除节点
            getChildren().setAll(selectRect, blockSelectRegion, selectIndicatePath, scrollBar);
        }
    }

    /**
     * Full rebuild: caches, selection, children and collapse state are reset, then each section's
     * items are rebuilt from itemFactory.
     */
    public void updateNodes()
    {
        if(sections == null || itemFactory == null || sectionLayoutSupport.getItemNodeFactory() == null || itemLayoutSupport.getItemNodeFactory() == null)
            return;

        // 重新构造缓存
        sectionItemsMap.clear();
        sectionLayoutSupport.clear();
        itemLayoutSupport.clear();
        selectedItems.clear();

        // 重新构造节点
        getChildren().clear();

        getChildren().addAll(selectRect, blockSelectRegion, selectIndicatePath, scrollBar);

        // Removing the children also detaches the measuring template; getSectionNodeSize adds it
        // back the next time it finds its parent is not this pane.
        collapsedSections.clear();      // 清空收缩的节点
        // 逐个缓存各组的项目
        for (S section : sections) {
            // 缓存一组的数据
            List<I> items = itemFactory.call(section);
            sectionItemsMap.put(section, items);
        }

        requestLayout();
    }

    /// 组节点上的按钮点击事件，实现展开或收缩组节点
    private void toggleSection(ActionEvent e)
    {
        // The source is the header's toggle button, whose user data layoutContents sets to its
        // section; a selected button means collapsed.
        ToggleButton sectionButton = (ToggleButton)e.getSource();
        S section = (S)sectionButton.getUserData();

        setSectionCollapsed(section, sectionButton.isSelected());
    }

    /// 查询组是否被收缩
    public boolean isSectionCollapsed(S section) {
        return collapsedSections.contains(section);
    }

    /// 设置组的状态
    public void setSectionCollapsed(S section, boolean collapsed)
    {
        // Collapsing does not deselect items; their selection stays in selectedItems.
        if(collapsed)
            collapsedSections.add(section);
        else
            collapsedSections.remove(section);

        // 列表节点设置可见性
        List<I> items = sectionItemsMap.get(section);
        // Hides or shows only items that hold a node now; layout then skips a collapsed section's
        // items, or places them again once it is expanded.
        for (I item : items) {
            Node itemNode = itemLayoutSupport.getItemNode(item);
            if(itemNode != null)
                itemNode.setVisible(!collapsed);
        }

        requestLayout();
    }

    /// 根据组计算节点大小
    protected double[] getSectionNodeSize(S section, double insideWidth)
    {
        // One template, built from the first section asked for, measures every section: the
        // updater refills it with each section's data before its preferred size is read.
        if(sectionNodeTemplate == null)
            sectionNodeTemplate = sectionLayoutSupport.getItemNodeFactory().call(section);

        // 把模板节点加入容器，但不参与布局和显示
        if(sectionNodeTemplate.getParent() != this)
        {
            // It is added as a hidden, unmanaged child so it is part of the scene graph and can be
            // styled before being measured, without showing or taking space.
            sectionNodeTemplate.setManaged(false);
            sectionNodeTemplate.setVisible(false);
            getChildren().add(sectionNodeTemplate);
        }

        sectionNodeUpdater.accept(sectionNodeTemplate, section);

        // Fill-width headers take the whole inside width, otherwise the template's preferred
        // width.
        double wid = sectionNodeFillWidth? insideWidth : sectionNodeTemplate.prefWidth(-1);
        double hei = sectionNodeTemplate.prefHeight(-1);

        return new double[]{wid, hei};
    }

    /**
     * The arguments come from VerticalScrollLayoutPane; Y values are built up in content
     * coordinates and stored relative to viewportMinY.
     */
    @Override protected void layoutContents(double width, double height, double viewportMinY, double viewportMaxY, double scrollBarWidth) {

        // The template only comes from getSectionNodeSize, which computePrefHeight and this method
        // call, so layout retries every 300 ms until the template exists and measures a positive
        // height.
        if(sectionNodeTemplate == null || sectionNodeTemplate.prefHeight(-1) <= 0)   // 组节点模板尚不能计算尺寸
        {// 延时再试下
            Util.requestDelayExecute(null, 300, true, this::requestLayout);
            return;
        }

        Insets insets = getInsets();
        double top = snapSpace(insets.getTop());
        double left = snapSpace(insets.getLeft());
        double right = snapSpace(insets.getRight());

        double insideWidth = width - left - right;

        // The indent is taken out first: inside width 400 and indent 10 leave 390, and (390 + 10)
        // / (30 + 10) gives 10 columns.
        int columns = computeColumns(insideWidth - snapSize(itemIndent));

        double x, y = top;
        // 计算在显示的项目并更新他们的位置和边界

        if(sections != null) {
            for (S section : sections) {

                x = left;
                y += snapSpace(sectionNodeTopSpacing);

                // 先更新组的边界
                double[] sectionNodeSize = getSectionNodeSize(section, insideWidth);
                SN sectionNode = sectionLayoutSupport.getItemNode(section);
                // A header fully above or below the viewport hands its node back to the cache; one
                // inside gets a node only if it has none.
                if (y > viewportMaxY || y + sectionNodeSize[1] < viewportMinY) {// 不再显示区域，把各节点放入缓存，置空节点
                    if (sectionNode != null) {
                        sectionLayoutSupport.putNodeToCache(sectionNode);
                        sectionNode = null;
                    }
                } else {
                    if (sectionNode == null) // 是需要重新绘制的显示区域，要取缓存
                        sectionNode = sectionLayoutSupport.getNodeForItem(section);
                }

                // Bounds are stored for every section, visible or not, so hit tests in the block
                // strip work for the whole list.
                ItemLayoutSupport.ItemBounds sectionBounds = new ItemLayoutSupport.ItemBounds(x, y - viewportMinY,
                        snapSize(sectionNodeSize[0]), snapSize(sectionNodeSize[1]));
                sectionLayoutSupport.setItemBounds(section, sectionBounds);

                if (sectionNode != null)    // 需要重新绘制节点
                {
                    sectionNodeUpdater.accept(sectionNode, section);  // 更新节点

                    // Each recycled header is reset here: style class, toggle state and handler,
                    // and the section in its user data.
                    FXUtil.addStyleClassSafe(SECTION_TOGGLE_BUTTON_CLASS, sectionNode.getToggleButton());

                    // 组的展开或收缩事件放在组按钮上
                    sectionNode.getToggleButton().setOnAction(null);
                    // The toggle state mirrors collapsedSections, selected meaning collapsed, and
                    // setOnAction leaves one handler that calls toggleSection.
                    sectionNode.getToggleButton().setSelected(collapsedSections.contains(section)); // 设置展开的初始状态
                    sectionNode.getToggleButton().setOnAction(e -> toggleSection(e));

                    sectionNode.getToggleButton().setUserData(section); // 利于事件处理的识别
                    sectionNode.resizeRelocate(sectionBounds.getMinX(), sectionBounds.getMinY(), sectionBounds.getWidth(), sectionBounds.getHeight());
                }
                // Moves y past the header and its bottom spacing to the first row of items.
                y += snapSize(sectionNodeSize[1]) + snapSpace(sectionNodeBottomSpacing);

                // A collapsed section takes only its header height, and its items get no new
                // bounds in this pass.
                if(collapsedSections.contains(section)) // 组被收缩
                    continue;

                // 处理组中的项目
                List<I> items = sectionItemsMap.get(section);
                int n = 0;
                for (I item : items) {
                    Node itemNode = itemLayoutSupport.getItemNode(item);
                    // Culling uses the current row top, so all items in one row are kept or cached
                    // together.
                    if (y > viewportMaxY || y + itemCellHeight < viewportMinY) {// 不再显示区域，把各节点放入缓存，置空节点
                        if (itemNode != null) {
                            itemLayoutSupport.putNodeToCache(itemNode);
                            itemNode = null;
                        }
                    } else {
                        if (itemNode == null) // 是需要重新绘制的显示区域，要取缓存
                            itemNode = itemLayoutSupport.getNodeForItem(item);
                    }

                    // Every row starts at the left inset, so the indent is added to each item's x
                    // rather than to the row start.
                    ItemLayoutSupport.ItemBounds itemBounds = new ItemLayoutSupport.ItemBounds(x + snapSpace(itemIndent), y - viewportMinY,
                            snapSize(itemCellWidth), snapSize(itemCellHeight));
                    itemLayoutSupport.setItemBounds(item, itemBounds);

                    if (itemNode != null)    // 需要重新绘制节点
                    {
                        itemNodeUpdater.accept(itemNode, item, section);  // 更新节点

                        if (selectedItems.contains(item))  // 设置选择样式
                            FXUtil.addStyleClassSafe("selected", itemNode);
                        else
                            FXUtil.removeStyleClassSafe("selected", itemNode);

                        itemNode.resizeRelocate(itemBounds.getMinX(), itemBounds.getMinY(), itemBounds.getWidth(), itemBounds.getHeight());
                    }

                    // Moves one cell plus horizontal spacing to the right; x and y only return to
                    // a new row in the wrap test below.
                    x += snapSize(itemCellWidth) + snapSpace(itemNodeHorSpacing);   // 调整到下一列

                    n++;    // 项目数量
                    // 判断是否需要换行
                    if (n == items.size() || n % columns == 0) {// 已换完行
                        x = left;
                        y += snapSize(itemCellHeight) + snapSpace(itemNodeVerSpacing);
                    }
                }
            }
        }

        // The block-selection strip is exactly the left inset, so its width comes from the pane's
        // left padding, and it has no width when that padding is zero.
        blockSelectRegion.resizeRelocate(0, 0, left, getHeight()); // 调整选择区域的尺寸
    }

    @Override protected double computePrefWidth(double height)
    {
        Insets insets = getInsets();
        // Defaults with zero insets give 20 × 30 + 19 × 10 = 790; the item indent is not included.
        return snapSpace(insets.getLeft()) + prefColumns * snapSize(itemCellWidth) + (prefColumns - 1) * snapSpace(itemNodeHorSpacing) + snapSpace(insets.getRight());
    }

    /**
     * Repeats layoutContents' height arithmetic without culling, so the scrolling parent knows the
     * full content height for a given width.
     */
    @Override protected double computePrefHeight(double width)
    {
        Insets insets = getInsets();
        // A width of -1 means no width was given, so the preferred width is used.
        if(width == -1)
            width = computePrefWidth(-1);

        double top = snapSpace(insets.getTop());
        double left = snapSpace(insets.getLeft());
        double bottom = snapSpace(insets.getBottom());
        double right = snapSpace(insets.getRight());

        double insideWidth = width - left - right;

        int columns = computeColumns(insideWidth - snapSize(itemIndent));

        double height = top + bottom;

        if(sections != null) {
            for (S section : sections) {

                // 计算组的高度
                double[] sectionSize = getSectionNodeSize(section, insideWidth);

                height += snapSpace(sectionNodeTopSpacing);
                height += snapSize(sectionSize[1]);
                height += snapSpace(sectionNodeBottomSpacing);

                if(collapsedSections.contains(section)) // 不显示列表
                    continue;

                // 处理组中的项目
                List<I> items = sectionItemsMap.get(section);

                // Partial rows count as full: 23 items in 10 columns need 3 rows, and an empty
                // section adds no rows.
                int sectionRows = (int)Math.ceil((double)items.size() / columns);
                height += sectionRows * snapSize(itemCellHeight) + sectionRows * snapSpace(itemNodeVerSpacing);   // 调整到下一行
            }
        }

        return height;
    }


    /// 根据边界计算应显示几列
    private int computeColumns(double width)
    {
        // One spacing is added to the width because n columns need only n - 1 gaps; the result is
        // at least one column.
        return Math.max(1, (int)((width + snapSpace(itemNodeHorSpacing)) / (snapSize(itemCellWidth) + snapSpace(itemNodeHorSpacing))));
    }

    /**
     * Height depends on width through the column count, so parents supply a width before asking
     * for a height.
     */
    @Override public Orientation getContentBias() {
        return Orientation.HORIZONTAL;
    }

    /// 事件处理
    private class ItemSelectionHandler implements EventHandler<MouseEvent>
    {
        /**
         * Maps the pressed node back to its item, then applies double-click, CTRL, SHIFT, plain
         * and right-click rules.
         */
        @Override public void handle(MouseEvent event)
        {
            Node itemNode = (Node)event.getSource();
            I sourceItem = itemLayoutSupport.getNodeItem(itemNode);

            // 焦点给节点
            itemNode.requestFocus();

            // A double click fires the handler and returns without changing the selection; its
            // first click has already selected the item.
            if(event.getClickCount() >= 2 && event.getButton() == MouseButton.PRIMARY)  // 双击
            {// 触发双击事件
                EventHandler<ActionEvent> eventHandler = onCellDoubleClickedProperty().get();
                if(eventHandler != null)
                    eventHandler.handle(new ActionEvent(sourceItem, itemNode));
                event.consume();
                return;
            }

            if(event.getButton() == MouseButton.PRIMARY)
            {// 左键单击
                // CTRL flips just this item and moves the anchor to it.
                if(event.isControlDown())  // CTRL键反选
                {
                    setItemSelected(sourceItem, ! isItemSelected(sourceItem));
                    leadSelection = sourceItem;
                }
                else if(event.isShiftDown())    // SHIFT
                {
                    // The anchor stays where it was, so repeated SHIFT clicks all measure their
                    // range from the same item.
                    if(leadSelection == null)
                    	leadSelection = sourceItem;
                    // 从锚点到当前节点之间的都选中，其余取消选择
                    allVisibleItems().forEachOrdered(new Consumer<I>() {
                        // Walks items in screen order; the first of anchor or clicked item opens
                        // the range and the other closes it. With order A B C D E, anchor B and
                        // click D, this gives B, C and D selected and A and E cleared.
                        boolean startSel = false;
                        @Override
						public void accept(I item) {

                            // Items are matched by identity; when the anchor and the clicked item
                            // are the same, only that one item ends up selected.
                            if(!startSel && (item == leadSelection || item == sourceItem)) {
                            	startSel = true;
                                if(leadSelection == sourceItem)
                                {
                                	setItemSelected(item, true);
                                	startSel = false;
                                	return;
                                }
                            }
                            else if(startSel && (item == leadSelection || item == sourceItem))
                            {
                            	setItemSelected(item, true);
                            	startSel = false;
                            	return;
                            }

                            setItemSelected(item, startSel);
                        }
                    });
                }
                else  // 仅左键单击
                {
                    // A plain click leaves only the clicked item selected and makes it the anchor.
                    clearSelection();
                    setItemSelected(sourceItem, true);
                    leadSelection = sourceItem;
                }
            }
            else if(event.getButton() == MouseButton.SECONDARY) // 右键单击
            {
                // Right-clicking an item that is already selected keeps the whole current
                // selection.
                if(! isItemSelected(sourceItem))  // 没选择时按CTRL键才不清除已有选择
                {
                    if(!event.isControlDown())
                        clearSelection();

                    setItemSelected(sourceItem, true);
                    leadSelection = sourceItem;
                }
            }

            // Consuming stops the pane's background handler from clearing the selection or
            // starting a rubber band.
            event.consume();
        }
    }

    /// 保存一组的块选择信息
    private class BlockSelectFindResult
    {
        /**
         * A null item means the header zone was hit; otherwise the item stands for its whole row.
         */
        public S section;   // 组
        public I item;      // 组中的项目

        public BlockSelectFindResult(S section, I item) {
            this.section = section;
            this.item = item;
        }
    }

    /**
     * Handles the left strip: hover shows the bracket, a press selects a whole section or row, and
     * dragging adds more of the same kind.
     */
    private class BlockSelectionHandler implements EventHandler<MouseEvent>
    {
        /**
         * Remembered from the press so a drag only extends over the same kind of target.
         */
        private BlockSelectFindResult pressedResult;

        @Override public void handle(MouseEvent event)
        {
            // Consumed before any check, so strip events never reach the pane's handlers even when
            // there are no sections.
            event.consume();

            if(sections == null)
                return;

            EventType<? extends MouseEvent> eventType = event.getEventType();
            if(eventType == MouseEvent.MOUSE_EXITED)    // 隐藏选择标志
                selectIndicatePath.setVisible(false);
            else if(eventType == MouseEvent.MOUSE_MOVED)    // 显示选择标志
            {
                // Hidden first, then redrawn only when the pointer is over a header zone or a row.
                selectIndicatePath.setVisible(false);

                // 查找当前所在组或所在的行
                BlockSelectFindResult result = findBlockSelectNode(event.getY());
                if(result != null)
                    showSelectIndicate(result);
            }
            else if(eventType == MouseEvent.MOUSE_PRESSED)    // 选择指定区块
            {
                // CTRL adds the block to the existing selection instead of replacing it.
                if(!event.isControlDown())  // 按下，但没有CTRL，处理为全重新选择
                    clearSelection();

                pressedResult = findBlockSelectNode(event.getY());
                if (pressedResult != null)
                {
                    if(pressedResult.item != null)
                    {
                        ItemLayoutSupport.ItemBounds bounds = itemLayoutSupport.getItemBounds(pressedResult.item);
                        // The row's mid-height, for example 122.5 for bounds 100 to 145, falls
                        // strictly inside every cell of that row.
                        double y = bounds.getMinY() + bounds.getHeight() / 2.0f;
                        setRowSelected(pressedResult.section, y, true);
                    }
                    else
                    {
                        setSelectionSelected(pressedResult.section, true);
                    }
                }
            }
            else if(eventType == MouseEvent.MOUSE_DRAGGED)    // 选择指定区块
            {
                if(pressedResult == null)   // 按下时的选择未找到
                    return;

                BlockSelectFindResult result = findBlockSelectNode(event.getY());
                // Only headers extend a header drag and only rows extend a row drag; nothing is
                // deselected when the pointer moves back.
                if(result != null && (result.item != null) == (pressedResult.item != null)) // 按下的区域与当前区域类型一致
                {
                    showSelectIndicate(result);

                    // 是项目时选择整行，否则选择整组
                    if (result.item != null)
                    {
                        ItemLayoutSupport.ItemBounds bounds = itemLayoutSupport.getItemBounds(result.item);
                        double y = bounds.getMinY() + bounds.getHeight() / 2.0f;
                        setRowSelected(result.section, y, true);
                    }
                    else
                        setSelectionSelected(result.section, true);
                }
            }
        }
    }

    /**
     * Carries the pane as its source; listeners register for ITEM_SELECTION_CHANGE_EVENT, which is
     * a subtype of Event.ANY.
     */
    public static class ItemSelectionChangeEvent extends Event
    {
        public ItemSelectionChangeEvent(SectionGridPane source) {
            super(source, null, ITEM_SELECTION_CHANGE_EVENT);
        }

        @Override public SectionGridPane getSource() {
            return (SectionGridPane)super.getSource();
        }
    }

    /**
     * Shared event type for every pane instance.
     */
    public static final EventType<ItemSelectionChangeEvent> ITEM_SELECTION_CHANGE_EVENT = new EventType<>(Event.ANY, "ITEM_SELECTION_CHANGE_EVENT");
    
    /// 获取当前拖选的节点
    public LinkedHashMap<S, List<I>> getSelectedSectionAndItems(){
    	// Keeps section order, includes only sections with at least one selected item, and lists
    	// their items in section order, collapsed sections included.
    	LinkedHashMap<S, List<I>> result = new LinkedHashMap<S, List<I>>();
    	for(S section : this.sections){
    		List<I> items = sectionItemsMap.get(section);
    		if(items != null){
    			List<I> selectedItems = items.stream().filter(i -> this.isItemSelected(i)).collect(Collectors.toList());
    			if(!selectedItems.isEmpty())
        			result.put(section, selectedItems);
    		}
    	}
    	return result;
    }

    /**
     * Returns the internal map itself, not a copy.
     */
    public Map<S, List<I>> getSectionItems() {
        return sectionItemsMap;
    }

    public void getFirstFileAndPage(FileProofRecordJson fileProofRecordJson, FilePageJson page) {
        fileProofRecordJson = (FileProofRecordJson) sectionItemsMap.keySet().stream().findFirst().get();
        page = (FilePageJson) sectionItemsMap.values().stream().findFirst().get().get(0);
    }

}
