/*
 * Fetches the current user's team report and turns each entry into a User object. getAll sends a
 * GET with the user's cookie headers through the redirect script and parses the reply as JSON. A
 * private listener maps DATA.REPORT into a list of User objects and passes it to the caller under
 * the "result" key; other replies and request failures go to the caller's error callback.
 */
package com.dalvizo.models;

import android.content.Context;

import com.dalvizo.CCApplication;
import com.dalvizo.models.api.GETRequest;
import com.dalvizo.models.api.RequestListener;
import com.dalvizo.models.api.parse.ParseJson;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

public class Report {

    public static void getAll(final Context context, final RequestListener requestListener) {
        final User user = User.getInstance(context);
        Header[] headersCook = user.getHeadersCookie();
        GETRequest getRequest = new GETRequest(headersCook);

        HashMap<String, Object> params = new HashMap<>();
        params.put("command", "GetUserInfo");

        RequestListener requestListenerPrivate = new RequestListener() {
            @Override
            public void success(HashMap<String, Object> data) {
                HashMap result = new HashMap<String, Object>();
                // The check compares classes exactly, so DATA must be a plain HashMap; any other
                // type, including a HashMap subclass, is handed back unchanged through error with
                // no exception.
                if (data.get("DATA").getClass() == HashMap.class) {
                    HashMap dataHM = (HashMap) data.get("DATA");
                    dataHM = (HashMap) dataHM.get("REPORT");
                    ArrayList<User> allTeam = new ArrayList<>();

                    // The REPORT keys are used only to look up entries, and the list order follows
                    // HashMap iteration rather than the order in the reply.
                    for (Object dataObj : dataHM.keySet()) {
                        String key = (String) dataObj;
                        HashMap keyHM = (HashMap) dataHM.get(key);

                        User userTeam = new User();

                        String skype = null;

                        if (keyHM.containsKey("NAME")) {
                            userTeam.setName((String) keyHM.get("NAME"));
                        }

                        if (keyHM.containsKey("LAST_NAME")) {
                            userTeam.setLastName((String) keyHM.get("LAST_NAME"));
                        }

                        if (keyHM.containsKey("MOBILE")) {
                            userTeam.setPhone((String) keyHM.get("MOBILE"));
                        }

                        if (keyHM.containsKey("EMAIL")) {
                            userTeam.setEmail((String) keyHM.get("EMAIL"));
                        }

                        if (keyHM.containsKey("CODE")) {
                            // CODE arrives as a string and is parsed to an int id; a non-numeric
                            // value throws NumberFormatException inside this callback.
                            userTeam.setId(Integer.parseInt((String) keyHM.get("CODE")));
                        }

                        if (keyHM.containsKey("ID")) {
                            String mid = (String) keyHM.get("ID");
                        }

                        if (keyHM.containsKey("LEVEL")) {
                            userTeam.setLevel((String) keyHM.get("LEVEL"));
                        }

                        if (keyHM.containsKey("SKYPE")) {
                            skype = (String) keyHM.get("SKYPE");
                        }

                        if (keyHM.containsKey("BIRTHDAY")) {
                            HashMap birthday = (HashMap) keyHM.get("BIRTHDAY");
                            // The birthday is stored as day and month joined by a dot, e.g. DD
                            // "07" and MM "03" give "07.03"; no year is kept.
                            userTeam.setBirthday((String) birthday.get("DD") + "." + (String) birthday.get("MM"));

                        }

                        // Skype is set only when the entry has it; otherwise the User keeps its
                        // default.
                        if (skype != null) {
                            userTeam.setSkype(skype);
                        }

                        allTeam.add(userTeam);
                    }

                    result.put("result", allTeam);

                    requestListener.success(result);
                } else {
                    requestListener.error(data, null);
                }
            }

            @Override
            public void error(HashMap<String, Object> data, Exception e) {
                requestListener.error(data, e);
            }
        };

        try {
            // The base URL is joined directly with the relative path, and the session id and
            // language go into the query string.
            getRequest.send(params, CCApplication.getBaseURL() + "mobile/redirect.php?session_id=" + user.getSessionID() + "&url=/mobile/reports/corep.php?language=" + user.getLang(), requestListenerPrivate, new ParseJson());
        } catch (Exception e) {
            // A failure while sending reaches the caller as error(null, null), so neither data nor
            // the exception is passed on.
            requestListenerPrivate.error(null, null);
        }

    }
}
