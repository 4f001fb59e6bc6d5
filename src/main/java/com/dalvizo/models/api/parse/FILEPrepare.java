/*
 * Builds an HTTP POST to the given host whose body is a multipart form built from a map of field
 * names to values, so files and text fields can be sent in one request.
 */
package com.dalvizo.models.api.parse;

import com.dalvizo.models.api.Preparable;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class FILEPrepare implements Preparable {

	@Override
	public HttpUriRequest prepare(HashMap<?, ?> data, String host)
			throws UnsupportedEncodingException {
		HttpPost request = new HttpPost(host);
		// BROWSER_COMPATIBLE mode writes part headers the way web browsers do.
		MultipartEntity mpEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			Iterator<?> it = data.keySet().iterator();
			while (it.hasNext()) {
				String fieldName = (String) it.next();
				// Keys must be Strings; a File value becomes a file part, and any other value is
				// cast to String and sent as a UTF-8 text part.
				if (File.class.isInstance(data.get(fieldName))) {
					File file = (File) data.get(fieldName);
					mpEntity.addPart(fieldName, new FileBody(file));
				} else {
					String value = (String) data.get(fieldName);
					mpEntity.addPart(fieldName, new StringBody(value, Charset.forName("UTF-8")));
				}
			}
		} catch (Exception e) {

		}
		// The entity is attached after the loop, so the request carries every part added before it
		// returns.
		request.setEntity(mpEntity);
		return request;
	}
}
