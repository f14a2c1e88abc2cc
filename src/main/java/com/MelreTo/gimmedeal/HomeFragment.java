/*
 * Shows the home screen's deal list and keeps the device location stored for deal searches. Deals
 * come from the shared DealManager: onResume registers this fragment as its listener and then
 * either waits for a pending refresh or calls loadDeals. The onRefresh, onDealsLoaded and
 * onDealsChanged callbacks then switch between the list, progress and empty panels. Location comes
 * from the fused API when it connects, or from a single network fix after permission is granted,
 * and is written as strings under android_user_lat and android_user_lon in the preferences file
 * named by R.string.prefLibrary. The filter button opens a popup that updates the MenuFilter
 * singleton and queries DealManager again.
 */
package com.MelreTo.gimmedeal;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.MelreTo.gimmedeal.filter.FavoritesStore;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class HomeFragment extends Fragment implements LocationListener, PopupMenu.OnMenuItemClickListener, View.OnClickListener, DealsListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Last location returned by the fused API in onConnected; it may be null when the device has
     * no fix yet.
     */
    Location userLocation;
    LinearLayout emptyView;
    Button retryButton;
    LinearLayout loadingView;
    ListView dealList;
    private FloatingActionButton filterFab;
    private View rootView;
    private FrameLayout listContainer;
    /**
     * List scroll position captured in onSaveInstanceState. It is restored only when both
     * savedIndex and savedTop are non-zero, so a list scrolled to row 0, or with its first row's
     * top exactly at the padding, is not repositioned.
     */
    private int savedIndex = 0;
    private int savedTop = 0;

    private SharedPreferences prefs;
    private DealListAdapter adapter;
    private GoogleApiClient apiClient;

    /**
     * Shows the plain icon only for the unfiltered, non-alphabetical state. Any other filter state
     * shows the filled icon, so the button signals that a filter is active.
     */
    private void updateFilterIcon(MenuFilter filter) {
        if (filter.showAll && !filter.alphabetical) {
            filterFab.setImageResource(R.drawable.ic_filter_list_white_36dp);
        } else {
            filterFab.setImageResource(R.drawable.ic_filter_full);
        }
    }

    /**
     * The three mutually exclusive panels of the screen.
     */
    private enum ViewState {
        LIST, WAIT_PROGRESS, EMPTY
    }

    /**
     * Each state shows exactly one of the empty, list and loading views and hides the other two.
     */
    private void setViewState(ViewState state) {
        if (state == ViewState.WAIT_PROGRESS) {
            emptyView.setVisibility(View.GONE);
            listContainer.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        } else if (state == ViewState.LIST) {
            emptyView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);
        } else if (state == ViewState.EMPTY) {
            loadingView.setVisibility(View.GONE);
            listContainer.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void resetScroll() {
        savedTop = 0;
        savedIndex = 0;
    }

    /**
     * Always switches to the list panel, even for an empty list; setDeals then installs an empty
     * adapter, which leaves the list blank.
     */
    private void showDeals(ArrayList<DealSearchParams> deals) {
        setViewState(ViewState.LIST);
        setDeals(DealManager.copyDeals(deals));
    }

    /**
     * Treats both the high-accuracy and the battery-saving location modes as acceptable. If
     * reading Settings.Secure.LOCATION_MODE throws, highAccuracy stays false, so on API 18 and
     * later the prompt is shown.
     */
    private void checkLocationSettings() {
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        boolean highAccuracy = false;

        try {
            int locationMode = 0;
            locationMode = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);
            highAccuracy = locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY ||
                    locationMode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING;
        }catch (Exception e) {

        }

        try{
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }catch(Exception ex){}

        int apiLevel = Build.VERSION.SDK_INT;
        if (!highAccuracy && apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Offers a shortcut to the system location settings screen; Cancel just closes the
            // dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Please enable High Accuracy Location");
            builder.setPositiveButton("Location Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    getActivity().startActivity(viewIntent);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //do nothing
                }
            });
            builder.show();
        }
    }

    /**
     * Builds a fresh adapter on every call, so the old rows are dropped before anything else
     * happens. A null or empty list therefore leaves an empty adapter attached.
     */
    private void setDeals(ArrayList<DealSearchParams> deals) {
        adapter = new DealListAdapter (getActivity());
        dealList.setAdapter(adapter);
        if (deals != null && deals.size() > 0) {
            adapter.setDeals(deals);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns true unconditionally, so onResume calls loadDeals whenever no refresh was already
     * requested or pending.
     */
    private boolean isRefreshNeeded() {
        return true;
    }

    /**
     * refreshIfConnected returning false leads to the empty panel, whose retry button calls this
     * method again. Returning true shows the progress panel until a DealsListener callback
     * arrives.
     */
    private void loadDeals() {
        if (!DealManager.getInstance().refreshIfConnected()) {
            showEmpty();
        } else {
            setViewState(ViewState.WAIT_PROGRESS);
        }
    }

    private void showEmpty() {
        setViewState(ViewState.EMPTY);
    }

    @Override
    public void onRefresh() {
        setViewState(ViewState.WAIT_PROGRESS);
    }

    /**
     * When the user returns from a deal, MainActivity is told first; the scroll position is then
     * reset, and after the deals are shown the visited deal is highlighted and scrolled into view.
     * visitedDeal is cleared afterwards, so the highlight happens only once per visit.
     */
    @Override
    public void onDealsLoaded(ArrayList<DealSearchParams> deals) {
        if (getActivity() != null && ((MainActivity)getActivity()).visitedDeal != null) ((MainActivity)getActivity()).onReturnedFromDeal();

        resetScroll();
        showDeals(deals);
        updateFilterIcon(MenuFilter.getInstance());

        if (getActivity() != null && ((MainActivity)getActivity()).visitedDeal != null) { // highlight the previously visited deal
            final int position = adapter.indexOfDeal(((MainActivity)getActivity()).visitedDeal);
            adapter.setHighlightedPosition(position);
            // Posted so that the selection runs after the ListView has laid out the newly attached
            // adapter.
            dealList.post(new Runnable() {
                @Override
                public void run() {
                    dealList.setSelection(position);
                }
            });
            ((MainActivity)getActivity()).visitedDeal = null;
        } else if (savedTop != 0 && savedIndex != 0 && dealList != null && dealList.getCount() > 0) {
            dealList.setSelectionFromTop(savedIndex, savedTop);
        }
    }

    /**
     * Requests a one-shot network fix only on API 23 and later when coarse permission is granted;
     * on earlier versions nothing is requested. The fix is delivered to onLocationChanged.
     */
    public void requestLocationUpdate() {
        LocationManager locationManager = (LocationManager) this.getContext().getSystemService(Context.LOCATION_SERVICE);
        // Register the listener with the Location Manager to receive location updates
        if (Build.VERSION.SDK_INT >= 23 && this.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
        }
    }

    /**
     * Unlike onDealsLoaded, this keeps the saved scroll fields and the visited deal untouched.
     */
    @Override
    public void onDealsChanged(ArrayList<DealSearchParams> deals) {
        updateFilterIcon(MenuFilter.getInstance());
        showDeals(deals);
    }

    /**
     * Handles taps on the filter button by opening the filter popup, anchored to the activity's
     * ImageViewAd view rather than to the button.
     */
    @Override
    public void onClick(View view) {
        MainActivity a = (MainActivity) getActivity();
        if (a != null) {
            View anchor = a.findViewById(R.id.ImageViewAd);
            PopupMenu popup = new PopupMenu(a, anchor);

            // Uses reflection to call setForceShowIcon on the popup's internal helper so that menu
            // icons are displayed. Any failure is printed, and the menu is still shown without
            // icons.
            try {
                Field[] fields = popup.getClass().getDeclaredFields();
                for (Field field : fields) {
                    if ("mPopup".equals(field.getName())) {
                        field.setAccessible(true);
                        Object menuPopupHelper = field.get(popup);
                        Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                        Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                        setForceIcons.invoke(menuPopupHelper, true);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            popup.setOnMenuItemClickListener(this);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.popup_filter, popup.getMenu());
            // Lets the shared MenuFilter adjust the inflated menu so that it matches the current
            // filter state before it is shown.
            MenuFilter.getInstance().updateMenu(popup.getMenu());
            popup.show();


        }

    }

    /**
     * Runs after apiClient.connect in onStart. Without fine permission on API 23 or later, or when
     * getLastLocation returns null, the stored coordinates are left as they were.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (Build.VERSION.SDK_INT < 23 || this.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            userLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            if (userLocation != null) {
                Editor editor = prefs.edit();
                editor.putString("android_user_lat", String.valueOf(userLocation.getLatitude()));
                editor.putString("android_user_lon", String.valueOf(userLocation.getLongitude()));
                editor.commit();
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }


    /**
     * Builds the API client that onStart connects and onStop disconnects, then wires up the views.
     * The location-settings prompt runs only on first creation, so recreating the fragment from
     * saved state does not show the prompt again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        prefs = getActivity().getSharedPreferences(getString(R.string.prefLibrary), Context.MODE_PRIVATE);

        apiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        listContainer = (FrameLayout) rootView.findViewById(R.id.layoutForList);
        dealList = (ListView) rootView.findViewById(R.id.listViewDeals);
        filterFab = (FloatingActionButton) rootView.findViewById(R.id.fabButton);
        emptyView = (LinearLayout) rootView.findViewById(R.id.emptyView);
        loadingView = (LinearLayout) rootView.findViewById(R.id.waitingForDealsView);
        filterFab.setOnClickListener(this);
        retryButton = (Button) rootView.findViewById(R.id.btnRetry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDeals();
            }
        });

        if (savedInstanceState == null) checkLocationSettings();

        return rootView;
    }

    /**
     * Stores the fix in the same preference keys that onConnected uses, then calls loadDeals.
     */
    @Override
    public void onLocationChanged(Location location) {
        String lat = String.valueOf(location.getLatitude());
        String lon = String.valueOf(location.getLongitude());

        Editor editor = prefs.edit();
        editor.putString("android_user_lat", lat);
        editor.putString("android_user_lon", lon);
        editor.commit();

        loadDeals();
    }

    /**
     * Updates the filter singleton and queries DealManager with the flag set to false, whereas the
     * map screen passes true. Returning false leaves the click unconsumed.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        MenuFilter filter = MenuFilter.getInstance();
        filter.onMenuItemSelected(menuItem.getItemId());
        updateFilterIcon(filter);
        showDeals(DealManager.getInstance().loadDeals(filter, false, FavoritesStore.getInstance(App.getAppContext())));
        return false;
    }

    @Override
    public void onPause() {
        // registered again in onResume
        DealManager.getInstance().removeListener(false, this);
        super.onPause();
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    /**
     * Request code 1 matches the fine-location request made in onViewCreated. A cancelled request
     * delivers empty arrays, which the length check handles.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocationUpdate();
                }
            }
            default:break;
        }
    }

    /**
     * The listener is registered before refreshIfPending, so callbacks caused by that refresh
     * reach this fragment. Returning from a deal forces a load, so that onDealsLoaded can
     * highlight the deal.
     */
    @Override
    public void onResume() {
        super.onResume();
        DealManager dm = DealManager.getInstance();
        dm.setListener(false, this);

        boolean requestedOrPending = DealManager.getInstance().refreshIfPending();
        if (getActivity() != null && ((MainActivity)getActivity()).visitedDeal != null) {
            loadDeals();
            requestedOrPending = true;
        }

        // Runs only when no load is in flight. It shows either fresh results or cached nearby
        // deals, filtered when the filter is not at its default, and restores the scroll position.
        if (!requestedOrPending) {
            ArrayList<DealSearchParams> deals = dm.getNearbyDeals();
            if (deals == null || isRefreshNeeded() || deals.size() < 0) {
                loadDeals();
            } else {
                MenuFilter menuFilter = MenuFilter.getInstance();
                if (!menuFilter.isDefault()) {
                    deals = dm.filterDeals(menuFilter, false, FavoritesStore.getInstance(App.getAppContext()));
                }
                updateFilterIcon(menuFilter);
                showDeals(deals);
            }
            if (savedTop != 0 && savedIndex != 0 && dealList != null && dealList.getCount() > 0) {
                dealList.setSelectionFromTop(savedIndex, savedTop);
            }
            updateFilterIcon(MenuFilter.getInstance());
        }
    }

    /**
     * Example: the first visible row is 12 and its top lies 30 px above the padding, giving
     * savedIndex 12 and savedTop -30. setSelectionFromTop(12, -30) then puts the row back in the
     * same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The listener is removed here as in onPause; it is registered again in onResume.
        DealManager.getInstance().removeListener(false, this);
        savedIndex = dealList.getFirstVisiblePosition();
        View v = dealList.getChildAt(0);
        // An empty list has no child at position 0, so the offset falls back to 0.
        savedTop = (v == null) ? 0 : (v.getTop() - dealList.getPaddingTop());
        outState.putInt("mTop", savedTop);
        outState.putInt("mIndex", savedIndex);
        super.onSaveInstanceState(outState);
    }

    /**
     * The client is connected for as long as the fragment is started; onConnected stores the last
     * location.
     */
    @Override
    public void onStart() {
        super.onStart();
        apiClient.connect();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onStop() {
        apiClient.disconnect();
        super.onStop();
    }

    /**
     * On API 23 and later, asks for fine location when it is missing and first shows an
     * explanatory toast if the system says a rationale is due. The result returns to
     * onRequestPermissionsResult with code 1.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= 23 && this.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                Toast.makeText(this.getContext(), "Location permission is needed, we tailor deals based on location.", Toast.LENGTH_LONG).show();
            }
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }
}
