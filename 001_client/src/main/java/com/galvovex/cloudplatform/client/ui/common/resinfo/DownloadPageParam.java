/*
 * Holds what a download page shows, built from one of three server payloads. Each constructor
 * picks a page type, copies the file-node list and builds an OrderBasicInfo header from its
 * payload. Only the book-detail constructor also fills a map from component name to that
 * component's upload and send-back state. Each state entry loads its component details from
 * BookResourceService on first request and keeps them. A field a constructor does not set keeps
 * its default: componentStates stays null for print and material pages, shareDownload stays false,
 * and allFileExist stays true unless the print constructor replaces it.
 */
package com.galvovex.cloudplatform.client.ui.common.resinfo;

import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.publisher.collect.BookResourceService;
import com.galvovex.mrp.web.jsonEntity.BookComponentJson;
import com.galvovex.mrp.web.jsonEntity.BookDetail;
import com.galvovex.mrp.web.jsonEntity.MediaJson;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.TypesettingSheetApiJson;
import com.galvovex.mrp.web.jsonEntity.printBill.DistributedPrintingViewJson;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 送型单下载参数实体类
 */
public class DownloadPageParam
{
	/**
	 * Per-component snapshot of upload and send-back flags; the book-detail constructor makes one
	 * per sheet. Only the constructors set the fields, except bookCompInfo, which is filled
	 * lazily.
	 */
	public static class CompTypeSettingFileUploadInfo{
		private int componentId;
		private boolean sendBack;
		private boolean uploadFinished;
		private boolean uploadAttachFinished;
	private boolean uploadPrintShopAttachFinished;
		/**
		 * Stays null until getBookComponentInfo first loads it.
		 */
		private BookComponentJson bookCompInfo;
		
	/**
	 * "打钩"文件发回时间, 姓名, 分类
	 */
	private Calendar sendBackTime;
	private String sendBackName;
	private String sendBackClassfy;
	
	/**
	 * Name, time and category of the typesetting attachment's send-back; only the longer
	 * constructor sets this group.
	 */
	private String typeSetAttachSendBackName;
	private Calendar typeSetAttachSendBackTime;
	private String typeSetAttachSendBackClassify;
	
	/**
	 * The matching name, time and category for the print shop attachment's send-back.
	 */
	private Calendar PrintShopAttachsendBackTime;
	private String PrintShopAttachsendBackName;
	private String PrintShopAttachsendBackClassfy;
	
	private String printShopStatus;
		
		/**
		 * Short form: every send-back time, name, category and printShopStatus stays null.
		 */
		public CompTypeSettingFileUploadInfo(int componentId, boolean sendBack, boolean uploadFinished, boolean uploadAttachFinished, boolean uploadPrintShopAttachFinished)
		{
			this.componentId = componentId;
			this.sendBack = sendBack;
			this.uploadFinished = uploadFinished;
			this.uploadAttachFinished = uploadAttachFinished;
		this.uploadPrintShopAttachFinished = uploadPrintShopAttachFinished;
		}
		/**
		 * Long form, used by the book-detail constructor; copies each argument into its field,
		 * leaving only bookCompInfo unset.
		 */
		public CompTypeSettingFileUploadInfo(int componentId, boolean sendBack, boolean uploadFinished, boolean uploadAttachFinished,boolean uploadPrintShopAttachFinished,Calendar sendBackTime, String sendBackName,
				String sendBackClassfy, String typeSetAttachSendBackName, Calendar typeSetAttachSendBackTime,String typeSetAttachSendBackClassify, Calendar printShopAttachsendBackTime,
				String printShopAttachsendBackName, String printShopAttachsendBackClassfy,String printShopStatus)
		{
			this.componentId = componentId;
			this.sendBack = sendBack;
			this.uploadFinished = uploadFinished;
			this.uploadAttachFinished = uploadAttachFinished;
			this.uploadPrintShopAttachFinished = uploadPrintShopAttachFinished;
			this.sendBackTime = sendBackTime;
			this.sendBackName = sendBackName;
			this.sendBackClassfy = sendBackClassfy;
			this.typeSetAttachSendBackName = typeSetAttachSendBackName;
			this.typeSetAttachSendBackTime = typeSetAttachSendBackTime;
			this.typeSetAttachSendBackClassify = typeSetAttachSendBackClassify;
			this.PrintShopAttachsendBackTime = printShopAttachsendBackTime;
			this.PrintShopAttachsendBackName = printShopAttachsendBackName;
			this.PrintShopAttachsendBackClassfy = printShopAttachsendBackClassfy;
			this.printShopStatus = printShopStatus;
		}

