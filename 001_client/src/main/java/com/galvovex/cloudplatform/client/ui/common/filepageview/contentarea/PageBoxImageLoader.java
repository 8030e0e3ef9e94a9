package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.common.image.ImageRegionParam;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;

import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Loads page images either immediately or through a delayed request keyed by this loader's own
 * UUID.
 */
public abstract class PageBoxImageLoader {
    private String delayExecKey = UUID.randomUUID().toString();

    public static class PageAndParam {
        private ResourceFilePage page;
        private ImageRegionParam param;

        public PageAndParam(ResourceFilePage page, ImageRegionParam param) {
            this.page = page;
            this.param = param;
        }

        public ResourceFilePage getPage() {
            return page;
        }

        public ImageRegionParam getParam() {
            return param;
        }
    }

    public abstract void dispose();

    protected abstract void startLoadImpl(Consumer<Map<PageAndParam, PageBox.PageImage>> callback,
                                      PageAndParam... pageAndParams);

    /**
     * Load images for render.
     * @param callback the callback function once image is loaded.
     * @param delay delay for the operation; 0 loads immediately, otherwise the load is scheduled through a delayed execution request.
     * @param pageAndParams the pages and region parameters to load
     */
    @SafeVarargs
    public final void startLoad(Consumer<Map<PageAndParam, PageBox.PageImage>> callback, int delay,
                         PageAndParam... pageAndParams) {
        if (delay == 0) {
            startLoadImpl(callback, pageAndParams);
        } else {
            // All delayed loads from this loader share one key, so the scheduling is left to
            // Util.requestDelayExecute for that key.
            Util.requestDelayExecute(delayExecKey, delay, false, ()->{
                startLoadImpl(callback, pageAndParams);
            });
        }
    }

    public abstract void cancelLoad();
}
