/*
 * Holds one capture format of a camera: frame width and height in pixels, a UUID subtype and a
 * long handle. CamDevice uses the width and height to size captures and decode frames.
 */
package com.galvovex.cloudplatform.client.common.cam;

import java.util.UUID;

public class MediaType {

	private long pMediaType;
	private int width;
	private int height;
	private UUID subType;

	public MediaType(long pMediaType, int width, int height, UUID subType) {
		this.pMediaType = pMediaType;
		this.width = width;
		this.height = height;
		this.subType = subType;
	}

	protected long getPMediaType() {
		return pMediaType;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public UUID getSubType() {
		return subType;
	}

	@Override
	public String toString() {
		return "MediaType [width=" + getWidth() + ", height=" + getHeight() + ", subType=" + getSubType() + "]";
	}

}
