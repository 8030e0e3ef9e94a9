/*
 * One user's handle on a shared NativeImageLoader: construction registers a unique token with the
 * loader and dispose releases it, so the loader's process ends only after every wrapper has been
 * disposed.
 */
package com.galvovex.cloudplatform.client.common.image;

public class NativeImageLoaderWrapper {
    private final NativeImageLoader imageLoader;
    private final String token;

    public NativeImageLoaderWrapper(NativeImageLoader imageLoader, String token) {
        this.imageLoader = imageLoader;
        this.token = token;

        this.imageLoader.addToken(token);
    }

    public NativeImageLoader getImageLoader() {
        return imageLoader;
    }

    public void dispose() {
        imageLoader.dispose(token);
    }
}
