/*
 * Collects a feedback subject, description and category and sends them through Transceiver. The
 * reply comes back through the handler exposed by getHandler; FeedbackEventHandler parses it and
 * calls setResponse, which closes the screen and tells the user whether sending worked. onStart
 * and onStop open and close a Flurry session around the screen.
 */
package com.prirolix.tunestar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.prirolix.tunestar.http.Transceiver;
import com.prirolix.tunestar.http.TuneStarHttpClientListener;
import com.flurry.android.FlurryAgent;

public class FeedbackActivity extends Activity implements TuneStarHttpClientListener, OnItemSelectedListener {

	private EditText title;
	private EditText description;
	private Spinner spinner;
	/**
	 * Loaded from the same array resource that fills the spinner.
	 */
	private String[] feedbackList;
	/**
	 * Category sent with the feedback, set from the spinner position in onItemSelected.
	 */
	private String selection;
	
	private Transceiver transceiver;
	private FeedbackEventHandler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.feedback);

	    handler = new FeedbackEventHandler(this);
	    transceiver = new Transceiver(this);
	    
	    title = (EditText)findViewById(R.id.feedbackTitle);
	    description = (EditText)findViewById(R.id.feedbackDescription);
	    spinner = (Spinner)findViewById(R.id.spinner);
	    spinner.setOnItemSelectedListener(this);
	    
	    feedbackList = getResources().getStringArray(R.array.feedback);
		
	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	    	this, R.array.feedback, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(adapter);
	}

	public void onSendClick(View view) {
		// The subject is checked before the description, so only one missing-field message shows
		// per tap and nothing is sent until both are filled.
		if (title.length() == 0) {
			Toast toast = Toast.makeText(getApplicationContext(), "Betreff fehlt", Toast.LENGTH_SHORT);
			toast.show();
		}
		else if (description.length() == 0) {
			Toast toast = Toast.makeText(getApplicationContext(), "Beschreibung fehlt", Toast.LENGTH_SHORT);
			toast.show();
		}
		else {
			transceiver.sendFeedback(
				selection, title.getText().toString(), description.getText().toString());
		}
	}

	public void onCancelClick(View view) {
		finish();
	}

	/**
	 * An empty parsed response counts as success, any other text as failure. The application
	 * context keeps the message valid after finish closes the activity.
	 */
	public void setResponse(String response) {
		finish();
		if (response.equals("")) {
			Toast toast = Toast.makeText(getApplicationContext(), 
				"Deine Nachtricht wurde erfolgreich gesendet ", Toast.LENGTH_SHORT);
			toast.show();
		}
		else {
			Toast toast = Toast.makeText(getApplicationContext(), 
				"Deine Nachtricht konnte nicht gesendet werden ", Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent("Write feedback");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	public void onItemSelected(AdapterView< ? > parent, View view, int position, long id) {
		// Positions 0 to 2 map to the three category strings; any other position leaves the
		// previous selection in place.
		if (position == 0) {
			selection = "question";
		}
		if (position == 1) {
			selection = "praise";
		}
		if (position == 2) {
			selection = "idea";
		}
		
	}

	public void onNothingSelected(AdapterView< ? > parent) {
	}

	public Handler getHandler() {
		return handler;
	}

	public Context getContext() {
		return this;
	}
}