		/**
		 * 获取"打钩"文件发回时间
		 */
		public Calendar getSendBackTime()
		{
			return sendBackTime;
		}

		/**
		 * 获取"打钩"文件发回人姓名
		 */
		public String getSendBackName()
		{
			return sendBackName;
		}

		/**
		 * 获取"打钩"文件分类
		 */
		public String getSendBackClassfy()
		{
			return sendBackClassfy;
		}
		public String getTypeSetAttachSendBackName()
		{
			return typeSetAttachSendBackName;
		}
		public Calendar getTypeSetAttachSendBackTime()
		{
			return typeSetAttachSendBackTime;
		}
		public String getTypeSetAttachSendBackClassify()
		{
			return typeSetAttachSendBackClassify;
		}
		public Calendar getPrintShopAttachsendBackTime()
		{
			return PrintShopAttachsendBackTime;
		}
		public String getPrintShopAttachsendBackName()
		{
			return PrintShopAttachsendBackName;
		}
		public String getPrintShopAttachsendBackClassfy()
		{
			return PrintShopAttachsendBackClassfy;
		}
		public boolean isUploadAttachFinished()
		{
			return uploadAttachFinished;
		}
		public int getComponentId()
		{
			return componentId;
		}
		public boolean isSendBack()
		{
			return sendBack;
		}

		public boolean isUploadFinished()
		{
			return uploadFinished;
		}
		
		public String getPrintShopStatus()
		{
			return printShopStatus;
		}
		
		public boolean isUploadPrintShopAttachFinished()
		{
			return uploadPrintShopAttachFinished;
		}

		/**
		 * synchronized so the null check and the load cannot interleave: one thread does the
		 * service call and later callers get the cached object. If the response data is null,
		 * nothing is cached and the next call asks the service again.
		 */
		public synchronized BookComponentJson getBookComponentInfo()
		{
			if(bookCompInfo == null)
			{
				BookResourceService bookSvc = ServiceFactory.defaultInstance().getServiceImpl(BookResourceService.class);
				// The response data is cast to BookComponentJson; any other type throws
				// ClassCastException here.
				bookCompInfo = (BookComponentJson)bookSvc.getComponentInfoById(getComponentId()).getData();
			}
			return bookCompInfo;
		}
	}
	
	// 下载页面类型
	public static enum DownloadPageType
	{
		/**
		 * Set by the DistributedPrintingViewJson constructor.
		 */
		PRINT_FILES,
		/**
		 * Set by the TypesettingSheetApiJson constructor.
		 */
		MATERIAL_FILES,
		/**
		 * Set by the BookDetail constructor.
		 */
		BOOK_RESOURCE_FILES,
	}
	/**
	 * Only the BookDetail constructor sets this; the other pages leave it false.
	 */
	private boolean shareDownload;
	public boolean isShareDownload() {
		return shareDownload;
	}
	
	private DownloadPageType pageType;
	public DownloadPageType getPageType() {
		return pageType;
	}
	// 基本信息
	private OrderBasicInfo basicInfo;
	// 文件资源当前结点
	private List<BookFsApiJson> bookFsList;
	
	/**
	 * 源文件是否存在
	 */
	private boolean allFileExist = true;
	
	/**
	 * No constructor sets this; it changes only through setColPrintFlag.
	 */
	private boolean colPrintFlag;

	//处理印制版式单
	public DownloadPageParam(DistributedPrintingViewJson printDistributionView) {
		this.bookFsList = printDistributionView.getBookFsList();
		this.basicInfo = new OrderBasicInfo(printDistributionView);
		this.pageType = DownloadPageType.PRINT_FILES;
		// Replaces the default true with the payload's encryption-finished flag.
		this.allFileExist = printDistributionView.getFileEncryptFinished();
	}
	
	//处理数字资源
	public DownloadPageParam(TypesettingSheetApiJson order) {
		// allFileExist keeps its default true and componentStates stays null for this page.
		this.bookFsList = order.getBookFsList();
		this.basicInfo = new OrderBasicInfo(order);
		this.pageType = DownloadPageType.MATERIAL_FILES;
	}
	
