/*
 * Joins the map's pairs with '&' in the HashMap's iteration order, so the order of the query is
 * not fixed. It leaves the URL untouched when the map is empty.
 */
package com.dalvizo.models.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Builds a GET to url with the parameters, UTF-8 encoded, as its query.
 */
public class GETPrepare implements Preparable {

	@Override
	public HttpUriRequest prepare(HashMap<?, ?> params, String url) throws UnsupportedEncodingException {
		StringBuilder query = new StringBuilder();
		for (Object key : params.keySet()) {
			// A null value is sent as the text "null", because String.valueOf gives that text.
			query.append(query.length() == 0 ? "" : "&")
					.append(URLEncoder.encode(String.valueOf(key), "UTF-8"))
					.append('=')
					.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
		}
		if (query.length() == 0) {
			return new HttpGet(url);
		}
		// A URL that already has a query gets the new pairs after '&': "a?x=1" with y=2 becomes
		// "a?x=1&y=2".
		return new HttpGet(url + (url.contains("?") ? "&" : "?") + query);
	}
}
