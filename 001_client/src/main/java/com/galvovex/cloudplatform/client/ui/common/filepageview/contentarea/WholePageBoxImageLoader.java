/*
 * Loads whole-page images from local page image files on a shared background thread and hands the
 * results to a callback on the FX thread. Each start, cancel or dispose increments a serial
 * number. A running task keeps the number it started with and checks it at several points, so a
 * task that has been replaced stops early and never delivers its map. Images whose pixel count
 * exceeds maxPixelCount are decoded at a reduced size that keeps the aspect ratio.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.common.image.AbstractImageHolder;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.PicUrlUtil;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;

import java.awt.Dimension;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.image.Image;

/**
 * 在后台线程中加载整页图像文件，加载完成后在FX线程中回调。
 */
public class WholePageBoxImageLoader extends PageBoxImageLoader {

    /**
     * The executor is static, so loads from every instance run one at a time in submission order.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    private static final Image DEFAULT_ERROR_IMAGE = new Image(
            AbstractImageHolder.class.getResourceAsStream("/images/image_load_failed.png"));

    private PicUrlUtil.DirType dirType;
    private PicUrlUtil.FileType fileType;

    private int maxPixelCount;

    /**
     * Guarded by this object's monitor. A task is stale as soon as this value is greater than the
     * number it captured.
     */
    private int loadSn = 0;

    public WholePageBoxImageLoader(PicUrlUtil.DirType dirType, PicUrlUtil.FileType fileType, int maxPixelCount) {
        this.dirType = dirType;
        this.fileType = fileType;
        this.maxPixelCount = maxPixelCount;
    }

    @Override
    public synchronized void cancelLoad() {
        loadSn++;
    }

    @Override public synchronized void dispose() { loadSn++; }

    @Override
    protected synchronized void startLoadImpl(Consumer<Map<PageAndParam, PageBox.PageImage>> callback, PageAndParam... pageAndParams) {
        loadSn++;
        // Captured before submitting, so the task compares against the serial number of this
        // particular load.
        final int curSn = loadSn;
        executor.submit(() -> {
            Map<PageAndParam, PageBox.PageImage> pageImageMap = new HashMap<>();
            for (PageAndParam pageAndParam : pageAndParams) {
                ResourceFilePage page = pageAndParam.getPage();
                Image image = null;
                // A null page still gets an entry in the map, with a null image.
                if (page != null) {
                    Path imageFile = PicUrlUtil.loadPageImageFile(page, dirType, fileType);
                    image = loadImage(imageFile, curSn);
                }
                pageImageMap.put(pageAndParam, new PageBox.PageImage(page, image));
            }
            // This is checked once after all pages are processed. A stale task drops its whole map
            // rather than delivering partial results.
            if (!isCancelled(curSn)) {
                Platform.runLater(() -> callback.accept(pageImageMap));
            }
        });
    }

    private Image loadImage(Path imageFile, int curSn) {
        // A page with no resolvable file gets the error image rather than null.
        if (imageFile == null) return DEFAULT_ERROR_IMAGE;

        try {
            // A null image means the load was cancelled. This differs from a failed load, which
            // returns the error image.
            if (isCancelled(curSn)) return null;
            int loadImgWidth = 0, loadImgHeight = 0;

            // 如果图片像素数太多，需要按照比例缩小
            if (maxPixelCount > 0) {
                Dimension imageDimension = Util.getImageDimension(imageFile);
                if (imageDimension != null) {
                    int width = imageDimension.width;
                    int height = imageDimension.height;
                    // Example: a 4000x3000 image with maxPixelCount 3,000,000 has 12,000,000
                    // pixels. With s = 1.333, height = sqrt(3,000,000 / 1.333) = 1500 and width =
                    // 1500 * 1.333 = 2000.
                    if (width * height > maxPixelCount) {
                        double s = (double) width / height;
                        loadImgHeight = (int) Math.sqrt(maxPixelCount / s);
                        loadImgWidth = (int) (Math.sqrt(maxPixelCount / s) * s);
                    }
                }
            }
            // Checked again because reading the dimensions may take time.
            if (isCancelled(curSn)) return null;

            try (InputStream imageStream = Files.newInputStream(imageFile)) {
                if (loadImgWidth > 0 && loadImgHeight > 0) {
                    // preserveRatio and smooth are both true, so JavaFX scales the image to fit
                    // the computed box while decoding.
                    return new Image(imageStream, loadImgWidth, loadImgHeight, true, true);
                } else {
                    return new Image(imageStream);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return DEFAULT_ERROR_IMAGE;
        }
    }
    private synchronized boolean isCancelled(int curSn) {
        return loadSn > curSn;
    }
}
