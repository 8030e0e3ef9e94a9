/*
 * Holds the startup parameters for the file overview page: UI mode, book id and name, distribute
 * id, and an ordered map from each book component to its proof versions. The first constructor
 * builds that map itself with blocking ReviseService calls, one for the components and one for
 * each component's versions. The second constructor stores a caller-built map and distribute id
 * unchanged. The getter returns the stored map itself, so any change a caller makes is seen by
 * every holder of this object.
 */
package com.galvovex.cloudplatform.client.ui.common.fileoverview;

import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.enumpackage.ComponentState;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 初始化电子全景页面所需的基本参数。
 */
public class FileOverviewParam
{
	private final UIMode uiMode;
	/** 当前图书的组件及其校次。 */
	private final LinkedHashMap<BookComponentApiJson, List<ProofVersionJson>> componentAndProofVersions;
	private final int bookId;
	private final String bookName;
	private final int distributeId;
	
	/**
	 * 按图书ID查询组件（可只取已下发的组件）及其校次，构造电子全景页的启动参数。
	 */
	public FileOverviewParam(UIMode uiMode, int bookId, String bookName, boolean onlyIssuedComponents)
	{
		this.uiMode = uiMode;
		this.bookId = bookId;
		this.bookName = bookName;
		// This constructor always uses 0 as the distribute id.
		this.distributeId = 0;
		ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
		// onlyIssuedComponents picks the filter: only ISSUED components when true, ALL states when
		// false.
		ClientResponse<List<BookComponentApiJson>> compResp = reviseService.getComponentsByBookIdAndState(bookId, onlyIssuedComponents ? ComponentState.ISSUED.getValue() : ComponentState.ALL.getValue());
		List<BookComponentApiJson> components;
		// If the component query fails or returns no list, the map is empty. A null data list with
		// code 0 is treated the same way.
		if (compResp != null && compResp.getCode() == 0 && compResp.getData() != null)
			components = compResp.getData();
		else
			components = Collections.emptyList();
		// LinkedHashMap keeps components in the order the service returned them.
		this.componentAndProofVersions = new LinkedHashMap<>();
		for (BookComponentApiJson component : components)
		{
			// Each component gets an entry with an empty list before its versions are queried. A
			// failed, non-zero or null version response therefore still leaves the component in
			// the map, with no versions.
			componentAndProofVersions.put(component, new ArrayList<>());
			ClientResponse<List<ProofVersionJson>> resp = reviseService.getProofVersion(component.getId());
			if (resp != null && resp.getCode() == 0)
			{
				List<ProofVersionJson> proofVersions = resp.getData();
				if (proofVersions != null)
					componentAndProofVersions.get(component).addAll(proofVersions);
			}
		}
	}
	
	/**
	 * 使用给定的分发ID及组件校次，构造电子全景页的启动参数。
	 */
	public FileOverviewParam(UIMode uiMode, int bookId, String bookName, int distributeId, LinkedHashMap<BookComponentApiJson, List<ProofVersionJson>> componentAndProofVersions)
	{
		this.uiMode = uiMode;
		this.bookId = bookId;
		this.bookName = bookName;
		this.distributeId = distributeId;
		// The caller's map is stored as is, not copied.
		this.componentAndProofVersions = componentAndProofVersions;
	}
	
	public UIMode getUiMode()
	{
		return uiMode;
	}
	
	public int getBookId()
	{
		return bookId;
	}
	
	public String getBookName()
	{
		return bookName;
	}
	
	public int getDistributeId()
	{
		return distributeId;
	}

	public LinkedHashMap<BookComponentApiJson, List<ProofVersionJson>> getComponentAndProofVersions()
	{
		return componentAndProofVersions;
	}
}
