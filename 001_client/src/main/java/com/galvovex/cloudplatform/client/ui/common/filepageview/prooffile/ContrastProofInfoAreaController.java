/*
 * Manages the two side-by-side info panes shown when two proof versions are compared. Each pane is
 * backed by its own FileAndPageInfoController injected from FXML. After FXMLLoader calls
 * initialize, both boxes have the same six parts hidden, and their bookmark and annotation tool
 * boxes are tagged with a left or right id so the two sides can be told apart. setFileController
 * gives both boxes the same ProofFileController as annotation support. Each call to
 * updateContrastPageAttributes then shows, hides and refills each side on its own, depending on
 * whether that side has a version and a FilePageJson page.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.ui.common.fileoverview.FileAndPageInfoController;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.revise.BookComponentAuthData;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.enumpackage.ComponentState;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.util.Collections;

import javafx.fxml.FXML;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.BorderPane;

/**
 * 两版文件对比时，文件左右分开显示，左右版本的拓展信息面板也分开显示，此为文件两版对比对应的左右拓展信息面板的管理控制器。
 */
public class ContrastProofInfoAreaController {
    @FXML
    SplitPane rootSplitPane;
    @FXML
    BorderPane leftPageAttributePane;
    @FXML
    BorderPane rightPageAttributePane;

    /**
     * Nested controller of the included box; by the FXMLLoader convention the field name is the
     * include's fx:id followed by Controller, so renaming it breaks injection.
     */
    @FXML
    FileAndPageInfoController leftPageAttributesBoxController;
    @FXML
    FileAndPageInfoController rightPageAttributesBoxController;

    @FXML
    void initialize() {
        // Both sides hide the same set of parts, and nothing in this controller turns those parts
        // back on.
        updateVisibleParts(leftPageAttributesBoxController);
        updateVisibleParts(rightPageAttributesBoxController);

        PageBookmarkToolBoxController leftBookMarkToolBoxController =
                leftPageAttributesBoxController.getPageBookmarkToolBoxController();
        PageAnnotationToolBoxController leftPageAnnotationToolBoxController =
                leftPageAttributesBoxController.getPageAnnotationToolBoxController();
        PageBookmarkToolBoxController rightBookMarkToolBoxController =
                rightPageAttributesBoxController.getPageBookmarkToolBoxController();
        PageAnnotationToolBoxController rightPageAnnotationToolBoxController =
                rightPageAttributesBoxController.getPageAnnotationToolBoxController();

        // The two sides get distinct ids, CONTRAST_LEFT and CONTRAST_RIGHT, on both their bookmark
        // and annotation tool boxes, and each annotation box receives the single schema name
        // ContrastView.
        leftBookMarkToolBoxController.setToolBoxId(AnnotationToolBoxId.CONTRAST_LEFT);
        leftPageAnnotationToolBoxController.setToolBoxId(AnnotationToolBoxId.CONTRAST_LEFT);
        leftPageAnnotationToolBoxController.setShowAnnotationToolsSchemaNames(
                Collections.singletonList("ContrastView"));

        rightBookMarkToolBoxController.setToolBoxId(AnnotationToolBoxId.CONTRAST_RIGHT);
        rightPageAnnotationToolBoxController.setToolBoxId(AnnotationToolBoxId.CONTRAST_RIGHT);
        rightPageAnnotationToolBoxController.setShowAnnotationToolsSchemaNames(
                Collections.singletonList("ContrastView"));
    }

    /**
     * Hides six parts of the given box with one setPartVisible call per flag value; it runs once
     * per box from initialize.
     */
    private void updateVisibleParts(FileAndPageInfoController pageAttrBoxController) {
        pageAttrBoxController.setPartVisible(2, false);
        pageAttrBoxController.setPartVisible(4, false);
        pageAttrBoxController.setPartVisible(8, false);
        pageAttrBoxController.setPartVisible(16, false);
        pageAttrBoxController.setPartVisible(32, false);
        pageAttrBoxController.setPartVisible(64, false);
    }

    /**
     * Both boxes receive the same controller as annotation support, so annotations on either side
     * go through one ProofFileController.
     */
    public void setFileController(ProofFileController proofFileController) {
        leftPageAttributesBoxController.setPageAnnotationSupport(proofFileController);
        rightPageAttributesBoxController.setPageAnnotationSupport(proofFileController);
    }

    /**
     * Each side is handled independently: its pane is shown and filled only when its version is
     * non-null and its page is a FilePageJson, otherwise the pane is removed from the split pane.
     * For a shown side the file argument must be a FileProofRecordJson or null, because it is cast
     * without a check, and the page is passed on as a one-element list.
     */
    public void updateContrastPageAttributes(UIMode uiMode, int componentState,
                                             BookComponentAuthData bookComponentAuthData,
                                             ProofVersionJson leftVersion, ProofVersionJson rightVersion,
                                             Object leftFile, Object rightFile,
                                             ResourceFilePage leftPage, ResourceFilePage rightPage) {
        if (leftVersion != null && leftPage instanceof FilePageJson) {
            if (!rootSplitPane.getItems().contains(leftPageAttributePane)) {
                // Inserting at index 0 puts the left pane back first after an earlier call removed
                // it; the contains check prevents adding it twice.
                rootSplitPane.getItems().add(0, leftPageAttributePane);
            }
            // Part 1024 is shown only for a publisher or journal client whose left version status
            // equals PROOFREADING, and it is recomputed on every call.
            leftPageAttributesBoxController.setPartVisible(1024, (GlobalVars.isPublisherOrJournalClient()
                    && leftVersion.getStatus() == ComponentState.PROOFREADING.getValue()));
            leftPageAttributesBoxController.setCurrentProofVersionFileAndPages(uiMode, componentState,
                    bookComponentAuthData, leftVersion, (FileProofRecordJson) leftFile,
                    Collections.singletonList((FilePageJson) leftPage));
        } else {
            // Removing a pane that is not in the list leaves the list unchanged, so repeated calls
            // without a left page do nothing more.
            rootSplitPane.getItems().remove(leftPageAttributePane);
        }

        if (rightVersion != null && rightPage instanceof FilePageJson) {
            if (!rootSplitPane.getItems().contains(rightPageAttributePane)) {
                // Appended at the end so the right pane stays after the left one and any other
                // items.
                rootSplitPane.getItems().add(rightPageAttributePane);
            }
            rightPageAttributesBoxController.setPartVisible(1024, (GlobalVars.isPublisherOrJournalClient()
                    && rightVersion.getStatus() == ComponentState.PROOFREADING.getValue()));
            rightPageAttributesBoxController.setCurrentProofVersionFileAndPages(uiMode, componentState,
                    bookComponentAuthData, rightVersion, (FileProofRecordJson) rightFile,
                    Collections.singletonList((FilePageJson) rightPage));
        } else {
            rootSplitPane.getItems().remove(rightPageAttributePane);
        }
    }
}
