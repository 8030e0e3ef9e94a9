/*
 * Static helpers that build and rearrange the annotation drop-down menu, save one page annotation
 * to the server, and export an annotation report. initAnnotationMenuItems creates one item per
 * selectable annotation type plus an "other" submenu and stores that submenu in the button's
 * properties. It then calls moveAnnotationMenuItems, which reads the submenu back and splits items
 * between the top level and the submenu; setAnnotationMenuItemsVisible acts on the same items.
 * createOrUpdatePageAnnotation turns a PageAnnotation into JSON, creates or updates it through
 * ReviseService and announces the result on the EventBus. exportPageAnnotationReport turns the
 * dialog's page choice into explicit page numbers before running the report task behind a progress
 * dialog.
 */
package com.galvovex.cloudplatform.client.ui.common.page;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.control.CommonProgressDialog;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.event.PageStateChangedEvent;
import com.galvovex.cloudplatform.client.ui.common.event.ProofFileStatusChangedEvent;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.AnnotationType;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.SelectPageAnnotationEvent;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.UnknownAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.report.AnnotationReportOptionsController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.report.ClientAnnotationReportTask;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageAnnotationCache;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageAnnotationEvent;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.mrp.web.jsonEntity.AnnotationReportOptions;
import com.galvovex.mrp.web.jsonEntity.PageNoRangeType;
import com.galvovex.mrp.web.jsonEntity.client.AnnotationOtherParams;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.PageAnnotationFilterType;
import com.galvovex.mrp.web.jsonEntity.client.PageAnnotationJson;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.enumpackage.FileProofState;
import com.galvovex.mrp.web.jsonEntity.proof.FilePageStateJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.tuple.Pair;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.stage.Window;

public class PageAnnotationTool {
    /**
     * 设置批注菜单项可见性
     * @param annotationMenuItem 批注菜单按钮
     * @param visible 可见性
     */
    public static void setAnnotationMenuItemsVisible(MenuButton annotationMenuItem, boolean visible) {
        for(MenuItem menuItem : annotationMenuItem.getItems()) {
            // Items created by initAnnotationMenuItems carry their AnnotationType as user data;
            // together with the "other" submenu, these are the only items toggled, and separators
            // and any other items keep their visibility.
            if(menuItem.getUserData() != null || (menuItem instanceof Menu && menuItem.getText().equals("其他"))) {
                menuItem.setVisible(visible);
            }
        }

        FXUtil.separatorMenuItemAdjust(annotationMenuItem.getItems());
    }

    /**
     * 移动批注菜单项
     * @param annotationMenuButton 批注菜单
     */
    public static void moveAnnotationMenuItems(MenuButton annotationMenuButton) {
        // Collects every annotation-type item, whether at the top level or already inside the
        // submenu, so the rebuild below places each one again no matter where an earlier call put
        // it.
        LinkedHashMap<AnnotationType, MenuItem> typeMenuItemMap = new LinkedHashMap<>();
        // The submenu must already have been stored under this key by initAnnotationMenuItems; the
        // loop below reads its items without a null check.
        Menu otherMenu = (Menu)annotationMenuButton.getProperties().get("OtherAnnotationsMenu");
        for(MenuItem menuItem : annotationMenuButton.getItems()) {
            AnnotationType annotationType = (AnnotationType)menuItem.getUserData();
            if(annotationType != null) typeMenuItemMap.put(annotationType, menuItem);
        }
        for(MenuItem menuItemInOther : otherMenu.getItems()) {
            AnnotationType aType = (AnnotationType)menuItemInOther.getUserData();
            typeMenuItemMap.put(aType, menuItemInOther);
        }

        List<String> commonAnnotationTypes = AnnotationType.getCommonAnnotationTypeNames();
        // All type items are removed from both places before being re-added in AnnotationType
        // declaration order, so repeated calls rebuild the layout from scratch.
        annotationMenuButton.getItems().removeAll(typeMenuItemMap.values());
        otherMenu.getItems().clear();

        // Insertion starts just before the item preceding the submenu and moves forward with each
        // insert. For example, with [A, separator, other] left after removal, the index of "other"
        // is 2, so common items go in at 1, 2 and onward, between A and the separator, keeping
        // their relative order.
        int inertPos = annotationMenuButton.getItems().indexOf(otherMenu) - 1;
        for(AnnotationType type : AnnotationType.values()) {
            MenuItem mi = typeMenuItemMap.get(type);
            if(mi != null) {
                //设置MenuItem文本
                mi.setText(getAnnotationMenuItemText(type));
                if(commonAnnotationTypes.contains(type.name())) {
                    //把属于常用批注类型的MenuItem插入未加移动过的单个批注工具栏项之前，保持位置不变
                    annotationMenuButton.getItems().add(inertPos++, mi);
                }
                else {
                    //把其他类型的MenuItem插入“其他”Menu中，按照AnnotationType默认的顺序排列
                    otherMenu.getItems().add(mi);
                }
            }
        }

        FXUtil.separatorMenuItemAdjust(annotationMenuButton.getItems());
    }

