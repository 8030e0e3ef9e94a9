/*
 * Lists the client's UI modes, each with a Chinese display label that toString returns instead of
 * the constant name. Some labels repeat: FILE_CHECK and REVISE_OVERVIEW_FILE_CHECK both show 资源审查,
 * so the text alone cannot identify a constant.
 */
package com.galvovex.cloudplatform.client.ui.common.main;

public enum UIMode {
	
	TYPESETTING_DISTRIBUTION("排版分发"),
	PUBLISHER_TYPESET("排版设计"),
	FILE_CHECK("资源审查"),
	PUBLISHER_REVISE("资源审校"),
	PRINT_CHECK("印前审查"),
	PRINT_DISTRIBUTION("印刷分发"),
	
	MATERIAL_MANAGE("材料管理"),
	FILE_DOWNLOAD("文件管理"),
	PROCESS_MONITOR("生产进度"),
	DOCKING_PROCESS("对接处理"),
	POD_DOCKING_PROCESS("POD对接信息处理"),
	DOCKING_MANAGE("对接管理"),
	
	MATERIAL_COLLECT("素材上传"),
	RESOURCE_INSTORE("资源入库"),
	BOOK_RESOURCE_DOWNLOAD("资源下载"),
	BOOK_RESOURCE_REBACK("资源退回"),
	BOOK_RESOURCE_SHARE("分享下载"),
	SEND_BACK_FILES_CENTER("退稿中心"),
	TYPESETTING_LIST("排版任务"),
	MATERIAL_DOWNLOAD("素材下载"),
	TYPESETTING_FILE_COLLECT("制作文件"),
	TYPESET_ATTACH_COLLECT("排版附件"),
	PRINTSHEET_LIST("正式订单列表"),
	PREPRINTSHEET_LIST("预印订单列表"),
	PROOF_FILE_DOWNLOAD("文件下载"),
	PROOF_FILE_DOWNLOAD_ADVANCE("预印文件下载"),
	PRINTSHOP_ATTACH_UPLOAD("印厂附件"),
	FEEDBACK_PROGRESS("进度反馈"),
	FEEDBACK_PROGRESS_ADVANCE("预印进度反馈"),
	
	REVISE_OVERVIEW_TYPESETTING_FILE_COMPARE("制作文件对比"),
	REVISE_OVERVIEW_PRINT_CHECK("印前审查"),
	REVISE_OVERVIEW_FILE_CHECK("资源审查"),
	REVISE_OVERVIEW_PUBLISHER_REVISE("资源审校"),
	REVISE_OVERVIEW_PUBLISHER_TYPESET("排版设计"),
	REVISE_OVERVIEW_TYPESETTING_TYPESET("排版");
	
	private final String dispText;
	
	private UIMode(final String dispText) {
		this.dispText = dispText;
	}
	
	/**
	 * Because this returns the label, controls that render values through toString show the
	 * Chinese text, not the enum name.
	 */
	@Override
	public String toString() {
		return dispText;
	}
}
