/*
 * The listener records each reply in heard as "success <message>" or "error <message>", and each
 * test compares heard as one string. The first test feeds readResponse by hand, with a ParseJson
 * set on the request. The other two send real GET requests to CCApplication's base URL through
 * get() and wait with AppTestCase's waitFor.
 */
package com.dalvizo.models.api;

import com.dalvizo.AppTestCase;
import com.dalvizo.CCApplication;
import com.dalvizo.components.Preference;
import com.dalvizo.models.api.parse.ParseJson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * How answers reach the listeners: Request.readResponse's split by "result", GETRequest's error
 * maps, and its handling of a lost session, which forces a new log-in every third time.
 */
public class RequestRoutingTest extends AppTestCase {

    private final List<String> heard = new ArrayList<>();

    private final RequestListener listener = new RequestListener() {
        @Override
        public void success(HashMap<String, Object> params) {
            heard.add("success " + params.get("message"));
        }

        @Override
        public void error(HashMap<String, Object> params, Exception e) {
            heard.add("error " + params.get("message"));
        }
    };

    @Test
    public void readResponseSplitsByResult() {
        GETRequest request = new GETRequest();
        request.parse = new ParseJson();
        request.readResponse("{\"result\": \"success\", \"message\": \"a\"}", listener);
        request.readResponse("{\"result\": \"error\", \"message\": \"b\"}", listener);
        // An answer with no result key counts as success, as entry c shows.
        request.readResponse("{\"message\": \"c\"}", listener);
        assertEquals("[success a, error b, success c]", heard.toString());
    }

    private void get(String command) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("command", command);
        // The error test below expects the server not to know this member number.
        params.put("member_id", "999");
        new GETRequest().send(params, CCApplication.getBaseURL() + "mobile/api", listener, new ParseJson());
    }

    @Test
    public void errorAnswerReachesTheListenerWithTheServersMessage() throws Exception {
        get("GetOthersRefMini");
        waitFor("the answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !heard.isEmpty();
            }
        });
        assertEquals("[error Unknown member number 999]", heard.toString());
    }

    @Test
    public void lostSessionLogsOutAndEveryThirdTimeStopsSilentLogIn() throws Exception {
        Request.context = RuntimeEnvironment.getApplication();
        Preference.setValue("auto_auth", "1");
        for (int i = 1; i <= 3; i++) {
            // Each pass plants a stale session id, so every GetUserInfo meets a lost session, and
            // the wait below ends only once session_id has been removed.
            Preference.setValue("session_id", "old");
            get("GetUserInfo");
            waitFor("the log-out", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return Preference.getValue("session_id") == null;
                }
            });
            // Passes 1 and 2 keep auto_auth at "1", and pass 3 sets it to "0".
            assertEquals(i < 3 ? "1" : "0", Preference.getValue("auto_auth"));
        }
        // Even after settle, a lost session must have reached neither success nor error.
        settle();
        assertTrue(heard.isEmpty());
    }
}
