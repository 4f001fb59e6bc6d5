/*
 * Parses a semicolon-separated referral reply. ResultOK followed by a code means success; anything
 * else is an error carrying the whole reply as its message.
 */
package com.dalvizo.models.api.parse.user;

import com.dalvizo.models.api.parse.Parse;

import java.util.HashMap;

public class UserRefCodeParse extends Parse {

	@Override
	public HashMap<String, Object> parseString(String content) {
		HashMap<String, Object> result = new HashMap<String, Object>();

		String[] params = content.split(";");

		if (params.length > 0) {
			if (params[0].equals("ResultOK")) {
				result.put("result", "success");
				// The second token is stored as-is under "ref".
				result.put("ref", params[1]);
			} else {
				result.put("result", "error");
				result.put("message", content);				
			}				
		} else {
			result.put("result", "error");
			result.put("message", content);	
		}		

		return result;
	}

}
