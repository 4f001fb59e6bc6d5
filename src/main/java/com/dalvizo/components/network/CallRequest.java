/*
 * Callbacks a network receiver runs: call when connected, nonAvailable when the connection drops.
 */
package com.dalvizo.components.network;

public interface CallRequest {

	void call();

	void nonAvailable();

}
