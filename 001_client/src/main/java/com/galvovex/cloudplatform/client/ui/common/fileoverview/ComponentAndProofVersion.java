/*
 * Pairs one book component with one of its proof versions for use within this package. Both fields
 * are final and set only by the constructor.
 */
package com.galvovex.cloudplatform.client.ui.common.fileoverview;

import com.galvovex.mrp.web.jsonEntity.client.BookComponentApiJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

/**
 * 组件，以及该组件的校次。
 */
class ComponentAndProofVersion
{
	private final BookComponentApiJson component;
	private final ProofVersionJson proofVersion;
	
	ComponentAndProofVersion(BookComponentApiJson component, ProofVersionJson proofVersion)
	{
		this.component = component;
		this.proofVersion = proofVersion;
	}

	public BookComponentApiJson getComponent()
	{
		return component;
	}

	public ProofVersionJson getProofVersion()
	{
		return proofVersion;
	}
}
