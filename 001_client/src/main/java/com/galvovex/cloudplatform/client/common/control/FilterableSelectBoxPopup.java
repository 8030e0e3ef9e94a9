/*
 * The popup used by FilterableSelectBox: a search field above a ListView of the box's items. Each
 * time it opens, it clears the search, reloads all items, preselects the box's current item and
 * takes the box's width. Typing filters the list by substring match on each item's converted text.
 * Up and Down move the selection and push it into the box at once, while Enter or a mouse click
 * also closes the popup.
 */
package com.galvovex.cloudplatform.client.common.control;

import com.galvovex.cloudplatform.client.common.util.FXUtil;

import java.util.List;
import java.util.stream.Collectors;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.PopupControl;
import javafx.scene.control.Skin;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;

/**
 * 描述： 可搜索的选择器的弹出窗
 */
class FilterableSelectBoxPopup<T> extends PopupControl {
    /**
     * The owning box, read for its items, converter and selection and written back through
     * selectItem.
     */
    private FilterableSelectBox<T> selectBox;

    private SearchBox searchBox = new SearchBox();
    private ListView<T> listView = new ListView<>();

    public FilterableSelectBoxPopup(FilterableSelectBox<T> selectBox) {
        this.selectBox = selectBox;

        // 选择项监听
        listView.addEventHandler(MouseEvent.MOUSE_CLICKED,
                                 e -> selectItem(true));
        // Keeping the list out of focus traversal leaves keyboard focus in the search box, whose
        // key handler drives the list.
        listView.setFocusTraversable(false);

        // 搜索框事件
        searchBox.addEventHandler(KeyEvent.KEY_PRESSED,
                                  e -> {
                                      // With no selection (index -1) Down selects index 0; each
                                      // further press moves one row down.
                                      if (e.getCode() == KeyCode.DOWN && listView.getItems().size() > 0) {
                                          // 下移选择项
                                          listView.getSelectionModel().select(listView.getSelectionModel().getSelectedIndex() + 1);
                                          selectItem(false);
                                      } else if (e.getCode() == KeyCode.UP && listView.getItems().size() > 0 && listView.getSelectionModel().getSelectedIndex() > 0) {
                                          // 上移选择项
                                          listView.getSelectionModel().select(listView.getSelectionModel().getSelectedIndex() - 1);
                                          selectItem(false);
                                      } else if (e.getCode() == KeyCode.ENTER) {
                                          // 选择当前项
                                          selectItem(true);
                                      } else if (e.getCode() == KeyCode.ESCAPE) {
                                          // Escape is always consumed; while search text is
                                          // present the popup stays open with its text kept.
                                          e.consume();
                                          if (searchBox.getText().isEmpty()) {
                                              // 如果不存在搜索条件，那么退出改控件
                                              hide();
                                          }
                                          return;
                                      }

                                      // 如果移动了选择框，保证选中项总在可视范围
                                      if (listView.getItems().size() > 0) {
                                          listView.scrollTo(listView.getSelectionModel().getSelectedIndex() - 3);
                                      }
                                  });

        // 搜索框输入后对列表数据内容进行过滤
        searchBox.textProperty().addListener(observable -> {
            // The match is a case-sensitive substring test, e.g. "ab" matches "cab" but not "AB";
            // an empty search keeps every item.
            List<T> filteredItems = selectBox.getItems().stream().filter(item -> selectBox.getStringConverter().toString(item).contains(searchBox.getText())).collect(Collectors.toList());
            listView.getItems().clear();
            listView.getItems().addAll(filteredItems);
        });

        // set skin
        setSkin(new PopOverSkin());

        FXUtil.addGlobalStyleSheet(this);
    }

    @Override
    public void hide() {
        super.hide();
    }

    public void show(Node node) {
        final Bounds bounds = node.localToScreen(node.getBoundsInLocal());

        // Custom position
        final double x = bounds.getMinX();
        final double y = bounds.getMaxY() + 5;

        // 显示后重新设定纵坐标
        this.setOnShown(event -> this.setY(y));

        // Clearing the search may fire the filter listener, but the list is refilled with every
        // item just below, so the popup always opens unfiltered.
        searchBox.clear();
        searchBox.requestFocus();

        // 加入内容
        listView.setCellFactory(TextFieldListCell.forListView(selectBox.getStringConverter()));
        listView.getItems().clear();
        listView.getItems().addAll(selectBox.getItems());

        T selectedItem = selectBox.getSelectedItem();
        if (selectedItem == null) {
            listView.getSelectionModel().clearSelection();
            if (!listView.getItems().isEmpty()) {
                listView.scrollTo(0);
            }
        } else {
            listView.getSelectionModel().select(selectedItem);
            listView.scrollTo(selectedItem);
        }

        // 设定宽度
        ((Region) getSkin().getNode()).setPrefWidth(bounds.getWidth());

        show(node, x, y);
    }

    /**
     * Pushes the list's current selection into the box, leaving the box unchanged when nothing is
     * selected; hide says whether to close the popup as well.
     */
    private void selectItem(boolean hide) {
        T selectedItem = listView.getSelectionModel().getSelectedItem();
        if (selectedItem != null) {
            selectBox.setSelectedItem(selectedItem);
        }

        if (hide) {
            hide();
        }
    }

    class PopOverSkin extends BorderPane implements Skin<FilterableSelectBoxPopup<T>> {
        public PopOverSkin() {
            getStylesheets().add(this.getClass().getResource("/css/control/FilterableSelectBox.css").toExternalForm());
            getStyleClass().addAll("search_popup");

            // Auto-hide closes the popup when the user clicks outside it.
            setAutoHide(true);

            this.setTop(searchBox);
            this.setCenter(listView);

            BorderPane.setMargin(searchBox, new Insets(0, 0, 5, 0));
        }

        @Override
        public FilterableSelectBoxPopup<T> getSkinnable() {
            return FilterableSelectBoxPopup.this;
        }

        @Override
        public Node getNode() {
            return this;
        }

        @Override
        public void dispose() {
        }
    }
}
