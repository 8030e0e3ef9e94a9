/*
 * Keeps one node per visible list item in a parent Pane, recycling nodes through a cache instead
 * of creating a new one each time an item appears. Callers store each item's layout rectangle with
 * setItemBounds, take a node for an item with getNodeForItem and give it back with putNodeToCache
 * when the item leaves view. Two maps link items and nodes both ways, and optional callbacks run
 * whenever a node is added to or removed from the parent.
 */
package com.galvovex.cloudplatform.client.common.control;

import com.galvovex.cloudplatform.client.common.util.FXUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

/**
 * 描述： 用于列表项的自定义控件布局支持
 */
public class ItemLayoutSupport<I, N extends Node> {
    /**
     * An item's rectangle, stored as floats, so double inputs lose precision.
     */
    public static final class ItemBounds {
        private float x, y, width, height;

        public ItemBounds(double x, double y, double width, double height) {
            this.x = (float) x;
            this.y = (float) y;
            this.width = (float) width;
            this.height = (float) height;
        }

        public float getMinX() {
            return x;
        }

        public float getMinY() {
            return y;
        }

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }

        public float getMaxX() {
            return x + width;
        }

        public float getMaxY() {
            return y + height;
        }

        public boolean intersects(double x, double y, double width, double height) {
            // Edges that only touch do not count, e.g. bounds (0, 0, 10, 10) and a query at x 10
            // give 10 < 10, which is false, so there is no overlap.
            return (x + width > this.x) && (y + height > this.y) && (x < this.x + this.width) && (y < this.y + this.height);
        }
    }

    private Map<I, N> itemNodeMap = new HashMap<>();
    private Map<N, I> nodeItemMap = new HashMap<>();
    private Map<I, ItemBounds> itemBoundsMap = new HashMap<>();
    /**
     * Used as a stack: push and pop work at the head, so the most recently released node is reused
     * first.
     */
    private LinkedList<N> itemNodeCache = new LinkedList<>();
    private String itemNodeStyleClass;
    private Pane parent;
    private Callback<I, N> itemNodeFactory;
    private Consumer<N> addNodeCallback;
    private Consumer<N> removeNodeCallback;

    public ItemLayoutSupport(Pane parent, String itemNodeStyleClass) {
        this.parent = parent;
        this.itemNodeStyleClass = itemNodeStyleClass;
    }

    public void setAddNodeCallback(Consumer<N> addNodeCallback) {
        this.addNodeCallback = addNodeCallback;
    }

    public void setRemoveNodeCallback(Consumer<N> removeNodeCallback) {
        this.removeNodeCallback = removeNodeCallback;
    }

    public Callback<I, N> getItemNodeFactory() {
        return itemNodeFactory;
    }

    public void setItemNodeFactory(Callback<I, N> itemNodeFactory) {
        this.itemNodeFactory = itemNodeFactory;
    }

    public ItemBounds getItemBounds(I item) {
        return itemBoundsMap.get(item);
    }

    public void setItemBounds(I item, ItemBounds bounds) {
        itemBoundsMap.put(item, bounds);
    }

    /**
     * Empties all maps and the cache; nodes already in the parent are not removed.
     */
    public void clear() {
        itemBoundsMap.clear();
        itemNodeMap.clear();
        nodeItemMap.clear();
        itemNodeCache.clear();
    }

    public N getItemNode(I item) {
        return itemNodeMap.get(item);
    }

    /**
     * Detaches the node from the parent, runs the remove callback and caches it; the item's entry
     * is kept but set to null, so getItemNode returns null for it.
     */
    public void putNodeToCache(N node) {
        I item = nodeItemMap.get(node);

        parent.getChildren().remove(node);
        if (removeNodeCallback != null) {
            removeNodeCallback.accept(node);
        }

        itemNodeCache.push(node);
        itemNodeMap.put(item, null);
    }

    /**
     * Requires itemNodeFactory whenever the cache is empty. New nodes are made unmanaged, so the
     * parent's layout never positions them, and only they receive the style class, because
     * recycled nodes already carry it. A recycled node is not given the item here; the add
     * callback or the caller has to update it.
     */
    public N getNodeForItem(I item) {
        N itemNode;
        if (itemNodeCache.isEmpty()) {
            itemNode = itemNodeFactory.call(item);
            itemNode.setManaged(false);
            if (itemNodeStyleClass != null) {
                FXUtil.addStyleClassSafe(itemNodeStyleClass, itemNode);
            }
        } else {
            itemNode = itemNodeCache.pop();
        }

        itemNodeMap.put(item, itemNode);
        nodeItemMap.put(itemNode, item);

        parent.getChildren().add(itemNode);
        if (addNodeCallback != null) {
            addNodeCallback.accept(itemNode);
        }

        return itemNode;
    }

    public I getNodeItem(N node) {
        return nodeItemMap.get(node);
    }
}
