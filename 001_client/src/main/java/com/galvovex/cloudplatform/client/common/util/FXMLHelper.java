/*
 * Loads FXML into a node tree and keeps each controller reachable from its root node. loadFXML
 * attaches the logged-in user's resource bundle and stores the controller in the node's properties
 * under CONTROLLER_KEY. It returns both in a LoadResult, and getNodeController later reads that
 * property back.
 */
package com.galvovex.cloudplatform.client.common.util;

import com.galvovex.cloudplatform.client.common.GlobalVars;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;

public class FXMLHelper {

    public static final Object CONTROLLER_KEY = "FX.Controller.Key";

    public static class LoadResult {
        private Node node;
        private Object controller;

        public LoadResult(Node node, Object controller) {
            this.node = node;
            this.controller = controller;
        }

        /**
         * This is an unchecked cast, so a wrong type argument fails with ClassCastException where
         * the caller assigns the result.
         */
        public <T extends Node> T getNode() {
            return (T) node;
        }

        public <C> C getController() {
            return (C) controller;
        }
    }

    public static LoadResult loadFXML(URL location) {
        try {
            FXMLLoader loader = new FXMLLoader(location);
            if(GlobalVars.getLoginUserId() > 0){
	            //设置国际化和定制化文件
	            loader.setResources(GlobalVars.getCustomNameAndAppConfigResourceBundle());
            }
            Node node = loader.load();
            Object controller = loader.getController();
            if (node != null && controller != null) {
                node.getProperties().put(CONTROLLER_KEY, controller);
            }
            return new LoadResult(node, controller);
        } catch (IOException e) {
            e.printStackTrace();
            // A load failure is printed and gives null instead of a LoadResult.
            return null;
        }
    }

    /**
     *
     * @param clazz
     * @param fxmlName 资源完整路径。建议：必须是以 / 开头。
     * @return
     */
    public static LoadResult loadFXML(Class<?> clazz, String fxmlName) {
        if (fxmlName.contains("..")) {
            throw new IllegalArgumentException("Illegal fxmlName, cannot contain ..");
        }
        // The name resolves through Class.getResource, so without a leading / it is taken relative
        // to clazz's package.
        return loadFXML(clazz.getResource(fxmlName));
    }

    public static <T> T getNodeController(Node node) {
        return (T) node.getProperties().get(CONTROLLER_KEY);
    }

}
