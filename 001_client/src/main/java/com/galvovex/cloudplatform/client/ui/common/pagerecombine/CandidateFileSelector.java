/*
 * Source-file selector over a fixed list of candidate files shown in a single combo box. The first
 * candidate starts out selected. Temporary files can be added later at the front of the list, and
 * each one is selected as it is added. Every change of value requests a delayed call to the
 * registered callback, and getSelectedFile returns the current value, of whatever type the list
 * holds.
 */
package com.galvovex.cloudplatform.client.ui.common.pagerecombine;

import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.mrp.web.jsonEntity.pageRecombine.PageRecombineTempFile;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;

public class CandidateFileSelector implements PageRecombineSrcFileSelector {

    private final ComboBox<Object> fileComboBox = new ComboBox<>();

    private Runnable fileSelectChangeCallback;

    public CandidateFileSelector(List<?> candidateFiles) {
        fileComboBox.setMaxWidth(1000);
        fileComboBox.getItems().setAll(candidateFiles);
        if (!candidateFiles.isEmpty())
            fileComboBox.setValue(candidateFiles.get(0));

        // Labels use PageRecombineController.getFileName, and temporary files get the "临时文件/"
        // prefix so they stand apart from the other candidates.
        fileComboBox.setConverter(FXUtil.createStringConverter(f -> {
            String fileName = PageRecombineController.getFileName(f);
            if (f instanceof PageRecombineTempFile)
                fileName = "临时文件/" + fileName;
            return fileName;
        }));

        // The initial value is set before this listener is attached and while the callback is
        // still null, so construction never requests the callback.
        fileComboBox.valueProperty().addListener(o -> {
            if (fileSelectChangeCallback != null) {
                Util.requestDelayExecute("bookProofFileSelectorFileSelChange",
                        200, true, fileSelectChangeCallback);
            }
        });
    }

    @Override
    public Node getUINode() {
        return fileComboBox;
    }

    @Override
    public Object getSelectedFile() {
        return fileComboBox.getValue();
    }

    @Override
    public void setFileSelectChangeCallback(Runnable callback) {
        this.fileSelectChangeCallback = callback;
        callback.run();
    }

    /**
     * Inserting at index 0 and selecting the new file fires the listener, so the callback is
     * requested for the new file.
     */
    @Override
    public void addCandidateFile(PageRecombineTempFile tempFile) {
        fileComboBox.getItems().add(0, tempFile);
        fileComboBox.setValue(tempFile);
    }

    @Override
    public boolean isEmpty() {
        return fileComboBox.getItems().isEmpty();
    }
}
