/*
 * Callbacks that CCApplication registers on Favorite for add, remove and clear events.
 */
package com.dalvizo.adapter;

import com.dalvizo.models.Item;

public interface FavoriteListener{
    void added(Item item);
    void removed(Item item);
    void clear();
}
