package com.galvovex.cloudplatform.client.common.util;

/**
 * Disposable class, once disposed, it cannot be used anymore. Usually it
 * represents an entity who holds some objects which can release resources,
 * like connection or file handle.
 */
public interface Disposable {

	/**
	 * Call this function to release the resource finally. Once released, it cannot
	 * be used anymore.
	 */
	void dispose();
}
