/*
 * Writes a multipart body straight to an open HTTP connection. The constructor opens the
 * connection and its output stream. addFormField and addFilePart append parts in the order they
 * are called, and finish writes the closing boundary and reads the reply. Every use must end with
 * finish, and nothing can be added after it, because finish closes the stream.
 */
package com.dalvizo.models;

import com.dalvizo.models.api.RequestListenerProgress;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart/form-data POST over HttpURLConnection. The Cookie headers go with the request, and
 * the listener hears the percentage of each file sent.
 */
public class MultipartUtility {
    private static final String LINE = "\r\n";
    /**
     * Field initializers run before the constructor body, so the boundary exists when the
     * Content-Type header below names it. It is taken from the clock.
     */
    private final String boundary = "===" + System.currentTimeMillis() + "===";
    private final HttpURLConnection connection;
    private final String charset;
    private final OutputStream output;
    private RequestListenerProgress listener;

    public MultipartUtility(String requestURL, String charset, Header[] cookies) throws IOException {
        this.charset = charset;
        connection = (HttpURLConnection) new URL(requestURL).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        // Chunked mode sends the body in 4096-byte chunks as it is written. The total length need
        // not be known, and large files are not held in memory first.
        connection.setChunkedStreamingMode(4096);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        if (cookies != null) {
            for (Header cookie : cookies) {
                connection.addRequestProperty("Cookie", cookie.getValue());
            }
        }
        // Getting the output stream starts the request, so every header must be set above this
        // line.
        output = connection.getOutputStream();
    }

    public void setOnRequestListenerProgress(RequestListenerProgress listener) {
        this.listener = listener;
    }

    public void addFormField(String name, String value) throws IOException {
        write("--" + boundary + LINE
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE
                + "Content-Type: text/plain; charset=" + charset + LINE + LINE
                + value + LINE);
    }

    public void addFilePart(String fieldName, File file) throws IOException {
        write("--" + boundary + LINE
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\"" + LINE
                + "Content-Type: application/octet-stream" + LINE + LINE);
        InputStream input = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            long sent = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                sent += read;
                if (listener != null) {
                    // Whole percent sent so far: 2048 of 8192 bytes gives 25. Taking the max with
                    // 1 keeps a zero length from dividing by zero.
                    listener.onProgress(sent * 100 / Math.max(file.length(), 1));
                }
            }
        } finally {
            input.close();
        }
        // Each part's data ends with a line break before the next boundary line.
        write(LINE);
    }

    /**
     * Ends the body and returns the response lines. A status other than 200 throws.
     */
    public List<String> finish() throws IOException {
        // The boundary with two trailing dashes marks the end of the whole body.
        write("--" + boundary + "--" + LINE);
        output.close();
        // Closing the output first completes the request, so the status read here is the server's
        // answer to the full body.
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Server returned status: " + status);
        }
        List<String> response = new ArrayList<>();
        // The reply is decoded in the same charset the text parts were written in.
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
        String line;
        while ((line = reader.readLine()) != null) {
            response.add(line);
        }
        reader.close();
        connection.disconnect();
        return response;
    }

    private void write(String text) throws IOException {
        output.write(text.getBytes(charset));
    }
}
