/*
 * Loads image holders one at a time on a single background thread and hands the results back to
 * the FX thread. startLoad must be called on the FX thread and only queues a holder. The thread
 * started by the singleton's constructor takes holders in order and resolves each file. It may ask
 * the holder's size modifier how to load the file, then decodes it and posts the image and then
 * the state with Platform.runLater. Results for a holder that is cancelled in the meantime are
 * dropped, both before loading starts and when each posted update runs.
 */
package com.galvovex.cloudplatform.client.common.image;

import com.galvovex.cloudplatform.client.common.util.Util;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javafx.application.Platform;
import javafx.scene.image.Image;

public class AsyncFXImageLoadManager implements Runnable {
    private static final AsyncFXImageLoadManager instance = new AsyncFXImageLoadManager();
    public static AsyncFXImageLoadManager getInstance() {
        return instance;
    }

    private BlockingQueue<AbstractImageHolder> loadQueue = new LinkedBlockingQueue<>();

    private AsyncFXImageLoadManager() {
        // The worker starts when the singleton is created and then loops forever waiting on the
        // queue.
        new Thread(this, "Image Load Thread").start();
    }

    /**
     * Throws IllegalStateException when called off the FX thread. The same holder may be queued
     * more than once, and each entry is loaded again.
     */
    public synchronized  void startLoad(AbstractImageHolder imageHolder) {
        if ( !Platform.isFxApplicationThread() )
            throw new IllegalStateException();
        loadQueue.add(imageHolder);
    }

    @Override
    public void run() {
        for ( ;; ) {
            try {
                AbstractImageHolder imageHolder = loadQueue.take();
                // A holder cancelled while it was queued is skipped without any state change.
                if ( imageHolder == null || imageHolder.isCancelled()) continue;
                doLoad(imageHolder);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private void doLoad(AbstractImageHolder imageHolder) {
        setState(imageHolder, AbstractImageHolder.State.LOADING);
        // Runs on the worker thread, not the FX thread.
        Path imageFile = imageHolder.getImageFile();
        if ( imageFile == null ) {
            fillImage(imageHolder, imageHolder.getErrorImage());
            setState(imageHolder, AbstractImageHolder.State.LOAD_FAILED);
            return;
        }

        try {
            if ( imageHolder.isCancelled() ) return;

            // Zero means the image is decoded at the file's own size.
            int loadImgWidth = 0, loadImgHeight = 0;
            LoadImageSizeModifier sizeModifier = imageHolder.getLoadImageSizeModifier();
            if ( sizeModifier != null ) {
                // The size modifier is consulted only when the file's pixel size can be read;
                // otherwise the image loads unchanged.
                Dimension imageDimension = Util.getImageDimension(imageFile);
                if ( imageDimension != null ) {
                    LoadImageSizeModifier.LoadImageSize loadImageSize = sizeModifier.getLoadImageSize(imageHolder, imageDimension.width, imageDimension.height);
                    // A substitute file takes precedence over requested dimensions and is decoded
                    // at its own size. Dimensions are used only when both are positive.
                    if ( loadImageSize != null && loadImageSize.getLoadImageFile() != null ) {
                        imageFile = loadImageSize.getLoadImageFile();
                        if ( imageFile == null ) {
                            fillImage(imageHolder, imageHolder.getErrorImage());
                            setState(imageHolder, AbstractImageHolder.State.LOAD_FAILED);
                            return;
                        }
                    } else if ( loadImageSize != null && loadImageSize.getLoadImageWidth() > 0 && loadImageSize.getLoadImageHeight() > 0 ) {
                        loadImgWidth = loadImageSize.getLoadImageWidth();
                        loadImgHeight = loadImageSize.getLoadImageHeight();
                    }
                }
            }

            try ( InputStream imageStream = Files.newInputStream(imageFile) ) {
                Image image;
                if ( loadImgWidth > 0 && loadImgHeight > 0 ) {
                    // Width and height form a bounding box, and preserveRatio keeps the aspect
                    // ratio: a 4000x3000 file with an 800x800 box decodes to 800x600, smoothed.
                    image = new Image(imageStream, loadImgWidth, loadImgHeight, true, true);
                } else {
                    image = new Image(imageStream);
                }
                // An Image built from a stream reports decoding failure through isError rather
                // than by throwing, so the error is rethrown to reach the failure branch below.
                if ( image.isError() ) throw new IOException(image.getException());
                // The image is posted before the state, and runLater keeps posting order, so a
                // listener that reacts to LOADED finds the image already set.
                fillImage(imageHolder, image);
                setState(imageHolder, AbstractImageHolder.State.LOADED);
            }
        } catch (Exception e) {
            fillImage(imageHolder, imageHolder.getErrorImage());
            setState(imageHolder, AbstractImageHolder.State.LOAD_FAILED);
        }
    }

    /**
     * Cancellation is checked again when the update runs, since cancelLoad may come after the
     * post; this stops a late LOADING or LOADED from overwriting CANCELLED.
     */
    private void setState(AbstractImageHolder imageHolder, AbstractImageHolder.State state) {
        Platform.runLater(()->{
            if ( !imageHolder.isCancelled() ) {
                imageHolder.setState(state);
            }
        });
    }

    private void fillImage(AbstractImageHolder imageHolder, Image image) {
        Platform.runLater(()->{
            if ( !imageHolder.isCancelled() ) {
                imageHolder.setImage(image);
            }
        });
    }
}
