/*
 * Runs the login screen, with a password path and a Facebook path. Email and password go to
 * transceiver.logIn, and setResponse takes the reply. The Facebook button authorizes with the
 * email permission and reads the profile. The setFacebook methods each take one server reply and
 * either issue the next Transceiver request or stop. Those callbacks share the progress dialog,
 * the Facebook fields and the flags. Failure branches dismiss pd and show a toast, and success
 * branches end in transceiver.getCredit, while setCredit records the login and finishes with
 * ACTION_LOGIN. Results from the membership, premium and Facebook screens come back through
 * onActivityResult. A returned intent carrying username and password triggers an automatic login
 * in onResume.
 */
package com.prirolix.tunestar;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.prirolix.tunestar.gui.ButtonView;
import com.prirolix.tunestar.http.Transceiver;
import com.prirolix.tunestar.http.TuneStarHttpClientListener;
import com.prirolix.tunestar.util.TuneStarXmlParser;
import com.prirolix.tunestar.util.Util;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LoginActivity extends Activity implements  View.OnClickListener, 
														TuneStarHttpClientListener,
														MenuItem.OnMenuItemClickListener {

	private LoginRegisterEventHandler handler;
	private Transceiver transceiver;
	/**
	 * Same object as this, kept for the anonymous Facebook listener and the logout thread.
	 */
	private LoginActivity activity;
	private EditText email;
	private EditText password;
	
	private Facebook facebook;
	private ImageButton btnFacebook;
	/**
	 * Progress dialog shared by every request chain; the click and credential handlers replace the
	 * initial instance with a shown, cancelable one whose cancel listener does nothing.
	 */
	private ProgressDialog pd;
	/**
	 * Set when a new Facebook token was obtained, so a successful Facebook login saves it with the
	 * current date through updateFacebookToken.
	 */
	private boolean updateToken;
	/**
	 * Guards the single retry in setFacebookId with a new secret; cleared on each Facebook button
	 * click.
	 */
	private boolean updateKey; 
	private String facebookToken;
	private String facebookId;
	private String facebookMail;
	/**
	 * Permissions requested during Facebook authorization.
	 */
	private static final String[] PERMS = new String[] { "email" };
	/**
	 * When true, a token received in setFacebookId goes straight to facebookLogIn instead of
	 * transceiver.setFacebookId.
	 */
	private boolean skipSetFacebookId;
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
       	setContentView(R.layout.login);
       	activity = this;
       	
       	// Both are bound to this activity, which returns the handler through getHandler.
       	transceiver = new Transceiver(this);
       	handler = new LoginRegisterEventHandler(this);
       	
       	email = (EditText)findViewById(R.id.editLogin); 
       	password = (EditText)findViewById(R.id.editPassword);
       	email.requestFocus();
		
		ButtonView btnLogin = (ButtonView)findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(this);
		ButtonView btnRegister = (ButtonView)findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(this);
		ButtonView btnFunction = (ButtonView)findViewById(R.id.btnFunction);
		btnFunction.setOnClickListener(this);
		btnFacebook = (ImageButton)findViewById(R.id.btnFacebook);
		btnFacebook.setOnClickListener(this);
		
		facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		
		// Gives pd a value from the start, so a dismiss before any request has a dialog to act on.
		pd = new ProgressDialog(this);
		pd.setCancelable(false);
		
		// The record extra only adds a toast asking the user to log in or register before
		// recording.
		if(getIntent().hasExtra("record")) {
			Toast toast = Toast.makeText(getApplicationContext(), "Bitte einloggen oder registrieren um die Songs aufnehmen zu können!", Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	public void dismissDialog() {
		pd.dismiss();
	}
	
	/**
	 * Failures from dismiss are logged and do not stop the login; then the database write, the
	 * global logged-in flag and the ACTION_LOGIN result all come before finish.
	 */
	public void setCredit(String credit) {
		try {
			pd.dismiss();
		} catch(Exception e) { TuneStar.logError(e.toString()); }
		
		TuneStar.getApp().writeDb(false);
		TuneStar.isLoggedIn = true;
		setResult(R.id.ACTION_LOGIN);
		finish();
	}
	
	/**
	 * A reply containing Exception ends with a toast, and any other non-empty reply restarts the
	 * key and token requests. An empty reply is success and is handled like the password path,
	 * except that the stored password is cleared, the Facebook id is kept and a newly fetched
	 * token is saved.
	 */
	public void setFacebookResponse(String replay, String facebookToken) {
		if(!replay.equals("")) {
			if(replay.contains("Exception")) {
				pd.dismiss();
				Toast toast = Toast.makeText(getApplicationContext(), 
											 "Keine Verbindung zu Facebook möglich. Bitte probiere es später noch einmal!", Toast.LENGTH_LONG);
				toast.show();
			} else {
				if(TuneStarSettings.settings.getKey().length() == 0) transceiver.getNewSecret();
				else {
					String token = Util.getSHA1Hash();
					if(token.length() > 0) transceiver.getAuthToken(token);
					else {
						pd.dismiss();
						Toast toast = Toast.makeText(getApplicationContext(), 
													 "Keine Verbindung zu Facebook möglich. Bitte probiere es später noch einmal!", Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
		} else {
			// When the user is marked off, MembershipActivity is started with the token and id
			// instead of finishing the login.
			if(TuneStarUser.user.isOff()) {
				pd.dismiss();
				Toast toast = Toast.makeText(getApplicationContext(), "Deine Mitgliedschaft ist abgelaufen", Toast.LENGTH_LONG);
				toast.show();
				Intent intent = new Intent(LoginActivity.this, MembershipActivity.class);
				intent.putExtra("facebookToken", facebookToken);
				intent.putExtra("facebookId", facebookId);
				startActivityForResult(intent, 0);
			} else {
				updateLastLoginData();
				TuneStarUser.user.setPassword("");
				TuneStarUser.user.setFacebookId(facebookId);
				if(updateToken) TuneStar.getApp().updateFacebookToken(facebookMail, facebookToken, Util.getCurrentFacebookDate());
				
				transceiver.getCredit();
			}
		}
	}
	
	/**
	 * An empty reply means no secret and stops with a toast; otherwise the new key feeds the auth
	 * token request.
	 */
	public void setFacebookSecret(String replay) {
		if(replay.length() == 0) {
			pd.dismiss();
			Toast toast = Toast.makeText(getApplicationContext(), 
										 "Keine Verbindung zu Facebook möglich. Bitte probiere es später noch einmal!", Toast.LENGTH_LONG);
			toast.show();
		} else {
			// The key is kept in settings and in the database before getSHA1Hash builds the token.
			TuneStarSettings.settings.setKey(replay);
			TuneStar.getApp().updateKey(replay);
			
			// An empty hash is treated as failure rather than sent.
			String token = Util.getSHA1Hash();
			if(token.length() > 0) transceiver.getAuthToken(token);
			else {
				pd.dismiss();
				Toast toast = Toast.makeText(getApplicationContext(), 
										 	 "Keine Verbindung zu Facebook möglich. Bitte probiere es später noch einmal!", Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}
	
	/**
	 * A non-empty reply is kept as facebookToken and marked for saving; skipSetFacebookId, set by
	 * setFacebookCredentials or setFacebookRegistration, decides which request follows.
	 */
	public void setFacebookId(String replay) {
		if(replay.length() == 0) {
			// retry once with a fresh secret before giving up
			if(!updateKey) {
				updateKey = true;
				transceiver.getNewSecret();
			} else {
				pd.dismiss();
				Toast toast = Toast.makeText(getApplicationContext(), 
											 "Keine Verbindung zu Facebook möglich. Bitte probiere es später noch einmal!", Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			updateToken = true;
			facebookToken = replay; 
			if(skipSetFacebookId) {
				transceiver.facebookLogIn(facebookId, facebookMail, facebookToken);
			} else transceiver.setFacebookId(replay, facebookId, facebookMail);
		}
	}
	
	/**
	 * Here an empty reply is the success case and leads to facebookLogIn with the stored id, mail
	 * and token; any text stops with a toast.
	 */
	public void setFacebookActivation(String replay) {
		if(replay.length() == 0) {
			transceiver.facebookLogIn(facebookId, facebookMail, facebookToken);
		} else {
			pd.dismiss();
			Toast toast = Toast.makeText(getApplicationContext(), 
										 "Keine Verbindung zu Facebook möglich. Bitte probiere es später noch einmal!", Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	/**
	 * A non-empty stringValue is shown as the message and ends the chain. Otherwise
	 * rw.booleanValue sets skipSetFacebookId, the token is marked for saving, and the same
	 * key-then-token requests start as in setFacebookCredentials.
	 */
	public void setFacebookRegistration(TuneStarXmlParser.ResultWrapper rw) {
		if(rw.stringValue.length() > 0) {
			pd.dismiss();
			Toast toast = Toast.makeText(getApplicationContext(), rw.stringValue, Toast.LENGTH_SHORT);
			toast.show();
		} else {
			skipSetFacebookId = rw.booleanValue;
			updateToken = true;
			if(TuneStarSettings.settings.getKey().length() == 0) transceiver.getNewSecret();
			else {
				String token = Util.getSHA1Hash();
				if(token.length() > 0) transceiver.getAuthToken(token);
				else {
					pd.dismiss();
					Toast toast = Toast.makeText(getApplicationContext(), 
												 "Keine Verbindung zu Facebook möglich. Bitte probiere es später noch einmal!", Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
	}
	
	/**
	 * Facebook login replies go to setFacebookResponse. For the password login any non-empty reply
	 * is shown as the error text. Example: with reply "" and a user not marked off, the last-login
	 * record is updated, the typed password is kept on the user and credit is requested.
	 */
	public void setResponse(String replay, int action, String facebookToken) {
		if(action == R.id.ACTION_FACEBOOK_LOGIN) {
			setFacebookResponse(replay, facebookToken);
		} else {
			if(!replay.equals("")) {
				pd.dismiss();
				Toast toast = Toast.makeText(getApplicationContext(), replay, Toast.LENGTH_SHORT);
				toast.show();
			} else {
				if(TuneStarUser.user.isOff()) {
					pd.dismiss();
					Toast toast = Toast.makeText(getApplicationContext(), "Deine Mitgliedschaft ist abgelaufen", Toast.LENGTH_LONG);
					toast.show();
					Intent intent = new Intent(LoginActivity.this, MembershipActivity.class);
					intent.putExtra("password", password.getText().toString());
					startActivityForResult(intent, 0);
				} else {
					updateLastLoginData();
					TuneStarUser.user.setPassword(password.getText().toString());
					transceiver.getCredit();
				}
			}
		}
	}
	
	/**
	 * Stores the current date and time as two ints: yyyyMMdd yields an eight-digit value that fits
	 * in an int, and HHmmss such as 093015 parses to 93015, losing the leading zero. A parse
	 * failure stores 0 for that part.
	 */
	public static void updateLastLoginData() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat stf = new SimpleDateFormat("HHmmss");
		String date = sdf.format(cal.getTime());
		int dateLastLogin = 0;
		try {dateLastLogin = Integer.parseInt(date);} catch(NumberFormatException nfe) { dateLastLogin = 0; }
		String time = stf.format(cal.getTime());
		int timeLastLogin = 0;
		try {timeLastLogin = Integer.parseInt(time);} catch(NumberFormatException nfe) { timeLastLogin = 0; }
		
		TuneStar.getApp().updateLogin(dateLastLogin, timeLastLogin);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btnLogin) {
			// Only a filled form shows progress and sends the login; otherwise dataLoginInserted
			// has already shown the reason.
			if(dataLoginInserted()) {
				pd = ProgressDialog.show(LoginActivity.this, "Login", "Bitte warten ...", true, true,
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
							}
						});
				transceiver.logIn(email.getText().toString(), password.getText().toString());
			}
		}
		if (v.getId() == R.id.btnRegister) {
			Intent intent = new Intent(this, MembershipActivity.class);
			// Request code 0; the membership screen's result is handled in onActivityResult.
			startActivityForResult(intent, 0);
		}
		if (v.getId() == R.id.btnFunction) {
			Intent intent = new Intent(this, FunctionActivity.class);
			startActivity(intent);
		}
		
		if(v.getId() == R.id.btnFacebook) {
			FlurryAgent.onEvent("Click Facebook Connect");
			// Each connect attempt starts with fresh retry and token-save flags.
			updateKey = false;
			updateToken = false;
			
			facebook.authorize(this, PERMS, new Facebook.DialogListener() {
				
				 public void onComplete(Bundle values) {		
					  try {
						  // Fetches the current user's profile inside the callback and passes the
						  // raw response, together with this activity, to the parser.
						  String result = facebook.request("me");
						  TuneStarXmlParser.parseJSONFromFacebook(activity, result);
						  TuneStar.log(result);
					  } catch (MalformedURLException e) {
					  } catch (IOException e) {
					  }
				 }
	
				 public void onFacebookError(FacebookError error) {
					 Toast toast = Toast.makeText(getApplicationContext(), "Error : " + error.getMessage(), Toast.LENGTH_LONG);
					 toast.show();
				 }
	
				 public void onError(DialogError e) {
					 Toast toast = Toast.makeText(getApplicationContext(), "Error : " + e.getMessage(), Toast.LENGTH_LONG);
					 toast.show();
				 }
	
				 public void onCancel() {
					 Toast toast = Toast.makeText(getApplicationContext(), "Request canceled", Toast.LENGTH_LONG);
					 toast.show();
				 }
			});
		}
	}
	
	/**
	 * Email is checked first, so at most one toast appears; the password is checked only when the
	 * first field is filled.
	 */
	private boolean dataLoginInserted() {
		boolean inserted = true;
		
		if(email.getText().length() == 0){
               Toast toast = Toast.makeText(getApplicationContext(), "Bitte Handynummer oder E-Mail Adresse eingeben", Toast.LENGTH_SHORT);
               toast.show();
               inserted = false;
		} else {
			if(password.getText().length() == 0) {
				Toast toast = Toast.makeText(getApplicationContext(), "Passwort bitte eingeben", Toast.LENGTH_SHORT);
				toast.show();
				inserted = false;
			}
		}
		
		return inserted;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// onActivityResult runs before onResume, so an ACTION_LOGIN result whose intent carries
		// username and password, installed there by setIntent, logs in here automatically; a
		// launching intent with both extras does the same.
		if(getIntent().hasExtra("username") && getIntent().hasExtra("password")) {
			pd = ProgressDialog.show(LoginActivity.this, "Login", "Bitte warten ...", true, true,
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
						}
					});
			email.setText(getIntent().getStringExtra("username"));
			password.setText(getIntent().getStringExtra("password"));
			transceiver.logIn(email.getText().toString(), password.getText().toString());
		}
	}
		
	public void facebookLogout() {
		// Logout runs on a separate thread and any exception is dropped, so the caller returns at
		// once.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					facebook.logout(activity);
				} catch(Exception e) {}
		    }
		});
		t.start();
	}
	
	public void setFacebookCredentials(String id, String mail) {
		TuneStar.log("Id : " + id);
		TuneStar.log("Mail : " + mail);
		
		facebookId = id;
		facebookMail = mail;
		// Progress is shown only when both id and mail arrived; if either is missing, only the
		// connection toast is shown.
		if(id != null && mail != null) {
			pd = ProgressDialog.show(LoginActivity.this, "Login", "Bitte warten ...", true, true,
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
				}
			});
			
			// no stored token: register; token from today: reuse it; otherwise fetch a new one
			String date = TuneStar.getApp().getFacebookDate(mail);
			if(date.equals("")) transceiver.registerFromFacebook(mail, Util.getPassword(), id);
			else if(date.equals(Util.getCurrentFacebookDate())) {
				facebookToken = TuneStar.getApp().getFacebookToken(mail);
				transceiver.facebookLogIn(id, mail, facebookToken);
			} else {
				// An older stored token is replaced: the new one goes straight to facebookLogIn
				// and is saved once that login succeeds.
				skipSetFacebookId = true;
				updateToken = true;
				if(TuneStarSettings.settings.getKey().length() == 0) transceiver.getNewSecret();
				else {
					String token = Util.getSHA1Hash();
					if(token.length() > 0) transceiver.getAuthToken(token);
					else {
						pd.dismiss();
						Toast toast = Toast.makeText(getApplicationContext(), 
													 "Keine Verbindung zu Facebook möglich. Bitte probiere es später noch einmal!", Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
		} else {
			Toast toast = Toast.makeText(getApplicationContext(), 
										 "Keine Verbindung zu Facebook möglich. Bitte probiere es später noch einmal!", Toast.LENGTH_LONG);
		   toast.show();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Each visible period is one analytics session, closed again in onStop, and the Login
		// event is logged on every start.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent("Login");
		
	}
	 
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Single menu item with id 1; a click ends the screen with ACTION_CLOSE.
		menu.add(0, 1, 1, "Beenden").setOnMenuItemClickListener(this);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}
	
	public boolean onMenuItemClick(MenuItem item) {
		setResult(R.id.ACTION_CLOSE);
		finish();
		return true;
	}
	
	public void onInfoClick(View v) {
		// Id 1 is the only id onCreateDialog builds; that dialog shows the Facebook help page.
		showDialog(1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case 1:
				dialog = createInfoDialog();
				break;
			default :
				dialog = null;
		}
		return dialog;
	}
	
	private final Dialog createInfoDialog() {
		
		Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.help_dialog);
		dialog.setCancelable(true);
		
		((TextView)dialog.findViewById(R.id.dialogTitle)).setText("Facebook Login");
		WebView webView = (WebView)dialog.findViewById(R.id.infoWebView);
		webView.loadUrl("file:///android_asset/facebookhelp.html");
		
		Button btn = (Button)dialog.findViewById(R.id.btnDialog);
		btn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				dismissDialog(1);
			}
		});
		
		return dialog;
	}
	
	/**
	 * ACTION_CLOSE and RESULT_UPGRADED are passed on to this screen's caller, which finishes it;
	 * ACTION_LOGIN installs the returned intent so onResume can log in with its extras.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (resultCode == R.id.ACTION_CLOSE) {
			setResult(R.id.ACTION_CLOSE);
			finish();		
		} else if (resultCode == R.id.ACTION_LOGIN) {		
			if (data != null)
				setIntent(data);
		} else if (resultCode == PremiumActivity.RESULT_UPGRADED) {
			TuneStar.log("--- LoginActivity::upgrade ok, finishing ...");
			setResult(PremiumActivity.RESULT_UPGRADED);
			finish();
		}
		// Runs for every result that carries data, including the Facebook authorization screen's
		// own return, so the SDK can complete the authorize call started in onClick.
		if(data != null) facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	 /**
	  * Listener side of TuneStarHttpClientListener: returns the event handler created in onCreate,
	  * and getContext returns this activity.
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
