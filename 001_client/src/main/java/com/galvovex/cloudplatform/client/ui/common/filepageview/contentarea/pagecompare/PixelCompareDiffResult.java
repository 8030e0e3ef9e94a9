/*
 * Loads a page-comparison result file and turns its stored blocks into JavaFX diff shapes and a
 * diff-area figure. The constructor reads a header to get blockSize and shapeScale, then loads two
 * block lists from the same stream: pixel blocks and blocks carrying AC/DC values. Each public
 * query picks a list by threshold: outside [0,1] (NaN included) it uses every pixel block; inside,
 * it keeps AC/DC blocks above the scaled limits. Shapes are merged into one outline, copied, and
 * can then be clipped to the part both pages share.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare;

import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.pageCompare.CompareRects;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.geometry.Rectangle2D;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Path;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

public class PixelCompareDiffResult {
	/**
	 * MAX_DC and MAX_AC scale a 0..1 threshold into per-block limits; threshold 0.5 gives 607.5
	 * for DC and 2362.5 for AC, and a block counts only when its value is strictly above a limit.
	 */
	private static final float MAX_DC = 1215.0F;
	private static final float MAX_AC = 4725.0F;
	
	/**
	 * Side length of every diff square; a block at (x, y) covers x..x+blockSize and
	 * y..y+blockSize.
	 */
	private int blockSize;
	/**
	 * Block coordinates are page coordinates divided by shapeScale (see getPageContentBounds), so
	 * areas are multiplied by its square.
	 */
	private double shapeScale;
	
	private final PixelDiffBlocks pixelDiffBlocks = new PixelDiffBlocks();
	private final AcDcDiffBlocks diffBlocks = new AcDcDiffBlocks();
	
	public PixelCompareDiffResult(File phffile) throws IOException {
		// The header must be consumed exactly, because both block lists are read from this same
		// stream right after it, pixel blocks first.
		try(DataInputStream hin = new DataInputStream(new BufferedInputStream(new FileInputStream(phffile)))) {
			int checkNum = hin.readInt();
			// A value whose top 16 bits are all set, such as 0xFFFF0001, marks the short header;
			// here shapeScale is a float.
			if((checkNum & 0xFFFF0000) == 0xFFFF0000) {
				//new format
				blockSize = hin.readInt();
				shapeScale = hin.readFloat();
			}else {
				//old format, skip unused header fields
				hin.readInt();
				hin.readShort();
				hin.readShort();
				hin.readByte();
				hin.readDouble();
				hin.readDouble();
				hin.readInt();
				blockSize = hin.readInt();
				shapeScale = hin.readDouble();
				//skip the remaining header fields
				hin.readDouble(); 
				hin.readDouble(); 
				hin.readDouble(); 
				hin.readDouble(); 
				hin.readDouble(); 
				hin.readDouble(); 
				hin.readDouble(); 
				hin.readDouble(); 
				hin.readDouble(); 
			}
			
			pixelDiffBlocks.loadFromFile(hin);
			diffBlocks.loadFromFile(hin);
		}
	}
	
	public boolean hasDiffBlock(float threshold) {
		// A NaN threshold also fails this test and falls back to the pixel blocks.
		if(!(threshold >= 0 && threshold <= 1)) {
			return pixelDiffBlocks.getCount() > 0;
		}
		float dc_threshold = MAX_DC * threshold;
		float ac_threshold = MAX_AC * threshold;
		
		int count = diffBlocks.getCount();
		for (int i = 0; i < count; i++) {
			float ac = diffBlocks.getAc(i);
			float dc = diffBlocks.getDc(i);
			if(ac > ac_threshold || dc > dc_threshold)
				return true;
		}
		return false;
	}
	
	/**
	 * Returns numOfCopies copies of one merged outline of the selected blocks, or an empty list
	 * when no block qualifies.
	 */
	public List<Shape> createDiffShapes(float threshold, int numOfCopies) {
		LinkedList<Shape> shapes = new LinkedList<>();
		if(!(threshold >= 0 && threshold <= 1)) {
			//default threshold, use pixelDiffBlocks generated from pixels comparing
			int count = pixelDiffBlocks.getCount();
			for (int i = 0; i < count; i++) {
				shapes.add(new Rectangle(pixelDiffBlocks.getX(i), pixelDiffBlocks.getY(i), blockSize, blockSize));
			}
		}else {
			float dc_threshold = MAX_DC * threshold;
			float ac_threshold = MAX_AC * threshold;
			
			int count = diffBlocks.getCount();
			for (int i = 0; i < count; i++) {
				float ac = diffBlocks.getAc(i);
				float dc = diffBlocks.getDc(i);
				if(ac > ac_threshold || dc > dc_threshold)
					shapes.add(new Rectangle(diffBlocks.getX(i), diffBlocks.getY(i), blockSize, blockSize));
			}
		}
		
		return mergeShapes(shapes, numOfCopies);
	}
	
	public double calcDiffArea(float threshold) {
		Map<Integer, HashSet<Integer>> statMap = new HashMap<>();
		// Each block is split into four half-block corners, keyed by row, so overlap is counted
		// once: with blockSize 8, blocks at (0,0) and (4,0) give 6 distinct corners, not 8, and an
		// area of 6*4*4 = 96 times shapeScale squared.
		int halfBlockSize = blockSize/2;
		Function<Integer, HashSet<Integer>> computeValue = (v) -> new HashSet<>();
		BiConsumer<Integer, Integer> addPoint = (x, y) -> {
			statMap.computeIfAbsent(y, computeValue).add(x);
		};
		if(!(threshold >= 0 && threshold <= 1)) {
			int count = pixelDiffBlocks.getCount();
			for (int i = 0; i < count; i++) {
				int x = pixelDiffBlocks.getX(i);
				int y = pixelDiffBlocks.getY(i);
				addPoint.accept(x, y);
				addPoint.accept(x + halfBlockSize, y);
				addPoint.accept(x, y + halfBlockSize);
				addPoint.accept(x + halfBlockSize, y + halfBlockSize);
			}
		}else {
			float dc_threshold = MAX_DC * threshold;
			float ac_threshold = MAX_AC * threshold;
			
			int count = diffBlocks.getCount();
			for (int i = 0; i < count; i++) {
				float ac = diffBlocks.getAc(i);
				float dc = diffBlocks.getDc(i);
				if(ac > ac_threshold || dc > dc_threshold) {
					int x = diffBlocks.getX(i);
					int y = diffBlocks.getY(i);
					addPoint.accept(x, y);
					addPoint.accept(x + halfBlockSize, y);
					addPoint.accept(x, y + halfBlockSize);
					addPoint.accept(x + halfBlockSize, y + halfBlockSize);
				}
			}
		}
		
		//count the distinct half blocks of every row to compute total diff area
		int count = 0;
		for(HashSet<Integer> xset : statMap.values()) {
			count += xset.size();
		}
		
		// An odd blockSize is truncated by the halving, so the area covers only the even part of
		// each block.
		return count * halfBlockSize * halfBlockSize * shapeScale * shapeScale;
	}
	
	private List<Shape> mergeShapes(LinkedList<Shape> shapes, int numOfCopies) {
		// Each pass unions neighbouring pairs, roughly halving the list: 5 shapes become 3, then
		// 2, then 1.
		while(shapes.size() > 1) {
			ListIterator<Shape> iter = shapes.listIterator();
			while(iter.hasNext()) {
				Shape shape1 = iter.next();
				if(iter.hasNext()) {
					// Removing shape1 and replacing shape2 with the union leaves exactly one
					// element where the pair was.
					iter.remove();
					Shape shape2 = iter.next();
					iter.set(Shape.union(shape1, shape2));
				}
			}
		}
		
		List<Shape> ret = new ArrayList<>();
		Shape diffShape = shapes.isEmpty() ? null : shapes.getFirst();
		if(diffShape != null) {
			for (int i = 0; i < numOfCopies; i++) {
				// Union with an empty Path yields a separate Shape per copy with the same outline.
				Shape shape = Shape.union(diffShape, new Path());
				shape.getProperties().put("ShapeScale", Double.valueOf(shapeScale)); //用于线宽适配页面缩放比例
				ret.add(shape);
			}
		}
		
		return ret;
	}
	
	/**
	 * With no compare rectangle the whole page is used, so the result is just pageBounds divided
	 * by shapeScale; with pageBounds at (10,20), page 600 wide and rect {5,5,590,...}, x is
	 * 15/shapeScale and width is (600-10)/shapeScale.
	 */
	private Rectangle getPageContentBounds(CompareRects compareRects, ResourceFilePage page, Rectangle2D pageBounds, double shapeScale) {
		double pageWidth = page.getPageWidthInPt();
		double pageHeight = page.getPageHeightInPt();
		float[] compareRect =  compareRects == null ? null : compareRects.getCompareRectOfPage(page.getPageNo());
		if(compareRect == null) {
			compareRect = new float[] {0, 0, (float)pageWidth, (float)pageHeight};
		}
		Rectangle pageContentBounds = new Rectangle(
				(pageBounds.getMinX() + compareRect[0]) / shapeScale,
				(pageBounds.getMinY() + compareRect[1]) / shapeScale, 
				(pageBounds.getWidth() - (pageWidth -  compareRect[2])) / shapeScale, 
				(pageBounds.getHeight() - (pageHeight -  compareRect[3])) / shapeScale);
		return pageContentBounds;
	}
	
	public List<Shape> clipDiffShapesToPageContentBounds(
			CompareRects oldCompareRects, CompareRects newCompareRects,
			ResourceFilePage oldVersionPage, ResourceFilePage newVersionPage,
			Rectangle2D oldVersionPageBounds, Rectangle2D newVersionPageBounds, 
			List<Shape> shapeList) {
		//按虚像矩形的交区域裁剪
		Rectangle topPageContentBounds = getPageContentBounds(newCompareRects, newVersionPage, newVersionPageBounds, shapeScale);
		Rectangle bottomPageContentBounds = getPageContentBounds(oldCompareRects, oldVersionPage, oldVersionPageBounds, shapeScale);
		// Clipping happens only when both content areas are wider and taller than one unit;
		// otherwise the input list is returned as is.
		if(topPageContentBounds.getWidth() > 1 && topPageContentBounds.getHeight() > 1 &&
				bottomPageContentBounds.getWidth() > 1 && bottomPageContentBounds.getHeight() > 1) {
			Shape pageContentClipShape = Shape.intersect(topPageContentBounds, bottomPageContentBounds);
			List<Shape> clippedShapeList = new ArrayList<>();
			for (Shape shape : shapeList) {
				//裁剪时临时使用黑色填充, 裁剪结束后再恢复块颜色
				Paint oldFill = shape.getFill();
				shape.setFill(Color.BLACK);
				// Shape.intersect returns a new shape, so these properties are read here and
				// copied onto the result.
				Object shapeScale = shape.getProperties().get("ShapeScale");
				Object strokeWidth = shape.getProperties().get("StrokeWidth");
				Boolean customColor = (Boolean)shape.getProperties().getOrDefault("CustomColor", false);
				Shape clippedShape = Shape.intersect(shape, pageContentClipShape);
				//恢复块颜色
				shape.setFill(oldFill);
				clippedShape.getProperties().put("ShapeScale", shapeScale);
				clippedShape.getProperties().put("StrokeWidth", strokeWidth);
				clippedShape.getProperties().put("CustomColor", customColor);
				// Only shapes flagged CustomColor get their stroke and fill carried over to the
				// clipped shape.
				if (customColor!=null && customColor.booleanValue()) {
					clippedShape.setStroke(shape.getStroke());
					clippedShape.setFill(shape.getFill());
				}
				clippedShapeList.add(clippedShape);
			}
			return clippedShapeList;//clipped
		}
		return shapeList;//not clip
	}
	
}
