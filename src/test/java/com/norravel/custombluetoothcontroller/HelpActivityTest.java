/*
 * Opens the help screen through Robolectric, checks that its list holds nine topics, taps the last
 * one and compares the text of the dialog that appears with that topic's string resource.
 */
package com.norravel.custombluetoothcontroller;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest
{
	@Test
	public void tappingATopicShowsItsMessage()
	{
		// setup() takes the activity through create, start and resume, so the list is laid out and
		// filled before its count is read.
		HelpActivity activity = Robolectric.buildActivity(HelpActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class)).setup().get();
		ListView list = activity.findViewById(R.id.help_list);
		assertEquals(9, list.getCount());

		// Position and id 8 pick the last of the nine entries; no row view is passed, only the
		// position.
		list.performItemClick(null, 8, 8);

		// The latest dialog is taken from ShadowDialog, so this reads whatever the tap showed, and
		// the platform's android.R.id.message view holds its text.
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView message = dialog.findViewById(android.R.id.message);
		assertEquals(activity.getString(R.string.help_message_8), message.getText().toString());
	}
}
