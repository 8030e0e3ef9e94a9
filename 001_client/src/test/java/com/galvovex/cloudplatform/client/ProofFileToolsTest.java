/*
 * Drives the proof-file window's tools with the events a person would cause and checks what they
 * change in its dialogs and page view. Each test opens file 400 on page 1 through openOnPage, then
 * fires buttons, menu items, key or mouse events on the FX thread through fx. The window answers
 * asynchronously, so the tests poll with waitFor until its state settles. They read internal state
 * of the page box and the one-page view by name through field: the highlight boxes, the page
 * images and the image loader.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvovex.cloudplatform.client.common.control.SearchBox;
import com.galvovex.mrp.web.jsonEntity.paneAware.PaneAwareDetail;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.OnePageViewController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.HighLightBox;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.NativePageBoxImageLoader;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.WholePageBoxImageLoader;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileController;

import java.util.List;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableView;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The proof-file window's tools in the publisher client, on the stand-in's file 400 (book file
 * 600, "chapter-1.pdf", two pages), opened as the revise overview's double-click does.
 */
class ProofFileToolsTest extends ProofFileSupport {

    static {
        // Runs in the static initializer, so the publisher client is prepared when the class
        // loads, before the first test calls startClient.
        prepare("PublisherClient");
    }

    private static void click(Node node) throws Exception {
        fx(() -> {
            // The event goes straight to the node through fireEvent, so its coordinates (5, 5) do
            // not choose the target. The last flag, stillSincePress, is true so handlers treat it
            // as a plain click rather than the end of a drag.
            Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 5, 5, 5, 5, MouseButton.PRIMARY, 1,
                    false, false, false, false, false, false, false, false, false, true, null));
            return null;
        });
    }

    /** Searches in the content search dialog as a person does (keywords, Enter) and gives the hit list. */
    private static VBox search(Stage window, String keywords) throws Exception {
        // The button opens the dialog, and dialog waits for a stage with that title.
        fire((Button) node(window, "searchBtn"));
        Stage dialog = dialog("内容检索");
        SearchBox box = fx(() -> (SearchBox) dialog.getScene().lookup("#contentSearch"));
        ScrollPane results = fx(() -> (ScrollPane) dialog.getScene().lookup("#resultScrollPane"));
        fx(() -> {
            box.setText(keywords);
            // The search starts on the Enter press, as when a person types, so the text is set
            // first in the same FX call.
            Event.fireEvent(box, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
        // The scroll pane has no content until the search has answered, so waiting on it waits for
        // the results.
        waitFor(() -> fx(() -> results.getContent() != null));
        // The first box of the result content is taken as the hit list; with a single matching
        // page it holds that page's path label and a WebView with the hit text.
        return fx(() -> (VBox) ((VBox) results.getContent()).getChildren().get(0));
    }

    @Test
    @SuppressWarnings("unchecked")
    void contentSearchListsThePageAndItsHitTurnsThereAndHighlightsTheWords() throws Exception {
        // Opening on page 1 makes the later turn to page 2 come from the hit alone.
        Stage window = openOnPage("editor", 1);
        ProofFileController controller = controller(window);
        Node searchBtn = node(window, "searchBtn");
        assertTrue(fx(searchBtn::isVisible));

        VBox hit = search(window, "page 2");
        List<Node> rows = fx(() -> List.copyOf(hit.getChildren()));
        // The path label joins book, component, version, file name and page with slashes.
        assertEquals("Tides of the Northern Sea/Main text/一校一次/chapter-1.pdf/第2页", fx(() -> ((Label) rows.get(0)).getText()));
        // The click goes to the WebView row, not the label; it is this row that turns the page.
        click(rows.stream().filter(n -> n instanceof WebView).findFirst().orElseThrow());

        waitFor(() -> fx(() -> controller.getSelectedPage().getPageNo() == 2));
        PageBox box = fx(() -> ((OnePageViewController) controller.getSchema().getContentController()).getPageBox());
        // One highlight box is expected, one for the single hit on the page.
        waitFor(() -> {
            List<?> boxes = field(box, "highLightBoxes");
            return boxes != null && boxes.size() == 1;
        });
        // the box lies on the words of the page as drawn
        HighLightBox highlight = ((List<HighLightBox>) field(box, "highLightBoxes")).get(0);
        Node page = field(box, "topImageBackground");
        javafx.geometry.Bounds pageBounds = fx(() -> page.localToScene(page.getBoundsInLocal()));
        // The scale maps page units to scene pixels. If the page is drawn 600 px wide and
        // getTopPageWidth gives 300, the scale is 2, and a box at x = 50 must start 100 px right
        // of the page's left edge, within 2 px.
        double scale = pageBounds.getWidth() / fx(box::getTopPageWidth);
        Point2D at = fx(() -> highlight.localToScene(0, 0));
        assertEquals(pageBounds.getMinX() + highlight.getX() * scale, at.getX(), 2);
        assertEquals(pageBounds.getMinY() + highlight.getY() * scale, at.getY(), 2);
    }

    @Test
    void theMeasureToolGivesTheDistanceAndAngleBetweenTwoPoints() throws Exception {
        Stage window = openOnPage("editor", 1);
        PageBox box = pageBox(window);
        // The toggle opens the 测量 box, which shows the readings while the tool is on.
        fire((ToggleButton) node(window, "toggleMeasureButton"));
        Stage info = dialog("测量");
        fx(() -> {
            // Pressed at (100, 100) pt and released at (172, 172) pt, so dx = dy = 72. That gives
            // 45°, and the horizontal and vertical readings must be equal; the middle drag at
            // (136, 136) passes through a point between the two.
            mouse(box, MouseEvent.MOUSE_PRESSED, 100, 100);
            mouse(box, MouseEvent.MOUSE_DRAGGED, 136, 136);
            mouse(box, MouseEvent.MOUSE_DRAGGED, 172, 172);
            mouse(box, MouseEvent.MOUSE_RELEASED, 172, 172);
            return null;
        });
        List<String> lines = fx(() -> info.getScene().getRoot().lookupAll(".label").stream().map(n -> ((Label) n).getText())
                .collect(java.util.stream.Collectors.toList()));
        assertTrue(lines.contains("角度: 45°"), lines.toString());
        // "水平: " is four characters, so substring(4) leaves just the value, which must appear
        // again after "垂直: ".
        String hor = lines.stream().filter(l -> l.startsWith("水平: ")).findFirst().orElseThrow().substring(4);
        assertTrue(lines.contains("垂直: " + hor), lines.toString());
        // the tool is off again when its box closes
        fire(button(info, ButtonType.CLOSE));
        // The toggle is looked up again by id on each poll and must go unselected once the box
        // closes.
        waitFor(() -> fx(() -> !((ToggleButton) window.getScene().lookup("#toggleMeasureButton")).isSelected()));
    }

    /** A click on the menu's check item: it flips and fires. */
    private static void click(MenuButton menu, CheckMenuItem item) throws Exception {
        // fire alone only sends the action event, so the selection is flipped first. Showing and
        // hiding the menu around it matches the state a person's click leaves.
        fx(() -> {
            menu.show();
            item.setSelected(!item.isSelected());
            item.fire();
            menu.hide();
            return null;
        });
    }

    @Test
    void hiResPreviewOffLoadsTheWholePageImageAndOnTheImageLoadersRegion() throws Exception {
        Stage window = openOnPage("editor", 1);
        ProofFileController controller = controller(window);
        OnePageViewController view = fx(() -> (OnePageViewController) controller.getSchema().getContentController());
        MenuButton settings = fx(() -> (MenuButton) window.getScene().getRoot().lookupAll("#settingButton").stream()
                .filter(n -> n instanceof MenuButton).findFirst().orElseThrow());
        CheckMenuItem hiRes = fx(() -> (CheckMenuItem) settings.getItems().stream()
                .filter(i -> "showHiResPreviewImageMenuItem".equals(i.getId())).findFirst().orElseThrow());
        // the settings menu shows the choice when it opens
        fx(() -> {
            settings.show();
            return null;
        });
        // High-resolution preview starts on, which goes with the native loader drawing a region of
        // the page.
        assertTrue(fx(hiRes::isSelected));
        waitFor(() -> field(view, "imageLoader") instanceof NativePageBoxImageLoader && field(view.getPageBox(), "topPageImage") != null);

        Object region = field(view.getPageBox(), "topPageImage");
        click(settings, hiRes);
        // Comparing by identity with the earlier image proves a new image was loaded, not just a
        // new loader set. Turning the item on again must bring back the native loader with yet
        // another image.
        waitFor(() -> field(view, "imageLoader") instanceof WholePageBoxImageLoader && field(view.getPageBox(), "topPageImage") != region);
        Object whole = field(view.getPageBox(), "topPageImage");
        click(settings, hiRes);
        waitFor(() -> field(view, "imageLoader") instanceof NativePageBoxImageLoader && field(view.getPageBox(), "topPageImage") != whole);
    }

    @Test
    void theColourCountLinkShowsEachPagesColours() throws Exception {
        Stage window = openOnPage("editor", 1);
        // shown picks the visible copy of the link, since hidden copies with the same id exist.
        Hyperlink link = fx(() -> (Hyperlink) shown(window, "chromaticNumberDescHyperLink"));
        fire(link);
        Stage dialog = dialog("色面明细");
        TableView<PaneAwareDetail> table = fx(() -> (TableView<PaneAwareDetail>) dialog.getScene().lookup("#paneAwareTableView"));
        // Two rows are expected, one for each page of the file.
        waitFor(() -> fx(() -> table.getItems().size() == 2));
        assertEquals("检查范围框：成品框", fx(() -> ((Label) dialog.getScene().lookup("#bBoxTypeLabel")).getText()));
        // The progress box must be hidden once the table is loaded.
        assertFalse(fx(() -> dialog.getScene().lookup("#loadProgressBox").isVisible()));
        fire(button(dialog, ButtonType.CLOSE));
    }
}
