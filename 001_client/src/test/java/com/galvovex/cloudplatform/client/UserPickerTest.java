/*
 * Opens the main window as the signed-in editor, then loads the user selection dialog on the FX
 * thread as its callers do and shows it with user 5 already picked. The dialog's callback
 * completes a future with the final id list. The test checks the department tree and the people
 * table, narrows the table by a department, adds one person and presses OK. It then reads the ids
 * from the future and waits for the dialog to close.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.ui.common.UserSelectionDialogController;
import com.galvovex.mrp.web.jsonEntity.ClassifyTree;
import com.galvovex.mrp.web.jsonEntity.UserDetailJson;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** The user picker the revise and share pages open (they come in later steps): loaded as they load it. */
class UserPickerTest extends ShellTestSupport {

    static {
        prepare("PublisherClient");
    }

    @Test
    void pickerListsTheDepartmentsAndTheirPeopleAndGivesThePicked() throws Exception {
        Stage main = openMainWindow("editor", "editor-pass");
        // Completed by the dialog's callback; the test thread reads it after OK with a timeout, so
        // a dialog that never calls back fails the test instead of hanging it.
        CompletableFuture<List<Integer>> picked = new CompletableFuture<>();
        // Loading and showing must run on the FX thread; runLater returns at once, so the dialog
        // is then found by its title.
        Platform.runLater(() -> {
            FXMLHelper.LoadResult result = FXMLHelper.loadFXML(UserSelectionDialogController.class, "/fxml/revise/UserSelectionDialog.fxml");
            ((UserSelectionDialogController) result.getController()).showDialog(main, "选择用户", "确定", true, List.of(5), ids -> {
                picked.complete(ids);
                return true;
            });
        });
        Stage dialog = dialog("选择用户");
        TreeView<ClassifyTree> departments = node(dialog, "classifyTreeView");
        TableView<UserDetailJson> people = node(dialog, "userTableView");

        // the publisher's departments under "all"; Copy desk under Editorial
        assertEquals("全部[Editorial[Copy desk], Journals, Cover design]", fx(() -> tree(departments.getRoot())));
        // everyone but the signed-in user and the one already picked (Tomas Reyes, 5)
        assertEquals(List.of("Rosa Kemp", "Ivo Brandt", "Hanna Lind"), fx(() -> names(people)));

        fx(() -> {
            // Child 0 of the root is the first department under the top node; selecting it narrows
            // the table to that department's people.
            departments.getSelectionModel().select(departments.getRoot().getChildren().get(0));
            return null;
        });
        assertEquals(List.of("Rosa Kemp"), fx(() -> names(people)));
        fx(() -> {
            // After row 0 is selected, the add button is found by its text and fired, which moves
            // that person out of the table and leaves it empty.
            people.getSelectionModel().select(0);
            dialog.getScene().getRoot().lookupAll(".button").stream().map(b -> (Button) b)
                    .filter(b -> "添加 >".equals(b.getText())).findFirst().get().fire();
            return null;
        });
        assertEquals(List.of(), fx(() -> names(people)));

        // The OK button is found by its button data rather than its text; the ids come back as the
        // one picked beforehand and then the one added, 5 and 7.
        fire(button(dialog, ((DialogPane) dialog.getScene().getRoot()).getButtonTypes().stream()
                .filter(t -> t.getButtonData() == ButtonBar.ButtonData.OK_DONE).findFirst().get()));
        assertEquals(List.of(5, 7), picked.get(10, TimeUnit.SECONDS));
        waitClosed(dialog);
    }

    private static String tree(TreeItem<ClassifyTree> item) {
        // Gives the item's name alone for a leaf, otherwise the name followed by the children's
        // renderings in List.toString form; for example, a root R with child A, whose child is B,
        // gives R[A[B]].
        String name = item.getValue().getName();
        return item.getChildren().isEmpty() ? name
                : name + item.getChildren().stream().map(UserPickerTest::tree).collect(Collectors.toList());
    }

    private static List<String> names(TableView<UserDetailJson> people) {
        // Display names in the table's current item order, so the assertions also check that
        // order.
        return people.getItems().stream().map(u -> u.getUserInfo().getDisplayName()).collect(Collectors.toList());
    }
}
