/*
 * Shows a proof file as a ListView cell: a thumbnail of its first page, a preflight error icon
 * when any page has errors, a link to the preflight report and the file name. Because cells are
 * reused, updateItem resets and rebuilds the cell for each item. It sizes the thumbnail from the
 * first page's dimensions and starts an asynchronous load through PageImageHolder. A previous load
 * is cancelled, and the ImageView's userData keeps a late result from replacing the current image.
 * The icon and the link open the preflight report when the UI mode has permission, and show an
 * error alert otherwise.
 */
package com.galvovex.cloudplatform.client.ui.common.fileoverview;

import com.galvovex.cloudplatform.client.common.PermissionCheckTool;
import com.galvovex.cloudplatform.client.common.image.AsyncFXImageLoadManager;
import com.galvovex.cloudplatform.client.common.image.ImageDimensionLimit;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.ui.common.PicUrlUtil;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.PageImageHolder;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.pdf.PreflightNavigator;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.PreflightState;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Dimension2D;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

class FileListCell extends ListCell<FileProofRecordJson>
{
	/**
	 * Length in pixels of the thumbnail's longer side.
	 */
	private static final double THUMBNAIL_SIZE = 150;
	/**
	 * A placeholder shared by all cells and shown while a thumbnail loads, so a reused cell does
	 * not keep the previous file's image.
	 */
	private static final WritableImage BLANK_IMAGE = new WritableImage(10, 10);
	private final Label fileNameLabel = new Label();
	private final Hyperlink preflightReportLink = new Hyperlink("查看预飞报告");
	private final ImageView thumbnailImageView = new ImageView();
	private final ImageView preflightErrorView = new ImageView();
	private final HBox thumbnailBox = new HBox(thumbnailImageView);
	private final AnchorPane anchorPane = new AnchorPane(thumbnailBox, preflightErrorView);
	private final VBox rootBox = new VBox(5.0, anchorPane, preflightReportLink, fileNameLabel);
	private final UIMode uiMode;
	/**
	 * Holds the thumbnail load in flight; it is replaced each time updatePageThumbnail runs.
	 */
	private PageImageHolder curImageHolder = null;
	
	FileListCell(UIMode mode)
	{
		this.uiMode = mode;
		setContentDisplay(ContentDisplay.TOP);
		// Ratio preservation is off because calcThumbnailSize already gives fit sizes with the
		// page's aspect ratio.
		thumbnailImageView.setPreserveRatio(false);
		rootBox.setAlignment(Pos.CENTER);
		rootBox.setFillWidth(false);
		fileNameLabel.setMaxWidth(250);
		fileNameLabel.setWrapText(true);
		// 以下这几行就是为了方便在CSS文件里设置缩略图容器及其尺寸
		thumbnailBox.getStyleClass().add("thumbnail_border");
		anchorPane.getStyleClass().add("thumbnail_bg");
		AnchorPane.setTopAnchor(thumbnailBox, 5.0);
		AnchorPane.setRightAnchor(thumbnailBox, 5.0);
		AnchorPane.setBottomAnchor(thumbnailBox, 5.0);
		AnchorPane.setLeftAnchor(thumbnailBox, 5.0);
		AnchorPane.setTopAnchor(preflightErrorView, 6.0);
		AnchorPane.setLeftAnchor(preflightErrorView, 6.0);
		// Consuming the press stops it from passing up to parent nodes, so only the click handler
		// below reacts.
		preflightErrorView.setOnMousePressed(event -> event.consume());
		preflightErrorView.setOnMouseClicked(event -> viewPreflightReport(uiMode));
		preflightReportLink.setOnAction(event -> viewPreflightReport(uiMode));
	}
	
	/**
	 * 查看校样文件的预飞报告。
	 */
	private void viewPreflightReport(UIMode uiMode)
	{
		if (PermissionCheckTool.hasPreflightPermission(uiMode))
		{
			FileProofRecordJson file = getItem();
			// The file must have at least one page, because the file id is read from the first
			// page.
			List<FilePageJson> allPagesOfFile = file.getPages();
			int fileId = allPagesOfFile.get(0).getFileId();

			PreflightNavigator.showPreflightReport(FXUtil.getWindow(this), file.getBookfsName(), file.getBookfsId(), -1, fileId, uiMode);
		}
		else
			FXUtil.showAlert(Alert.AlertType.ERROR, FXUtil.getWindow(this), "您没有查看预飞报告的权限！");
	}
	
