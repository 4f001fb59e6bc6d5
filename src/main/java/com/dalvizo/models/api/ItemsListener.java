/*
 * Callback that receives a list of items on success, or an exception on failure.
 */
package com.dalvizo.models.api;

import com.dalvizo.models.Item;

import java.util.ArrayList;

public interface ItemsListener {
	void success(ArrayList<Item> items);

	void error(Exception e);
}
