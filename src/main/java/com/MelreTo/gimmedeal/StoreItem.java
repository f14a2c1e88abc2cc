/*
 * Pairs the link text with the button image for one store entry; title starts empty and image
 * starts null until they are set.
 */
package com.MelreTo.gimmedeal;

import android.graphics.Bitmap;

import java.io.Serializable;

@SuppressWarnings("serial")
public class StoreItem implements Serializable {

	//default
	private String title = "";
	private Bitmap image = null;
	
	public String getTitle() {
		return title;
	}
	public void setImage(Bitmap image) {
		this.image = image;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public Bitmap getImage() {
		return image;
	}
	
}
