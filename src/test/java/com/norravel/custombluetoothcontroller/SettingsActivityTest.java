/*
 * Exercises the settings screen under Robolectric: each test opens it with an intent, finds the
 * SettingsFragment placed in android.R.id.content, clicks preferences by key and acts on the
 * AlertDialog each click shows. Results are checked in the default shared preferences, in
 * preference summaries and switch states, and in intents the activity starts, with the main looper
 * idled after each action so posted dialog work completes. Backup codes are built here the way the
 * export writes them, newline-joined fields encoded as hex, so restore can be fed valid, cut-short
 * and future-version codes, and one test feeds an export straight back into restore.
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
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * Set by open() on every call, so the helpers act on the most recently opened screen; a test
     * that recreates the activity has to refresh this and the fragment itself.
     */
    private SettingsActivity activity;
    private SettingsActivity.SettingsFragment fragment;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private ActivityController<SettingsActivity> open(boolean privacyOptionsRequired) {
        Intent intent = new Intent(app, SettingsActivity.class);
        // This extra decides whether a privacy options preference is added to the end of the
        // screen.
        intent.putExtra("isPrivacyOptionsRequired", privacyOptionsRequired);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        activity = controller.get();
        // The cast expects the settings fragment in android.R.id.content and fails the test if
        // something else is there.
        fragment = (SettingsActivity.SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        return controller;
    }

    private AlertDialog click(String key) {
        // The latest dialog is returned after idling; if this click opened none, it is whatever
        // dialog an earlier click left.
        fragment.findPreference(key).performClick();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(AlertDialog dialog, int item) {
        // Clicks a row of the dialog's list by position; AdapterView.performItemClick accepts a
        // null row view.
        dialog.getListView().performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A backup code: the lines joined by newlines, as hex, the way the export writes it. */
    private static String code(String... lines) {
        return String.format("%040x", new BigInteger(1, String.join("\n", lines).getBytes()));
    }

    /** Version 4, one controller, one button, on this screen's size (so nothing is scaled). */
    private String oneButtonCode(String version, String buttons) {
        // Taking width and height from the screen's display metrics makes the code's layout size
        // match the device, so restore keeps positions as they are and button_0_x comes back as
        // exactly 10.
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        // The buttons argument sits at index 4; index 15 holds the controller name and index 16
        // the first button's x, the same places the export test reads Controller 1 and 5.0, and
        // index 26 holds the first command.
        return code(version, "1", "" + w, "" + h, buttons, "0", "0", "0", "0", "0", "false", "false", "false", "0",
                "portrait", "Robot", "10.0", "20.0", "100", "100", "14.0", "-1", "-16776961", "circle", "0", "0",
                "F", "S", "Go");
    }

    @Test
    public void themeChoiceIsSavedAndRestartsInIt() {
        open(false);
        // With no theme stored the summary reads Teal, the entry at position 2 of the choice list.
        assertEquals("Teal", fragment.findPreference("theme").getSummary());

        AlertDialog dialog = click("theme");
        pick(dialog, 2); // the current theme: nothing happens
        assertFalse(activity.isFinishing());

        // Picking a different entry saves its value, finishes this screen and starts a new
        // SettingsActivity, which then has the dark window background.
        pick(dialog, 1);
        assertEquals("dark", prefs.getString("theme", null));
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());

        SettingsActivity restarted = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
        TypedValue background = new TypedValue();
        restarted.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        assertEquals(restarted.getColor(R.color.darkBackground), background.data);
    }

    @Test
    public void autoConnectStoresTheChosenBondedDeviceAndForgetsItWhenOff() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The device's LE type is what makes the stored autoConnectDeviceType read ble.
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Rover");
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        open(false);
        SwitchPreference autoConnect = fragment.findPreference("autoConnect");

        AlertDialog dialog = click("autoConnect");
        assertEquals("Paired devices", ((TextView) dialog.findViewById(R.id.deviceStatusText)).getText().toString());
        ListView bonded = dialog.findViewById(R.id.pairedDevicesList);
        // Choosing the bonded row stores its address, name and type, closes the dialog, checks the
        // switch and shows the device name as its summary.
        shadowOf(bonded).performItemClick(0);
        ShadowLooper.idleMainLooper();

        assertFalse(dialog.isShowing());
        assertTrue(prefs.getBoolean("autoConnect", false));
        assertEquals("00:11:22:33:44:55", prefs.getString("autoConnectDeviceMac", null));
        assertEquals("Rover", prefs.getString("autoConnectDeviceName", null));
        assertEquals("ble", prefs.getString("autoConnectDeviceType", null));
        assertTrue(autoConnect.isChecked());
        assertEquals("Rover", autoConnect.getSummary());

        // Clicking the checked switch turns auto-connect off and removes all three device keys,
        // and the summary goes back to its default text.
        click("autoConnect");
        assertFalse(prefs.getBoolean("autoConnect", true));
        assertFalse(prefs.contains("autoConnectDeviceMac"));
        assertFalse(prefs.contains("autoConnectDeviceName"));
        assertFalse(prefs.contains("autoConnectDeviceType"));
        assertEquals("Connect to a specific device.", autoConnect.getSummary());

        // Closing the device dialog without a choice switches auto-connect back off
        click("autoConnect").dismiss();
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("autoConnect", true));
        assertFalse(autoConnect.isChecked());
    }

    @Test
    public void afterRotationAPermissionDenialSwitchesAutoConnectOff() {
        // recreate() destroys and rebuilds the activity, so the fragment from open() is stale and
        // is looked up again. No permission is granted here, so the click asks for code 202, and a
        // denial delivered after the rotation must still reach the rebuilt screen and uncheck the
        // switch.
        activity = open(false).recreate().get();
        fragment = (SettingsActivity.SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        click("autoConnect");
        assertEquals(202, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(202, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(prefs.getBoolean("autoConnect", true));
        assertFalse(((SwitchPreference) fragment.findPreference("autoConnect")).isChecked());
    }

    @Test
    public void uuidsAreFormattedValidatedAndReset() {
        open(false);
        AlertDialog dialog = click("uuid_settings");
        EditText serial = dialog.findViewById(R.id.serialUuidInput);
        EditText service = dialog.findViewById(R.id.serviceUuidInput);
        assertEquals("00001101-0000-1000-8000-00805F9B34FB", serial.getText().toString());

        // The serial UUID is typed as 32 bare hex digits and is accepted, later saved in dashed
        // 8-4-4-4-12 form; the service text is not a UUID and gets the error.
        serial.setText("0000110100001000800000805F9B34FC");
        service.setText("not a uuid");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // One invalid field keeps the dialog open and saves neither value, not even the valid
        // serial one.
        assertTrue(dialog.isShowing());
        assertEquals("UUID not valid", service.getError());
        assertNull(serial.getError());
        assertFalse(prefs.contains("serial_uuid"));

        service.setText("0000FFE0-0000-1000-8000-00805F9B34FC");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals("00001101-0000-1000-8000-00805F9B34FC", prefs.getString("serial_uuid", null));
        assertEquals("0000FFE0-0000-1000-8000-00805F9B34FC", prefs.getString("service_uuid", null));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        dialog = click("uuid_settings");
        assertEquals("00001101-0000-1000-8000-00805F9B34FC", ((EditText) dialog.findViewById(R.id.serialUuidInput)).getText().toString());
        // The neutral button restores both defaults, saves them at once and reports it with a
        // toast.
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("00001101-0000-1000-8000-00805F9B34FB", prefs.getString("serial_uuid", null));
        assertEquals("0000FFE0-0000-1000-8000-00805F9B34FB", prefs.getString("service_uuid", null));
        assertEquals("Defaults restored", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportBuildsVersion4CodeThatCanBeCopiedAndSaved() throws Exception {
        prefs.edit().putInt("layout_width", 1080).putInt("layout_height", 1920).putInt("noOfButtons", 1)
                .putFloat("button_0_x", 5f).putString("button_0_command1", "F").putBoolean("serialIn", true).commit();
        open(false);
        pick(click("save/restore"), 0);
        AlertDialog exportDialog = (AlertDialog) ShadowDialog.getLatestDialog();

        String text = new String(new BigInteger(fragment.exportData, 16).toByteArray());
        String[] lines = text.split("\n", -1);
        assertEquals(2 + 14 + 13 + 7, lines.length);
        assertEquals("4", lines[0]);
        assertEquals("1", lines[1]);
        assertEquals("1080", lines[2]);
        assertEquals("Controller 1", lines[15]);
        assertEquals("5.0", lines[16]);
        assertEquals("F", lines[26]);

        // Copy sends the code to the Utils activity as its text extra and closes the export
        // dialog, which is why export is opened again before saving.
        exportDialog.findViewById(R.id.exportCopyButton).performClick();
        Intent copy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Utils.class.getName(), copy.getComponent().getClassName());
        assertEquals(fragment.exportData, copy.getStringExtra("text"));
        assertFalse(exportDialog.isShowing());

        pick(click("save/restore"), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.exportShareButton).performClick();
        Intent save = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        // The save is completed by hand: a temp file's URI comes back as the chosen document, and
        // the activity writes the code into it.
        File file = File.createTempFile("export", ".txt");
        shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(fragment.exportData, new String(Files.readAllBytes(file.toPath())));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreFromPastedTextWritesTheLayoutKeys() {
        // noOfToggles is stored first to show that a failed or future-version restore leaves
        // existing keys alone while a successful one removes keys the code does not contain.
        prefs.edit().putInt("noOfToggles", 2).commit();
        open(false);
        pick(click("save/restore"), 1);
        AlertDialog restoreDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = restoreDialog.findViewById(R.id.restoreInput);

        input.setText(oneButtonCode("4", "0"));
        press(restoreDialog, AlertDialog.BUTTON_POSITIVE);
        // A rejected code keeps the dialog open so the text can be corrected.
        assertEquals("Error 1", ShadowToast.getTextOfLatestToast());
        assertTrue(restoreDialog.isShowing());

        // a code cut short before its header ends
        input.setText(code("4", "1", "1080", "1920", "1", "0", "0", "0"));
        press(restoreDialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Error 2", ShadowToast.getTextOfLatestToast());
        assertTrue(restoreDialog.isShowing());

        // Version 5 is newer than the 4 this screen writes, so the code is refused before any key
        // changes.
        input.setText(oneButtonCode("5", "1"));
        press(restoreDialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Can't restore from a future version", ShadowToast.getTextOfLatestToast());
        assertEquals(2, prefs.getInt("noOfToggles", 0));
        assertFalse(prefs.contains("noOfButtons"));

        // A valid code replaces the stored layout: noOfToggles is removed and the button keys come
        // from the code's fields.
        input.setText(oneButtonCode("4", "1"));
        press(restoreDialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Restored", ShadowToast.getTextOfLatestToast());
        assertFalse(restoreDialog.isShowing());
        assertFalse(prefs.contains("noOfToggles"));
        assertEquals(1, prefs.getInt("noOfButtons", 0));
        assertEquals("Robot", prefs.getString("controller_0_name", null));
        assertEquals(10f, prefs.getFloat("button_0_x", 0f), 0f);
        assertEquals("circle", prefs.getString("button_0_buttonShape", null));
        assertEquals("S", prefs.getString("button_0_command2", null));
    }

    @Test
    public void aNonAsciiLabelSurvivesExportThenRestore() {
        // The label holds a character outside ASCII, so the round trip checks that the hex
        // encoding keeps multi-byte characters whole.
        prefs.edit().putInt("noOfButtons", 1).putString("button_0_onButton", "K\u00fcche").commit();
        open(false);
        pick(click("save/restore"), 0);
        String backup = fragment.exportData;

        pick(click("save/restore"), 1);
        AlertDialog restoreDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) restoreDialog.findViewById(R.id.restoreInput)).setText(backup);
        press(restoreDialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Restored", ShadowToast.getTextOfLatestToast());
        assertEquals("K\u00fcche", prefs.getString("button_0_onButton", null));
    }

    @Test
    public void restoreFromAFileWritesTheLayoutKeys() {
        open(false);
        pick(click("save/restore"), 1);
        AlertDialog restoreDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        restoreDialog.findViewById(R.id.restoreButton).performClick();
        Intent pickFile = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pickFile.getAction());

        Uri uri = Uri.parse("content://backup/layout.txt");
        String backup = oneButtonCode("4", "1");
        // a code wrapped over two lines of the file is read as one
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(
                (backup.substring(0, 30) + "\n" + backup.substring(30)).getBytes()));
        // The picked URI is handed back, and the content resolver serves the registered bytes when
        // the activity opens it.
        shadowOf(activity).receiveResult(pickFile, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();

        assertEquals("Restored", ShadowToast.getTextOfLatestToast());
        assertEquals("F", prefs.getString("button_0_command1", null));
        assertFalse(restoreDialog.isShowing());

        // the restore leaves auto-connect alone, so switching it on afterwards asks for the permission
        click("autoConnect");
        assertEquals(202, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void premiumOpensTheBuyScreen() {
        open(false);
        click("premium");
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(BuyActivity.class.getName(), buy.getComponent().getClassName());
    }

    @Test
    public void updateLogAndAboutShowTheirTexts() {
        open(false);
        AlertDialog updateLog = click("update_log");
        TextView message = updateLog.findViewById(android.R.id.message);
        // Only the start of each text is checked, so later entries can change without breaking the
        // test.
        assertTrue(message.getText().toString().startsWith("Version 4\nColour pickers"));

        AlertDialog about = click("about");
        // The about dialog shows a custom view whose first child holds the body text, not a plain
        // message.
        TextView body = (TextView) ((ViewGroup) about.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertTrue(body.getText().toString().startsWith("Custom Bluetooth Controller"));
        assertEquals("Close", about.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void privacyOptionsOnlyWhenTheIntentAsksForIt() {
        open(false);
        // The count without the extra is the base; with it there is exactly one more preference,
        // last at index withoutPrivacy.
        int withoutPrivacy = fragment.getPreferenceScreen().getPreferenceCount();

        open(true);
        assertEquals(withoutPrivacy + 1, fragment.getPreferenceScreen().getPreferenceCount());
        Preference privacy = fragment.getPreferenceScreen().getPreference(withoutPrivacy);
        assertEquals("Privacy options", privacy.getTitle());
        privacy.performClick(); // the stand-in has no form: the error is only logged
    }
}
