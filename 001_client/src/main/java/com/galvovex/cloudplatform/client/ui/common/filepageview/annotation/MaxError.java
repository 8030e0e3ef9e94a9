/*
 * Pairs a squared fitting error with the point index where it occurs.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

class MaxError {
	double error;
	int index;
}
