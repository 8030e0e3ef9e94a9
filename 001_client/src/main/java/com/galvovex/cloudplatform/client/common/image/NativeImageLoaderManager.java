/*
 * Keeps at most one NativeImageLoader per file path and gives every request a wrapper holding a
 * fresh token, so several users share one process per file. Start-up failures are reported as an
 * ErrorMessageEvent on the EventBus: a missing file uses the exception's message, and other I/O
 * failures use a fixed message.
 */
package com.galvovex.cloudplatform.client.common.image;

import com.galvovex.cloudplatform.client.common.event.ErrorMessageEvent;
import com.galvovex.cloudplatform.client.common.event.EventBus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class NativeImageLoaderManager {
    private static final NativeImageLoaderManager instance = new NativeImageLoaderManager();

    public static NativeImageLoaderManager getInstance() {
        return instance;
    }

    private Map<String, NativeImageLoader> filePathImgLoaderMap = new ConcurrentHashMap<>();

    public synchronized NativeImageLoaderWrapper getImageLoader(String filePath) {
        // When the loader cannot start, the mapping function returns null, so nothing is stored
        // for the path.
        NativeImageLoader loader = filePathImgLoaderMap.computeIfAbsent(filePath, path -> {
            try {
                return new NativeImageLoader(filePath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                EventBus.getInstance().fireEvent(new ErrorMessageEvent(e.getMessage()));
                return null;
            } catch (IOException e) {
                EventBus.getInstance().fireEvent(new ErrorMessageEvent("启动图片加载程序失败!"));
                e.printStackTrace();
                return null;
            }
        });

        String token = UUID.randomUUID().toString();
        NativeImageLoaderWrapper wrapper = new NativeImageLoaderWrapper(loader, token);
        // A loader shut down between the lookup and the token is no longer mapped; a new one starts.
        return filePathImgLoaderMap.get(filePath) == loader ? wrapper : getImageLoader(filePath);
    }

    void disposeImageLoader(NativeImageLoader loader) {
        // The two-argument remove drops the entry only while it still maps to this loader, so a
        // newer loader for the same path is kept.
        filePathImgLoaderMap.remove(loader.getImageFilePath(), loader);
    }
}
