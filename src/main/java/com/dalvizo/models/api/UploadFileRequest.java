/*
 * Uploads one file plus text fields as multipart/form-data over HttpURLConnection on an AsyncTask.
 * send stores the listener and cookies and starts BackgroundUploader. The uploader builds the text
 * preamble, with the file part header last, and computes the exact body length. It streams the
 * preamble, then the file in 1 KB chunks with percentage progress, then the closing boundary. The
 * response is read and routed through JSON readResponse. data, uploadedFile and fileLength are
 * never reset, so a second send on the same instance appends to the earlier body.
 */
package com.dalvizo.models.api;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.dalvizo.models.api.parse.Parse;
import com.dalvizo.models.api.parse.ParseJson;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class UploadFileRequest {

    RequestListenerProgress requestListenerProgress;


    /**
     * Holds the file size plus the tail's length, set by addFile.
     */
    long fileLength = 0;
    File uploadedFile = null;
    long requestLength = 0;
    String data = "";
    String boundary = "---------------------------boundary";
    /**
     * The closing delimiter, written after the file bytes and counted into fileLength.
     */
    String tail = "\r\n--" + boundary + "--\r\n";
    /**
     * Each header's value is set as Cookie; setRequestProperty replaces any earlier value, so only
     * the last one is sent.
     */
    Header[] cookies;


    /**
     * cookies must be non-null, because the uploader iterates it.
     */
    public void send(String url, HashMap<String, Object> param, RequestListenerProgress requestListenerProgress, Header[] cookies) {
        this.requestListenerProgress = requestListenerProgress;
        this.cookies = cookies;
        new BackgroundUploader(url, param).execute();


    }


    /**
     * Non-File values are cast to String, so other types throw ClassCastException.
     */
    private void addFields(HashMap<String, Object> param) {

        for (Map.Entry<String, Object> m : param.entrySet()) {
            String key = m.getKey();
            Object value = m.getValue();
            if (value instanceof File) {
                uploadedFile = (File) value;
                data += addFile(key, uploadedFile);
            } else {
                data += addTextField(key, (String) value);
            }
        }
    }

    /**
     * Returns only the part header; the file bytes are streamed separately. Also sets fileLength
     * as a side effect.
     */
    private String addFile(String param, File value) {

        String filename = value.getName();
        fileLength = value.length() + tail.length();
        String string = "--" + boundary + "\r\n";
        string += "Content-Disposition: form-data; name=\"" + param + "\"; filename=\"" + filename + "\"\r\n";
        string += "Content-Type: application/octet-stream\r\n\r\n";
        return string;
    }

    /**
     * Each text part is the delimiter, a disposition line, a blank line, then the value and a
     * CRLF.
     */
    private String addTextField(String param, String value) {
        String string = "--" + boundary + "\r\n";
        string += "Content-Disposition: form-data; name=\"" + param + "\"\r\n";
        string += "\r\n";
        string += value + "\r\n";
        return string;

    }

    /**
     * Same routing as Request.readResponse, but always parses JSON.
     */
    protected void readResponse(String responseString, RequestListenerProgress requestListener) {
        Parse parse = new ParseJson();
        HashMap<String, Object> responseParsed = parse.parseString(responseString);
        if (responseParsed.containsKey("result") && responseParsed.containsValue("success")) {
            requestListener.success(responseParsed);
        } else if (responseParsed.containsKey("result") && responseParsed.containsValue("error")) {
            requestListener.error(responseParsed, null);
        } else requestListener.success(responseParsed);
    }


    public class BackgroundUploader extends AsyncTask<Void, Integer, Void> implements
            DialogInterface.OnCancelListener {


        private HashMap<String, Object> params;
        private String url;

        public BackgroundUploader(String url, HashMap<String, Object> params) {

            this.url = url;
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... args) {
            // Marks the task cancelled without interrupting it, so the upload below still runs;
            // AsyncTask then calls onCancelled instead of onPostExecute.
            cancel(false);
            // This setting is static and affects every HttpURLConnection in the process.
            HttpURLConnection.setFollowRedirects(false);

            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");

                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setDoOutput(true);
                connection.setDoInput(true);

                for (Header header : cookies) {
                    connection.setRequestProperty("Cookie", header.getValue());
                }

                String fileHeader = "";
                // Integer and String values become text fields, a File becomes the upload, and
                // other types are skipped; with several Files, the last one iterated wins.
                for (String key : params.keySet()) {
                    Object object = params.get(key);
                    if (object instanceof Integer) {
                        data += addTextField(key, String.valueOf((int) params.get(key)));
                    } else if (object instanceof String) {
                        data += addTextField(key, (String) params.get(key));
                    } else if (params.get(key) instanceof File) {
                        uploadedFile = (File) params.get(key);
                        fileHeader = addFile(key, uploadedFile);
                    }

                }
                // The file part's header is written last, right before the file bytes below.
                data += fileHeader;

                // With no File in params, uploadedFile is null, and the NullPointerException here
                // reaches the catch and the error callback.
                connection.setRequestProperty("uploaded_file", uploadedFile.getName());
                // Preamble UTF-8 bytes plus file plus tail; for example, a 300-byte preamble and a
                // 10,000-byte file give 10,300 plus the tail's length.
                requestLength = fileLength + data.getBytes(Charset.forName("UTF-8")).length;
                connection.setRequestProperty("Content-Type", "multipart/form-data; charset=UTF-8;" + " boundary=" + boundary);
                connection.setRequestProperty("Content-length", " " + requestLength);
                // Fixed-length mode requires exactly requestLength bytes to be written, and the
                // int cast limits the body to under 2 GB.
                connection.setFixedLengthStreamingMode((int) requestLength);
                connection.connect();
                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                outputStream.write(data.getBytes(Charset.forName("UTF-8")));
                outputStream.flush();
                int bytesRead1;
                int bytesUploaded = 0;
                long progress = 0L;
                byte[] buffer = new byte[1024];

                BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(uploadedFile));
                while ((bytesRead1 = bufferedInputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead1);
                    outputStream.flush();
                    bytesUploaded += bytesRead1;
                    // The divisor includes the tail, so the loop ends just under 100; for a
                    // 1,000-byte file the last value is 100000/(1000+tail), which is why 100 is
                    // sent afterwards.
                    progress = (bytesUploaded * 100L) / fileLength;
                    UploadFileRequest.this.requestListenerProgress.onProgress(progress);
                }
                bufferedInputStream.close();
                UploadFileRequest.this.requestListenerProgress.onProgress(100);

                // writeBytes writes one byte per char, which is exact for this ASCII tail.
                outputStream.writeBytes(tail);
                outputStream.flush();

                outputStream.close();

                String line = "";
                StringBuilder stringBuilder = new StringBuilder();
                // Read with the default charset; lines are joined without their line breaks.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);

                }

                String responseString = stringBuilder.toString();
                readResponse(responseString, requestListenerProgress);
            } catch (Exception e) {

                // Any failure, including a non-2xx status when getInputStream throws, reports an
                // empty map with the exception.
                requestListenerProgress.error(new HashMap<>(), e);
                return null;
            } finally {
                // Disconnect runs on every path, success or failure.
                if (connection != null) connection.disconnect();
            }
            return null;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            cancel(true);
            dialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }


}
