/*
 * Decides whether the current user may use each document feature in a given UI mode, combining up
 * to three tests read from GlobalVars: a feature switch such as canHDPrint, the client type, and a
 * granted Permission. The mode selects which Permission applies. The is...Mode helpers pair each
 * working mode with its REVISE_OVERVIEW_ counterpart, so a grant behaves the same in the overview
 * screen. Every method is static and keeps no state, so results follow whatever GlobalVars holds
 * at call time.
 */
package com.galvovex.cloudplatform.client.common;

import com.galvovex.cloudplatform.client.ui.common.main.UIMode;

/**
 * 权限检查工具类
 */
public class PermissionCheckTool {

	/**
	 * The helpers use only == comparisons, so they never throw on a null mode and simply return
	 * false.
	 */
	public static boolean isFileCheckMode(UIMode uiMode) {
		return uiMode == UIMode.FILE_CHECK || uiMode == UIMode.REVISE_OVERVIEW_FILE_CHECK;
	}

	public static boolean isPublisherReviseMode(UIMode uiMode) {
		return uiMode == UIMode.PUBLISHER_REVISE || uiMode == UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE;
	}

	public static boolean isPublisherTypesetMode(UIMode uiMode) {
		return uiMode == UIMode.PUBLISHER_TYPESET || uiMode == UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET;
	}

	public static boolean isPrintCheckMode(UIMode uiMode) {
		return uiMode == UIMode.PRINT_CHECK || uiMode == UIMode.REVISE_OVERVIEW_PRINT_CHECK;
	}

	public static boolean isTypesetterTypesetMode(UIMode uiMode) {
		return uiMode == UIMode.TYPESETTING_LIST || uiMode == UIMode.REVISE_OVERVIEW_TYPESETTING_TYPESET;
	}
	
	/** 判断是否有内容检索权限 */
	public static boolean hasContentSearchPermission(UIMode uiMode) {
		// Unlike the checks below, this compares CLIENT_TYPE with PUBLISHER_CLIENT directly
		// instead of calling isPublisherOrJournalClient, and it has no typesetting branch. For
		// example, a publisher client with search switched on, in REVISE_OVERVIEW_PUBLISHER_REVISE
		// and holding the revise-stage search permission, gets true; in PRINT_CHECK without the
		// print-check search permission it gets false.
		return GlobalVars.canContentSearch()
				&& GlobalVars.CLIENT_TYPE == ClientType.PUBLISHER_CLIENT
				&& ((GlobalVars.hasPermission(Permission.出版_资源审校_内容检索) && isPublisherReviseMode(uiMode))
				|| (GlobalVars.hasPermission(Permission.出版_排版设计_内容检索) && isPublisherTypesetMode(uiMode))
				|| (GlobalVars.hasPermission(Permission.出版_资源审查_内容检索) && isFileCheckMode(uiMode))
				|| (GlobalVars.hasPermission(Permission.出版_印前设计_内容检索) && isPrintCheckMode(uiMode))
				);
	}

	/**
	 * 判断是否有添加书签权限
	 */
	public static boolean hasAddPageBookmarkPermission(UIMode uiMode) {
		// The typesetting-client branch ignores uiMode, so one permission grants bookmarks in
		// every mode. For publisher or journal clients, the mode picks which of four stage
		// permissions is tested. For example, REVISE_OVERVIEW_PUBLISHER_TYPESET with only the
		// typeset-design permission passes through isPublisherTypesetMode.
		return (GlobalVars.isTypeSettingClient() && (GlobalVars.hasPermission(Permission.排版_任务资源_添加书签)))
				|| (GlobalVars.isPublisherOrJournalClient() && ((GlobalVars.hasPermission(Permission.出版_资源审校_添加书签) && isPublisherReviseMode(uiMode))
						|| (GlobalVars.hasPermission(Permission.出版_排版设计_添加书签) && isPublisherTypesetMode(uiMode))
						|| (GlobalVars.hasPermission(Permission.出版_资源审查_添加书签) && isFileCheckMode(uiMode))
						|| (GlobalVars.hasPermission(Permission.出版_印前审查_添加书签) && isPrintCheckMode(uiMode))));
	}
	/**
	 * 判断是否有页面增删替权限
	 */
	public static boolean hasPageRecombinePermission(UIMode uiMode) {
		return (GlobalVars.isTypeSettingClient() && (GlobalVars.hasPermission(Permission.排版_页面替换)))
				|| (GlobalVars.isPublisherOrJournalClient() && ((GlobalVars.hasPermission(Permission.出版_页面替换) && isPublisherReviseMode(uiMode))
						|| (GlobalVars.hasPermission(Permission.出版_排版设计_页面增删替) && isPublisherTypesetMode(uiMode))
						|| (GlobalVars.hasPermission(Permission.出版_资源审查_页面增删替) && isFileCheckMode(uiMode))
						|| (GlobalVars.hasPermission(Permission.出版_印前审查_页面增删替) && isPrintCheckMode(uiMode))));
	}

