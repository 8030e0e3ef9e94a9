/*
 * Geometry and image-alignment helpers for comparing a newer page laid over an older one.
 * getPageBounds turns the top page's offset into two rectangles with non-negative origins, and
 * calcPageArea uses them to get the area both pages cover together. autoAlignImages reads both
 * page images row by row through NativeImagePixelReader and reduces each image to per-column and
 * per-row RGB sums. It then slides those profiles against each other with calcOffset and
 * calcFeatureDiff to find the shift with the smallest mean squared difference.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare;

import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.PicUrlUtil;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageAlignmentParams;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PageAlignment;

import java.awt.Dimension;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.geometry.Rectangle2D;

/**
 * 比较过程辅助类
 *
 */
public abstract class CompareHelper {
	/**
	 * Static, so one cached pool, which creates threads on demand, is shared by every instance of
	 * every subclass.
	 */
	protected static final ExecutorService compareExecutor = Executors.newCachedThreadPool();
	/**
	 * A distinct random string for each helper instance.
	 */
	protected String timerKey = UUID.randomUUID().toString();
	
	/**
	 * 获取最新版页、旧版页的边界矩形
	 * @param topPage
	 * @param bottomPage
	 * @param topPageAlignment
	 * @param topPageOffsetX
	 * @param topPageOffsetY
	 * @return Rectangle2D[], [最新版页边界, 旧版页边界]
	 */
	public static Rectangle2D[] getPageBounds(ResourceFilePage topPage, ResourceFilePage bottomPage, PageAlignment topPageAlignment, double topPageOffsetX, double topPageOffsetY) {
		// Indexes 2 and 3 of the result hold the top page position relative to the bottom page.
		double[] result = PageBox.calcContentSizeAndTopPagePosition(topPage, bottomPage, bottomPage != null, topPageAlignment, topPageOffsetX, topPageOffsetY);
		double topPageX = result[2];
		double topPageY = result[3];
		
		double topPageWidth = topPage == null ? 0 : topPage.getPageWidthInPt();
		double topPageHeight = topPage == null ? 0 : topPage.getPageHeightInPt();
		double bottomPageWidth = bottomPage == null ? 0 : bottomPage.getPageWidthInPt();
		double bottomPageHeight = bottomPage == null ? 0 : bottomPage.getPageHeightInPt();
		
		// Whichever page lies further up or left is placed at 0, and the other page takes the
		// distance. For example, topPageX = -10 puts the new page at x 0 and the old page at x 10.
		Rectangle2D newVersionPageBounds = new Rectangle2D(
				topPageX > 0 ? topPageX : 0,
				topPageY > 0 ? topPageY : 0, 
				topPageWidth, 
				topPageHeight);
		Rectangle2D oldVersionPageBounds = new Rectangle2D(
				topPageX > 0 ? 0 : -topPageX, 
				topPageY > 0 ? 0 : -topPageY,
				bottomPageWidth,
				bottomPageHeight);
		return new Rectangle2D[] {newVersionPageBounds, oldVersionPageBounds};
	}
	
	/**
	 * 计算左、右页的比较区域的面积
	 * @param leftPage
	 * @param rightPage
	 * @param pageAlignmentParams
	 * @return
	 */
	public static double calcPageArea(ResourceFilePage leftPage, ResourceFilePage rightPage,
			PageAlignmentParams pageAlignmentParams) {
		
		// The right page is passed as the top page, so pageBounds[0] holds the right page.
		Rectangle2D[] pageBounds = getPageBounds(rightPage, leftPage, 
				pageAlignmentParams.getPageAlignment(), 
				pageAlignmentParams.getPageXOffset(), 
				pageAlignmentParams.getPageYOffset());
		Rectangle2D rightPageBounds = pageBounds[0];
		Rectangle2D leftPageBounds = pageBounds[1];
		
		//重叠区域上左下右的四个坐标
		double x1 = Math.max(rightPageBounds.getMinX(), leftPageBounds.getMinX());
		double y1 = Math.max(rightPageBounds.getMinY(), leftPageBounds.getMinY());
		double x2 = Math.min(rightPageBounds.getMaxX(), leftPageBounds.getMaxX());
		double y2 = Math.min(rightPageBounds.getMaxY(), leftPageBounds.getMaxY());
		
		if (x2 <= x1 || y2 <= y1) {//重叠区域为0
			return 0;
		}
		else {
			//重叠区域面积
			double intersectArea = (x2 - x1) * (y2 - y1);
			double leftPageArea = leftPage.getPageWidthInPt() * leftPage.getPageHeightInPt();
			double rightPageArea = rightPage.getPageWidthInPt() * rightPage.getPageHeightInPt();
			// Area the two pages cover together. For example, two 100x100 pages overlapping by
			// 50x100 give 10000 + 10000 - 5000 = 15000.
			return leftPageArea + rightPageArea - intersectArea;
		}
	}
	
	/**
	 * 检查当前页版面比较目标是否可以执行比较操作
	 */
	protected boolean canDoCompare(PageCompareTarget compareTarget) {
		ResourceFilePage leftPage = compareTarget.getLeftPage();
		ResourceFilePage rightPage = compareTarget.getRightPage();

		return leftPage != null && rightPage != null;
	}

