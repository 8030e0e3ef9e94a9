/*
 * Holds the id of a book component whose production stage changed, and fetches the new stage from
 * ReviseService the first time it is asked for, then caches it in the event.
 */
package com.galvovex.cloudplatform.client.ui.common.event;

import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

/**
 * 生产阶段（组件的状态）改变事件
 */
public class ComponentStateChangedEvent
{
	private final int componentId;
	private int newComponentState;
	
	public ComponentStateChangedEvent(int componentId)
	{
		this.componentId = componentId;
	}
	
	/**
	 * 获取变更生产阶段的图书组件的ID
	 */
	public int getComponentId()
	{
		return componentId;
	}

	/**
	 * 获取图书组件更改后的生产阶段（组件状态）。
	 */
	public synchronized int getNewComponentState()
	{
		// Zero means "not loaded yet". A failed response, a non-zero code or null data leaves it
		// at 0, so the next call queries the service again. The method is synchronized so only one
		// thread at a time runs the check and the fetch.
		if (newComponentState == 0)
		{
			ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
			ClientResponse<BookComponentApiJson> resp = reviseService.getComponentById(componentId);
			if (resp != null && resp.getCode() == 0 && resp.getData() != null)
				newComponentState = resp.getData().getCompState();
		}
		return newComponentState;
	}
}
