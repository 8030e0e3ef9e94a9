/*
 * Declares what a page view must provide for annotation work: annotations and bookmarks from
 * caches, a permission check for adding or editing, tool actions keyed by AnnotationToolBoxId,
 * report export, listeners for schema-name and tool-type changes, and actions to run on dispose.
 */
package com.galvovex.cloudplatform.client.ui.common.page;

import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.AnnotationType;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageAnnotationCache;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.AnnotationToolBoxId;

import java.util.List;
import java.util.function.Consumer;

/**
 * 页面批注支持接口
 */
public interface PageAnnotationSupport {

    /**
     * Takes the cache to read from as a parameter, so the same call serves the bookmark cache and
     * the annotation cache; xid names the target.
     */
    List<PageAnnotation> getAnnotationsOfTarget(PageAnnotationCache annotationCache, String xid);

    boolean hasAnnotationAddOrEditPermission();

    void deActivateTools();

    PageAnnotationCache getPageBookmarkCache();

    PageAnnotationCache getPageAnnotationCache();

    void toggleAnnotationTool(AnnotationToolBoxId targetToolId, AnnotationType annotationType);

    void redrawAnnotation(AnnotationToolBoxId targetToolId, PageAnnotation annotation);

    void adjustAnnotation(AnnotationToolBoxId targetToolId, PageAnnotation annotation);

    void exportPageAnnotationReport(AnnotationToolBoxId targetToolId);

    /**
     * Listeners receive the schema name as a String, the same type getCurrentSchemaName returns.
     */
    void addSchemaChangeListener(Consumer<String> schemaNameListener);

    void addAnnotationToolTypeChangeListener(Consumer<AnnotationType> annotationTypeListener);

    String getCurrentSchemaName();

    void addDisposeAction(Runnable disposeAction);

}
