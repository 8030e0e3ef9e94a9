/*
 * Carries what is needed to open one file for proofreading: fixed book, component, version, page
 * and mode values, plus a file record, component state and return target that can change. Getters
 * that read through fileJson need it to be non-null. getStageTitle builds the window title from
 * the version data, the mode and the file name.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile;

import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.revise.BookComponentAuthData;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseParam;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

/**
 * 校对打开文件的参数。
 * bookId和component id如果有，就要填。
 *
 */
public class ProofFileParam {
	/** 组件id */
	private final int componentId;
	/** 组件校对信息 */
	private final ProofVersionJson proofVersionJson;

	/** 页码 */
	private final int pageNo;
	/** 书号 */
	private final long bookId;
	/** 书籍组件权限信息 */
	private final BookComponentAuthData bookComponentAuthData;
	/** 校对流程控制的UI Mode */
	private final UIMode uiMode;
	/** 返回的UIMode */
	private UIMode goBackUIMode;
	/** 返回参数 */
	private ReviseParam goBackParam;
	/** 书籍组件状态 */
	private int componentState;
	/** 本次打开的文件信息 */
	private FileProofRecordJson fileJson;
	
	/**
	 * The return mode and return parameter start as null until setGoBackInfo is called.
	 */
	public ProofFileParam(UIMode uiMode, long bookId, int componentId, ProofVersionJson proofVersionJson,
			FileProofRecordJson fileJson, int pageNo, int componentState, BookComponentAuthData bookComponentAuthData) {
		this.componentId = componentId;
		this.bookComponentAuthData = bookComponentAuthData;
		this.proofVersionJson = proofVersionJson;
		this.pageNo = pageNo;
		this.fileJson = fileJson;
		this.bookId = bookId;
		this.componentState = componentState;
		this.uiMode = uiMode;
	}

	/**
	 * Read from fileJson, so this throws NullPointerException when no file record is set.
	 */
	public String getSuffixName() {
		return fileJson.getSuffixName();
	}
	
	public UIMode getUiMode() {
		return uiMode;
	}

	/**
	 * setTopPageRight writes into this same record, so the change is visible to any other holder
	 * of it.
	 */
	public boolean isTopPageRight() {
		return fileJson.getTopPageRight();
	}

	public long getBookId() {
		return bookId;
	}

	public int getComponentId() {
		return componentId;
	}

	public ProofVersionJson getProofVersionJson() {
		return proofVersionJson;
	}

	/**
	 * Derived from the current fileJson rather than stored, so it changes after setFileJson.
	 */
	public long getBookFsId() {
		return fileJson.getBookfsId();
	}

	public int getPageNo() {
		return pageNo;
	}

	public FileProofRecordJson getFileJson() {
		return fileJson;
	}

	public void setFileJson(FileProofRecordJson fileJson) {
		this.fileJson = fileJson;
	}

	public int getComponentState() {
		return componentState;
	}

	public void setComponentState(int componentState) {
		this.componentState = componentState;
	}
	
	public String getFileName() {
		return fileJson.getBookfsName();
	}
	
	/**
	 * The page count is the size of the record's page list.
	 */
	public int getFilePageCount() {
		return fileJson.getPages().size();
	}

	public void setTopPageRight(boolean isRight){
		 this.fileJson.setTopPageRight(isRight);
	}

	public BookComponentAuthData getBookComponentAuthData() {
		return bookComponentAuthData;
	}

	/**
	 * The mode and parameter are always set together.
	 */
	public void setGoBackInfo(UIMode goBackUIMode, ReviseParam goBackParam) {
		this.goBackUIMode = goBackUIMode;
		this.goBackParam = goBackParam;
	}

	public ReviseParam getGoBackParam() {
		return goBackParam;
	}

	public UIMode getGoBackUIMode() {
		return goBackUIMode;
	}
	
	public String getStageTitle() {
		StringBuilder buf = new StringBuilder();
		// With book "B", component "C", version "V" and file "f", the normal title is "B / C / V /
		// f"; in the typesetting compare mode a fixed label replaces "V"; without version data
		// only the file name remains.
		if (proofVersionJson != null) {
			buf.append( proofVersionJson.getBookName()).append(" / ")
			.append(proofVersionJson.getCompName()).append(" / ");
		}
		if (uiMode == UIMode.REVISE_OVERVIEW_TYPESETTING_FILE_COMPARE) {
			buf.append("排版对比文件").append(" / ");
		}else if (proofVersionJson != null) {
			buf.append(proofVersionJson.getVersionNo()).append(" / ");
		}
		buf.append(fileJson.getBookfsName());
		return buf.toString();
	}
	
}
