/*
 * Stores diff block corners as parallel x/y int arrays that grow by doubling from 1000 entries. It
 * is written and read as a count followed by that many x, y pairs.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

class PixelDiffBlocks{
	private int[] xArr = new int[1000];
	private int[] yArr = new int[1000];
	private int count = 0;
	
	public synchronized void addDiffBlock(int x, int y) {
		// When the arrays are full, both are doubled together so indexes stay aligned.
		if(count == xArr.length) {
			int capticity = count*2;
			xArr = Arrays.copyOf(xArr, capticity);
			yArr = Arrays.copyOf(yArr, capticity);
		}
		
		xArr[count] = x;
		yArr[count] = y;
		
		count++;
	}
	
	public int getX(int index) {
		return xArr[index];
	}
	
	public int getY(int index) {
		return yArr[index];
	}
	
	public int getCount() {
		return count;
	}
	
	public void saveToFile(DataOutputStream out) throws IOException{
		out.writeInt(count);
		for(int i = 0; i < count; i++) {
			out.writeInt(xArr[i]);
			out.writeInt(yArr[i]);
		}
	}
	
	/**
	 * Replaces the current contents; arrays are reallocated only when too small, so data past
	 * count is left unused.
	 */
	public void loadFromFile(DataInputStream in) throws IOException{
		count = in.readInt();
		if(xArr.length < count) {
			xArr = new int[count];
			yArr = new int[count];
		}
		for(int i = 0; i < count; i++) {
			xArr[i] = in.readInt();
			yArr[i] = in.readInt();
		}
	}
	
}
