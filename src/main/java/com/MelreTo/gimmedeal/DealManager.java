package com.MelreTo.gimmedeal;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.MelreTo.gimmedeal.filter.FavoritesStore;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the fetched deals in memory and hands copies to one nearby listener and one all-deals
 * listener. A single instance is shared through getInstance.
 */
public class DealManager {
	
	private static DealManager instance;
	
	SharedPreferences prefs;
	
	private boolean refreshPending;
	
	private DealsListener nearbyDealsListener;
	private DealsListener allDealsListener;
	
	SimpleDateFormat timeAmPmFormat = new SimpleDateFormat("hh:mm a", Locale.US);
	SimpleDateFormat time24Format = new SimpleDateFormat("HH:mm", Locale.US);
	
	
	
	private ArrayList<DealSearchParams> nearbyDeals;
	private ArrayList<DealSearchParams> allDeals;
	
	// true while a fetch is running, so another fetch isn't started
	private boolean fetching;

	// private constructor for singleton
	private DealManager(SharedPreferences prefs) {
		this.prefs = prefs;
	}
	
	/**
	 * Lazy and not synchronized, so the first call must come after App has a context. Every later
	 * call returns the same instance and prefs.
	 */
	public static DealManager getInstance() {
		if (instance != null) {
			return instance;
		} else {
			Context context = App.getAppContext();
			String prefLibrary = App.getAppContext().getResources().getString(R.string.prefLibrary);
			SharedPreferences prefs = context.getSharedPreferences(prefLibrary, Context.MODE_PRIVATE);
			instance = new DealManager(prefs);
			return instance;				
		}
	}
	
	/** Returns a new ArrayList of the same DealSearchParams
	 * without modifying the original list
	 */
	public static ArrayList<DealSearchParams> copyDeals(ArrayList<DealSearchParams> original) {
		if (original == null) {
			return null;
		}
		
		ArrayList<DealSearchParams> copy = new ArrayList<DealSearchParams>();
		for (DealSearchParams deal : original) {
			copy.add(deal);
		}
		return copy;
	}
	
	/**
	 * An unparseable time becomes epoch 0. It then sorts before every real time instead of
	 * throwing.
	 */
	private Date parseTimeAmPm(String time) {
		Date date;
		try {
			date = timeAmPmFormat.parse(time);
		} catch (ParseException e) {
			date = new Date(0);
		}
		return date;
	}
	
