/*
 * Routes HTTP replies for the feedback and answer screens: the action in the bundle decides
 * whether the wrapped activity is treated as a FeedbackActivity or an AnswerActivity. A reason key
 * marks a failure, shown as a toast and logged; otherwise the xml entry is parsed by
 * TuneStarXmlParser and passed to the screen's setResponse.
 */
package com.prirolix.tunestar;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.prirolix.tunestar.util.TuneStarXmlParser;

public class FeedbackEventHandler extends BaseHandler {
	
	/**
	 * Must be a FeedbackActivity for send-feedback replies and an AnswerActivity for get-feedback
	 * replies, or the cast in onMessageReceived fails.
	 */
	private Activity activity;
	/**
	 * Set only when a send-feedback reply arrives, so feedbackOk and feedbackFailed always run
	 * after it is assigned.
	 */
	private FeedbackActivity feedback;
	private AnswerActivity answer;
	
	public FeedbackEventHandler(Activity a) {
		activity = a;
	}

	@Override
	public void onMessageReceived(Bundle bundle) {
		if (bundle.getInt("action") == R.id.ACTION_SEND_FEEDBACK) {
			feedback = (FeedbackActivity)activity;
			// A reason entry takes precedence, so a bundle carrying both reason and xml is treated
			// as a failure.
			if (bundle.containsKey("reason")) {
				feedbackFailed(bundle.getString("reason"));
			}
			else {
				feedbackOk(bundle.getString("xml"));
			}
		}
		if (bundle.getInt("action") == R.id.ACTION_GET_FEEDBACK) {
			answer = (AnswerActivity)activity;
			if (bundle.containsKey("reason")) {
				answerFailed(bundle.getString("reason"));
			}
			else {
				answerOk(bundle.getString("xml"));
			}
		}
	}

	private void feedbackOk(String result) {
		feedback.setResponse(TuneStarXmlParser.parseXmlFromFeedback(result));
		TuneStar.log("--- feedbackOk: " + result);
    }

    private void feedbackFailed(String reason) {
		Toast toast = Toast.makeText(feedback.getContext(), "Failed to send feedback : " + reason, Toast.LENGTH_SHORT);
		toast.show();
		TuneStar.logError("--- feedbackFailed: " + reason);
	}

	private void answerOk(String result) {
		answer.setResponse(TuneStarXmlParser.parseXmlFromAnswer(result));
		TuneStar.log("--- answerOk: " + result);
    }

    private void answerFailed(String reason) {
		Toast toast = Toast.makeText(answer.getContext(), "Failed to get answers : " + reason, Toast.LENGTH_SHORT);
		toast.show();
		TuneStar.logError("--- answerFailed: " + reason);
	}
}
