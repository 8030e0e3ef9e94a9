package com.galvovex.cloudplatform.client.ui.common.login;

/**
 *  登录成功后触发此事件
 */
public class LoginEvent {
}
