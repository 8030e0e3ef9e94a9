package com.galvovex.cloudplatform.client.ui.common.setting;

/**
 * 此事件通知正在修改退出方式设置
 */
public class ExitSettingEvent  {
}
