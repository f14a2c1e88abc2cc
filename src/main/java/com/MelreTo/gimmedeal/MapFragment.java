/*
 * Shows deals as pins on a map and keeps the stored device location up to date while the fragment
 * is resumed. Deal data reaches showDeals from onResume, from the DealManager listener callbacks
 * or from the filter popup, while the GoogleMap arrives asynchronously in onMapReady. Both paths
 * end in addMarkers, which draws pins only when the map, the adapter and the resumed state are all
 * present. Each pin carries its deal id as its snippet, so getInfoContents can render that deal's
 * list row into infoLayout. Pin icons come from PinIconCache, keyed by category name and tinted
 * when the theme's primary color equals the orange color resource.
 */
package com.MelreTo.gimmedeal;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.MelreTo.gimmedeal.filter.FavoritesStore;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;

public class MapFragment extends Fragment implements PopupMenu.OnMenuItemClickListener, View.OnClickListener, DealsListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GoogleMap.InfoWindowAdapter, OnMapReadyCallback {
    private MapView mapView;
    private DealListAdapter adapter;
    /**
     * Stays null until onMapReady; every map call checks it first.
     */
    private GoogleMap googleMap = null;
    /**
     * Once the camera has been placed by addMarkers, later marker refreshes leave the view where
     * the user moved it.
     */
    private boolean cameraSet;
    private ProgressBar progressBar;
    /**
     * The MenuFilter singleton captured in onCreateView; PinIconCache reads its categoryNames.
     */
    private MenuFilter filter;
    private FloatingActionButton mapFab;
    private View rootView;
    private GoogleApiClient apiClient;
    private Location userLocation;
    private SharedPreferences prefs;
    /**
     * Holds the list row of the deal whose marker was last opened; tapping the map empties it.
     */
    private FrameLayout infoLayout;
    private PinIconCache pinIcons;
    private enum MapState {
        PINS_READY_WITH_FAB, WAIT_PROGRESS, EMPTY_MAP
    }

    private void updateFilterIcon(MenuFilter filter) {
        if (filter.showAll && !filter.alphabetical) {
            mapFab.setImageResource(R.drawable.ic_filter_list_white_36dp);
        } else {
            mapFab.setImageResource(R.drawable.ic_filter_full);
        }
    }