    /**
     * 判断是否有设置页面正确/错误权限
     */
    public static boolean hasPagePassRefusePermission(UIMode uiMode) {
        // There is no feature switch, no typesetting branch and no publisher-typeset entry, so
        // publisher typeset modes always yield false here.
        return GlobalVars.isPublisherOrJournalClient()
                && ((GlobalVars.hasPermission(Permission.出版_设置页面正确_错误) && isPublisherReviseMode(uiMode))
                || (GlobalVars.hasPermission(Permission.出版_资源审查_设置页面正确_错误) && isFileCheckMode(uiMode))
                || (GlobalVars.hasPermission(Permission.出版_印前审查_设置页面正确_错误) && isPrintCheckMode(uiMode)));
    }

	/**
	 * 判断是否有PDF打印权限
	 */
	public static boolean hasPdfPrintPermission(UIMode uiMode) {
		// canPdfPrinter short-circuits everything; when it is off, no client or permission passes.
		return GlobalVars.canPdfPrinter()
				&& ((GlobalVars.isTypeSettingClient() && (GlobalVars.hasPermission(Permission.排版_PDF打印)))
						|| (GlobalVars.isPublisherOrJournalClient()
								&& ((GlobalVars.hasPermission(Permission.出版_资源审校_PDF打印) && isPublisherReviseMode(uiMode))
								|| (GlobalVars.hasPermission(Permission.出版_资源审查_PDF打印) && isFileCheckMode(uiMode))
								|| (GlobalVars.hasPermission(Permission.出版_印前审查_PDF打印) && isPrintCheckMode(uiMode))
								|| (GlobalVars.hasPermission(Permission.出版_排版设计_PDF打印) && isPublisherTypesetMode(uiMode)))));
	}
	
	/**
	 * 判断是否有高清打印权限
	 */
	public static boolean hasHDPrintPermission(UIMode uiMode) {
		// The publisher or journal branch accepts PRINT_DISTRIBUTION with no permission check.
		// Print-check modes have no entry, so PRINT_CHECK yields false even when other grants are
		// held. The printer-client branch ignores the mode.
		return GlobalVars.canHDPrint()
				&& ((GlobalVars.isTypeSettingClient() && (GlobalVars.hasPermission(Permission.排版_高清打印)))
						|| (GlobalVars.isPrinterClient() && (GlobalVars.hasPermission(Permission.印厂_高清打印)))
						|| (GlobalVars.isPublisherOrJournalClient()
								&& ((uiMode == UIMode.PRINT_DISTRIBUTION)
										|| (GlobalVars.hasPermission(Permission.出版_资源审校_高清打印) && isPublisherReviseMode(uiMode))
										|| (GlobalVars.hasPermission(Permission.出版_资源审查_高清打印) && isFileCheckMode(uiMode))
										|| (GlobalVars.hasPermission(Permission.出版_排版设计_高清打印) && isPublisherTypesetMode(uiMode)))));
	}
	
	/**
	 * 判断是否有点阵打印权限
	 */
	public static boolean hasDotPrintPermission(UIMode uiMode) {
		return GlobalVars.canLatticePrinter()
				&& ((GlobalVars.isTypeSettingClient() && (GlobalVars.hasPermission(Permission.排版_打印)))
						|| (GlobalVars.isPublisherOrJournalClient()
								&& ((GlobalVars.hasPermission(Permission.出版_资源审校_点阵打印) && isPublisherReviseMode(uiMode))
								|| (GlobalVars.hasPermission(Permission.出版_资源审查_点阵打印) && isFileCheckMode(uiMode))
								|| (GlobalVars.hasPermission(Permission.出版_印前审查_点阵打印) && isPrintCheckMode(uiMode))
								|| (GlobalVars.hasPermission(Permission.出版_排版设计_点阵打印) && isPublisherTypesetMode(uiMode)))));
	}
	
