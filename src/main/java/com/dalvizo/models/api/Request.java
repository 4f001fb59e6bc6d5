/*
 * Base for API calls. send replaces null params with an empty map, builds an Apache request
 * through the subclass's Preparable, copies in the stored headers, logs it and runs it on an
 * AsyncTask. In the background the request is executed, the first Set-Cookie value goes to
 * cookieListener, and the body is parsed, JSON by default. The result is then routed to the
 * listener's success or error. The context is static and shared by every instance.
 */
package com.dalvizo.models.api;

import android.content.Context;
import android.net.ParseException;
import android.os.AsyncTask;

import com.dalvizo.NetworkLogger;
import com.dalvizo.models.api.parse.Parse;
import com.dalvizo.models.api.parse.ParseJson;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public abstract class Request {

    protected Preparable preparable;
    protected Parse parse;
    /**
     * Starts empty so send can copy headers without a null check; setHeaders(null) would make that
     * copy throw.
     */
    protected Header[] headers = new Header[0];

    /**
     * Static, so calling setContext on any instance changes it for all requests.
     */
    public static Context context;


    public void setContext(Context context) {
        Request.context = context;
    }

    NetworkLogger networkLogger;

    public RequestListener cookieListener;

    public Request(Header[] headers) {
        networkLogger = NetworkLogger.getInstance();

        if (headers != null) {
            this.headers = headers;
        }

    }


    public void send(HashMap<?, ?> params, String url, RequestListener requestListener) throws IOException, ExecutionException, InterruptedException, ParseException {
        // Defaults to JSON parsing.
        this.send(params, url, requestListener, new ParseJson());
    }

    public void send(HashMap<?, ?> params, String url, RequestListener requestListener, Parse parse) throws IOException, ExecutionException, InterruptedException, ParseException {
        this.parse = parse;
        if (params == null) {
            params = new HashMap<>();
        }

        // The subclass constructor must assign preparable, or this call throws
        // NullPointerException.
        HttpUriRequest request = this.prepare(params, url);
        // The stored headers are copied into the request's own header type.
        org.apache.http.Header[] requestHeaders = new org.apache.http.Header[this.headers.length];
        for (int i = 0; i < requestHeaders.length; i++)
            requestHeaders[i] = new org.apache.http.message.BasicHeader(this.headers[i].getName(), this.headers[i].getValue());
        request.setHeaders(requestHeaders);
        // Logged after the headers are set, so the logger sees the final request.
        networkLogger.beforeWrite(url, request);

        RequestAsync async = new RequestAsync();
        async.setRequestListener(requestListener);
        // Returns at once; the listener is called from the background thread, because
        // onPostExecute does nothing.
        async.execute(request);
    }

    private HttpUriRequest prepare(HashMap<?, ?> params, String url) throws UnsupportedEncodingException {
        return this.preparable.prepare(params, url);
    }



    public void setHeaders(Header[] headers) {
        this.headers = headers;
    }

    /**
     * containsValue checks every value, not just the one under "result". For example,
     * {"result":"ok","msg":"success"} goes to success, {"result":"x","s":"error"} goes to error,
     * and a map without "result" always goes to success.
     */
    protected void readResponse(String responseString, RequestListener requestListener) {

        HashMap<String, Object> responseParsed = parse.parseString(responseString);
        if (responseParsed.containsKey("result") && responseParsed.containsValue("success")) {
            requestListener.success(responseParsed);
        } else if (responseParsed.containsKey("result") && responseParsed.containsValue("error")) {
            requestListener.error(responseParsed, null);
        } else requestListener.success(responseParsed);
    }


    /**
     * When the response or its entity is null, nothing is called on the listener from here.
     */
    protected void readResponse(HttpResponse response, RequestListener requestListener) throws IOException, JSONException, ExecutionException, InterruptedException, ParseException {
        String responseString = "";
        if (response != null) {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                responseString = EntityUtils.toString(entity);
                readResponse(responseString, requestListener);
            }
        }
    }


    public class RequestAsync extends AsyncTask<HttpUriRequest, Void, HttpResponse> {

        RequestListener requestListener;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        public void setRequestListener(RequestListener requestListener) {

            this.requestListener = requestListener;

        }

        @Override
        protected HttpResponse doInBackground(HttpUriRequest... args) {
            // Kept as a fallback if the configured client below fails to build; those exceptions
            // are ignored.
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = null;

            try {
                SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                BasicHttpParams params = new BasicHttpParams();
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                // ISO-8859-1 is the default charset for request bodies that don't declare one.
                HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
                HttpProtocolParams.setUseExpectContinue(params, true);

                SchemeRegistry schReg = new SchemeRegistry();
                schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                schReg.register(new Scheme("https", sf, 443));
                // A new connection manager is created for each request, so connections are not
                // shared between sends.
                ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager(params, schReg);

                httpclient = new DefaultHttpClient(conMgr, params);
            } catch (Exception e) {
            }


            try {
                response = httpclient.execute(args[0]);


                // Only the first Set-Cookie value is forwarded.
                org.apache.http.Header[] cookies = response.getHeaders("Set-Cookie");
                if (cookies.length > 0 && Request.this.cookieListener != null) {
                    HashMap<String, Object> hashMap = new HashMap<>();
                    hashMap.put("cookie", cookies[0].getValue());
                    Request.this.cookieListener.success(hashMap);
                }


            } catch (IOException e) {
                // After an IOException the response stays null, so readResponse below does nothing
                // and the listener gets just this one error.
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("error", "запрос");

                requestListener.error(hashMap, e);

            }


            try {
                // A parse failure reports the error under the "readResponse" marker. Non-2xx
                // statuses are parsed like any other response.
                readResponse(response, requestListener);
            } catch (Exception e) {
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("error", "readResponse");
                requestListener.error(hashMap, e);
            }

            return response;
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

        }


    }
}
