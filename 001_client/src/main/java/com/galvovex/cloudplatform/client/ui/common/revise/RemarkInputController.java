/*
 * Shows a dialog with the remarks and production details of one proof file record: proof round,
 * page count, colour count, product size, typesetting software and notes. showRemarkDisplayDialog
 * copies the record's fields as they are and locks them behind a single Close button.
 * showRemarkInputDialog prefills the form from the record, the server's proof version name and the
 * first page's geometry. On OK it checks the numeric fields and then sends everything to
 * ReviseService asynchronously. Known typesetting software names are kept in a Preferences node as
 * a "|"-separated list; setProofFile loads it into the combo box and a successful save extends it.
 */
package com.galvovex.cloudplatform.client.ui.common.revise;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.util.ChineseNumToIntNum;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionInfo;

import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Modality;
import javafx.stage.Window;

import javax.ws.rs.client.InvocationCallback;

public class RemarkInputController {

    @FXML
    TextField proofVersionTextField;
    @FXML
    TextField productSizeTextField;
    @FXML
    TextField colorSepCountTextField;
    @FXML
    TextField pageCountTextField;//页数

    @FXML
    TextField softwareTextField;//排版软件(只读).

    @FXML
    ComboBox<String> softwareComboBox;//排版软件

    @FXML
    TextField proofVersionRemark;

    @FXML
    TextArea remarkTextArea;

    /**
     * One service shared by all dialogs. setProofFile uses getProofVersionById, which returns its
     * response directly, while saving goes through a callback.
     */
    private static final ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
    private static final Logger logger = Util.getLogger("RemarkInput");

    /**
     * Read-only variant: the record is not checked, nothing is derived or saved, and the only
     * button is Close.
     */
    public static void showRemarkDisplayDialog(Window ownerWindow, String actionName, FileProofRecordJson file) {
        FXMLHelper.LoadResult loadResult = FXMLHelper.loadFXML(RemarkInputController.class, "/fxml/revise/RemarkInput.fxml");
        RemarkInputController controller = (RemarkInputController) loadResult.getController();
        controller.setProofFileReadonly(file);
        
        Dialog<ButtonType> dialog = new Dialog<>();
        // Window-modal, so only the owner window is blocked while the dialog is open.
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(ownerWindow);
        dialog.setHeaderText(file.getBookfsName());
        dialog.setTitle(actionName);

        dialog.getDialogPane().setContent(loadResult.getNode());
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);
        
        // Close is both the default and the cancel button, so Enter and Escape both dismiss the
        // dialog.
        Button closeButton = (Button)dialog.getDialogPane().lookupButton(ButtonType.CLOSE);
        closeButton.setDefaultButton(true);
        closeButton.setCancelButton(true);
        