    private static String getAnnotationMenuItemText(AnnotationType annotationType) {
        // With a shortcut, the name is padded with the tail of the fixed padding string starting
        // at the name's length; a 3-character name gets the last 5 of the 8 padding characters, so
        // every shortcut starts after 8 characters.
        String menuItemText = annotationType.getDisplayName();
        String shortCut = annotationType.getShortCut();
        if (!Util.isNullOrEmpty(shortCut)) {
            //在menuItemText后填充空格，使得显示时快捷键能够竖向对齐
            menuItemText = menuItemText + "\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000".substring(menuItemText.length()) + shortCut;
        }
        // Types without a shortcut show their display name alone.
        return menuItemText;
    }

    /**
     * 初始化页面批注菜单项
     *
     * @param annotationMenuButton    页面批注菜单按钮
     * @param toggleAnnotationTool 打开或关闭页面批注工具回调
     */
    public static void initAnnotationMenuItems(MenuButton annotationMenuButton,
                                         Consumer<AnnotationType> toggleAnnotationTool) {
        // New items are appended after any items the button already has, followed by a separator
        // and the submenu.
        ObservableList<MenuItem> menuItems = annotationMenuButton.getItems();
        Menu otherAnnotationsMenu = new Menu("其他");
        for(AnnotationType annotationType : AnnotationType.values()) {
            // These types get no menu item at all, so moveAnnotationMenuItems never sees them
            // either.
            if(annotationType == AnnotationType.UNKNOWN || annotationType == AnnotationType.REPLY ||
                    annotationType == AnnotationType.CANCEL || annotationType == AnnotationType.UNDO_CANCEL ||
                    annotationType == AnnotationType.BOOK_MARK) { //不显示未知类型批注，
                // 回复、作废、取消作废不能在批注菜单下手动添加，即使添加了也是无效的
                // 书签批注由书签按钮进行控制
                continue;
            }
            MenuItem menuItem = new MenuItem();
            //user data用于标识annotation type
            menuItem.setUserData(annotationType);
            // The icon comes from a CSS graphic URL built from the type's icon file name under the
            // annotation images folder.
            menuItem.setStyle("-fx-graphic:url('/images/filepageview/annotation/" + annotationType.getIconFileName() + "')");
            // Each item captures its own loop value of annotationType, so the callback receives
            // that item's type.
            menuItem.setOnAction(event -> toggleAnnotationTool.accept(annotationType));
            menuItems.add(menuItem);
        }

        menuItems.add(new SeparatorMenuItem());
        menuItems.add(otherAnnotationsMenu);
        // This property key is how moveAnnotationMenuItems finds the submenu again.
        annotationMenuButton.getProperties().put("OtherAnnotationsMenu",
                otherAnnotationsMenu);

        // Moves non-common types into the submenu and sets every item's text, which the loop above
        // left empty.
        PageAnnotationTool.moveAnnotationMenuItems(annotationMenuButton);
    }

    /**
     * Returns true only when the server hands back the saved annotation; a failing call, a
     * non-zero code, empty data or any exception returns false and fires no events.
     */
    public static boolean createOrUpdatePageAnnotation(PageAnnotation pageAnnotation, boolean edit) {
        ReviseService reviseSvc = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);

        int annotationType = pageAnnotation.getType().getValue();
        if(annotationType == AnnotationType.UNKNOWN.getValue()) {
            // An annotation typed UNKNOWN is sent with the real type it keeps, and the cast
            // assumes any UNKNOWN-typed annotation is an UnknownAnnotation.
            annotationType = ((UnknownAnnotation) pageAnnotation).getRealAnnotationType();
        }

