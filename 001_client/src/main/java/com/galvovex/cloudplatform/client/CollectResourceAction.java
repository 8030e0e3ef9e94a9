/*
 * Carries a book id, folder id, bookFsId and node type from a collect launch URL and, when run,
 * opens the material collection view with them. doAction packs the values into a CollectParam and
 * hands it to the UI through the EventBus on the JavaFX thread.
 */
package com.galvovex.cloudplatform.client;

import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.ui.common.main.MainWindowToFrontEvent;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.publisher.collect.CollectController;
import com.galvovex.cloudplatform.client.ui.publisher.collect.NodeType;

import java.net.URI;
import java.util.List;

import javafx.application.Platform;

/**
 * Action的一个实现，指示采集指定书籍的资源
 */
public class CollectResourceAction extends Action {
    /**
     * Each id is 0 when its query parameter was absent.
     */
    private final NodeType nodeType;
    private final long bookId;
    private final long folderId;
    private final long bookFsId;

    public CollectResourceAction(URI uri, long bookId, long folderId, long bookFsId, NodeType nodeType, String cookie, List<CookieJson> cookieList) {
        super(uri, cookie, cookieList);
        this.bookId = bookId;
        this.folderId = folderId;
        this.bookFsId = bookFsId;
        this.nodeType = nodeType;
    }

    @Override
    public void doAction() {
        CollectController.CollectParam collectParam = new CollectController.CollectParam(bookId, nodeType);
        collectParam.setFolderId(folderId);
        collectParam.setBookFsId(bookFsId);

        // Platform.runLater needs the JavaFX toolkit to be running; the navigation event is fired
        // before the window is brought to the front.
        Platform.runLater(() -> {
            EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.MATERIAL_COLLECT, collectParam));
            EventBus.getInstance().fireEvent(new MainWindowToFrontEvent());
        });
    }
}
