/*
 * Base for page content areas: subclasses lay out page images and annotations. The base sends
 * navigation buttons to the proof file controller and merges repeated layout requests. Annotations
 * are always updated after the page view, since they depend on page position and zoom.
 * setFileController must be called before any navigation handler runs.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileController;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.event.ActionEvent;

public abstract class ContentController extends EventListenerOwnerDefaultImpl {
    protected ProofFileController fileController;

    private UpdatePageViewRequest updatePageViewReq;

    /**
     * ！！！不允许直接调用！！！<br>
     * 调用方应当调用requestUpdatePageView()方法，或者用
     * Platform.runLater(() -> content.requestUpdatePageView(false));
     * @param fitToWindow
     */
    public abstract void updatePageView(boolean fitToWindow);
    public void setFileController(ProofFileController proofFileController) {
        this.fileController = proofFileController;
    }

    public abstract void clearImageViews();

    public abstract void onMatchWindowWidthBtnClicked();
    public abstract void onMatchWindowBtnClicked();

    public abstract List<DoubleProperty> scaleProperties();

    /**
     * Up and left both go to the previous page, and down and right both go to the next.
     */
    public void onUpBtnPressed(ActionEvent e) {
        fileController.onPrevPageBtnClicked();
    }

    public void onDownBtnPressed(ActionEvent e) {
        fileController.onNextPageBtnClicked();
    }

    public void onLeftBtnPressed(ActionEvent e) {
        fileController.onPrevPageBtnClicked();
    }

    public void onRightBtnPressed(ActionEvent e) {
        fileController.onNextPageBtnClicked();
    }

    public abstract void updateShowHiResPageImage();

    public boolean doTurnPage(boolean directionUp) {
        return fileController.turnPage(directionUp);
    }

    /**
     * 必须在updatePageView之后调用，因为需要依赖page pos和zoomRate计算。<br>
     * 不允许直接调用！！！<br>
     * 调用方应当调用本类的requestUpdatePageView()或者updatePageViewImmediately()
     */
    protected abstract void updateAnnotations();

    /**
     * 立即更新页面布局
     * @param fitToWindow
     */
    public final void updatePageViewImmediately(boolean fitToWindow) {
        updatePageView(fitToWindow);
        updateAnnotations();
        // Clearing the request turns any still-queued runLater task from requestUpdatePageView
        // into a no-op.
        updatePageViewReq = null;
    }

    /**
     * 异步发送更新页面的消息。该方法内部会合并多次调用，方法内部委托给updatePageView/updateAnnotations实现
     * @param fitToWindow
     */
    public final void requestUpdatePageView(boolean fitToWindow) {
        // Each call queues a task, but only the first task to run finds a request. For example,
        // two calls in one pulse create and then merge one request; the first task lays out and
        // clears it, and the second sees null and does nothing.
        if (updatePageViewReq == null) {
            updatePageViewReq = new UpdatePageViewRequest(fitToWindow);
        }
        else {
            updatePageViewReq.merge(fitToWindow);
        }
        Platform.runLater(() -> {
            if (updatePageViewReq != null) {
                updatePageView(updatePageViewReq.fitToWindow);
                updateAnnotations();
                updatePageViewReq = null;
            }
        });
    }
}
