package com.galvovex.cloudplatform.client.common.control;

import javafx.scene.control.ProgressIndicator;

/**
 * Indeterminate progress spinner used in cells, overlays and FXML.
 */
public class ProgressIndicatorFix extends ProgressIndicator {
    /**
     * Behaves like ProgressIndicator, whose default progress of -1 is indeterminate.
     */
    public ProgressIndicatorFix() {
        super();
    }
}
