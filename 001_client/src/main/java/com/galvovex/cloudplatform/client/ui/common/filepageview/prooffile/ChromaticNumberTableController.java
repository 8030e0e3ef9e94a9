/*
 * Controls an FXML view with a table of per-page chromatic number, four-color and spot-color text,
 * plus three summary labels for CMYK preview DPI, check box type and trim margin. initialize binds
 * the columns to PaneAwareDetail getters, shows the bare label prefixes and ties a progress box's
 * visibility to loading. refreshTable clears the rows and asks FileService asynchronously for the
 * data of one record id. Every callback path ends with loading cleared.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile;

import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.enumpackage.BBoxType;
import com.galvovex.mrp.web.jsonEntity.paneAware.PaneAwareDetail;
import com.galvovex.mrp.web.jsonEntity.paneAware.PaneAwareInfoJson;

import java.lang.reflect.UndeclaredThrowableException;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

import javax.ws.rs.client.InvocationCallback;

public class ChromaticNumberTableController {

    @FXML
    private TableView<PaneAwareDetail> paneAwareTableView;
    @FXML
    private TableColumn<PaneAwareDetail, String> pageNumberColumn;
    @FXML
    private TableColumn<PaneAwareDetail, String> chromaticNumberColumn;
    @FXML
    private TableColumn<PaneAwareDetail, String> fourColorColumn;
    @FXML
    private TableColumn<PaneAwareDetail, String> spotColorColumn;
    @FXML
    private Label cmykDpiLabel;
    @FXML
    private Label bBoxTypeLabel;
    @FXML
    private Label trimMarginLabel;
    @FXML
    private HBox loadProgressBox;

    /**
     * Each label text starts as its bare prefix and is replaced with the full text once data
     * arrives.
     */
    private String cmykDpi = "CMYK预览图分辨率：";

    private String bBoxType = "检查范围框：";

    private String trimMargin = "冗余：";

    /**
     * Starts true, so the progress box shows from initialize until the first response clears it.
     */
    private BooleanProperty loading = new SimpleBooleanProperty(true);

    private FileService fileSvc = ServiceFactory.defaultInstance().getServiceImpl(FileService.class);

    @FXML
    void initialize() {
        // Numeric page and chromatic values become strings by concatenating with an empty string;
        // the color strings are shown as returned.
        pageNumberColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getPageNumber() + ""));
        chromaticNumberColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getChromaticNum() + ""));
        fourColorColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getFourColorStr()));
        spotColorColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getSpotColorStr()));
        cmykDpiLabel.setText(cmykDpi);
        bBoxTypeLabel.setText(bBoxType);
        trimMarginLabel.setText(trimMargin);
        loadProgressBox.visibleProperty().bind(loading);
    }

    public void refreshTable(int fileProofRecordId) {
        // Rows are cleared right away, before the asynchronous request is sent.
        paneAwareTableView.getItems().clear();
        try {
            fileSvc.getPaneInfoByRecordId(fileProofRecordId, new InvocationCallback<ClientResponse<PaneAwareInfoJson>>() {
                @Override
                public void failed(Throwable throwable) {
                    loading.set(false);
                }

                @Override
                public void completed(ClientResponse<PaneAwareInfoJson> resp) {
                    if (resp.getCode() == 0) {
                        PaneAwareInfoJson res = resp.getData();
                        if (res != null) {
                            cmykDpi = "CMYK预览图分辨率：" + res.getCmykPreviewImgDPI() + "(dpi)";
                            // The raw type string is resolved by name through BBoxType.valueOf,
                            // and that constant's getValue text is what the label shows.
                            bBoxType = "检查范围框：" + BBoxType.valueOf(res.getbBoxType()).getValue();
                            trimMargin = "冗余：" + res.getTrimMargin() + "毫米(mm)";
                            cmykDpiLabel.setText(cmykDpi);
                            bBoxTypeLabel.setText(bBoxType);
                            trimMarginLabel.setText(trimMargin);
                        }
                        // Labels and rows are filled independently: data without a detail list
                        // still updates the labels but leaves the table empty.
                        if (res != null && res.getPaneAwareDetail() != null) {
                            paneAwareTableView.getItems().addAll(res.getPaneAwareDetail());
                        }
                        loading.set(false);
                    } else {
                        // On a non-zero code only loading is cleared, queued on the FX thread, so
                        // labels keep their old text and the table stays empty.
                        Platform.runLater(() -> loading.set(false));
                    }
                }
            });
        } catch (UndeclaredThrowableException e) {
            // An UndeclaredThrowableException from the service call is only printed, and loading
            // is left as it was.
            e.printStackTrace();
        }
    }
}
