package com.MelreTo.gimmedeal;

import android.location.Location;

public class DealSearchParams {
	
	private String keyword = "";
	private String dealName = "";
	private String dealId = "";
	private String dayFilter = "";
	private String city = "";
	private String merchant = "";
	private int minPrice = 0;
	private int maxResults = 0; // TODO implement this

	// Notification type, defaults to "0".
	private String notificationType = "0";
	
	private String category = "";
	private int radius = 0;
	//Time filter
	private String startTime = "00:00";
	private String endTime = "00:00";
	
	private float latitude = 0;
	private float longitude = 0;
	
	private String zipCode = "";
	
	private String description = "";
	
	public String getDescription() {
		return description;
	}

	private Location location;
	
	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public void setMinPrice(int minPrice) {
		this.minPrice = minPrice;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public int getRadius() {
		return radius;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getMerchant() {
		return merchant;
	}

	public void setMerchant(String merchant) {
		this.merchant = merchant;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getDealName() {
		return dealName;
	}

	public void setDealName(String dealName) {
		this.dealName = dealName;
	}

	public String getDealId() {
		return dealId;
	}

	public void setDealId(String dealId) {
		this.dealId = dealId;
	}

	public String getDayFilter() {
		return dayFilter;
	}

	public void setDayFilter(String dayFilter) {
		this.dayFilter = dayFilter;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getMinPrice() {
		return minPrice;
	}

	public void setNotificationType(String notificationType)
	{
		this.notificationType = notificationType;
	}
	
	public String getNotificationType()
	{
		return notificationType;
	}
	
	public Location getLocation() {
		return location;
	}
	public float getLatitude() {
		return latitude;
	}
	public float getLongitude() {
		return longitude;
	}
	
}
