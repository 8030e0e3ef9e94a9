/*
 * Carries the lowest and highest table indices of the dragged rows, serialized onto the dragboard
 * so that drop targets can reject drops inside that span.
 */
package com.galvovex.cloudplatform.client.ui.common.revise;

import java.io.Serializable;

import javafx.scene.input.DataFormat;

class DraggingFiles implements Serializable {
    /**
     * Both drag-over and drop handlers look up the payload under this format.
     */
    static final DataFormat FILE_DRAG_MIME_TYPE = new DataFormat("application/x-java-serialized-object");

    /**
     * Minimum Index of dragging files
     */
    private int minIndex;

    /**
     * Maximum Index of dragging files
     */
    private int maxIndex;

    DraggingFiles(int minIndex, int maxIndex) {
        this.minIndex = minIndex;
        this.maxIndex = maxIndex;
    }

    int getMaxIndex() {
        return maxIndex;
    }

    int getMinIndex() {
        return minIndex;
    }
}
