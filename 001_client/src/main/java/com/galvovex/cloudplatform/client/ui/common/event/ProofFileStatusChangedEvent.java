/*
 * Signals that one or more proof files moved to a single new FileProofState, and lets listeners
 * check whether a given file id belongs to this event.
 */
package com.galvovex.cloudplatform.client.ui.common.event;

import com.galvovex.mrp.web.jsonEntity.enumpackage.FileProofState;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 校样文件的状态（FileProofRecordJson的status）改变事件
 */
public class ProofFileStatusChangedEvent
{
	private final Set<Integer> fileProofRecordIdSet;
	private final FileProofState newFileStatus;
	
	public ProofFileStatusChangedEvent(int fileProofRecordId, FileProofState newFileStatus)
	{
		// The single-id constructor stores an immutable singleton set. The collection constructor
		// copies into a HashSet, which drops duplicate ids and keeps later changes to the caller's
		// collection out of the event.
		this.fileProofRecordIdSet = Collections.singleton(fileProofRecordId);
		this.newFileStatus = newFileStatus;
	}
	
	public ProofFileStatusChangedEvent(Collection<Integer> fileProofRecordIdList, FileProofState newFileStatus)
	{
		this.fileProofRecordIdSet = new HashSet<>(fileProofRecordIdList);
		this.newFileStatus = newFileStatus;
	}
	
	/**
	 * 检查给定的校样文件ID是否是本事件对应的
	 */
	public boolean containsFile(int fileProofRecordId)
	{
		return fileProofRecordIdSet.contains(fileProofRecordId);
	}
	
	/**
	 * 获取变更后的校样文件状态
	 */
	public FileProofState getNewFileStatus()
	{
		return newFileStatus;
	}
}
