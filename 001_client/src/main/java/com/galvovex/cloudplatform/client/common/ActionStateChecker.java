/*
 * Decides whether page actions (bookmark insertion, page recombination, pass/refuse and
 * annotation) are shown and enabled, and returns the answer as an ActionState that can be applied
 * to JavaFX nodes. The constructor turns the UI mode and three integer states into boolean flags
 * once. Each check method then asks PermissionCheckTool for visibility and combines that with
 * either commonUsableCheck or bookAuthUsableCheck for usability. In both checks the journal client
 * is tested against component and typeset-file states, while other clients only need the mode to
 * match the content version state.
 */
package com.galvovex.cloudplatform.client.common;

import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.revise.BookComponentAuthData;
import com.galvovex.mrp.web.jsonEntity.enumpackage.ComponentState;
import com.galvovex.mrp.web.jsonEntity.enumpackage.FileProofState;

import javafx.scene.Node;

/**
 * 操作状态检查器
 * 根据UI及稿件、内容状态等数据检查成果操作状态
 */
public class ActionStateChecker {

    /**
     * 操作状态（可用状态、显示状态）
     */
    public static class ActionState {
        // 按钮状态：显示、可用
        public static final ActionState USABLE = new ActionState(true, true);
        // 按钮状态：灰显、不可用
        public static final ActionState DISABLED = new ActionState(true, false);
        // 按钮状态：不显示、不可用
        public static final ActionState INVISIBLE = new ActionState(false, false);

        // 按钮显示状态
        private final boolean visible;
        // 按钮可用状态（注意：不可用按钮可能灰显也可能隐藏）
        private final boolean usable;

        /**
         * No check ties the two flags together, so a caller may build visible false with usable
         * true, although none of the three shared constants does so.
         */
        public ActionState(boolean visible, boolean usable) {
            this.visible = visible;
            this.usable = usable;
        }

        public boolean isUsable() {
            return this.usable;
        }

        /**
         * This is the inverse of usable, in the form that Node.setDisable expects.
         */
        public boolean isDisable() {
            return !this.usable;
        }

        public boolean isVisible() {
            return this.visible;
        }

        /**
         * Applies the same state to each node in turn, and does nothing when no nodes are passed.
         */
        public void applyToControls(Node... controls){
            for (Node control : controls) {
                applyToControl(control);
            }
        }

        /**
         * Managed follows visible so that a hidden control also gives up its layout space. The
         * call is skipped when managedProperty is bound, because JavaFX throws when a bound
         * property is set.
         */
        public void applyToControl(Node control){
            control.setVisible(visible);
            if (!control.managedProperty().isBound()){
                control.setManaged(visible);
            }
            control.setDisable(!usable);
        }
    }//end ActionState


    /**
     * The mode is kept for the permission lookups and for the compare-mode test in
     * checkPageRecombineAction.
     */
    private final UIMode uiMode;
    // UIMode相关判断信息
    private final boolean uiModeIsPublisherRevise;
    private final boolean uiModeIsFileCheck;
    private final boolean uiModeIsPrintCheck;
    private final boolean uiModeIsPublisherTypeset;
    private final boolean uiModeIsTypesetterTypeset;

    private final int componentState;   // 稿件状态
    private final int proofVersionStatus;   // 内容版本状态
    /**
     * The usability checks also read this value directly, and any value of zero or below counts as
     * allowing the action.
     */
    private final int fileProofState;   // 排版本状态


    // 内容版本状态相关判断
    private final boolean versionInTypeSetting;
    private final boolean versionInFileChecking;
    private final boolean versionInPrintChecking;
    private final boolean versionInProofReading;

    // 稿件状态相关判断
    private final boolean componentNotIssued;
    // 排版本已校对或处理中
    private final boolean fileInProofReading;
    // 版本未提交
    private final boolean fileNotCommitted;

