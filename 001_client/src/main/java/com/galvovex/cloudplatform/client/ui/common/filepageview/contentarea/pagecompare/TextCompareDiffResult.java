/*
 * Holds one page pair's text-compare result: both file ids and page numbers, the dpi the boxes
 * were computed at, and the defect boxes for each side, and writes itself to a cache file as JSON
 * through the shared object mapper. createDiffShapes turns one side's boxes into JavaFX shapes
 * placed inside that side's page bounds. getPageDiffCount counts boxes with the same isTpl filter,
 * so both agree on which boxes belong to a side. The no-arg constructor and getter/setter pairs
 * allow bean-style population.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare;

import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PdfCompareDefectBox;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PdfComparePageResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Rectangle2D;
import javafx.scene.paint.Color;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

/**
 * 该对象代表单页文本对比结果。序列化到本地文件中进行缓存。
 */
public class TextCompareDiffResult {

	private int leftFileId;
	private int rightFileId;
	private int leftPageNo;
	private int rightPageNo;

	//左右页转化为可用于对比的页图片时所使用的转换dpi值
	private int dpi;

	/**
	 * Boxes of the old (left) and new (right) page, null when that side's input result was null; a
	 * box is drawn or counted for a side only when its isTpl flag matches that side.
	 */
	private List<PdfCompareDefectBox> leftPageBoxes;
	private List<PdfCompareDefectBox> rightPageBoxes;

	public TextCompareDiffResult() {
	}

	public TextCompareDiffResult(int leftFileId, int rightFileId, int leftPageNo, int rightPageNo,
			PdfComparePageResult inputLeftResult, PdfComparePageResult inputRightResult) {
		this.leftFileId = leftFileId;
		this.rightFileId = rightFileId;
		this.leftPageNo = leftPageNo;
		this.rightPageNo = rightPageNo;
		// The dpi comes from the left result when present, otherwise the right, so at least one
		// input result must be non-null or this throws NullPointerException.
		dpi = inputLeftResult != null ? inputLeftResult.getDpi() : inputRightResult.getDpi();

		leftPageBoxes = inputLeftResult == null ? null : inputLeftResult.getBoxes();
		rightPageBoxes = inputRightResult == null ? null : inputRightResult.getBoxes();
	}

	/**
	 * 依据diff结果进行页图形部分的创建以用向页面进行叠加显示。
	 * oldVersionPage参数代表当前需要创建图形的页是不是旧版本文件的页。
	 * 
	 * 类型为-2、-1的错误块返回圆形标识，其余类型使用不同颜色的方框标识。
	 * 
	 * shape.getProperties()集合中会设定一个“DefectBox”属性，其内容为一个PdfCompareDefectBox对象
	 * 该对象代表shape的diff信息，如果在响应事件中像获取shape所代表的PdfCompareDefectBox对象，可以从
	 * shape的属性集合中获取。
	 * 
	 * 调用者可依据此信息进行页面内diff切换的处理，或diff信息区域展示。
	 * 
	 * @param currentPage
	 * @param oldVersionPage
	 * @param newVerPageBound
	 * @param oldVerPageBound
	 * @param lineWidth
	 * @return
	 */
	public List<Shape> createDiffShapes(ResourceFilePage currentPage, boolean oldVersionPage,
			Rectangle2D newVerPageBound, Rectangle2D oldVerPageBound, double lineWidth) {

		//旧版本页使用的矩形是oldVerPageBound，新版本页使用的矩形是newVerPageBound。

		List<Shape> resultList = new ArrayList<Shape>();

		//diff计算是基于将PDF映射为以72dpi为基准的对比图产生的结果，这里的shapeScale在不同dpi下其值可以进行正常的映射显示。
		double shapeScale = 72.0 / dpi;
		// Offsets stay 0 unless the page bound starts right of or below the origin.
		double xOffset = 0;
		double yOffset = 0;

		//如果当前页矩形的左上角横坐标大于0则左偏移
		if (!oldVersionPage && newVerPageBound.getMinX() > 0) {
			// The bound's min X is divided by shapeScale to match box coordinate units; for
			// example dpi 144 gives shapeScale 0.5, so a page starting at x 100 yields an offset
			// of 200.
			xOffset = newVerPageBound.getMinX() / shapeScale;
		} else if (oldVersionPage && oldVerPageBound.getMinX() > 0) {
			xOffset = oldVerPageBound.getMinX() / shapeScale;
		}

		//如果当前页矩形的左上角纵坐标大于0则上偏移
		if (!oldVersionPage && newVerPageBound.getMinY() > 0) {
			yOffset = newVerPageBound.getMinY() / shapeScale;
		} else if (oldVersionPage && oldVerPageBound.getMinY() > 0) {
			yOffset = oldVerPageBound.getMinY() / shapeScale;
		}

		// The old page reads the left boxes and the new page the right boxes.
		List<PdfCompareDefectBox> defectBoxes = oldVersionPage ? leftPageBoxes : rightPageBoxes;
		//分类型创建图形
		if (defectBoxes != null) {
			for (PdfCompareDefectBox box : defectBoxes) {
				// Boxes with isTpl true are shown only on the old page, all others only on the new
				// page.
				if (oldVersionPage != box.isTpl()) {
					continue;
				}

				Shape diffShape = null;
				//创建shape
				switch (box.getType()) {
				case -2:
				case -1:
					// Circle centred on the box with both radii 5 / shapeScale; at dpi 144
					// (shapeScale 0.5) each radius is 10 in box units.
					diffShape = new Ellipse(xOffset + box.getX() + box.getW() / 2.0, yOffset + box.getY() + box.getH() / 2.0,
							5 / shapeScale, 5 / shapeScale);
					((Ellipse) diffShape).setStroke(Color.PURPLE);
					((Ellipse) diffShape).setFill(null);
					break;
				case 0:
				case 3:
					// Types 0 and 3 share a red outline.
					diffShape = new Rectangle(xOffset + box.getX(), yOffset + box.getY(), box.getW(), box.getH());
					((Rectangle) diffShape).setStroke(Color.RED);
					((Rectangle) diffShape).setFill(null);
					break;
				case 1:
					diffShape = new Rectangle(xOffset + box.getX(), yOffset + box.getY(), box.getW(), box.getH());
					((Rectangle) diffShape).setStroke(Color.BLUE);
					((Rectangle) diffShape).setFill(null);
					break;
				case 2:
					// Type 2 gets a green outline.
					diffShape = new Rectangle(xOffset + box.getX(), yOffset + box.getY(), box.getW(), box.getH());
					((Rectangle) diffShape).setStroke(Color.GREEN);
					((Rectangle) diffShape).setFill(new Color(0, 1, 0, 0.2));
					((Rectangle) diffShape).setFill(null);
					break;
				default:
					// Unknown types yield no shape and skip the property tagging below.
					continue;
				}

				//保存box对象供响应事件处理时读取
				diffShape.getProperties().put("DefectBox", box);
				resultList.add(diffShape);
			}
		}

		// Every returned shape carries the scale and line width so the drawing side can size
		// strokes itself.
		for (Shape shape : resultList) {
			//将图形都标记为custom的，使用外部的shape缩放值及自定义线宽值
			shape.getProperties().put("CustomColor", true);
			shape.getProperties().put("ShapeScale", shapeScale);
			shape.getProperties().put("StrokeWidth", lineWidth);
		}

		return resultList;
	}

