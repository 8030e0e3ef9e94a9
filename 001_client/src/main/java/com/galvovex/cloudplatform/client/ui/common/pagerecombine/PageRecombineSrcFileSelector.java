package com.galvovex.cloudplatform.client.ui.common.pagerecombine;

import com.galvovex.mrp.web.jsonEntity.pageRecombine.PageRecombineTempFile;

import javafx.scene.Node;

/**
 * 页码重组批量导入文件选择器
 *
 */
public interface PageRecombineSrcFileSelector
{
    /**
     * @return 返回用于文件选择的UI根节点
     */
    Node getUINode();

    /**
     * @return 获取当前选中的文件
     */
    Object getSelectedFile();

    /**
     * 设置文件选择变化回调函数
     * 一旦选择的文件变化时，回调函数被调用
     * @param callback 回调函数
     */
    void setFileSelectChangeCallback(Runnable callback);

    /**
     * 添加一个新的候选文件
     * @param ptTmpFile 页码重组临时文件
     */
    void addCandidateFile(PageRecombineTempFile ptTmpFile);

    /**
     * True when no candidate file has been added to the selector.
     */
    boolean isEmpty();
}
