/*
 * Drives a camera-capture dialog: lists the available cameras, shows a live preview that is
 * refreshed every 100 ms from the selected device, takes snapshots on one background thread, binds
 * each picture to a page id (read by the task or typed in by hand), and then passes the collected
 * pictures to a callback or to a SubmitTask. The takingPicture flag is the shared lock: while it
 * is set, the buttons and choice boxes are disabled, and it is cleared on every exit from a
 * snapshot. initialize fills the camera list before its listeners are attached, so the preview
 * starts only when startCapture calls onCamDeviceChange. setDialog must be called before onSubmit
 * or a successful submit can hide the dialog. The chosen camera and rotation are stored in the
 * takingPicture preferences node and restored on the next open.
 */
package com.galvovex.cloudplatform.client.ui.common.smartnotation;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.cam.CamDevice;
import com.galvovex.cloudplatform.client.common.cam.MediaType;
import com.galvovex.cloudplatform.client.common.control.ProgressIndicatorFix;
import com.galvovex.cloudplatform.client.common.control.WindowButtonsController;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.common.dialog.TextInput;
import com.galvovex.cloudplatform.client.common.print.Luhn;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.NativeUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.proof.PageInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.WorkerStateEvent;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.Duration;

public class SmartNotationController {

	@FXML
	private Parent rootPane;
	@FXML
	private BorderPane quickImageViewContainer;
	@FXML
	private Label quickImageViewLabel;
	@FXML
	private ImageView quickImageView;
	@FXML
	private WindowButtonsController windowButtonsController;
	@FXML
	private Button snapshotButton;
	@FXML
	private Button submitButton;
	@FXML
	private Button rotateImageButton;
	@FXML
	private ChoiceBox<CamDevice> cameraChoiceBox;
	@FXML
	private ChoiceBox<Integer> rotateImageChoiceBox;
	@FXML
	private HBox messageBox;
	@FXML
	private ProgressIndicatorFix cameraConnectProgressIndicator;
	@FXML
	private Label messageLabel;
	@FXML
	private StackPane previewBox;
	@FXML
	private ImageView previewImageView;
	@FXML
	private ImageView imageAniView;
	@FXML
	private VBox imageListBox;
	@FXML
	private ScrollPane imageListScrollPane;

	private CamDevice currentCamDevice;

	/**
	 * Holds two buffers so that the one being filled by onFrameUpdate is never the one the preview
	 * is showing at that moment; onCamDeviceChange replaces the pair, because a new camera may
	 * deliver frames of a different size.
	 */
	private WritableImage[] imageCache = new WritableImage[2];// 固定变量,用于图像的缓存区
	private int imageIndex = 0;// 固定变量，用于循环显示图像缓存区

	/**
	 * Runs with INDEFINITE cycles, set in initialize; it is started only after a camera has begun
	 * capturing and is stopped when the camera changes.
	 */
	private Timeline frameUpdateTimer = new Timeline(new KeyFrame(Duration.millis(100), (e) -> onFrameUpdate(e)));// 定时器

	private File tempDir;

	/**
	 * Having a single thread means snapshots run one after another; daemon threads do not keep the
	 * JVM alive when the window closes.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor((runnable -> {
		Thread thread = new Thread(runnable, "Taking Picture Thread");
		thread.setDaemon(true);
		return thread;
	}));

	private SimpleBooleanProperty noCamera = new SimpleBooleanProperty(false);// 是否没找到摄像头
	private SimpleBooleanProperty takingPicture = new SimpleBooleanProperty(false);// 是否正在拍照
	/**
	 * A null or empty list makes checkTargetPage accept every page.
	 */
	private List<FilePageJson> targetPages;
	private Consumer<List<SnapshotTask.PicResult>> callback;// 回调，如果不为null则不显示提交dialog，直接将图片列表传给该回调
	private Dialog<?> dialog;

	/**
	 * This is a field rather than a local so the manual page-id dialog reopens at the last
	 * rotation the user picked.
	 */
	private double pageIdPreviewRotation = 0;

	public void setDialog(Dialog<?> dialog) {
		this.dialog = dialog;
	}

	public void setTargetPages(List<FilePageJson> pages) {
		this.targetPages = pages;
	}