    /**
     * EMPTY_MAP hides both the filter button and the progress bar without touching the map's pins.
     */
    private void setMapState(MapState state) {
        if (state == MapState.WAIT_PROGRESS) {
            mapFab.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else if (state == MapState.EMPTY_MAP) {
            mapFab.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        } else if (state == MapState.PINS_READY_WITH_FAB) {
            mapFab.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Jumps to zoom 7 at the target and then animates to zoom 14 over 200 ms, which gives a short
     * zoom-in effect.
     */
    private void moveCamera(LatLng p) {
        if (googleMap != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(p, 7f));
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(14f), 200, null);
        }
    }

    /**
     * Called from both showDeals and onMapReady, so pins are drawn by whichever of the deal data
     * and the map arrives last. The first two guards return silently and leave the map as it was;
     * an empty list clears its pins.
     */
    private void addMarkers() {
        if (!isResumed()) return;

        if (googleMap == null || adapter == null) return;

        if (adapter.getDeals() == null || adapter.getDeals().size() == 0) {
            googleMap.clear();
            return;
        }


        // The filter button appears only once at least one deal exists to draw.
        setMapState(MapState.PINS_READY_WITH_FAB);
        googleMap.setInfoWindowAdapter(this);
        googleMap.clear();
        // A new cache is built on each redraw, so the theme's primary color is read again every
        // time.
        pinIcons = new PinIconCache(filter, App.resolveThemeAttribute(getActivity(),R.attr.colorPrimary));
        LatLng newCameraPos = null;
        // tapping the map hides the deal shown for the selected marker
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                infoLayout.removeAllViews();
            }
        });
        // If the deal list changes during iteration, drawing stops: pins added so far remain, and
        // the camera is not placed on this pass.
        try {
            for (DealSearchParams deal : adapter.getDeals()) {
                Location dealLocation = deal.getLocation();
                // a deal without coordinates gets no pin
                if (dealLocation == null) continue;
                LatLng p = new LatLng(dealLocation.getLatitude(), dealLocation.getLongitude());
                // The first deal that has a location becomes the initial camera target.
                if (newCameraPos == null)
                    newCameraPos = p;
                // The snippet holds the deal id, which getInfoContents uses to find the deal's row
                // in the adapter.
                googleMap.addMarker( new MarkerOptions()
                                .icon(pinIcons.getIcon(deal.getCategory()))
                                .title(deal.getMerchant())
                                .position(p)
                                .snippet(deal.getDealId())
                );
            }
        } catch (ConcurrentModificationException cme) {
            return;
        }

        // With no locatable deal, the camera falls back to the stored user coordinates, or to the
        // built-in default coordinates when none have been stored yet.
        if (!cameraSet) {
            if (newCameraPos == null)
                newCameraPos = new LatLng(Double.parseDouble(prefs.getString("android_user_lat", "45.523076")), Double.parseDouble(prefs.getString("android_user_lon", "-122.679828")));
            moveCamera(newCameraPos);
            cameraSet = true;
        }
    }

    /**
     * Does a linear scan for the deal closest to the stored user position, using -1 as the
     * "nothing yet" marker for minDist. Example: deals 800 m and 300 m away give minDist 800 and
     * then 300, so the camera moves to the second deal. If no deal has a location, the camera
     * moves to the user position itself.
     */
    private void moveToNearest() {

        if (adapter == null || adapter.getCount() == 0) return;
        Location myLoc = new Location("myLoc");
        LatLng myLocPos = new LatLng(Double.parseDouble(prefs.getString("android_user_lat", "45.523076")), Double.parseDouble(prefs.getString("android_user_lon", "-122.679828")));
        myLoc.setLatitude(myLocPos.latitude);
        myLoc.setLongitude(myLocPos.longitude);
        try {
            float minDist = -1;
            for (DealSearchParams deal : adapter.getDeals()) {
                Location dealLocation = deal.getLocation();
                if (dealLocation == null) continue;
                float dist = dealLocation.distanceTo(myLoc);
                if (minDist == -1 || dist < minDist) {
                    myLocPos = new LatLng(dealLocation.getLatitude(), dealLocation.getLongitude());
                    minDist = dist;
                }
            }
        } catch (ConcurrentModificationException cme) {
            return;
        }
        moveCamera(myLocPos);
    }
    /**
     * Replaces the adapter on each call, so the pins are always redrawn from this list alone.
     */
    private void showDeals(ArrayList<DealSearchParams> deals) {
        adapter = new DealListAdapter (getActivity());
        adapter.setDeals(DealManager.copyDeals(deals));
        adapter.notifyDataSetChanged();
        addMarkers();
    }

    private boolean hasLocationPermission() {
        if (Build.VERSION.SDK_INT < 23 || this.getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Returning null keeps the map's default window frame, so the map asks getInfoContents for the
     * content.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public void onRefresh() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Draws pins right away if the deal data arrived before the map did.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        MapsInitializer.initialize(getActivity());
        addMarkers();
    }

    @Override
    public void onDealsLoaded(ArrayList<DealSearchParams> deals) {
        showDeals(deals);
        updateFilterIcon(MenuFilter.getInstance());
    }

    /**
     * Has no effect until the map is ready and fine permission is held.
     */
    public void setMyLocationEnabled(boolean location) {
        if (googleMap != null && hasLocationPermission()) {
            googleMap.setMyLocationEnabled(location);
        }
    }

    /**
     * Finds the deal through the marker's snippet and renders its adapter row into infoLayout
     * outside the map. The bubble itself only shows the merchant title in black.
     */
    @Override
    public View getInfoContents(Marker marker) {
        int position = adapter.indexOfDeal(marker.getSnippet());
        View row = adapter.getView(position, null, null);
        infoLayout.removeAllViewsInLayout();
        infoLayout.addView(row);
        TextView tv = new TextView(getActivity());
        tv.setText(marker.getTitle());
        tv.setTextColor(Color.BLACK);
        return tv;
    }

    @Override
    public void onDealsChanged(ArrayList<DealSearchParams> deals) {
        showDeals(deals);
        updateFilterIcon(MenuFilter.getInstance());
    }


    @Override
    public void onClick(View view) {
        MainActivity a = (MainActivity) getActivity();
        if (a != null) {
            View anchor = a.findViewById(R.id.ImageViewAd);
            PopupMenu popup = new PopupMenu(a, anchor);

            // Uses reflection to force icons to display in the popup menu; any failure is printed
            // and the menu still opens.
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
            MenuFilter.getInstance().updateMenu(popup.getMenu());
            popup.show();
        }
    }


    /**
     * Maps category names to pin icons. Six categories at indices 4 to 9 of filter.categoryNames
     * are covered, plus a SELECTED_PIN entry.
     */
    private class PinIconCache {
        HashMap<String, BitmapDescriptor> icons;
        private final int colorValue;
        MenuFilter filter;
        public PinIconCache(MenuFilter filter, int colorValue) {
            this.colorValue = colorValue;
            this.filter = filter;
            this.icons = new HashMap<>();
            loadIcons();
        }

        /**
         * Decodes the drawable, then draws it through a hue color filter into a new ARGB_8888
         * bitmap of the same size. The source bitmap itself is not changed.
         */
        private Bitmap tintBitmap(int bitmapId, int hue) {
            Bitmap source = BitmapFactory.decodeResource(getResources(), bitmapId);
            Paint paint = new Paint();
            paint.setColorFilter(HueColorFilter.createHueFilter(hue));

            Bitmap alteredBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(alteredBitmap);
            canvas.drawBitmap(source, 0, 0, paint);
            return alteredBitmap;
        }

        private void loadIcons() {
            Log.d("FRAGMENT_MAP", "colorValue:" + colorValue);
            // Only when the primary color is the orange theme's are pins tinted with hue 67; any
            // other color uses the drawables unchanged.
            if(colorValue == getResources().getColor(R.color.orange)){
                icons.put(MapFragment.this.filter.categoryNames.get(4), BitmapDescriptorFactory.fromBitmap(tintBitmap(R.drawable.ic_pin_food, 67)));
                icons.put(MapFragment.this.filter.categoryNames.get(5), BitmapDescriptorFactory.fromBitmap(tintBitmap(R.drawable.ic_pin_drinks, 67)));
                icons.put(MapFragment.this.filter.categoryNames.get(7), BitmapDescriptorFactory.fromBitmap(tintBitmap(R.drawable.ic_pin_events, 67)));
                icons.put(MapFragment.this.filter.categoryNames.get(8), BitmapDescriptorFactory.fromBitmap(tintBitmap(R.drawable.ic_pin_merchandise, 67)));
                icons.put(MapFragment.this.filter.categoryNames.get(9), BitmapDescriptorFactory.fromBitmap(tintBitmap(R.drawable.ic_pin_gimmedeals, 67)));
                icons.put(MapFragment.this.filter.categoryNames.get(6), BitmapDescriptorFactory.fromBitmap(tintBitmap(R.drawable.ic_pin_happyhour, 67)));
                icons.put("SELECTED_PIN", BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_place));
            }else{
                icons.put(MapFragment.this.filter.categoryNames.get(4), BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_food));
                icons.put(MapFragment.this.filter.categoryNames.get(5), BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_drinks));
                icons.put(MapFragment.this.filter.categoryNames.get(7), BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_events));
                icons.put(MapFragment.this.filter.categoryNames.get(8), BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_merchandise));
                icons.put(MapFragment.this.filter.categoryNames.get(9), BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_gimmedeals));
                icons.put(MapFragment.this.filter.categoryNames.get(6), BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_happyhour));
                icons.put("SELECTED_PIN", BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_place));
            }
        }

        /**
         * A null category returns null. When a category is missing, all icons are rebuilt once and
         * the lookup is tried again, so a category that is not among the six still returns null.
         */
        public BitmapDescriptor getIcon(String category) {
            if (category == null) return null;
            BitmapDescriptor icon = icons.get(category);
            if (icon == null) {
                loadIcons();
                icon = icons.get(category);
            }
            return icon;
        }

    }

    /**
     * Runs while connected between onResume and onPause; it stores the last fix under the same
     * keys that the home screen uses. A null fix leaves the stored values unchanged.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (hasLocationPermission()) {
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
     * The MapView needs its onCreate call forwarded before getMapAsync, which later calls
     * onMapReady.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_map_wrapper, container, false);

        filter = MenuFilter.getInstance();
        // Gets the MapView from the XML layout and creates it
        mapView = (MapView) rootView.findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        infoLayout = (FrameLayout) rootView.findViewById(R.id.map_info_layout);
        // Opens the same preferences file as the home screen, through the application context.
        prefs = App.getAppContext().getSharedPreferences(App.getAppContext().getResources().getString(R.string.prefLibrary), Context.MODE_PRIVATE);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        mapFab = (FloatingActionButton) rootView.findViewById(R.id.fabButton2);
        apiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        return rootView;
    }

    /**
     * The MapView's lifecycle calls are forwarded here and in onLowMemory, onPause and onResume.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Queries DealManager with the flag set to true, the map's variant, and redraws the pins from
     * the result.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        MenuFilter filter = MenuFilter.getInstance();
        filter.onMenuItemSelected(menuItem.getItemId());
        updateFilterIcon(filter);
        showDeals(DealManager.getInstance().loadDeals(filter, true, FavoritesStore.getInstance(App.getAppContext())));
        return false;
    }

    /**
     * Unlike the home screen, the location client here is tied to the resumed period rather than
     * the started one.
     */
    @Override
    public void onPause() {
        DealManager dm = DealManager.getInstance();
        dm.removeListener(true, this);
        apiClient.disconnect();
        setMapState(MapState.EMPTY_MAP);
        super.onPause();
        mapView.onPause();
    }

    /**
     * Starts from an empty map state and registers as listener before any refresh is started. If
     * nothing is pending, cached deals are shown (filtered when the filter is not at its default)
     * and the camera moves to the nearest one; when no deals exist, a refresh is requested.
     */
    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
        setMapState(MapState.EMPTY_MAP);
        apiClient.connect();
        DealManager dm = DealManager.getInstance();
        dm.setListener(true, this);
        if (DealManager.getInstance().refreshIfPending()) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            ArrayList<DealSearchParams> deals = dm.getAllDeals();
            if (deals != null && deals.size() > 0) {
                MenuFilter menuFilter = MenuFilter.getInstance();
                if (!menuFilter.isDefault()) {
                    deals = dm.filterDeals(menuFilter, true, FavoritesStore.getInstance(App.getAppContext()));
                }
                updateFilterIcon(menuFilter);
                showDeals(deals);
                // Existing pins stay visible while the progress bar shows that a fetch is still
                // running.
                if (dm.isFetching()) progressBar.setVisibility(View.VISIBLE);
                moveToNearest();
            } else {
                if (DealManager.getInstance().refreshIfConnected()) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The button listener is set here because mapFab is looked up in onCreateView, which runs
     * before this method.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mapFab.setOnClickListener(this);
    }

    /**
     * Acts only while the fragment is visible. It turns the map's my-location layer on and then
     * turns it off again when the page is not the one the user sees, so the layer ends up enabled
     * only for the visible page.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Make sure that we are currently visible
        if (this.isVisible()) {
            setMyLocationEnabled(true);
            if (!isVisibleToUser) {
                setMyLocationEnabled(false);
            }
        }
    }
}
