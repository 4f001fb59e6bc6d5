/*
 * Callback pair for an operation that reports only success or failure, carrying no data.
 */
package com.dalvizo.models.api;

public interface DefaultListener {
    public void success();
    public void error();
}
