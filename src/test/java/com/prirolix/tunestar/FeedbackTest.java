/*
 * Opens the feedback dialog from the home menu, follows its buttons to the feedback, answers and
 * support screens, and checks what the stub server records. last() reads the newest entry the
 * server keeps, and the count taken before a send keeps the check independent of entries from
 * earlier tests. One test stops the server to show that a failed support send leaves the form open
 * for a retry.
 */
package com.prirolix.tunestar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stub.StoreServer;

/** Feedback: writing it, reading the staff's answers, and the support form. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	/** Opens the screen behind one of the feedback dialog's buttons. */
	static <T extends android.app.Activity> T fromDialog(HomeActivity home, int button, Class<T> cls) {
		App.menu(home, "Feedback");
		// The button is found in the latest dialog, the one the menu item has just opened.
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		return App.next(home, cls);
	}

	private static StoreServer.Feedback last() {
		List<StoreServer.Feedback> all = App.server().feedback;
		// Throws when nothing has been sent; callers use it only after a send has finished.
		return all.get(all.size() - 1);
	}

	@Test
	public void feedbackIsSentWithItsKindAndTheMembersId() throws Exception {
		HomeActivity home = App.startLoggedIn("feedback@tunestar.example", "bronze");
		FeedbackActivity feedback = fromDialog(home, R.id.btnRight, FeedbackActivity.class);
		feedback.onSendClick(null);
		// Checks come in order, title first and then description, each with its own toast.
		assertEquals("Betreff fehlt", ShadowToast.getTextOfLatestToast());
		App.type(feedback, R.id.feedbackTitle, "Tolle App");
		feedback.onSendClick(null);
		assertEquals("Beschreibung fehlt", ShadowToast.getTextOfLatestToast());
		App.type(feedback, R.id.feedbackDescription, "Mehr Dance bitte");
		((Spinner) feedback.findViewById(R.id.spinner)).setSelection(2);
		App.settle(() -> true);
		// Counted just before sending, so exactly one new entry is expected however many exist.
		int sent = App.server().feedback.size();
		feedback.onSendClick(null);
		App.settle(() -> feedback.isFinishing());
		assertEquals("Deine Nachtricht wurde erfolgreich gesendet ", ShadowToast.getTextOfLatestToast());
		assertEquals(sent + 1, App.server().feedback.size());
		// Spinner position 2 is sent as the issue "idea", and the member's id is sent as text.
		assertEquals(List.of("idea", "Tolle App", "Mehr Dance bitte", "" + TuneStarUser.user.getUserId()),
				List.of(last().issue, last().title, last().description, last().userId));
	}

	@Test
	public void answersListTheQuestionsWithTheStaffsAnswers() throws Exception {
		HomeActivity home = App.start();
		FeedbackActivity feedback = fromDialog(home, R.id.btnRight, FeedbackActivity.class);
		App.type(feedback, R.id.feedbackTitle, "Offline hören?");
		App.type(feedback, R.id.feedbackDescription, "Geht das ohne Netz?");
		feedback.onSendClick(null);
		App.settle(() -> feedback.isFinishing());
		// Sent while logged out, the entry has no user id.
		assertEquals(null, last().userId);
		App.server().answer("Offline hören?", "Ja, geladene Songs spielen auch offline.");
		// the charts were open before: the answers are fetched all the same
		TuneStar.filterChartsData.put("Single Charts", new java.util.ArrayList<com.prirolix.tunestar.adapter.ChartsEntry>());
		AnswerActivity answers = fromDialog(home, R.id.btnLeft, AnswerActivity.class);
		App.idle(answers);
		ExpandableListView list = answers.getExpandableListView();
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// The newest question is the last group, since earlier tests may have sent feedback too.
		int last = adapter.getGroupCount() - 1;
		TextView question = (TextView) adapter.getGroupView(last, false, null, list).findViewById(R.id.feedbackQuestion);
		// The group shows the description that was sent, while the answer was filed under the
		// title.
		assertEquals("Geht das ohne Netz?", question.getText().toString());
		TextView answer = (TextView) adapter.getChildView(last, 0, true, null, list).findViewById(R.id.feedbackAnswer);
		assertEquals("Ja, geladene Songs spielen auch offline.", answer.getText().toString());
	}

	@Test
	public void supportFormIsSentWithTheMobileNumber() throws Exception {
		SupportActivity support = fromDialog(App.start(), R.id.btnCenter, SupportActivity.class);
		support.onSendClick(null);
		// With the fields empty the form is refused before anything is sent.
		assertEquals("Betreff und Nachricht bitte ausfüllen", ShadowToast.getTextOfLatestToast());
		App.type(support, R.id.editHandy, "0171 1234567");
		App.type(support, R.id.editTitle, "Download hängt");
		App.type(support, R.id.editMessage, "Song 3 lädt nicht.");
		App.server().stop();
		try {
			support.onSendClick(null);
			// String.valueOf turns a missing toast into "null", so startsWith cannot throw while
			// waiting.
			App.settle(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Deine Nachricht konnte"));
		} finally {
			App.server().restart();
		}
		// A failed send keeps the form open with its fields filled.
		assertFalse(support.isFinishing());
		support.onSendClick(null);
		App.settle(() -> support.isFinishing());
		assertEquals("support", last().issue);
		// The mobile number travels inside the description, next to the message.
		assertTrue(last().description.contains("Song 3 lädt nicht.") && last().description.contains("0171 1234567"));
	}
}