	/**
	 * Keyed by component name and null unless the BookDetail constructor ran.
	 */
	private Map<String,CompTypeSettingFileUploadInfo> componentStates;
	/**
	 * 构造送型单下载页数据
	 * @param data
	 * @param shareDownload 是否共享下载
	 */
	public DownloadPageParam(BookDetail data, boolean shareDownload) {
		bookFsList = data.getBookFs();
		// The header comes from the media record alone, so id, orderNo, createTime and
		// publisherName stay null on this page.
		basicInfo = new OrderBasicInfo(data.getMediaJson());
		this.shareDownload = shareDownload;
		componentStates = new HashMap<String, CompTypeSettingFileUploadInfo>();
		List<TypesettingSheetApiJson> list = data.getTypeSettingSheetJsonList();
		// The sheet list must not be null; an empty list leaves the map empty.
		for(TypesettingSheetApiJson typesettingSheetApiJson : list){
			String componentName = typesettingSheetApiJson.getComponentName();
			// Sheets whose componentId is 0 or negative get no entry: ids 5 and 0 give one entry.
			if(typesettingSheetApiJson.getComponentId()>0) {
				// Two sheets with the same component name leave only the later one in the map,
				// since put replaces the value.
				componentStates.put(componentName, 
						new CompTypeSettingFileUploadInfo(typesettingSheetApiJson.getComponentId(),
								typesettingSheetApiJson.isTypeSettingFileSendBack(),
								typesettingSheetApiJson.isTypeSettingFileUploaded(),
								typesettingSheetApiJson.isTypeSettingAttachUploaded(),
								typesettingSheetApiJson.isPrintShopAttachUploaded(),
								typesettingSheetApiJson.getSendBackTime(),
								typesettingSheetApiJson.getSendBackName(),
								typesettingSheetApiJson.getSendBackClassfy(),
								typesettingSheetApiJson.getTypeSetAttachSendBackName(),
								typesettingSheetApiJson.getTypeSetAttachSendBackTime(),
								typesettingSheetApiJson.getTypeSetAttachSendBackClassify(),
								typesettingSheetApiJson.getPrintShopAttachsendBackTime(),
								typesettingSheetApiJson.getPrintShopAttachsendBackName(),
								typesettingSheetApiJson.getPrintShopAttachsendBackClassfy(),
							 typesettingSheetApiJson.getPrintShopStatus()
								)
						);
			}
		}
		
		this.pageType = DownloadPageType.BOOK_RESOURCE_FILES;
	}

	/**
	 * 下载页的基本信息
	 */
	public static class OrderBasicInfo
	{

		/**
		 * Which fields get filled depends on the constructor; any field a constructor skips stays
		 * null, false or 0.
		 */
		private Integer id;
		private Integer bookId;
		private String bookName;
		private String orderNo;
		private Calendar createTime;
		private String ISBN;
		private String additionalCode;
		private String publisherName;
		private String componentName;
		private List<String> componentNames;
		private boolean deleteStoreFile;
		private String bookEdition;
		private String bookImpression;
		private String bookNumber;
		private String printTimes;
		private String additionName;
		/**
		 * Only setAllFileCount changes this; it is 0 after every constructor.
		 */
		private int allFileCount;
		
		/**
		 * Only this constructor sets bookImpression and deleteStoreFile. The media id is cast to
		 * int before it is boxed into bookId.
		 */
		public OrderBasicInfo(MediaJson data){
			this.bookId = (int)data.getId();
			this.bookName = data.getName();
			this.ISBN = data.getISBN();
			this.additionalCode = data.getAdditionalCode();
			this.deleteStoreFile = data.isDeleteStoreFile();
			this.bookEdition = data.getBookEdition();
			this.bookNumber = data.getBookNumber();
			this.bookImpression = data.getBookImpression();
			this.printTimes = data.getBookPrintTimes();
			this.additionName = data.getAdditionName();
		}
		
