/*
 * Concrete Parse with no overrides, so any string yields an empty map.
 */
package com.dalvizo.models.api.parse;

public class DefaultParse extends Parse {
	
}
