/*
 * Builds the Apache request for a URL and parameter map; Request.send calls it before executing.
 */
package com.dalvizo.models.api;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.client.methods.HttpUriRequest;

public interface Preparable {
    public HttpUriRequest prepare(HashMap<?, ?> params, String url) throws UnsupportedEncodingException;
}
