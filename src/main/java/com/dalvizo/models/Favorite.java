/*
 * Keeps the user's favorite items in memory through one lazily created shared instance. Adds,
 * removes and clears all go through this class, and each one is passed on to every registered
 * FavoriteListener in the order they were added. A separate list of product codes, waitSave, is
 * checked without regard to case and can be replaced wholesale.
 */
package com.dalvizo.models;

import com.dalvizo.adapter.FavoriteListener;

import java.util.ArrayList;

public class Favorite {

    private static Favorite obj;

    private String DBKEY = "favorite";

    private ArrayList<Item> products = new ArrayList<Item>();
    private ArrayList<FavoriteListener> listeners = new ArrayList<FavoriteListener>();
    private ArrayList<String> waitSave;

    private Favorite() {

    }

    /**
     * The instance is created on first call, and waitSave starts as an empty list only at that
     * point.
     */
    public static Favorite shared() {
        if (obj == null) {
            obj = new Favorite();
            obj.waitSave = new ArrayList<String>();
        }
        return obj;
    }

    /**
     * An item whose identifier is already present is ignored, and listeners hear nothing about it;
     * the loop always scans the whole list.
     */
    public void addProduct(Item _product) {
        Item find = null;
        for (Item product : products) {
            if (product.getIdentifier().equals(_product.getIdentifier())) {
                find = product;
            }
        }

        if (find == null) {
            products.add(_product);
            for (final FavoriteListener listener : listeners) {
                listener.added(_product);
            }
        }
    }

    public void removeProduct(Item product) {
        // Listeners are notified even if the item was not in the list, and matching uses the
        // item's equals method rather than its identifier.
        products.remove(product);
        for (final FavoriteListener listener : listeners) {
            listener.removed(product);
        }
    }

    public ArrayList<Item> getProducts() {
        // Returns the live list, so callers can change it without any listener being notified.
        return products;
    }

    public Item searchProduct(Item _product) {
        for (final Item product : products) {
            if (product.getCode().equalsIgnoreCase(_product.getCode())) {
                return _product;
            }
        }
        return null;
    }

    public boolean isFavorite(Item product) {
        // TODO: Need implemented
        return false;
    }

    public boolean searchInWaitSaveList(Item product) {
        ArrayList<String> arr = getWaitSave();
        for (final String code : arr) {
            // A code of "ab12" matches a product code of "AB12".
            if (product.getCode().equalsIgnoreCase(code)) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        products.clear();
        for (final FavoriteListener listener : listeners) {
            listener.clear();
        }
    }

    public void addListener(final FavoriteListener listener) {
        // A listener that is already registered is removed and added again, which moves it to the
        // end of the notification order instead of adding a duplicate.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        } else {
            removeListener(listener);
            addListener(listener);
        }
    }

    public void removeListener(final FavoriteListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public ArrayList<String> getWaitSave() {
        return this.waitSave;
    }

    public void setWaitSave(final ArrayList<String> mWaitSave) {
        this.waitSave = mWaitSave;
    }
}
