/*
 * Holds a feedback message (contact details, comment and an optional attachment path) and sends it
 * to the feedback endpoint. It also has static helpers that store and read the support phone
 * number in preferences. send picks the transport from the path: a path that is non-null and
 * non-empty becomes a File and goes out as an upload with progress callbacks, and any other path
 * sends the text fields as a POST with the user's cookie headers. In both cases the caller's
 * listener gets the outcome, and an exception thrown while sending is passed to its error callback
 * with an empty data map.
 */
package com.dalvizo.models;

import android.content.Context;

import com.dalvizo.CCApplication;
import com.dalvizo.components.Preference;
import com.dalvizo.models.api.POSTRequest;
import com.dalvizo.models.api.RequestListener;
import com.dalvizo.models.api.RequestListenerProgress;
import com.dalvizo.models.api.UploadFileRequest;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.HashMap;

public class QualityLine {
    private String phone;

    private String name;

    private String email;

    private String comment;

    private String path;

    private User user;

    private String format;

    public static void setPhoneCall(Context context, String phone) {
        // The returned instance is discarded; the call comes first so that getInstance has seen
        // the context before the static setValue runs.
        Preference.getInstance(context);
        Preference.setValue("number_support", phone);
    }

    public static String getPhoneNumber(Context context) {
        Preference.getInstance(context);

        // The second argument is the fallback, so this returns an empty string when no number has
        // been stored.
        return Preference.getValue("number_support", "");
    }

    public void send(Context context, RequestListenerProgress outsideRequestListener) {
        User user = User.getInstance(context);

        HashMap<String, Object> params = new HashMap<>();

        // LOGIN comes from the User looked up from the context, not from the user field of this
        // object.
        params.put("LOGIN", user.getMemberID());
        params.put("EMAIL", getEmail());
        params.put("PHONE", getPhone());
        params.put("MESSAGE", getComment());

        // Only the POST branch uses this wrapper; the upload branch hands outsideRequestListener
        // straight to UploadFileRequest, so its progress callbacks reach the caller.
        RequestListener requestListener = new RequestListener() {
            @Override
            public void success(HashMap<String, Object> data) {
                outsideRequestListener.success(data);
            }

            @Override
            public void error(HashMap<String, Object> data, Exception e) {
                outsideRequestListener.error(data, e);
            }
        };

        Header[] headersCook = user.getHeadersCookie();

        File file = getFile();

        if (file != null) {
            // The File object goes into the same params map under "file", next to the text fields.
            params.put("file", file);

            try {
                sendFileWithProgress(CCApplication.getBaseURL() + "/mobile/feedback.php", params, outsideRequestListener);
            } catch (Exception e) {
                outsideRequestListener.error(new HashMap<String, Object>(), e);
            }
        } else {
            POSTRequest postRequest = new POSTRequest();
            postRequest.setHeaders(headersCook);

            try {
                postRequest.send(params, CCApplication.getBaseURL() + "/mobile/feedback.php", requestListener);
            } catch(Exception e) {
                outsideRequestListener.error(new HashMap<String, Object>(), e);
            }
        }
    }

    private void sendFileWithProgress(String url, HashMap<String, Object> params, RequestListenerProgress requestListenerProgress) {
        UploadFileRequest request = new UploadFileRequest();

        // Cookie headers come from the user field, which is set through setUser, and not from the
        // User that send looks up.
        request.send(url, params, requestListenerProgress, user.getHeadersCookie());
    }

    /**
     * Resets only the four text fields; path, user and format keep their values, so a later send
     * still attaches the earlier file if path was set.
     */
    public void clear() {
        setName(null);
        setPhone(null);
        setEmail(null);
        setComment(null);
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
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    private File getFile() {
        String path = getPath();

        // For example, a null or "" path gives null and send takes the POST branch, while any
        // other path gives a File even if nothing exists at it.
        return path != null && !path.equals("") ? new File(path) : null;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    private String getFormat() {
        return format;
    }
}