    /**
     * 构造器
     * @param uiMode        UIMode
     * @param componentState     稿件状态
     * @param proofVersionStatus 内容版本状态
     * @param fileProofState     版本状态
     */
    public ActionStateChecker(UIMode uiMode, int componentState, int proofVersionStatus, int fileProofState) {
        // All flags are fixed here and the object never changes afterwards, so a new checker is
        // needed whenever the mode or any state changes.
        this.uiMode = uiMode;

        // 初始化UIMode相关判断信息
        uiModeIsPublisherRevise = PermissionCheckTool.isPublisherReviseMode(uiMode);
        uiModeIsFileCheck = PermissionCheckTool.isFileCheckMode(uiMode);
        uiModeIsPrintCheck = PermissionCheckTool.isPrintCheckMode(uiMode);
        uiModeIsPublisherTypeset = PermissionCheckTool.isPublisherTypesetMode(uiMode);
        uiModeIsTypesetterTypeset = PermissionCheckTool.isTypesetterTypesetMode(uiMode);

        // 记录稿件状态、版本内容状态、排版本状态
        this.componentState = componentState;
        this.proofVersionStatus = proofVersionStatus;
        this.fileProofState = fileProofState;

        // 解析内容版本状态信息
        versionInTypeSetting = proofVersionStatus == ComponentState.TYPESETTING.getValue()
                || proofVersionStatus == ComponentState.BEFORE_TYPESETTING.getValue();
        // Each version flag matches exactly one ComponentState value, except typesetting, which
        // also accepts BEFORE_TYPESETTING.
        versionInFileChecking = proofVersionStatus == ComponentState.TYPESET_MANAGER_PROOF.getValue();
        versionInPrintChecking = proofVersionStatus == ComponentState.PRINT_PROOF.getValue();
        versionInProofReading = proofVersionStatus == ComponentState.PROOFREADING.getValue();

        // 解析稿件状态信息
        componentNotIssued = componentState != ComponentState.ISSUED.getValue()
                && componentState != ComponentState.PRINT_PROOF.getValue()
                && componentState != ComponentState.DELETE.getValue();

        // 解析排版本处理状态
        fileInProofReading = fileProofState == FileProofState.PROOFREADED.getValue()
                || fileProofState == FileProofState.PROCESSING.getValue();
        // Publisher typeset mode uses this flag, and publisher revise mode uses
        // fileInProofReading.
        fileNotCommitted = fileProofState == FileProofState.UNCOMMITTED.getValue();
    }//end ActionStateChecker constructor



    //==========================================================================
    //
    //      通用检查规则：
    //          排版本、内容版本状态、以及稿件状态
    //
    //==========================================================================
    /**
     * 通用状态检查：
     * （1）期刊客户端：稿件未发布、未印校、未删除且排版本状态允许时可用；或文件校核模式下内容版本处于校核状态时可用
     * （2）其它客户端：当前模式与内容版本状态匹配时可用
     */
    private boolean commonUsableCheck() {

        // Example: journal client in publisher revise mode, with componentState ISSUED and
        // fileProofState PROCESSING. componentNotIssued is false, so the result rests on the
        // file-check clause, and it is false because the mode is not file check.
        if (GlobalVars.isJournalClient()) {  // 期刊客户端特殊处理

            // 排版本状态允许：状态值 <= 0，或排版模式下未提交，或审校模式下已校对/处理中
            boolean fileStateValid = fileProofState <= 0
                    || (uiModeIsPublisherTypeset && fileNotCommitted)
                    || (uiModeIsPublisherRevise && fileInProofReading);

            // Because && binds tighter than ||, the file-check clause stands alone and ignores the
            // component and file states entirely.
            return componentNotIssued && fileStateValid
                    || (uiModeIsFileCheck && versionInFileChecking);
        }

        // 其它客户端处理逻辑
        return (uiModeIsPublisherRevise && versionInProofReading)
                || (uiModeIsFileCheck && versionInFileChecking)
                || (uiModeIsPrintCheck && versionInPrintChecking)
                || (uiModeIsPublisherTypeset && versionInTypeSetting)
                || (uiModeIsTypesetterTypeset && versionInTypeSetting);
    }

    //==========================================================================
    //
    //      通用检查及权限检查接口
    //
    //==========================================================================

    /**
     * 插书签按钮--权限检查
     * @return 书签控制操作状态
     */
    public ActionState checkAddBookMarkAction(){
        // 判断是否有插书签权限
        boolean visible = PermissionCheckTool.hasAddPageBookmarkPermission(uiMode);
        // 如果有添加权限，则进行详细判断
        boolean usable = visible && commonUsableCheck();

        // When the permission is missing, short-circuiting skips commonUsableCheck, and the action
        // is both hidden and disabled.
        return new ActionState(visible, usable);
    }

