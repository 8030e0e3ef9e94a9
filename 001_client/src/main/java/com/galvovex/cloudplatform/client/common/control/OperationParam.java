/*
 * Immutable value handed to an operation callback when a link is clicked, holding the clicked
 * control, the item of its row and the chosen Operation.
 */
package com.galvovex.cloudplatform.client.common.control;

import javafx.scene.Node;

public class OperationParam<T> {
    private final Node control;
    private final T rowValue;
    private final Operation operation;

    public OperationParam(Node control, T rowValue, Operation operation) {
        this.control = control;
        this.rowValue = rowValue;
        this.operation = operation;
    }

    public Node getControl() {
        return control;
    }

    public T getRowValue() {
        return rowValue;
    }

    public Operation getOperation() {
        return operation;
    }
}
