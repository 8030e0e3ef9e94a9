/*
 * Loads page images for several pages asynchronously and hands them to one consumer together once
 * every non-null page has an image. The constructor builds one holder per page, keeping null slots
 * for null pages so the delivered list lines up with the input order. Each holder's image listener
 * counts down a shared counter and calls the consumer when it reaches zero. The consumer has to be
 * set before loading finishes, or that delivery is missed.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.common.image.AbstractImageHolder;
import com.galvovex.cloudplatform.client.common.image.AsyncFXImageLoadManager;
import com.galvovex.cloudplatform.client.common.image.PageImagePixelsLimit;
import com.galvovex.cloudplatform.client.ui.common.PicUrlUtil;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.PageImageHolder;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.scene.image.Image;

/**
 * 异步批量读取页面图像
 */
public class AsyncBatchPageImageLoader {
    private Consumer<List<Image>> imageConsumer;
    private List<PageImageHolder> imageHolders = new ArrayList<>();
    /**
     * Number of non-null pages still waiting for an image.
     */
    private int imagesToLoad = 0;

    public AsyncBatchPageImageLoader(PicUrlUtil.DirType dirType, PicUrlUtil.FileType fileType, FilePageJson... pages) {
        for (FilePageJson page : pages) {
            if (page != null) {
                ++imagesToLoad;
                PageImageHolder imgHolder = new PageImageHolder(page, dirType, fileType);
                imgHolder.setLoadImageSizeModifier(new PageImagePixelsLimit());
                imgHolder.imageProperty().addListener((o, oldImg, newImg) -> {
                    // Cancelled holders and null images do not count as loaded.
                    if (!imgHolder.isCancelled() && newImg != null) {
                        --imagesToLoad;
                    }
                    // For pages (a, null, b) the counter starts at 2 and the consumer gets [imgA,
                    // null, imgB]; if every page is null no listener exists and the consumer is
                    // never called.
                    if (imagesToLoad == 0 && imageConsumer != null) {
                        imageConsumer.accept(imageHolders.stream().map(i -> i == null ? null : i.getImage()).collect(Collectors.toList()));
                    }
                });
                imageHolders.add(imgHolder);
            }
            else {
                imageHolders.add(null);
            }
        }
    }

    public AsyncBatchPageImageLoader(FilePageJson... pages) {
        // Defaults to preview images in JPG.
        this(PicUrlUtil.DirType.PREVIEW, PicUrlUtil.FileType.JPG, pages);
    }

    public void cancel() {
        // Null slots are skipped, both here and when loading starts.
        imageHolders.stream().filter(Objects::nonNull).forEach(AbstractImageHolder::cancelLoad);
    }

    public void startLoad() {
        AsyncFXImageLoadManager loader = AsyncFXImageLoadManager.getInstance();
        imageHolders.stream().filter(Objects::nonNull).forEach(loader::startLoad);
    }

    public void setImageConsumer(Consumer<List<Image>> imageConsumer) {
        this.imageConsumer = imageConsumer;
    }
}