		/**
		 * Fills the componentNames list, not the single componentName. additionName comes from
		 * getTopicNum, and deleteStoreFile stays false.
		 */
		public OrderBasicInfo(DistributedPrintingViewJson printerOrder){
			this.id = printerOrder.getId();
			this.bookId = printerOrder.getBookId();
			this.bookName = printerOrder.getBookName();
			this.orderNo = printerOrder.getPrintingNo();
			this.createTime = printerOrder.getCreateTime();
			this.ISBN = printerOrder.getISBN();
			this.additionalCode = printerOrder.getAdditionalCode();
			this.publisherName = printerOrder.getPublisherName();
			this.componentNames = printerOrder.getCompNameListList();
			this.bookNumber = printerOrder.getBookNumber();
			this.bookEdition = printerOrder.getBookEdition();
			this.additionName = printerOrder.getTopicNum();
			this.printTimes = printerOrder.getPrintTimes(); 
		}
		
		/**
		 * Fills the single componentName, not the list. additionalCode comes from getAdditionCode.
		 */
		public OrderBasicInfo(TypesettingSheetApiJson typeOrder){
			this.id = (int)typeOrder.getId();
			this.bookId = (int)typeOrder.getBookId();
			this.bookName = typeOrder.getBookName();
			this.orderNo = typeOrder.getTypesetNo();
			this.createTime = typeOrder.getCreateTime();
			this.ISBN = typeOrder.getISBN();
			this.additionalCode = typeOrder.getAdditionCode();
			this.publisherName = typeOrder.getPublisherName();
			this.componentName = typeOrder.getComponentName();
			this.bookNumber = typeOrder.getBookNumber();
			this.bookEdition = typeOrder.getBookEdition();
			this.printTimes = typeOrder.getBookPrintTimes();
			this.additionName = typeOrder.getTopicNum();
		}
		public Integer getId()
		{
			return id;
		}
		public String getOrderNo()
		{
			return orderNo;
		}
		public Calendar getCreateTime()
		{
			return createTime;
		}
		public String getISBN()
		{
			return ISBN;
		}
		public String getAdditionalCode()
		{
			return additionalCode;
		}
		public String getPublisherName()
		{
			return publisherName;
		}
		public String getBookName()
		{
			return bookName;
		}
		public Integer getBookId()
		{
			return bookId;
		}
		public String getComponentName()
		{
			return componentName;
		}
		
		public List<String> getComponentNames()
		{
			return componentNames;
		}
		
		public boolean isDeleteStoreFile() {
			return deleteStoreFile;
		}

		/**
		 * Like the setters below, lets callers change the header after construction; nothing here
		 * changes it for them.
		 */
		public void setDeleteStoreFile(boolean deleteStoreFile) {
			this.deleteStoreFile = deleteStoreFile;
		}

		public String getBookEdition() {
			return bookEdition;
		}

		public void setBookEdition(String bookEdition) {
			this.bookEdition = bookEdition;
		}

		public String getBookImpression() {
			return bookImpression;
		}

		public void setBookImpression(String bookImpression) {
			this.bookImpression = bookImpression;
		}

		public int getAllFileCount() {
			return allFileCount;
		}

		public void setAllFileCount(int allFileCount) {
			this.allFileCount = allFileCount;
		}

		public String getAdditionName() {
			return additionName;
		}

		public void setAdditionName(String additionName) {
			this.additionName = additionName;
		}

		public String getPrintTimes() {
			return printTimes;
		}

		public void setPrintTimes(String printTimes) {
			this.printTimes = printTimes;
		}
		
		public String getBookNumber() {
			return bookNumber;
		}

		public void setBookNumber(String bookNumber) {
			this.bookNumber = bookNumber;
		}

	}

	public OrderBasicInfo getBasicInfo()
	{
		return basicInfo;
	}

	public List<BookFsApiJson> getBookFsList()
	{
		return bookFsList;
	}
	
	/**
	 * Replaces the node list the page shows; the constructors set it only once.
	 */
	public void setBookFsList(List<BookFsApiJson> bookFsList) {
		this.bookFsList = bookFsList;
	}

	/**
	 * Lets callers override the value the constructor set, or the default true.
	 */
	public void setAllFileExist(boolean allFileExist) {
		this.allFileExist = allFileExist;
	}

	public boolean getAllFileExist() {
		return allFileExist;
	}
	
	public boolean isColPrintFlag() {
		return colPrintFlag;
	}

	public void setColPrintFlag(boolean colPrintFlag) {
		this.colPrintFlag = colPrintFlag;
	}

	/**
	 * Returns the field itself, so callers share the map and see the same entries; it is null on
	 * print and material pages.
	 */
	public Map<String,CompTypeSettingFileUploadInfo> getComponentStates(){
		return this.componentStates;
	}
}
