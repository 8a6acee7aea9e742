/*
 * Gathers static helpers for hashing, bullet formatting, hex parsing, removing one saved
 * controller layout from preferences, restarting an activity and shaking a view. The class is also
 * an activity that copies text to the clipboard. In onCreate it copies the intent's text extra, if
 * present, and finishes at once, so it shows no screen of its own. The static helpers share no
 * state and can be called in any order.
 */
package com.norravel.custombluetoothcontroller;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BulletSpan;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils extends Activity
{
	/**
	 * Returns the lowercase hex MD5 of the UTF-8 bytes of text, 32 characters long, or null if the
	 * MD5 algorithm is not available.
	 */
	static String md5Hex(String text)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] array = md.digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : array)
			{
				// Setting bit 8 forces three hex digits, and keeping characters 1 and 2 keeps the
				// byte's two digits with any leading zero: byte 0x0A gives 0x10A, then "10a", then
				// "0a". The mask also turns a negative byte such as -1 into 255, giving "ff".
				sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
			}
			return sb.toString();
		}
		catch (NoSuchAlgorithmException ignored)
		{
		}
		return null;
	}

	/**
	 * Splits input on newlines and gives each line that starts with <bt> a bullet, with the tag
	 * removed and gapWidth pixels between the bullet and the text; other lines are kept as they
	 * are.
	 */
	static CharSequence buildBulletText(String input, int gapWidth)
	{
		// String.split drops trailing empty pieces, so blank lines at the end of input are lost,
		// while blank lines in the middle stay.
		String[] lines = input.split("\n");
		SpannableStringBuilder sb = new SpannableStringBuilder();
		for (int i = 0; i < lines.length; i++)
		{
			SpannableString spanStr;
			if (lines[i].startsWith("<bt>"))
			{
				spanStr = new SpannableString(lines[i].substring(4));
				spanStr.setSpan(new BulletSpan(gapWidth), 0, spanStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			else
			{
				spanStr = new SpannableString(lines[i]);
			}
			sb.append(spanStr);
			// Newlines go only between lines, so "a\n<bt>b" yields "a", a newline, then "b" with a
			// bullet and no newline after it.
			if (i < lines.length - 1)
				sb.append("\n");
		}
		return sb;
	}

	/**
	 * Removes the keys of the layout saved under the prefix pref_s. It clears the global counts
	 * and settings, then each element's keys for every index below its stored count, then the
	 * serial input and output keys when their flags are set. All removals go through one editor
	 * and take effect together on apply.
	 */
	static void clearConfigPreferences(String pref_s, SharedPreferences preferences)
	{
		SharedPreferences.Editor settings_editor = preferences.edit();
		// The count keys can be removed first because the loops below read their counts from
		// preferences, which do not change until apply; with no count stored, a loop runs zero
		// times.
		settings_editor.remove(pref_s + "totalNoOfSlidersLevels");
		settings_editor.remove(pref_s + "orientation");
		settings_editor.remove(pref_s + "layout_width");
		settings_editor.remove(pref_s + "layout_height");
		settings_editor.remove(pref_s + "noOfButtons");
		settings_editor.remove(pref_s + "noOfToggles");
		settings_editor.remove(pref_s + "noOfSliders");
		settings_editor.remove(pref_s + "noOfJoySticks");
		settings_editor.remove(pref_s + "noOfAmbilWarnas");
		settings_editor.remove(pref_s + "noOfGauges");
		for (int j = 0; j < preferences.getInt(pref_s + "noOfButtons", 0); j++)
		{
			settings_editor.remove(pref_s + "button_" + j + "_x");
			settings_editor.remove(pref_s + "button_" + j + "_y");
			settings_editor.remove(pref_s + "button_" + j + "_textSize");
			settings_editor.remove(pref_s + "button_" + j + "_textColor");
			settings_editor.remove(pref_s + "button_" + j + "_commandType");
			settings_editor.remove(pref_s + "button_" + j + "_command1");
			settings_editor.remove(pref_s + "button_" + j + "_command2");
			settings_editor.remove(pref_s + "button_" + j + "_onButtonType");
			settings_editor.remove(pref_s + "button_" + j + "_onButton");
			settings_editor.remove(pref_s + "button_" + j + "_buttonShape");
			settings_editor.remove(pref_s + "button_" + j + "_buttonColor");
			settings_editor.remove(pref_s + "button_" + j + "_width");
			settings_editor.remove(pref_s + "button_" + j + "_height");
		}
		for (int j = 0; j < preferences.getInt(pref_s + "noOfToggles", 0); j++)
		{
			settings_editor.remove(pref_s + "toggle_" + j + "_x");
			settings_editor.remove(pref_s + "toggle_" + j + "_y");
			settings_editor.remove(pref_s + "toggle_" + j + "_textSize");
			settings_editor.remove(pref_s + "toggle_" + j + "_textColor");
			settings_editor.remove(pref_s + "toggle_" + j + "_onToggleType");
			settings_editor.remove(pref_s + "toggle_" + j + "_onText");
			settings_editor.remove(pref_s + "toggle_" + j + "_offText");
			settings_editor.remove(pref_s + "toggle_" + j + "_commandType");
			// Keys both with and without an underscore before onCommand, offCommand and def are
			// removed, so either spelling is cleared.
			settings_editor.remove(pref_s + "toggle_" + j + "onCommand");
			settings_editor.remove(pref_s + "toggle_" + j + "offCommand");
			settings_editor.remove(pref_s + "toggle_" + j + "def");
			settings_editor.remove(pref_s + "toggle_" + j + "_onCommand");
			settings_editor.remove(pref_s + "toggle_" + j + "_offCommand");
			settings_editor.remove(pref_s + "toggle_" + j + "_def");
			settings_editor.remove(pref_s + "toggle_" + j + "_toggleShape");
			settings_editor.remove(pref_s + "toggle_" + j + "_buttonColor");
			settings_editor.remove(pref_s + "toggle_" + j + "_width");
			settings_editor.remove(pref_s + "toggle_" + j + "_height");
		}
		for (int j = 0; j < preferences.getInt(pref_s + "noOfSliders", 0); j++)
		{
			settings_editor.remove(pref_s + "slider_" + j + "_x");
			settings_editor.remove(pref_s + "slider_" + j + "_y");
			settings_editor.remove(pref_s + "slider_" + j + "_thumbColor");
			settings_editor.remove(pref_s + "slider_" + j + "_height");
			settings_editor.remove(pref_s + "slider_" + j + "_trailColor");
			settings_editor.remove(pref_s + "slider_" + j + "_thumbColor");
			settings_editor.remove(pref_s + "slider_" + j + "_orientation");
			settings_editor.remove(pref_s + "slider_" + j + "_sendOnRelease");
			settings_editor.remove(pref_s + "slider_" + j + "_valueIndicator");
			settings_editor.remove(pref_s + "slider_" + j + "_valueIndicatorColor");
			// Each slider's own level count sets how many command keys it has, and both the
			// _command and _command_ forms are removed for each level; a count of 3 clears indices
			// 0, 1 and 2 in both forms.
			for (int k = 0; k < preferences.getInt(pref_s + "slider_" + j + "_noOfLevels", 0); k++)
			{
				settings_editor.remove(pref_s + "slider_" + j + "_command" + k);
				settings_editor.remove(pref_s + "slider_" + j + "_command_" + k);
			}
			settings_editor.remove(pref_s + "slider_" + j + "_noOfLevels");
			settings_editor.remove(pref_s + "slider_" + j + "_width");
			settings_editor.remove(pref_s + "slider_" + j + "_height");
		}
		for (int j = 0; j < preferences.getInt(pref_s + "noOfJoySticks", 0); j++)
		{
			settings_editor.remove(pref_s + "joystick_" + j + "_x");
			settings_editor.remove(pref_s + "joystick_" + j + "_y");
			settings_editor.remove(pref_s + "joystick_" + j + "_buttonColor");
			settings_editor.remove(pref_s + "joystick_" + j + "_padColor");
			settings_editor.remove(pref_s + "joystick_" + j + "_sendOnRelease");
			settings_editor.remove(pref_s + "joystick_" + j + "_valueIndicator");
			settings_editor.remove(pref_s + "joystick_" + j + "_valueIndicatorColor");
			// The angle and power command counts are fixed rather than stored: 24 angle keys with
			// indices 0 to 23, and 11 power keys with indices 0 to 10.
			for (int k = 0; k < 24; k++)
			{
				settings_editor.remove(pref_s + "joystick_" + j + "_angleCommand_" + k + "_command");
			}
			for (int k = 0; k < 10 + 1; k++)
			{
				settings_editor.remove(pref_s + "joystick_" + j + "_powerCommand_" + k + "_command");
			}
			settings_editor.remove(pref_s + "joystick_" + j + "_size");
		}
		for (int j = 0; j < preferences.getInt(pref_s + "noOfAmbilWarnas", 0); j++)
		{
			settings_editor.remove(pref_s + "ambilwarna_" + j + "_supportsAlpha");
			settings_editor.remove(pref_s + "ambilwarna_" + j + "_x");
			settings_editor.remove(pref_s + "ambilwarna_" + j + "_y");
			settings_editor.remove(pref_s + "ambilwarna_" + j + "_colorIndicator");
			settings_editor.remove(pref_s + "ambilwarna_" + j + "_sendOnRelease");
			// Whether the prefix key exists decides if the prefix and suffix keys or the hash key
			// are removed.
			if (preferences.contains(pref_s + "ambilwarna_" + j + "_prefix"))
			{
				settings_editor.remove(pref_s + "ambilwarna_" + j + "_prefix");
				settings_editor.remove(pref_s + "ambilwarna_" + j + "_suffix");
			} else
			{
				settings_editor.remove(pref_s + "ambilwarna_" + j + "_hash");
			}
			settings_editor.remove(pref_s + "ambilwarna_" + j + "_width");
			settings_editor.remove(pref_s + "ambilwarna_" + j + "_height");
		}
		for (int j = 0; j < preferences.getInt(pref_s + "noOfGauges", 0); j++)
		{
			settings_editor.remove(pref_s + "gauge_" + j + "_size");
			settings_editor.remove(pref_s + "gauge_" + j + "_x");
			settings_editor.remove(pref_s + "gauge_" + j + "_y");
			settings_editor.remove(pref_s + "gauge_" + j + "_textSizeFactor");
			settings_editor.remove(pref_s + "gauge_" + j + "_unit");
			settings_editor.remove(pref_s + "gauge_" + j + "_minValue");
			settings_editor.remove(pref_s + "gauge_" + j + "_maxValue");
			settings_editor.remove(pref_s + "gauge_" + j + "_decimalPlaces");
			settings_editor.remove(pref_s + "gauge_" + j + "_prefix");
			settings_editor.remove(pref_s + "gauge_" + j + "_suffix");
			settings_editor.remove(pref_s + "gauge_" + j + "_section1Percent");
			settings_editor.remove(pref_s + "gauge_" + j + "_section1Color");
			settings_editor.remove(pref_s + "gauge_" + j + "_section2Percent");
			settings_editor.remove(pref_s + "gauge_" + j + "_section2Color");
			settings_editor.remove(pref_s + "gauge_" + j + "_section3Percent");
			settings_editor.remove(pref_s + "gauge_" + j + "_section3Color");
			settings_editor.remove(pref_s + "gauge_" + j + "_ticks");
			settings_editor.remove(pref_s + "gauge_" + j + "_marks");
			settings_editor.remove(pref_s + "gauge_" + j + "_pinColor");
			settings_editor.remove(pref_s + "gauge_" + j + "_needleColor");
			settings_editor.remove(pref_s + "gauge_" + j + "_marksColor");
			settings_editor.remove(pref_s + "gauge_" + j + "_textColor");
			settings_editor.remove(pref_s + "gauge_" + j + "_animated");
		}
		// Serial keys are cleared only when the flag is stored as true; a false or missing flag
		// leaves them in place.
		if (preferences.getBoolean(pref_s + "serialIn", false))
		{
			settings_editor.remove(pref_s + "serialIn");
			settings_editor.remove(pref_s + "serialIn_x");
			settings_editor.remove(pref_s + "serialIn_y");
			settings_editor.remove(pref_s + "serialIn_textSize");
			settings_editor.remove(pref_s + "serialIn_textColor");
			settings_editor.remove(pref_s + "serialIn_backgroundColor");
			settings_editor.remove(pref_s + "serialIn_width");
			settings_editor.remove(pref_s + "serialIn_height");
		}
		if (preferences.getBoolean(pref_s + "serialOut", false))
		{
			settings_editor.remove(pref_s + "serialOut");
			settings_editor.remove(pref_s + "serialOut_x");
			settings_editor.remove(pref_s + "serialOut_y");
			settings_editor.remove(pref_s + "serialOut_textSize");
			settings_editor.remove(pref_s + "serialOut_width");
			settings_editor.remove(pref_s + "serialOut_height");
			// The send button's position and size keys are removed only if its flag is true, while
			// the flag itself is removed either way.
			if (preferences.getBoolean(pref_s + "serialOut_sendButton", false))
			{
				settings_editor.remove(pref_s + "serialOutSend_x");
				settings_editor.remove(pref_s + "serialOutSend_y");
				settings_editor.remove(pref_s + "serialOutSend_size");
			}
			settings_editor.remove(pref_s + "serialOut_sendButton");
		}
		settings_editor.apply();
	}

	/**
	 * Parses a hex string into bytes, two digits per byte, after dropping an optional 0x or 0X
	 * prefix. An odd digit count gets a leading zero, so "ABC" becomes "0ABC" and yields {0x0A,
	 * 0xBC}. An empty string yields an empty array, and a pair that Integer.parseInt cannot read
	 * in base 16, such as "zz", makes it return null.
	 */
	static byte[] hexToBytes(String hex)
	{
		try
		{
			if (hex.startsWith("0x") || hex.startsWith("0X"))
				hex = hex.substring(2);
			if (hex.length() % 2 != 0)
				hex = "0" + hex;
			int len = hex.length();
			byte[] data = new byte[len / 2];
			for (int i = 0; i < len; i += 2)
			{
				// Values above 127 wrap when cast, so "FF" parses as 255 and is stored as the byte
				// -1.
				data[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
			}
			return data;
		}
		catch (java.lang.NumberFormatException e)
		{
			return null;
		}
	}

	/**
	 * Relaunches the activity's own class with a fresh intent after finishing the current
	 * instance, so extras of the old intent are not carried over.
	 */
	static void restartActivity(Activity activity)
	{
		final Intent intent = new Intent(activity, activity.getClass());
		activity.finish();
		activity.startActivity(intent);
	}

	/**
	 * Jolts the view sideways in three steps on the main thread: a 25 ms move to 50 px right, then
	 * from 25 ms a 50 ms move to 100 px left, then at 75 ms the first move again. Each step starts
	 * from the view's own place, since the animations do not keep their end position.
	 */
	static void shakeView(final View view)
	{
		TranslateAnimation anim = new TranslateAnimation(0, 50, 0, 0);
		final TranslateAnimation anim2 = new TranslateAnimation(0, -100, 0, 0);
		anim.setDuration(25);
		anim2.setDuration(50);
		view.startAnimation(anim);
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			public void run()
			{
				view.startAnimation(anim2);
			}
		}, 25);
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			public void run()
			{
				view.startAnimation(anim);
			}
		}, 75);
	}

	/**
	 * Works only on a started activity, since it calls getSystemService and getApplicationContext
	 * on this instance; a toast reports whether the copy was made.
	 */
	void copyToClipboard(String text)
	{
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("Custom Bluetooth Controller", text);
		if (clipboard != null)
		{
			clipboard.setPrimaryClip(clip);
			Toast.makeText(getApplicationContext(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
		} else
			Toast.makeText(getApplicationContext(), "Could not copy to clipboard", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A missing text extra skips the copy, and the activity finishes in both cases.
		if (getIntent().getStringExtra("text") != null)
			copyToClipboard(getIntent().getStringExtra("text"));
		finish();
	}
}
