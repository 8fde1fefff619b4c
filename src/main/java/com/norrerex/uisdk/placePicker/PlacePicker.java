package com.norrerex.uisdk.placePicker;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norrerex.apisdk.utils.Logcat;
import com.norrerex.uisdk.R;
import com.norrerex.uisdk.R2;
import com.norrerex.uisdk.placePicker.model.Place;
import com.norrerex.uisdk.ui.search.MaterialSearchView;
import com.norrerex.uisdk.utils.GlobalFunctionsUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Lets the user pick a place to send in a chat. On opening it lists the places near the last known
 * location; the toolbar's search runs a text search instead. Tapping a row selects that place, and
 * "send this location" returns it to the caller as the Parcelable extra "place".
 * Both searches go to the places web service named by the manifest meta-data
 * com.norrerex.places.BASE_URL, whose JSON results Place(JSONObject) reads.
 */
public class PlacePicker extends AppCompatActivity implements MaterialSearchView.OnQueryTextListener {

    @BindView(R2.id.rootView)
    View rootView;
    @BindView(R2.id.bottomsheet)
    View persistentBottomSheet;
    @BindView(R2.id.toolbar_container)
    View toolbarContainer;
    @BindView(R2.id.message_layout)
    View noResultsErrorView;
    // Map area; no map is drawn in it.
    @BindView(R2.id.mapView)
    View mapView;
    @BindView(R2.id.error_icon)
    ImageView ivError;
    @BindView(R2.id.error_message)
    TextView tvErrorMessage;
    @BindView(R2.id.toolbar)
    Toolbar toolbar;
    @BindView(R2.id.search_view)
    MaterialSearchView searchView;
    @BindView(R2.id.recycler_view)
    RecyclerView recyclerView;
    @BindView(R2.id.selectLocation)
    TextView tvSelectLocation;
    @BindView(R2.id.sendLocation)
    TextView tvSendLocation;
    @BindView(R2.id.loadingProgress)
    ProgressBar loadingProgress;

    private PlacesAdapter placesAdapter;

    /**
     * Base URL of the places web service, from the manifest meta-data.
     */
    private String placesBaseUrl;

    /**
     * The place that "send this location" returns; null until a row is tapped.
     */
    private Place selectedPlace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pm_activity_place_picker);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        searchView.setVoiceSearch(false);
        searchView.setOnQueryTextListener(this);

        ivError.setImageResource(R.drawable.pm_ic_no_search_result);
        tvErrorMessage.setText(R.string.pm_no_data_msg);

        placesAdapter = new PlacesAdapter(this, new ArrayList<Place>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(placesAdapter);
        // PlacesAdapter's rows have no click handling of their own, so each row gets it when it is
        // attached: a tap selects the place at that row's position.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                view.setOnClickListener(v -> {
                    int position = recyclerView.getChildAdapterPosition(v);
                    if (position != RecyclerView.NO_POSITION) {
                        selectPlace(placesAdapter.getPlaceList().get(position));
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });

        placesBaseUrl = GlobalFunctionsUtil.getMetaDataValue(this, "com.norrerex.places.BASE_URL");

        // Without a known location there is nothing to be near, so the list stays empty until the
        // user searches.
        Location location = getLastKnownLocation();
        if (location != null) {
            fetchPlaces(placesBaseUrl + "/nearbysearch/json?location=" + location.getLatitude() + "," + location.getLongitude());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pm_menu_create, menu);
        // Only the search item of the shared menu is used here.
        menu.findItem(R.id.submit).setVisible(false);
        searchView.setMenuItem(menu.findItem(R.id.action_search));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        fetchPlaces(placesBaseUrl + "/textsearch/json?query=" + Uri.encode(query));
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Returns the selected place to the caller; with nothing selected yet there is nothing to send.
     */
    @OnClick(R2.id.sendLocation)
    void onSendLocationClick() {
        if (selectedPlace != null) {
            setResult(RESULT_OK, new Intent().putExtra("place", selectedPlace));
            finish();
        }
    }

    private void selectPlace(Place place) {
        Logcat.d(PlacePicker.class, "selectPlace: " + place);
        selectedPlace = place;
        tvSelectLocation.setText(place.getPlaceTitle());
    }

    /**
     * The newest fix any enabled provider holds, or null without the location permission or a fix.
     * No new fix is asked for.
     */
    private Location getLastKnownLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /**
     * GETs a places search on a worker thread and shows its results on the main thread. The spinner
     * shows meanwhile; the "no results" view shows when there are none or the request fails.
     */
    private void fetchPlaces(final String url) {
        Logcat.d(PlacePicker.class, "fetchPlaces: " + url);
        noResultsErrorView.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.VISIBLE);

        new Thread(() -> {
            final List<Place> places = new ArrayList<>();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    // "\\A" never matches inside the text, so next() reads the whole body.
                    String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                    // A ZERO_RESULTS answer carries an empty results array.
                    JSONArray results = new JSONObject(body).getJSONArray("results");
                    for (int i = 0; i < results.length(); i++) {
                        places.add(new Place(results.getJSONObject(i)));
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                Logcat.d(PlacePicker.class, "fetchPlaces failed: " + e);
            }

            runOnUiThread(() -> {
                loadingProgress.setVisibility(View.GONE);
                placesAdapter.updatePlacesList(places);
                noResultsErrorView.setVisibility(places.isEmpty() ? View.VISIBLE : View.GONE);
            });
        }).start();
    }
}
