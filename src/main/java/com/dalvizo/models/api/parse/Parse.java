/*
 * Base for response parsers; the default parseString ignores its input and returns an empty map.
 */
package com.dalvizo.models.api.parse;

import java.util.HashMap;

public abstract class Parse {
	public HashMap<String,Object> parseString(String jsonString) { 
		return new HashMap<String, Object>();
	}
}
