/*
 * Deletes a batch of file-tree entries in a JavaFX Task, calling deleteFileOrFolder once per entry
 * with the shared componentName and distributeId. The task's value is the subset of entries whose
 * deletion succeeded, so failures show up only by their absence from that list.
 */
package com.galvovex.cloudplatform.client.ui.publisher.collect;

import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Task;

class DeleteFileOrFolderTask extends Task<List<BookFsApiJson>> {
    private final String componentName;
    private final int distributeId;
    private final List<BookFsApiJson> filesAndFoldersToDelete;

    DeleteFileOrFolderTask(List<BookFsApiJson> filesAndFoldersToDelete, String componentName, int distributeId) {
        this.filesAndFoldersToDelete = filesAndFoldersToDelete;
        this.componentName = componentName;
        this.distributeId = distributeId;
    }

    @Override
    protected List<BookFsApiJson> call() {
        OpFileApiService fileSvc = ServiceFactory.defaultInstance().getServiceImpl(OpFileApiService.class);
        updateMessage("正在删除...");
        // A negative work-done value makes the progress indeterminate.
        updateProgress(-1, 1);
        List<BookFsApiJson> removedFiles = new ArrayList<>();
        for (BookFsApiJson bookFsApiJson : filesAndFoldersToDelete) {
            ClientResponse<String> resp = fileSvc.deleteFileOrFolder(bookFsApiJson.getId(), componentName, distributeId);
            // Success means a non-null response with code 0; an empty input list yields an empty
            // result.
            if (resp != null && resp.getCode() == 0) {
                removedFiles.add(bookFsApiJson);
            }
        }
        return removedFiles;
    }
}
