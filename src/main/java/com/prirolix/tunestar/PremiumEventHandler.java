/*
 * Routes each reply Bundle to PremiumActivity by its "action" int: the premium registration reply,
 * the SMS code, a login result and a credits refresh. Bundles with any other action are ignored.
 */
package com.prirolix.tunestar;

import android.os.Bundle;

import com.prirolix.tunestar.util.TuneStarXmlParser;

/**
 * Handles the replies for PremiumActivity: the billing service, the code SMS the playback
 * service passes on, and the new login with its credits.
 */
public class PremiumEventHandler extends BaseHandler {

	private PremiumActivity activity;

	public PremiumEventHandler(PremiumActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onMessageReceived(Bundle bundle) {
		int action = bundle.getInt("action");
		if (action == R.id.ACTION_REGISTER_PREMIUM) {
			activity.setPremiumResponse(bundle.getString("response"));
		} else if (action == R.id.ACTION_SMS_RECEIVED) {
			activity.setSmsCode(bundle.getString("md5"));
		} else if (action == R.id.ACTION_SIGN_IN || action == R.id.ACTION_FACEBOOK_LOGIN) {
			// A "reason" key means the request failed, and its text goes to setLogin as it is.
			// Otherwise the login XML is parsed with the activity's account and the reply's
			// cookie.
			activity.setLogin(bundle.containsKey("reason") ? bundle.getString("reason")
					: TuneStarXmlParser.parseXmlFromLoginRegister(bundle.getString("xml"), action, activity.getAccount(),
							bundle.getString("cookie"), null));
		} else if (action == R.id.ACTION_GET_CREDITS) {
			// The credits XML is parsed only when no failure reason came, but setCredit is called
			// in both cases.
			if (!bundle.containsKey("reason"))
				TuneStarXmlParser.parseXmlFromLoginRegister(bundle.getString("xml"), action, null, null, null);
			activity.setCredit();
		}
	}
}
