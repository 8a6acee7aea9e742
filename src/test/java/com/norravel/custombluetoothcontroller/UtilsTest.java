/*
 * Robolectric unit tests pin down the helpers in Utils by their results: hex parsing with an
 * optional 0x or 0X prefix, lowercase MD5 hex, bullet spans on lines marked <bt>, removal of one
 * layout's preference keys, and the activity copying a text extra to the clipboard. Each test
 * builds its own input, so the tests do not depend on each other's state or run order.
 */
package com.norravel.custombluetoothcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.BulletSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest
{
	@Test
	public void hexToBytesReadsPairsWithOrWithoutPrefix()
	{
		// "0xABC" has three digits after the prefix, and the expected bytes show the odd leading
		// digit becoming its own byte 0x0A, followed by 0xBC from the pair BC.
		assertArrayEquals(new byte[]{0x0A, (byte) 0xBC}, Utils.hexToBytes("0xABC"));
		assertArrayEquals(new byte[]{0x12, (byte) 0xFF}, Utils.hexToBytes("12ff"));
		assertArrayEquals(new byte[]{0x01}, Utils.hexToBytes("0X1"));
		// A prefix with no digits gives an empty array, not null.
		assertArrayEquals(new byte[0], Utils.hexToBytes("0x"));
		// A character that is not a hex digit makes the whole parse return null rather than throw.
		assertNull(Utils.hexToBytes("0x1G"));
	}

	@Test
	public void md5HexIsLowercaseAndKeepsLeadingZeros()
	{
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utils.md5Hex(""));
		// The digest of "a" starts with 0c, so this fails if a byte below 0x10 is written as one
		// hex digit.
		assertEquals("0cc175b9c0f1b6a831c399e269772661", Utils.md5Hex("a"));
	}

	@Test
	public void buildBulletTextBulletsMarkedLinesOnly()
	{
		CharSequence text = Utils.buildBulletText("Title\n<bt>one\n<bt>two", 10);
		assertEquals("Title\none\ntwo", text.toString());
		Spanned spanned = (Spanned) text;
		BulletSpan[] bullets = spanned.getSpans(0, text.length(), BulletSpan.class);
		assertEquals(2, bullets.length);
		// "Title\n" is six characters, so the first bullet starts at index 6, where "one" begins
		// once the <bt> marker is stripped.
		assertEquals(6, spanned.getSpanStart(bullets[0]));
	}

	@Test
	public void clearConfigPreferencesRemovesOnlyThatLayout()
	{
		SharedPreferences prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences("test", Context.MODE_PRIVATE);
		prefs.edit().putInt("controller_1_noOfButtons", 1)
				.putString("controller_1_button_0_command1", "a")
				.putInt("controller_1_noOfSliders", 1).putInt("controller_1_slider_0_noOfLevels", 2)
				.putString("controller_1_slider_0_command_1", "s1")
				.putBoolean("controller_1_serialOut", true).putBoolean("controller_1_serialOut_sendButton", true)
				.putFloat("controller_1_serialOutSend_x", 3f)
				.putString("button_0_command1", "kept").commit();

		// The prefix picks the layout; "button_0_command1" does not start with it, so it must
		// survive.
		Utils.clearConfigPreferences("controller_1_", prefs);

		assertFalse(prefs.contains("controller_1_noOfButtons"));
		assertFalse(prefs.contains("controller_1_button_0_command1"));
		assertFalse(prefs.contains("controller_1_slider_0_command_1"));
		assertFalse(prefs.contains("controller_1_slider_0_noOfLevels"));
		assertFalse(prefs.contains("controller_1_serialOut_sendButton"));
		assertFalse(prefs.contains("controller_1_serialOutSend_x"));
		assertTrue(prefs.contains("button_0_command1"));
	}

	@Test
	public void startedWithTextCopiesItAndFinishes()
	{
		Context app = RuntimeEnvironment.getApplication();
		// setup() drives the activity through create, start and resume, so whatever the activity
		// does with the extra has already happened when get() returns.
		Utils activity = Robolectric.buildActivity(Utils.class,
				new Intent(app, Utils.class).putExtra("text", "backup code")).setup().get();

		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("backup code", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// ShadowToast records the text of the most recent toast, which stands in for looking at
		// the screen.
		assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
