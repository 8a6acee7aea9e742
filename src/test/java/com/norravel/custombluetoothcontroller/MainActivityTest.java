/*
 * Drives the main screen under Robolectric with a shadowed Bluetooth adapter that holds one bonded
 * device, and checks where each button, launcher shortcut and dialog leads. Every test begins in
 * setUp, which grants the connect permission, enables the adapter and clears the static
 * MainActivity.activeDialog so a check on it only sees a dialog the current test opened. Tests
 * start the screen through launch(), act with tap or longPress, which send raw touch events and
 * idle the main looper so posted clicks run, and read results from the next started intent, the
 * latest dialog or toast, and the shared preferences the screen reads and writes.
 */
package com.norravel.custombluetoothcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private Application app;
	/**
	 * The default shared preferences; tests write theme, auto-connect and controller keys here
	 * before launching, and read them back to see what the screen changed.
	 */
	private SharedPreferences prefs;
	/**
	 * The single bonded device, named Robot, that the paired list shows and that a tap on its
	 * first row passes to ConnectActivity.
	 */
	private BluetoothDevice device;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("Robot");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// Replacing the bonded set with this one device gives the paired list exactly one row in
		// every test that opens it.
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		MainActivity.activeDialog = null;
	}

	/** Starts the app from the launcher: its icon, or the declared shortcut with this id. */
	private MainActivity launch(String shortcut)
	{
		// A null shortcut takes the package's launch intent; otherwise the intent is rebuilt from
		// the shortcut XML, so the test covers the manifest declaration rather than a hand-made
		// intent.
		Intent intent = shortcut == null ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				: declaredShortcut(shortcut);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Idling lets anything the activity posted on start, such as the dialog or screen a
		// shortcut asks for, happen before the caller inspects it.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** The shortcut's intent, read as a launcher reads it: the activity's meta-data, then its XML. */
	private Intent declaredShortcut(String id)
	{
		// The attribute namespace used for every getAttributeValue lookup in the walk below.
		String android = "http://schemas.android.com/apk/res/android";
		try
		{
			PackageManager pm = app.getPackageManager();
			XmlResourceParser xml = pm.getActivityInfo(new ComponentName(app, MainActivity.class), PackageManager.GET_META_DATA)
					.loadXmlMetaData(pm, "android.app.shortcuts");
			String shortcutId = null;
			Intent intent = null;
			// The walk remembers the id of the last shortcut element it opened and handles intent
			// and extra tags only while that id equals the one asked for; with id setup, the
			// intent and extras under a connect shortcut are skipped. A later intent tag in the
			// same shortcut replaces an earlier one, and extras go to the latest.
			for (int event = xml.next(); event != XmlResourceParser.END_DOCUMENT; event = xml.next())
			{
				if (event != XmlResourceParser.START_TAG)
					continue;
				if (xml.getName().equals("shortcut"))
					shortcutId = xml.getAttributeValue(android, "shortcutId");
				else if (!id.equals(shortcutId))
					continue;
				else if (xml.getName().equals("intent"))
					intent = new Intent(xml.getAttributeValue(android, "action")).setClassName(
							xml.getAttributeValue(android, "targetPackage"), xml.getAttributeValue(android, "targetClass"));
				else if (xml.getName().equals("extra"))
					intent.putExtra(xml.getAttributeValue(android, "name"), xml.getAttributeValue(android, "value"));
			}
			// Null when no shortcut has this id, or when the matching one has no intent element.
			return intent;
		}
		catch (Exception e)
		{
			// A failure to resolve the activity or parse the XML fails the test here instead of
			// giving every caller a throws clause.
			throw new AssertionError(e);
		}
	}

	/**
	 * Sends a down and an up 50 ms apart at (10, 10), well short of the long-press timeout, so the
	 * view treats it as a click; View posts its click on the up event, which is why the looper is
	 * idled afterwards.
	 */
	private static void tap(View view)
	{
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		ShadowLooper.idleMainLooper();
	}

	private static void longPress(View view)
	{
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Advancing the looper past the long-press timeout while the finger is still down lets the
		// view's pending long-press check fire; the up event then carries the advanced time.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
		view.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		ShadowLooper.idleMainLooper();
	}

	private static Intent nextStarted(Activity activity, Class<?> type)
	{
		// getNextStartedActivity removes the intent it returns, so each call sees the next started
		// screen in order.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static ListView dialogList(int id)
	{
		// The list is found first and the looper idled after, so rows filled by posted work are in
		// place before counts or children are read.
		ListView list = ShadowDialog.getLatestDialog().findViewById(id);
		ShadowLooper.idleMainLooper();
		return list;
	}

	@Test
	public void opensInTheStoredThemeWithConnectAndSetup()
	{
		// The theme is stored before launch because the activity applies it while being created;
		// dark shows in the resolved colorPrimary and in the dark menu button being the visible
		// one.
		prefs.edit().putString("theme", "dark").apply();
		MainActivity activity = launch(null);

		TypedValue primary = new TypedValue();
		activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true);
		assertEquals(activity.getColor(R.color.darkPrimary), primary.data);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menuButtonDark).getVisibility());
		TextView connect = activity.findViewById(R.id.connectButton);
		TextView setup = activity.findViewById(R.id.setupButton);
		assertTrue(connect.isShown() && setup.isShown());
		assertEquals("Connect", connect.getText().toString());
		assertEquals("Setup", setup.getText().toString());
	}

	@Test
	public void theBannerShowsAndShowsAgainOnARecreatedScreen() throws InterruptedException
	{
		// The controller is kept so recreate() can take the same activity through destroy and
		// create, and the banner is checked again on the new instance.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		assertBannerShows(controller.get());
		controller.recreate();
		assertBannerShows(controller.get());
	}

	private static void assertBannerShows(MainActivity activity) throws InterruptedException
	{
		View banner = activity.findViewById(R.id.adView);
		// Polls up to 200 rounds of 10 ms, about two seconds of real time, since the banner may
		// only turn visible after work outside the main looper ends; each round idles the looper
		// to run what that work posted.
		for (int i = 0; i < 200 && banner.getVisibility() != View.VISIBLE; i++)
		{
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(View.VISIBLE, banner.getVisibility());
	}

	@Test
	public void connectListsBondedDevicesAndOpensTheTappedOne()
	{
		MainActivity activity = launch(null);
		tap(activity.findViewById(R.id.connectButton));

		// The paired list has the one device from setUp, and the status text shows the
		// paired-devices title rather than a scanning or empty message.
		ListView paired = dialogList(R.id.pairedDevicesList);
		assertEquals(1, paired.getCount());
		assertEquals(app.getString(R.string.pairedDevicesTitle),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.deviceStatusText)).getText().toString());
		// Tapping row 0 starts ConnectActivity with that device as the selectedDevice extra and
		// controller index 0.
		paired.performItemClick(paired.getChildAt(0), 0, 0);

		Intent intent = nextStarted(activity, ConnectActivity.class);
		assertEquals(device, intent.getParcelableExtra("selectedDevice"));
		assertEquals(0, intent.getIntExtra("controller", -1));
	}

	@Test
	public void autoConnectGoesStraightToTheStoredDevice()
	{
		// Auto-connect needs the flag and a stored MAC; the device is built from the stored
		// address, which is not in the bonded set, and the stored type ble becomes the
		// autoConnectBLE extra.
		prefs.edit().putBoolean("autoConnect", true).putString("autoConnectDeviceMac", "AA:BB:CC:DD:EE:FF")
				.putString("autoConnectDeviceType", "ble").apply();
		MainActivity activity = launch(null);
		tap(activity.findViewById(R.id.connectButton));

		Intent intent = nextStarted(activity, ConnectActivity.class);
		assertEquals("AA:BB:CC:DD:EE:FF", ((BluetoothDevice) intent.getParcelableExtra("selectedDevice")).getAddress());
		assertTrue(intent.getBooleanExtra("autoConnectBLE", false));
		assertEquals(0, intent.getIntExtra("controller", -1));

		// without a stored device auto-connect is switched off and the device dialog opens instead
		prefs.edit().remove("autoConnectDeviceMac").apply();
		tap(activity.findViewById(R.id.connectButton));
		// The default of true means this only passes if the screen wrote false, not merely left
		// the key out.
		assertFalse(prefs.getBoolean("autoConnect", true));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(MainActivity.activeDialog.isShowing());
	}

	@Test
	public void bluetoothOffAsksToEnableItAndNoAdapterShowsAToast()
	{
		// With the adapter disabled, Connect asks the system to turn Bluetooth on through
		// startActivityForResult instead of opening the device dialog.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		MainActivity activity = launch(null);
		tap(activity.findViewById(R.id.connectButton));
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

		// once it is on, the device dialog follows
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// receiveResult hands RESULT_OK back to the activity, which opens the device dialog
		// because the adapter now reports enabled.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
		assertTrue(MainActivity.activeDialog.isShowing());

		// With Bluetooth reported unsupported there is no default adapter, so Connect on a fresh
		// launch shows the unavailable toast.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		tap(launch(null).findViewById(R.id.connectButton));
		assertEquals(app.getString(R.string.bluetoothUnavailable), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setupOpensTheSetupScreenForControllerZeroAlsoOnALongPressWithoutPremium()
	{
		MainActivity activity = launch(null);
		tap(activity.findViewById(R.id.setupButton));
		assertEquals(0, nextStarted(activity, SetupActivity.class).getIntExtra("controller", -1));

		// Two controllers without the premium flag: the long press still goes straight to setup
		// for controller 0 instead of the chooser that the premium test opens.
		prefs.edit().putInt("number_of_controllers", 2).apply();
		longPress(activity.findViewById(R.id.setupButton));
		assertEquals(0, nextStarted(activity, SetupActivity.class).getIntExtra("controller", -1));
	}

	@Test
	public void menuButtonOpensSettingsAndAThemeChangeRestartsInIt()
	{
		MainActivity activity = launch(null);
		activity.findViewById(R.id.menuButtonLight).performClick();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

		prefs.edit().putString("theme", "dark").apply();
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		assertTrue(activity.isFinishing());
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class,
				nextStarted(activity, MainActivity.class)).setup().get();
		assertEquals(View.VISIBLE, restarted.findViewById(R.id.menuButtonDark).getVisibility());
	}

	@Test
	public void launcherShortcutsStartEitherFlow()
	{
		MainActivity activity = launch("setup");
		assertEquals(0, nextStarted(activity, SetupActivity.class).getIntExtra("controller", -1));
		assertNull(activity.getIntent().getStringExtra("shortcut"));

		launch("connect");
		assertTrue(MainActivity.activeDialog.isShowing());
	}

	@Test
	public void controllerChooserAddsRenamesDeletesAndMarksTheDefault()
	{
		// Three controllers with the default on index 2; controller 0 has no stored name, while 1
		// and 2 have names and a one-button layout under their index-prefixed keys, so the delete
		// below can show keys moving down.
		prefs.edit().putBoolean("premium", true).putInt("number_of_controllers", 3).putInt("default_controller", 2)
				.putString("controller_1_name", "B").putString("controller_2_name", "C")
				.putInt("controller_1_noOfButtons", 1).putString("controller_1_button_0_command1", "b")
				.putInt("controller_2_noOfButtons", 1).putString("controller_2_button_0_command1", "c").apply();
		MainActivity activity = launch(null);
		longPress(activity.findViewById(R.id.setupButton));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialogList(R.id.controllersList);
		assertEquals(3, list.getCount());

		// The neutral button appends a controller at index 3, named by its one-based number: index
		// 3 gives Controller 4.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals(4, prefs.getInt("number_of_controllers", 0));
		assertEquals("Controller 4", prefs.getString("controller_3_name", null));

		// Idling lets the list lay out its rows again after the add, so getChildAt returns the
		// current row views.
		ShadowLooper.idleMainLooper();
		// The long-click listener and the popup's edit item are called directly; the row shows an
		// edit field, and IME_ACTION_DONE saves its text as controller_0_name.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.editItem));
		EditText edit = list.getChildAt(0).findViewById(R.id.itemEditText);
		edit.setText("Robot");
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Robot", prefs.getString("controller_0_name", null));

		// Deleting index 1 moves every later controller down one: C and its command go from index
		// 2 to 1, Controller 4 from 3 to 2, and index 3's keys are removed. The default pointed at
		// C on index 2 and follows it to 1.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.deleteItem));
		assertEquals(3, prefs.getInt("number_of_controllers", 0));
		assertEquals("C", prefs.getString("controller_1_name", null));
		assertEquals("c", prefs.getString("controller_1_button_0_command1", null));
		assertEquals("Controller 4", prefs.getString("controller_2_name", null));
		assertFalse(prefs.contains("controller_3_name") || prefs.contains("controller_2_button_0_command1"));
		assertEquals(1, prefs.getInt("default_controller", -1));

		ShadowLooper.idleMainLooper();
		// Tapping a row's icon makes that controller the default, here index 0.
		list.getChildAt(0).findViewById(R.id.itemIcon).performClick();
		assertEquals(0, prefs.getInt("default_controller", -1));

		// A plain tap on a row in this chooser, opened from Setup, starts the setup screen for
		// that row's index.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(1, nextStarted(activity, SetupActivity.class).getIntExtra("controller", -1));
	}

	@Test
	public void aControllerChosenBeforeThePermissionIsGrantedIsKept()
	{
		// With the permission denied and premium on, Connect opens the controller chooser, and
		// picking controller 1 requests the permission with code 202 instead of showing the paired
		// list.
		shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		prefs.edit().putBoolean("premium", true).putInt("number_of_controllers", 2).apply();
		MainActivity activity = launch(null);
		tap(activity.findViewById(R.id.connectButton));
		ListView list = dialogList(R.id.controllersList);
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(202, shadowOf(activity).getLastRequestedPermission().requestCode);

		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		// The grant is delivered by hand; the paired list then follows, and ConnectActivity still
		// gets controller 1, so the choice made before the request was kept.
		activity.onRequestPermissionsResult(202, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
				new int[]{PackageManager.PERMISSION_GRANTED});
		ListView paired = dialogList(R.id.pairedDevicesList);
		paired.performItemClick(paired.getChildAt(0), 0, 0);
		assertEquals(1, nextStarted(activity, ConnectActivity.class).getIntExtra("controller", -1));
	}
}