	public void setCallback(Consumer<List<SnapshotTask.PicResult>> callback) {
		this.callback = callback;
	}

	@FXML
	void initialize() {

		// Each controller gets its own unique folder under the temp data dir, which SnapshotTask
		// writes into.
		tempDir = new File(GlobalVars.getIsolatedDataDir(GlobalVars.DataDirType.TEMP_FILE_DIR) + Util.generateUniqueId());
		tempDir.mkdirs();

		FXUtil.bindVisibleAndManagedProperty(cameraConnectProgressIndicator, noCamera.not());
		// 显示预览时，旋转角度需要调转一下（90度、270度需要调转宽高）
		previewImageView.rotateProperty().bind(Bindings.createDoubleBinding(() -> {
			int rotation = getImageRotation();
			if (rotation == -1)
				rotation = 0;
			return (double) rotation;
		}, rotateImageChoiceBox.valueProperty()));
		// For 90 or 270 degrees the fit box is swapped, because the node is rotated after fitting.
		// Example: a previewBox of 800x600 at 90 degrees gives fitWidth 560 and fitHeight 760,
		// which after rotation fills 760x560 inside the 40-pixel margin.
		previewImageView.fitWidthProperty().bind(Bindings.createDoubleBinding(() -> {
			int rotation = getImageRotation();
			if (rotation == -1 || rotation == 0 || rotation == 180)// 90度、270度需要调转宽高
				return previewBox.getWidth() - 40;
			else
				return previewBox.getHeight() - 40;
		}, previewBox.widthProperty(), previewBox.heightProperty(), rotateImageChoiceBox.valueProperty()));
		previewImageView.fitHeightProperty().bind(Bindings.createDoubleBinding(() -> {
			int rotation = getImageRotation();
			if (rotation == -1 || rotation == 0 || rotation == 180)// 90度、270度需要调转宽高
				return previewBox.getHeight() - 40;
			else
				return previewBox.getWidth() - 40;
		}, previewBox.widthProperty(), previewBox.heightProperty(), rotateImageChoiceBox.valueProperty()));

		// imageAniView mirrors the preview exactly, so that doSnapshotAni can start the
		// flying-thumbnail animation from the preview's position and size.
		imageAniView.rotateProperty().bind(previewImageView.rotateProperty());
		imageAniView.fitWidthProperty().bind(previewImageView.fitWidthProperty());
		imageAniView.fitHeightProperty().bind(previewImageView.fitHeightProperty());
		imageAniView.layoutXProperty().bind(previewImageView.layoutXProperty());
		imageAniView.layoutYProperty().bind(previewImageView.layoutYProperty());
		imageAniView.imageProperty().bind(previewImageView.imageProperty());

		// The message box is shown while a picture is being taken or while no frame has arrived
		// yet; the preview is shown only once it has an image.
		FXUtil.bindVisibleAndManagedProperty(messageBox, takingPicture.or(previewImageView.imageProperty().isNull()));
		FXUtil.bindVisibleAndManagedProperty(previewImageView, previewImageView.imageProperty().isNotNull());

		frameUpdateTimer.setCycleCount(Animation.INDEFINITE);

		cameraChoiceBox.setConverter(FXUtil.createStringConverter(cam -> cam.getName()));
		rotateImageChoiceBox.setConverter(FXUtil.createStringConverter(x -> {
			if (x == -1)
				return "自动旋转";
			else if (x == 0)
				return "不旋转";
			else
				return x + " 度";
		}));

		snapshotButton.disableProperty().bind(takingPicture.or(previewImageView.imageProperty().isNull()));
		submitButton.disableProperty().bind(takingPicture.or(Bindings.isEmpty(imageListBox.getChildren())));
		cameraChoiceBox.disableProperty().bind(takingPicture);
		rotateImageChoiceBox.disableProperty().bind(takingPicture);
		rotateImageButton.disableProperty().bind(takingPicture);
		messageLabel.textProperty().bind(Bindings.createStringBinding(() -> {
			if (noCamera.get())
				return "没有找到摄像头";
			else if (takingPicture.get())
				return "正在拍照...";
			else
				return "正在连接摄像头...";
		}, noCamera, takingPicture));

		// The default -1 selects automatic rotation the first time.
		Preferences pref = PreferenceManager.takingPictureNode();
		int rotation = pref.getInt("rotation", -1);
		rotateImageChoiceBox.setValue(rotation);

		// This runs before the listeners below are attached, so selecting a camera here does not
		// start capture.
		loadCameras(false);

		cameraChoiceBox.valueProperty().addListener(this::onCamDeviceChange);
		rotateImageChoiceBox.valueProperty().addListener(this::onImageRotationChange);
	}