        dialog.showAndWait();
    }
    
    public static void showRemarkInputDialog(Window ownerWindow, String actionName, FileProofRecordJson file, Runnable saveCompleteCallback) {
        FXMLHelper.LoadResult loadResult = FXMLHelper.loadFXML(RemarkInputController.class, "/fxml/revise/RemarkInput.fxml");
        RemarkInputController controller = (RemarkInputController) loadResult.getController();
        controller.setProofFile(file);
        
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(ownerWindow);
        dialog.setHeaderText(file.getBookfsName());
        dialog.setTitle(actionName);

        dialog.getDialogPane().setContent(loadResult.getNode());
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        
        // Focus is requested through runLater so that it runs after the shown handling has
        // finished.
        dialog.setOnShown((event)->Platform.runLater(controller.remarkTextArea::requestFocus));
        
        // Invalid numeric input consumes the OK event, which keeps the dialog open for correction.
        FXUtil.addButtonTypeActionEventFilter(dialog.getDialogPane(), ButtonType.OK, (event)->{
            if (!controller.checkInput()) {
                event.consume();
            }
        });
        
        // Saves only when the dialog closed with OK. Cancel or closing the window discards the
        // edits.
        dialog.showAndWait().ifPresent(dlgRet->{
            if (dlgRet == ButtonType.OK) {
                controller.saveRemarks(file, saveCompleteCallback);
            }
        });
    }

    /**
     * Fields are checked in order and checking stops at the first invalid one, so at most one
     * alert appears.
     */
    private boolean checkInput() {
        if (!checkIntTextFieldInput(proofVersionTextField, "请输入有效的指定校次!")) {
            return false;
        }

        if (!checkIntTextFieldInput(pageCountTextField, "请输入有效的实际页数!")) {
            return false;
        }

        return checkIntTextFieldInput(colorSepCountTextField, "请输入有效的文件色数!");
    }

    /**
     * An empty field passes. A non-empty field fails when tryParseInt returns the -1 sentinel, so
     * typing "-1" itself is rejected too.
     */
    private boolean checkIntTextFieldInput(TextField textField, String errMessage) {
        String text = textField.getText();
        if (!Util.isNullOrEmpty(text)) {
            final int INT_INVALID = -1;
            int val = Util.tryParseInt(text, INT_INVALID);
            if (val == INT_INVALID) {
                FXUtil.showAlert(Alert.AlertType.ERROR, FXUtil.getWindow(textField), errMessage);
                // Once the alert is handled, the offending field gets focus with its text selected
                // so it can be retyped.
                Platform.runLater(()->{
                    textField.requestFocus();
                    textField.selectAll();
                });
                return false;
            }
        }
        return true;
    }

    /**
     * Sends the form to the server asynchronously; the callback runs only on success, and failures
     * are printed and shown to the user in an error alert.
     */
    private void saveRemarks(FileProofRecordJson file, Runnable saveCompleteCallback) {
        // Values are sent as raw strings. Only the round, page count and colour count are known to
        // be empty or integers.
        int fileProofRecordId = file.getId();

        String colorSepCount = colorSepCountTextField.getText();
        String proofVersion = proofVersionTextField.getText();
        String pageCount = pageCountTextField.getText();
        String reMarks = remarkTextArea.getText();
        String productSize = productSizeTextField.getText();
        String typesetSoftware = softwareComboBox.getValue();
        String designedProofVersionDesc = proofVersionRemark.getText();

        // Logs every submitted field at info level before the request is sent.
        logger.info("请求处理开始:文件id：" + fileProofRecordId + ";备注：" + reMarks + ";排版软件：" + typesetSoftware + ";文件色数："
        					+ colorSepCount + ";指定校次:" + proofVersion + ";成品尺寸：" + productSize + ";实际页数："
        					+ pageCount + ";校次说明：" + designedProofVersionDesc);
        
        reviseService.updateFileProofRecordRemark(fileProofRecordId, reMarks, typesetSoftware, colorSepCount,
                                                proofVersion, productSize, pageCount, designedProofVersionDesc,
                                                new InvocationCallback<ClientResponse<String>>() {
            @Override
            public void completed(ClientResponse<String> resp) {
                // The response data is taken as the software name to remember; null or "" leaves
                // the preferences untouched. The caller's callback runs after any successful
                // response, whatever its data.
                String typesetSoftware = resp.getData();
                if (typesetSoftware != null && !"".equals(typesetSoftware)) {
                    saveTypesetSoftwarePreferences(typesetSoftware);
                }
                saveCompleteCallback.run();
            }

            @Override
            public void failed(Throwable e) {
                e.printStackTrace();
                Alert alert = new Alert(Alert.AlertType.ERROR, "备注保存失败: " + e.getMessage());
                alert.show();
            }
        });
    }

    private void setProofFile(FileProofRecordJson file) {
        // -1 means no round number could be read from the version name.
        int proofVersionNum = -1;
        ClientResponse<ProofVersionInfo> response = reviseService.getProofVersionById(file.getVersionId());

        // Assumes the server response carries version data and that the name is non-null.
        String name = response.getData().getName();
        //获取校次
        if(name.contains("校")){
            String str = name.substring(0, name.indexOf("校"));
            proofVersionNum = ChineseNumToIntNum.chineseNumToArabicNum(str);
        }
        // A designed round stored on the record wins when it differs from the derived number.
        // Otherwise the derived number is shown, and the field stays empty when it is -1.
        if (!Util.isNullOrEmpty(file.getDesignedProofVersion()) && !file.getDesignedProofVersion().equals(String.valueOf(proofVersionNum))) {
            proofVersionTextField.setText(file.getDesignedProofVersion());
        } else {
            if(proofVersionNum != -1)
                proofVersionTextField.setText(String.valueOf(proofVersionNum));
        }
        if(!Util.isNullOrEmpty(file.getChromaticNumber())){
            colorSepCountTextField.setText(file.getChromaticNumber());
        }
        List<FilePageJson> pages = file.getPages();

        // A stored actual page count is used as it is. Otherwise the page count minus the empty
        // page count is shown, with unparseable text counting as 0: 12 pages with empty page "2"
        // gives 10, and with "x" gives 12.
        if(!Util.isNullOrEmpty(file.getActualPages())){
            pageCountTextField.setText(file.getActualPages());
        }else{
            int actualPages = pages.size();
            if(!Util.isNullOrEmpty(file.getEmptyPage())){
                actualPages -= Util.tryParseInt(file.getEmptyPage(), 0);
            }
            pageCountTextField.setText(String.valueOf(actualPages));
        }

        if(!Util.isNullOrEmpty(file.getDesignedProofVersionDesc())){
            proofVersionRemark.setText(file.getDesignedProofVersionDesc());
        }

        // With no stored size, the first page's box is used, so this path needs at least one page.
        if(!Util.isNullOrEmpty(file.getProductSize())){
            productSizeTextField.setText(file.getProductSize());
        }else{
            float llx = pages.get(0).llx;
            float lly = pages.get(0).lly;
            float urx = pages.get(0).urx;
            float ury = pages.get(0).ury;
            String productSize = formatSize(urx - llx,ury - lly);
            productSizeTextField.setText(productSize);
        }

        //排版软件
        Preferences pref = PreferenceManager.settingNode().node("typesetSoftware");
    	String typesetSoftwareOptions =  pref.get("typesetSoftwareOptions", "");
    	// StringTokenizer skips empty tokens, so the "" default adds no options. The contains
    	// check stops duplicate entries.
    	StringTokenizer st = new StringTokenizer(typesetSoftwareOptions, "|");
    	while (st.hasMoreTokens()) {
    		String typesetSoftwareOption = st.nextToken();	
    		if(!softwareComboBox.getItems().contains(typesetSoftwareOption)) {
   				softwareComboBox.getItems().add(typesetSoftwareOption);
   			}
    	}
    	// The record's value is set even when it is not among the loaded options.
    	if (!Util.isNullOrEmpty(file.getTypesetSoftware())) {
    			softwareComboBox.setValue(file.getTypesetSoftware());
    	}

        if(!Util.isNullOrEmpty(file.getRemarks())){
            remarkTextArea.setText(file.getRemarks());
        }
        
        // Shortcut+Enter fires OK, which runs the same validation filter as a mouse click.
        // Shortcut is Ctrl, or Cmd on macOS.
        remarkTextArea.setOnKeyPressed((keyEvent)->{
            if (keyEvent.getCode() == KeyCode.ENTER && keyEvent.isShortcutDown()) {
                DialogPane dialogPane = FXUtil.getAncestorOfClass(DialogPane.class, remarkTextArea);
                Button okButton = (Button)dialogPane.lookupButton(ButtonType.OK);
                okButton.fire();
            }
        });
    }

    /**
     * Fields are filled exactly as stored, nulls included, with no fallbacks and no server call.
     */
    private void setProofFileReadonly(FileProofRecordJson file) {
        proofVersionTextField.setText(file.getDesignedProofVersion());
        colorSepCountTextField.setText(file.getChromaticNumber());
        pageCountTextField.setText(file.getActualPages());
        proofVersionRemark.setText(file.getDesignedProofVersionDesc());
        productSizeTextField.setText(file.getProductSize());
        // In this mode the software is shown in a read-only text field; the editable combo box is
        // hidden below.
        softwareTextField.setText(file.getTypesetSoftware());
        remarkTextArea.setText(file.getRemarks());
        
        proofVersionTextField.setEditable(false);
        colorSepCountTextField.setEditable(false);
        pageCountTextField.setEditable(false);
        proofVersionRemark.setEditable(false);
        productSizeTextField.setEditable(false);
        remarkTextArea.setEditable(false);
        
        // Prompts are cleared so that empty read-only fields look blank instead of showing input
        // hints.
        proofVersionTextField.setPromptText("");
        colorSepCountTextField.setPromptText("");
        pageCountTextField.setPromptText("");
        proofVersionRemark.setPromptText("");
        productSizeTextField.setPromptText("");
        remarkTextArea.setPromptText("");
        
        FXUtil.setNodeVisibleAndManaged(true, softwareTextField);    		
        FXUtil.setNodeVisibleAndManaged(false, softwareComboBox);    		
    }
    
    /**
     * Treats the values as points at 72 per inch and converts them to millimetres. abs covers
     * boxes whose corners are reversed. For example, 595.3 by 841.9 gives "210.0*297.0".
     */
    private static String formatSize(double width, double height) {
        return String.format("%.1f", Math.abs(width / 72  * 25.4)) + "*" + String.format("%.1f", Math.abs(height / 72  * 25.4));
    }

    /**
     * Always records the name as lastTypesetSoftware. It is added to the options list only if it
     * is not already there, so "A|B" plus "C" becomes "A|B|C" and "A|B" plus "B" stays the same.
     */
    private static void saveTypesetSoftwarePreferences(String typesetSoftware) {
    	Preferences pref = PreferenceManager.settingNode().node("typesetSoftware");
    	pref.put("lastTypesetSoftware", typesetSoftware);
    	String typesetSoftwareOptions =  pref.get("typesetSoftwareOptions", "");
    	boolean existAfford = false;
    	StringTokenizer st = new StringTokenizer(typesetSoftwareOptions, "|");
    	while (st.hasMoreTokens()) {
    		if(typesetSoftware.equals(st.nextToken()))  {
    			existAfford = true;
    			break;
    		}
    	}
    	if(!existAfford) {
    		// An empty list takes the bare name, so no leading "|" is stored.
    		typesetSoftwareOptions = typesetSoftwareOptions.isEmpty() ? typesetSoftware : (typesetSoftwareOptions + "|" + typesetSoftware);
    		pref.put("typesetSoftwareOptions", typesetSoftwareOptions);
    	}    	
    }
}
