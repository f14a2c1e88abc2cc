/*
 * Shows a store list filled from the server. A background task requests six numbered button files,
 * each a link text plus a GIF image, and adds an entry for every pair that decodes. The items list
 * is handed to ShopAdapter in onViewCreated and grows on the UI thread through onProgressUpdate,
 * with notifyDataSetChanged after each addition. onCreateView must run first because it looks up
 * dealsList; it also reports a "Store" screen view to the analytics tracker.
 */
package com.MelreTo.gimmedeal;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class StoreFragment extends Fragment {
	
	private ShopAdapter adapter;
	ListView dealsList;
	/**
	 * Appended to only on the UI thread, in onProgressUpdate.
	 */
	public ArrayList<StoreItem> items = new ArrayList<StoreItem>();
	private SharedPreferences prefs;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_store, container, false);
		
		prefs = getActivity().getSharedPreferences(
				getString(R.string.prefLibrary), Context.MODE_PRIVATE);
		
		((SettingsActivity) getActivity()).getSupportActionBar().setTitle("Store");
		
		dealsList = (ListView) view.findViewById(R.id.listViewShoppingDeals);
		
		
		// Obtain the shared Tracker instance.
	       App application = (App) getActivity().getApplication();
	       Tracker tracker = application.getTracker();
	       tracker.setScreenName("Store");
	       tracker.send(new HitBuilders.ScreenViewBuilder().build());
	       

		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		adapter = new ShopAdapter(getActivity(), items);
		
			dealsList.setAdapter(adapter);
		
			ButtonLoaderTask task = new ButtonLoaderTask();
			
			// From Honeycomb on, execute() runs tasks one at a time on a shared serial executor;
			// the thread pool lets this load run alongside other AsyncTasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
			    task.execute();
			}
		}
	
	
	
	
	private class ButtonLoaderTask extends AsyncTask<String, StoreItem, String> {
		
		@Override
		protected String doInBackground(String... parameters) {
			return fetchInBackground(parameters);
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		protected String fetchInBackground(String... parameters) {
			
			String result;

			try {
				result = fetchButtons();
			} catch (IOException e) {
				result = "Unable to retrieve data, try again later";
			}
			return result;
		}
		
		private String fetchButtons() throws IOException {
			
			try
			
			{
			
			String result = "";

			HttpClient urlLoader = new DefaultHttpClient();
			String urlButtonString = null;

			// Fetches button1.txt and button1.gif through button6.txt and button6.gif, one pair
			// per pass.
			for (int i = 1; i <= 6; i++) 
			
			{
				// Load the button's link text
				HttpGet httpGetLinks = new HttpGet(
						"http://"
						+ ServerConfig.SERVER_HOST
						+ "/GDaffiliateStore/button"
						+ i
						+ ".txt");
				
				HttpResponse responseTxt = urlLoader.execute(httpGetLinks);
				
				HttpEntity entityLink = responseTxt.getEntity();
				BufferedHttpEntity httpEntityLink = new BufferedHttpEntity(
						entityLink);

				InputStream inputStream = httpEntityLink.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream));
				StringBuilder sb = new StringBuilder();
				String line = null;
				// Lines are joined without separators, so a link split across lines becomes a
				// single string.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				//URL String
				urlButtonString = sb.toString();
				
				// Load the button's image
					HttpGet httpGetImage = new HttpGet(
						"http://"
						+ ServerConfig.SERVER_HOST
						+ "/GDaffiliateStore/button"
						+ i
						+ ".gif");
				
					HttpResponse responseImage = urlLoader.execute(httpGetImage);
					
					HttpEntity entityImage = responseImage.getEntity();
					if (entityImage != null) {
						InputStream imageStream = null;
						try {
							imageStream = entityImage.getContent();
							Bitmap bitmap = BitmapFactory.decodeStream(imageStream);

							
							// An item is built for every fetched pair but published only when the
							// text contains "http" and the GIF decoded, so an empty text response
							// is dropped.
							StoreItem item = new StoreItem();
							item.setTitle(urlButtonString);
							item.setImage(bitmap);
							
							//check if both are not null, due to possible internet failure from above
							if(urlButtonString.contains("http") && bitmap != null){
								//add item and refresh, on the UI thread
								publishProgress(item);
							}
							
						} finally {
							if (imageStream != null) {
								imageStream.close();
							}
							// Releases the image entity's connection so the same client can make
							// the next request.
							entityImage.consumeContent();
						}
				}
			}
			urlLoader.getConnectionManager().shutdown();
			result = "";

			return result;
		} catch (UnknownHostException e) {
			return "";
		} catch (IOException e2) {
			return "";
		} catch (Exception e3)	{
			//some other error occurred, just post blank
			return "";
		}
	}

		
		@Override
		protected void onProgressUpdate(StoreItem... progress) {
			// Runs on the UI thread, so this addition is ordered with the adapter's reads of
			// items.
			items.add(progress[0]);
			showProgress();
		}

		@Override
		protected void onPostExecute(String result) {
			showResult(result);
		}
		
		protected void showProgress(Integer... progress) {
			
			adapter.notifyDataSetChanged();
			
		}

		protected  void showResult(String result) {
			
			// result is ignored; the final refresh is the same as the per-item one.
			adapter.notifyDataSetChanged();

		}
		
	}
	
}
