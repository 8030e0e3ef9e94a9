/*
 * Declares an empty public class with no fields or methods.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

public class AnnotationSettingChangeEvent {
}
