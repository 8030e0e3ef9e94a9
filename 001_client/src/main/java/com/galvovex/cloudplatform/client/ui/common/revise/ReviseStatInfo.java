/*
 * Holds counts of files and pages, including passed, error and preflight pages, as plain mutable
 * ints that callers fill through setters. The submit confirm box reads only the page count from
 * it.
 */
package com.galvovex.cloudplatform.client.ui.common.revise;

public class ReviseStatInfo {

	/**
	 * Each counter is 0 until set. Setters accept any int, and nothing keeps the pass, error or
	 * preflight counts within pageCount.
	 */
	private int fileCount;
	private int pageCount;
	private int passPageCount;
	private int errorPageCount;
	private int preflightPageCount;

	public int getFileCount() {
		return fileCount;
	}

	public void setFileCount(int fileCount) {
		this.fileCount = fileCount;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public int getPassPageCount() {
		return passPageCount;
	}

	public void setPassPageCount(int passPageCount) {
		this.passPageCount = passPageCount;
	}

	public int getErrorPageCount() {
		return errorPageCount;
	}

	public void setErrorPageCount(int errorPageCount) {
		this.errorPageCount = errorPageCount;
	}

	public int getPreflightPageCount() {
		return preflightPageCount;
	}

	public void setPreflightPageCount(int preflightPageCount) {
		this.preflightPageCount = preflightPageCount;
	}

}