        PageAnnotationJson pageAnnotationJson = new PageAnnotationJson();
        pageAnnotationJson.setFileProofRecordId(pageAnnotation.getFileProofRecordId());
        pageAnnotationJson.setPageNo(pageAnnotation.getPageNo());
        pageAnnotationJson.setAuthorId(pageAnnotation.getAuthorId());
        pageAnnotationJson.setAuthorName(pageAnnotation.getAuthorName());
        pageAnnotationJson.setId(pageAnnotation.getId());
        pageAnnotationJson.setType(annotationType);
        pageAnnotationJson.setLineWidth(pageAnnotation.getLineWidth());
        pageAnnotationJson.setFont(pageAnnotation.getFont());
        pageAnnotationJson.setColor(PageAnnotation.colorToInt(pageAnnotation.getColor()));
        pageAnnotationJson.setComment(pageAnnotation.getComment());
        pageAnnotationJson.setCorrection(pageAnnotation.getCorrection());
        pageAnnotationJson.setParams(pageAnnotation.getParamsString());
        pageAnnotationJson.setCancelled(pageAnnotation.isCancelled());
        pageAnnotationJson.setReplyTo(pageAnnotation.getReplyTo());
        // Comment box position and width are sent as a JSON string; if serialising fails the field
        // is set to null and the save still goes ahead.
        AnnotationOtherParams otherParamsObj = new AnnotationOtherParams();
        otherParamsObj.setCommentOffsetX(pageAnnotation.getCommentOffsetX());
        otherParamsObj.setCommentOffsetY(pageAnnotation.getCommentOffsetY());
        otherParamsObj.setCommentBoxWidth(pageAnnotation.getCommentBoxWidth());
        try {
            pageAnnotationJson.setOtherParams(Util.getObjectMapper().writeValueAsString(otherParamsObj));
        }
        catch(JsonProcessingException e) {
            e.printStackTrace();
            pageAnnotationJson.setOtherParams(null);
        }

