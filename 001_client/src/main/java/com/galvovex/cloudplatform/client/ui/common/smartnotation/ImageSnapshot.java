/*
 * A thumbnail tile for one snapshot result, with a delete button shown on hover and a
 * press-and-drag magnifier. Pressing the thumbnail sizes and shows a shared preview container
 * holding the full image, and draws a red rectangle on the thumbnail marking the region shown.
 * Dragging moves both the rectangle and the preview; releasing hides them. The preview ImageView
 * and its label are passed in and shared, and the ImageView's parent must be a BorderPane.
 * Deleting removes the image file and the tile from its parent VBox.
 */
package com.galvovex.cloudplatform.client.ui.common.smartnotation;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.control.SVGIconButton;
import com.galvovex.mrp.web.jsonEntity.proof.PageInfo;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ObservableDoubleValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class ImageSnapshot extends VBox implements EventHandler<MouseEvent>{
	/**
	 * Supplies the thumbnail, the full image, the page info, the backing file and the page id.
	 */
	private SnapshotTask.PicResult result;
	private ImageView imageView = new ImageView();
	private SVGIconButton deleteButton = new SVGIconButton();
	private javafx.scene.shape.Rectangle quickViewRect = new javafx.scene.shape.Rectangle();
	/**
	 * Drive the bindings below: the delete button shows while the pointer is in and not pressed,
	 * and the red rectangle shows while pressed.
	 */
	private SimpleBooleanProperty mouseIn = new SimpleBooleanProperty(false);
	private SimpleBooleanProperty mouseDown = new SimpleBooleanProperty(false);

	private Label quickImageViewLabel;
	private ImageView quickImageView;
	/**
	 * The rectangle's position and size in thumbnail coordinates, written by updateQuickViewRect.
	 */
	private SimpleDoubleProperty previewRectX = new SimpleDoubleProperty();
	private SimpleDoubleProperty previewRectY = new SimpleDoubleProperty();
	private SimpleDoubleProperty previewRectWid = new SimpleDoubleProperty();
	private SimpleDoubleProperty previewRectHei = new SimpleDoubleProperty();

	/**
	 * imageWidthPropery is bound to the thumbnail's fit width, so every tile given the same
	 * property shows at the same width.
	 */
	public ImageSnapshot(SnapshotTask.PicResult result, ObservableDoubleValue imageWidthPropery, Label quickImageViewLabel, ImageView quickImageView) {
		setAlignment(Pos.CENTER);
		setFillWidth(false);
		this.quickImageViewLabel = quickImageViewLabel;
		this.quickImageView = quickImageView;
		this.result = result;
		Tooltip tooltip = new Tooltip();
		Tooltip.install(imageView, tooltip);
		
		PageInfo pageInfo = result.getPageInfo();
		// Without page info the tooltip is installed but keeps no text.
		if(pageInfo!=null) {
			tooltip.setText(GlobalVars.replaceCustomName("${selfDefinedBookName}: ") + pageInfo.getBookName()+"\n"
					+GlobalVars.replaceCustomName("${selfDefinedComponent}: ") + pageInfo.getComponentName()+"\n"
					+"校次: "+pageInfo.getVersionNo()+"\n"
					+"文件: "+pageInfo.getFileName()+"\n"
					+"页码: "+pageInfo.getPageNumber());
		}
		setStyle("-fx-border-style:solid; -fx-border-color: #3d3d3d; -fx-border-width: 1px;");
		// 图片使用统一宽度显示
		imageView.setImage(result.getThumbnailImage());
		imageView.setPreserveRatio(true);
		imageView.fitWidthProperty().bind(imageWidthPropery);
		imageView.setOnMousePressed(this);
		imageView.setOnMouseDragged(this);
		imageView.setOnMouseReleased(this);

		deleteButton.setTooltip(new Tooltip("删除照片"));
		deleteButton.setIconName("icon_delete");
		deleteButton.setOnAction(e -> onDeleteImage(e));
		deleteButton.visibleProperty().bind(mouseIn.and(mouseDown.not()));
		// Unmanaged, so the button overlays the image instead of taking a VBox slot. Its x is
		// bound to width − 20, which puts the 16px button 4px from the right edge.
		deleteButton.setManaged(false);
		deleteButton.resizeRelocate(0, 4, 16, 16);
		deleteButton.layoutXProperty().bind(widthProperty().subtract(20));
		
		// Also unmanaged, so it overlays the image at the coordinates set by the preview
		// properties.
		quickViewRect.setManaged(false);
		quickViewRect.xProperty().bind(previewRectX);
		quickViewRect.yProperty().bind(previewRectY);
		quickViewRect.widthProperty().bind(previewRectWid);
		quickViewRect.heightProperty().bind(previewRectHei);
		quickViewRect.setStroke(Color.RED);
		quickViewRect.setFill(Color.TRANSPARENT);
		quickViewRect.visibleProperty().bind(mouseDown);
		
		getChildren().addAll(imageView, deleteButton, quickViewRect);

		addEventHandler(MouseEvent.MOUSE_ENTERED, e -> mouseIn.set(true));
		addEventHandler(MouseEvent.MOUSE_EXITED, e -> mouseIn.set(false));
	}

	public SnapshotTask.PicResult getResult() {
		return result;
	}

	public String getPageId() {
		return result.getPageId();
	}

	private void onDeleteImage(ActionEvent e) {
		result.getImageFile().delete();
		// The tile assumes its parent is a VBox; any other parent fails this cast.
		VBox parent = (VBox)getParent();
		parent.getChildren().remove(this);
	}
	
	private void updateQuickViewRect(double centerX, double centerY) {
		BorderPane quickImageViewContainer = (BorderPane)quickImageView.getParent();
		Image image = result.getImage();
		double wid = quickImageViewContainer.getWidth();
		double hei = quickImageViewContainer.getHeight() - quickImageViewLabel.getHeight();
		// The fraction of the full image that fits in the preview area, capped at 1, with a 2px
		// margin. For example, an 802px-wide area and a 2000px image give 800 / 2000 = 0.4.
		double quickViewWidth = Math.min(1, (wid-2) / image.getWidth());
		double quickViewHeight = Math.min(1, (hei-2) / image.getHeight());
		
		Bounds imageViewBounds = imageView.getLayoutBounds();
		double imageViewWid = imageViewBounds.getWidth();
		double imageViewHei = imageViewBounds.getHeight();

		// 比例
		double quickViewX = centerX/imageViewWid - quickViewWidth/2;
		double quickViewY = centerY/imageViewHei - quickViewHeight/2;
		
		// Clamps the window start to the range 0 to 1 − size, so the window never leaves the
		// image.
		quickViewX = Math.max(0, quickViewX);
		quickViewY = Math.max(0, quickViewY);
		quickViewX = Math.min(1 - quickViewWidth, quickViewX);
		quickViewY = Math.min(1 - quickViewHeight, quickViewY);

		// Converts the fractions back to thumbnail pixels for the red rectangle.
		previewRectX.set(quickViewX*imageViewWid);
		previewRectY.set(quickViewY*imageViewHei);
		previewRectWid.set(quickViewWidth*imageViewWid);
		previewRectHei.set(quickViewHeight*imageViewHei);
		
		// The viewport starts at the same fraction of the full image and spans the preview area's
		// size, measured in image pixels.
		quickImageView.setViewport(new Rectangle2D(image.getWidth()*quickViewX, image.getHeight()*quickViewY, wid-2, hei-2));
	}
	
	@Override
	public void handle(MouseEvent event) {
		Bounds rootPaneBounds = quickImageView.getScene().getRoot().getLayoutBounds();
		BorderPane quickImageViewContainer = (BorderPane)quickImageView.getParent();
		if(event.getEventType() == MouseEvent.MOUSE_PRESSED || event.getEventType() == MouseEvent.MOUSE_DRAGGED) {
			if(event.getEventType() == MouseEvent.MOUSE_PRESSED) {
				// Leaves margins of 10px at the top and left, 150px at the right and 10px at the
				// bottom of the scene root. This runs before updateQuickViewRect, so that method
				// reads the new container size.
				quickImageViewContainer.resizeRelocate(10, 10, rootPaneBounds.getWidth()-160, rootPaneBounds.getHeight()-20);
				
				PageInfo pageInfo = result.getPageInfo();
				if(pageInfo!=null) {
					quickImageViewLabel.setText(pageInfo.getBookName()+" / "+pageInfo.getComponentName()+" / "+pageInfo.getVersionNo()+" / "+pageInfo.getFileName()+" / 第"+pageInfo.getPageNumber()+"页");
				}
				else {
					quickImageViewLabel.setText("");
				}
			}
			
			//更新快速预览图视域
			updateQuickViewRect(event.getX(), event.getY());

			if(event.getEventType() == MouseEvent.MOUSE_PRESSED) {
				// The image is set and the container shown only on press; drags only move the
				// viewport and the rectangle.
				quickImageView.setImage(result.getImage());
				quickImageViewContainer.setVisible(true);
				mouseDown.set(true);
			}
		}
		else if(event.getEventType() == MouseEvent.MOUSE_RELEASED) {
			// Clearing mouseDown hides the rectangle and lets the delete button show again while
			// hovered.
			quickImageViewContainer.setVisible(false);
			mouseDown.set(false);
		}
	}
}
