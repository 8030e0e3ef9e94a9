/*
 * Describes a batch of page state changes, one Record for each page of a proof file. When a Record
 * is built it decides whether the page's attachment flag should be set or cleared, which may mean
 * a blocking FileService call. Later, applyChangeToPage copies the new state, the proofing user
 * name and that decision onto a FilePageJson. The event can look up a record by file proof record
 * id and page number, and can test whether it involves any file in a given id set.
 */
package com.galvovex.cloudplatform.client.ui.common.event;

import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileService;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.proof.FilePageStateJson;
import com.galvovex.mrp.web.jsonEntity.proof.PageProofRecordJson;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class PageStateChangedEvent
{
	public static class Record
	{
		private final int fileProofRecordId;
		private final int pageNo;
		private final int newPageState;
		private final String proofUserName;
		/**
		 * Both flags start false and at most one becomes true. If both stay false, because the
		 * proof record query returned null or a non-zero code, applyChangeToPage leaves the page's
		 * attachment flag untouched.
		 */
		private boolean setAttachment;
		private boolean clearAttachment;

		public Record(int fileProofRecordId, int pageNo, int newPageState, String proofUserName)
		{
			this.fileProofRecordId = fileProofRecordId;
			this.pageNo = pageNo;
			this.newPageState = newPageState;
			this.proofUserName = proofUserName;
			setAttachment = false;
			clearAttachment = false;
			
			// The passed and unproofreading states always clear the attachment flag with no
			// service call. Any other state makes a blocking FileService request from inside this
			// constructor.
			if (newPageState == FilePageStateJson.PASSED.getValue() || newPageState == FilePageStateJson.UNPROOFREADING.getValue())
				clearAttachment = true;
			else
			{
				// 检查是否有附件
				FileService fileSvc = ServiceFactory.defaultInstance().getServiceImpl(FileService.class);
				ClientResponse<PageProofRecordJson> proofResp = fileSvc.getPageProofRecordByFileProofRecordIdAndPageNo(fileProofRecordId, pageNo);
				if (proofResp != null && proofResp.getCode() == 0)
				{
					PageProofRecordJson pageProofRecord = proofResp.getData();
					// A record with a non-empty attachment list sets the flag. A null record or an
					// empty list clears it.
					if (pageProofRecord != null && !Util.isNullOrEmpty(pageProofRecord.getProofAttachmentList()))
						setAttachment = true;
					else
						clearAttachment = true;
				}
			}
		}

		public int getFileProofRecordId()
		{
			return fileProofRecordId;
		}

		public int getPageNo()
		{
			return pageNo;
		}

		public int getNewPageState()
		{
			return newPageState;
		}
		
		public String getProofUserName()
		{
			return proofUserName;
		}

		/**
		 * 将本次改变应用到给定的页面对象上
		 */
		public void applyChangeToPage(FilePageJson page)
		{
			page.setPageState(newPageState);
			page.setCreatePeople(proofUserName);
			if (clearAttachment)
				page.setAttachment(false);
			else if (setAttachment)
				page.setAttachment(true);
		}
	}

	private final List<Record> records;
	
	public PageStateChangedEvent(List<Record> records)
	{
		this.records = records;
	}
	
	public PageStateChangedEvent(Record ... records)
	{
		// Arrays.asList returns a fixed-size list backed by the varargs array, so callers of
		// getRecords cannot add or remove records.
		this.records = Arrays.asList(records);
	}

	public List<Record> getRecords()
	{
		return records;
	}

	/**
	 * Scans the records in order and returns the first one matching both ids, or null if none
	 * matches. When ids are duplicated, later matches are never returned.
	 */
	public Record getRecordByFileProofIdAndPageNo(int fileProofId, int pageNo)
	{
		for (Record record : records)
		{
			if (record.getFileProofRecordId() == fileProofId && record.getPageNo() == pageNo)
				return record;
		}
		
		return null;
	}
	
	/**
	 * 检查这次事件是否涉及给定的校样文件
	 */
	public boolean hasProofFile(Set<Integer> fileProofRecordIdSet)
	{
		// True as soon as any record's file id is in the set. An empty set or an empty record list
		// gives false.
		return records.stream().anyMatch(record -> fileProofRecordIdSet.contains(record.getFileProofRecordId()));
	}
}