    /**
     * 页面重组可用性
     * @return 页面重组状态
     */
    public ActionState checkPageRecombineAction(){
        // 排版文件对比模式下始终可用
        if (uiMode == UIMode.REVISE_OVERVIEW_TYPESETTING_FILE_COMPARE) {
            // The shared USABLE constant is returned before any permission or state test, so
            // compare mode shows and enables the action whatever the states are.
            return ActionState.USABLE;
        }
        // 判断是否有页面重组权限
        boolean visible = PermissionCheckTool.hasPageRecombinePermission(uiMode);
        // 如果有页面重组权限，则进行详细判断
        boolean usable = visible && commonUsableCheck();

        return new ActionState(visible, usable);
    }

    /**
     * Works in two stages. First a state gate runs, which unlike commonUsableCheck includes
     * print-check mode and has no typeset path. Then a per-mode permission from the auth data is
     * checked. In revise, file-check and print-check modes, null auth data disables the action.
     */
    private boolean bookAuthUsableCheck(BookComponentAuthData bookComponentAuthData) {

        boolean usable;

        // By precedence the expression reads as componentNotIssued && (file state allowed), or the
        // file-check match, or the print-check match. The last two ignore component and file
        // state.
        if (GlobalVars.isJournalClient()) {  // 期刊客户端特殊处理

            // 稿件未发布、未印校、未删除且排版本状态允许，或文件校核、印校模式下内容版本状态匹配
            usable = componentNotIssued && (fileProofState <= 0
                    || (uiModeIsPublisherRevise && fileInProofReading)       // 审校模式已校对/处理中状态
            ) || (uiModeIsFileCheck && versionInFileChecking)                   // 文件校核模式
            || (uiModeIsPrintCheck && versionInPrintChecking);          // 印校模式

        } else {    // 其它客户端处理逻辑

            // 当前模式与内容版本状态匹配时可用
            usable = (uiModeIsPublisherRevise && versionInProofReading)     // 审校模式内容为修校版
                    || (uiModeIsFileCheck && versionInFileChecking)             // 文件校核模式
                    || (uiModeIsPrintCheck && versionInPrintChecking);          // 印校模式
        }
        // The first true mode flag picks which permission is checked. If none of the three modes
        // applies, for example a journal client in a typeset mode with fileProofState at zero or
        // below, usable stays true without consulting the auth data.
        if (usable) {  // 上述条件满足时，检查权限
            if (uiModeIsPublisherRevise){
                // 修校模式
                usable = bookComponentAuthData != null && bookComponentAuthData.revisePermissionCheck();
            } else if (uiModeIsFileCheck){
                // 文件校核模式
                usable = bookComponentAuthData != null && bookComponentAuthData.fileCheckPermissionCheck();
            } else if (uiModeIsPrintCheck){
                // 印校模式
                usable = bookComponentAuthData != null && bookComponentAuthData.printCheckPermissionCheck();
            }
        }
        return usable;
    }

    /**
     * 页面通过与打回按钮可用性
     * 即：确认通过和打回操作 && 检查稿件流程数据上的权限
     * @param bookComponentAuthData 流程本数据上的权限数据
     * @return 按钮状态
     */
    public ActionState checkPagePassRefuseAction(BookComponentAuthData bookComponentAuthData){
        boolean visible = PermissionCheckTool.hasPagePassRefusePermission(uiMode);
        // The action is only usable when visible, and bookAuthUsableCheck is skipped when the
        // permission is missing.
        boolean usable = visible && bookAuthUsableCheck(bookComponentAuthData);
        return new ActionState(visible, usable);
    }

    /**
     * 批注操作可用性
     *
     * @param bookComponentAuthData 流程本数据上的权限数据
     * @return 按钮状态
     */
    public ActionState checkAnnotationAction(BookComponentAuthData bookComponentAuthData){
        // This follows the same visibility and usability pattern as checkPagePassRefuseAction,
        // with its own permission lookup.
        boolean visible = PermissionCheckTool.hasPageAnnotationPermission(uiMode);
        boolean usable = visible && bookAuthUsableCheck(bookComponentAuthData);
        return new ActionState(visible, usable);
    }

}
