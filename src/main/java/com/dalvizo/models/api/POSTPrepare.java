/*
 * Turns a parameter map into a POST to the unchanged URL, with the pairs carried in the request
 * body.
 */
package com.dalvizo.models.api;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

/**
 * Builds a POST to url with the parameters as a UTF-8 form entity.
 */
public class POSTPrepare implements Preparable {

	@Override
	public HttpUriRequest prepare(HashMap<?, ?> params, String url) throws UnsupportedEncodingException {
		List<NameValuePair> pairs = new ArrayList<>();
		for (Object key : params.keySet()) {
			// Keys and values become text through String.valueOf, so a null value is sent as
			// "null". Pair order follows the HashMap's iteration.
			pairs.add(new BasicNameValuePair(String.valueOf(key), String.valueOf(params.get(key))));
		}
		HttpPost request = new HttpPost(url);
		// The entity encodes names and values in UTF-8 and labels the body as a URL-encoded form.
		request.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		return request;
	}
}
