/*
 * Process-wide static list of catalog categories that any caller can change.
 */
package com.dalvizo.models;

import com.dalvizo.models.api.Category;

import java.util.ArrayList;

public class DB {

    public static ArrayList<Category> categories = new ArrayList<Category>();
}
