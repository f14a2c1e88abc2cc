/*
 * Holds the merchant, category, deal type, id, title and message of one deal notification, set
 * once by the constructor and only read afterwards; SentNotificationStore matches sent
 * notifications on title and message and stores all six fields.
 */
package com.MelreTo.gimmedeal.filter;

public class DealNotification {
	private String merchant;
	private String category;
	private String dealId;
	private String title;
	private String message;
	private int dealType;

	/**
	 * Parameter order differs from field order: merchant, category, dealType, dealId, title,
	 * message.
	 */
	public DealNotification(String merchant, String category, int dealType,
			String dealId, String title, String message) {
		this.message = message;
		this.merchant = merchant;
		this.category = category;
		this.dealType = dealType;
		this.dealId = dealId;
		this.title = title;
	}

	/**
	 * Has no body, so the call in SentNotificationStore.save changes nothing.
	 */
	public void prepare() {
	}

	public String getMerchant() {
		return merchant;
	}

	public String getCategory() {
		return category;
	}

	public int getDealType() {
		return dealType;
	}

	public String getDealId() {
		return dealId;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}
}