	/**
	 * 判断是否有校次对比权限
	 */
	public synchronized static boolean hasPageComparePermission(UIMode uiMode) {
		// Because the method is synchronized, callers hold the PermissionCheckTool class lock
		// while the four-stage check runs behind canCompare.
		return GlobalVars.canCompare()
				&& ((GlobalVars.isTypeSettingClient() && (GlobalVars.hasPermission(Permission.排版_校次对比)))
						|| (GlobalVars.isPublisherOrJournalClient()
								&& ((GlobalVars.hasPermission(Permission.出版_校次对比) && isPublisherReviseMode(uiMode))
										|| (GlobalVars.hasPermission(Permission.出版_排版设计_校次对比) && isPublisherTypesetMode(uiMode))
										|| (GlobalVars.hasPermission(Permission.出版_资源审查_校次对比) && isFileCheckMode(uiMode))
                                        || (GlobalVars.hasPermission(Permission.出版_印前审查_校次对比) && isPrintCheckMode(uiMode)))));
	}
	
	/**
	 * 判定印厂是否有大版对比权限
	 */
	public synchronized static boolean hasSurfaceComparePermission(UIMode uiMode) {
		// No client type is checked, and only two list modes can pass. For example,
		// PRINTSHEET_LIST tests the formal-list permission and ignores the pre-print one.
		return GlobalVars.canSurfaceCompare()
				&& ((GlobalVars.hasPermission(Permission.印厂_正式列表_大版对比) && uiMode == UIMode.PRINTSHEET_LIST)
				|| (GlobalVars.hasPermission(Permission.印厂_预印列表_大版对比) && uiMode == UIMode.PREPRINTSHEET_LIST));
	}
	
	/**
	 * 判断是否有原稿对比权限
	 */
	public static boolean hasMaterialComparePermission(UIMode uiMode) {
		// Because && binds tighter than ||, the typesetting test groups as (client && permission)
		// before the OR. Print-check mode has no entry and yields false.
		return GlobalVars.canCompareMaterial()
				&& (GlobalVars.isTypeSettingClient() && (GlobalVars.hasPermission(Permission.排版_任务资源_原稿对比))
						|| (GlobalVars.isPublisherOrJournalClient()
								&& ((GlobalVars.hasPermission(Permission.出版_资源审校_原稿对比) && isPublisherReviseMode(uiMode))
										|| (GlobalVars.hasPermission(Permission.出版_排版设计_原稿对比) && isPublisherTypesetMode(uiMode))
										|| (GlobalVars.hasPermission(Permission.出版_资源审查_原稿对比) && isFileCheckMode(uiMode)))));
	}

	/**
	 * 判断是否有页面批注权限
	 */
	public static boolean hasPageAnnotationPermission(UIMode uiMode) {
		// Only revise, file-check and print-check modes can pass; publisher typeset modes always
		// yield false.
		return (GlobalVars.canAnnotation() 
				&& GlobalVars.isPublisherOrJournalClient()
						&& ((GlobalVars.hasPermission(Permission.出版_在线批注) && isPublisherReviseMode(uiMode))
								|| (GlobalVars.hasPermission(Permission.出版_资源审查_在线批注) && isFileCheckMode(uiMode))
				                || (GlobalVars.hasPermission(Permission.出版_印前审查_在线批注) && isPrintCheckMode(uiMode)))
				);
	}
	
	/**
	 * 判断是否有转曲权限
	 */
	public static boolean hasFont2pathPermission(UIMode uiMode) {
		// There is no switch and no client-type test, so the mode alone decides which of three
		// permissions counts. For example, TYPESETTING_LIST passes with just the typesetter's
		// font-to-path permission.
		return (isPublisherTypesetMode(uiMode) && GlobalVars.hasPermission(Permission.出版_排版设计_转曲)
		                || (isPublisherReviseMode(uiMode) && GlobalVars.hasPermission(Permission.出版_资源审校_转曲)
                        || ((isTypesetterTypesetMode(uiMode) && GlobalVars.hasPermission(Permission.排版_转曲)))));
	}

