/*
 * Turns mouse-wheel scrolling on a ScrollPane into page turns. An event filter swallows scroll
 * events for 500 ms after the last turn. The scroll handler turns a page only when the preference
 * allows it, the scroll is not inertial and more than 1000 ms have passed. Both share
 * lastTurnPageActionTime, with one handler instance per installed pane.
 */
package com.galvovex.cloudplatform.client.ui.common;

import com.galvovex.cloudplatform.client.common.PreferenceManager;

import java.util.function.Function;

import javafx.scene.control.ScrollPane;
import javafx.scene.input.ScrollEvent;

/**
 * 用于绑定滚动事件来翻页
 */
public class ScrollTurnPageEventHandler {

    /**
     * 将滚动翻页事件绑定到滚动条上
     *
     * @param scrollPane     待绑定的滚动面板
     * @param turnPageFunc   滚动翻页处理方法
     */
    public static void installOnScrollPane(ScrollPane scrollPane, Function<Boolean, Boolean> turnPageFunc) {
        ScrollTurnPageEventHandler handler = new ScrollTurnPageEventHandler(scrollPane, turnPageFunc);
        // The filter runs before the handler, so an event consumed within the 500 ms window never
        // reaches the page-turn logic. setOnScroll replaces any scroll handler already set on the
        // pane.
        scrollPane.addEventFilter(ScrollEvent.SCROLL, handler::scrollTurnPageFilter);
        scrollPane.setOnScroll(handler::scrollTurnPageHandler);
    }


    private long lastTurnPageActionTime;
    private Function<Boolean, Boolean> turnPageFunc;
    private ScrollPane scrollPane;

    public ScrollTurnPageEventHandler(ScrollPane scrollPane,  Function<Boolean, Boolean> turnPageFunc) {
        this.scrollPane = scrollPane;
        this.turnPageFunc = turnPageFunc;
    }


    private void scrollTurnPageFilter(ScrollEvent event) {
        long curTime = System.currentTimeMillis();
        if (curTime - lastTurnPageActionTime < 500) {
            //翻页后的短时间内屏蔽滚动事件
            event.consume();
        }
    }

    /**
     * 滚轮翻页处理
     *
     */
    private void scrollTurnPageHandler(ScrollEvent event) {
        //忽略惯性滚动事件，仅处理实际滚动
        boolean canScrollTurnPage = PreferenceManager.settingNode().getBoolean("FilePreviewScrollTurnPage", true);

        if (canScrollTurnPage && !event.isInertia() && !event.isConsumed()) {
            long curTime = System.currentTimeMillis();
            if (curTime - lastTurnPageActionTime > 1000) {
                Boolean turnPageDirection = null;
                // Deltas within ±20 are ignored. A delta above 20 passes false to turnPageFunc,
                // and a delta below -20 passes true.
                if (event.getDeltaY() > 20) {
                    turnPageDirection = false;
                } else if (event.getDeltaY() < -20) {
                    turnPageDirection = true;
                }
                if (turnPageDirection != null) {
                    boolean turnPageSuccess = turnPageFunc.apply(turnPageDirection);
                    if (turnPageSuccess) {
                        // After a successful turn with true the view jumps to the top; with false
                        // it jumps to the bottom.
                        scrollPane.setVvalue(turnPageDirection ? 0 : 1);
                    }
                    // Set even when the turn fails, so a failed attempt still blocks further turns
                    // for a second.
                    lastTurnPageActionTime = curTime;
                }
            }
        }
    }
}
