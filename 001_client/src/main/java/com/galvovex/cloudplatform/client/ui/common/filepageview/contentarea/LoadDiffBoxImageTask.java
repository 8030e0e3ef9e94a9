/*
 * Loads one cropped page region as a JavaFX background task. It resolves the page's JPG file for
 * the given directory type, gets a native loader for that file, passes the loader to the supplied
 * consumer, then reads only the requested region and returns it with its rectangle. Cancellation
 * is checked before any work and again after the hand-off. A cancelled run, a missing page, a
 * non-positive width or height, or a missing loader each return null.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.common.image.ImageRegionParam;
import com.galvovex.cloudplatform.client.common.image.NativeImageLoaderManager;
import com.galvovex.cloudplatform.client.common.image.NativeImageLoaderWrapper;
import com.galvovex.cloudplatform.client.ui.common.PicUrlUtil;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;

import java.nio.file.Path;
import java.util.function.Consumer;

import javafx.concurrent.Task;
import javafx.geometry.Rectangle2D;
import javafx.scene.image.Image;

class LoadDiffBoxImageTask extends Task<PageBox.PageImage> {
    private final PageBoxImageLoader.PageAndParam pageAndParam;
    private final PicUrlUtil.DirType dirType;
    private final Consumer<NativeImageLoaderWrapper> imageLoaderManager;

    LoadDiffBoxImageTask(PageBoxImageLoader.PageAndParam pageAndParam, PicUrlUtil.DirType dirType, Consumer<NativeImageLoaderWrapper> imageLoaderManager) {
        this.pageAndParam = pageAndParam;
        this.dirType = dirType;
        this.imageLoaderManager = imageLoaderManager;
    }

    @Override
    protected PageBox.PageImage call() {
        if (isCancelled()) {
            return null;
        }

        ResourceFilePage page = pageAndParam.getPage();
        ImageRegionParam imageRegionParam = pageAndParam.getParam();
        // The size check runs before any file lookup, so an empty region never opens a loader.
        if (page == null || imageRegionParam.getW() <= 0 || imageRegionParam.getH() <= 0) {
            return null;
        }

        Path pageImgFile = PicUrlUtil.loadPageImageFile(page, dirType, PicUrlUtil.FileType.JPG);
        NativeImageLoaderWrapper imageLoaderWrapper = NativeImageLoaderManager.getInstance()
                .getImageLoader(pageImgFile.toAbsolutePath().toString());
        if (imageLoaderWrapper == null) {
            return null;
        }
        // The loader goes to the consumer before the second cancellation check, so it is handed
        // off even when the task then returns null.
        imageLoaderManager.accept(imageLoaderWrapper);
        if (isCancelled()) {
            return null;
        }

        Image image = imageLoaderWrapper.getImageLoader().getImageRegion(imageRegionParam);
        return new PageBox.PageImage(pageAndParam.getPage(), image,
                new Rectangle2D(imageRegionParam.getX(), imageRegionParam.getY(), imageRegionParam.getW(), imageRegionParam.getH()));
    }
}