	// 自动对齐
	public double[] autoAlignImages(PageBox pageBox) {
		ResourceFilePage topPage = pageBox.getTopPage();
		ResourceFilePage bottomPage = pageBox.getBottomPage();

		if (topPage == null || bottomPage == null)
			return null;

		Path imageFile1;
		Path imageFile2;
		imageFile1 = PicUrlUtil.loadPageImageFile(topPage, PicUrlUtil.DirType.ORIGINAL, PicUrlUtil.FileType.JPG);
		imageFile2 = PicUrlUtil.loadPageImageFile(bottomPage, PicUrlUtil.DirType.ORIGINAL, PicUrlUtil.FileType.JPG);

		if (imageFile1 == null || imageFile2 == null)
			return null;

		Dimension img1Dimension = Util.getImageDimension(imageFile1);
		Dimension img2Dimension = Util.getImageDimension(imageFile2);

		double topPageWidth = pageBox.getTopPageWidth();
		double bottomPageWidth = pageBox.getBottomPageWidth();

		if(img1Dimension == null || img2Dimension == null) {
			return null;
		}
		// 图像缩放系数必须匹配
		double s1 = (double) img1Dimension.getWidth() / (double) topPageWidth;
		double s2 = (double) img2Dimension.getWidth() / (double) bottomPageWidth;
		if (Math.abs(s1 - s2) > 0.1) {
			return null;
		}

		try (NativeImagePixelReader nipr1 = new NativeImagePixelReader(imageFile1.toAbsolutePath().toString(), 1)) {
			try (NativeImagePixelReader nipr2 = new NativeImagePixelReader(imageFile2.toAbsolutePath().toString(),
					1)) {
				// 计算图片特征
				int[][] img1Feature = extractImageFeature(nipr1, img1Dimension.width, img1Dimension.height);
				int[] image1HorFeature = img1Feature[0];
				int[] image1VerFeature = img1Feature[1];
				int[][] img2Feature = extractImageFeature(nipr2, img2Dimension.width, img2Dimension.height);
				int[] image2HorFeature = img2Feature[0];
				int[] image2VerFeature = img2Feature[1];

				int xOffset = calcOffset(image1HorFeature, image2HorFeature);
				int yOffset = calcOffset(image1VerFeature, image2VerFeature);
				// Pixel offsets are divided by the first image's scale to give offsets in page
				// units.
				return new double[] { xOffset / s1, yOffset / s1 };
			}
		}
	}

	// 计算图片偏移量
	private int calcOffset(int[] f1, int[] f2) {
		int[] shortF = f1.length < f2.length ? f1 : f2;
		int[] longF = f1.length < f2.length ? f2 : f1;

		int offset = 0;
		double minDiff = Double.MAX_VALUE;
		// Each feature holds three equal channel planes, so length / 3 is the pixel count along
		// that axis. The search reaches up to a fifth of the shorter length past either end.
		int shortFLen = shortF.length / 3;
		int longFLen = longF.length / 3;
		int maxOffset = shortFLen / 5;

		// 先扫描负向偏移，再扫描正向偏移，找出差异最小的偏移量
		for (int i = 0; i >= -maxOffset; i--) {
			double diff = calcFeatureDiff(shortF, longF, shortFLen, longFLen, i);
			if (diff < minDiff) {
				minDiff = diff;
				offset = i;
			}
		}
		// For example, with lengths 100 and 120, maxOffset is 20, so i runs from 0 to -20 and then
		// from 1 to 40. Ties keep the first offset found, so 0 wins a tie.
		for (int i = 1; i <= longFLen + maxOffset - shortFLen; i++) {
			double diff = calcFeatureDiff(shortF, longF, shortFLen, longFLen, i);
			if (diff < minDiff) {
				minDiff = diff;
				offset = i;
			}
		}

		// offset is where the shorter profile starts inside the longer one. The sign flips when f1
		// is the longer one, so the result is always f1 relative to f2.
		return f1.length < f2.length ? offset : -offset;
	}

	private double calcFeatureDiff(int[] shortF, int[] longF, int shortFLen, int longFLen, int i) {
		double sum = 0;
		int n = 0;
		for (int j = 0; j < shortFLen; j++) {
			int longIndex = i + j;
			// Only positions where both profiles overlap are counted. The sum is averaged over
			// them, so shifts with less overlap are not favoured just for having fewer terms.
			if (longIndex >= 0 && longIndex < longFLen) {
				double shortRValue = shortF[j];
				double longRValue = longF[longIndex];
				double shortGValue = shortF[j + shortFLen];
				double longGValue = longF[longIndex + longFLen];
				double shortBValue = shortF[j + shortFLen * 2];
				double longBValue = longF[longIndex + longFLen * 2];
				n++;
				sum += (shortRValue - longRValue) * (shortRValue - longRValue)
						+
						(shortGValue - longGValue) * (shortGValue - longGValue)
						+
						(shortBValue - longBValue) * (shortBValue - longBValue);
			}
		}
		return sum / n;
	}
	
	// 提取图像特征
	private int[][] extractImageFeature(NativeImagePixelReader pr, int imgWidth, int imgHeight) {
		// 对图像从上到下、从左到右扫描，得到两个向量 horFeature, verFeature，分别对应图像中每列、每行的rgb值之和
		int[] horFeature = new int[imgWidth * 3];
		int[] verFeature = new int[imgHeight * 3];
		byte[] rgb = new byte[3];
		for (int y = 0; y < imgHeight; y++) {
			for (int x = 0; x < imgWidth; x++) {
				// Scanning row by row matches the reader's single-row cache, so each row is loaded
				// once.
				pr.getRGB(x, y, rgb);
				int r = rgb[0] & 0xff;
				int g = rgb[1] & 0xff;
				int b = rgb[2] & 0xff;
				// Channel planes are laid out R, then G, then B, each holding image width (or
				// height) entries.
				horFeature[x] += r;
				horFeature[x + imgWidth] += g;
				horFeature[x + imgWidth * 2] += b;
				verFeature[y] += r;
				verFeature[y + imgHeight] += g;
				verFeature[y + imgHeight * 2] += b;
			}
		}
		return new int[][] { horFeature, verFeature };
	}
}
