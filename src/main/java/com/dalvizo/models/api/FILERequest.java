/*
 * Uploads form fields and files as one multipart request, deciding per parameter whether it is a
 * File. send does the work on a plain new thread and reports to a RequestListener.
 * sendWithProgress stores its listener and parameters in fields, and an AsyncTask reads them and
 * hands the listener to MultipartUtility for progress. Both paths read the first response line as
 * JSON, and only "result" equal to "success" leads to success. Any other value, missing JSON or an
 * I/O failure leads to error.
 */
package com.dalvizo.models.api;

import android.net.ParseException;
import android.os.AsyncTask;

import com.dalvizo.models.MultipartUtility;
import com.dalvizo.models.api.parse.Parse;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class FILERequest extends Request {
    /**
     * The progress listener and the pairs are shared between sendWithProgress and the task; a
     * second call before the first task reads them replaces both.
     */
    private RequestListenerProgress requestListenerProgress;
    private HashMap<?, ?> pairs;
    private final OkHttpClient client = new OkHttpClient();
    private static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");

    /**
     * The headers are kept by the superclass and passed to each MultipartUtility this class
     * creates.
     */
    public FILERequest(Header[] headers) {
        super(headers);
        preparable = new com.dalvizo.models.api.parse.FILEPrepare();
    }

    @Override
    public void send(HashMap<?, ?> params, final String url, final RequestListener requestListener, Parse parse) throws IOException, ExecutionException, InterruptedException, ParseException {
        this.parse=parse;
        new Thread(new Runnable() {
            @Override
            public void run() {
                MultipartUtility multipart = null;
                try {
                    multipart = new MultipartUtility(url, "UTF-8",headers);
                    // On this path progress updates are dropped; only requestListener hears the
                    // outcome, from the worker thread.
                    multipart.setOnRequestListenerProgress(new RequestListenerProgress() {
                        @Override
                        public void onProgress(long progress) {

                        }

                        @Override
                        public void success(HashMap<String, Object> result) {

                        }

                        @Override
                        public void error(HashMap<String, Object> result, Exception e) {

                        }
                    });
                    // Keys are cast to String. Non-File values are sent as text through
                    // String.valueOf, so a null value is sent as "null".
                    Iterator<?> iterator = params.keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        Object o = params.get(key);
                        if (o instanceof File) {
                            multipart.addFilePart(key, (File) o);
                        } else {
                            multipart.addFormField(key, String.valueOf(o));
                        }
                    }

                    // Only the first line of the reply is parsed, so the server must answer with a
                    // one-line JSON object.
                    List<String> response = multipart.finish();
                    String responseString = response.get(0);
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        // A missing "result" key throws JSONException and reaches error with that
                        // exception; any other value reaches error with a null exception.
                        if (jsonObject.getString("result").equals("success")) {
                            requestListener.success(new HashMap<String, Object>());
                        } else {
                            requestListener.error(new HashMap<String, Object>(), null);
                        }
                    } catch (JSONException e) {
                        requestListener.error(new HashMap<String, Object>(), e);
                    }
                } catch (IOException e) {
                    requestListener.error(new HashMap<String, Object>(), e);
                }
            }
        }).start();
    }

    /**
     * Returns at once. success and error are called from inside doInBackground, so they run on a
     * background thread, not the UI thread.
     */
    public void sendWithProgress(HashMap<?, ?> params, String url, RequestListenerProgress requestListener) {
        setOnRequestListenerProgress(requestListener);
        setPairs(params);
        new AsyncFileUpload().execute(url);
    }

    private class AsyncFileUpload extends AsyncTask<String, Integer, Long> {
        @Override
        protected Long doInBackground(String... params) {
            MultipartUtility multipart = null;
            try {
                multipart = new MultipartUtility(params[0], "UTF-8",headers);
                // Progress is reported straight to the stored listener through MultipartUtility.
                multipart.setOnRequestListenerProgress(requestListenerProgress);
                Iterator<?> iterator = pairs.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    Object o = pairs.get(key);
                    if (o instanceof File) {
                        multipart.addFilePart(key, (File) o);
                    } else {
                        multipart.addFormField(key, String.valueOf(o));
                    }
                }

                List<String> response = multipart.finish();
                String responseString = response.get(0);
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    if (jsonObject.getString("result").equals("success")) {
                        requestListenerProgress.success(new HashMap<String, Object>());
                    } else {
                        requestListenerProgress.error(new HashMap<String, Object>(), null);
                    }
                } catch (JSONException e) {
                    requestListenerProgress.error(new HashMap<String, Object>(), e);
                }
            } catch (IOException e) {
                requestListenerProgress.error(new HashMap<String, Object>(), e);
            }
            return  1L;
        }

        @Override
        protected void onProgressUpdate(Integer... paramsvalue) {
            super.onProgressUpdate(paramsvalue);
            requestListenerProgress.onProgress(paramsvalue[0]);
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
        }
    }

    private void setPairs(HashMap<?, ?> pairs) {
        this.pairs = pairs;
    }

    private void setOnRequestListenerProgress(RequestListenerProgress requestListener) {
        this.requestListenerProgress = requestListener;
    }
}