	@FXML
	void onSubmit(ActionEvent e) {
		// Every child of imageListBox is an ImageSnapshot added by onSnapshot, so the cast holds.
		List<SnapshotTask.PicResult> pictures = imageListBox.getChildren().stream()
				.map(node -> ((ImageSnapshot) node).getResult()).collect(Collectors.toList());
		// When a callback is set, the pictures are handed over without submitting, and the dialog
		// closes at once.
		if (callback != null) {
			callback.accept(pictures);
			dialog.hide();
			return;
		}

		SubmitTask task = new SubmitTask(pictures);
		VBox contentBox = new VBox(10);
		contentBox.setMinWidth(400);
		contentBox.setAlignment(Pos.CENTER_LEFT);
		contentBox.setFillWidth(true);
		ProgressBar progressBar = new ProgressBar();
		progressBar.setMaxWidth(1000);
		Label messageLabel = new Label();
		contentBox.getChildren().setAll(messageLabel, progressBar);
		messageLabel.textProperty().bind(task.messageProperty());
		progressBar.progressProperty().bind(task.progressProperty());
		// Cancel hides the progress dialog first and then cancels the task; the onCancelled
		// handler hides it again.
		DialogBuilder.CustomDialog progressDialog = DialogBuilder.create().title("提交").content(contentBox)
				.button(ButtonType.CANCEL, true, true,
						DialogBuilder.HideOption.HIDE_DIALOG_BEFORE_EVENT_HANDLER_NO_VALIDATE,
						event -> task.cancel())
				.build();
		progressDialog.showInWindow(rootPane.getScene().getWindow());
		// Only success closes the capture dialog, so cancelling leaves the pictures in place for
		// another try.
		task.setOnSucceeded(event -> {
			progressDialog.hide();
			dialog.hide();
		});
		task.setOnCancelled(event -> {
			progressDialog.hide();
		});
		new Thread(task, "SubmitTask Thread").start();
	}

	@FXML
	void onRefreshCameraList(ActionEvent e) {
		loadCameras(true);
	}

	private void loadCameras(boolean refresh) {
		// The list is null when the native library has not been loaded, and that case is treated
		// the same as finding no devices.
		List<CamDevice> allCamDevices = NativeUtil.libraryLoaded() ? CamDevice.getAllDevices(true) : null;
		if (allCamDevices != null && !allCamDevices.isEmpty()) {
			Preferences pref = PreferenceManager.takingPictureNode();
			String cameraName = pref.get("camera", "");
			// Example: if the old list was [A, B] and the new one is [A, B, C], C is selected
			// instead of the saved camera name.
			if (refresh) {
				// 刷新摄像头列表时，优先选中新出现的第一个摄像头
				List<String> oldCamNames = cameraChoiceBox.getItems().stream().map(CamDevice::getName)
						.collect(Collectors.toList());
				String newCamName = allCamDevices.stream().map(CamDevice::getName)
						.filter(camName -> !oldCamNames.contains(camName)).findFirst().orElse(null);
				if (newCamName != null)
					cameraName = newCamName;
			}
			noCamera.set(false);
			cameraChoiceBox.getItems().setAll(allCamDevices);
			String camName = cameraName;
			// If the saved or new name matches no device, the first device is used.
			Optional<CamDevice> selCam = allCamDevices.stream().filter(cam -> camName.equals(cam.getName())).findFirst();
			if (selCam.isPresent())
				cameraChoiceBox.setValue(selCam.get());
			else
				cameraChoiceBox.setValue(allCamDevices.get(0));
		} else {
			noCamera.set(true);
			cameraChoiceBox.getItems().clear();
		}
	}

