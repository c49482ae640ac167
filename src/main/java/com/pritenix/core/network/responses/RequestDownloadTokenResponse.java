/*
 * Holds one value read from the server's reply; with no setter or constructor, other code can only
 * read it.
 */
package com.pritenix.core.network.responses;

/**
 * Answer to a download token request: the temporary secret that the purchased PDF download sends.
 */
public class RequestDownloadTokenResponse {

	private String secret;

	public String getSecret() {
		return secret;
	}
}
