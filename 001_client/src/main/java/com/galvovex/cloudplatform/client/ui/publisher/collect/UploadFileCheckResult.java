/*
 * Lays out a titled, vertically scrolling table of file paths paired with SameFileInfo results,
 * passing showCheck on to the table. The table is a public field, so callers can read back which
 * rows were left unchecked.
 */
package com.galvovex.cloudplatform.client.ui.publisher.collect;

import com.galvovex.mrp.web.jsonEntity.client.SameFileInfo;

import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.util.Pair;

/**
 * 重复文件的上传处理
 */
public class UploadFileCheckResult extends BorderPane {

    private ScrollPane scrollPane = new ScrollPane();

    /**
     * Public so callers can query check-box state, for example through getUnSelectedFilePaths.
     */
    public UploadFileCheckResultTableView tableView;

    public UploadFileCheckResult(List<Pair<String, SameFileInfo>> sameFilePathList, String title, boolean showCheck) {

       setTop(new Label(title));

       tableView = new UploadFileCheckResultTableView(showCheck);
       tableView.setFilePathList(sameFilePathList);

        // The scroll area sizes between 150 and 500 pixels high and never scrolls sideways.
        scrollPane.setMinHeight(150);
        scrollPane.setMaxHeight(500);
        scrollPane.setContent(tableView);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        setCenter(scrollPane);
        setMargin(scrollPane,new Insets(5,0,0,0));
    }
    /**
     * Defaults showCheck to true.
     */
    public UploadFileCheckResult(List<Pair<String,SameFileInfo>> filePathList, String message) {
        this(filePathList, message, true);
    }

}
