/*
 * Values run 0 through 9 in declaration order.
 */
package com.galvovex.mrp.web.jsonEntity.enumpackage;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * 稿件（及校次）状态。JSON 中以 int 值表示；签发之前的状态值都小于 ISSUED。
 */
public enum ComponentState {
    ALL(0),
    BEFORE_TYPESETTING(1),
    TYPESETTING(2),
    TYPESET_MANAGER_PROOF(3),
    TYPESET_MANAGER_REFUSE(4),
    PROOFREADING(5),
    ALREADYREFUSE(6),
    ISSUED(7),
    PRINT_PROOF(8),
    DELETE(9);

    private final int value;

    ComponentState(int value) {
        this.value = value;
    }

    @JsonValue
    public int getValue() {
        return value;
    }
}
