/*
 * Receives a DealResult through its single onResult method.
 */
package com.MelreTo.gimmedeal;

import com.MelreTo.gimmedeal.alarm.DealResult;

public interface ResultCallback {

	public void onResult(DealResult result);
	
	
}
