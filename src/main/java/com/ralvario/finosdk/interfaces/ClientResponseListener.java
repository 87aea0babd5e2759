/*
 * Callback interface through which a caller receives a response as one string.
 */
package com.ralvario.finosdk.interfaces;

public interface ClientResponseListener {
	public void clientResponse(String response);
}
