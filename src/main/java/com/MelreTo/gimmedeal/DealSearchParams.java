/*
 * Mutable holder for deal search filters and for display details of one deal, such as text, times,
 * distance, website and rating. Every field starts at an empty string, zero or a fixed default, so
 * getters return null only if a setter stored null. location is the exception and starts null.
 */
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
	
	/**
	 * Set directly, or copied from location by setLocation; clearing location does not reset them.
	 */
	private float latitude = 0;
	private float longitude = 0;
	
	private String zipCode = "";
	
	private String description = "";

	private int statusIndicator = 0;
	private String dealText = "";
	private String timeText = "";
	/**
	 * Set separately from distanceText; setDistance does not update the text.
	 */
	private float distance = 0;
	private String distanceText = "";
	private String website = "";
	private String streetAddress = "";
	private float rating = -1;
	private String placeId = "";
	private String placeUrl = "";
	
	public String getDescription() {
		return description;
	}

	/**
	 * getLocation returns whatever was last passed to setLocation, including null.
	 */
	private Location location;
	
	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	/**
	 * A null location replaces the stored Location but keeps the previous latitude and longitude;
	 * a non-null one overwrites both, narrowed from double to float.
	 */
	public void setLocation(Location location) {
		this.location = location;
		if (location != null) {
			this.latitude = (float) location.getLatitude();
			this.longitude = (float) location.getLongitude();
		}
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	/**
	 * Stores the int as decimal text, e.g. 90210 becomes "90210", so both overloads feed the same
	 * String field.
	 */
	public void setZipCode(int zipCode) {
		this.zipCode = String.valueOf(zipCode);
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

	/**
	 * Stored as free text with "0" as the default; no value is checked here.
	 */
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

	// 1: runs today, 2: runs every day, 0: neither
	public int getStatusIndicator() {
		return statusIndicator;
	}

	public void setStatusIndicator(int statusIndicator) {
		this.statusIndicator = statusIndicator;
	}

	public String getDealText() {
		return dealText;
	}

	public void setDealText(String dealText) {
		this.dealText = dealText;
	}

	public String getTimeText() {
		return timeText;
	}

	public void setTimeText(String timeText) {
		this.timeText = timeText;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public String getDistanceText() {
		return distanceText;
	}

	public void setDistanceText(String distanceText) {
		this.distanceText = distanceText;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public void setStreetAddress(String streetAddress) {
		this.streetAddress = streetAddress;
	}

	// -1 when the place has no rating
	public float getRating() {
		return rating;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	public void setPlaceId(String placeId) {
		this.placeId = placeId;
	}

	public void setPlaceUrl(String placeUrl) {
		this.placeUrl = placeUrl;
	}
	
}
