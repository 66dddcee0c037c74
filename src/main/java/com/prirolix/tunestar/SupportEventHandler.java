/*
 * Only ACTION_SEND_FEEDBACK is handled: on failure the "reason" text is passed on, otherwise the
 * parsed feedback XML. Every other action is dropped.
 */
package com.prirolix.tunestar;

import android.os.Bundle;

import com.prirolix.tunestar.util.TuneStarXmlParser;

/**
 * Hands the reply to the support message to SupportActivity.
 */
public class SupportEventHandler extends BaseHandler {

	private SupportActivity activity;

	public SupportEventHandler(SupportActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onMessageReceived(Bundle bundle) {
		if (bundle.getInt("action") == R.id.ACTION_SEND_FEEDBACK)
			activity.setResponse(bundle.containsKey("reason") ? bundle.getString("reason")
					: TuneStarXmlParser.parseXmlFromFeedback(bundle.getString("xml")));
	}
}
