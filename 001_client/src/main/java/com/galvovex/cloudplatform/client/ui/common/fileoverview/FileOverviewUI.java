/*
 * Opens one book-overview window per pair of UI mode and book id, and reuses that window while it
 * is registered in a static map. A new window is built from the FXML file, and its controller gets
 * the parameters after the stage is shown. Listeners on the event bus hide the stage when its own
 * exit button fires, on application exit and on logout. Every hide runs the onHidden handler,
 * which disposes the controller, drops the map entry and saves the window geometry and view
 * layout. closeFileOverviewUI lets other code close a window by its stage.
 */
package com.galvovex.cloudplatform.client.ui.common.fileoverview;

import com.galvovex.cloudplatform.client.common.control.WindowExitButtonActionEvent;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.login.LogoutEvent;
import com.galvovex.cloudplatform.client.ui.common.main.ExitEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public class FileOverviewUI {

    /**
    * <code>fileStageMap</code>
    * 分文件的STAGE
    */
    private static Map<String, Stage> fileStageMap = new HashMap<>();

    public static void showFileOverviewUI(FileOverviewParam fileOverviewParam) {
        // The key joins the UI mode and the book id, so the same book opened in two modes gets two
        // separate windows. A stage found here is still registered because its onHidden handler
        // has not run yet, so it is shown and raised instead of being rebuilt.
        Stage stage = fileStageMap.get(fileOverviewParam.getUiMode() + "_ " + fileOverviewParam.getBookId());
        if (stage != null) {
            stage.show();
            stage.toFront();
            return;
        }

        try {
            final Stage fileStage = new Stage();

            // 加载FXML
            FXMLHelper.LoadResult result = FXMLHelper.loadFXML(FileOverviewUI.class,
                    "/fxml/fileoverview/FileOverview.fxml");
            Parent content = (Parent) result.getNode();
            FileOverviewController controller = (FileOverviewController) result.getController();

            // Only non-Mac platforms get an undecorated stage; on Mac the native window frame
            // stays.
            if (!Util.isMac()) {
                fileStage.initStyle(StageStyle.UNDECORATED);
            }
            fileStage.setScene(new Scene(content));
            String stageTitle = fileOverviewParam.getBookName();
            fileStage.setTitle(stageTitle);
            FXUtil.initStage(fileStage, stageTitle);

            // Close Request window
            fileStage.addEventHandler(WindowEvent.WINDOW_CLOSE_REQUEST, event -> {
                // Consuming the request stops the default close, and the stage is hidden instead,
                // so the close button also ends in the onHidden cleanup below.
                event.consume();
                fileStage.hide();
            });

            // The controller is passed as the third argument to each registration. The identity
            // check means an exit-button event from any other window leaves this stage alone.
            EventBus.getInstance().addEventListener(WindowExitButtonActionEvent.class, event -> {
                if (event.getWindow() == fileStage) {
                    fileStage.hide();
                }
            }, controller);
            EventBus.getInstance().addEventListener(ExitEvent.class, event -> {
                fileStage.hide();
            }, controller);
            EventBus.getInstance().addEventListener(LogoutEvent.class, event -> {
                fileStage.hide();
            }, controller);

            // The stage is registered before it is shown, so a second request for the same mode
            // and book already finds it.
            fileStageMap.put(fileOverviewParam.getUiMode() + "_ " + fileOverviewParam.getBookId(), fileStage);

            // 恢复Windows位置和大小
            FXUtil.restoreStagePositionAndSize(fileStage, "ResOverviewStage");

            fileStage.show();

            // The parameters reach the controller only after show().
            controller.setParam(fileOverviewParam);
            // Every way of hiding the stage ends here: close request, exit button, exit event,
            // logout and closeFileOverviewUI.
            fileStage.setOnHidden(event -> {
                controller.dispose();
                fileStageMap.remove(fileOverviewParam.getUiMode() + "_ " + fileOverviewParam.getBookId());
                // 保存Windows位置和大小
                FXUtil.saveStagePositionAndSize(fileStage, "ResOverviewStage");
                // 保存折叠条态
                controller.saveViewLayout();
            });
        } catch (Exception e) {
            // If anything throws before the put above, nothing is registered and no window
            // appears; the only trace is the printed stack.
            e.printStackTrace();
        }
    }

    /**
     * The entry is found by stage identity, not by key, and the loop stops at the first match.
     * Hiding then triggers the onHidden handler, whose key-based remove finds nothing left to
     * remove.
     */
    static void closeFileOverviewUI(Window stage) {
        Iterator<Map.Entry<String, Stage>> iter = fileStageMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Stage> entry = iter.next();
            if (entry.getValue() == stage) {
                iter.remove();
                break;
            }
        }
        stage.hide();
    }
}
