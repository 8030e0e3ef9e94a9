/*
 * Opens one detail window per proof file, keyed by the file's book FS id, and raises an already
 * open window instead of building a second one. The first showProofFileDetail builds the stage
 * from FXML and makes the window's own exit button, application exit and logout all hide it.
 * Hiding removes the listeners, disposes the controller, stops status polling and saves the
 * geometry. The second overload fetches the proof record, its component, typesetting users and
 * version through services, picks a go-back target from the UI mode, and passes the resulting
 * ProofFileParam to the first.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile;

import com.galvovex.cloudplatform.client.common.control.WindowExitButtonActionEvent;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerRegistration;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.login.LogoutEvent;
import com.galvovex.cloudplatform.client.ui.common.main.ExitEvent;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.revise.BookComponentAuthData;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseParam;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.mrp.web.jsonEntity.BookComponentJson;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

public class ProofFileUI {
    /**
     * Static map shared by all callers; an entry exists from the moment a stage is built until
     * that stage hides or close is called.
     */
    private static Map<Long, Stage> fileStageMap = new HashMap<>();

    public static void showProofFileDetail(ProofFileParam fileParam) {
        // Only a visible window stays in the map, because hiding removes the entry, so a hit is
        // shown and raised rather than rebuilt.
        Stage stage = fileStageMap.get(fileParam.getBookFsId());
        if (stage != null) {
            stage.show();
            stage.toFront();
            return;
        }
        try {
            Stage fileStage = new Stage();//文件详情窗体
            FXMLHelper.LoadResult result = FXMLHelper.loadFXML(ProofFileUI.class, "/fxml/filepageview/ProofFile.fxml");//文件详情页面fxml文件

            Parent content = (Parent) result.getNode();
            ProofFileController controller = (ProofFileController) result.getController();

            // On platforms other than Mac the native title bar is removed.
            if (!Util.isMac()) {
                fileStage.initStyle(StageStyle.UNDECORATED);
            }
            fileStage.setScene(new Scene(content));
            String stageTitle = fileParam.getStageTitle();
            fileStage.setTitle(stageTitle);
            FXUtil.initStage(fileStage, stageTitle);
            // A close request is consumed and turned into a hide, so the onHidden cleanup below
            // runs for it just as for the other exit paths.
            fileStage.addEventHandler(WindowEvent.WINDOW_CLOSE_REQUEST, event -> {
                event.consume();//拦截关闭请求，只隐藏窗口
                fileStage.hide();
            });

            // 设置EventBus监听器
            EventListenerRegistration eventReg1 = EventBus.getInstance().addEventListener(WindowExitButtonActionEvent.class, event -> {
                // The event bus is shared, so this compares windows and hides only this stage when
                // its own exit button is pressed.
                if (event.getWindow() == fileStage) {
                    fileStage.hide();
                }
            }, controller);
            // Application exit and logout hide every open proof window, and each window then runs
            // its own cleanup.
            EventListenerRegistration eventReg2 = EventBus.getInstance().addEventListener(ExitEvent.class, event -> {
                fileStage.hide();
            }, controller);
            EventListenerRegistration eventReg3 = EventBus.getInstance().addEventListener(LogoutEvent.class, event -> {
                fileStage.hide();
            }, controller);

            // This entry is what the lookup at the top finds, so a later call with the same book
            // FS id reuses this stage.
            fileStageMap.put(fileParam.getBookFsId(), fileStage);

            // Every proof window saves and restores its geometry under the one key "FileStage", so
            // they share a single remembered position and size.
            FXUtil.restoreStagePositionAndSize(fileStage, "FileStage");//恢复位置
            fileStage.show();
            controller.setParam(fileParam);

            // Runs on every hide, whatever the cause; removing the map entry means the next
            // request for this file builds a fresh stage and controller.
            fileStage.setOnHidden(event -> {
                // 移除EventBus监听器
                eventReg1.removeEventListener();
                eventReg2.removeEventListener();
                eventReg3.removeEventListener();

                controller.dispose();//释放控制器资源
                fileStageMap.remove(fileParam.getBookFsId());//从打开的样张文件列表中移除关闭的样张
                PollFileStatusTask.stopPoll(controller.getFileParam().getBookFsId(), false);//样张文件关闭时，停止对该文件状态的轮询
                FXUtil.saveStagePositionAndSize(fileStage, "FileStage");
                controller.saveViewLayout();
            });
        } catch (Exception e) {
            // A failure while loading or building the window is only printed, and the caller
            // receives no signal of it.
            e.printStackTrace();
        }
    }

    /**
     * Nothing is shown unless the proof record request returns a response with code 0 and non-null
     * data.
     */
    public static void showProofFileDetail(UIMode uiMode, int fileProofRecordId) {
        ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
        FileService fileSvc = ServiceFactory.defaultInstance().getServiceImpl(FileService.class);
        // Stays 0 unless the component lookup below succeeds.
        long bookId = 0;
        ClientResponse<FileProofRecordJson> fileResp = fileSvc.getFileProofRecordJson(fileProofRecordId);
        if (fileResp != null && fileResp.getCode() == 0 && fileResp.getData() != null) {
            FileProofRecordJson file = fileResp.getData();
            ProofVersionJson version = null;
            BookComponentAuthData bookComponentAuthData = null;
            int componentId = file.getCompId();
            // Stays -1 when the file has no component or the component lookup fails.
            int componentState = -1;
            // A componentId of 0 or less skips both component requests, which leaves bookId at 0
            // and the authorisation data null.
            if (componentId > 0) {
                ClientResponse<BookComponentApiJson> compResp = reviseService.getComponentById(componentId);
                if (compResp != null && compResp.getCode() == 0 && compResp.getData() != null) {
                    componentState = compResp.getData().getCompState();
                    bookId=compResp.getData().getBookId();
                }
                //组件关联的排版用户
                ClientResponse<BookComponentJson> resp = reviseService.getTypeSetRelaUsersByCompId(componentId);
                if (resp != null && resp.getCode() == 0 & resp.getData() != null) {
                    bookComponentAuthData = new BookComponentAuthData(resp.getData());
                }
            }
            // version stays null when versionId is 0 or less or the request fails, and that also
            // rules out a go-back target below.
            if (file.getVersionId() > 0) {
                ClientResponse<ProofVersionJson> versionResp = reviseService.getProofVersionJsonById(file.getVersionId());
                if (versionResp != null && versionResp.getCode() == 0 && versionResp.getData() != null) {
                    version = versionResp.getData();
                }
            }
            ProofFileParam fileParam = new ProofFileParam(uiMode, bookId, componentId, version, file, 1, componentState, bookComponentAuthData);
            // For example, FILE_CHECK with componentId 12 and a loaded version gets
            // REVISE_OVERVIEW_FILE_CHECK with a ReviseParam built from that version.
            // SEND_BACK_FILES_CENTER gets a go-back with a null param, and any other mode gets
            // none.
            if (uiMode== UIMode.SEND_BACK_FILES_CENTER){
                fileParam.setGoBackInfo(UIMode.SEND_BACK_FILES_CENTER,null);
            } else if (componentId > 0 && version != null) {
                UIMode goBackUIMode = null;
                if (uiMode == UIMode.FILE_CHECK) {
                    goBackUIMode = UIMode.REVISE_OVERVIEW_FILE_CHECK;
                } else if (uiMode == UIMode.PRINT_CHECK) {
                    goBackUIMode = UIMode.REVISE_OVERVIEW_PRINT_CHECK;
                } else if (uiMode == UIMode.PUBLISHER_REVISE) {
                    goBackUIMode = UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE;
                } else if (uiMode == UIMode.PUBLISHER_TYPESET) {
                    goBackUIMode = UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET;
                }
                if (goBackUIMode != null) {
                    ReviseParam goBackParam = new ReviseParam(version.getCompId(), version.getVersionNo());
                    fileParam.setGoBackInfo(goBackUIMode, goBackParam);
                }
            }
            ProofFileUI.showProofFileDetail(fileParam);
        }
    }

    public static void close(long bookFsId) {
        // The entry is removed first. Closing a stage also hides it, so the onHidden cleanup still
        // runs. An unknown id does nothing.
        Stage stage = fileStageMap.remove(bookFsId);
        if (stage != null) {
            stage.close();
        }
    }
}
