/*
 * Uploads each captured picture as the error image for its page, one service call at a time, and
 * updates progress and the message for each picture. Cancellation is checked before each picture.
 * The pages whose upload returned code 0 are then announced as refused in one
 * PageStateChangedEvent. On the journal client a status event marking their files as processing is
 * also fired.
 */
package com.galvovex.cloudplatform.client.ui.common.smartnotation;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.event.PageStateChangedEvent;
import com.galvovex.cloudplatform.client.ui.common.event.ProofFileStatusChangedEvent;
import com.galvovex.cloudplatform.client.ui.common.revise.errordialog.PageErrorStateService;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.enumpackage.FileProofState;
import com.galvovex.mrp.web.jsonEntity.proof.FilePageStateJson;
import com.galvovex.mrp.web.jsonEntity.proof.PageInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Task;

public class SubmitTask extends Task<Void> {

    /**
     * Every entry must carry a non-null PageInfo. A null one throws when the message is built,
     * which ends the task.
     */
    private List<SnapshotTask.PicResult> pictures;

    public SubmitTask(List<SnapshotTask.PicResult> pictures) {
        this.pictures = pictures;
    }

    @Override
    protected Void call() throws Exception {
        PageErrorStateService svc = ServiceFactory.defaultInstance().getServiceImpl(PageErrorStateService.class);
        List<PageInfo> pageInfoList = new ArrayList<>();
        int n = 0;
        for (SnapshotTask.PicResult pic : pictures) {
            if (isCancelled())
                return null;
            PageInfo pageInfo = pic.getPageInfo();
            // Progress is reported as n before the upload and n+1 after it, so with 3 pictures it
            // moves 0/3, 1/3, 1/3, 2/3, 2/3, 3/3, whether or not each upload succeeds.
            updateProgress(n++, pictures.size());
            updateMessage("正在上传: " +
                    pageInfo.getBookName() + " / " +
                    pageInfo.getComponentName() + " / " +
                    pageInfo.getVersionNo() + " / " +
                    pageInfo.getFileName() + " / " +
                    "第" + pageInfo.getPageNumber() + " 页");
            try {
                // Sends the single image file for this page with an empty string as the last
                // argument.
                ClientResponse<String> resp = svc.setPageErrorWithInfo(Collections.singletonList(pic.getImageFile()),
                        pageInfo.getFileProofId(), pageInfo.getPageNumber(), "");
                // A non-zero code leaves the page out of the events. An IOException is printed and
                // the loop goes on to the next picture. Other exceptions end the task.
                if (resp.getCode() == 0) {
                    pageInfoList.add(pic.getPageInfo());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            updateProgress(n, pictures.size());
        }
        if (!pageInfoList.isEmpty()) {
            List<PageStateChangedEvent.Record> records = pageInfoList.stream()
                    .map(pageInfo -> new PageStateChangedEvent.Record(pageInfo.getFileProofId(), pageInfo.getPageNumber(),
                            FilePageStateJson.REFUSED.getValue(), (String) GlobalVars.USER_NAME_PROPERTY.get()))
                    .collect(Collectors.toList());
            // The page-state event is posted to the FX application thread through runLater. It
            // holds one REFUSED record per successful picture, stamped with the current user name.
            Platform.runLater(() -> EventBus.getInstance().fireEvent(new PageStateChangedEvent(records)));

            if(GlobalVars.isJournalClient()) {
                // One id per successful picture, so a file with several uploaded pages appears
                // more than once.
                List<Integer> fileProofRecordIdList = pageInfoList.stream().map(PageInfo::getFileProofId).collect(Collectors.toList());
                EventBus.getInstance().fireEvent(new ProofFileStatusChangedEvent(fileProofRecordIdList, FileProofState.PROCESSING));
            }
        }

        // Completion is held back by half a second after the loop, even when no upload succeeded.
        Thread.sleep(500);

        return null;
    }
}