	/**
	 * 判断是不是为同样两个文件的diff结果。
	 * @param diffResult
	 * @return
	 */
	public boolean isResultOfSameTwoFiles(TextCompareDiffResult diffResult) {
		// Only the two file ids are compared; page numbers and dpi are ignored, and null gives
		// false.
		return diffResult != null && diffResult.leftFileId == this.leftFileId && diffResult.rightFileId == this.rightFileId;
	}

	/**
	 * Counts with the same side and isTpl filter as createDiffShapes, but also counts box types
	 * that createDiffShapes skips; a null list gives 0.
	 */
	public int getPageDiffCount(boolean oldVersionPage, ResourceFilePage currentPage) {
		int result = 0;
		java.util.List<PdfCompareDefectBox> defectBoxes = oldVersionPage ? leftPageBoxes : rightPageBoxes;
		if (defectBoxes != null) {
			for (PdfCompareDefectBox box : defectBoxes) {
				if (oldVersionPage == box.isTpl()) {
					result++;
				}
			}
		}
		return result;
	}

	/**
	 * 执行diff结果序列化存储到指定文件
	 * @param cacheFile
	 */
	public void saveToFile(File cacheFile) {
		try {
			// A write failure is only printed, so the caller gets no sign that the cache was not
			// saved.
			Util.getObjectMapper().writeValue(cacheFile, this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getDpi() {
		return dpi;
	}

	public void setDpi(int dpi) {
		this.dpi = dpi;
	}

	public int getLeftFileId() {
		return leftFileId;
	}

	public void setLeftFileId(int leftFileId) {
		this.leftFileId = leftFileId;
	}

	public int getRightFileId() {
		return rightFileId;
	}

	public void setRightFileId(int rightFileId) {
		this.rightFileId = rightFileId;
	}

	public int getLeftPageNo() {
		return leftPageNo;
	}

	public void setLeftPageNo(int leftPageNo) {
		this.leftPageNo = leftPageNo;
	}

	public int getRightPageNo() {
		return rightPageNo;
	}

	public void setRightPageNo(int rightPageNo) {
		this.rightPageNo = rightPageNo;
	}

	public List<PdfCompareDefectBox> getLeftPageBoxes() {
		return leftPageBoxes;
	}

	public void setLeftPageBoxes(List<PdfCompareDefectBox> leftPageBoxes) {
		this.leftPageBoxes = leftPageBoxes;
	}

	public List<PdfCompareDefectBox> getRightPageBoxes() {
		return rightPageBoxes;
	}

	public void setRightPageBoxes(List<PdfCompareDefectBox> rightPageBoxes) {
		this.rightPageBoxes = rightPageBoxes;
	}

}
