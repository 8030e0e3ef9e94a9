/*
 * Draws the bookmarks on one page as a stack of colored ribbon shapes, with one shape per
 * bookmark, each offset a little further down and right. The last bookmark's title is drawn over
 * the stack, and the tooltip lists every bookmark. Child nodes are created lazily on the first
 * setBookmarks call, and the shape nodes are reused across later calls. Clicking the stack opens
 * the bookmark list dialog for the same bookmarks.
 */
package com.galvovex.cloudplatform.client.ui.common.revise;

import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Cursor;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

/**
 * 页面书签。
 */
public class PageBookmark extends StackPane {
    /**
     * 17 px wide and 56 px tall from its top at y -31.816 to its bottom at 24.184, matching the
     * preferred size used for long titles.
     */
    public static final String LONG_BOOKMARK_SHAPE = "m 0,-31.816 v 56 H 2.6372731 L 8.5,19.057 14.360143,24.184 H 17 v -56 z";//长的书签
    /**
     * 17 by 39 px, matching the preferred height used when no title is long.
     */
    public static final String SHORT_BOOKMARK_SHAPE = "m 0,-14.816 v 39 H 2.6372731 L 8.5,19.057 14.360143,24.184 H 17 v -39 z";//短的书签
    /**
     * A narrower 11 by 15 px variant.
     */
    public static final String SMALL_BOOKMARK_SHAPE = "m 0,9.184 v 15 H 1.991 L 5.5,19.057 9.007,24.184 H 11 v -15 z";//极短的书签

    /**
     * The list most recently passed to setBookmarks; a click hands this same list to the list
     * dialog.
     */
    private List<PageAnnotation> bookmarks;
    private Text text;
    /**
     * A pool of shape nodes that grows to the largest bookmark count seen and never shrinks.
     */
    private List<SVGPath> iconPathList;
    private Tooltip tooltip;

    /**
     * Runs at the start of every setBookmarks call, but the text == null check makes it build the
     * children and handlers only once.
     */
    private void init() {
        if (text == null) {
            //书签的内容
            text = new Text();
            text.setFill(Color.WHITE);
            text.setStyle("-fx-font-size: 12px");
            text.setFontSmoothingType(FontSmoothingType.LCD);
            text.setLineSpacing(0);
            // Narrower than the 17 px shape, so the title wraps into lines that fit inside the
            // ribbon.
            text.setWrappingWidth(14);
            text.setTextAlignment(TextAlignment.CENTER);
            getChildren().add(text);
            //书签的图像
            iconPathList = new ArrayList<>(1);
            //提示
            tooltip = new Tooltip();
            tooltip.setMaxWidth(500);
            tooltip.setWrapText(true);
            tooltip.setStyle("-fx-font-size:12px; -fx-font-family: monospace");
            Tooltip.install(this, tooltip);

            //事件
            setCursor(Cursor.HAND);
            setOnMousePressed(event -> {
                // Consuming the press keeps it from reaching the nodes this bookmark sits on.
                event.consume();
            });
            setOnMouseClicked(event -> {
                PageBookmarkListController.showBookmarkListDialog(FXUtil.getWindow(this), bookmarks);
            });
        }
    }

    private void updateBookmarkPath(SVGPath path, PageAnnotation bookmark, boolean longShape) {
        path.setVisible(true);
        path.setContent(longShape ? LONG_BOOKMARK_SHAPE : SHORT_BOOKMARK_SHAPE);//书签的形状
        path.setFill(bookmark.getColor());
    }

    /**
     * bookmarks must not be null: the loops below iterate it directly.
     */
    public void setBookmarks(List<PageAnnotation> bookmarks) {
        init();

        this.bookmarks = bookmarks;
        setVisible(!Util.isNullOrEmpty(bookmarks));

        // Shapes left over from a longer earlier list stay hidden; only the first bookmarks.size()
        // shapes are shown again below.
        for (SVGPath iconPath : iconPathList)
            iconPath.setVisible(false);//先全部隐藏
        boolean longShape = false;//是否使用长的书签形状
        // One title of 3 or more characters makes every ribbon long, so all ribbons in the stack
        // share one height.
        for (PageAnnotation bookmark : bookmarks) {
            String title = bookmark.getParamsString();//书签的内容
            if (title != null && title.length() >= 3) {
                longShape = true;
                break;
            }
        }

        //更新书签页的图形
        int n = 0;
        for (PageAnnotation bookmark : bookmarks) {
            if (iconPathList.size() <= n) {
                SVGPath path = new SVGPath();
                iconPathList.add(path);
                getChildren().add(path);
            }
            SVGPath path = iconPathList.get(n);
            updateBookmarkPath(path, bookmark, longShape);//更新书签图像
            // Each ribbon moves 3 px right and down, so the third sits at (6, 6), and toFront
            // draws later bookmarks over earlier ones.
            path.setTranslateX(n * 3);
            path.setTranslateY(n * 3);
            path.toFront();
            n++;
        }

        //更新文本，显示最后一个书签的内容
        String title = bookmarks.isEmpty() ? null : bookmarks.get(bookmarks.size() - 1).getParamsString();
        text.setText(title == null ? "" : title);
        // Puts the title on the topmost (last) ribbon, 3 px higher; with an empty list the text is
        // empty and the node is hidden anyway.
        text.setTranslateX((n - 1) * 3);
        text.setTranslateY((n - 1) * 3 - 3);
        text.toFront();

        //自身的尺寸
        setPrefWidth(17);
        setPrefHeight(longShape ? 56 : 39);

        //设置提示
        StringBuilder buf = new StringBuilder();
        // Joins each bookmark's tooltip text, putting a dashed separator line between entries.
        for (PageAnnotation bookmark : bookmarks) {
            if (buf.length() > 0)
                buf.append('\n').append("--------------------------------------------").append('\n');
            buf.append(bookmark.createTooltipText());
        }
        tooltip.setText(buf.toString());
    }
}
