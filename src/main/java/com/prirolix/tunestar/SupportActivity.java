/*
 * Collects a mobile number, a subject and a message, and sends them through the Transceiver as
 * feedback once subject and message are filled. The reply comes back through SupportEventHandler,
 * which getHandler returns, to setResponse. setResponse closes the form on success or keeps it
 * open with the error text.
 */
package com.prirolix.tunestar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.prirolix.tunestar.http.Transceiver;
import com.prirolix.tunestar.http.TuneStarHttpClientListener;

/**
 * Contact form for the support: mobile number, subject and message, sent as a feedback of kind
 * "support".
 */
public class SupportActivity extends Activity implements TuneStarHttpClientListener {

	private Transceiver transceiver;
	private SupportEventHandler handler;
	private EditText handy, title, message;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.support);
		handler = new SupportEventHandler(this);
		transceiver = new Transceiver(this);
		handy = (EditText) findViewById(R.id.editHandy);
		title = (EditText) findViewById(R.id.editTitle);
		message = (EditText) findViewById(R.id.editMessage);
	}

	public void onSendClick(View view) {
		// The mobile number is optional; only subject and message must be non-empty.
		if (title.length() == 0 || message.length() == 0) {
			Toast.makeText(getApplicationContext(), "Betreff und Nachricht bitte ausfüllen", Toast.LENGTH_SHORT).show();
			return;
		}
		findViewById(R.id.progressBarMail).setVisibility(View.VISIBLE);
		// The number is appended to the body on a line of its own. For example, message "Hi" with
		// an empty number field is sent as "Hi\nHandy: ".
		transceiver.sendFeedback("support", title.getText().toString(),
				message.getText().toString() + "\nHandy: " + handy.getText().toString());
	}

	public void onCancelClick(View view) {
		finish();
	}

	/** "" is sent; any other text or a failed request is not. */
	public void setResponse(String response) {
		// The progress bar is hidden for either outcome, so the user can send again after a
		// failure.
		findViewById(R.id.progressBarMail).setVisibility(View.INVISIBLE);
		if (response.equals("")) {
			Toast.makeText(getApplicationContext(), "Deine Nachricht an den Support wurde gesendet", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			Toast.makeText(getApplicationContext(), "Deine Nachricht konnte nicht gesendet werden : " + response,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * getHandler and getContext implement TuneStarHttpClientListener, the listener this activity
	 * passes to its Transceiver.
	 */
	public Handler getHandler() {
		return handler;
	}

	public Context getContext() {
		return this;
	}
}