        PageAnnotationJson annotationJson = null;
        List<Integer> setToRefusedPageNoList = null;
        try {
            // The id alone chooses update (id > 0) or create; the edit parameter only decides
            // which event is fired afterwards.
            if(pageAnnotation.getId() > 0) {
                //修改页面批注
                ClientResponse<Pair<PageAnnotationJson,Boolean>> resp = reviseSvc.updateAnnotation(pageAnnotationJson);
                // The update counts as successful only with code 0 and a non-null annotation in
                // the pair; a true second value marks just this annotation's page for refusal.
                if(resp != null && resp.getCode() == 0 && resp.getData() != null
                        && resp.getData().getValue1() != null) {
                    annotationJson = resp.getData().getValue1();
                    if(resp.getData().getValue2() != null && resp.getData().getValue2()) {
                        //将批注页改为驳回状态
                        setToRefusedPageNoList = Collections.singletonList(annotationJson.getPageNo());
                    }
                }
            }
            else {
                //创建页面批注
                ClientResponse<Pair<List<PageAnnotationJson>, List<Integer>>> resp =
                        reviseSvc.createAnnotation("", pageAnnotationJson);
                if(resp != null && resp.getCode() == 0 && resp.getData() != null &&
                        !Util.isNullOrEmpty(resp.getData().getValue1())) {
                    // Only the first returned annotation is used; the second value of the pair is
                    // the list of page numbers to mark as refused.
                    annotationJson = resp.getData().getValue1().get(0);
                    setToRefusedPageNoList = resp.getData().getValue2();
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }

        if(annotationJson != null) {
            // The caller's annotation object is refreshed from the server's JSON before the events
            // carry it, so listeners get the server's version.
            pageAnnotation.updateFromJson(annotationJson);

            //更新批注显示样式
            pageAnnotation.updateStyle();

            // These events fire synchronously on the calling thread, while the selection event
            // that follows is queued with Platform.runLater onto the FX thread.
            if (edit) {
                //修改批注，更新被修改的批注
                EventBus.getInstance().fireEvent(new PageAnnotationEvent(2,
                        pageAnnotation));
            } else {
                //添加批注，将新添加的批注加入缓存
                EventBus.getInstance().fireEvent(new PageAnnotationEvent(0,
                        pageAnnotation));
            }

            //将添加或修改后的批注设置为选中状态
            Platform.runLater(() -> EventBus.getInstance().fireEvent(new SelectPageAnnotationEvent(
                    pageAnnotation, 1)));

            // One page-state event fires for each refused page number, tagged with the current
            // user name; journal clients also get a status event per page, so three refused pages
            // produce three PROCESSING events for the same file.
            if(!Util.isNullOrEmpty(setToRefusedPageNoList)) {
                String currentUserName = GlobalVars.USER_NAME_PROPERTY.get();
                for(int pageNo : setToRefusedPageNoList) {
                    //设置页面状态为驳回
                    EventBus.getInstance().fireEvent(new PageStateChangedEvent(new PageStateChangedEvent.Record(
                            pageAnnotation.getFileProofRecordId(), pageNo, FilePageStateJson.REFUSED.getValue(),
                            currentUserName)));

                    if(GlobalVars.isJournalClient()) {
                        //文件修改状态变为修改中
                        EventBus.getInstance().fireEvent(new ProofFileStatusChangedEvent(
                                pageAnnotation.getFileProofRecordId(), FileProofState.PROCESSING));
                    }
                }
            }

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * 导出批注报告
     * @param window 窗口
     * @param proofVersionNo 版本号
     * @param fileProofRecord 当前校次记录
     * @param currentPages 当前显示的页面列表
     * @param reportOpenCallback 报告打开回调
     */
    public static void exportPageAnnotationReport(Window window, String proofVersionNo,
                                                  FileProofRecordJson fileProofRecord, List<ResourceFilePage> currentPages,
                                                  Runnable reportOpenCallback) {
        //判断该文件是否有批注
        PageAnnotationCache cache = new PageAnnotationCache(PageAnnotationFilterType.NO_BOOK_MARK, false);
        // A fresh cache that filters out bookmarks is used, so a file with bookmarks but no
        // annotations still gets the alert and no dialog.
        List<PageAnnotation> annotations = cache.getProofFileAnnotations(fileProofRecord.getId());
        if(annotations == null || annotations.isEmpty()) {
            //当前文件无批注
            FXUtil.showAlert(Alert.AlertType.INFORMATION, window, "当前文件中没有批注!");
            return;
        }

        //获取所有页面
        List<? extends ResourceFilePage> allPages = fileProofRecord.getPages();
        // The last argument is whether currentPages is null or empty; a null result from the
        // dialog ends the export without creating a task.
        AnnotationReportOptions options = AnnotationReportOptionsController.showReportOptionsDialog(window,
                proofVersionNo, fileProofRecord.getBookfsName(), allPages, Util.isNullOrEmpty(currentPages));
        if(options != null) {
            // All three preset ranges are rewritten as SPECIFIED_PAGES, with one single-element
            // array per page; pages 1, 2 and 5 become [[1], [2], [5]]. Any other range type is
            // passed on unchanged.
            if(options.getPageNoRangeType() == PageNoRangeType.ALL_PAGES.getValue()) {
                //改为指定页码
                List<int[]> pageRanges = allPages.stream().map(page -> new int[]{page.getPageNo()})
                        .collect(Collectors.toList());
                options.setPageNoRangeType(PageNoRangeType.SPECIFIED_PAGES.getValue());
                options.setPageNoRange(pageRanges);
            }
            else if(options.getPageNoRangeType() == PageNoRangeType.CURRENT_PAGES.getValue()) {
                //改为指定页码
                List<int[]> pageRanges = currentPages.stream().map(page -> new int[]{page.getPageNo()})
                        .collect(Collectors.toList());
                // Choosing current pages relies on currentPages being non-null, since it is
                // streamed without a check.
                options.setPageNoRangeType(PageNoRangeType.SPECIFIED_PAGES.getValue());
                options.setPageNoRange(pageRanges);
            }
            else if(options.getPageNoRangeType() == PageNoRangeType.ANNOTATED_PAGES.getValue()) {
                //包含批注页
                List<? extends ResourceFilePage> pages = allPages.stream()
                        .filter(page -> annotations.stream().anyMatch(annotation -> annotation.getPageNo() == page.getPageNo()))
                        .collect(Collectors.toList());
                //改为指定页码
                List<int[]> pageRanges = pages.stream()
                        .map(page -> new int[]{page.getPageNo()})
                        .collect(Collectors.toList());
                // Only pages in allPages that have at least one annotation with the same page
                // number are kept, in allPages order.
                options.setPageNoRangeType(PageNoRangeType.SPECIFIED_PAGES.getValue());
                options.setPageNoRange(pageRanges);
            }

            ClientAnnotationReportTask task = new ClientAnnotationReportTask(window,
                    fileProofRecord.getId(), options, proofVersionNo, fileProofRecord.getBookfsName());
            // The callback runs only when the task succeeds; a failed or cancelled report does not
            // call it.
            if(reportOpenCallback != null)  task.setOnSucceeded(event -> reportOpenCallback.run());
            CommonProgressDialog progressDialog = new CommonProgressDialog(window, "生成报告", task);
            // The task's thread starts only once the dialog is shown, so the progress dialog is on
            // screen before work begins.
            progressDialog.setOnShown(event -> new Thread(task).start());
            progressDialog.show();
        }
    }

}
