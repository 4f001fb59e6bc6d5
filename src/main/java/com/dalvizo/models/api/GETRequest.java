/*
 * Sends GET requests through AsyncHttpClient and routes every reply through readResponse to the
 * caller's RequestListener. Whenever the caller passes parameters, "system" and "version" entries
 * are added. Both successful and failed replies are checked for the session codes "Unknown" and
 * "NoSession". When one is seen, NoSession logs the user out, escalating to a forced exit on every
 * third call through a counter shared by all instances, and reopens MainActivity if the app is
 * active. Set-Cookie headers from successful replies are handed to cookieListener.
 */
package com.dalvizo.models.api;

import android.content.Intent;
import android.net.ParseException;

import com.dalvizo.CCApplication;
import com.dalvizo.controllers.MainActivity;
import com.dalvizo.models.User;
import com.dalvizo.models.api.parse.Parse;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

public class GETRequest extends Request {


    /**
     * Both constructors use GETPrepare; the no-argument one passes null headers to the superclass.
     */
    public GETRequest(Header[] headers) {
        super(headers);
        preparable = new GETPrepare();
    }
    public GETRequest() {
        super(null);
        preparable = new GETPrepare();
    }

    @Override
    public void send(final HashMap<?, ?> pairs, String url, final RequestListener requestListener, Parse parse) throws IOException, ExecutionException, InterruptedException, ParseException {
        this.parse=parse;
        // The library is told not to patch SSL handling, and to use ports 80 and 443 for http and
        // https.
        final AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        // Cookies are kept in a persistent store only when a context has been set.
        if(context!=null)
            client.setCookieStore(new PersistentCookieStore(context));
        client.setUserAgent("Android Application");
        // A static setting: timeouts become retryable for every AsyncHttpClient in the process,
        // not just this one.
        AsyncHttpClient.allowRetryExceptionClass(SocketTimeoutException.class);
        RequestParams requestParams = new RequestParams();
        requestParams.setHttpEntityIsRepeatable(true);
        HashMap<?, ?> stringHashMap;
        // With null pairs the request carries no parameters at all, not even system and version.
        // Otherwise the caller's keys, cast to String, are put after the two defaults.
        if (pairs != null) {
            stringHashMap = pairs;
            requestParams.put("system","android");
            requestParams.put("version",CCApplication.version());
        } else {
            stringHashMap = new HashMap<>();
        }
        for (Object key : stringHashMap.keySet()) {
            requestParams.put((String) key, stringHashMap.get(key));
        }
        // Five-second timeout; a timed-out attempt may be retried because of the setting above.
        client.setTimeout(5000);
        final AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onRetry(int retryNo) {
            }

            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failure with an empty body, such as a timeout or a lost network, reaches the
                // listener as an error with an empty map.
                if(responseBody==null||responseBody.length==0){
                    requestListener.error(new HashMap<String, Object>(), new Exception(error));
                    return;
                }
                // A reply with a body is parsed but never reported as success; the session codes
                // also trigger NoSession after the error callback.
                readResponse(new String(responseBody), new RequestListener() {
                    @Override
                    public void success(HashMap<String, Object> result) {
                        if(result!=null){
                            // A result without "code" is passed on as an error.
                            String code=(String)result.get("code");
                            if("Unknown".equals(code)||"NoSession".equals(code)){
                                requestListener.error(new HashMap<String, Object>(),null);
                                NoSession();
                            }else
                                requestListener.error(result,null);
                        }else
                        requestListener.error(new HashMap<String, Object>(),null);
                    }

                    @Override
                    public void error(HashMap<String, Object> result, Exception e) {
                        requestListener.error(result,e);
                    }
                });
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Each Set-Cookie header becomes its own cookieListener call, with the value under
                // "cookie".
                if(cookieListener!=null)
                for (Header header:headers)
                if(header.getName().equals("Set-Cookie")){
                    HashMap<String,Object> result=new HashMap<>();
                    result.put("cookie",header.getValue());
                    cookieListener.success(result);
                }
                readResponse(new String(response), new RequestListener() {

                    @Override
                    public void success(HashMap<String, Object> result) {
                        // Success needs a non-null, non-empty map with no "error" key. A "code" of
                        // "Unknown" or "NoSession" instead calls NoSession, and the caller's
                        // listener gets no callback, for example for {"code":"NoSession"}. An
                        // empty map, or one with "error", gives the caller an error, and the
                        // "error" case also calls NoSession.
                        if (result != null &&result.size()>0 &&!result.containsKey("error")) {
                            if (result.containsKey("code")) {
                                String code = (String) result.get("code");
                                if (code.equals("Unknown") || code.equals("NoSession")) {
                                    NoSession();
                                } else
                                    requestListener.success(result);
                            } else
                                requestListener.success(result);
                        } else {
                            requestListener.error(new HashMap<String, Object>(), null);
                            if(result.containsKey("error"))
                                NoSession();
                        }
                    }

                    @Override
                    public void error(HashMap<String, Object> result, Exception e) {
                        // On this error path only "Unknown" triggers NoSession; the caller gets
                        // the error in every case.
                        if (result.containsKey("code")) {
                            String code = (String) result.get("code");
                            if (code.equals("Unknown")) {
                                requestListener.error(result,e);
                                NoSession();
                            } else
                                requestListener.error(result, e);
                        }else
                        requestListener.error(result, e);
                    }

                });
            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }
        };
        // An exception thrown while starting the request is caught here, and the listener is not
        // called for it.
        try {
            client.get(context, url, null, requestParams, responseHandler);
        } catch (Exception e) {
        }
    }
    /**
     * Static, so it counts across all GETRequest instances. Traced: the first two calls move it
     * from 0 to 1 and 1 to 2 and call exit(). The third finds 2, resets it to 0 and calls
     * forceExit(). It is reset only on that branch.
     */
    protected static int lastCallNoSession=0;
    private void NoSession() {
        try {
            User user = User.getInstance(context);
            if (lastCallNoSession==2) {
                lastCallNoSession=0;
                user.forceExit();
            } else if(lastCallNoSession<2) {
                lastCallNoSession++;
                user.exit();
            }
            // MainActivity is started only while the app is flagged active; the logout above
            // happens either way.
            if (CCApplication.isActive) {
                Intent bi = new Intent(context, MainActivity.class);
                // The context is the application's, which starts an activity only in a new task.
                bi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(bi);
            }
        } catch (Exception e) {
        }
    }

}
