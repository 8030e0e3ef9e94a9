package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

import org.junit.jupiter.api.Test;

/**
 * The proof-file window of the publisher client, opened on the stand-in's file 400 (book file
 * 600, two pages) as the revise overview's double-click on a page does.
 */
class ProofFileWindowTest extends ShellTestSupport {

    static {
        prepare("PublisherClient");
    }

    private static Stage main;

    /**
     * Builds the window's parameters as ReviseOverviewController.openFileByPage does, from the
     * overview's version, component and file, and opens the window on the page.
     */
    static Stage openProofFile(UIMode uiMode, int versionId, int fileProofRecordId, int pageNo) throws Exception {
        if (main == null) {
            main = openMainWindow("editor", "editor-pass");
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

    @Test
    void openWindowShowsTheFilesPagesWithTheStartPageSelected() throws Exception {
        Stage window = openProofFile(UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE, 300, 400, 2);
        ProofFileController controller = controller(window);
        assertEquals("Tides of the Northern Sea / Main text / 1 / chapter-1.pdf", window.getTitle());
        waitFor(() -> fx(() -> controller.getSelectedPage() != null));
        assertEquals(2, fx(() -> controller.getSelectedPage().getPageNo()));
        assertEquals(2, fx(() -> controller.getAllPages().size()));
    }
}
