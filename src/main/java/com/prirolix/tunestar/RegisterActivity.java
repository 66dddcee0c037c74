/*
 * Drives account registration: onCreate wires the form, link texts and buttons to this activity as
 * click listener, and builds a Transceiver that gets this activity as its listener. Pressing
 * register validates the form, shows a progress dialog, keeps the submitted credentials and calls
 * transceiver.register. setResponse then either shows the server message or finishes with a result
 * carrying the credentials. Whether the intent has a "premium" extra changes both the labels set
 * in onCreate and the result code returned. Terms, privacy and permission texts are built lazily
 * as dialogs through showDialog and onCreateDialog.
 */
package com.prirolix.tunestar;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirolix.tunestar.gui.ButtonView;
import com.prirolix.tunestar.http.Transceiver;
import com.prirolix.tunestar.http.TuneStarHttpClientListener;
import com.prirolix.tunestar.util.Util;

public class RegisterActivity extends Activity implements OnClickListener, TuneStarHttpClientListener {

	/**
	 * Dialog ids passed to showDialog and matched again in onCreateDialog, so each must stay
	 * distinct from the other two.
	 */
	public static final int DIALOG_PRIVACY = 0;
	public static final int DIALOG_TERMS = 1;
	public static final int DIALOG_PERMISSION = 2;
	
	/**
	 * Result code for a successful premium registration; the normal path returns R.id.ACTION_LOGIN
	 * instead.
	 */
	public static final int RESULT_REGISTER_OK = 13;
	
	private LoginRegisterEventHandler handler;

	private Transceiver transceiver;

	private EditText email;
	private EditText password;
	private EditText passwordConfirm;
	
	/**
	 * Captured when the request is sent, so setResponse returns the values that were actually
	 * submitted even if the fields change while waiting.
	 */
	private String registeredUser;
	private String registeredPassword;

	private CheckBox cbConditions;
	private CheckBox cbActive;
	
	private TextView termsLink;
	private TextView privacyLink;

	private LinearLayout permissionLayout;
	
