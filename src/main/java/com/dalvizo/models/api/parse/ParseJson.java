/*
 * Turns JSON text into plain Java collections, recursively: objects become HashMaps and arrays
 * become ArrayLists. parseString picks a branch from the first non-blank character. parseObject
 * and parseArray call each other for nested values. A top-level array is wrapped in a map under
 * the key "array".
 */
package com.dalvizo.models.api.parse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseJson extends Parse {
	@Override
	public HashMap<String,Object> parseString(String jsonString) {
		
		String jsonTrim = jsonString.trim();
		String typeData;
		HashMap<String,Object> result = new HashMap<String,Object>();
		
		try {
			// On empty or all-blank input, substring throws and the catch returns the empty map;
			// text starting with any other character also yields an empty map.
			typeData = jsonTrim.substring( 0, 1 );

			if(typeData.equals("{"))
				result = ParseJson.parseObject( new JSONObject( jsonTrim ) );
			else if(typeData.equals("[")){
				JSONArray jsonArray = new JSONArray( jsonTrim );
				
				ArrayList<Object> array = ParseJson.parseArray( jsonArray );
				result.put("array", array);
			}
			
		} catch (Exception e) {}

		return result;
	}


	public static ArrayList<Object> parseArray( JSONArray jsonArray ) throws JSONException {
		ArrayList<Object> parseResult = new ArrayList<Object>( );

		int length = jsonArray.length();
		// Adding at index is the same as appending, because the list size equals index on each
		// pass.
		for ( int index = 0; index < length; index++ ) {
			if ( JSONObject.class.isInstance( jsonArray.get( index ) ) )
				parseResult.add( ParseJson.parseObject( jsonArray.getJSONObject( index ) ) );
			else if ( JSONArray.class.isInstance( jsonArray.get( index ) ) )
				parseResult.add( ParseJson.parseArray( jsonArray.getJSONArray( index ) ) );
			else 
				parseResult.add( index , jsonArray.getString( index ) );
		}

		return parseResult;
	}

	public static HashMap<String,Object> parseObject( JSONObject jsonObject ) throws JSONException {
		HashMap<String,Object>  parseResult = new HashMap<String,Object>();

		Iterator<?> objectIterator = jsonObject.keys();


		// The loop runs length() times and takes one key per pass from the keys iterator, so each
		// key is visited once.
		for ( int index = 0; index < jsonObject.length(); index++ ) {
			String currentKey = (String)objectIterator.next();

			// JSON null is checked first and stored as a Java null; other scalars keep the type
			// org.json returns for them.
			if ( jsonObject.isNull( currentKey ) )
				parseResult.put( currentKey , null );
			else if ( JSONArray.class.isInstance( jsonObject.get( currentKey ) ) )
				parseResult.put( currentKey , ParseJson.parseArray( jsonObject.getJSONArray( currentKey ) ) );
			else if ( JSONObject.class.isInstance( jsonObject.get( currentKey ) ) )
				parseResult.put( currentKey , ParseJson.parseObject( jsonObject.getJSONObject( currentKey ) ) );
			else 
				parseResult.put( currentKey , jsonObject.get( currentKey ) );
		}


		return parseResult;
	}
}
