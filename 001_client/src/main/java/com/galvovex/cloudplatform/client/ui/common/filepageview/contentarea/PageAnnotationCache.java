/*
 * Keeps an in-memory copy of proof-file annotations, fetched from ReviseService with this cache's
 * filter type, in two maps. The first maps a file record id to its top-level annotations, with
 * replies attached to their parents. The second maps a "recordId_pageNo" key to that page's
 * top-level annotations and is filled lazily from the file list by getPageAnnotations. When the
 * cache listens on the EventBus, add, remove and update events that pass the filter are applied to
 * the lists already cached, so both maps keep pointing at the same instances. Call dispose to stop
 * receiving events.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListener;
import com.galvovex.cloudplatform.client.common.event.EventListenerRegistration;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.AnnotationType;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.BookmarkAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ReplyAnnotationBase;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.client.PageAnnotationFilterType;
import com.galvovex.mrp.web.jsonEntity.client.PageAnnotationJson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.stream.Collectors;

public class PageAnnotationCache implements EventListener<PageAnnotationEvent> {
    /**
     * Maps a file record id to its top-level annotations only; replies can be reached only through
     * their parents' reply lists.
     */
    private final Map<Integer, List<PageAnnotation>> annotationsCache = new HashMap<>();
    /**
     * Keys are fileProofRecordId + "_" + pageNo, so record 12 page 3 gives "12_3". A value may be
     * the shared immutable Collections.emptyList().
     */
    private final Map<String, List<PageAnnotation>> pageAnnotationCache = new HashMap<>();
    private final PageAnnotationFilterType filterType;
    /**
     * Null when the cache was built without listening; the cache then changes only through loads.
     */
    private final EventListenerRegistration eventReg;

    public PageAnnotationCache(PageAnnotationFilterType filterType, boolean listenToEvent) {
        this.filterType = filterType;
        if (listenToEvent) {
            this.eventReg = EventBus.getInstance().addEventListener(PageAnnotationEvent.class, this, null);
        } else {
            this.eventReg = null;
        }
    }

    /**
     * Returns null when the response is missing, has a non-zero code or carries no data;
     * getProofFileAnnotations then caches nothing.
     */
    private List<PageAnnotation> getPageAnnotationsFromServer(Integer key) {
        ReviseService reviseSvc = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
        ClientResponse<List<PageAnnotationJson>> annotationResp = reviseSvc.getFileAnnotations(key,filterType);
        if (annotationResp == null || annotationResp.getCode() != 0 || annotationResp.getData() == null) {
            return null;
        }
        Map<Integer, PageAnnotation> idAnnotationMap = new HashMap<>();
        List<PageAnnotation> annotations = new ArrayList<>();
        for(PageAnnotationJson annotationJson: annotationResp.getData()) {
            // A type code with no matching AnnotationType falls back to UNKNOWN. An annotation
            // whose type creates null is skipped entirely.
            AnnotationType type = Arrays.stream(AnnotationType.values())
                    .filter(t->t.getValue()==annotationJson.getType()).findFirst().orElse(null);
            if (type == null) {
                type = AnnotationType.UNKNOWN;
            }
            PageAnnotation annotation = type.createAnnotation();
            if (annotation != null) {
                annotation.updateFromJson(annotationJson);
                annotations.add(annotation);
                // If two annotations share an id, the later one replaces the earlier in this map,
                // so replies attach to the later one.
                idAnnotationMap.put(annotation.getId(), annotation);
            }
        }
        // Replies are linked in a second pass so that a reply can find a parent listed after it in
        // the response.
        for(PageAnnotation annotation: annotations) {
            if (annotation instanceof ReplyAnnotationBase) {
                int replyToId = annotation.getReplyTo();
                PageAnnotation parent = idAnnotationMap.get(replyToId);
                if (parent != null) {
                    parent.addReply((ReplyAnnotationBase)annotation);
                }
            }
        }

        // Every reply is dropped from the top level, including any whose parent was not found;
        // such a reply is then absent from the cache.
        annotations.removeIf(a->a instanceof ReplyAnnotationBase);
        return annotations;
    }

    /**
     * computeIfAbsent records nothing when the loader returns null, so a failed fetch is tried
     * again on the next call. The returned list is the cached instance, so callers see later event
     * changes in it.
     */
    public synchronized List<PageAnnotation> getProofFileAnnotations(int fileProofRecordId) {
        return annotationsCache.computeIfAbsent(fileProofRecordId, this::getPageAnnotationsFromServer);
    }

    /**
     * Loads the file list first if needed. A reply is attached under the annotation found for its
     * replyTo id at any depth and never enters the page map. A top-level annotation is added to
     * both lists unless an equal one is already there.
     */
    private synchronized void addPageAnnotation(PageAnnotation pageAnnotation) {
        List<PageAnnotation> annotations = getProofFileAnnotations(pageAnnotation.getFileProofRecordId());
        if (annotations != null) {
            if (pageAnnotation instanceof ReplyAnnotationBase) {
                PageAnnotation parent = findAnnotationById(annotations, pageAnnotation.getReplyTo());
                if (parent != null) {
                    parent.addReply((ReplyAnnotationBase)pageAnnotation);
                }
            } else {
                if (!annotations.contains(pageAnnotation)) {
                    annotations.add(pageAnnotation);
                }
            }
        }
        if (pageAnnotation instanceof ReplyAnnotationBase) {
            return;
        }

        String key = pageAnnotation.getFileProofRecordId()+"_"+ pageAnnotation.getPageNo();
        List<PageAnnotation> pageAnnotations = pageAnnotationCache.get(key);
        // Only a page that is already cached is updated. An uncached page is built later from the
        // file list, which already holds the annotation.
        if (pageAnnotations != null) {
            // An empty entry may be the immutable Collections.emptyList() stored by
            // getPageAnnotations, so it is swapped for a fresh list before adding.
            if (pageAnnotations.isEmpty()) {
                pageAnnotations = new ArrayList<>(1);
                pageAnnotationCache.put(key, pageAnnotations);
            }
            if (!pageAnnotations.contains(pageAnnotation)) {
                pageAnnotations.add(pageAnnotation);
            }
        }
    }

    /**
     * Searches depth first, checking each annotation and then its replies. It returns the first
     * match, or null for a null or empty list.
     */
    private PageAnnotation findAnnotationById(List<? extends PageAnnotation> annotations, int id) {
        if (!Util.isNullOrEmpty(annotations)) {
            for (PageAnnotation annotation : annotations) {
                if (annotation.getId() == id) {
                    return annotation;
                }
                PageAnnotation p = findAnnotationById(annotation.getReplies(), id);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Mirrors addPageAnnotation: a reply is detached from its parent, while a top-level annotation
     * is removed by equality from the file list and by id from the page list.
     */
    private synchronized void removePageAnnotation(PageAnnotation pageAnnotation) {
        List<PageAnnotation> annotations = getProofFileAnnotations(pageAnnotation.getFileProofRecordId());
        if (annotations != null) {
            if (pageAnnotation instanceof ReplyAnnotationBase) {
                PageAnnotation parent = findAnnotationById(annotations,pageAnnotation.getReplyTo());
                if (parent!=null) {
                    parent.removeReply((ReplyAnnotationBase) pageAnnotation);
                }
            } else {
                annotations.remove(pageAnnotation);
            }
        }
        String key = pageAnnotation.getFileProofRecordId()+"_"+ pageAnnotation.getPageNo();
        List<PageAnnotation> pageAnnotations = pageAnnotationCache.get(key);
        if (pageAnnotations != null) {
            pageAnnotations.removeIf(pa->pa.getId()==pageAnnotation.getId());
        }
    }

    /**
     * Unlike add and remove, this never loads from the server; it only replaces instances already
     * held, matched by id.
     */
    private synchronized void updatePageAnnotation(PageAnnotation pageAnnotation) {
        int id = pageAnnotation.getId();
        int fileProofRecordId = pageAnnotation.getFileProofRecordId();
        int pageNo = pageAnnotation.getPageNo();

        List<PageAnnotation> fileAnnotations = annotationsCache.get(fileProofRecordId);
        if (fileAnnotations != null && pageAnnotation instanceof ReplyAnnotationBase) {
            // A reply lives inside its parent, so it is swapped there, keeping its place among the replies.
            PageAnnotation parent = findAnnotationById(fileAnnotations, pageAnnotation.getReplyTo());
            PageAnnotation old = parent == null ? null : findAnnotationById(parent.getReplies(), id);
            if (old instanceof ReplyAnnotationBase && old != pageAnnotation) {
                // The replies are copied first, so the loop walks a snapshot while every reply is
                // removed from the parent and re-added, with the new instance in place of the old.
                List<ReplyAnnotationBase> replies = new ArrayList<>(parent.getReplies());
                replies.forEach(parent::removeReply);
                for (ReplyAnnotationBase reply : replies) {
                    parent.addReply(reply == old ? (ReplyAnnotationBase) pageAnnotation : reply);
                }
            }
        } else if (fileAnnotations != null) {
            // Only the first annotation with a matching id is replaced.
            ListIterator<PageAnnotation> iter = fileAnnotations.listIterator();
            while(iter.hasNext()) {
                PageAnnotation pa = iter.next();
                if (pa.getId()==id) {
                    iter.set(pageAnnotation);
                    break;
                }
            }
        }

        // The key uses the annotation's current page number, so only the list cached under that
        // page is searched.
        String key = fileProofRecordId+"_"+pageNo;
        List<PageAnnotation> pageAnnotations = pageAnnotationCache.get(key);
        if (pageAnnotations != null) {
            ListIterator<PageAnnotation> iter = pageAnnotations.listIterator();
            while(iter.hasNext()) {
                PageAnnotation pa = iter.next();
                if (pa.getId()==id) {
                    iter.set(pageAnnotation);
                    break;
                }
            }
        }
    }

    /**
     * For record 12, page 3 the key is "12_3". On a miss, the page list is filtered from the file
     * list, which is loaded if needed, and then stored. A page with no annotations stores
     * Collections.emptyList().
     */
    public synchronized List<PageAnnotation> getPageAnnotations(FilePageJson page) {
        String key = page.getFileProofRecordId() + "_" + page.getPageNo();
        List<PageAnnotation> annotations = pageAnnotationCache.get(key);
        if (annotations == null) {
            List<PageAnnotation> fileAnnotations = getProofFileAnnotations(page.getFileProofRecordId());
            // An empty list is stored even when the file fetch failed, so later calls for this
            // page return it without another fetch.
            if (Util.isNullOrEmpty(fileAnnotations)) {
                annotations = Collections.emptyList();
            } else {
                annotations = fileAnnotations.stream().filter(pa->pa.getPageNo()==page.getPageNo()).collect(Collectors.toList());
                if (annotations.isEmpty()) {
                    annotations = Collections.emptyList();
                }
            }
            pageAnnotationCache.put(key, annotations);
        }
        return annotations;
    }

    @Override
    public void onEvent(PageAnnotationEvent event) {
        PageAnnotation pageAnnotation = event.getPageAnnotation();
        // Check whether the event is accepted by our filter
        if (filterType != PageAnnotationFilterType.ALL) {
            // ONLY_BOOK_MARK passes only BookmarkAnnotation and NO_BOOK_MARK passes everything
            // else. Any filter value other than these two and ALL rejects every event.
            if (!(filterType == PageAnnotationFilterType.ONLY_BOOK_MARK && pageAnnotation instanceof BookmarkAnnotation)
             && !(filterType == PageAnnotationFilterType.NO_BOOK_MARK && !(pageAnnotation instanceof BookmarkAnnotation))) {
                return;
            }
        }

        // Any event type other than ADD and REMOVE is handled as an update.
        if (event.getType() == PageAnnotationEvent.ADD) {
            addPageAnnotation(pageAnnotation);
        } else if (event.getType() == PageAnnotationEvent.REMOVE) {
            removePageAnnotation(pageAnnotation);
        } else {
            updatePageAnnotation(pageAnnotation);
        }
    }

    /**
     * Stops event delivery; the cached lists stay as they are.
     */
    public void dispose() {
        if (eventReg != null) {
            eventReg.removeEventListener();
        }
    }
}
