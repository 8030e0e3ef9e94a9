package com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile;

/**
 * Identifies an annotation tool box: the proof-file window's own one, or one of the two sides of
 * the compare view. Its string form prefixes the tool box's preference keys and window marks.
 */
public enum AnnotationToolBoxId {
    /**
     * Written as "", so its keys are the plain ones ("showPageAnnotation" ...) that the one- and
     * two-page views read.
     */
    DEFAULT(""),
    /**
     * The compare sides get their own prefixes, so their preference keys and window marks stay
     * apart from DEFAULT's and from each other's.
     */
    CONTRAST_LEFT("CONTRAST_LEFT"),
    CONTRAST_RIGHT("CONTRAST_RIGHT");

    private final String keyPrefix;

    AnnotationToolBoxId(String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    @Override
    public String toString() {
        // The prefix is the string form, so changing toString() changes every key built from it.
        return keyPrefix;
    }
}
