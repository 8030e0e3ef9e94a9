/*
 * Runs the dialog that edits an annotation, a bookmark or a reply. showAnnotationEditDialog loads
 * the FXML, takes this controller from it and calls setAnnotation, which picks the controls to
 * show for the annotation's type and fills them from the annotation. Color, line width, font, tail
 * position and position choices are written into the annotation as soon as they change, and text
 * edits are written back after a 500 ms delay followed by a page relayout. On OK, doValidate
 * rejects bookmark titles longer than three characters and asks the user to confirm text that
 * holds Unicode radical characters; the OK handler then copies the final text, saves the bookmark
 * title and its color, and runs okCallback. Closing without OK runs cancelCallback, and
 * setAnnotation must run before any listener fires, because every listener reads annotation.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.control.ErrorMessagePopup;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AnnotationFontPicker;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.prefs.Preferences;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Modality;
import javafx.stage.Window;

public class AnnotationInputController implements DialogBuilder.ContentValidator {

    /**
     * LinkedHashMap keeps insertion order, so the title combo box lists these titles in the order
     * they were added, ahead of any titles the user saved.
     */
    public static final Map<String, Color> PREDEFINED_TITLES = new LinkedHashMap<>();

    @FXML
    CheckBox skipDialogCheckBox;

    /**
     * 批注的标题输入组
     */
    @FXML
    HBox titleInputBox;
    /**
     * 批注的标题输入框(可编辑)
     */
    @FXML
    ComboBox<String> titleComboBox;

    /**
     * 更正的文字标签
     */
    @FXML
    Label correctionLabel;
    /**
     * 更正的文字编辑框
     */
    @FXML
    TextArea correctionTextArea;

    /**
     * 内容标签
     */
    @FXML
    Label commentLabel;
    /**
     * 内容编辑框
     */
    @FXML
    TextArea commentTextArea;

    /**
     * 线条宽度标签
     */
    @FXML
    Label lineWidthLabel;
    /**
     * 线条宽度选择范围
     */
    @FXML
    ComboBox<Integer> lineWidthComboBox;

    /**
     * 删除线的尾部位置选择框
     */
    @FXML
    HBox deleteMarkTailPosBox;
    /**
     * 删除线的尾部位置
     */
    @FXML
    ComboBox<Integer> deleteMarkTailPosComboBox;

    /**
     * 颜色选择标签
     */
    @FXML
    Label colorLabel;
    /**
     * 颜色选择器
     */
    @FXML
    ColorPicker colorPicker;

    /**
     * 位置选择器
     */
    @FXML
    HBox positionBox;
    /**
     * 位置选择的toggle group
     */
    @FXML
    ToggleGroup positionToggleGroup;

    /**
     * 字体标签
     */
    @FXML
    Label fontLabel;
    /**
     * 字体选择框
     */
    @FXML
    AnnotationFontPicker fontPicker;

    /**
     * 输入错误提示框
     */
    private final ErrorMessagePopup errorMsgPopover = new ErrorMessagePopup();
    /**
     * 关联的批注对象
     */
    private PageAnnotation annotation;

    // 书签的预定义标题及其默认颜色
    static {
        PREDEFINED_TITLES.put("作者", Color.web("#009d00"));
        PREDEFINED_TITLES.put("二审", Color.web("#f80000"));
        PREDEFINED_TITLES.put("三审", Color.web("#006bff"));
        PREDEFINED_TITLES.put("责编", Color.web("#a349a4"));
    }

    /**
     * The FXML loader calls this after it injects the fields, so annotation is still null here;
     * the listeners added below read it only when they fire.
     */
    @FXML
    void initialize() {
        errorMsgPopover.addControlLostFocusHandler(correctionTextArea);
        errorMsgPopover.addControlLostFocusHandler(commentTextArea);

        // Tail positions 0, 1 and 2 show as top-right, top-left and bottom-left; any other value,
        // for example 3, shows as bottom-right.
        deleteMarkTailPosComboBox.setConverter(FXUtil.createStringConverter(object -> {
            switch (object) {
                case 0:
                    return "右上角";
                case 1:
                    return "左上角";
                case 2:
                    return "左下角";
                default:
                    return "右下角";
            }
        }));

        // One listener serves both text areas: the observable o tells them apart, and any change
        // that is not from the correction text is treated as a comment change.
        InvalidationListener listener = o -> {
            // 延迟0.5s, 等用户不再输入之后再更新布局
            Util.requestDelayExecute("AnnotationInputController_TextChange", 500, true, () -> {
                // Text is copied into the annotation here only when the annotation is attached to
                // a page box; otherwise the OK handler makes the only copy.
                PageBox pageBox = annotation.getPageBox();
                if (pageBox != null) {
                    if (o == correctionTextArea.textProperty()) {
                        annotation.setCorrection(correctionTextArea.getText());
                    } else {
                        annotation.setComment(commentTextArea.getText());
                    }
                    pageBox.requestLayout();
                }
            });
        };
        correctionTextArea.textProperty().addListener(listener);
        commentTextArea.textProperty().addListener(listener);

        // Font changes go into the annotation at once; the handler reads the picker value rather
        // than newFont.
        fontPicker.valueProperty().addListener((ChangeListener<String>) (observable, oldFont, newFont) -> annotation.setFont(fontPicker.getValue()));
    }

    /**
     * Sticky notes and bookmarks hide the line width, bookmarks hide the font and show the title
     * box, and replies relabel the comment field.
     */
    public void setAnnotation(PageAnnotation annotation) {
        this.annotation = annotation;
        boolean hasColor = true, hasLineWidth, hasFont;

        hasLineWidth = !(annotation instanceof StickyNote) && !(annotation instanceof BookmarkAnnotation);
        hasFont = !(annotation instanceof BookmarkAnnotation);

        // 是否显示标题
        titleInputBox.setVisible(false);
        // setManaged(false) together with invisibility takes the box out of layout so it leaves no
        // gap; visibility alone would keep its space.
        titleInputBox.setManaged(false);
        if (annotation instanceof ReplyAnnotationBase) {
            commentLabel.setText("回复内容:");
        } else if (annotation instanceof BookmarkAnnotation) {
            // A bookmark keeps its title in the annotation's params string.
            String title = annotation.getParamsString();
            commentLabel.setText("内容:");
            titleInputBox.setVisible(true);
            titleInputBox.setManaged(true);
            // Choices are the predefined titles first, then user titles saved under the
            // pageBookmark "titleOptions" preference as a "|"-separated list, with duplicates
            // skipped; for example "A|B" adds A and then B.
            titleComboBox.getItems().setAll(PREDEFINED_TITLES.keySet());
            Preferences pref = PreferenceManager.settingNode().node("pageBookmark");
            String titleOptions = pref.get("titleOptions", "");
            StringTokenizer st = new StringTokenizer(titleOptions, "|");
            while (st.hasMoreTokens()) {
                String titleOption = st.nextToken();
                if (!titleComboBox.getItems().contains(titleOption)) {
                    titleComboBox.getItems().add(titleOption);
                }
            }
            // An unknown current title is added to the items so the combo box can show it as
            // selected.
            if (!Util.isNullOrEmpty(title)) {
                if (!titleComboBox.getItems().contains(title)) {
                    titleComboBox.getItems().add(title);
                }
                titleComboBox.setValue(title);
            }
        }

        // 是否显示更正文字区域
        boolean hasCorrection = annotation.getType().hasCorrection();
        // Whether the correction field appears depends on the annotation type, not on the class of
        // the annotation.
        correctionLabel.setVisible(hasCorrection);
        correctionLabel.setManaged(hasCorrection);
        correctionTextArea.setVisible(hasCorrection);
        correctionTextArea.setManaged(hasCorrection);

        // 设置输入文字
        correctionTextArea.setText(annotation.getCorrection());
        commentTextArea.setText(annotation.getComment());

        // 设置颜色、线条宽度、字体
        colorPicker.setValue(annotation.getColor());
        lineWidthComboBox.setValue(annotation.getLineWidth());
        fontPicker.setValue(annotation.getFont());

        // 设置控件的可见性
        colorLabel.setVisible(hasColor);
        colorPicker.setVisible(hasColor);
        // Line width and font controls are only made invisible, not unmanaged, so their space in
        // the layout stays reserved.
        lineWidthLabel.setVisible(hasLineWidth);
        lineWidthComboBox.setVisible(hasLineWidth);
        fontLabel.setVisible(hasFont);
        fontPicker.setVisible(hasFont);

        // 删除线的尾巴位置
        deleteMarkTailPosBox.setVisible(annotation instanceof DeleteMark);
        if (annotation instanceof DeleteMark) {
            deleteMarkTailPosComboBox.setValue(((DeleteMark) annotation).getTailPosition());
        }

        // Selects the toggle whose user data equals the mark's position; the user data of every
        // toggle must be an Integer, or the cast fails.
        if (annotation instanceof PositionCorrectionMark) {
            int position = ((PositionCorrectionMark) annotation).getPosition();
            for (Toggle toggle: positionToggleGroup.getToggles()) {
                int togglePosition = (Integer) toggle.getUserData();
                if (togglePosition == position) {
                    toggle.setSelected(true);
                    break;
                }
            }
            positionBox.setVisible(true);
            positionBox.setManaged(true);
            // Each later selection writes the chosen toggle's position into the annotation.
            positionToggleGroup.selectedToggleProperty().addListener((InvalidationListener) o -> {
                int togglePosition = (Integer) positionToggleGroup.getSelectedToggle().getUserData();
                ((PositionCorrectionMark) this.annotation).setPosition(togglePosition);
            });
        }
    }

    /**
     * Called from the FXML; the color reaches the annotation at once, before the dialog is
     * confirmed.
     */
    @FXML
    void onColorChange() {
        annotation.setColor(colorPicker.getValue());
    }

    @FXML
    void onLineWidthChange() {
        annotation.setLineWidth(lineWidthComboBox.getValue());
    }

    /**
     * The cast needs a DeleteMark; the tail box is visible only for that type, and the relayout
     * lets the new tail be drawn.
     */
    @FXML
    void onDeleteMarkTailPosChange() {
        ((DeleteMark) annotation).setTailPosition(deleteMarkTailPosComboBox.getValue());
        PageBox pageBox = annotation.getPageBox();
        if (pageBox != null) {
            pageBox.requestLayout();
        }
    }

    public String getUserComment() {
        return commentTextArea.getText();
    }

    public String getUserCorrection() {
        return correctionTextArea.getText();
    }

    /**
     * The focus goes to the correction area when setAnnotation made it visible for this type, and
     * to the comment area otherwise.
     */
    public Node getDefaultNode() {
        return correctionTextArea.isVisible() ? correctionTextArea : commentTextArea;
    }

    public static void showAnnotationEditDialog(boolean showSkipDialogCheckBox, Window ownerWindow, PageAnnotation annotation, Runnable okCallback, Runnable cancelCallback) {
        FXMLHelper.LoadResult result = FXMLHelper.loadFXML(AnnotationInputController.class.getResource("/fxml/filepageview/annotation/AnnotationInput.fxml"));
        AnnotationInputController inputController = (AnnotationInputController) result.getController();
        inputController.setAnnotation(annotation);

        String title;
        if (annotation instanceof ReplyAnnotationBase) {
            title = "回复";
        } else if (annotation instanceof BookmarkAnnotation) {
            title = "书签";
        } else {
            title = "批注";
        }
        // The checkbox's visibility later decides whether its state is saved onto the annotation
        // type.
        inputController.skipDialogCheckBox.setVisible(showSkipDialogCheckBox);

        // The controller is passed as the content validator, so its doValidate decides whether the
        // input is accepted.
        DialogBuilder.CustomDialog dialog = DialogBuilder.create()
                .title(title)
                .modality(Modality.WINDOW_MODAL)
                .owner(ownerWindow)
                .content(result.getNode())
                .defaultNode(inputController.getDefaultNode())
                .contentValidator(inputController)
                .okCancelButton(DialogBuilder.HideOption.HIDE_DIALOG_AFTER_EVENT_HANDLER, okActionEvent -> {
                    // The final text is copied from both areas here, which also covers edits still
                    // waiting on the delayed update.
                    annotation.setComment(inputController.getUserComment());
                    annotation.setCorrection(inputController.getUserCorrection());
                    if (annotation instanceof BookmarkAnnotation) {
                        String bookmarkTitle = inputController.titleComboBox.getValue();
                        annotation.setParamsString(bookmarkTitle);
                        // A null title, meaning none was chosen, is still stored as the params
                        // string but is not saved to preferences.
                        if (bookmarkTitle != null) {
                            savePageBookmarkPreferences(bookmarkTitle, annotation.getColor());
                        }
                    }
                    if (inputController.skipDialogCheckBox.isVisible()) {
                        annotation.getType().setSkipInputDialog(inputController.skipDialogCheckBox.isSelected());
                    }
                    okCallback.run();
                }).build();
        // The hidden handler runs cancelCallback for any result other than OK, which includes
        // closing the window.
        dialog.showInWindow(ownerWindow);
        dialog.setOnHidden(e->{
            if (dialog.getResult() != ButtonType.OK) {
                cancelCallback.run();
            }
        });
    }

    /**
     * Saves the last title and the title's color as "r,g,b", scaling each channel to 0–255 with
     * truncation, so a red of 0.5 gives 127. Predefined titles keep only their color; a custom
     * title is added once to the "|"-separated titleOptions, so "" becomes "X" and then "X|Y".
     */
    private static void savePageBookmarkPreferences(String bookmarkTitle, Color bookmarkColor) {
        Preferences pref = PreferenceManager.settingNode().node("pageBookmark");
        pref.put("lastTitle", bookmarkTitle);
        int r = (int) (bookmarkColor.getRed() * 255);
        int g = (int) (bookmarkColor.getGreen() * 255);
        int b = (int) (bookmarkColor.getBlue() * 255);
        pref.put("titleColor_"+bookmarkTitle, r+","+g+","+b);

        if (PREDEFINED_TITLES.containsKey(bookmarkTitle)) {
            return;
        }

        String titleOptions = pref.get("titleOptions", "");
        StringTokenizer st = new StringTokenizer(titleOptions, "|");
        while (st.hasMoreTokens()) {
            if (bookmarkTitle.equals(st.nextToken())) {
                return;
            }
        }
        titleOptions = titleOptions.isEmpty() ? bookmarkTitle : titleOptions + "|" + bookmarkTitle;
        pref.put("titleOptions", titleOptions);
    }

    /**
     * 检测在用户输入备注的提示文本中是否包含需要特殊处理进行输入的字符（如: 康熙部首）
     * @return true表示包含特殊字符且用户未确认继续; 否则返回false
     */
    private boolean checkSpecialCharacters() {
        // Checks only visible, non-empty areas, joining the correction text and the comment text
        // with a newline.
        StringBuilder buf = new StringBuilder();
        if (correctionTextArea.isVisible() && !Util.isNullOrEmpty(correctionTextArea.getText())) {
            buf.append(correctionTextArea.getText());
        }
        if (commentTextArea.isVisible() && !Util.isNullOrEmpty(commentTextArea.getText())) {
            if (buf.length() > 0) {
                buf.append("\n");
            }
            buf.append(commentTextArea.getText());
        }
        // The confirm dialog opens only when a special character is found; the method returns
        // true, which blocks OK, only when the user declines.
        return containsSpecialCharacters(buf) && !confirmSpecialCharactersInput(buf);
    }

    /**
     * Looks for any char in the Kangxi Radicals range 0x2F00–0x2FD5 or the CJK Radicals Supplement
     * range 0x2E80–0x2EF3; null or empty text gives false.
     */
    private boolean containsSpecialCharacters(final CharSequence text) {
        if (text == null) {
            return false;
        }
        for (int i=0; i<text.length(); i++) {
            char c = text.charAt(i);
            if ((c>=0x2f00 && c<= 0x2fd5) || (c>=0x2e80 && c<= 0x2ef3)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("Duplicates")
    private boolean confirmSpecialCharactersInput(final CharSequence text) {
        // Splits the text into runs: normal runs become plain Text and special runs become red
        // Text, each run added when the other kind starts, so "a⼀b" gives three nodes with the
        // middle one red.
        TextFlow textFlow = new TextFlow();
        StringBuilder normalCharBuf = new StringBuilder();
        StringBuilder specialCharBuf = new StringBuilder();

        for (int i=0; i<text.length(); i++) {
            char c = text.charAt(i);
            if ((c>=0x2f00 && c<= 0x2fd5) || (c>=0x2e80 && c<= 0x2ef3)) {
                specialCharBuf.append(c);
                if (normalCharBuf.length() > 0) {
                    textFlow.getChildren().add(new Text(normalCharBuf.toString()));
                    normalCharBuf.setLength(0);
                }
            } else {
                normalCharBuf.append(c);
                if (specialCharBuf.length() > 0) {
                    Text t = new Text(specialCharBuf.toString());
                    t.setFill(Color.RED);
                    textFlow.getChildren().add(t);
                    specialCharBuf.setLength(0);
                }
            }
        }

        // At the end only one buffer can still hold characters, because the last character already
        // flushed the other one, so the else-if flushes whichever is left.
        if (normalCharBuf.length() > 0) {
            textFlow.getChildren().add(new Text(normalCharBuf.toString()));
            normalCharBuf.setLength(0);
        } else if (specialCharBuf.length() >0) {
            Text t = new Text(specialCharBuf.toString());
            t.setFill(Color.RED);
            textFlow.getChildren().add(t);
            specialCharBuf.setLength(0);
        }
        // The correction area supplies the owner window; setVisible(false) keeps it in the scene
        // graph.
        return FXUtil.showConfirm(correctionTextArea.getScene().getWindow(), "输入的文本中包含一些特殊字符, 您确定要继续吗?", textFlow);
    }

    /**
     * isShortcutDown covers Ctrl, or Cmd on macOS, and firing the OK button behaves like clicking
     * it.
     */
    @FXML
    void onInputFieldKeyPressed(KeyEvent keyEvent) {
        // ctrl+Enter 作为确定按钮触发的快捷键
        if (keyEvent.getCode() == KeyCode.ENTER && keyEvent.isShortcutDown()) {
            DialogPane dialogPane = FXUtil.getAncestorOfClass(DialogPane.class, commentTextArea);
            Button okButton = (Button) dialogPane.lookupButton(ButtonType.OK);
            okButton.fire();
        }
    }

    /**
     * Returning false keeps the dialog open. The title check runs first, so an over-long title
     * never reaches the special-character prompt; on success any visible error popup is hidden.
     */
    @Override
    public boolean doValidate() {
        if (checkBookmarkTitle()) {
            return false;
        }
        if (checkSpecialCharacters()) {
            return false;
        }
        if (errorMsgPopover.isShowing()) {
            errorMsgPopover.hide();
        }
        return true;
    }

    /**
     * Returns true to reject the input: a bookmark title such as "ABCD", with length 4 (in UTF-16
     * units), shows an error alert.
     */
    private boolean checkBookmarkTitle() {
        if (annotation instanceof BookmarkAnnotation) {
            String title = titleComboBox.getValue();
            if (title != null && title.length()> 3) {
                FXUtil.showAlert(Alert.AlertType.ERROR, FXUtil.getWindow(titleComboBox), "标题长度不能超过3个字符!");
                return true;
            }
        }
        return false;
    }

    /**
     * A saved "titleColor_" preference for the title wins, then the predefined default, and
     * otherwise the color stays unchanged; for example "0,157,0" becomes Color(0, 157/255.0, 0, 1)
     * in both the picker and the annotation.
     */
    @FXML
    void onTitleChange() {
        String title = titleComboBox.getValue();

        Preferences pref = PreferenceManager.settingNode().node("pageBookmark");
        String color = pref.get("titleColor_"+title, null);
        if (Util.isNullOrEmpty(color)) {
            if (PREDEFINED_TITLES.containsKey(title)) {
                Color c = PREDEFINED_TITLES.get(title);
                colorPicker.setValue(c);
                annotation.setColor(c);
            }
        } else {
            if (!Util.isNullOrEmpty(color)) {
                int t1 = color.indexOf(',');
                int t2 = color.indexOf(',', t1+1);
                // A value without two commas is ignored, and the color stays unchanged.
                if (t1 != -1 && t2 != -1) {
                    int r = Integer.parseInt(color.substring(0, t1));
                    int g = Integer.parseInt(color.substring(t1+1, t2));
                    int b = Integer.parseInt(color.substring(t2+1));
                    Color c = new Color(r/255.0, g/255.0, b/255.0, 1);
                    colorPicker.setValue(c);
                    annotation.setColor(c);
                }
            }
        }
    }
}
