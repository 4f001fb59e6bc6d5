/*
 * Callback for User.auth results: reply map on success, message map on failure.
 */
package com.dalvizo.models;

import java.util.HashMap;

public interface UserAuthListener {
    void success(HashMap<String, Object> paramsRequest);
    void error(HashMap<String, Object> paramsRequest);
}
