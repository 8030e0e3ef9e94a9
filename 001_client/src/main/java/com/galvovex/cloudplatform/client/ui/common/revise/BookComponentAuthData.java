/*
 * Collects, from one component JSON, the user ids and group ids assigned to each role on a book
 * component, plus its classify id, classify path and state. From these it answers whether the
 * logged-in user may take each action. Every list the JSON leaves null becomes an empty list, so
 * the checks can call contains and isEmpty without null tests. Each check reads the current user
 * id, classify id, lead departments, org-leader flag and permissions from GlobalVars at call time.
 * A result therefore reflects the session when it is asked, not when the object was built. Several
 * checks grant access to everyone when the matching role list is empty.
 */
package com.galvovex.cloudplatform.client.ui.common.revise;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.Permission;
import com.galvovex.mrp.web.jsonEntity.BookComponentJson;
import com.galvovex.mrp.web.jsonEntity.enumpackage.ComponentState;

import java.util.Collections;
import java.util.List;

public class BookComponentAuthData {
    private final int bookClassifyId;
    /**
     * The checks search this string for "/id/", so classify 17 matches "/3/17/" but not "/170/".
     * It is stored without a null guard.
     */
    private final String bookClassifyPath;
    private final List<Integer> editorUsers; //责任编辑人
    private final List<Integer> proofUsers; //校样人
    private final List<Integer> issueUsers; //发稿人
    private final List<Integer> typesetUsers; //组版人
    private final ComponentState compState; //图书状态

    private final List<Integer> mediaAuthClassify; // 媒体资源制作权限组ids
    private final List<Integer> mediaAuthUser; // 媒体资源制作权限user ids

    private final List<Integer> checkUser; // 校审人
    private final List<Integer> checkClassify; // 校审组

    private final List<Integer> responsibleUsers; // 责任编辑人
    private final List<Integer> responsibleClassify; // 责任编辑组

    /**
     * Lists that are present are kept as the same instances the JSON returns; only nulls are
     * replaced.
     */
    public BookComponentAuthData(BookComponentJson componentJson) {
        this.bookClassifyId = componentJson.getBookClassifyId();
        this.bookClassifyPath = componentJson.getBookClassifyPath();
        this.editorUsers = ensureNotNull(componentJson.getEditorUsers());
        this.proofUsers = ensureNotNull(componentJson.getProofUsers());
        this.issueUsers = ensureNotNull(componentJson.getIssueUsers());
        this.typesetUsers = ensureNotNull(componentJson.getTypesetUsers());
        this.compState = componentJson.getCompState();
        this.mediaAuthClassify = ensureNotNull(componentJson.getMediaAuthClassify());
        this.mediaAuthUser = ensureNotNull(componentJson.getMediaAuthUser());
        this.checkUser = ensureNotNull(componentJson.getCheckUsers());
        this.checkClassify = ensureNotNull(componentJson.getCheckClassify());
        this.responsibleUsers = ensureNotNull(componentJson.getResponsibleUsers());
        this.responsibleClassify = ensureNotNull(componentJson.getResponsibleClassify());
    }

    /**
     * Returns the shared immutable empty list for null, so the resulting fields must only be read.
     */
    private <T> List<T> ensureNotNull(List<T> list) {
        return list == null ? Collections.emptyList() : list;
    }


    public int getBookClassifyId() {
        return bookClassifyId;
    }

    public String getBookClassifyPath() {
        return bookClassifyPath;
    }

    public List<Integer> getEditorUsers() {
        return editorUsers;
    }

    public List<Integer> getProofUsers() {
        return proofUsers;
    }

    public List<Integer> getIssueUsers() {
        return issueUsers;
    }

    public List<Integer> getTypesetUsers() {
        return typesetUsers;
    }

    public ComponentState getCompState() {
        return compState;
    }

    public List<Integer> getMediaAuthClassify() {
        return mediaAuthClassify;
    }

    public List<Integer> getMediaAuthUser() {
        return mediaAuthUser;
    }

    public List<Integer> getCheckUser() {
        return checkUser;
    }

    public List<Integer> getCheckClassify() {
        return checkClassify;
    }

