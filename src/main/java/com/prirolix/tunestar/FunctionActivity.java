/*
 * Shows a bundled help page in a transparent WebView, with a register button and a back button.
 * Analytics are tied to visibility: a Flurry session starts in onStart and ends in onStop. Either
 * button closes the screen; register first launches the membership screen.
 */
package com.prirolix.tunestar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;

import com.prirolix.tunestar.gui.ButtonView;
import com.flurry.android.FlurryAgent;

public class FunctionActivity extends Activity implements OnClickListener {
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Hide the window title bar.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.function);
		
		WebView view = (WebView)findViewById(R.id.functionWebView);
		
		// A transparent background lets the layout's own background show behind the page.
		view.setBackgroundColor(Color.TRANSPARENT);
		view.loadUrl("file:///android_asset/function.html");
		
		ButtonView btnRegister = (ButtonView)findViewById(R.id.btnRegister);
		ButtonView btnBack = (ButtonView)findViewById(R.id.btnBack);
		
		btnRegister.setOnClickListener(this);
		btnBack.setOnClickListener(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent("Wie funktioniert´s");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onClick(View view) {
		
		if(view.getId() == R.id.btnRegister){
			// Start the membership activity.
			Intent intent = new Intent(this, MembershipActivity.class);
			// No onActivityResult is overridden here and the activity finishes right after this
			// call, so the request code is not used by this class.
			startActivityForResult(intent, 0);
		}
		
		// This runs for every click, so back only closes the screen and register closes it after
		// starting the membership screen.
		finish();
	}
}
