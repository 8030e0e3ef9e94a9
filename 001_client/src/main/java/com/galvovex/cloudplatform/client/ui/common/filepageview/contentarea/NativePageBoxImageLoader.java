/*
 * Loads page-region images on one background thread and uses a sequence number to drop stale work.
 * Each start, cancel or dispose increments loadSn. A started load keeps the value it produced and
 * stops, or withholds its callback, once loadSn moves past it. Each load first disposes the
 * loaders left by the previous load. It then maps every request to an image, using a small blank
 * image for requests it cannot load, and delivers the map on the JavaFX thread.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.common.image.ImageRegionParam;
import com.galvovex.cloudplatform.client.common.image.NativeImageLoaderManager;
import com.galvovex.cloudplatform.client.common.image.NativeImageLoaderWrapper;
import com.galvovex.cloudplatform.client.ui.common.PicUrlUtil;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

public class NativePageBoxImageLoader extends PageBoxImageLoader {

    private static final Image BLANK_IMAGE = new WritableImage(10,10);
    /**
     * This field is static, so every instance queues on the same single thread and their loads and
     * disposals run one after another in submission order.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    private int loadSn = 0;
    /**
     * Only the executor tasks read or change this list, so the single thread keeps any two of them
     * from touching it at once.
     */
    private List<NativeImageLoaderWrapper> imageLoaders = new ArrayList<>();

    private PicUrlUtil.DirType dirType;

    public NativePageBoxImageLoader() {
        this(PicUrlUtil.DirType.ORIGINAL);
    }

    public NativePageBoxImageLoader(PicUrlUtil.DirType dirType) {
        this.dirType = dirType;
    }

    @Override
    public synchronized void cancelLoad() {
        loadSn++;
    }

    @Override
    public synchronized void dispose() {
        loadSn++;
        // Disposal is queued behind any load already submitted, so it never releases loaders while
        // that load is still reading from them.
        executor.submit(() -> {
            for (NativeImageLoaderWrapper imageLoader : imageLoaders) {
                imageLoader.dispose();
            }
            imageLoaders.clear();
        });
    }

    @Override
    protected synchronized void startLoadImpl(Consumer<Map<PageAndParam, PageBox.PageImage>> callback, PageAndParam... pageAndParams) {
        loadSn++;
        // Example: if loadSn was 4, this load runs with curSn 5; a later cancelLoad makes loadSn
        // 6, and isCancelled(5) becomes true.
        int curSn = loadSn;

        executor.submit(() -> {
            for (NativeImageLoaderWrapper imageLoader : imageLoaders) {
                imageLoader.dispose();
            }
            imageLoaders.clear();

            Map<PageAndParam, PageBox.PageImage> pageImageMap = new HashMap<>();
            for (PageAndParam pageAndParam : pageAndParams) {
                if (isCancelled(curSn)) {
                    return;
                }

                ResourceFilePage page = pageAndParam.getPage();
                ImageRegionParam imageRegionParam = pageAndParam.getParam();
                if (page == null || imageRegionParam.getW() <= 0 || imageRegionParam.getH() <= 0) {
                    // Unloadable requests still get an entry, so a caller looking up its
                    // PageAndParam gets a blank image instead of null.
                    pageImageMap.put(pageAndParam, new PageBox.PageImage(pageAndParam.getPage(), BLANK_IMAGE, new Rectangle2D(0, 0, 1, 1)));
                    continue;
                }

                Path pageImgFile = PicUrlUtil.loadPageImageFile(page, dirType, PicUrlUtil.FileType.JPG);
                NativeImageLoaderWrapper imgLoader = NativeImageLoaderManager.getInstance()
                        .getImageLoader(pageImgFile.toAbsolutePath().toString());
                if (imgLoader != null) {
                    // The loader is recorded before the cancellation check, so the next load or
                    // dispose still releases it if this load stops here.
                    imageLoaders.add(imgLoader);
                    if (isCancelled(curSn)) {
                        return;
                    }

                    Image image = imgLoader.getImageLoader().getImageRegion(imageRegionParam);
                    pageImageMap.put(pageAndParam, new PageBox.PageImage(pageAndParam.getPage(), image,
                            new Rectangle2D(imageRegionParam.getX(), imageRegionParam.getY(), imageRegionParam.getW(), imageRegionParam.getH())));
                }else {
                    pageImageMap.put(pageAndParam, new PageBox.PageImage(pageAndParam.getPage(), BLANK_IMAGE, new Rectangle2D(0, 0, 1, 1)));
                }

            }

            Platform.runLater(() -> {
                // Checked again on the FX thread, because a cancel can arrive after the background
                // work ends and before this runnable runs.
                if (!isCancelled(curSn)) {
                    callback.accept(pageImageMap);
                }
            });
        });
    }

    private synchronized boolean isCancelled(int curSn) {
        return loadSn > curSn;
    }
}
