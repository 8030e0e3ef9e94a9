/*
 * Source-file selector for book proof files, built from three chained combo boxes: component,
 * proof version, and file. Each level is filled from a service call keyed on the selection above
 * it. When a component or version changes, the levels below are reloaded and their first or last
 * entry is picked automatically. The skipSelectEvent flag keeps these programmatic changes from
 * firing the lower levels' listeners. A delayed call to the registered callback is requested once
 * per user change, and never during construction.
 */
package com.galvovex.cloudplatform.client.ui.common.pagerecombine;

import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileService;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.mrp.web.jsonEntity.BookComponentJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.pageRecombine.PageRecombineTempFile;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.util.StringConverter;

public class BookProofFileSelector implements PageRecombineSrcFileSelector {

    private final ComboBox<BookComponentJson> componentComboBox = new ComboBox<>();

    private final ComboBox<ProofVersionJson> proofVersionComboBox = new ComboBox<>();

    private final ComboBox<FileProofRecordJson> fileComboBox = new ComboBox<>();

    private final HBox hBox = new HBox(10, componentComboBox, proofVersionComboBox, fileComboBox);

    private final FileService fileSvc = ServiceFactory.defaultInstance().getServiceImpl(FileService.class);

    private final ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);

    private final UIMode uiMode;

    private final long bookId;

    private final int curComponentId;

    /**
     * Set while combo contents are changed by code. The component and version handlers clear items
     * and set values on lower combos, and this flag silences the listeners on those combos. The
     * handler that started the change then requests the callback a single time.
     */
    private boolean skipSelectEvent;

    /**
     * Stays null until setFileSelectChangeCallback is called.
     */
    private Runnable fileSelectChangeCallback;

    public BookProofFileSelector(UIMode uiMode, long bookId, int curComponentId) {
        this.skipSelectEvent = false;
        HBox.setHgrow(this.componentComboBox, Priority.ALWAYS);
        HBox.setHgrow(this.proofVersionComboBox, Priority.ALWAYS);
        HBox.setHgrow(this.fileComboBox, Priority.ALWAYS);
        this.componentComboBox.setMaxWidth(1000.0D);
        this.proofVersionComboBox.setMaxWidth(1000.0D);
        this.fileComboBox.setMaxWidth(220.0D);
        this.uiMode = uiMode;
        this.bookId = bookId;
        this.curComponentId = curComponentId;
        StringConverter<BookComponentJson> componentConverter = FXUtil.createStringConverter(BookComponentJson::getComName);
        this.componentComboBox.setConverter(componentConverter);
        StringConverter<ProofVersionJson> versionConverter = FXUtil.createStringConverter(ProofVersionJson::getVersionNo);
        this.proofVersionComboBox.setConverter(versionConverter);
        StringConverter<FileProofRecordJson> fileConverter = FXUtil.createStringConverter(FileProofRecordJson::getBookfsName);
        this.fileComboBox.setConverter(fileConverter);
        // A component change reloads the versions, which selects the last one, and then the files
        // for that version. Only after both reloads does it request the callback under the same
        // key the other handlers use.
        ChangeListener<BookComponentJson> componentChangeHandler = (o, oldVal, newVal) -> {
            if (!this.skipSelectEvent) {
                this.skipSelectEvent = true;
                this.setProofByComponent();
                this.setFilesByProofVersion();
                Util.requestDelayExecute("bookProofFileSelectorFileSelChange", 200, true, this.fileSelectChangeCallback);
                this.skipSelectEvent = false;
            }
        };
        this.componentComboBox.valueProperty().addListener(componentChangeHandler);
        ChangeListener<ProofVersionJson> proofVersionChangeHandler = (o, oldVal, newVal) -> {
            if (!this.skipSelectEvent) {
                this.skipSelectEvent = true;
                this.setFilesByProofVersion();
                Util.requestDelayExecute("bookProofFileSelectorFileSelChange", 200, true, this.fileSelectChangeCallback);
                this.skipSelectEvent = false;
            }
        };
        this.proofVersionComboBox.valueProperty().addListener(proofVersionChangeHandler);
        // A direct user change of file only requests the callback. File changes made by the other
        // handlers are skipped by the flag.
        ChangeListener<Object> fileChangeHandler = (o, oldVal, newVal) -> {
            if (!this.skipSelectEvent) {
                Util.requestDelayExecute("bookProofFileSelectorFileSelChange", 200, true, this.fileSelectChangeCallback);
            }
        };
        this.fileComboBox.valueProperty().addListener(fileChangeHandler);
        // Fills every combo at construction time. Because the flag is set inside, no callback is
        // requested until one is registered.
        this.updateComponents();
    }

    /**
     * Requires a selected component, since it calls getId on the current value. It clears both
     * lower combos first, so a failed or empty response leaves them empty.
     */
    private void setProofByComponent() {
        this.proofVersionComboBox.getItems().clear();
        this.fileComboBox.getItems().clear();
        ClientResponse<List<ProofVersionJson>> proofVersionsResp = this.fileSvc.getProofVersionByComponentId(this.componentComboBox.getValue().getId());
        if (proofVersionsResp != null && proofVersionsResp.getCode() == 0) {
            List<ProofVersionJson> proofVersions = proofVersionsResp.getData();
            if (!Util.isNullOrEmpty(proofVersions)) {
                this.proofVersionComboBox.getItems().addAll(proofVersions);
                // When versions exist, the last one in the returned list becomes the selection.
                this.proofVersionComboBox.getSelectionModel().selectLast();
            }
        }

    }

    /**
     * A null version or a response with a non-zero code leaves the file combo empty with no value.
     * The page type requested depends on the uiMode passed at construction.
     */
    private void setFilesByProofVersion() {
        this.fileComboBox.getItems().clear();
        ProofVersionJson ver = this.proofVersionComboBox.getValue();
        if (ver != null) {
            int pageType = ReviseService.getRequestPageType(this.uiMode);
            ClientResponse<List<FileProofRecordJson>> filesResp = this.reviseService.getFileProofRecord(ver.getId().intValue(), pageType);
            if (filesResp != null && filesResp.getCode() == 0) {
                List<FileProofRecordJson> files = filesResp.getData();
                this.fileComboBox.getItems().addAll(files);
                // The first returned file is selected, or null when the list is empty.
                FileProofRecordJson fileToSel = Util.isNullOrEmpty(files) ? null : files.get(0);
                this.fileComboBox.setValue(fileToSel);
            }
        }

    }

    /**
     * If no component has an id equal to curComponentId, cur stays null and that value is passed
     * to select.
     */
    private void updateComponents() {
        this.skipSelectEvent = true;
        this.componentComboBox.getItems().clear();
        ClientResponse<List<BookComponentJson>> componentsResp = this.fileSvc.getComponentByBookId(this.bookId);
        if (componentsResp != null && componentsResp.getCode() == 0) {
            List<BookComponentJson> components = new ArrayList<>();
            BookComponentJson cur = null;
            // A null or empty data list leaves components as the empty ArrayList, so nothing is
            // added to the combo.
            if (componentsResp.getData() != null && !((List)componentsResp.getData()).isEmpty()) {
                components = (List)componentsResp.getData();

                //查找当前组件
                for (BookComponentJson bookComponentJson : components) {
                    if (bookComponentJson.getId() == this.curComponentId) {
                        cur = bookComponentJson;
                        break;
                    }
                }
            }

            if (!components.isEmpty()) {
                this.componentComboBox.getItems().addAll(components);
                this.componentComboBox.getSelectionModel().select(cur);
            }

            if (this.componentComboBox.getValue() != null) {
                this.setProofByComponent();
            }
            // This runs even when no component or version was selected. setFilesByProofVersion
            // handles a null version by leaving the file combo empty.
            this.setFilesByProofVersion();
        }

        this.skipSelectEvent = false;
    }

    @Override
    public Node getUINode() {
        return this.hBox;
    }

    @Override
    public Object getSelectedFile() {
        return this.fileComboBox.getValue();
    }

    /**
     * Runs the callback once right away, so the caller syncs with the initial selection. The
     * callback therefore must not be null.
     */
    @Override
    public void setFileSelectChangeCallback(Runnable callback) {
        this.fileSelectChangeCallback = callback;
        callback.run();
    }

    /**
     * The combos are filled only from service data, so extra candidate files are ignored here.
     */
    @Override
    public void addCandidateFile(PageRecombineTempFile tempFile) {
    }

    /**
     * Always reports itself as non-empty, whatever the combos contain.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }
}
