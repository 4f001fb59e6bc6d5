/*
 * Sends a form POST through the loopj AsyncHttpClient and does not use the base class's AsyncTask
 * path. Every entry of the parameter map becomes a form field. Cookies persist through a
 * PersistentCookieStore when the shared static context is set. On success, each Set-Cookie header
 * goes to the cookie listener before the body is parsed by the inherited readResponse. A failure
 * with an empty body reports an error with an empty map.
 */
package com.dalvizo.models.api;

import android.net.ParseException;

import com.dalvizo.models.api.parse.Parse;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

public class POSTRequest extends Request {
    /**
     * Uses ports 80 and 443 for http and https; one client instance is reused for every send on
     * this object.
     */
    AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

    public POSTRequest() {
        // Passing null keeps the inherited empty header array.
        super(null);
        preparable = new POSTPrepare();
    }


    @Override
    public void send(HashMap<?, ?> params, String url, final RequestListener requestListener, Parse parse) throws IOException, ExecutionException, InterruptedException, ParseException {
        // Stored because the inherited readResponse parses through this field.
        this.parse = parse;

        RequestParams requestParams = new RequestParams();

        for (Object key : params.keySet()) {

            // Keys must be Strings or this cast throws ClassCastException; params must be non-null
            // here, since this override has no empty-map fallback of its own.
            String s = (String) key;
            requestParams.put(s, params.get(key));
        }

        // Without a context no cookie store is attached, so cookies are not persisted between
        // sends.
        if (Request.context != null) {
            PersistentCookieStore myCookieStore = new PersistentCookieStore(Request.context);
            client.setCookieStore(myCookieStore);
        }

        client.post(url, requestParams, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (POSTRequest.this.cookieListener != null) {
                    for (Header header :
                            headers) {
                        // The name match is exact and case-sensitive, and each matching header
                        // triggers its own success call on the cookie listener.
                        if (header.getName().equals("Set-Cookie")) {
                            HashMap<String, Object> hashMap = new HashMap<String, Object>();
                            hashMap.put("cookie", header.getValue());
                            POSTRequest.this.cookieListener.success(hashMap);
                        }
                    }
                }
                // The body is decoded with the platform default charset.
                readResponse(new String(responseBody), requestListener);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseBody == null || responseBody.length == 0) {
                    HashMap<String, Object> hashMap = new HashMap<>();
                    requestListener.error(hashMap, null);
                } else {
                    // A non-empty error body takes the same route as a success, so it reaches
                    // success unless the parsed map signals an error.
                    readResponse(new String(responseBody), requestListener);
                }
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
            }
        });

    }


}
