/*
 * Registers the client's URL protocol when the native library is loaded and a relaunch command
 * exists, stores a new install UUID, and exits the JVM. Main runs it before starting any UI.
 */
package com.galvovex.cloudplatform.client;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.util.NativeUtil;

import java.net.URI;
import java.util.UUID;
import java.util.prefs.Preferences;

/**
 * 注册URL协议并写入安装标识后退出
 */
public class SetupAction extends  Action {
    public SetupAction(URI uri) {
        super(uri, null, null);
    }

    @Override
    public void doAction() {
        String relaunchCommand = GlobalVars.getRelaunchCommand();
        if(NativeUtil.libraryLoaded() && relaunchCommand != null) {
            NativeUtil.registerProtocol(GlobalVars.CLIENT_TYPE.getProtocolName(),
                GlobalVars.CLIENT_TYPE.getClientName(), relaunchCommand);
        }
        // 设置安装唯一标识符
        Preferences setupNode = PreferenceManager.setupNode();
        // A fresh random UUID overwrites any earlier one each time setup runs.
        setupNode.put("installUUID", UUID.randomUUID().toString());
        // Exiting here keeps main from going on to start the message server and the UI.
        System.exit(0);
    }

}
