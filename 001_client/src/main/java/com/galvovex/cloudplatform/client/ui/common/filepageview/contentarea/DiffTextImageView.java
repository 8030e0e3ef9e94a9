/*
 * Shows a zoomed crop of a page image around one diff box and draws an outline shape over it.
 * setDisplayInfo and the two update methods change the DiffImageDisplayInfo, start a load task on
 * a background thread and request layout. A task's success handler applies its image only if it is
 * still the newest task, so late results from older tasks are dropped. computePrefHeight and
 * layoutChildren both size the image as the box rect plus its insets, times the zoom scale,
 * rounded half up. layoutChildren then picks a rectangle or an ellipse outline from the diff type.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.image.NativeImageLoaderWrapper;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.PicUrlUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Rectangle;

/**
 * 对比图的文本图片容器
 */
class DiffTextImageView extends Pane
{
    /**
     * One static single-thread executor is shared by every instance, so image loads from all views
     * run one at a time in submission order.
     */
    private static final ExecutorService imageLoadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Per-instance key passed to Util.requestDelayExecute for the delayed loads this view
     * schedules.
     */
    private final String delayExecKey = Util.generateUniqueId();

    private final Consumer<NativeImageLoaderWrapper> imageLoaderManager;

    private DiffImageDisplayInfo displayInfo;

    private final ImageView imageView = new ImageView();

    private Ellipse diffBoxEllipse;

    private Rectangle diffBoxRectangle;

    /**
     * Newest task started by startLoadDiffBoxImage; success handlers compare against it to ignore
     * stale results.
     */
    private LoadDiffBoxImageTask currentDiffBoxImgTask;

    public DiffTextImageView(Consumer<NativeImageLoaderWrapper> imageLoaderManager)
    {
        this.imageLoaderManager = imageLoaderManager;

        this.getStyleClass().add("diff_text_image_view");
        this.imageView.setPreserveRatio(true);
        this.getChildren().add(this.imageView);
    }

    public void setDisplayInfo(DiffImageDisplayInfo displayInfo)
    {
        // Clears the previous box's image so it is not shown while the new one loads.
        this.imageView.setImage(null);

        this.displayInfo = displayInfo;

        // The first load for new display info goes through the delayed path; zoom and area-scale
        // changes pass 0 and submit at once.
        startLoadDiffBoxImage(100);

        requestLayout();
    }

