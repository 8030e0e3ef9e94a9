/*
 * Shows two strings from a table row stacked vertically and marks their character-level
 * differences in red. updateItem diffs the texts as character lists with java-diff-utils. It walks
 * the deltas in order, filling the top TextFlow from the source chunks of deletions and changes,
 * and the bottom one from the target chunks of insertions and changes. Unchanged text between
 * chunks appears in the normal text colour. Both flows are rebuilt on every update and placed in a
 * VerticalSplitPane, which splits the cell height evenly.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Chunk;
import com.github.difflib.patch.DeltaType;
import com.github.difflib.patch.Patch;

import java.util.AbstractList;
import java.util.List;
import java.util.Objects;

import javafx.scene.control.TableCell;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * 竖向文本比较表格
 */
class VerticalSplitDiffTextTableCell extends TableCell<DiffBoxWrapper, List<String>> {
    private final TextFlow topTextFlow;
    private final TextFlow bottomTextFlow;
    private final VerticalSplitPane splitPane;

    public VerticalSplitDiffTextTableCell() {
        topTextFlow = new TextFlow();
        bottomTextFlow = new TextFlow();
        splitPane = new VerticalSplitPane(this, topTextFlow, bottomTextFlow);

        getStyleClass().add("vertical_split_diff_text_table_cell");
        topTextFlow.getStyleClass().add("top_text_flow");
        bottomTextFlow.getStyleClass().add("bottom_text_flow");
        VBox.setVgrow(topTextFlow, Priority.ALWAYS);
        VBox.setVgrow(bottomTextFlow, Priority.ALWAYS);
    }

    @Override
    protected void updateItem(List<String> item, boolean empty) {
        super.updateItem(item, empty);
        // Clears any cell text so only the graphic shows. Both flows are emptied because cells are
        // reused across rows.
        setText("");
        topTextFlow.getChildren().clear();
        bottomTextFlow.getChildren().clear();
        if (empty) {
            setGraphic(null);
        } else {
            // Null entries become empty strings, so when one side is missing, all of the other
            // side's text shows as inserted or deleted.
            String topText = Objects.toString(item.get(0), "");
            String bottomText = Objects.toString(item.get(1), "");
            Patch<Character> diff = DiffUtils.diff(asList(topText), asList(bottomText));
            List<AbstractDelta<Character>> deltas = diff.getDeltas();
            // Each offset marks how much of its text has been emitted; the walk relies on deltas
            // arriving in ascending position order.
            int topOffset = 0;
            int bottomOffset = 0;

            for (AbstractDelta<Character> delta : deltas) {
                
                DeltaType deltaType = delta.getType();
                if (deltaType == DeltaType.DELETE || deltaType == DeltaType.CHANGE) {
                    Chunk<Character> chunk = delta.getSource();
                    // Text between the previous delta and this chunk is unchanged and emitted
                    // plainly. Example: top "abcd" and bottom "abXd" give one CHANGE at position
                    // 2, so the top shows "ab" plain, "c" red, and then "d" plain after the loop.
                    if (chunk.getPosition() > topOffset) {
                        topTextFlow.getChildren().add(createCommonTextNode(topText.substring(topOffset, chunk.getPosition())));
                    }
                    topTextFlow.getChildren().add(createDeltaTextNode(topText, chunk));
                    topOffset = chunk.getPosition() + chunk.size();
                }

                if (deltaType == DeltaType.INSERT || deltaType == DeltaType.CHANGE) {
                    Chunk<Character> chunk = delta.getTarget();
                    if (chunk.getPosition() > bottomOffset) {
                        bottomTextFlow.getChildren().add(createCommonTextNode(bottomText.substring(bottomOffset, chunk.getPosition())));
                    }
                    bottomTextFlow.getChildren().add(createDeltaTextNode(bottomText, chunk));
                    bottomOffset = chunk.getPosition() + chunk.size();
                }
            }
            
            // Text after the last delta is unchanged. This also covers identical texts, which
            // produce no deltas at all.
            if (topOffset < topText.length()) {
                topTextFlow.getChildren().add(createCommonTextNode(topText.substring(topOffset)));
            }
            if (bottomOffset < bottomText.length()) {
                bottomTextFlow.getChildren().add(createCommonTextNode(bottomText.substring(bottomOffset)));
            }
            
            setGraphic(splitPane);
        }
    }

    private Text createDeltaTextNode(String text, Chunk<Character> diffChunk) {
        // The chunk's position and size index the original string, so the substring holds exactly
        // the changed characters.
        String deltaText = text.substring(diffChunk.getPosition(), diffChunk.getPosition() + diffChunk.size());
        Text deltaTextNode = new Text(deltaText);
        deltaTextNode.setFill(Color.RED);
        return deltaTextNode;
    }

    private Text createCommonTextNode(String text) {
        Text commonTextNode = new Text(text);
        // Uses a CSS variable so common text follows the theme, unlike the fixed red used for
        // deltas.
        commonTextNode.setStyle("-fx-fill: -fx-text-background-color");
        return commonTextNode;
    }

    /**
     * Read-only view over the string, with no copy made. Only size and get are implemented; other
     * operations come from AbstractList, which rejects modifications.
     */
    private List<Character> asList(String string) {
        return new AbstractList<Character>() {
            @Override
            public int size() {
                return string.length();
            }

            @Override
            public Character get(int index) {
                return string.charAt(index);
            }
        };
    }
}
