/*
 * A line annotation drawn as a wave. layoutLines converts the two endpoints from content points to
 * page-box pixels and passes them to drawWavyLine. The endpoints, the path and all other behaviour
 * come from LineAnnotationBase.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;

import javafx.collections.ObservableList;
import javafx.scene.shape.PathElement;

public class WavyLineAnnotation extends LineAnnotationBase {

	public WavyLineAnnotation() {

	}

	@Override
	public AnnotationType getType() {
		return AnnotationType.WAVY_LINE;
	}

	@Override
	protected void layoutLines(PageBox pageBox, double offsetX, double offsetY) {
		ObservableList<PathElement> pathElements = path.getElements();
		// The path is rebuilt from nothing on each layout, so without the clear, waves from
		// earlier layouts would pile up.
		pathElements.clear();

		double px1 = pageBox.convertPosition(x1 + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
		double py1 = pageBox.convertPosition(y1 + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
		double px2 = pageBox.convertPosition(x2 + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
		double py2 = pageBox.convertPosition(y2 + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);

		// drawWavyLine adds its elements straight into the path's live element list.
		drawWavyLine(pathElements, px1, py1, px2, py2, 0.5);
	}

}