    private void startLoadDiffBoxImage(int delay)
    {
        // Needs displayInfo to be set; calling setDisplayInfo(null) would fail here.
        PageBoxImageLoader.PageAndParam pageAndParam = this.displayInfo.getImageLoadParams();

        // The preference defaults to true, which selects the ORIGINAL directory; false selects
        // PREVIEW.
        boolean hiResPageImg = PreferenceManager.settingNode().getBoolean("ShowHiResPageImage", true);

        LoadDiffBoxImageTask diffBoxImgTask = new LoadDiffBoxImageTask(pageAndParam,hiResPageImg ? PicUrlUtil.DirType.ORIGINAL : PicUrlUtil.DirType.PREVIEW,this.imageLoaderManager);
        // Recorded before submission, so the handler of any earlier task will see a mismatch and
        // skip.
        this.currentDiffBoxImgTask = diffBoxImgTask;

        diffBoxImgTask.setOnSucceeded(event -> Platform.runLater(() ->
        {
            if (diffBoxImgTask != currentDiffBoxImgTask)
            {
                return;
            }

            // Reached only by the newest task; clearing first means a null result or an exception
            // leaves the view empty rather than showing an old image.
            imageView.setImage(null);

            try
            {
                PageBox.PageImage result = diffBoxImgTask.get();
                if (result != null)
                {
                    imageView.setImage(result.getImage());
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }));

        if (delay <= 0)
        {
            // delay为0时立即执行
            imageLoadExecutor.submit(diffBoxImgTask);
        }
        else
        {
            Util.requestDelayExecute(delayExecKey, delay, false, () -> imageLoadExecutor.submit(diffBoxImgTask));
        }
    }

    public DiffImageDisplayInfo getDisplayInfo()
    {
        return this.displayInfo;
    }

    /**
     * Does nothing until display info is set; the new scale is stored before the reload so the
     * task reads it.
     */
    public void updateZoomScale(double newZoomScale)
    {
        if (this.displayInfo != null)
        {
            this.displayInfo.setZoomScale(newZoomScale);

            startLoadDiffBoxImage(0);

            requestLayout();
        }
    }

    /**
     * 更新放大比例
     *
     * @param newDiffAreaScale 放大比例
     */
    public void updateDiffAreaScale(double newDiffAreaScale)
    {
        if (this.displayInfo != null)
        {
            this.displayInfo.setDiffAreaScale(newDiffAreaScale);

            startLoadDiffBoxImage(0);

            requestLayout();
        }
    }

    @Override
    protected double computePrefHeight(double width)
    {
        // Rounded to whole pixels the same way as in layoutChildren: box height 41 with insets 5
        // and 5 at zoom 1.5 gives 51 * 1.5 = 76.5, plus 0.5 truncates to 77.
        int imgPrefHeight = 0;

        if (this.displayInfo != null)
        {
            Insets diffBoxInsets = this.displayInfo.getInsets();

            double heiInPt = this.displayInfo.getDiffBoxRect().getHeight() + diffBoxInsets.getTop() + diffBoxInsets.getBottom();

            imgPrefHeight = (int) (heiInPt * this.displayInfo.getZoomScale() + 0.5);
        }

        Insets insets = this.getInsets();

        return insets.getTop() + insets.getBottom() + imgPrefHeight;
    }

    @Override
    protected void layoutChildren()
    {
        if (this.displayInfo == null)
        {
            // With no display info the image is collapsed to zero size.
            this.imageView.setFitWidth(0);
            this.imageView.setFitHeight(0);
        }
        else
        {
            Rectangle2D diffBoxRect = this.displayInfo.getDiffBoxRect();
            Insets diffBoxInsets = this.displayInfo.getInsets();
            double zoomScale = this.displayInfo.getZoomScale();

            double widInPt = diffBoxRect.getWidth() + diffBoxInsets.getLeft() + diffBoxInsets.getRight();
            double heiInPt = diffBoxRect.getHeight() + diffBoxInsets.getTop() + diffBoxInsets.getBottom();

            int imgWidth = (int) (widInPt * zoomScale + 0.5);
            int imgHeight = (int) (heiInPt * zoomScale + 0.5);

            Insets insets = this.getInsets();
            // Fit size equals the computed box size; with preserveRatio the image may come out
            // smaller in one direction.
            this.imageView.resizeRelocate(insets.getLeft(), insets.getTop(), imgWidth, imgHeight);
            this.imageView.setFitWidth(imgWidth);
            this.imageView.setFitHeight(imgHeight);

            // Types 0 to 3 draw a rectangle and -2 or -1 an ellipse; any other value leaves
            // existing outlines as they were.
            int diffType = displayInfo.getDiffType();
            switch (diffType)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                    // Created lazily and unmanaged so the pane's layout does not resize it; only
                    // one of the two shapes is visible at a time.
                    if (this.diffBoxRectangle == null)
                    {
                        this.diffBoxRectangle = new Rectangle();
                        this.diffBoxRectangle.setFill(null);
                        this.diffBoxRectangle.setManaged(false);
                        this.getChildren().add(this.diffBoxRectangle);
                    }

                    if (this.diffBoxEllipse != null)
                    {
                        this.diffBoxEllipse.setVisible(false);
                    }

                    // Half a pixel is added after snapping so the 1-pixel stroke sits on pixel
                    // centres; for example, with no pane padding, left inset 10 and zoom 2, x is
                    // 20.5.
                    double rectX = snapPosition(insets.getLeft() + diffBoxInsets.getLeft() * zoomScale) + 0.5;
                    double rectY = snapPosition(insets.getTop() + diffBoxInsets.getTop() * zoomScale) + 0.5;
                    double rectW = snapSize(diffBoxRect.getWidth() * zoomScale);
                    double rectH = snapSize(diffBoxRect.getHeight() * zoomScale);

                    this.diffBoxRectangle.setVisible(true);
                    this.diffBoxRectangle.setX(rectX);
                    this.diffBoxRectangle.setY(rectY);
                    this.diffBoxRectangle.setWidth(rectW);
                    this.diffBoxRectangle.setHeight(rectH);

                    // Outline colour: 1 is blue, 0 and 3 are red, 2 is green.
                    if (diffType == 1)
                    {
                        this.diffBoxRectangle.setStroke(Color.BLUE);
                    }
                    else if (diffType == 0 || diffType == 3)
                    {
                        this.diffBoxRectangle.setStroke(Color.RED);
                    }
                    else
                    {
                        this.diffBoxRectangle.setStroke(Color.GREEN);
                    }

                    break;

                case -2:
                case -1:
                    if (this.diffBoxEllipse == null)
                    {
                        this.diffBoxEllipse = new Ellipse();
                        this.diffBoxEllipse.setStroke(Color.PURPLE);
                        this.diffBoxEllipse.setFill(null);
                        this.diffBoxEllipse.setManaged(false);
                        this.getChildren().add(this.diffBoxEllipse);
                    }

                    if (this.diffBoxRectangle != null)
                    {
                        this.diffBoxRectangle.setVisible(false);
                    }

                    // The centre is the box centre offset by the insets and scaled by zoom, so the
                    // ellipse fits the same box a rectangle would outline.
                    double centerX = snapPosition(insets.getLeft() + (diffBoxInsets.getLeft() + diffBoxRect.getWidth() / 2.0) * zoomScale) + 0.5;
                    double centerY = snapPosition(insets.getTop() + (diffBoxInsets.getTop() + diffBoxRect.getHeight() / 2.0) * zoomScale) + 0.5;
                    double radiusX = snapSize(diffBoxRect.getWidth() / 2.0 * zoomScale);
                    double radiusY = snapSize(diffBoxRect.getHeight() / 2.0 * zoomScale);

                    this.diffBoxEllipse.setVisible(true);
                    this.diffBoxEllipse.setCenterX(centerX);
                    this.diffBoxEllipse.setCenterY(centerY);
                    this.diffBoxEllipse.setRadiusX(radiusX);
                    this.diffBoxEllipse.setRadiusY(radiusY);

                    break;
            }
        }
    }
}
