/*
 * Gives an image holder a page's image file at the configured directory type and file type. When
 * that file is missing, it falls back to a lower-resolution directory.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile;

import com.galvovex.cloudplatform.client.common.image.AbstractImageHolder;
import com.galvovex.cloudplatform.client.ui.common.PicUrlUtil;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;

import java.nio.file.Path;

/**
 * 页面图片Holder
 *
 */
public class PageImageHolder extends AbstractImageHolder {
	private ResourceFilePage page;
	private PicUrlUtil.DirType dirType;
	private PicUrlUtil.FileType fileType;
	
	/**
	 * 构造函数
	 * @param page
	 * @param dirType
	 * @param fileType
	 */
	public PageImageHolder(ResourceFilePage page, PicUrlUtil.DirType dirType, PicUrlUtil.FileType fileType) {
		this.page = page;
		this.dirType = dirType;
		this.fileType = fileType;
	}

	@Override
	protected Path getImageFile() {
		return getImageFileImpl(dirType);
	}

	@Override
	protected Path getDowngradeImageFile() {
		// 目前定的降级策略是找低一级的
		if (dirType == PicUrlUtil.DirType.ORIGINAL) {
			// ORIGINAL falls back to PREVIEW; any other type falls back to THUMBNAIL.
			return getImageFileImpl(PicUrlUtil.DirType.PREVIEW);
		} else {
			return getImageFileImpl(PicUrlUtil.DirType.THUMBNAIL);
		}
	}

	/**
	 * The file type stays fixed for the holder, and only the directory type varies between the
	 * primary and fallback lookups.
	 */
	protected Path getImageFileImpl(PicUrlUtil.DirType dirType) {
		return PicUrlUtil.loadPageImageFile(page, dirType, fileType);
	}

}
