/*
 * Callback pair through which requests deliver parsed results or failures.
 */
package com.dalvizo.models.api;

import java.util.HashMap;

public interface RequestListener {
    public void success(HashMap<String, Object> params);
    public void error(HashMap<String, Object> params, Exception e);
}