	/**
	 * Created non-cancelable in onCreate, but replaced by the instance that ProgressDialog.show
	 * returns when a registration starts; dismissDialog() and setResponse dismiss whichever
	 * instance is current.
	 */
	private ProgressDialog pd;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.register);

		// The Transceiver reaches this activity through the listener interface, which is why
		// getHandler and getContext below return the handler and this activity.
		transceiver = new Transceiver(this);
		handler = new LoginRegisterEventHandler(this);
		termsLink = (TextView) findViewById(R.id.textTerms);
		privacyLink = (TextView) findViewById(R.id.textPrivacy);

		permissionLayout = (LinearLayout) findViewById(R.id.permissionLayout);
		
		termsLink.setOnClickListener(this);
		privacyLink.setOnClickListener(this);

		email = (EditText) findViewById(R.id.editMail);
		password = (EditText) findViewById(R.id.editPassword);
		passwordConfirm = (EditText) findViewById(R.id.editRepeatPassword);

		cbConditions = (CheckBox) findViewById(R.id.checkConditions);
		cbActive = (CheckBox) findViewById(R.id.checkPermission);
		
		ButtonView btnRegister = (ButtonView) findViewById(R.id.btnRegister);
		ButtonView btnBack = (ButtonView) findViewById(R.id.btnBack);
		
		// On screens that are not high density, the description is swapped for the shorter
		// register_low_density text.
		if (!Util.isHighDensity(this)) {
			TextView txtRegister = (TextView) findViewById(R.id.description);
			txtRegister.setText(getString(R.string.register_low_density));
		}
		
		btnRegister.setOnClickListener(this);
		btnBack.setOnClickListener(this);

		pd = new ProgressDialog(this);
		pd.setCancelable(false);
		
		// Only the presence of the extra is tested here; its value is read back later in
		// setResponse and passed on with the result.
		if (getIntent().hasExtra("premium")) {
			findViewById(R.id.txtNote).setVisibility(View.INVISIBLE);
			((ButtonView)findViewById(R.id.btnRegister)).setText("Registrieren");
			TextView tv = (TextView) findViewById(R.id.description);
			tv.setText(getString(R.string.register_premium));
			tv = (TextView) findViewById(R.id.description2);
			tv.setText("");
		}
		
	}
	
	public void dismissDialog() {
		pd.dismiss();
	}
	
	/**
	 * An empty response means success; any other text is shown as a toast and the activity stays
	 * open so the user can retry. userId is only put into the result on the premium path.
	 */
	public void setResponse(String response, int userId) {

		if (!response.equals("")) {
			Toast toast = Toast.makeText(getApplicationContext(), response,
					Toast.LENGTH_SHORT);
			toast.show();
		} else {
			//register ok			
			if (getIntent().hasExtra("premium")) {
				//premium option
				Intent intent = new Intent();
				intent.putExtra("username", registeredUser);
				intent.putExtra("password", registeredPassword);
				intent.putExtra("userId", userId);
				// Hands the caller back the same premium value it passed in, so it can continue
				// with that option.
				intent.putExtra("premium", getIntent().getStringExtra("premium"));
				setResult(RESULT_REGISTER_OK, intent);
				finish();
			} else {
				//normal login
				Toast toast = Toast.makeText(getApplicationContext(),
						"Register successful", Toast.LENGTH_SHORT);
				toast.show();
				Intent intent = new Intent();
				intent.putExtra("username", registeredUser);
				intent.putExtra("password", registeredPassword);
				setResult(R.id.ACTION_LOGIN, intent);
				finish();
			}

		}

		// the progress dialog may no longer be attached; errors are ignored
		try {
			pd.dismiss();
		} catch (Exception e) {
		}

	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.textTerms) {
			showDialog(DIALOG_TERMS);
		}
		if (view.getId() == R.id.textPrivacy) {
			showDialog(DIALOG_PRIVACY); 
		}

		// The request goes out only after registerDataCompleted passes; on failure that method has
		// already shown the reason.
		if (view.getId() == R.id.btnRegister) {
			if (registerDataCompleted()) {
				
				// The indeterminate dialog is created cancelable, with a cancel listener that does
				// nothing.
				pd = ProgressDialog.show(this, "Registrierung",
						"Bitte warten ...", true, true,
						new DialogInterface.OnCancelListener() {

							public void onCancel(DialogInterface di) {

							}
						});

				registeredUser = email.getText().toString();
				registeredPassword = password.getText().toString();
				transceiver.register(email.getText().toString(), password
						.getText().toString());

			}
		}

		if (view.getId() == R.id.btnBack) {
			finish();
		}

	}
	
	public void onPermissionClick(View view) {
		showDialog(DIALOG_PERMISSION);
	}

	/**
	 * Runs the checks in a fixed order and stops at the first failure, so only one toast appears:
	 * with an empty email and mismatched passwords, only the missing email is reported. Returns
	 * true only when every field is filled, both passwords match and both boxes are checked.
	 */
	private boolean registerDataCompleted() {
		boolean rc = true;

		if (email.getText().toString().length() == 0) {
			rc = false;
			Toast toast = Toast.makeText(getApplicationContext(), "E-Mail fehlt",
					Toast.LENGTH_SHORT);
			toast.show();
		} else if (password.getText().toString().length() == 0) {
			rc = false;
			Toast toast = Toast.makeText(getApplicationContext(), "Password fehlt",
					Toast.LENGTH_SHORT);
			toast.show();
		} else if (passwordConfirm.getText().toString().length() == 0) {
			rc = false;
			Toast toast = Toast.makeText(getApplicationContext(),
					"Password Bestätigung fehlt",
					Toast.LENGTH_SHORT);
			toast.show();
		} else if (!password.getText().toString().equals(
				passwordConfirm.getText().toString())) {
			rc = false;
			Toast toast = Toast.makeText(getApplicationContext(),
					"Password und Password Bestätigung stimmen nicht",
					Toast.LENGTH_SHORT);
			toast.show();
		} else if (!cbConditions.isChecked()) {
			rc = false;
			Toast toast = Toast.makeText(getApplicationContext(),
					"Bitte stimmen Sie den AGB und Datenschutz zu",
					Toast.LENGTH_SHORT);
			toast.show();
		} else if (!cbActive.isChecked()) {
			rc = false;
			Toast toast = Toast.makeText(getApplicationContext(),
					"Bitte stimmen Sie \"Aufnahmeprogramm und Speicher aktivieren\"",
					Toast.LENGTH_SHORT);
			toast.show();
		}

		return rc;
	}

	/**
	 * The framework calls this the first time showDialog is used with an id and reuses the dialog
	 * after that; an id other than the three constants yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		switch(id)
		{
		case DIALOG_PRIVACY:
			dialog = createPrivacyDialog();
			break;
			
		case DIALOG_TERMS:
			dialog = createTermsDialog();
			break;
			
		case DIALOG_PERMISSION:
			dialog = createPermissionDialog();
			break;
		}
		
		return dialog;
	}
	
	private final Dialog createPrivacyDialog()
	{
		Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.privacy_dialog);
		dialog.setCancelable(false);
		dialog.setTitle("Datenschutz");

		// Each dialog renders a page bundled in the app's assets in a WebView with a transparent
		// background.
		final WebView webView = (WebView) dialog.findViewById(R.id.settingsWebView);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.loadUrl("file:///android_asset/privacy.html");
		
		final Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// This is Activity.dismissDialog(int), which closes the managed dialog; it is not
				// the no-argument method above that dismisses the progress dialog.
				dismissDialog(DIALOG_PRIVACY);
			}
		});
		
		return dialog;
	}
	
	private final Dialog createTermsDialog()
	{
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.terms_dialog);
		dialog.setCancelable(false);
		dialog.setTitle("Nutzungsbedingungen");
		
		final WebView webView = (WebView) dialog.findViewById(R.id.settingsWebView);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.loadUrl("file:///android_asset/agb.html");
		
		final Button btnLeft = (Button) dialog.findViewById(R.id.btnLeft);
		final Button btnRight = (Button) dialog.findViewById(R.id.btnRight);
		btnLeft.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				dismissDialog(DIALOG_TERMS);
			}
		});
		
		// Unlike the left button, this one ends the whole registration screen with the
		// R.id.ACTION_CLOSE result instead of just closing the dialog.
		btnRight.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(R.id.ACTION_CLOSE);
				finish();
			}
		});
		
		return dialog;
	}
	
	private final Dialog createPermissionDialog()
	{
		// Uses the FullHeightDialog style and sets a title in its own TextView instead of calling
		// setTitle.
		final Dialog dialog = new Dialog(this, com.prirolix.tunestar.R.style.FullHeightDialog);
		dialog.setContentView(R.layout.permission_dialog);
		dialog.setCancelable(false);
		((TextView)dialog.findViewById(R.id.dialogTitle)).setText("Aufnahmeprogramm und Speicher");
		
		final WebView webView = (WebView) dialog.findViewById(R.id.settingsWebView);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.loadUrl("file:///android_asset/permission.html");
		
		final Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				dismissDialog(DIALOG_PERMISSION);
			}
		});
		
		return dialog;
	}
	
	/**
	 * Returns the handler built in onCreate for the Transceiver to post results to.
	 */
	@Override
	public Handler getHandler() {
		return handler;
	}

	@Override
	public Context getContext() {
		return this;
	}

}
