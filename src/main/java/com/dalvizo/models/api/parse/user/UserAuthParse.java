/*
 * Parses a semicolon-separated login reply into a map. A leading ResultOK token means success with
 * the user's fields; anything else is an error whose message is only that first token.
 */
package com.dalvizo.models.api.parse.user;

import com.dalvizo.CCApplication;
import com.dalvizo.models.api.parse.Parse;

import java.util.HashMap;

public class UserAuthParse extends Parse {

	@Override
	public HashMap<String, Object> parseString(String content) {
		HashMap<String, Object> result = new HashMap<String, Object>();

		// -1 keeps a trailing empty field, such as a missing photo.
		String[] params = content.split(";", -1);

		if (params.length > 0) {
			if (params[0].equals("ResultOK")) {
				result.put("result", "success");
				// Fields are positional: "ResultOK;7;N;L;s1;1;p.jpg" gives id "7", session_id
				// "s1", status "1", and photo_url as the base URL followed by "p.jpg".
				result.put("id", params[1]);
				result.put("name", params[2]);
				result.put("last_name", params[3]);
				result.put("session_id", params[4]);
				result.put("status", params[5]);
				result.put("photo_url", CCApplication.getBaseURL()+params[6]);
			} else {
				result.put("result", "error");
				result.put("message", params[0]);				
			}				
		} else {
			result.put("result", "error");
			result.put("message", content);	
		}		

		return result;
	}

}