	@FXML
	void onRotateImage(ActionEvent e) {
		// Steps through auto, 0, 90, 180 and 270, then back to auto. A value outside these cases
		// is set back unchanged.
		int rotate = rotateImageChoiceBox.getValue();
		switch (rotate) {
		case -1:
			rotate = 0;
			break;
		case 0:
			rotate = 90;
			break;
		case 90:
			rotate = 180;
			break;
		case 180:
			rotate = 270;
			break;
		case 270:
			rotate = -1;
			break;
		}
		rotateImageChoiceBox.setValue(rotate);
	}

	@FXML
	void onSnapshot(ActionEvent e) {
		takingPicture.set(true);
		// The rotation is captured now, so changing the choice box while the task runs does not
		// affect this picture.
		SnapshotTask task = new SnapshotTask(currentCamDevice, getImageRotation(), tempDir);
		task.setOnSucceeded(event -> {
			try {
				SnapshotTask.PicResult picResult = task.get();
				// Because of short-circuiting, the duplicate-page question is asked only after the
				// target-page check passes; declining either question drops the picture.
				if (picResult.getPageId() != null
						&& (!checkTargetPage(rootPane.getScene().getWindow(), picResult.getPageId())
								|| !checkPageId(rootPane.getScene().getWindow(), picResult.getPageId()))) {
					takingPicture.set(false);// 不再使用该图片则取消拍照锁定
					return;
				}

				// Adds the thumbnail and animates it; it is shared by the direct path and by the
				// OK handler of the manual page-id dialog.
				Runnable callback = () -> {
					// 添加缩略图并播放拍照动画
					ImageSnapshot snapshot = new ImageSnapshot(picResult,
							imageListBox.widthProperty().subtract(20), quickImageViewLabel, quickImageView);
					imageListBox.getChildren().add(snapshot);
					imageListBox.layout();
					doSnapshotAni(snapshot);
				};

				// A picture that has a thumbnail but no PageInfo was not matched to a page, so the
				// user is asked for the id.
				if (picResult.getThumbnailImage() != null && picResult.getPageInfo() == null) {
					inputPageId(picResult, callback);
				} else {
					callback.run();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			takingPicture.set(false);
		});
		task.setOnFailed(event -> takingPicture.set(false));
		executor.submit(task);
	}

	private boolean checkTargetPage(Window dialogOwner, String pageId) {// 检查是否要拍摄的页面
		if (targetPages == null || targetPages.isEmpty())
			return true;

		// Parses the page id as: one digit giving the length of the page number, then the page
		// number, then the record id, with the final character left out. Example: "2123456" gives
		// a length of 2, page 12 and record id 345, and the 6 is dropped.
		int pageNumberSize = Integer.parseInt(pageId.substring(0, 1));// 第一位数字表示页码的位数
		int pageNumber = Integer.parseInt(pageId.substring(1, 1 + pageNumberSize));
		int fileProofRecordId = Integer.parseInt(pageId.substring(1 + pageNumberSize, pageId.length() - 1));// 不含最后一位的其它值
		for (FilePageJson targetPage : targetPages) {
			if (fileProofRecordId == targetPage.getFileProofRecordId() && pageNumber == targetPage.getPageNo())
				return true;
		}
		// When no target page matches, the user chooses whether to keep the picture anyway.
		return FXUtil.showConfirm(dialogOwner, "此页面不是要拍摄的页面，要保留图片吗?");
	}

	private boolean checkPageId(Window dialogOwner, String pageId) {// 检查是否已经拍摄过同一页
		// Compares against the ids of the thumbnails already taken, so the same page shot twice
		// triggers a confirmation.
		if (imageListBox.getChildren().stream().anyMatch(node -> pageId.equals(((ImageSnapshot) node).getPageId()))) {
			return FXUtil.showConfirm(dialogOwner, "此页面已拍摄过，要保留图片吗?");
		} else {
			return true;
		}
	}

	private void inputPageId(SnapshotTask.PicResult picResult, Runnable callback) {
		// The validator returns an error message, or null when the text is non-empty and passes
		// Luhn.check; the dialog's contentValidator uses it.
		TextInput input = new TextInput("页面编号", "", "", "", false, given -> {
			String text = (String) given;
			if (text == null || text.equals(""))
				return "请输入页面编号!";
			else if (!Luhn.check(text))
				return "无效的页面编号!";
			else
				return null;
		});
		input.setTextFieldColumnCount(10);
		ImageView imageView = new ImageView(picResult.getImage());
		imageView.setRotate(pageIdPreviewRotation);
		Group imageGroup = new Group(imageView);
		ScrollPane imageScrollPane = new ScrollPane(imageGroup);// 使用ScrollPane作为图片容器，允许滚动查看
		imageScrollPane.setPrefSize(600, 300);
		imageScrollPane.setPannable(true);// 可手动滚动画布
		Button rotateButton = new Button("旋转图片");
		Region fill = new Region();
		rotateButton.setOnAction(event -> {
			// Cycles through 0, 90, 180 and 270; for example (270 + 90) % 360 gives 0.
			pageIdPreviewRotation = (pageIdPreviewRotation + 90) % 360;
			imageView.setRotate(pageIdPreviewRotation);
			// Rotating changes the group's bounds, so the scroll position is reset to the top-left
			// corner.
			imageScrollPane.setHvalue(0);
			imageScrollPane.setVvalue(0);
		});
		HBox hbox = new HBox(5, input, fill, rotateButton);
		hbox.setFillHeight(false);
		HBox.setHgrow(fill, Priority.ALWAYS);
		VBox box = new VBox(5, imageScrollPane, hbox);
		DialogBuilder.create().title("手工绑定页面").headerIcon(Alert.AlertType.INFORMATION)
				.headerText("页面自动识别失败，请输入页面编号手工绑定页面").content(box).contentValidator(input)
				.defaultNode(input.defaultNode()).okCancelButton(DialogBuilder.HideOption.HIDE_DIALOG_AFTER_EVENT_HANDLER, event -> {
					String pageId = input.getInput();
					// This repeats the same two checks that onSnapshot runs on an automatically
					// read id; declining either one drops the picture.
					if (!checkTargetPage(rootPane.getScene().getWindow(), pageId)
							|| !checkPageId(input.getScene().getWindow(), pageId)) {
						takingPicture.set(false);// 不再使用该图片则取消拍照锁定
						return;
					}
					// The PageInfo built from the typed id is stored on the result before the
					// thumbnail is created, so the thumbnail carries the page.
					PageInfo pageInfo = SnapshotTask.getPageInfo(pageId);
					picResult.setPageInfo(pageInfo);
					callback.run();
				}).build().showInWindow(rootPane.getScene().getWindow());
	}

	private int getImageRotation() {
		// A null value is treated the same as automatic rotation (-1).
		Integer r = rotateImageChoiceBox.getValue();
		return r == null ? -1 : r;
	}

	private void doSnapshotAni(ImageSnapshot snapshot) {
		// The real thumbnail is hidden while the copy flies to it, and is revealed when the
		// timeline finishes.
		snapshot.setVisible(false);
		imageAniView.setVisible(true);

		// Scrolling to the bottom brings the newly added thumbnail into view before its scene
		// bounds are measured.
		imageListScrollPane.setVvalue(imageListScrollPane.getVmax());

		Bounds snapshotBounds = snapshot.localToScene(snapshot.getBoundsInLocal());// 通过localToScene可以统一坐标系
		Bounds previewBounds = previewImageView.localToScene(previewImageView.getBoundsInLocal());
		// The scale factors make the copy shrink to the thumbnail's size.
		double sx = snapshotBounds.getWidth() / previewBounds.getWidth();
		double sy = snapshotBounds.getHeight() / previewBounds.getHeight();
		// 缩放以节点中心为基准，因此平移量需要减去宽高差的一半
		double dx = snapshotBounds.getMinX() - previewBounds.getMinX()
				- (previewBounds.getWidth() - snapshotBounds.getWidth()) / 2;
		double dy = snapshotBounds.getMinY() - previewBounds.getMinY()
				- (previewBounds.getHeight() - snapshotBounds.getHeight()) / 2;

		Timeline timeline = new Timeline();
		timeline.getKeyFrames().addAll(
				new KeyFrame(Duration.millis(0), new KeyValue(imageAniView.opacityProperty(), 0.5),
						new KeyValue(imageAniView.translateXProperty(), 0), new KeyValue(imageAniView.translateYProperty(), 0),
						new KeyValue(imageAniView.scaleXProperty(), 1), new KeyValue(imageAniView.scaleYProperty(), 1)),
				new KeyFrame(Duration.millis(300), new KeyValue(imageAniView.opacityProperty(), 1),
						new KeyValue(imageAniView.translateXProperty(), dx),
						new KeyValue(imageAniView.translateYProperty(), dy), new KeyValue(imageAniView.scaleXProperty(), sx),
						new KeyValue(imageAniView.scaleYProperty(), sy)));
		timeline.setOnFinished(event -> {
			imageAniView.setVisible(false);
			snapshot.setVisible(true);
		});
		timeline.play();
	}

	private void onFrameUpdate(ActionEvent e) {
		if (currentCamDevice != null) {
			// A null frame leaves the previous image in place and does not advance the buffer
			// index.
			BufferedImage image = currentCamDevice.captureImage(true);
			if (image != null) {
				// 将BufferedImage转换为FX图像，第二个参数可复用缓存区中已有的WritableImage
				imageCache[imageIndex] = SwingFXUtils.toFXImage(image, imageCache[imageIndex]);
				previewImageView.setImage(imageCache[imageIndex]);
				// Alternates between the two buffers: 0, 1, 0, ...
				imageIndex = (imageIndex + 1) % imageCache.length;
			}
		}
	}

	private void onImageRotationChange(Observable o) {
		Preferences pref = PreferenceManager.takingPictureNode();
		// The stored value is what initialize restores, -1 included.
		pref.putInt("rotation", getImageRotation());
	}

	private void onCamDeviceChange(Observable o) {
		// Stops the old device and the timer before switching, so no frame from the old camera
		// reaches the new buffers.
		if (currentCamDevice != null) {
			currentCamDevice.stopCapture();
			frameUpdateTimer.stop();
			previewImageView.setImage(null);// 清空预览画面
			
			imageCache = new WritableImage[2];// 重建预览缓存区
			imageIndex = 0;
		}
		previewImageView.setImage(null);// 清空预览画面
		// The new device is read from the choice box when this deferred runnable executes, not at
		// the moment of the change.
		Platform.runLater(() -> {// 稍后切换到新选中的摄像头
			currentCamDevice = cameraChoiceBox.getValue();
			if (currentCamDevice != null) {
				Preferences pref = PreferenceManager.takingPictureNode();
				pref.put("camera", currentCamDevice.getName());
				List<MediaType> mediaTypes = currentCamDevice.getMediaTypes();
				// A device that reports no media types is still stored as current, but capture and
				// the timer are not started.
				if (mediaTypes != null && !mediaTypes.isEmpty()) {
					// Picks the media type with the most pixels. Example: 1920x1080 (2,073,600)
					// beats 1280x720 (921,600).
					MediaType maxSizeMediaType = Collections.max(mediaTypes, (MediaType d1, MediaType d2) -> {
						return d1.getWidth() * d1.getHeight() - d2.getWidth() * d2.getHeight();// 按像素个数比较，取最大
					});
					currentCamDevice.startCapture(maxSizeMediaType, 2);// 以最大分辨率开始采集
					frameUpdateTimer.play();
				}
			}
		});
	}

	public void startCapture() {
		// ENTER anywhere in the scene calls onSnapshot directly.
		rootPane.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.ENTER),
				(Runnable) () -> onSnapshot(null));
		// This starts the preview for the camera that initialize already selected, because that
		// selection fired no listener.
		onCamDeviceChange(null);
	}

	public void stopCapture() {
		if (currentCamDevice != null) {
			currentCamDevice.stopCapture();
			previewImageView.setImage(null);// 清空预览画面
		}
	}

	public void clearSnapshots() {
		// Releases the lock, and emptying the list disables the submit button through its binding.
		takingPicture.set(false);
		previewImageView.setImage(null);// 清空预览画面
		imageListBox.getChildren().clear();
	}
}