    /**
     * 判断是否有预飞权限（预飞报告或预飞定位）
     */
    public static boolean hasPreflightPermission(UIMode uiMode) {
        // Either half suffices, so a user holding only a location permission still gets true.
        return hasPreflightReportPermission(uiMode) || hasPreflightLocationPermission(uiMode);
    }

    /**
     * <pre>
     * 判断是否有预飞报告权限
     * 根据界面模式判断对应权限
     * </pre>
     */
    public static boolean hasPreflightReportPermission(UIMode uiMode) {
        // There are ten branches, each tied to its own permission, with no feature switch or
        // client test. PRINT_DISTRIBUTION, FILE_DOWNLOAD and the list modes match exactly, the
        // rest match through the helper pairs, and any other mode yields false.
        return (uiMode == UIMode.TYPESETTING_DISTRIBUTION && GlobalVars.hasPermission(Permission.出版_排版分发_预飞报告))
                || (isPublisherTypesetMode(uiMode) && GlobalVars.hasPermission(Permission.出版_排版设计_预飞报告))
                || (isFileCheckMode(uiMode) && GlobalVars.hasPermission(Permission.出版_资源审查_预飞报告))
                || (isPublisherReviseMode(uiMode) && GlobalVars.hasPermission(Permission.出版_资源审校_预飞报告))
				|| (isPrintCheckMode(uiMode) && GlobalVars.hasPermission(Permission.出版_印前审查_预飞报告))
                || (uiMode == UIMode.PRINT_DISTRIBUTION && GlobalVars.hasPermission(Permission.出版_印刷分发_预飞报告))
                || (uiMode == UIMode.FILE_DOWNLOAD && GlobalVars.hasPermission(Permission.出版_文件管理_预飞报告))
                || (isTypesetterTypesetMode(uiMode) && GlobalVars.hasPermission(Permission.排版_预飞报告))
                || (uiMode == UIMode.PRINTSHEET_LIST && GlobalVars.hasPermission(Permission.印厂_正式订单_预飞报告))
                || (uiMode == UIMode.PREPRINTSHEET_LIST && GlobalVars.hasPermission(Permission.印厂_预印订单_预飞报告));
    }

    /**
     * <pre>
     * 判断是否有预飞定位权限
     * 根据界面模式判断对应权限
     * </pre>
     */
    public static boolean hasPreflightLocationPermission(UIMode uiMode) {
        // This mirrors the report check branch for branch over the same modes, so the two mode
        // lists must stay in step.
        return (uiMode == UIMode.TYPESETTING_DISTRIBUTION && GlobalVars.hasPermission(Permission.出版_排版分发_预飞定位))
                || (isPublisherTypesetMode(uiMode) && GlobalVars.hasPermission(Permission.出版_排版设计_预飞定位))
                || (isFileCheckMode(uiMode) && GlobalVars.hasPermission(Permission.出版_资源审查_预飞定位))
				|| (isPublisherReviseMode(uiMode) && GlobalVars.hasPermission(Permission.出版_资源审校_预飞定位))
				|| (isPrintCheckMode(uiMode) && GlobalVars.hasPermission(Permission.出版_印前审查_预飞定位))
                || (uiMode == UIMode.PRINT_DISTRIBUTION && GlobalVars.hasPermission(Permission.出版_印刷分发_预飞定位))
                || (uiMode == UIMode.FILE_DOWNLOAD && GlobalVars.hasPermission(Permission.出版_文件管理_预飞定位))
                || (isTypesetterTypesetMode(uiMode) && GlobalVars.hasPermission(Permission.排版_任务资源_预飞定位))
                || (uiMode == UIMode.PRINTSHEET_LIST && GlobalVars.hasPermission(Permission.印厂_正式订单_预飞定位))
                || (uiMode == UIMode.PREPRINTSHEET_LIST && GlobalVars.hasPermission(Permission.印厂_预印订单_预飞定位));
    }
}
