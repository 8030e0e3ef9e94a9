/*
 * Hands out java.util.prefs nodes from the OS user's preference tree. A per-client-type root holds
 * settings usable before login, and a per-server, per-user subtree holds everything tied to a
 * login. That subtree is reachable only once GlobalVars has a server address and a positive user
 * id.
 */
package com.galvovex.cloudplatform.client.common;

import java.util.prefs.Preferences;

/**
 * 本地偏好设置管理类
 * 每个应用程序用root依次记录，含服务器地址，和用户登录标志符，解决用户可能登录多个服务器系统
 *
 */
public class PreferenceManager {

	/**
	 * 客户端根节点，按客户端类型区分
	 */
	private static Preferences rootNode() {
        // The lower-cased client name gives each client type its own tree on a shared machine.
        String rootPath = "/com/galvovex/cloudplatform/" + GlobalVars.CLIENT_TYPE.getClientName().toLowerCase();
		return Preferences.userRoot().node(rootPath);
	}
	
	/**
	 * 客户端登录节点，按服务器地址和登录用户区分；未登录时抛出异常
	 */
	private static Preferences userRootNode() {
        // The escaped form matters because Preferences.node treats "/" as a path separator, so a
        // raw URL would be split into nested nodes or rejected.
        String serverNode = GlobalVars.getEscapedServerUrl();
        int userId = GlobalVars.getLoginUserId();
        if (serverNode == null || userId <= 0) {
            throw new IllegalStateException("用户未登录!");
        }
        // For user 42 this yields root/<escaped server>/User_42. Every method from resourceNode
        // down goes through here and throws when no user is logged in.
        return rootNode().node(serverNode).node("User_" + userId);
	}
	
	/** 安装设置节点：根节点/setup */
	public static Preferences setupNode() {
		return rootNode().node("setup");
	}

	/** 登录节点：根节点/login */
	public static Preferences loginNode() {
		return rootNode().node("login");
	}

	/**
	 * 会话保持 SET的COOKIE，待下次使用。
	 * <br>根节点/cookie
	 */
	public static Preferences cookieNode() {
		return rootNode().node("cookie");
	}

	/** 代理服务器的设置。<br>根节点/proxy */
	public static Preferences proxyNode() {
		return rootNode().node("proxy");
	}

	/** 界面放大缩小设置 */
	public static Preferences uiScaleNode() {
		return rootNode().node("uiScale");
	}

	/**
	 * 根配置信息节点<br>
	 *         用于记录应用程序的一些配置设置.<br>
	 *         根节点/setting
	 */
	public static Preferences rootSettingNode() {
		// This shares the name setting with settingNode but sits under the client root,
		// independent of server and user.
		return rootNode().node("setting");
	}

	/**
	 * 资源设置节点
	 * <br>用户节点/resource/资源ID
	 */
	public static Preferences resourceNode(long resourceId) {
		// For example, resourceNode(1001) resolves to the user node, then resource/1001.
		// typeSettingFileNode uses a separate typesetting branch for the same id.
		return userRootNode().node("resource").node(String.valueOf(resourceId));
	}
	
	/**
	 * 排版文件设置节点
	 * <br>用户节点/typesetting/资源ID
	 */
	public static Preferences typeSettingFileNode(long resourceId){
		return userRootNode().node("typesetting").node(String.valueOf(resourceId));
	}

	/**
	 * 文件选择对话框设置节点<br>
	 *         用户节点/filechooser
	 */
	public static Preferences fileChooserNode() {
		return userRootNode().node("filechooser");
	}

	/**
	 * 打开对话框历史路径，对话框自行记录<br>
	 *         用户节点/collectHistory
	 */
	public static Preferences collectHistoryNode() {
		return userRootNode().node("collectHistory");
	}

	/**
	 * 个人参数设置节点<br>
	 *         用户节点/setting
	 */
	public static Preferences settingNode() {
		return userRootNode().node("setting");
	}

	/**
	 * 拍照的参数设置<br>
	 *         用户节点/takingPicture
	 */
	public static Preferences takingPictureNode() {
		return userRootNode().node("takingPicture");
	}
	
	/**
	 * 客户端消息通知<br>
	 *         用户节点/clientMessage
	 */
	public static Preferences clientMessageNode() {
		return userRootNode().node("clientMessage");
	}
}
