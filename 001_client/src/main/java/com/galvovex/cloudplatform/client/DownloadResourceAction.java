/*
 * Carries a book id and type string from a downloadTypesettingFile launch URL and, when run,
 * switches the UI to the book resource download view with them. Both events are fired through the
 * EventBus on the JavaFX thread.
 */
package com.galvovex.cloudplatform.client;

import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.ui.common.main.MainWindowToFrontEvent;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.common.resinfo.BookResourceDownloadParam;

import java.net.URI;
import java.util.List;

import javafx.application.Platform;

/**
 * Action的一个实现，指示下载指定书籍的资源
 */
public class DownloadResourceAction extends Action {
    private final int bookId;
    private final String type;

    public DownloadResourceAction(URI uri, int bookId, String cookie, List<CookieJson> cookieList, String type) {
        super(uri, cookie, cookieList);
        this.type = type;
        this.bookId = bookId;
    }

    @Override
    public void doAction() {
        // Wrapping the events in runLater lets doAction be called from the message server thread,
        // but the JavaFX toolkit must already be running.
        Platform.runLater(() -> {
            EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.BOOK_RESOURCE_DOWNLOAD, new BookResourceDownloadParam(bookId, type)));
            EventBus.getInstance().fireEvent(new MainWindowToFrontEvent());
        });
    }
}
