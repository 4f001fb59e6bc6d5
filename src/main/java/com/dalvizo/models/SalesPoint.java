/*
 * Holds one sales office and turns the server's office list into such objects. loadAllPoints sends
 * a GET to the API with the command and the user's language. Its request listener parses each
 * office map into a SalesPoint, passes each one to the caller's listener as it is built, and then
 * passes the full list. distance is not filled by parsing and stays 0 until setDistance is called.
 */
package com.dalvizo.models;

import android.content.Context;
import android.location.Location;

import com.dalvizo.CCApplication;
import com.dalvizo.models.api.GETRequest;
import com.dalvizo.models.api.RequestListener;
import com.dalvizo.models.api.parse.ParseJson;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A sales office. type_sales is "261" (company store), "262" (distributor) or "263" (level 2
 * distributor).
 */
public class SalesPoint {
    private String name;
    private String country;
    private String city;
    private String address;
    private String director;
    private String phone;
    private String email;
    private String type_sales;
    /**
     * Null when the office lacks either coordinate.
     */
    private Location location;
    /**
     * Not set by parse, so it reads 0 until a caller sets it.
     */
    private double distance;

    /**
     * Asks the server for every office (command GetSalesOffices, list under OFFICES). Each office
     * goes to loadPoint, then the whole list to success; error() when the request fails.
     */
    public static void loadAllPoints(Context context, final SalesPointLoadListener listener) {
        GETRequest request = new GETRequest();

        HashMap<String, String> params = new HashMap<>();
        params.put("command", "GetSalesOffices");
        params.put("language", User.getInstance(context).getLang());

        RequestListener requestListener = new RequestListener() {
            @Override
            public void success(HashMap<String, Object> result) {
                ArrayList<SalesPoint> points = new ArrayList<>();
                // Offices are handled in the server's order. Each reaches loadPoint before the
                // next is parsed, so the caller can show points one by one before success delivers
                // them all.
                for (HashMap<String, Object> office : (ArrayList<HashMap<String, Object>>) result.get("OFFICES")) {
                    SalesPoint point = parse(office);
                    points.add(point);
                    listener.loadPoint(point);
                }
                listener.success(points);
            }

            @Override
            public void error(HashMap<String, Object> result, Exception e) {
                listener.error();
            }
        };

        try {
            // Parameters go out through a GET request, with the reply read as JSON into the result
            // map.
            request.send(params, CCApplication.getBaseURL() + "mobile/api", requestListener, new ParseJson());
        } catch (Exception e) {
            listener.error();
        }
    }

    /**
     * Missing text fields stay null. An office without both coordinates has no location.
     */
    private static SalesPoint parse(HashMap<String, Object> office) {
        SalesPoint point = new SalesPoint();
        point.name = text(office, "NAME");
        point.country = text(office, "COUNTRY");
        point.city = text(office, "CITY");
        point.address = text(office, "ADDRESS");
        point.director = text(office, "DIRECTOR");
        point.phone = text(office, "PHONE");
        point.email = text(office, "EMAIL");
        // Unlike the fields above, a missing TYPE_SALES becomes the string "null" through
        // String.valueOf, not a null reference. A number 261 becomes "261".
        point.type_sales = String.valueOf(office.get("TYPE_SALES"));

        String latitude = text(office, "LATITUDE");
        String longitude = text(office, "LONGITUDE");
        if (latitude != null && longitude != null) {
            // The Location has an empty provider name and holds just the coordinates set below.
            point.location = new Location("");
            // Coordinates arrive as text and are parsed: "48.85" becomes 48.85.
            point.location.setLatitude(Double.parseDouble(latitude));
            point.location.setLongitude(Double.parseDouble(longitude));
        }
        return point;
    }

    private static String text(HashMap<String, Object> office, String key) {
        // Any value becomes its text, so a number 5 gives "5", while a missing key stays null.
        Object value = office.get(key);
        return value == null ? null : value.toString();
    }

    public String getName() {
        return name;
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public String getAddress() {
        return address;
    }

    public String getDirector() {
        return director;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getType_sales() {
        return type_sales;
    }

    public Location getLocation() {
        return location;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
}
