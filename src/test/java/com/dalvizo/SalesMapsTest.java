/*
 * Tests the sales-office map screen: one marker per office, the nearest-office cards, the info
 * window, waiting for a GPS fix, and the office search. The fields menu, maps and map are set by
 * openMap, or directly in the GPS test. The cards helper reads them, so one of these must run
 * before cards. The map is read from the fragment's googleMap field through get. The cards are
 * read from the pager's adapter and from each card's point field.
 */
package com.dalvizo;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalvizo.controllers.MenuActivity;
import com.dalvizo.controllers.fragments.SalesMapsFragment;
import com.dalvizo.controllers.fragments.SalesMapsSearchFragment;
import com.dalvizo.controllers.fragments.SalesOfficeCardFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sales offices on the map, the nearest cards, an office's info window, and the search.
 */
public class SalesMapsTest extends AppTestCase {

    /**
     * Assigned by openMap or by the GPS test. cards reads maps, so maps must be set before cards
     * is called.
     */
    private MenuActivity menu;
    private SalesMapsFragment maps;
    /**
     * A copy of the fragment's googleMap field. It is read again after the fragment comes back,
     * since it may then be a different object.
     */
    private GoogleMap map;

    /**
     * Grants both location permissions and gives the GPS provider a last known fix before log-in,
     * so the screen has a location as soon as it opens. It then opens drawer row 5 and waits for
     * six markers and a visible card container.
     */
    private void openMap() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // Berlin, Unter den Linden.
        here.setLatitude(52.5170);
        here.setLongitude(13.3889);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        menu = startLoggedIn("1000001", "secret1");
        clickRow((ListView) menu.findViewById(R.id.drawer), 5);
        maps = (SalesMapsFragment) shown(menu);
        assertEquals("Sales offices", text(menu, R.id.title));
        waitFor("the offices", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The field is read on each check because it is null until the map is ready.
                map = (GoogleMap) get(maps, "googleMap");
                return map != null && map.getMarkers().size() == 6
                        && menu.findViewById(R.id.container).getVisibility() == View.VISIBLE;
            }
        });
    }

    /**
     * Lists the office names of the cards in pager position order, joined by ", ". Each name comes
     * from the point field of the fragment that getItem returns for that position.
     */
    private String cards() throws Exception {
        ViewPager pager = (ViewPager) maps.getView().findViewById(R.id.pager);
        String shown = "";
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            SalesOfficeCardFragment card = (SalesOfficeCardFragment) ((android.support.v4.app.FragmentStatePagerAdapter)
                    pager.getAdapter()).getItem(i);
            // The separator goes before every name except the first, so there is no trailing comma
            // to trim.
            shown += (i == 0 ? "" : ", ") + ((com.dalvizo.models.SalesPoint) get(card, "point")).getName();
        }
        return shown;
    }

    @Test
    public void mapShowsOfficesNearestCardsAndInfoWindow() throws Exception {
        openMap();
        String hues = "";
        for (Marker marker : map.getMarkers()) {
            // Each hue is truncated to an int. The string keeps marker order and ends with a space
            // after the last hue.
            hues += (int) marker.getIcon().hue + " ";
        }
        assertEquals("120 120 240 240 0 0 ", hues);
        // The Berlin fix yields three cards in this order.
        assertEquals("Berlin Mitte, Potsdam, Leipzig", cards());
        View card = ((ViewPager) maps.getView().findViewById(R.id.pager)).getChildAt(0);
        assertEquals("Company store Berlin Mitte", text(card, R.id.title));
        assertEquals("berlin@mail.example", text(card, R.id.email));
        // The phone field asks for confirmation first. The positive button then starts an intent
        // whose data is the number as a tel URI.
        click(card.findViewById(R.id.phone));
        android.support.v7.app.AlertDialog call = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        click(call.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        android.content.Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("tel:+49301234567", dial.getDataString());

        // The first marker's window has a director row. The window of the marker at index 3 hides
        // that row.
        assertEquals("Anna Berg", text(map.getInfoWindowAdapter().getInfoContents(map.getMarkers().get(0)), R.id.director));
        Marker riga = map.getMarkers().get(3);
        View info = map.getInfoWindowAdapter().getInfoContents(riga);
        assertEquals("Distributor Riga Centre", text(info, R.id.name));
        assertEquals("Latvia, Riga", text(info, R.id.cityAndCountry));
        assertEquals(View.GONE, info.findViewById(R.id.director).getVisibility());

        // Tapping the info window narrows the cards to that office and moves the camera onto it at
        // zoom 15.
        map.getOnInfoWindowClickListener().onInfoWindowClick(riga);
        shown(menu);
        assertEquals("Riga Centre", cards());
        assertEquals(56.956, map.getCamera().target.latitude, 1e-6);
        assertEquals(15f, map.getCamera().zoom, 0f);
    }

    /**
     * GPS is on and network is off, with no last fix, so the screen can only wait for GPS updates.
     * The waiting callable is true while a GPS listener is registered.
     */
    @Test
    public void gpsFixAloneBringsTheCardsAndLeavingEndsTheWait() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        final LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Callable<Boolean> waiting = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty();
            }
        };
        menu = startLoggedIn("1000001", "secret1");
        clickRow((ListView) menu.findViewById(R.id.drawer), 5);
        waitFor("the wait for a GPS fix", waiting);

        // Leaving before the fix ends the wait, and the delayed task finds no screen to touch.
        menu.onBackPressed();
        assertFalse(waiting.call());
        Thread.sleep(2500);
        settle();

        // Opening the screen again registers a new listener, and one simulated fix at the Berlin
        // point fills the cards.
        clickRow((ListView) menu.findViewById(R.id.drawer), 5);
        maps = (SalesMapsFragment) shown(menu);
        waitFor("the wait for a GPS fix", waiting);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5170);
        here.setLongitude(13.3889);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        waitFor("the cards", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                ViewPager pager = (ViewPager) maps.getView().findViewById(R.id.pager);
                return pager.getAdapter() != null && cards().equals("Berlin Mitte, Potsdam, Leipzig");
            }
        });
    }

    @Test
    public void searchJumpsToTheOfficeFound() throws Exception {
        // Typing "jurm" leaves one office. Tapping it returns to the map, whose camera then moves
        // to that office.
        openMap();
        click(menu.findViewById(R.id.search));
        SalesMapsSearchFragment search = (SalesMapsSearchFragment) shown(menu);
        ((EditText) search.getView().findViewById(R.id.search_bar)).setText("jurm");
        ListView found = (ListView) search.getView().findViewById(R.id.items);
        assertEquals(1, found.getAdapter().getCount());
        // The row begins with the office name, a line break and the address. startsWith allows
        // more text after these.
        assertTrue(text(row(found, 0), R.id.name).startsWith("Level 2 distributor Jurmala\nJomas iela 1, Jurmala, Latvia"));
        clickRow(found, 0);

        assertTrue(shown(menu) instanceof SalesMapsFragment);
        // The camera moves after the return, so the zoom is awaited before the latitude is
        // checked.
        waitFor("the jump", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return map.getCamera().zoom == 15f;
            }
        });
        assertEquals(56.968, map.getCamera().target.latitude, 1e-6);
        assertEquals("Jurmala", cards());

        // Back on the map the offices are there once each, and the titles still index them.
        settle();
        // Read again after the return, because the fragment may hold a new map object.
        map = (GoogleMap) get(maps, "googleMap");
        assertEquals(6, map.getMarkers().size());
        assertEquals("Distributor Riga Centre", text(map.getInfoWindowAdapter().getInfoContents(map.getMarkers().get(3)), R.id.name));
        click(menu.findViewById(R.id.search));
        // With an empty search bar, the search lists all six offices.
        assertEquals(6, ((ListView) shown(menu).getView().findViewById(R.id.items)).getAdapter().getCount());
    }
}
