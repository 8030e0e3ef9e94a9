/*
 * Represents one view mode of the proof reader. It stores side bar widths and folded states in
 * preferences under a child node named after the mode. It also loads, lazily, the content FXML of
 * the same name and hands that content the file controller. The layout is read once in the
 * constructor and written back only when saveLayout is called. The content is loaded on the first
 * getContentController or getContentNode call, and the button and dispose methods forward to the
 * content controller.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.control.SideBarLayout;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.ContentController;

import java.util.prefs.Preferences;

import javafx.event.ActionEvent;
import javafx.scene.Node;

public class ViewSchema {
    /**
     * The same value names the preferences child node and the file under
     * /fxml/filepageview/content/, so it must match an existing FXML file name.
     */
    private String name;//视图模式名称，对应内容区FXML文件名
    private SideBarLayout sideBarLayout = new SideBarLayout();//侧边栏布局

    //该显示模式对应的内容界面及其控制器
    protected ContentController contentController;
    /**
     * Null until loadContent runs; hasInit tests this field.
     */
    protected Node contentNode;

    private boolean leftSideBarDefaultFolded;//左侧栏默认是否收起
    private boolean rightSideBarDefaultFolded;//右侧栏默认是否收起

    private ProofFileController fileController;//样张阅读控制器

    public ViewSchema(String name, boolean leftSideBarDefaultFolded, boolean rightSideBarDefaultFolded, ProofFileController fileController) {
        this.name = name;
        this.leftSideBarDefaultFolded = leftSideBarDefaultFolded;
        this.rightSideBarDefaultFolded = rightSideBarDefaultFolded;
        this.fileController = fileController;
        // Called last because loadLayout reads the default folded flags and the name, which must
        // already be assigned.
        loadLayout();//加载显示模式布局
    }

    public SideBarLayout getSideBarLayout() {
        return sideBarLayout;
    }

    public boolean hasInit() {
        // Lets callers check whether the content is loaded without triggering a load.
        return contentNode != null;
    }

    /**
     * 获取内容显示面板区域的控制器
     */
    public ContentController getContentController() {
        if (contentController == null) {
            loadContent();
        }
        return contentController;
    }

    public Node getContentNode() {
        if (contentNode == null) {
            loadContent();
        }
        return contentNode;
    }

    private void loadLayout() {
        Preferences settingNode = PreferenceManager.settingNode().node(name);
        // Widths default to 300 when nothing has been saved. The folded defaults come from the
        // constructor arguments.
        sideBarLayout.setLeftSideBarWidth(settingNode.getDouble("leftSideBarWidth", 300));//左侧文件列表宽度
        sideBarLayout.setRightSideBarWidth(settingNode.getDouble("rightSideBarWidth", 300));
        sideBarLayout.setLeftSideBarFolded(settingNode.getBoolean("leftSideBarFolded", leftSideBarDefaultFolded));//左侧文件列表展开/收起
        sideBarLayout.setRightSideBarFolded(settingNode.getBoolean("rightSideBarFolded", rightSideBarDefaultFolded));
    }

    /**
     * 将侧边栏布局信息保存到偏好设置，供下次恢复
     */
    public void saveLayout() {
        Preferences settingNode = PreferenceManager.settingNode().node(name);
        // These keys must match the ones read in loadLayout, or the saved values will not be
        // restored.
        settingNode.putDouble("leftSideBarWidth", sideBarLayout.getLeftSideBarWidth());
        settingNode.putDouble("rightSideBarWidth", sideBarLayout.getRightSideBarWidth());
        settingNode.putBoolean("leftSideBarFolded", sideBarLayout.isLeftSideBarFolded());
        settingNode.putBoolean("rightSideBarFolded", sideBarLayout.isRightSideBarFolded());
    }

    /**
     * 加载该显示模式对应的FXML，获取内容节点和控制器，并设置样张阅读控制器
     */
    protected void loadContent() {
        if (contentController == null) {
            // For example, a name of "Single" loads "/fxml/filepageview/content/Single.fxml",
            // using ContentController as the class for the resource lookup.
            FXMLHelper.LoadResult fxml = FXMLHelper.loadFXML(ContentController.class, "/fxml/filepageview/content/" + name + ".fxml");
            contentNode = fxml.getNode();
            contentController = (ContentController) fxml.getController();

            // The content gets its link to the reader controller here, once, at load time.
            contentController.setFileController(fileController);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * 将向上按钮事件交给内容控制器处理
     */
    public void onUpBtnPressed(ActionEvent e) {
        // The navigation handlers do not load content themselves, so content must already be
        // loaded through getContentController or getContentNode.
        contentController.onUpBtnPressed(e);
    }

    /**
     * 将向下按钮事件交给内容控制器处理
     */
    public void onDownBtnPressed(ActionEvent e) {
        contentController.onDownBtnPressed(e);
    }

    public void onLeftBtnPressed(ActionEvent e) {
        contentController.onLeftBtnPressed(e);
    }

    public void onRightBtnPressed(ActionEvent e) {
        contentController.onRightBtnPressed(e);
    }

    /**
     * 关闭视图时清理图片视图资源
     */
    public void dispose() {
        // A mode whose content was never loaded has no image views to clear.
        if (contentController != null) {
            contentController.clearImageViews();
        }
    }
}
