package com.prirolix.tunestar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.prirolix.tunestar.http.Transceiver;
import com.prirolix.tunestar.http.TuneStarHttpClientListener;
import com.prirolix.tunestar.service.TuneStarService;
import com.prirolix.tunestar.util.Util;

/**
 * Buys Premium by mobile number: the number goes to the billing service, which sends a code by
 * SMS; the service's SmsReceiver catches it and the code completes the purchase. The member then
 * logs in again, since only the login tells the new tier. Ends with result 13 when bought.
 * Without an account the free registration (in its premium form) comes first.
 */
public class PremiumActivity extends Activity implements TuneStarHttpClientListener {

	static final String ABO_TYPE = "gold";
	static final int RESULT_UPGRADED = 13;

	private PremiumEventHandler handler;
	private Transceiver transceiver;
	private String user, password, facebookId, facebookToken, msisdn;
	private int userId, newUser;
	private boolean codeSent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.premium);
		handler = new PremiumEventHandler(this);
		transceiver = new Transceiver(this);
		if (TuneStarUser.user != null && (TuneStar.isLoggedIn || getIntent().hasExtra("password")
				|| getIntent().hasExtra("facebookToken"))) {
			user = TuneStarUser.user.getUserName();
			userId = TuneStarUser.user.getUserId();
			password = getIntent().hasExtra("password") ? getIntent().getStringExtra("password") : TuneStarUser.user.getPassword();
			facebookId = getIntent().hasExtra("facebookId") ? getIntent().getStringExtra("facebookId") : TuneStarUser.user.getFacebookId();
			facebookToken = getIntent().hasExtra("facebookToken") ? getIntent().getStringExtra("facebookToken")
					: TuneStar.getApp().getFacebookToken(user);
		} else {
			startActivityForResult(new Intent(this, RegisterActivity.class).putExtra("premium", ABO_TYPE), 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RegisterActivity.RESULT_REGISTER_OK) {
			user = data.getStringExtra("username");
			password = data.getStringExtra("password");
			userId = data.getIntExtra("userId", 0);
			newUser = 1;
		} else {
			setResult(resultCode);
			finish();
		}
	}

	/** Next: the mobile number goes to the billing service. */
	public void onOkClick(View v) {
		msisdn = Util.fixMsisdn(((EditText) findViewById(R.id.editHandy)).getText().toString());
		if (!Util.isValidMsisdn(msisdn)) {
			Toast.makeText(this, getString(R.string.check_msisdn), Toast.LENGTH_LONG).show();
			return;
		}
		setContentView(R.layout.premium2);
		transceiver.registerPremium(msisdn, null, userId, newUser, ABO_TYPE, "android", null);
	}

	public void onCancelClick(View v) {
		finish();
	}

	/** The billing service's reply: to the number (code sent), then to the code (bought or not). */
	public void setPremiumResponse(String response) {
		if (response == null || !response.trim().equals("OK")) {
			failed();
		} else if (!codeSent) {
			codeSent = true;
			expectSms();
		} else if (password != null && password.length() > 0) {
			transceiver.logIn(user, password);
		} else {
			transceiver.facebookLogIn(facebookId, user, facebookToken);
		}
	}

	/** Has the service's SmsReceiver wait for the code, with this screen as the one to tell. */
	private void expectSms() {
		try {
			Message msg = Message.obtain(null, TuneStarService.MSG_EXPECT_SMS, 1, 0);
			msg.replyTo = new Messenger(handler);
			TuneStar.getApp().getService().send(msg);
		} catch (Exception e) {
			TuneStar.logError("send message to service: " + e.toString());
			failed();
		}
	}

	public void setSmsCode(String md5) {
		if (codeSent)
			transceiver.registerPremium(msisdn, md5, userId, newUser, ABO_TYPE, "android", null);
	}

	/** The new login; "" is success, then the credits close the purchase. */
	public void setLogin(String reply) {
		if (reply.equals(""))
			transceiver.getCredit();
		else
			failed();
	}

	public void setCredit() {
		TuneStarUser.user.setPassword(password);
		TuneStar.getApp().writeDb(false);
		TuneStar.isLoggedIn = true;
		Toast.makeText(getApplicationContext(), getString(R.string.register_premium_finish), Toast.LENGTH_LONG).show();
		setResult(RESULT_UPGRADED);
		finish();
	}

	private void failed() {
		Toast.makeText(getApplicationContext(), getString(R.string.register_error), Toast.LENGTH_LONG).show();
		finish();
	}

	String getAccount() {
		return user;
	}

	public Handler getHandler() {
		return handler;
	}

	public Context getContext() {
		return this;
	}
}
