/*
 * Drives a Premium purchase from the home menu through MembershipActivity to PremiumActivity, then
 * fakes the incoming SMS that carries the code the stub StoreServer issued for the typed number.
 * pdu builds raw SMS-DELIVER bytes and sms broadcasts them as SMS_RECEIVED. buy submits the number
 * and waits on the service receiver's expectSms flag, so each code SMS is sent only once the
 * receiver is set to expect it. The tests cover an unpaid number, a paid one, a second attempt
 * after a cancel, and a visitor without an account.
 */
package com.prirolix.tunestar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import stub.StoreServer;

/** Buying Premium by mobile number and the code SMS the service catches. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

	/**
	 * The international form that numbers typed as "0171 1234567" or "0171-123 45 67" must match,
	 * since the server's code and paid flag are looked up under this key.
	 */
	static final String MSISDN = "+491711234567";

	/** An SMS-DELIVER PDU (3GPP, no service centre, GSM 7-bit) from a numeric sender. */
	static byte[] pdu(String from, String text) {
		// Fields go out in order: service-centre length 0, first octet, address length counted in
		// digits, address type, the digit pairs, protocol identifier, data coding scheme 0 for the
		// 7-bit alphabet, a fixed seven-byte timestamp, the user-data length, then the packed
		// text.
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		p.write(0x00);
		p.write(0x04);
		p.write(from.length());
		p.write(0x81);
		// An odd digit count is padded with F so the loop below reads whole pairs: "12345" becomes
		// "12345F".
		String digits = from.length() % 2 == 1 ? from + "F" : from;
		for (int i = 0; i < digits.length(); i += 2)
			p.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		p.write(0x00);
		p.write(0x00);
		for (int i = 0; i < 7; i++)
			p.write(0x11);
		// The length counts characters, not packed bytes: eight characters pack into seven bytes.
		p.write(text.length());
		int bits = 0, acc = 0;
		for (char c : text.toCharArray()) {
			// Each character's low seven bits go on above the bits still waiting. For "hi": 'h'
			// leaves acc 0x68 with 7 bits; 'i' shifted by 7 makes acc 0x34E8 with 14 bits, so 0xE8
			// is written and 0x34 stays with 6 bits.
			acc |= (c & 0x7f) << bits;
			bits += 7;
			while (bits >= 8) {
				p.write(acc & 0xff);
				acc >>= 8;
				bits -= 8;
			}
		}
		// The bits left over from the last character go out in one partly filled byte: 0x34 in the
		// "hi" example.
		if (bits > 0)
			p.write(acc & 0xff);
		return p.toByteArray();
	}

	/**
	 * Uses the platform's SMS broadcast shape, a "pdus" array of raw PDUs, so the app's receiver
	 * handles it as it would a real message.
	 */
	static void sms(String from, String text) {
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { pdu(from, text) });
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(sms, null);
		App.settle(() -> true);
	}

	/**
	 * Logs in a bronze member, then goes Upgraden, then btnPremium, and returns the
	 * PremiumActivity that was started.
	 */
	private static PremiumActivity openPremium(String email) throws Exception {
		HomeActivity home = App.startLoggedIn(email, "bronze");
		App.menu(home, "Upgraden");
		MembershipActivity membership = App.next(home, MembershipActivity.class);
		App.click(membership, R.id.btnPremium);
		return App.next(membership, PremiumActivity.class);
	}

	/** Sends the number and waits until the service expects the code SMS. */
	private static void buy(PremiumActivity premium, String number) {
		App.type(premium, R.id.editHandy, number);
		App.click(premium, R.id.btnOk);
		// Reads the running service's private receiver through reflection; the test cannot go on
		// until that receiver reports it is waiting for a code.
		Object receiver = App.field(App.service.get(), "smsReceiver");
		App.settle(() -> (Boolean) App.field(receiver, "expectSms"));
	}

	@Test
	public void unpaidPurchaseIsRefusedAndTheTierStays() throws Exception {
		PremiumActivity premium = openPremium("unpaid@tunestar.example");
		App.type(premium, R.id.editHandy, "030 1234567");
		App.click(premium, R.id.btnOk);
		// A landline-style number is refused on the screen with the check_msisdn toast, before buy
		// sends a valid mobile number.
		assertEquals(premium.getString(R.string.check_msisdn), ShadowToast.getTextOfLatestToast());
		buy(premium, "0171 1234567");
		sms("12345", App.server().smsCode(MSISDN));
		// A code from a sender other than 82280 is not taken, so the screen stays open.
		assertFalse(premium.isFinishing());
		sms("82280", App.server().smsCode(MSISDN));
		App.settle(() -> premium.isFinishing());
		// The right sender with a code for an unpaid number closes the screen with register_error,
		// without RESULT_UPGRADED and with bronze kept on both the phone and the server.
		assertEquals(premium.getString(R.string.register_error), ShadowToast.getTextOfLatestToast());
		assertNotEquals(PremiumActivity.RESULT_UPGRADED, shadowOf(premium).getResultCode());
		assertTrue(TuneStarUser.user.isBronze());
		assertEquals("bronze", App.server().account("unpaid@tunestar.example").abotype);
	}

	@Test
	public void paidPurchaseLogsInAgainAndShowsTheNewTier() throws Exception {
		PremiumActivity premium = openPremium("paid@tunestar.example");
		StoreServer server = App.server();
		// Paid status and the gold tier are set on the server before the number is sent, so the
		// login after the code reads gold.
		server.setPaid(MSISDN);
		server.setTier("paid@tunestar.example", "gold");
		buy(premium, "0171-123 45 67");
		sms("82280", server.smsCode(MSISDN));
		App.settle(() -> premium.isFinishing());
		assertEquals(PremiumActivity.RESULT_UPGRADED, shadowOf(premium).getResultCode());
		assertTrue(TuneStarUser.user.isGoldOrPlatin());
		// After a fresh start the tier is still gold, so the upgrade outlasts the running session.
		App.start();
		assertEquals("gold", TuneStarUser.user.getAboType());
	}

	@Test
	public void aSecondTryWithinTheCodesTimeStillTakesTheCode() throws Exception {
		HomeActivity home = App.startLoggedIn("again@tunestar.example", "bronze");
		App.menu(home, "Upgraden");
		MembershipActivity membership = App.next(home, MembershipActivity.class);
		App.click(membership, R.id.btnPremium);
		PremiumActivity first = App.next(membership, PremiumActivity.class);
		buy(first, "0171 7654321");
		// The first attempt is cancelled while the service still expects its code, and the
		// membership screen gets the result.
		first.onCancelClick(null);
		App.result(first, membership);
		App.close(first);
		StoreServer server = App.server();
		// Paid status and tier are set only between the two attempts, so only the second purchase
		// can upgrade.
		server.setPaid("+491717654321");
		server.setTier("again@tunestar.example", "gold");
		App.click(membership, R.id.btnPremium);
		PremiumActivity second = App.next(membership, PremiumActivity.class);
		buy(second, "0171 7654321");
		// the service still expects the first code: the SMS comes once the new code is sent
		App.settle(() -> (Boolean) App.field(second, "codeSent"));
		sms("82280", server.smsCode("+491717654321"));
		App.settle(() -> second.isFinishing());
		assertEquals(PremiumActivity.RESULT_UPGRADED, shadowOf(second).getResultCode());
	}

	@Test
	public void withoutAnAccountTheRegistrationComesFirst() throws Exception {
		HomeActivity home = App.start();
		App.menu(home, "Login");
		LoginActivity login = App.next(home, LoginActivity.class);
		App.click(login, R.id.btnRegister);
		MembershipActivity membership = App.next(login, MembershipActivity.class);
		App.click(membership, R.id.btnPremium);
		PremiumActivity premium = App.next(membership, PremiumActivity.class);
		// With nobody logged in, PremiumActivity first starts RegisterActivity and passes ABO_TYPE
		// in the "premium" extra.
		Intent register = shadowOf(premium).getNextStartedActivity();
		assertEquals(".RegisterActivity", register.getComponent().getShortClassName());
		assertEquals(PremiumActivity.ABO_TYPE, register.getStringExtra("premium"));
	}
}
