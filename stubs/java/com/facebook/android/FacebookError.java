package com.facebook.android;

/**
 * Stand-in for the SDK's error reported by Facebook.
 */
public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
