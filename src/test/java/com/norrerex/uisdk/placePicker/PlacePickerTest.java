/*
 * Drives the place-picker activity under Robolectric the way a user would, then checks its list,
 * its selection label and the result it hands back. Each test builds a fresh activity. The search
 * helper opens the toolbar's search action, types into the first text field it finds and presses
 * the search key. It then waits while the loading spinner is visible, running main-looper tasks
 * between short sleeps so that background answers can reach the list. The second test sets up
 * location permission and a GPS fix before building the activity, because the picker reads them as
 * it opens.
 */
package com.norrerex.uisdk.placePicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.norrerex.uisdk.R;
import com.norrerex.uisdk.placePicker.model.Place;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The place picker as the chat's attachment menu opens it, searching the loopback places server
 * that the example app starts from the manifest's base URL.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacePickerTest {

    @Test
    public void searchSelectAndSendAPlace() throws Exception {
        // The setup() call carries the activity through create, start and resume, so its views and
        // menu exist before the helpers look them up.
        PlacePicker picker = Robolectric.buildActivity(PlacePicker.class).setup().get();
        search(picker, "harbour");
        RecyclerView list = picker.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Blue Door Cafe", title(list.getChildAt(1)));

        // Tapping the second row selects that place; the selection label then shows its title, as
        // the next assertion checks.
        list.getChildAt(1).performClick();
        assertEquals("Blue Door Cafe", ((TextView) picker.findViewById(R.id.selectLocation)).getText().toString());
        picker.findViewById(R.id.sendLocation).performClick();
        // The send click can post work to the main looper, so that work is run before the result
        // code and the finishing state are read.
        idle();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Place place = shadowOf(picker).getResultIntent().getParcelableExtra("place");
        assertEquals("Blue Door Cafe", place.getPlaceTitle());
        // The latitude is a double, so the comparison allows a tolerance of 1e-6.
        assertEquals(52.5208, place.getLatitude(), 1e-6);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void opensNearTheLastFixAndShowsErrorWhenNothingMatches() throws Exception {
        // With the location permission and a fix, the picker opens on the places nearest to it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The provider is enabled and the fix simulated before the activity is built, so the fix
        // already exists when the picker starts.
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5405);
        fix.setLongitude(13.4115);
        shadowOf(locationManager).simulateLocation(fix);

        PlacePicker picker = Robolectric.buildActivity(PlacePicker.class).setup().get();
        waitForResults(picker);
        RecyclerView list = picker.findViewById(R.id.recycler_view);
        assertEquals(8, list.getAdapter().getItemCount());
        assertEquals("Hilltop Clock Museum", title(list.getChildAt(0)));

        search(picker, "volcano");
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.message_layout).getVisibility());
        // Send does nothing while no place is selected.
        picker.findViewById(R.id.sendLocation).performClick();
        idle();
        assertTrue(!picker.isFinishing());
    }

    /**
     * Opens the toolbar's search bar, types the query and presses the keyboard's search key.
     */
    private static void search(PlacePicker picker, String query) throws Exception {
        idle();
        ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        // The search view's text field is found by walking its children, since only the container
        // has an id here.
        EditText field = firstEditText(picker.findViewById(R.id.search_view));
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForResults(picker);
    }

    private static void waitForResults(PlacePicker picker) throws Exception {
        // The loop is capped at 100 passes of 50 ms, about five seconds. If the spinner is never
        // shown, it returns at once. If the cap is reached, the caller's assertions run against
        // whatever is listed.
        for (int i = 0; i < 100 && picker.findViewById(R.id.loadingProgress).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /**
     * Does a depth-first, pre-order search and returns null when no EditText exists, so search()
     * would then fail at setText.
     */
    private static EditText firstEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
