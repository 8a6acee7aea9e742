/*
 * Starts BuyActivity under Robolectric, where billing cannot start, and checks that the screen
 * follows the stored "premium" flag. Unpaid, it shows the bulleted feature list and the buy
 * button; with the flag set, it shows the premium text and hides the button.
 */
package com.norravel.custombluetoothcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BuyActivityTest
{
	private BuyActivity start()
	{
		// Builds the activity with an explicit intent and runs it through create, start and
		// resume.
		BuyActivity activity = Robolectric.buildActivity(BuyActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), BuyActivity.class)).setup().get();
		// Idling lets posted work, such as the billing failure toast, finish before the assertions
		// run.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void showsFeaturesAndStaysUnpaidWithoutAStore()
	{
		BuyActivity activity = start();

		TextView title = activity.findViewById(R.id.title_text);
		// The title must equal premium_features passed through Utils.buildBulletText with 0,
		// compared as plain text.
		assertEquals(Utils.buildBulletText(activity.getString(R.string.premium_features), 0).toString(),
				title.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buy_button).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.premium_text).getVisibility());
		// Without a store, billing setup fails, which shows this toast and leaves the flag false.
		assertEquals("Failed to start in-app billing", ShadowToast.getTextOfLatestToast());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("premium", false));
	}

	@Test
	public void showsPremiumTextWhenPremiumIsStored()
	{
		// commit writes synchronously, so the flag is already stored when the activity reads it on
		// start.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean("premium", true).commit();

		BuyActivity activity = start();

		TextView premium = activity.findViewById(R.id.premium_text);
		assertEquals(View.VISIBLE, premium.getVisibility());
		assertEquals(activity.getString(R.string.premium_active), premium.getText().toString());
		// The buy button is INVISIBLE, not GONE, so it still takes up its space in the layout.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.buy_button).getVisibility());
	}
}
