/*
 * Lists file paths under a title in a scrolling column, as check boxes when showCheck is true and
 * as plain labels otherwise, and reports which check boxes the user left unticked.
 */
package com.galvovex.cloudplatform.client.ui.publisher.collect;

import java.util.List;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

public class UploadFileNameCheck extends BorderPane {

    private ScrollPane scrollPane = new ScrollPane();

    private VBox contentPane = new VBox(5);

    public UploadFileNameCheck(List<String> filePathList, String title, boolean showCheck) {
        setTop(new Label(title));
        contentPane.setPadding(new Insets(5));
        for (String filePath : filePathList) {
            contentPane.getChildren().add(showCheck ? new CheckBox(filePath) : new Label(filePath));
        }
        scrollPane.setMinHeight(150);
        scrollPane.setMaxHeight(500);
        scrollPane.setContent(contentPane);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        setCenter(scrollPane);
        setMargin(scrollPane,new Insets(5,0,0,0));
    }

    /**
     * Uses a fixed title saying the files already exist and asking how to handle them, with check
     * boxes shown.
     */
    public UploadFileNameCheck(List<String> filePathList) {
        this(filePathList, "以下文件已存在, 请选择处理方式", true);
    }

    /**
     * Casts every child to CheckBox, so this is only valid for instances built with showCheck
     * true; a Label child throws ClassCastException. Results keep list order, and an empty list
     * yields an empty result.
     */
    public List<String> getNotSelectedFilePaths() {
        return contentPane.getChildren().stream().map(node -> (CheckBox)node).
                filter(checkbox -> !checkbox.isSelected()).
                map(checkbox -> checkbox.getText()).
                collect(Collectors.toList());
    }
}
