/*
 * Records diff blocks as four parallel arrays (x, y, ac, dc) that share one index and a count. It
 * grows all four together when full, and writes or reads them through data streams as a count
 * followed by fixed 16-byte records.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

class AcDcDiffBlocks {
	private int[] xArr = new int[1000];
	private int[] yArr = new int[1000];
	private float[] acArr = new float[1000];
	private float[] dcArr = new float[1000];
	private int count = 0;
	
	public synchronized void addDiffBlock(int x, int y, float ac, float dc) {
		// Capacity doubles once the arrays are full, so all four stay aligned; for example, the
		// 1001st add grows each array from 1000 to 2000.
		if (count == xArr.length) {
			int newSize = count * 2;
			xArr = Arrays.copyOf(xArr, newSize);
			yArr = Arrays.copyOf(yArr, newSize);
			acArr = Arrays.copyOf(acArr, newSize);
			dcArr = Arrays.copyOf(dcArr, newSize);
		}
		
		xArr[count] = x;
		yArr[count] = y;
		acArr[count] = ac;
		dcArr[count] = dc;
		count++;
	}

	public int getCount() {
		return count;
	}

	public int getX(int index) {
		return xArr[index];
	}

	public int getY(int index) {
		return yArr[index];
	}

	public float getAc(int index) {
		return acArr[index];
	}

	public float getDc(int index) {
		return dcArr[index];
	}
	
	public void saveToFile(DataOutputStream output) throws IOException {
		output.writeInt(count);
		for (int i = 0; i < count; i++) {
			output.writeInt(xArr[i]);
			output.writeInt(yArr[i]);
			output.writeFloat(acArr[i]);
			output.writeFloat(dcArr[i]);
		}
	}
	
	/**
	 * Reads the layout that saveToFile writes. The arrays are replaced only when they are too
	 * small; otherwise they are overwritten in place from index 0.
	 */
	public void loadFromFile(DataInputStream input) throws IOException {
		count = input.readInt();
		if (xArr.length < count) {
			xArr = new int[count];
			yArr = new int[count];
			acArr = new float[count];
			dcArr = new float[count];
		}
		
		for (int i = 0; i < count; i++) {
			xArr[i] = input.readInt();
			yArr[i] = input.readInt();
			acArr[i] = input.readFloat();
			dcArr[i] = input.readFloat();
		}
	}
}
