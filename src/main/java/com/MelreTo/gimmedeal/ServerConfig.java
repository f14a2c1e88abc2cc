package com.MelreTo.gimmedeal;

/**
 * The deal server's host and the defaults of the notification settings.
 */
public class ServerConfig {

	// host of the deal server; a setting, so that a run points it at its own machine
	public static final String SERVER_HOST = System.getProperty("gimmedeal.server.host", "localhost");

	// default food radius, in miles
	public static final int DEFAULT_FOOD_RADIUS = 3;

	// default near-deal radius, in meters
	public static final int DEFAULT_NEARDEAL_RADIUS = 500;

	// default daily limit of food notifications
	public static final int DEFAULT_FOOD_LIMIT_DAY = 5;

	// the daily limit when no number is entered: no limit
	public static final int NO_FOOD_LIMIT_DAY = -1;
}
