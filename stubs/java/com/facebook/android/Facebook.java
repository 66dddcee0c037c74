package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Facebook sign-in SDK: no network. The signed-in account is the one named by
 * the system properties facebook.id and facebook.email; with none set the user cancels.
 */
public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		if (System.getProperty("facebook.id") == null || System.getProperty("facebook.email") == null) {
			listener.onCancel();
			return;
		}
		Bundle values = new Bundle();
		values.putString("access_token", "token-" + System.getProperty("facebook.id"));
		listener.onComplete(values);
	}

	/** Only "me": the account's id and e-mail as JSON. */
	public String request(String graphPath) throws java.io.IOException {
		return new org.json.JSONObject(java.util.Map.of("id", System.getProperty("facebook.id"), "email",
				System.getProperty("facebook.email"))).toString();
	}

	public String logout(Context context) {
		return "";
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}
}
