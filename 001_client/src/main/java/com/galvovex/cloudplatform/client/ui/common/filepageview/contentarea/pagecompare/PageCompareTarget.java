/*
 * Lets comparison-parameter controls tell the page view what changed and read its contrast mode
 * and the left and right pages.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare;

import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.ContrastMode;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;

import java.util.List;

/**
 * 暴露给外部用来操作对比参数的接口
 */
public interface PageCompareTarget {
    /**
     * Each constant is one bit, so several changes combine into changedParams, e.g. OFFSET_X |
     * OFFSET_Y gives 0x06.
     */
    int ALIGNMENT = 0x01;
    int OFFSET_X = 0x02;
    int OFFSET_Y = 0x04;
    int THRESHOLD = 0x08;
    int OPACITY = 0x10;
    int SHOW_DIFF_MASK = 0x20;
    int DIFF_COLOR = 0x80;
    int APPLY_TO_PAGE_OPTION = 0x100;  // 应用到单页，还是应用到所有页面
    int TEXT_COMPARE_PARAMS = 0x200;    // 文字对比参数
    int PAGE_PAIR_LIST = 0x400;         // 当前文件对中的所有页面对列表
    int PAGE_COMPARE_RECTS = 0x800;     // 页面对比框列表

    /**
     * toAllPage tells whether the change applies to every page pair or only the current one.
     */
    void onContrastParamsChange(int changedParams, boolean toAllPage); // 像素对比/文字对比 的对比参数有变化，界面需要处理

    ContrastMode getContrastMode();

    /**
     * 获取当前正在显示的左侧页面
     *
     * @return 当前正在显示的左侧页面
     */
    ResourceFilePage getLeftPage();

    ResourceFilePage getRightPage();

    List<ResourceFilePage> getLeftPages();

    List<ResourceFilePage> getRightPages();

}
