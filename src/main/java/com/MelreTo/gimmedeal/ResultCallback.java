package com.MelreTo.gimmedeal;

import com.MelreTo.gimmedeal.deals.DealResult;

public interface ResultCallback {

	public void onResult(DealResult result);
	
	
}
