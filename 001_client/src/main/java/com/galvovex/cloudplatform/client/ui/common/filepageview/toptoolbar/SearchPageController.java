/*
 * Runs a content search over the open proof file, driven by a keyword box and option menus, and
 * lists the matches as clickable rows. Pressing Enter builds a query from the toolbar controller's
 * file parameters and page state plus the menu choices, and the file service answers
 * asynchronously. A successful reply is drawn into the result scroll pane. Clicking a text match
 * fetches its positions, moves the toolbar to that page and publishes merged highlight boxes on
 * the event bus. Clicking an annotation match moves to the page and publishes a selection event
 * for that annotation id. The toolbar controller must be injected before any search.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.toptoolbar;

import com.galvovex.cloudplatform.client.common.control.SearchBox;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.BookmarkAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.SelectPageAnnotationEvent;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileService;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileParam;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.PageAnnotationJson;
import com.galvovex.mrp.web.jsonEntity.contentsearch.AnnotationInfo;
import com.galvovex.mrp.web.jsonEntity.contentsearch.BookPageInfo;
import com.galvovex.mrp.web.jsonEntity.contentsearch.HighlightParams;
import com.galvovex.mrp.web.jsonEntity.contentsearch.SearchResults;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Window;

import javax.ws.rs.client.InvocationCallback;

public class SearchPageController {
    private static final int WINDOW_MIN_WIDTH = 600;
    private static final int WINDOW_MIN_HEIGHT = 300;
    /**
     * Looked up once per controller instance from the default service factory; every search and
     * detail request goes through it.
     */
    protected FileService fileSvc = ServiceFactory.defaultInstance()
            .getServiceImpl(FileService.class);
    @FXML
    private BorderPane borderRootPane;

    @FXML
    public ScrollPane resultScrollPane;
    @FXML
    public SearchBox contentSearch;
    //高级设置菜单
    @FXML
    private CheckMenuItem ignoreSpace;
    @FXML
    private CheckMenuItem ignoreShape;
    @FXML
    private RadioMenuItem currentPage;
    @FXML
    private RadioMenuItem currentFile;
    @FXML
    private CheckMenuItem annoType;
    @FXML
    private CheckMenuItem annoContent;
    @FXML
    private CheckMenuItem annoOperator;

    /**
     * Supplies the file parameters, page count and current page for each query, and performs the
     * page change when a result is clicked; it stays null until setTopToolbarController is called,
     * and searchMethod uses it without a null check.
     */
    protected ProofFileToolbarController topToolbarController;


    @FXML
    void initialize() {
        borderRootPane.setMinWidth(WINDOW_MIN_WIDTH);
        borderRootPane.setMinHeight(WINDOW_MIN_HEIGHT);
        // Enter with an empty box is not consumed and starts no search.
        contentSearch.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER && !"".equals(contentSearch.getText())) {
                searchMethod();
                // Enter would go on to the dialog's default Close button and close the dialog
                event.consume();
            }
        });

    }

    public void setTopToolbarController(ProofFileToolbarController topToolbarController) {
        this.topToolbarController = topToolbarController;
    }

    /**
     * Collects the query from the toolbar state and the option menus and sends it without
     * blocking; the result list is drawn by the callback, not returned.
     */
    private void searchMethod() {
        ProofFileParam fileParam = topToolbarController.fileController.getFileParam();
        long bookId = fileParam.getBookId();
        long comId = fileParam.getComponentId();
        // With no proof version the id is sent as 0; otherwise the Long id is narrowed through
        // intValue and then widened back to long.
        long proofId = fileParam.getProofVersionJson() == null ? 0 : fileParam.getProofVersionJson().getId().intValue();
        long fileId = fileParam.getFileJson().getBookfsId();
        int fileType = 0;
        int pageCount = topToolbarController.currentPageCount;
        int pageNo = topToolbarController.currentPageNo;
        boolean searchAnnoType = annoType.isSelected();
        boolean searchAnnoCont = annoContent.isSelected();
        boolean searchAnnoOperator = annoOperator.isSelected();
        boolean isIgnoreShape = ignoreShape.isSelected();
        boolean isIgnoreSpace = ignoreSpace.isSelected();
        boolean isCurrentPage = currentPage.isSelected();
        boolean isCurrentFile = currentFile.isSelected();
        // Whole-file scope is sent as page number -1, while the current-page item keeps the
        // toolbar's page; for example, with current file selected and current page not, page 7 is
        // sent as -1.
        if (isCurrentFile && !isCurrentPage) {
            pageNo = -1;
        }
        String keyWords = contentSearch.getText();
        // fileType 0 and the two literal false flags are the same for every search made from this
        // view.
        fileSvc.searchByConditions(bookId, comId, fileId, fileType, pageNo, pageCount, proofId, keyWords,
                searchAnnoType, searchAnnoCont, searchAnnoOperator, false, false,
                isIgnoreSpace, isIgnoreShape,
                new InvocationCallback<ClientResponse<List<SearchResults>>>() {
                    @Override
                    public void completed(ClientResponse<List<SearchResults>> listClientResponse) {
                        // Only response code 0 is rendered; any other code shows nothing and
                        // leaves the previous results in the pane.
                        if (listClientResponse.getCode() == 0) {
                            showMessageDialog(contentSearch.getScene().getWindow(), listClientResponse.getData(), keyWords);
                        }
                    }

                    @Override
                    public void failed(Throwable throwable) {
                        FXUtil.showAlert(Alert.AlertType.INFORMATION, null, "内容检索失败！");
                    }
                });
    }

    /**
     * Rebuilds the result pane from scratch: one VBox per result that has any text or annotation
     * match, each headed by a path label and followed by numbered WebView rows with separators.
     */
    private void showMessageDialog(Window owner, List<SearchResults> message, String keywords) {
        resultScrollPane.setContent(null);
        // The pane was already cleared above, so an empty reply leaves it blank behind the alert.
        if (message.size() == 0) {
            FXUtil.showAlert(Alert.AlertType.INFORMATION, owner, "检索结果为空！");
            return;
        }
        VBox box = new VBox();
        for (SearchResults result : message) {
            // Results with neither kind of match are skipped entirely, so they get no header
            // either.
            if (result.getHighlightContent().size() > 0 || result.getAnnoHightlightcontent().size() > 0) {
                VBox vBox = new VBox();
                String title = "";
                // When the result's file type is 1 the proof version name is left out of the path.
                if (result.getFileType() == 1) {
                    title = result.getBookName() + "/" + result.getComponentName() + "/" + result.getFileName() + "/第" + result.getPageNumber() + "页";
                } else {
                    title = result.getBookName() + "/" + result.getComponentName() + "/" + result.getProofVersionName() + "/" + result.getFileName() + "/第" + result.getPageNumber() + "页";
                }
                Label tit = new Label(title);
                // The id pairs the result id with the keywords; the click handler below only
                // prints it.
                tit.setId(result.getId() + "/" + keywords);
                tit.setCursor(Cursor.HAND);
                tit.setStyle("-fx-font-size: 16px;-fx-padding:8px 0px 4px;");
                tit.setOnMouseClicked(event -> {
                    System.out.println("head clicked:" + tit.getId());
                });
                vBox.getChildren().addAll(tit);
                // One counter numbers all rows of a result, so annotation rows continue after the
                // text rows; for example, three text matches are followed by annotation rows
                // starting at 4.
                int i = 1;
                for (String content : result.getHighlightContent()) {
                    Separator separator = new Separator();
                    WebView webview = new WebView();
                    WebEngine engine = webview.getEngine();
                    webview.setPrefHeight(34);
                    engine.loadContent(i++ + ". " + content);
                    webview.setOnMouseClicked(event -> {
                        System.out.println(result.getHighlightContent().indexOf(content) + ". 当前被点击的是：" + tit.getId());
                        // The detail request is keyed by the highlighted snippet itself and the
                        // result id.
                        fileSvc.getDeatail(content, result.getId(), new InvocationCallback<ClientResponse<BookPageInfo>>() {
                            @Override
                            public void completed(ClientResponse<BookPageInfo> bookPageInfoClientResponse) {
                                System.out.println(bookPageInfoClientResponse.getData().getContPosition().size());
                                List<int[][]> newPosition = bookPageInfoClientResponse.getData().getNewPosition();
                                List<int[]> rectangles = new ArrayList<>();
                                // Each pos is one group of boxes, and entries whose four values
                                // are all -1 are dropped first. A group with nothing left adds no
                                // box, and a group with a single box adds it unchanged.
                                for (int[][] pos : newPosition) {
                                    int[] rectangle = pos[0];
                                    List<int[]> newPos = new ArrayList<>();
                                    for (int i = 0; i < pos.length; i++) {
                                        if (!(pos[i][0] == -1 && pos[i][1] == -1 && pos[i][2] == -1 && pos[i][3] == -1)) {
                                            newPos.add(pos[i]);
                                        }
                                    }
                                    if (newPos.size() == 1) {
                                        rectangles.add(newPos.get(0));
                                    }
                                    //合并同一行中相邻的关键词位置框
                                    for (int i = 0; i < newPos.size() - 1; i++) {
                                        // Neighbours merge when the next box has a larger index 0
                                        // value and their index 1 values differ by no more than
                                        // the smaller index 3 value. For example, with
                                        // (10,50,20,12) then (32,51,20,12), 32 > 10 and 1 <= 12,
                                        // so the running box becomes (10,50,42,12), its index 2
                                        // stretched to reach the end of the second box.
                                        if (newPos.get(i + 1)[0] > newPos.get(i)[0] && Math.abs(newPos.get(i + 1)[1] - newPos.get(i)[1]) <= Math.min(newPos.get(i + 1)[3], newPos.get(i)[3])) {
                                            // The running box starts as pos[0] and is changed in
                                            // place, so the array in the response is modified as
                                            // well.
                                            rectangle[1] = Math.min(newPos.get(i + 1)[1], rectangle[1]);
                                            rectangle[2] = newPos.get(i + 1)[0] - rectangle[0] + newPos.get(i + 1)[2];
                                            rectangle[3] = Math.max(newPos.get(i + 1)[3], rectangle[3]);
                                            // The running box is stored only when a break is found
                                            // or the last pair is reached, which is why both
                                            // branches check for the final index.
                                            if (i == newPos.size() - 2) {
                                                rectangles.add(rectangle);
                                            }
                                        } else {
                                            // On a break the finished box is stored and the next
                                            // box starts a new run.
                                            rectangles.add(rectangle);
                                            rectangle = newPos.get(i + 1);
                                            if (i == newPos.size() - 2) {
                                                rectangles.add(rectangle);
                                            }
                                        }
                                    }
                                }
                                // The page change is requested before the highlight event is
                                // posted.
                                topToolbarController.setPageNo(result.getPageNumber());
                                topToolbarController.changePageByPageNo();
                                int width = result.getPixelPageWidth();
                                int height = result.getPixelPageHeight();
                                List newRectangles = new ArrayList<>();
                                //像素坐标换算为相对页面宽高的十万分比坐标
                                for (int[] rec : rectangles) {
                                    // Each value is computed in int arithmetic before being stored
                                    // as a double; for example, 300 * 100000 / 1200 gives 25000. A
                                    // page width or height of zero throws ArithmeticException.
                                    double newRes[] = {rec[0] * 100000 / width, rec[1] * 100000 / height, rec[2] * 100000 / width, rec[3] * 100000 / height};
                                    newRectangles.add(newRes);
                                }
                                HighlightParams hightLightParam = new HighlightParams();
                                hightLightParam.setParam(newRectangles);
                                // Posted through Platform.runLater so listeners receive it on the
                                // JavaFX application thread.
                                Platform.runLater(() -> EventBus.getInstance().fireEvent(hightLightParam));
                            }

                            @Override
                            public void failed(Throwable throwable) {
                                // A failed position lookup only prints a message, with no page
                                // change and no highlight.
                                System.out.println("关键词位置信息查询失败");
                            }

                        });
                    });
                    vBox.getChildren().addAll(webview, separator);
                }
                for (AnnotationInfo content : result.getAnnoHightlightcontent()) {
                    // A comment-only annotation, with no type and no operator, gets a single
                    // comment row. The type and operator checks below are independent of each
                    // other, so an annotation with both gets two rows, and one with all three
                    // fields empty gets none.
                    if ((content.getAnnoType() == null || content.getAnnoType().equals(""))
                            && (content.getAnnoOperator() == null || content.getAnnoOperator().equals(""))
                            && content.getComment() != null && !content.getComment().equals("")) {
                        Separator separator = new Separator();
                        WebView webview = new WebView();
                        WebEngine engine = webview.getEngine();
                        webview.setPrefHeight(34);
                        webview.setOnMouseClicked(event -> {
                            System.out.println(result.getAnnoHightlightcontent().indexOf(content) + ". 当前被点击的是批注id是：" + content.getAnnoId());
                            topToolbarController.setPageNo(result.getPageNumber());
                            topToolbarController.changePageByPageNo();
                            // The annotation id is narrowed to int and wrapped in a bookmark
                            // annotation that carries only that id, which is then sent as the
                            // selection event after the page change.
                            int id = ((int) content.getAnnoId());
                            PageAnnotationJson pageAnnotationJson = new PageAnnotationJson();
                            pageAnnotationJson.setId(id);
                            PageAnnotation newAnno = new BookmarkAnnotation();
                            newAnno.updateFromJson(pageAnnotationJson);
                            Platform.runLater(() -> EventBus.getInstance().fireEvent(new SelectPageAnnotationEvent(newAnno, 1)));
                        });
                        engine.loadContent(i++ + ". 批注内容:" + content.getComment());
                        vBox.getChildren().addAll(webview, separator);
                    }
                    // This row shows the type, the operator and the comment together, even when
                    // the operator or comment is null.
                    if (!(content.getAnnoType() == null) && !content.getAnnoType().equals("")) {
                        Separator separator = new Separator();
                        WebView webview = new WebView();
                        WebEngine engine = webview.getEngine();
                        webview.setPrefHeight(34);
                        webview.setOnMouseClicked(event -> {
                            System.out.println(result.getAnnoHightlightcontent().indexOf(content) + ". 当前被点击的是批注id是：" + content.getAnnoId());
                            topToolbarController.setPageNo(result.getPageNumber());
                            topToolbarController.changePageByPageNo();
                            int id = ((int) content.getAnnoId());
                            PageAnnotationJson pageAnnotationJson = new PageAnnotationJson();
                            pageAnnotationJson.setId(id);
                            PageAnnotation newAnno = new BookmarkAnnotation();
                            newAnno.updateFromJson(pageAnnotationJson);
                            Platform.runLater(() -> EventBus.getInstance().fireEvent(new SelectPageAnnotationEvent(newAnno, 1)));
                        });
                        engine.loadContent(i++ + ". 类型:" + content.getAnnoType() + ";作者:" + content.getAnnoOperator() + ";内容:" + content.getComment());
                        vBox.getChildren().addAll(webview, separator);
                    }
                    // This row shows the operator and the comment, and it is added even when the
                    // comment is empty.
                    if (!(content.getAnnoOperator() == null) && !content.getAnnoOperator().equals("")) {
                        Separator separator = new Separator();
                        WebView webview = new WebView();
                        WebEngine engine = webview.getEngine();
                        webview.setPrefHeight(34);
                        webview.setOnMouseClicked(event -> {
                            System.out.println(result.getAnnoHightlightcontent().indexOf(content) + ". 当前被点击的是批注id是：" + content.getAnnoId());
                            topToolbarController.setPageNo(result.getPageNumber());
                            topToolbarController.changePageByPageNo();
                            int id = ((int) content.getAnnoId());
                            PageAnnotationJson pageAnnotationJson = new PageAnnotationJson();
                            pageAnnotationJson.setId(id);
                            PageAnnotation newAnno = new BookmarkAnnotation();
                            newAnno.updateFromJson(pageAnnotationJson);
                            Platform.runLater(() -> EventBus.getInstance().fireEvent(new SelectPageAnnotationEvent(newAnno, 1)));
                        });
                        engine.loadContent(i++ + ". 批注操作人:" + content.getAnnoOperator() + ",内容:" + content.getComment());
                        vBox.getChildren().addAll(webview, separator);
                    }
                }
                box.getChildren().add(vBox);
            }
        }
        // The new list replaces the pane content only after all rows have been built.
        resultScrollPane.setContent(box);
    }

    /**
     * Empties the keyword box and the result pane; the option menu selections are kept.
     */
    public void clearContent() {
        contentSearch.setText("");
        resultScrollPane.setContent(null);
    }
}
