/*
 * Character-shift mark that only supplies the CHARACTER_SHIFT_UP type; the rest is inherited.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

public class CharacterShiftUpMark extends AbstractCharacterShiftMark {
    @Override
    public AnnotationType getType() {
        return AnnotationType.CHARACTER_SHIFT_UP;
    }
}
