/*
 * Starts a standalone JavaFX window that fills a SectionGridPane with thirty sample sections, each
 * holding a random number of page items, so the grid can be tried by hand. The pane is given a
 * factory and an updater for each level. getSectionItems supplies each section's items, and
 * getItemNode and SectionBox build the nodes. The two update methods rewrite an existing node's
 * text for new data. Item nodes draw a blue border while they carry the "selected" style class,
 * and double-clicking a cell prints its item's page number.
 */
package com.galvovex.cloudplatform.client.common.control;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Application;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

public class SectionGridPaneTestApp extends Application {

	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage primaryStage) throws Exception {
		SectionGridPane<String, Item, SectionBox> sp = new SectionGridPane<>();
		// The handler assumes the pane fires an ActionEvent whose source is the clicked Item; any
		// other event type or source would throw ClassCastException.
		sp.setOnCellDoubleClicked(event -> System.out.println(((Item) ((ActionEvent) event).getSource()).getPageNo()));
		sp.setItemFactory(section -> getSectionItems(section));
		sp.setItemNodeFactory(item -> getItemNode((Item) item));
		sp.setItemNodeUpdater(SectionGridPaneTestApp::updateItemNode);
		// SectionBox is a non-static inner class, so this lambda creates it with the running app
		// as its enclosing instance.
		sp.setSectionNodeFactory(section -> new SectionBox(section));
		sp.setSectionNodeUpdater(SectionGridPaneTestApp::updateSectionNode);
		sp.setPadding(new Insets(50));
		List<String> sections = new ArrayList<>();
		// Names run from section_1.pdf to section_30.pdf.
		for (int i = 0; i < 30; i++) {
			sections.add("section_" + (i+1) + ".pdf");
		}
		sp.setSections(sections);
		Scene scene = new Scene(sp);
		primaryStage.setScene(scene);
		primaryStage.setWidth(800);
		primaryStage.setHeight(600);
		primaryStage.setX(200);
		primaryStage.setY(200);
		primaryStage.show();
	}

	public static List<Item> getSectionItems(String section) {
		// Math.random() lies in [0, 1), so n ranges from 10 to 509. Each call draws a new count,
		// so the same section can yield a different number of items each time it is asked; items
		// are numbered 1 to n as page numbers.
		int n = (int) (10 + Math.random() * 500);
		List<Item> items = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			items.add(new Item(i + 1));
		}
		return items;
	}

	public static void updateItemNode(Node itemNode, Item newItem, String section) {
		// The cast holds because getItemNode, the item node factory used here, only creates
		// Labels.
		Label itemNodeLabel = (Label) itemNode;
		itemNodeLabel.setText(String.valueOf(newItem.getPageNo()));
	}

	public static void updateSectionNode(SectionBox sectionBox, String section) {
		sectionBox.getToggleButton().setText(section);
	}

	public static Node getItemNode(Item item) {
		Label itemNode = new Label(String.valueOf(item.getPageNo()));
		itemNode.setAlignment(Pos.CENTER);
		itemNode.setBorder(
				new Border(new BorderStroke(Color.BLACK, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths(1))));
		// The listener reacts to any change in the style class list and rebuilds the border from
		// scratch, so adding or removing "selected" switches it between blue and black.
		itemNode.getStyleClass().addListener(new ListChangeListener<String>() {

			@Override
			public void onChanged(ListChangeListener.Change<? extends String> c) {
				Color borderColor = Color.BLACK;
				if (itemNode.getStyleClass().contains("selected"))
					borderColor = Color.BLUE;
				itemNode.setBorder(new Border(
						new BorderStroke(borderColor, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths(1))));
			}
		});
		return itemNode;
	}

	public static class Item {
		private int pageNo;

		public Item(int pageNo) {
			this.pageNo = pageNo;
		}

		public int getPageNo() {
			return pageNo;
		}
	}

	/**
	 * Section header: a toggle button showing the section name followed by a delete button, spaced
	 * 5 pixels apart.
	 */
	private class SectionBox extends HBox implements SectionNode {

		private ToggleButton toggleButton;

		public SectionBox(String section) {
			super(5);
			Button deleteButton = new Button("X");
			toggleButton = new ToggleButton(section);
			// Mnemonic parsing is off so that the underscore in a name such as section_1.pdf is
			// shown as written rather than taken as a mnemonic marker.
			toggleButton.setMnemonicParsing(false);
			getChildren().addAll(toggleButton, deleteButton);

		}

		@Override
		public ToggleButton getToggleButton() {
			return toggleButton;
		}

	}
}
