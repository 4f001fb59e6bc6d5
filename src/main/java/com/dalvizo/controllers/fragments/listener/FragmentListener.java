/*
 * Callbacks a fragment reports at its create, destroy and resume stages.
 */
package com.dalvizo.controllers.fragments.listener;

public interface FragmentListener {
    void onCreate();
    void onDestroy();
    void onResume();
}