	@Override
	protected void updateItem(FileProofRecordJson item, boolean empty)
	{
		super.updateItem(item, empty);
		
		setText("");
		// The error style is removed on every update so a reused cell does not carry the icon over
		// from an earlier file.
		FXUtil.removeStyleClassSafe("preflight_error", preflightErrorView);
		if (empty)
			setGraphic(null);
		else
		{
			fileNameLabel.setText(item.getBookfsName());
			// The first page sets both the thumbnail size and its image. A file with no pages
			// would throw here.
			FilePageJson firstPage = item.getPages().get(0);
			Dimension2D thumbSize = calcThumbnailSize(firstPage);
			thumbnailImageView.setFitWidth(thumbSize.getWidth());
			thumbnailImageView.setFitHeight(thumbSize.getHeight());
			updatePageThumbnail(firstPage);
			
			// 任一页预飞有错误时显示错误图标
			preflightErrorView.setVisible(false);
			if (item.getPages().stream().anyMatch(page -> (page.getPreflightState() == PreflightState.HAS_ERROR.getValue())))
			{
				FXUtil.addStyleClassSafe("preflight_error", preflightErrorView);
				preflightErrorView.setVisible(true);
			}
			
			// 没有查看预飞报告的权限时，不显示“查看预飞报告”链接。
			FXUtil.setNodeVisibleAndManaged(PermissionCheckTool.hasPreflightPermission(uiMode), preflightReportLink);
			setGraphic(rootBox);
		}
	}
	
	/**
	 * 开始异步加载并更新页面缩略图
	 */
	private void updatePageThumbnail(FilePageJson page)
	{
		thumbnailImageView.setImage(BLANK_IMAGE);
		thumbnailImageView.setUserData(page);
		// Cancels the earlier holder's load before starting a new one, so a reused cell has only
		// one load running.
		if (curImageHolder != null) {
			curImageHolder.cancelLoad();
			curImageHolder = null;
		}
		
		// Gives the same size as in updateItem. Here it caps the loaded image's dimensions at the
		// displayed size.
		Dimension2D thumbSize = calcThumbnailSize(page);
		
		// 图片加载完成时，只有ImageView的userData仍是本页时才更新图片，
		// 防止单元格被复用后旧页面的加载结果覆盖新页面的缩略图。
		curImageHolder = new PageImageHolder(page, PicUrlUtil.DirType.THUMBNAIL, PicUrlUtil.FileType.JPG);
		curImageHolder.setLoadImageSizeModifier(new ImageDimensionLimit((int)thumbSize.getWidth(), (int)thumbSize.getHeight()));
		curImageHolder.imageProperty().addListener((ChangeListener<Image>) (observable, oldValue, newValue) ->
		{
			Object p = thumbnailImageView.getUserData();
			if (p == page)
				thumbnailImageView.setImage(newValue);
		});
		AsyncFXImageLoadManager.getInstance().startLoad(curImageHolder);
	}

	/**
	 * 计算本页缩略图的尺寸。
	 */
	private Dimension2D calcThumbnailSize(FilePageJson firstPage)
	{
		double firstPageWidth = firstPage.getWidth();
		double firstPageHeight = firstPage.getHeight();
		// Example: a 600x800 page has width < height, so s = 0.75 and the thumbnail is 112.5x150.
		// An 800x600 page gives 150x112.5, and a square page takes the else branch and gives
		// 150x150. A zero in either dimension falls back to 100x150.
		if (firstPageWidth != 0 && firstPageHeight != 0)
		{
			// 较长的一边取THUMBNAIL_SIZE，另一边等比缩放
			if (firstPageWidth < firstPageHeight)
			{
				double s = firstPageWidth / firstPageHeight;
				return new Dimension2D(THUMBNAIL_SIZE * s, THUMBNAIL_SIZE);
			}
			else
			{
				double s = firstPageHeight / firstPageWidth;
				return new Dimension2D(THUMBNAIL_SIZE, THUMBNAIL_SIZE * s);
			}
		}
		else
			return new Dimension2D(100, 150);  // 没有尺寸信息的给个默认的
	}
}
