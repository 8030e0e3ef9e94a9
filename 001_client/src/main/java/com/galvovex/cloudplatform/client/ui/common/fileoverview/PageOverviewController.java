/*
 * Lists the pages of the current file in a SectionGridPane that holds at most one section, the
 * file, whose items are its pages. Selection changes go to the FileOverviewController as the page
 * number of the first selected page, and a double click switches it to the one-page view. The
 * class also finds the page before or after a given page among the pages of the selected file.
 */
package com.galvovex.cloudplatform.client.ui.common.fileoverview;

import com.galvovex.cloudplatform.client.common.control.SectionGridPane;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageAnnotationCache;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.page.PageNode;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.client.PageAnnotationFilterType;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.Node;

/**
 * Controller for PageView
 */
public class PageOverviewController {

    @FXML
    SectionGridPane<FileProofRecordJson, FilePageJson, FileNode> pageListPane;

    private FileOverviewController fileOverviewController;

    /**
     * One bookmark-only cache shared by every page node this pane creates.
     */
    private final PageAnnotationCache bookmarkCache = new PageAnnotationCache(PageAnnotationFilterType.ONLY_BOOK_MARK, true);

    @FXML
    void initialize() {
        // Each section's items are the file's pages. Page nodes are built by getPageNode, and file
        // headers are FileNode instances.
        pageListPane.setItemFactory(file -> file.getPages());
        pageListPane.setItemNodeFactory(this::getPageNode);
        pageListPane.setItemNodeUpdater((pageNode, page, file) -> ((PageNode) pageNode).updatePageNode(page, file));
        pageListPane.setSectionNodeFactory(FileNode::new);
        pageListPane.setSectionNodeUpdater(FileNode::updateFile);
        pageListPane.setOnCellDoubleClicked(event -> fileOverviewController.switchToViewMode("ONE_PAGE_VIEW"));

        // The first selected page's number is sent on, or -1 when the selection is null or empty.
        pageListPane.addEventHandler(SectionGridPane.ITEM_SELECTION_CHANGE_EVENT, event -> {
            List<FilePageJson> selPages = getSelectedPages();
            fileOverviewController.gotoPages(selPages == null || selPages.isEmpty() ?
                    -1 : selPages.get(0).getPageNo());
        });
    }

    /**
     * The anonymous PageNode reads the UI mode from the controller's parameters each time it asks,
     * so setFileOverviewController must have been called before nodes need it.
     */
    private Node getPageNode(FilePageJson page) {
        return new PageNode(page) {

            @Override
            protected UIMode getUIMode() {
                return fileOverviewController.getFileOverviewParam().getUiMode();
            }

            @Override
            protected PageAnnotationCache getBookmarkCache() {
                return bookmarkCache;
            }

            @Override
            protected SectionGridPane<FileProofRecordJson, FilePageJson, ?> getPageListPane() {
                return pageListPane;
            }
        };
    }

    public void setFileOverviewController(FileOverviewController fileOverviewController) {
        this.fileOverviewController = fileOverviewController;
    }

    /**
     * The sections are replaced only when the given file is not, by identity, the current first
     * section. Passing the same file again keeps the existing nodes and selection, and null
     * empties the pane.
     */
    public void setCurrentFile(FileProofRecordJson file) {
        List<FileProofRecordJson> curFiles = pageListPane.getSections();
        if (curFiles == null || curFiles.isEmpty() || curFiles.get(0) != file) {
            if (file == null) pageListPane.setSections(Collections.emptyList());
            else pageListPane.setSections(Collections.singletonList(file));
        }
    }

    /**
     * Returns the selected items of the first selected section, or an empty list when nothing is
     * selected.
     */
    public List<FilePageJson> getSelectedPages() {
        LinkedHashMap<FileProofRecordJson, List<FilePageJson>> sel = pageListPane.getSelectedSectionAndItems();
        if (sel == null || sel.isEmpty()) return Collections.emptyList();
        return sel.values().iterator().next();
    }

    /**
     * The old selection is cleared first, so the pages given become the whole selection.
     * Afterwards any delayed execution registered under this key is cancelled.
     */
    public void setSelectedPages(FilePageJson... pages) {
        pageListPane.clearSelection();
        for (FilePageJson page : pages) {
            pageListPane.setItemSelected(page, true);
        }
        Util.cancelDelayExecute("SectionGridPane_Selection_Change");
    }

    /**
     * The search runs over all pages of the selected file, not only the selected pages. For pages
     * [p1, p2, p3], p2 gives p1, while p1 (index 0) or a page not in the list gives null.
     */
    public FilePageJson getPrevPage(FilePageJson page) {
        LinkedHashMap<FileProofRecordJson, List<FilePageJson>> sel = pageListPane.getSelectedSectionAndItems();
        if (sel == null || sel.isEmpty()) return null;
        List<FilePageJson> visiblePages = sel.keySet().iterator().next().getPages();
        int index = visiblePages.indexOf(page);
        if (index == -1 || index - 1 < 0) return null;
        return visiblePages.get(index - 1);
    }

    /**
     * For pages [p1, p2, p3], p2 gives p3, while p3 gives null because index + 1 = 3 is not below
     * the size 3.
     */
    public FilePageJson getNextPage(FilePageJson page) {
        LinkedHashMap<FileProofRecordJson, List<FilePageJson>> sel = pageListPane.getSelectedSectionAndItems();
        if (sel == null || sel.isEmpty()) return null;
        List<FilePageJson> visiblePages = sel.keySet().iterator().next().getPages();
        int index = visiblePages.indexOf(page);
        if (index == -1 || index + 1 >= visiblePages.size()) return null;
        return visiblePages.get(index + 1);
    }
}
