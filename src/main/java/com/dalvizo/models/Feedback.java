/*
 * Holds the fields of a callback request form and posts them to the mobile API with the user's
 * cookie headers. The request is tagged with command "Callback" and also carries the member id and
 * country from User. A support phone number is stored separately in Preference under
 * "number_support", with an empty string when none is set.
 */
package com.dalvizo.models;

import android.content.Context;

import com.dalvizo.CCApplication;
import com.dalvizo.components.Preference;
import com.dalvizo.models.api.POSTRequest;
import com.dalvizo.models.api.RequestListener;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

public class Feedback {

    private String name;
    private String phone;
    private String email;
    private String comment;
    /**
     * Set only through setUser and left untouched by clear; when set, its member id is appended to
     * the comment by getComment.
     */
    private User user;

    public Feedback() {

    }

    public static void setPhoneCall(Context context, String number) {
        Preference preference = Preference.getInstance(context);
        preference.setValue("number_support",number);
    }

    public static String getPhoneNumber(Context context) {
        Preference preference = Preference.getInstance(context);
        return preference.getValue("number_support","");
    }

    public void send(Context context, RequestListener listener) {
        User user = User.getInstance(context);
        // The cookie headers go with the POST, so the request is sent as the logged-in user.
        Header[] headers = user.getHeadersCookie();
        HashMap data = new HashMap();
        data.put("command", "Callback");
        data.put("user_name", getName());
        data.put("user_email", getEmail());
        data.put("club_number", user.getMemberID());
        data.put("user_phone", getPhone());
        // getComment is read here rather than the raw field, so the message includes the member
        // number whenever setUser has been called.
        data.put("MESSAGE", getComment());
        data.put("user_country", user.getCountry());

        POSTRequest postRequest = new POSTRequest();
        postRequest.setHeaders(headers);
        try {
            postRequest.send(data, CCApplication.getBaseURL() + "/mobile/api", listener);
        } catch (Exception e) {
            // Exceptions thrown while starting the request reach the caller's listener as an error
            // with an empty response map, so the caller sees one failure path either way.
            listener.error(new HashMap<String, Object>(), e);
        }

    }

    public void clear() {
        // Resets all four form fields to null; the linked user stays.
        this.setName(null);
        this.setPhone(null);
        this.setEmail(null);
        this.setComment(null);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getComment() {
        // The member number is added to what is returned, not to the stored comment, and only to
        // a comment that is set.
        if (user != null && comment != null) {
            return comment + "\n №" + user.getMemberID();
        }
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
