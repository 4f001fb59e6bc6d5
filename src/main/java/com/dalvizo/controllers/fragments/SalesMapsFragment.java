/*
 * Shows sales points as markers on a Google map, with a pager of up to three cards below it for
 * the points nearest the user. After the map is ready and location permission is granted, every
 * point is loaded into the points list and gets a marker whose title is its index in that list;
 * info-window clicks and contents look points up by that index. The user's position comes from the
 * fused client's last location, the GPS last-known fix or one GPS update. Each of these paths
 * stores the position on the User and calls showCards. A point chosen from an info window, or
 * written into selectPoint by SalesMapsSearchFragment, replaces the cards with a single card and
 * centers the map on it.
 */
package com.dalvizo.controllers.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvizo.R;
import com.dalvizo.adapter.SalesOfficeCardAdapter;
import com.dalvizo.components.sort.SalesSortByDistance;
import com.dalvizo.controllers.MenuActivity;
import com.dalvizo.controllers.fragments.listener.BaseFragment;
import com.dalvizo.models.SalesPoint;
import com.dalvizo.models.SalesPointLoadListener;
import com.dalvizo.models.User;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import me.relex.circleindicator.CircleIndicator;

public class SalesMapsFragment extends CCFragment implements OnMapReadyCallback, BaseFragment, TextWatcher,
        LocationListener {
    private MapFragment fm;
    private GoogleMap googleMap;
    /**
     * Every loaded point in load order, including points with no location. A marker's title is its
     * index here, so entries may only be appended, or cleared together with the map's markers.
     */
    private ArrayList<SalesPoint> points = new ArrayList<>();
    /**
     * Inflated once and reused as the info-window body for every marker; getInfoContents
     * overwrites its fields on each call.
     */
    private View pointView;
    private LocationManager mLocationManager;
    private FusedLocationProviderClient mFusedLocationClient;
    private User user;
    private ViewPager pager;
    private SalesOfficeCardAdapter pagerAdapter;
    private LinearLayout pagerContainer;
    private CircleIndicator indicator;
    /**
     * Set by an info-window click or by the search screen. While it is non-null, the nearest-point
     * cards, location-driven camera moves and pager-scroll camera moves are all skipped; the
     * my-location button clears it.
     */
    public SalesPoint selectPoint;
    /**
     * Static, so the inflated layout with its embedded map fragment outlives this fragment
     * instance and is reused by the next one.
     */
    private static View view;
    private Handler mHandler;
    /**
     * Becomes true once nearby cards have been built, so later showCards calls do nothing and the
     * page listener is added only once.
     */
    private boolean showedCards = false;
    /**
     * Kept so that onResume can dismiss the GPS dialog.
     */
    private AlertDialog alert;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inherited flag: the point loader checks it before adding markers, and onDestroy clears
        // it.
        active = true;
        mHandler = new Handler();
        user = User.getInstance(getActivity());

        // A view that still has a parent cannot be added to a new container, so the reused static
        // view is detached from its old one first.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }

        try {
            view = inflater.inflate(R.layout.sales_maps_fragment, container, false);
        } catch (InflateException e) {
            /* map is already there, just return view as it is */
        }

        pointView = inflater.inflate(R.layout.point_detail, null);
        // The map is a platform fragment declared in the layout, so it is found through the
        // activity's platform fragment manager. onMapReady runs once the map can be used.
        fm = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.google_map);
        fm.getMapAsync(this);


        // Gives the activity the search screen to open, this fragment and the points list itself
        // (the same object, so later loads show up there). The search screen reads points from it
        // and writes selectPoint back.
        MenuActivity activity = (MenuActivity) getActivity();
        activity.searchFragment = new SalesMapsSearchFragment();
        activity.prevControllerData = points;
        activity.prevController = SalesMapsFragment.this;

        pagerContainer = (LinearLayout)view.findViewById(R.id.container);
        // pager stays in its field across onCreateView calls on the same instance, so the adapter
        // and indicator are wired only once.
        if (pager == null) {
            pager = (ViewPager)view.findViewById(R.id.pager);
            pagerAdapter = new SalesOfficeCardAdapter(getChildFragmentManager());
            indicator = (CircleIndicator) view.findViewById(R.id.indicator);
            pager.setAdapter(pagerAdapter);
            indicator.setViewPager(pager);
            pagerAdapter.registerDataSetObserver(indicator.getDataSetObserver());
        }

        getFragmentListener().onCreate();
        return view;
    }

    /**
     * Tries three sources: the fused client's last location (asynchronous), the GPS last-known
     * fix, and otherwise a GPS update request served by onLocationChanged. mFusedLocationClient is
     * set only after permission is granted in onMapReady, so the fused path is skipped before
     * that.
     */
    private void locationUpdate() {
        if (getActivity() != null) {
            mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            if (mFusedLocationClient != null) {
                mFusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // The callback can arrive after the user has picked a point; the picked
                        // point wins, and the location is dropped.
                        if (location != null && selectPoint == null) {
                            user.setLocation(location);
                            showCards();
                            moveCameraToLocation(location);
                        }
                    }
                });
            }

            if (selectPoint == null) {
                final Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // The GPS fix is used only when points are already loaded. With no points yet, it
                // falls through to requesting updates, so onLocationChanged can place the cards
                // later.
                if (location != null && points.size() > 0) {
                    user.setLocation(location);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showCards();
                            moveCameraToLocation(location);
                        }
                    });
                } else if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // A minimum time and distance of 0 ask for every fix. onLocationChanged
                    // unregisters after the first one, and onDestroy unregisters as well.
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                }

                /* if gps is disable, show alert */
                final LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    buildAlertMessageNoGps();
                }
            }
        }
    }

    /**
     * Posts to the UI thread so that any caller may use it. The dialog is stored in alert so
     * onResume can close it when the user comes back, for example from the location settings
     * opened by the positive button.
     */
    private void buildAlertMessageNoGps() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.gps_permission_alert))
                        .setCancelable(false)
                        .setPositiveButton(R.string.gps_permission_alert_turn_on, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                        .setNegativeButton(R.string.gps_permission_alert_turn_off, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Animates to zoom 14. selectPoint instead jumps without animation to zoom 15. googleMap must
     * already be set by onMapReady.
     */
    public void moveCameraToLocation(Location l) {
        CameraUpdate center = CameraUpdateFactory.newLatLngZoom(
                new LatLng(l.getLatitude(), l.getLongitude()), 14);
        googleMap.animateCamera(center);
    }

    /**
     * Appends the point even when it has no location, so marker titles stay equal to list indices.
     * For example, the fourth point added gets the title "3". A point with no location gets no
     * marker, and a type code other than the three listed keeps the default icon.
     */
    public void addMarker(SalesPoint p) {
        points.add(p);
        if (p.getLocation() != null) {
            MarkerOptions option = new MarkerOptions()
                    .title(String.valueOf(points.size() - 1))
                    .position(new LatLng(p.getLocation().getLatitude(), p.getLocation().getLongitude()));

            if (p.getType_sales().equals("261")) {
                option.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
            } else if (p.getType_sales().equals("262")) {
                option.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
            } else if (p.getType_sales().equals("263")) {
                option.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
            }

            googleMap.addMarker(option);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.googleMap = googleMap;
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Runs the handler once both location permissions are held, asking the user for them if
        // needed.
        Permissions.check(getContext(), permissions, null, null, new PermissionHandler() {
            @Override
            public void onGranted() {
                mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
                locationUpdate();
                // Turning on the my-location layer needs location permission, which is why it sits
                // inside onGranted.
                SalesMapsFragment.this.googleMap.setMyLocationEnabled(true);

                SalesMapsFragment.this.googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                    @Override
                    public boolean onMyLocationButtonClick() {
                        selectPoint = null;
                        showCards();
                        // Returning true stops the map's own move to the user's position. Clearing
                        // selectPoint lets location updates and page scrolls move the camera
                        // again.
                        return true;
                    }
                });

                /* adds listener for marker */
                SalesMapsFragment.this.googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // Parses the index that addMarker wrote as the title.
                        SalesPoint p = points.get(Integer.valueOf(marker.getTitle()));
                        selectPoint = p;

                        selectPoint();
                    }
                });

                SalesMapsFragment.this.googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
                        // Null keeps the map's default window frame, and the map then calls
                        // getInfoContents for the inner view.
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {

                        View v = pointView;
                        SalesPoint p = points.get(Integer.valueOf(marker.getTitle()));

                        TextView name = (TextView) v.findViewById(R.id.name);
                        // The type code picks the title template that the point's name is
                        // formatted into.
                        if (p.getType_sales().equals("261")) {
                            name.setText(String.format(getString(R.string.sales_maps_market_comp_title), p.getName()));
                        } else if (p.getType_sales().equals("262")) {
                            name.setText(String.format(getString(R.string.sales_maps_market_dist_title), p.getName()));
                        } else if (p.getType_sales().equals("263")) {
                            name.setText(String.format(getString(R.string.sales_maps_market_dist_level_2_title), p.getName()));
                        }

                        TextView cityAndCountry = (TextView) v.findViewById(R.id.cityAndCountry);
                        cityAndCountry.setText(p.getCountry() + ", " + p.getCity());

                        TextView address = (TextView) v.findViewById(R.id.address);
                        address.setText(p.getAddress());

                        TextView director = (TextView) v.findViewById(R.id.director);
                        director.setText(p.getDirector());
                        // Director, phone and email are hidden when null, so the window shows only
                        // the fields that are present.
                        director.setVisibility(p.getDirector() != null ? View.VISIBLE : View.GONE);

                        TextView phone = (TextView) v.findViewById(R.id.phone);
                        phone.setText(p.getPhone());
                        phone.setVisibility(p.getPhone() != null ? View.VISIBLE : View.GONE);

                        TextView email = (TextView) v.findViewById(R.id.email);
                        email.setText(p.getEmail());
                        email.setVisibility(p.getEmail() != null ? View.VISIBLE : View.GONE);

                        return v;
                    }
                });

                // A view made again asks for the map again: the points load anew, in place of the old ones.
                points.clear();
                SalesMapsFragment.this.googleMap.clear();
                try {
                    /* load all points */
                    SalesPoint.loadAllPoints(getActivity(), new SalesPointLoadListener() {
                        @Override
                        public void success(ArrayList<SalesPoint> models) {
                            showCards();
                        }

                        @Override
                        public void loadPoint(final SalesPoint model) {
                            // addMarker changes the points list and the map, so it is run on the
                            // UI thread.
                            if (active) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addMarker(model);
                                    }
                                });
                            }
                        }

                        @Override
                        public void error() {

                        }
                    });
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        final int search = s.toString().toLowerCase().length();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onResume() {
        super.onResume();

        // Reruns only when permission is already held. On first start, the grant path in
        // onMapReady does this work.
        if (checkLocationPermissions()) {
            mHandler.postDelayed(myRunnable, 3);
        }

        // Closes the GPS dialog on return. locationUpdate shows it again if GPS is still off.
        if (alert != null) {
            alert.cancel();
        }
    }

    /**
     * True only when both fine and coarse location are granted.
     */
    private boolean checkLocationPermissions() {

        String permission1 = Manifest.permission.ACCESS_FINE_LOCATION;
        String permission2 = Manifest.permission.ACCESS_COARSE_LOCATION;
        int res1 = getContext().checkCallingOrSelfPermission(permission1);
        int res2 = getContext().checkCallingOrSelfPermission(permission2);
        return (res1 == PackageManager.PERMISSION_GRANTED && res2 == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Reached from an info-window click, and from myRunnable after the search screen sets
     * selectPoint. It jumps the map to the point at zoom 15 and swaps in a new adapter that holds
     * a single card for that point.
     */
    private void selectPoint() {
        if (selectPoint != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LatLngBounds.Builder headingPlaces = new LatLngBounds.Builder();
                    headingPlaces.include(new LatLng(
                            selectPoint.getLocation().getLatitude(), selectPoint.getLocation().getLongitude()));
                    headingPlaces.build();

                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                            new LatLng(selectPoint.getLocation().getLatitude(),
                                    selectPoint.getLocation().getLongitude()), 15);

                    googleMap.moveCamera(cameraUpdate);
                    ArrayList<SalesOfficeCardFragment> f = new ArrayList<>();
                    f.add(new SalesOfficeCardFragment(selectPoint));

                    pagerAdapter = new SalesOfficeCardAdapter(getChildFragmentManager());
                    pagerAdapter.setFragments(f);

                    pager.setAdapter(pagerAdapter);
                    // The indicator is bound again because it still follows the previous adapter.
                    indicator.setViewPager(pager);
                }
            });
        }
    }

    @Override
    public boolean hasFavoriteButton() {
        return false;
    }

    @Override
    public boolean hasReloadButton() {
        return false;
    }

    @Override
    public boolean hasSearchButton() {
        return true;
    }

    @Override
    public String getLabel() {
        return getString(R.string.sales_maps_title);
    }


    /**
     * Posted from onResume 3 ms after resuming. It waits a further two seconds on a Timer thread,
     * applies any point chosen on the search screen, and asks for location again if none was
     * chosen.
     */
    private Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // The one task ends the timer's thread. A screen left meanwhile is not touched.
                    timer.cancel();
                    if (getActivity() == null) return;
                    selectPoint();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Permission can be withdrawn while the screen is away, so it is
                            // checked again before locationUpdate.
                            if (selectPoint == null) {
                                String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                                Permissions.check(getContext(), permissions, null, null, new PermissionHandler() {
                                    @Override
                                    public void onGranted() {
                                        locationUpdate();
                                    }
                                });
                            }
                        }
                    });
                }
            };
            timer.schedule(task, 2000);
        }
    };

    @Override
    public void onDestroy() {
        // Stops late marker additions from the point loader, and a GPS fix still awaited.
        active = false;
        if (mLocationManager != null) mLocationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public Fragment getOtherFragment() {
        return null;
    }

    @Override
    public void reload() {

    }

    @Override
    public boolean hasOtherButton() {
        return false;
    }

    @Override
    public Object getDataForFragment() {
        return null;
    }

    /**
     * Builds cards for up to three points nearest the user, and only once. It needs no selected
     * point, cards not yet shown, and a known user location. Because it also needs loaded points,
     * it is called from both the location paths and the load callback.
     */
    private void showCards() {
        if (selectPoint == null && !showedCards && user.getLocation() != null) {
            final ArrayList<SalesPoint> sortPoints = sort();

            ArrayList<SalesOfficeCardFragment> f = new ArrayList<>();

            // i counts cards and the loop stops after the third. For example, five located points
            // give cards for sorted indices 0, 1 and 2; two points give two cards.
            int i = 0;
            for (final SalesPoint point : sortPoints) {
                i++;
                SalesOfficeCardFragment cardFragment = new SalesOfficeCardFragment(point);
                cardFragment.setOnClickListener(new SalesOfficeCardFragment.OnClickListener() {
                    @Override
                    public void onClick(SalesPoint model) {
                        // Tapping a card recenters the map on that card's point.
                        moveCameraToLocation(model.getLocation());
                    }
                });
                f.add(cardFragment);
                if (i == 3) break;
            }

            pagerAdapter.setFragments(f);
            pagerAdapter.notifyDataSetChanged();

            /* add listener only for the first time */
            if (sortPoints.size() > 0) {
                // With no located points, showedCards stays false, so a later call after more
                // points have loaded can still build the cards.
                showedCards = true;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                if (selectPoint == null) {
                                    // position indexes sortPoints, which has at least as many
                                    // entries as the pager's three or fewer pages.
                                    SalesPoint point = sortPoints.get(position);
                                    moveCameraToLocation(point.getLocation());
                                }
                            }

                            @Override
                            public void onPageSelected(int position) {

                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {

                            }
                        });

                        // The card container is shown only once there is at least one card.
                        pagerContainer.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    /**
     * Sorting a copy keeps points in insertion order, which the marker titles index into.
     * setDistance still writes to the shared SalesPoint objects. A point without a location has no
     * distance and is left out.
     */
    private ArrayList<SalesPoint> sort() {

        ArrayList<SalesPoint> newPoints = new ArrayList<>(points);
        /* generate distance from points */
        for (SalesPoint sp : points) {
            if (sp.getLocation() == null) {
                newPoints.remove(sp);
                continue;
            }
            sp.setDistance(distance(user.getLocation().getLatitude(), user.getLocation().getLongitude(),
                    sp.getLocation().getLatitude(), sp.getLocation().getLongitude()));
        }

        Collections.sort(newPoints, new SalesSortByDistance());

        return newPoints;
    }

    /**
     * Haversine great-circle distance in metres on a sphere of radius 6,371,000 m. Example: two
     * points one degree of latitude apart on the same meridian give dLat ≈ 0.017453 rad, haversine
     * ≈ 7.615e-5, c ≈ 0.017453, and d ≈ 111,195 m. The result passes through float, so only about
     * seven significant digits are kept.
     */
    private double distance(double lat1, double lon1, double lat2, double lon2) {
        double R = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double haversine = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(haversine), Math.sqrt(1 - haversine));
        float d = (float)(R * c);

        return d;
    }

    /**
     * Serves the GPS update request made in locationUpdate. It stores the fix, tries the cards,
     * and unregisters after the first fix; the camera follows only while no point is selected.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            user.setLocation(location);
            showCards();

            mLocationManager.removeUpdates(this);
            if (selectPoint == null) {
                moveCameraToLocation(location);
            }
        }
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }
}