    /**
     * There are two tiers. Org leaders and leads of this book's classify pass at once. Otherwise
     * the holder of the permission passes if listed in mediaAuthUser, if their classify is in
     * mediaAuthClassify, or if any typesetter at all is assigned.
     */
    public boolean printCheckPermissionCheck() {
        boolean check = false;
        if (GlobalVars.isOrgLeader() || GlobalVars.getLeadDepart().contains(bookClassifyId)) {
            check = true;
        } else if (GlobalVars.hasPermission(Permission.出版_印前审查)) {
            if (mediaAuthUser.contains(GlobalVars.getLoginUserId())
                    || !typesetUsers.isEmpty() || mediaAuthClassify.contains(GlobalVars.getCurUserClassifyId())) {
                check = true;
            }
        }
        //分社管理员 如果对应的媒体资源制作组有权限就可以修改
        if(!check && !mediaAuthClassify.isEmpty()){
           for(Integer classifyId : GlobalVars.getLeadDepart()){
               if(mediaAuthClassify.contains(classifyId)){
                   check = true;
                   break;
               }
           }
        }

        return check;
    }

    /**
     * Unlike the other checks, empty lists give no default access; with both lists empty this
     * returns false.
     */
    public boolean fileCheckPermissionCheck() {
        int userId = GlobalVars.getLoginUserId();
        int classifyId = GlobalVars.getCurUserClassifyId();
        return checkUser.contains(userId) || checkClassify.contains(classifyId);
    }

    public boolean proofIssuePermissionCheck() {
        int userId = GlobalVars.getLoginUserId();
        int classifyId = GlobalVars.getCurUserClassifyId();
        // An empty proofUsers list lets anyone through. Otherwise, for example, user classify 17
        // with path "/3/17/" and bookClassifyId 20 passes through the path test.
        return proofUsers.isEmpty() || proofUsers.contains(userId) ||
                issueUsers.contains(userId) || GlobalVars.isOrgLeader() ||
                bookClassifyPath.contains("/" + classifyId + "/") || bookClassifyId == classifyId ||
                mediaAuthUser.contains(userId) || mediaAuthClassify.contains(classifyId) ||
                responsibleUsers.contains(userId) || responsibleClassify.contains(classifyId);
    }

    /**
     * This is narrower than the proof and issue checks: media and responsible assignments do not
     * count here.
     */
    public boolean typesetPermissionCheck() {
        int userId = GlobalVars.getLoginUserId();
        int classifyId = GlobalVars.getCurUserClassifyId();
        return typesetUsers.isEmpty() || typesetUsers.contains(userId) || GlobalVars.isOrgLeader() ||
                bookClassifyPath.contains("/" + classifyId + "/") || bookClassifyId == classifyId;
    }

    public boolean revisePermissionCheck() {
        int userId = GlobalVars.getLoginUserId();
        int classifyId = GlobalVars.getCurUserClassifyId();
        // This is the same as proofIssuePermissionCheck except that membership in issueUsers does
        // not grant access.
        return proofUsers.isEmpty() || proofUsers.contains(userId) || GlobalVars.isOrgLeader() ||
                bookClassifyPath.contains("/" + classifyId + "/") || bookClassifyId == classifyId ||
                mediaAuthUser.contains(userId) || mediaAuthClassify.contains(classifyId) ||
                responsibleUsers.contains(userId) || responsibleClassify.contains(classifyId);
    }

    public boolean issuePermissionCheck() {
        int userId = GlobalVars.getLoginUserId();
        int classifyId = GlobalVars.getCurUserClassifyId();
        // An empty issueUsers list opens issuing to everyone; otherwise the same classify, media
        // and responsible rules as the revise check apply.
        return issueUsers.isEmpty() || issueUsers.contains(userId) || GlobalVars.isOrgLeader() ||
                bookClassifyPath.contains("/" + classifyId + "/") || bookClassifyId == classifyId ||
                mediaAuthUser.contains(userId) || mediaAuthClassify.contains(classifyId) ||
                responsibleUsers.contains(userId) || responsibleClassify.contains(classifyId);
    }

    public List<Integer> getResponsibleUsers() {
        return responsibleUsers;
    }

    public List<Integer> getResponsibleClassify() {
        return responsibleClassify;
    }
}
