/*
 * Registers the device with GCM for each handled intent and reports the registration id, stored
 * user id, zip code and email to the server. The id is first saved locally with the previously
 * stored user id, and then a background POST is started. A non-empty server reply, stripped of
 * line breaks, quotes and spaces, is saved as the new user id alongside the same registration id.
 */
package com.MelreTo.gimmedeal;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * {@link IntentService} that registers the device with GCM and sends the registration to the server.
 */
public class GcmRegistrationService extends IntentService {

    /**
     * The inner RegistrationTask reads this field and the user fields below, so they must be set
     * before execute is called.
     */
    private String registrationId;
    private SharedPreferences preferences;
    private String logTag = this.getClass().getSimpleName();
    String userId = "";
    String zipCode = "";
    String email = "";

    public GcmRegistrationService() {
        super("GcmRegistrationService");
    }

    GcmManager registrar;

    @Override
    protected void onHandleIntent(Intent intent) {
        String projectNumber = getString(R.string.google_api_project_number);
        // register for this project/app on the GCM backend
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        registrar = new GcmManager(this);
        preferences = getSharedPreferences(getString(R.string.prefLibrary), Context.MODE_PRIVATE);
        try {
            registrationId = gcm.register(projectNumber);
            // When nothing has been saved before, loadRegistration returns null and userId keeps
            // its current value, which is empty on a new instance.
            GcmRegistration previousRegistration = registrar.loadRegistration(this);
            if (previousRegistration != null) {
                userId = previousRegistration.getUserId();
            }
            //retrieve user zip code and email
            zipCode = preferences.getString("user_zip_code", "");
            email = preferences.getString("user_email", "");
            // Saved before the server replies, so the new registration id is kept even if the POST
            // fails.
            registrar.saveRegistration(userId, registrationId);

            //send new registration ID to server
            String urlPostUserRegistration = "https://" + ServerConfig.SERVER_HOST + "/admin/android_user_registration.php";
            //create & send post request
            new RegistrationTask().execute(urlPostUserRegistration);
        } catch (IOException ex) {
            // If register throws, nothing is saved and no POST is sent.
            ex.printStackTrace();
        }
    }


    private class RegistrationTask extends AsyncTask {


        private String postRegistration(String url) {
            String result = null;

            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("registration_id", registrationId));
                nameValuePairs.add(new BasicNameValuePair("user_id", userId));
                nameValuePairs.add(new BasicNameValuePair("zip_code", zipCode));
                nameValuePairs.add(new BasicNameValuePair("email", email));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Setting HTTP Header
                httpPost.setHeader("Accept", "application/json");
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                result = EntityUtils.toString(entity);
                // For example, a reply of "42" with quotes and a trailing CRLF becomes 42.
                result = result.replace("\r\n", "");
                result = result.replace("\"", "");
                result = result.replace(" ", "");
            } catch (UnknownHostException e) {
                result = null;
            } catch (IOException e) {
                result = null;
            } catch (Exception e) {
                // Any failure yields null, so the saved user id stays unchanged.
                result = null;
            }
            return result;
        }


        protected String requestRegistration(String... params) {
            String url = params[0];
            return postRegistration(url);
        }

        protected void onRegistrationResult(String data) {
            // A null or empty reply keeps the registration saved earlier in onHandleIntent.
            if (data != null && !data.equals("")) {
                //save user id after sucessfull post
                registrar.saveRegistration(data, registrationId);
            }
        }


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Only params[0], the URL, is used.
            return requestRegistration(java.util.Arrays.copyOf(params, params.length, String[].class));
        }

        @Override
        protected void onPostExecute(Object result) {
            onRegistrationResult((String) result);
        }
    }
}
