package com.galvovex.cloudplatform.client;

import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileService;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileParam;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileUI;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.revise.BookComponentAuthData;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseParam;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentApiJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import javafx.stage.Stage;

/**
 * Opens the proof-file window on a file of the stand-in as the revise overview's double-click on
 * a page does (ReviseOverviewController.openFileByPage), after starting the client from the portal.
 */
abstract class ProofFileSupport extends ShellTestSupport {

    private static Stage main;

    /**
     * Builds the window's parameters as ReviseOverviewController.openFileByPage does, from the
     * overview's version, component and file, and opens the window on the page.
     */
    static Stage openProofFile(String user, UIMode uiMode, int versionId, int fileProofRecordId, int pageNo) throws Exception {
        if (main == null) {
            main = openMainWindow(user, user + "-pass");
        }
        ReviseService reviseSvc = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
        FileService fileSvc = ServiceFactory.defaultInstance().getServiceImpl(FileService.class);
        ProofVersionJson version = reviseSvc.getProofVersionJsonById(versionId).getData();
        BookComponentApiJson component = reviseSvc.getComponentById(version.getCompId()).getData();
        BookComponentAuthData auth = new BookComponentAuthData(reviseSvc.getTypeSetRelaUsersByCompId(version.getCompId()).getData());
        FileProofRecordJson file = fileSvc.getFileProofRecordJson(fileProofRecordId).getData();
        ProofFileParam param = new ProofFileParam(uiMode, component.getBookId(), version.getCompId(), version, file, pageNo,
                component.getCompState(), auth);
        param.setGoBackInfo(uiMode, new ReviseParam(version.getCompId(), version.getVersionNo()));
        fx(() -> {
            ProofFileUI.showProofFileDetail(param);
            return null;
        });
        return waitForStage(stage -> param.getStageTitle().equals(stage.getTitle()));
    }

    static ProofFileController controller(Stage window) throws Exception {
        return (ProofFileController) node(window, "rootPane").getProperties().get(FXMLHelper.CONTROLLER_KEY);
    }

}
