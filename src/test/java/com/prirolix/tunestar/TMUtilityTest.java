/*
 * Checks TMUtility's key/value store and the identifiers it derives from the device serial, plus
 * the app version and package name it reports.
 */
package com.prirolix.tunestar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melnovio.util.TMUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TMUtility keeps values and derives the device identifiers. */
@RunWith(RobolectricTestRunner.class)
public class TMUtilityTest {

	@Test
	public void storesAndRestores() {
		TMUtility util = new TMUtility(RuntimeEnvironment.getApplication());
		assertFalse(util.isStored("k"));
		assertNull(util.restore("k"));
		util.store("k", "v");
		// A second instance sees the key, so stored values last beyond the instance that wrote
		// them.
		assertTrue(new TMUtility(RuntimeEnvironment.getApplication()).isStored("k"));
		assertEquals("v", util.restore("k"));
	}

	@Test
	public void identifiersAreHashesOfTheDeviceSerial() throws Exception {
		TMUtility util = new TMUtility(RuntimeEnvironment.getApplication());
		String serial = util.retrieveDeviceSerialNumber();
		// The MD5 identifier equals TMCryptography's md5 of the serial; the short one is 24
		// characters and the SHA-1 one 40, the hex length of a SHA-1 digest.
		assertEquals(new com.melnovio.util.TMCryptography().md5(serial), util.getMD5Serial());
		assertEquals(24, util.getShortSerial().length());
		assertEquals(40, util.getSHA1Serial().length());
		assertEquals("2.3.1", util.getAppVersion());
		assertEquals("com.prirolix.tunestar", util.getBundleIdentifier());
	}
}