	/** take JSON data retrieved on server and use it to populate the app */
	private synchronized void parseDeals(JSONArray deals) {
		
		// filled here and handed to the fields only when sorted, so the UI never sees half a list
		ArrayList<DealSearchParams> nearbyDeals = new ArrayList<DealSearchParams>();
		ArrayList<DealSearchParams> allDeals = new ArrayList<DealSearchParams>();
		
        String[] days = { "M ", "T ", "W ", "Th ", "F ", "Sat ", "Sun " };
        // Calendar.DAY_OF_WEEK runs from Sunday=1 to Saturday=7. That is why the switch below
        // starts with Sunday while the days array starts with Monday.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		
		// iterate through the jArray
		for (int i = 0; i < deals.length(); i++) {
			// A JSONException on any key, or coordinates that are not numbers, skip only this deal.
			// The rest of the array is still parsed.
			try {
				// Store JSON object in a variable
				JSONObject c = deals.getJSONObject(i);
				
				// get the values from the json
				
				String id = c.getString("DEAL_ID");
				String businessName = c.getString("BUSINESS_NAME");
				//Get Category of Deal
				String category = c.getString("CATEGORY");

				//Get Description of Deal
				String description = c.getString("DESCRIPTION");
				//Get Time from the Deal Start
				String startTime = c.getString("START_TIME");

				//Get Time from the Deal End
				String endTime = c.getString("END_TIME");
				String website =  c.getString("WEBSITE");
				String zipcode =  c.getString("ZIP_CODE");
				String streetAddress = c.getString("STREET_ADDRESS");
				String latString =  c.getString("LAT");
				String lonString =  c.getString("LON");
				
				String Monday = c.getString("MONDAY");
				String Tuesday = c.getString("TUESDAY");
				String Wednesday = c.getString("WEDNESDAY");
				String Thursday = c.getString("THURSDAY");
				String Friday = c.getString("FRIDAY");
				String Saturday = c.getString("SATURDAY");
				String Sunday = c.getString("SUNDAY");
				String placeUrl = c.getString("PLACE_URL");
				String placeRating = c.getString("PLACE_RATING");
				
				String placeId = c.getString("PLACE_ID");
				
				// If place has been closed for business, hide the deal!
				if (placeId.equals("closed")) {
					// Skipped deals go into neither list.
					continue;
				}
				
				Location placeLocation = null;
				// With no coordinates the distance stays 0, so the deal always counts as nearby
				// and its location stays null.
				float distanceMiles = 0;
				// Get the distance from user to deal in miles
				if (!latString.equals("") && !lonString.equals("")) {
					
					placeLocation = new Location("");
					placeLocation.setLatitude(Double.parseDouble(latString));
					placeLocation.setLongitude(Double.parseDouble(lonString));
					
					// get the user location
					Location userLocation = new Location("");
					// Falls back to a fixed default coordinate when no user location has been
					// saved.
					userLocation.setLatitude(Double.parseDouble(prefs.getString("android_user_lat", "45.523076")));
					userLocation.setLongitude(Double.parseDouble(prefs.getString("android_user_lon", "-122.679828")));
					
					// get distance there
					float distanceMeters = userLocation.distanceTo(placeLocation);
					// Converts metres to miles, e.g. 1609 m * 0.0006213712 ≈ 1.0 mi.
					distanceMiles = distanceMeters * 0.0006213712f;
					
				}
				
				
				
				
				// Display Days of the Week
				String dayText = "";
				int numDaysOfWeek = 0;
				if (Monday.equals("y")) {
					dayText += days[0];
					numDaysOfWeek++;
				}
				if (Tuesday.equals("y")) {
					dayText += days[1];
					numDaysOfWeek++;
				}
				if (Wednesday.equals("y")) {
					dayText += days[2];
					numDaysOfWeek++;
				}
				if (Thursday.equals("y")) {
					dayText += days[3];
					numDaysOfWeek++;
				}
				if (Friday .equals("y")) {
					dayText += days[4];
					numDaysOfWeek++;
				}
				if (Saturday.equals("y")) {
					dayText += days[5];
					numDaysOfWeek++;
				}
				if (Sunday.equals("y")) {
					dayText += days[6];
					numDaysOfWeek++;
				}
				
				// Set today text
				int showStatusIndicator = 0;
							
				// All seven flags set replaces the day list. Otherwise, on a matching day, "Today
				// " replaces the whole list of days.
				if (numDaysOfWeek >= 7) {
					dayText = "Every Day";
					showStatusIndicator = 2;
				} else {
					switch (today) {
					case 1:
						if (Sunday.equals("y")) {
							dayText = "Today ";
							showStatusIndicator = 1;
						}
						break;
					case 2:
						if (Monday.equals("y")) {
							dayText = "Today ";
							showStatusIndicator = 1;
						}
						break;
					case 3:
						if (Tuesday.equals("y")) {
							dayText = "Today ";
							showStatusIndicator = 1;
						}
						break;
					case 4:
						if (Wednesday.equals("y")) {
							dayText = "Today ";
							showStatusIndicator = 1;
						}
						break;
					case 5:
						if (Thursday.equals("y")) {
							dayText = "Today ";
							showStatusIndicator = 1;
						}
						break;
					case 6:
						if (Friday.equals("y")) {
							dayText = "Today ";
							showStatusIndicator = 1;
						}
						break;
					case 7:
						if (Saturday.equals("y")) {
							dayText = "Today ";
							showStatusIndicator = 1;
						}
						break;
					default:
						break;
					}
				}
				
				// Set whether the deal is nearby
				boolean nearby = (int) distanceMiles < prefs.getInt("food_radius", ServerConfig.DEFAULT_FOOD_RADIUS);
				
				
				// set info into the DealSearchParam
				
				DealSearchParams searchParams = new DealSearchParams();
				
				searchParams.setDistance(distanceMiles);
				searchParams.setLocation(placeLocation);
				searchParams.setDealId(id);
				searchParams.setMerchant(businessName);
				searchParams.setCategory(category);
				
				searchParams.setStatusIndicator(showStatusIndicator);
				
				String dealText = category + ": " + description;
				searchParams.setDealText(dealText);
				

				
				if (!dayText.equals("")) {
					String timeDayText = dayText + ": " + startTime + " - " + endTime;
					searchParams.setTimeText(timeDayText);
				} else {
					String timeText = startTime + " - " + endTime;
					searchParams.setTimeText(timeText);
				}
				
				searchParams.setStartTime(startTime);
				searchParams.setEndTime(endTime);
				searchParams.setWebsite(website);
				
				// A zip code that is not numeric leaves the zip unset but still keeps the deal.
				try {
					searchParams.setZipCode(Integer.parseInt(zipcode));
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
				searchParams.setStreetAddress(streetAddress);

				
				
				DecimalFormat oneDecimal = new DecimalFormat("0.0");
				String distanceString = oneDecimal.format(distanceMiles);
				searchParams.setDistanceText(distanceString);
				
			
				// A rating of -1 marks a missing or unparseable rating.
				float foursquareRating = -1;
				try {
					foursquareRating = Float.parseFloat(placeRating);
				} catch (NumberFormatException nfe) {
				}
				searchParams.setRating(foursquareRating);
				
				searchParams.setPlaceId(placeId);
				searchParams.setPlaceUrl(placeUrl);
				
				// The same object goes into both lists, so a nearby deal is shared between them.
				allDeals.add(searchParams);
				if (nearby) {
					nearbyDeals.add(searchParams);
				}
				
				

			} catch (JSONException | NumberFormatException e) {
				e.printStackTrace();
			}
		}
		
		// Ties and nulls compare as equal. Collections.sort is stable, so equal latitudes keep the
		// server order.
		Comparator<DealSearchParams> byLatitudeComparator = new Comparator<DealSearchParams>() {
			@Override
			public int compare(DealSearchParams p1, DealSearchParams p2) {
				if (p1 == null || p2 == null) {
					return 0;
				}
				float lat1 = p1.getLatitude();
				float lat2 = p2.getLatitude();
				if (lat1 < lat2) {
					return -1;
				} else if (lat1 > lat2) {
					return 1;
				} else {
					return 0;
				}
			}
		};
		
		// sort the nearby and total deals arrays
		if (nearbyDeals != null) {
			Collections.sort(nearbyDeals, byLatitudeComparator);
		}
		
		if (allDeals != null) {
			Collections.sort(allDeals, byLatitudeComparator);
		}
		this.nearbyDeals = nearbyDeals;
		this.allDeals = allDeals;
		
	}
	
	/**
	 * Shares parseTimeAmPm's fallback to epoch 0, so the two formats can be compared on one
	 * timeline.
	 */
	private Date parseTime24(String time) {
		Date date;
		try {
			date = time24Format.parse(time);
		} catch (ParseException e) {
			date = new Date(0);
		}
		return date;
	}
	
	/**
	 * The fetching flag blocks a second concurrent fetch. It is cleared only in onFetchResult on
	 * success or in onCancelled. Listeners are told to refresh before the request starts.
	 */
	private void fetchDeals() {
		
		if (!fetching) {
			resetListeners();
			fetching = true;
			
			String requestUrl = "https://" + ServerConfig.SERVER_HOST + "/admin/getlatestdeals.php";
			
			new DealFetchTask().execute(requestUrl);
		}
	}
	
	private void resetListeners() {
		if (allDealsListener != null) {
			allDealsListener.onRefresh();
		}
		if (nearbyDealsListener != null) {
			nearbyDealsListener.onRefresh();
		}
	}
	
	/**
	 * Returns the list for the all flag and pushes the list for the opposite flag to the other
	 * listener. That listener must be set, or this throws.
	 */
	public ArrayList<DealSearchParams> loadDeals(MenuFilter menuFilter, boolean all, FavoritesStore favoritesStore) {
		ArrayList<DealSearchParams> results = filterDeals(menuFilter, all, favoritesStore);
		ArrayList<DealSearchParams> otherResults = filterDeals(menuFilter, !all, favoritesStore);
		if (all) {
			nearbyDealsListener.onDealsChanged(otherResults);
		} else {
			allDealsListener.onDealsChanged(otherResults);
		}
		return results;
	}

	/**
	 * all=true stores the all-deals listener (the map), false the nearby one (the list).
	 */
	public void setListener(boolean all, DealsListener listener) {
		if (all) {
			allDealsListener = listener;
		} else {
			nearbyDealsListener = listener;
		}
	}

	public ArrayList<DealSearchParams> filterDeals(MenuFilter menuFilter, boolean all, FavoritesStore favoritesStore) {

		// Follows the same flag as setListener. An empty or null list is returned as is,
		// so callers can receive null.
		ArrayList<DealSearchParams> dealsList = all ? allDeals : nearbyDeals;
		if (dealsList == null || dealsList.size() == 0) {
			return dealsList;
		}
		
		// time filters: deals happening today, or happening right now
		
		if (menuFilter.timeFilterId == 11) {
			
			ArrayList<DealSearchParams> newList = new ArrayList<>();
			
			for (DealSearchParams deal : dealsList) {
				
				// If deal happening today, add to filtered list
				if (deal.getStatusIndicator() == 1 || deal.getStatusIndicator() == 2) {
					newList.add(deal);
				}
			}
			dealsList = newList;
			
		}
		
		else if (menuFilter.timeFilterId == 10) {
			
			ArrayList<DealSearchParams> newList = new ArrayList<>();
			
			for (DealSearchParams deal : dealsList) {
				
				// If deal happening today, add to filtered list
				if (deal.getStatusIndicator() == 1 || deal.getStatusIndicator() == 2) {
					newList.add(deal);
				}
			}
			
			Calendar now = Calendar.getInstance();
			int hour = now.get(Calendar.HOUR_OF_DAY);
			int min = now.get(Calendar.MINUTE);
			
			ArrayList<DealSearchParams> happeningAtThisTime = new ArrayList<>();
			
			// a day, added to the end of a deal that runs past midnight
			long oneDay = 24 * 60 * 60 * 1000L;
			// Builds the current time on the same 1970-01-01 base as the parsed deal times, e.g.
			// 9:05 becomes "9:5", which HH:mm still parses.
			Date nowDate = parseTime24(hour + ":" + min);
			// check if before endTime and after startTime
			for (DealSearchParams deal : newList) {
				Date startTime = parseTimeAmPm(deal.getStartTime());
				Date endTime = parseTimeAmPm(deal.getEndTime());
				Date dealNow = nowDate;
				
				// If happy hour goes beyond 23:59 (12:00AM), redefine end time, and after midnight
				// count the current time on the next day too
				if (endTime.getTime() - startTime.getTime() < 0) {
					endTime.setTime(endTime.getTime() + oneDay);
					if (nowDate.before(startTime)) {
						dealNow = new Date(nowDate.getTime() + oneDay);
					}
				}
				
				// Both ends are exclusive, so a deal starting exactly now is not included.
				if (startTime.before(dealNow) && endTime.after(dealNow)) {
					happeningAtThisTime.add(deal);
				}
			}
			
			newList = happeningAtThisTime;
			dealsList = newList;
			
			
			
		}		
		
		// Check for category filters
		ArrayList<DealSearchParams> categoryFiltered = new ArrayList<DealSearchParams>();
		// A category id of 0 means no category filter. Any other id must be a key in
		// categoryNames, or get() returns null and equals throws.
		if (menuFilter.categoryId != 0) {
			for (DealSearchParams deal : dealsList) {
				
				// If deal is of the desired category add
				if (menuFilter.categoryNames.get(menuFilter.categoryId).equals(deal.getCategory())) {
					categoryFiltered.add(deal);
				}
			}
			dealsList = categoryFiltered;
		}
		
		// check for favorites
		ArrayList<DealSearchParams> favFiltered = new ArrayList<DealSearchParams>();
		if (menuFilter.favoritesOnly) {
			for (DealSearchParams deal : dealsList) {
				if (favoritesStore.isFavorite(deal.getDealId())) {
					favFiltered.add(deal);
				}
			}
			dealsList = favFiltered;
		}
		
		// check alphabetize

		if (menuFilter.alphabetical) {
			Comparator<DealSearchParams> compName = new Comparator<DealSearchParams>() {
				@Override
				public int compare(DealSearchParams p1, DealSearchParams p2) {
					return p1.getMerchant().compareTo(p2.getMerchant());
		        }
			};

			// This sorts in place. When no filter made a new list, it reorders the stored deals
			// list itself.
			Collections.sort(dealsList, compName);
		} else {

			Comparator<DealSearchParams> byLatitudeComparator = new Comparator<DealSearchParams>() {
				@Override
				public int compare(DealSearchParams p1, DealSearchParams p2) {
					if (p1 == null || p2 == null) {
						return 0;
					}
					float lat1 = p1.getLatitude();
					float lat2 = p2.getLatitude();
					if (lat1 < lat2) {
						return -1;
					} else if (lat1 > lat2) {
						return 1;
					} else {
						return 0;
					}
				}
			};

			Collections.sort(dealsList, byLatitudeComparator);
		}
		
		
		return dealsList;

	}

	

	/**
	 * Uses the same flag as setListener. It clears the slot only when the given
	 * listener is the one stored.
	 */
	public void removeListener(boolean all, DealsListener listener) {
		if (all) {
			if (listener == allDealsListener) {
				allDealsListener = null;
			}
		} else {
			if (listener == nearbyDealsListener) {
				nearbyDealsListener = null;
			}
		}
	}
	

	/**
	 * Clears the pending flag before trying, so a refresh that fails for lack of network is not
	 * retried by a later call.
	 */
	public boolean refreshIfPending() {
		if (refreshPending) {
			refreshPending = false;
			refreshIfConnected();
			return true;
		} else {
			return false;
		}
	}

	public void markRefreshPending() {
		refreshPending = true;
	}


	/**
	 * Returns true when a fetch is already running or has just started. Returns false only when
	 * there is no active network.
	 */
	public synchronized boolean refreshIfConnected() {
		if (isFetching()) {
			return true;
		}
		ConnectivityManager connManager = (ConnectivityManager) App.getAppContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isConnected()) {
			if (!isFetching()) {
				fetchDeals();
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public boolean isFetching() {
		return fetching;
	}
	
	// return nearby deals list
	public ArrayList<DealSearchParams> getNearbyDeals() {
		return nearbyDeals;
	}
	
	
	public ArrayList<DealSearchParams> getAllDeals() {
		return allDeals;
	}

	/**
	 * Posts to the server off the main thread and parses the result there. Listeners are notified
	 * on the main thread in onPostExecute.
	 */
	private class DealFetchTask extends AsyncTask<String, Void, String> {

		protected void onPreExecute() {

		}

		/**
		 * Any failure returns null instead of throwing, so the caller sees null for network and
		 * I/O errors alike.
		 */
		private String postRequest(final String url) {

			String resultString = null;
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url);

				ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
				pairs.add(new BasicNameValuePair("email", "admin@email.com"));
				pairs.add(new BasicNameValuePair("pass", "pass"));

				httppost.setEntity(new UrlEncodedFormEntity(pairs));
				httppost.setHeader("Accept", "application/json");
				HttpResponse response = httpclient.execute(httppost);
				resultString = EntityUtils.toString(response.getEntity());
			} catch (UnknownHostException e) {

				// No internet connection
				return resultString;

			} catch (IOException e) {

				return resultString;
			} catch (Exception e) {
				return resultString;
			}
			return resultString;
		}

		protected String fetchInBackground(String... params) {
			String status = "Unable to retrieve data, try again later";
			String url = params[0];

			String result = postRequest(url);
			if (result != null) {
				try {
					if (!result.equals("")) {

						JSONArray resultJArray = new JSONArray(result);
						if (resultJArray != null) {
							parseDeals(resultJArray);
							
						}

					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

			}
			// "Success" is returned even when the request failed or the JSON was bad. In those
			// cases the lists keep their previous contents.
			status = "Success";
			return status;
		}

		protected void onFetchResult(String result) {
			
			if (result.equals("Success")) {
				
				// Clears fetching and resets the shared MenuFilter before the listeners get
				// copies, so they see unfiltered data.
				fetching = false;
				
				// clear the menu filter
				MenuFilter.getInstance().reset();
				
				if (nearbyDealsListener != null) {
					// clone the nearby deals first, so we don't screw up the raw deal list later
					nearbyDealsListener.onDealsLoaded(copyDeals(nearbyDeals));
				}
				
				if (allDealsListener != null) {
					// clone the all deals first, so we don't screw up the raw deal list later
					allDealsListener.onDealsLoaded(copyDeals(allDeals));
				}
			}

		}

		@Override
		protected String doInBackground(String... params) {
			return fetchInBackground(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onFetchResult(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			fetching = false;
		}

	}

}
