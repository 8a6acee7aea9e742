/*
 * Shows the app's settings screen and carries out what its entries start: choosing a Bluetooth
 * device to auto-connect to, switching the theme, and restoring controller layouts from a
 * hex-encoded backup. The activity loads the shared preferences and the theme into static fields
 * that the nested fragment reads. It then hosts that fragment and passes it permission results
 * and, below API 23, discovery broadcasts. Turning the autoConnect switch on runs a chain of
 * permission request, Bluetooth-enable prompt and device dialog, with results returning under
 * request codes 202 to 204 and ending in the autoConnectDevice keys. Restoring decodes the backup,
 * checks its field count against the counts it declares, and writes each controller's elements
 * under prefixed keys through one editor.
 */
package com.norravel.custombluetoothcontroller;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.companion.AssociationRequest;
import android.companion.BluetoothDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import res.ArrayIds;
import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.StyleIds;
import res.ViewIds;
import res.XmlIds;

/**
 * The preferences and theme live in static fields so the static nested fragment can read them.
 * They are assigned in onCreate, so the fragment depends on the activity having run onCreate
 * before onCreatePreferences.
 */
public class SettingsActivity extends AppCompatActivity {

    static SharedPreferences preferences;
    /**
     * Holds the stored theme string. onCreate and createDialogBuilder map "green" and "dark" to
     * their styles and send every other value to the light style.
     */
    static String theme;
    /**
     * Target of the broadcast receiver and of forwarded permission results. After recreation
     * onCreate points it at the restored instance, so these calls reach the fragment that is on
     * screen.
     */
    SettingsFragment settingsFragment;
    /**
     * Copied from the launching intent in onCreate. When true, onCreatePreferences adds a privacy
     * options entry to the screen.
     */
    static boolean privacyOptionsRequired;
    /**
     * Registered only below API 23, in onResume. It passes each found device and the end of each
     * discovery to the fragment, which updates the lists in the device dialog and the scan button.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The same receiver is registered for two actions, so the action string decides which
            // fragment method runs.
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A found-device broadcast without the device extra is dropped, so
                // onDeviceDiscovered never receives null.
                if (device == null) return;
                settingsFragment.onDeviceDiscovered(device);

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                // The fragment clears its scanning flag here, which lets the scan button start a
                // new discovery.
                settingsFragment.onDiscoveryFinished();
            }
        }
    };

    @Override
    public void finish() {
        // Setting RESULT_OK before super.finish() makes every close through finish() report
        // RESULT_OK to the caller.
        setResult(Activity.RESULT_OK);
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Loaded before setTheme and before the fragment exists, because onCreatePreferences reads
        // these static fields as soon as the fragment is attached.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to false when the launching intent has no such extra, so no privacy entry is
        // shown.
        privacyOptionsRequired = getIntent().getBooleanExtra("isPrivacyOptionsRequired", false);
        theme = preferences.getString("theme", "green");

        // The theme has to be set before any view is created, which is why this comes before the
        // fragment transaction. Any stored value other than green or dark falls through to the
        // light theme.
        if (theme.equals("green")) { // The teal theme
            setTheme(StyleIds.themeGreen);
        } else if (theme.equals("dark")) {
            setTheme(StyleIds.themeDark);
        } else {
            setTheme(StyleIds.themeLight);
        }

        settingsFragment = new SettingsFragment();
        // On a fresh start the new fragment is attached. After recreation the framework restores
        // the old fragment itself, so the instance built above is dropped and the attached one is
        // looked up instead.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, settingsFragment)
                    .commit();
        } else {
            settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // This condition must match the one in onResume. unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            unregisterReceiver(bluetoothReceiver);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The fragment asks for BLUETOOTH_CONNECT through ActivityCompat with this activity, so
        // the result arrives here and has to be passed on.
        settingsFragment.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only below API 23 does the device dialog run discovery itself and need these broadcasts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // The same receiver is registered once per action. The single unregisterReceiver call
            // in onPause removes every filter registered for it.
            registerReceiver(bluetoothReceiver,
                    new IntentFilter(BluetoothDevice.ACTION_FOUND));
            registerReceiver(bluetoothReceiver,
                    new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
    }

    /**
     * Builds the preference screen from XML and wires each entry's click handler. It also runs the
     * device selection and backup restore flows, and while resumed it listens for changes to
     * autoConnect.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Created fresh in showDeviceDialog and filled by loadBondedDevices and the discovery
         * callbacks. onDeviceDiscovered and the list click handlers need that method to have run
         * first.
         */
        ArrayList<BluetoothDevice> bondedDevices;
        ArrayList<BluetoothDevice> discoveredDevices;
        /**
         * Each adapter's highlighted array stays index-aligned with its device list.
         * loadBondedDevices sizes it to the bonded set, and onDeviceDiscovered grows it by one for
         * each new device.
         */
        DeviceListAdapter bondedAdapter;
        DeviceListAdapter discoveredAdapter;
        /**
         * Null when the device has no Bluetooth adapter. onSharedPreferenceChanged checks for this
         * before opening any Bluetooth flow.
         */
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Button scanButton;
        AlertDialog deviceDialog;
        /**
         * True from startDiscovery until the discovery-finished broadcast. While it is true,
         * clicks on the scan button do nothing.
         */
        boolean scanning = false;
        /**
         * When true, the next autoConnect change notification is used up without acting on it, and
         * the flag is cleared.
         */
        boolean ignoreNextChange;
        /**
         * Text written to the document returned under request code 205 in onActivityResult.
         */
        String exportData = "";
        /**
         * Dismissed after a successful restore and after a backup file is read under 206, whenever
         * it is set.
         */
        AlertDialog restoreDialog;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(XmlIds.settings, rootKey);

            // Only a switch that is already on needs checking. A switch that is off keeps its
            // default summary.
            if (preferences.getBoolean("autoConnect", false)) {

                SwitchPreference autoConnectPreference = findPreference("autoConnect");
                // If no device has previously been selected for 'autoConnect', or the
                // corresponding device information has been lost, turn off 'autoConnect'.
                if (!preferences.contains("autoConnectDeviceMac") || !preferences.contains("autoConnectDeviceName")) {
                    // Both the stored value and the switch are reset, so the saved setting and
                    // what the screen shows agree.
                    preferences.edit().putBoolean("autoConnect", false).apply();
                    autoConnectPreference.setChecked(false);
                } else {
                    autoConnectPreference.setSummary(preferences.getString("autoConnectDeviceName", "Connect to a specific device."));

                }
            }

            // The UUID settings entry gets its click handling from a separate listener class that
            // is given this fragment.
            findPreference("uuid_settings").setOnPreferenceClickListener(new SettingsActivity$SettingsFragment$EditUuidClickListener(this));

            Preference themePreference = findPreference("theme");
            // Only light and dark are named here. Any other stored value is shown as Teal.
            themePreference.setSummary(theme.equals("light") ? "Light" :
                    theme.equals("dark") ? "Dark" : "Teal");
            themePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog.Builder builder =
                            createDialogBuilder(getActivity());

                    // Index into the themes array: 0 for light, 1 for dark, 2 for anything else,
                    // matching the cases in the switch below.
                    int checkedTheme = theme.equals("light") ? 0 : theme.equals("dark") ? 1 : 2;

                    builder.setTitle("Theme")
                            .setSingleChoiceItems(ArrayIds.themes, checkedTheme, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            // Picking the theme already in use does nothing.
                                            // Otherwise the value is saved before the restart, so
                                            // the recreated activity reads it in onCreate.
                                            if (!theme.equals("light")) {
                                                preferences.edit().putString("theme", "light").apply();
                                                // The splash screen API exists only from API 31, so
                                                // older versions keep their current splash theme.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                                                    requireActivity().getSplashScreen().setSplashScreenTheme(StyleIds.splashLight);
                                                Utils.restartActivity(requireActivity());
                                            }
                                            break;
                                        case 1:
                                            if (!theme.equals("dark")) {
                                                preferences.edit().putString("theme", "dark").apply();
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                                                    requireActivity().getSplashScreen().setSplashScreenTheme(StyleIds.splashDark);
                                                Utils.restartActivity(requireActivity());
                                            }
                                            break;
                                        case 2:
                                            if (!theme.equals("green")) {
                                                preferences.edit().putString("theme", "green").apply();
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                                                    requireActivity().getSplashScreen().setSplashScreenTheme(StyleIds.splashGreen);
                                                Utils.restartActivity(requireActivity());
                                            }
                                            break;
                                    }
                                }
                            })
                            .setNegativeButton(StringIds.themeDialogButton, null);
                    // The negative button only closes the dialog. A theme is applied as soon as an
                    // item is tapped.
                    builder.create().show();
                    return true;
                }
            });

            // Saving and restoring settings are handled by a separate listener class that is given
            // this fragment.
            findPreference("save/restore").setOnPreferenceClickListener(new SettingsActivity$SettingsFragment$ExportPreferenceListener(this));

            findPreference("premium").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens BuyActivity and reports the click as handled.
                    Intent intent = new Intent(getActivity(), BuyActivity.class);
                    startActivity(intent);

                    return true;
                }
            });

            findPreference("update_log").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog.Builder builder = createDialogBuilder(getActivity());
                    // Utils.buildBulletText receives the update log string and a 5 dp value that
                    // dpToPx has turned into pixels.
                    builder.setMessage(Utils.buildBulletText(getString(StringIds.updateLog), dpToPx(5)));

                    builder.setNegativeButton("Close", null);
                    builder.create().show();
                    return true;
                }
            });

            findPreference("about").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog.Builder builder = createDialogBuilder(getActivity());
                    // A plain TextView is used instead of setMessage so the HTML links in the
                    // about text can be tapped.
                    TextView textView = new TextView(getActivity());

                    // In COMPLEX_UNIT_SP the 16 follows the user's font scale.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    // Make the links in the text clickable
                    textView.setClickable(true);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    // Keep the text away from the dialog borders
                    textView.setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(20));

                    String aboutBodyText = getString(StringIds.about);
                    // Html.fromHtml(String, int) is only available from API 24
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        textView.setText(Html.fromHtml(aboutBodyText, Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        textView.setText(Html.fromHtml(aboutBodyText));
                    }

                    builder.setView(textView);
                    builder.setNegativeButton("Close", null);

                    builder.create().show();
                    return true;
                }
            });

            // The privacy entry is built in code, not in the XML. It is added only when the
            // launching intent asked for it and the fragment is still attached to an activity.
            if (privacyOptionsRequired && getActivity() != null) {
                Preference privacyOptions = new Preference(getActivity());
                privacyOptions.setTitle("Privacy options");
                privacyOptions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        UserMessagingPlatform
                                .showPrivacyOptionsForm(
                                        requireActivity(),
                                        new ConsentForm.OnConsentFormDismissedListener() {
                                            @Override
                                            public void onConsentFormDismissed(FormError formError) {
                                                // A dismissal without an error needs no handling. An
                                                // error is only logged with its code and message.
                                                if (formError != null) {
                                                    Log.d("errorDebug", String.format("%s: %s",
                                                            formError.getErrorCode(), formError.getMessage()));
                                                }
                                            }
                                        });
                        return true;
                    }
                });
                // Added at the end of the screen, after every entry from the XML.
                getPreferenceScreen().addPreference(privacyOptions);
            }
        }

        /**
         * Rewrites each 32-character entry in place into the hyphenated 8-4-4-4-12 form and leaves
         * entries of any other length as they are. Hyphens go in from the highest position down,
         * so each earlier position still refers to the original characters: inserting at 20 first
         * leaves positions 8, 12 and 16 unchanged. A 32-character entry grows to 36 characters.
         */
        @SuppressLint("MissingPermission")
        void formatUuids(String[] uuids) {
            for (int j = 0; j < uuids.length; j++) {
                if (uuids[j].length() == 32) {
                    uuids[j] = insertAt(uuids[j], "-", 20);
                    uuids[j] = insertAt(uuids[j], "-", 16);
                    uuids[j] = insertAt(uuids[j], "-", 12);
                    uuids[j] = insertAt(uuids[j], "-", 8);
                }
            }

        }

        /**
         * Called from the discovery-finished broadcast. Clearing the animation here is what stops
         * the scan button from spinning.
         */
        void onDiscoveryFinished() {
            scanning = false;

            // scanButton stays null until showDeviceDialog has run once.
            if (scanButton != null) {
                scanButton.clearAnimation();
            }
        }

        /**
         * Converts using the screen's horizontal dpi divided by the 160 dpi baseline. With an xdpi
         * of 320, 5 dp gives round(5 × 2) = 10 px.
         */
        public int dpToPx(int dp) {
            float dpi = getResources().getDisplayMetrics().xdpi;
            return Math.round(dp * (dpi / DisplayMetrics.DENSITY_DEFAULT));
        }

        /**
         * Matches devices by hardware address. A device already in the bonded list is only
         * highlighted there. A device already in the discovered list is replaced only when the
         * stored entry has no name and the new report has one, so a later broadcast can fill in
         * the name. Any other device is appended.
         */
        void onDeviceDiscovered(BluetoothDevice device) {
            boolean alreadyBonded = false;

            boolean isDiscovered = false;

            for (int i = 0; i < bondedDevices.size(); i++) {
                if (bondedDevices.get(i).getAddress().equals(device.getAddress())) {
                    alreadyBonded = true;
                    // The match index i is also the index into the adapter's highlighted array,
                    // since the two are kept aligned.
                    bondedAdapter.highlighted[i] = true;
                    bondedAdapter.notifyDataSetChanged();
                    break;
                }
            }

            // The discovered list is searched only for devices that are not already bonded, so a
            // bonded device never appears in both lists.
            if (!alreadyBonded) {

                for (int i = 0; i < discoveredDevices.size(); i++) {
                    if (discoveredDevices.get(i).getAddress().equals(device.getAddress())) {
                        if (discoveredDevices.get(i).getName() == null && device.getName() != null) {
                            discoveredDevices.set(i, device);
                            discoveredAdapter.notifyDataSetChanged();
                        }
                        isDiscovered = true;
                        break;
                    }
                }
            }

            if (!(alreadyBonded || isDiscovered)) {

                // The highlighted array is replaced by one that is one longer and filled with
                // true, so every discovered entry, old and new, is highlighted after each
                // addition. With 3 discovered devices it grows from 3 to 4 entries as the fourth
                // arrives.
                boolean[] newHighlighted = new boolean[discoveredAdapter.highlighted.length + 1];
                Arrays.fill(newHighlighted, true);
                discoveredAdapter.highlighted = newHighlighted;

                discoveredDevices.add(device);
                discoveredAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Runs below API 31, or when BLUETOOTH_CONNECT is granted. Otherwise it leaves the list
         * and the status text unchanged. It appends to bondedDevices without clearing it, so
         * callers that reload clear the list first, as the scan button does.
         */
        @SuppressLint("MissingPermission")
        public void loadBondedDevices(TextView status) {
            if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {

                Set<BluetoothDevice> deviceSet = bluetoothAdapter.getBondedDevices();

                // Sized before the devices are added, so the adapter's flags match the list index
                // for index and all start false.
                bondedAdapter.highlighted = new boolean[deviceSet.size()];

                if (!deviceSet.isEmpty()) {

                    status.setText(StringIds.pairedDevices);

                    bondedDevices.addAll(deviceSet);
                } else {
                    status.setText(StringIds.noPairedDevices);
                }

                // Called in both branches, so an empty set still refreshes the list view.
                bondedAdapter.notifyDataSetChanged();
            }
        }

        /**
         * position must be between 0 and the string's length, or substring throws
         * StringIndexOutOfBoundsException. Inserting "-" at 2 into "abcd" gives "ab-cd".
         */
        public String insertAt(String originalString, String stringToAdd, int position) {
            return originalString.substring(0, position) + stringToAdd + originalString.substring(position);
        }

        /**
         * Handles the BLUETOOTH_CONNECT request made with code 202 in onSharedPreferenceChanged.
         * Only the first result is checked because that request asks for a single permission.
         */
        void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {

            // Ensure that the request code is for the permission request that this fragment makes
            if (requestCode == 202) {

                // Ensure that the request wasn't cancelled
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Prompt user to enable Bluetooth (if not enabled) and display the list of devices
                    if (!bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // The outcome returns to onActivityResult under 203, which opens the
                        // device dialog if the user agreed.
                        startActivityForResult(enableBtIntent, 203);
                    } else {
                        showDeviceDialog();
                    }
                } else {
                    // A refused or cancelled request turns the setting off. While the listener is
                    // registered, this write also runs the off branch of
                    // onSharedPreferenceChanged, which resets the summary and removes the saved
                    // device keys.
                    preferences.edit().putBoolean("autoConnect", false).apply();
                    ((SwitchPreference) findPreference("autoConnect")).setChecked(false);
                }
            }
        }

        /**
         * Decodes a hex backup, checks that its length matches the counts it declares, and writes
         * its controllers through one editor. Changes put in the editor are only written by
         * editor.apply() at the end, so an exception thrown before that point leaves them
         * unwritten. Every failure is reported as a numbered toast rather than thrown to the
         * caller.
         */
        void restoreSettings(String settingsString) {

            // The nesting decides the message. NumberFormatException is a subclass of
            // IllegalArgumentException, so it must be caught in the inner block to give Error 3.
            // The outer catch only sees other IllegalArgumentExceptions, as Error 4.
            try {
                try {
                    try {

                        // The settings are stored as the hexadecimal of their UTF-8 bytes
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        // Each pair of hex digits becomes one byte, so "34" decodes to '4'
                        // (0x34 = 52), and the bytes are read as UTF-8, so "C3BC" is the one
                        // character U+00FC. An odd-length string makes charAt(k + 1) throw
                        // StringIndexOutOfBoundsException, which ends in "Error 2". A pair that
                        // isn't hex ends in "Error 3". An empty string gets through this loop and
                        // then fails on the substring call below, also with "Error 2", as does a
                        // code with fewer fields than its headers read.
                        for (int k = 0; k < settingsString.length(); k += 2) {
                            bytes.write(Integer.parseInt("" + settingsString.charAt(k) + settingsString.charAt(k + 1), 16));
                        }
                        // The whole byte array is decoded at once, so a multi-byte UTF-8 character
                        // spread over several hex pairs comes out whole.
                        StringBuilder str = new StringBuilder(new String(bytes.toByteArray(), StandardCharsets.UTF_8));

                        String delimiter;
                        // The first decoded character selects the separator: version 4 and later
                        // use newlines, older backups use '~'. A first character that is not a
                        // digit makes parseInt throw, which ends in Error 3.
                        if (Integer.parseInt(str.substring(0, 1)) >= 4) {
                            delimiter = "\n";
                        } else {
                            delimiter = "~";
                        }
                        // The limit of -1 keeps trailing empty strings. They matter because empty
                        // command fields still count toward the expected length.
                        final String[] vars = str.toString().split(delimiter, -1);

                        final int version = Integer.parseInt(vars[0]);

                        if (version > 4) {
                            // Settings from a newer version might be incompatible with this version
                            Toast.makeText(getActivity(), "Can't restore from a future version", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Only version 4 and newer store the number of controllers
                        int noOfControllers = version >= 4 ? Integer.parseInt(vars[1]) : 1;
                        // offSet is the number of header fields before the first controller: the
                        // version, plus the controller count from version 4 on. uiElements
                        // therefore starts at the first controller's layout fields.
                        int offSet = version >= 4 ? 2 : 1;
                        String[] uiElements = Arrays.copyOfRange(vars, offSet, vars.length);

                        // Number of elements before the first button of each controller
                        int layoutLength;
                        // For version 4 the layout fields are width, height, six element counts,
                        // the three serial flags, the total slider level count, the orientation
                        // and the name, 14 in all. Version 3 lacks the gauge count and the name
                        // (12 fields). Older versions also lack the ambilwarna count (11 fields).
                        if (version >= 4) {
                            layoutLength = 14;
                        } else if (version == 3) {
                            layoutLength = 12;
                        } else {
                            layoutLength = 11;
                        }
                        // Fixed field counts per element by version. A slider's count leaves out
                        // its level commands, which follow it and are summed in totalNoOfLevels.
                        final int buttonLength = 13;
                        int toggleLength = version >= 4 ? 15 : 14;
                        int sliderLength = version >= 4 ?
                                11 : version == 3 ?
                                9 : version == 2 ?
                                8 :
                                7;
                        // A joystick is 8 settings fields (5 before version 4) plus 24 angle
                        // commands and 11 power commands: 8 + 24 + 11 = 43, and 5 + 24 + 11 = 40.
                        int joystickLength = version >= 4 ? 43 : 40;
                        int ambilwarnaLength = version >= 4 ? 9 : 8;
                        final int gaugeLength = 23;

                        // Positions of the serial flags, the level total and the orientation among
                        // a controller's layout fields. Each one moves up by one for every count
                        // field added in a newer version.
                        int serialInIndex = version >= 4 ? 8 : version == 3 ? 7 : 6;
                        int serialOutIndex = version >= 4 ? 9 : version == 3 ? 8 : 7;
                        int sendButtonIndex = version >= 4 ? 10 : version == 3 ? 9 : 8;
                        int totalNoOfLevelsIndex = version >= 4 ? 11 : version == 3 ? 10 : 9;
                        int orientationIndex = version >= 4 ? 12 : version == 3 ? 11 : 10;

                        // Check that the number of elements matches the contents of the controllers
                        int expectedLength = offSet;
                        // Walks the controllers without writing anything. For each one it reads
                        // the counts and flags from the front of uiElements, then cuts off the
                        // computed length. For example, a version 4 controller with 2 buttons, 1
                        // slider of 3 levels and serial input on takes 14 + 2 × 13 + 11 + 3 + 7 =
                        // 61 fields, so a one-controller backup must split into 2 + 61 = 63 parts.
                        for (int i = 0; i < noOfControllers; i++) {
                            int noOfButtons = Integer.parseInt(uiElements[2]);
                            int noOfToggles = Integer.parseInt(uiElements[3]);
                            int noOfSliders = Integer.parseInt(uiElements[4]);
                            int noOfJoySticks = Integer.parseInt(uiElements[5]);
                            int noOfAmbilWarnas = version >= 3 ? Integer.parseInt(uiElements[6]) : 0;
                            int noOfGauges = version >= 4 ? Integer.parseInt(uiElements[7]) : 0;
                            int totalNoOfLevels = Integer.parseInt(uiElements[totalNoOfLevelsIndex]);
                            boolean serialInEnabled = uiElements[serialInIndex].equals("true");
                            boolean serialOutEnabled = uiElements[serialOutIndex].equals("true");
                            boolean sendButtonEnabled = uiElements[sendButtonIndex].equals("true");

                            // The send button's 3 fields are counted whenever its flag is true,
                            // whatever the serial output flag says. The same rule is used when
                            // skipping past a controller after it has been written.
                            int controllerLength = layoutLength + noOfButtons * buttonLength + noOfToggles * toggleLength
                                    + noOfSliders * sliderLength + totalNoOfLevels + noOfJoySticks * joystickLength
                                    + noOfAmbilWarnas * ambilwarnaLength + noOfGauges * gaugeLength
                                    + (serialInEnabled ? 7 : 0) + (serialOutEnabled ? 5 : 0)
                                    + (sendButtonEnabled ? 3 : 0);

                            expectedLength += controllerLength;
                            // Cutting off the controller just measured puts the next controller's
                            // layout fields at index 0.
                            uiElements = Arrays.copyOfRange(uiElements, controllerLength, uiElements.length);
                        }
                        // Any mismatch, such as fields left over after the last controller,
                        // rejects the whole backup before the editor is created.
                        if (vars.length != expectedLength) {
                            Toast.makeText(getActivity(), "Error 1", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        SharedPreferences.Editor editor = preferences.edit();

                        // The current display size is the target of all the scaling below.
                        DisplayMetrics displayMetrics = new DisplayMetrics();

                        requireActivity()
                                .getWindowManager()
                                .getDefaultDisplay()
                                .getMetrics(displayMetrics);

                        // Reset to the first controller, because the validation loop used up
                        // uiElements.
                        uiElements = Arrays.copyOfRange(vars, offSet, vars.length);
                        // Set before anything is written. The finally block clears it again
                        // however the method ends.
                        ignoreNextChange = true;
                        boolean premium = preferences.getBoolean("premium", false);

                        // With premium, the restored controllers are added after the existing
                        // ones. Without it, the count becomes 1. The old count is still read from
                        // preferences, here and in the loop, because the editor is only applied at
                        // the end. With 2 existing controllers and 3 restored, the count becomes 5
                        // and the new controllers get numbers 2, 3 and 4.
                        editor.putInt("number_of_controllers",
                                premium ? preferences.getInt("number_of_controllers", 1) + noOfControllers : 1);

                        // Without premium the restored controller replaces the existing one
                        if (!premium) {
                            // The existing configuration is cleared only for non-premium users,
                            // before their single controller is written.
                            Utils.clearConfigPreferences("", preferences);
                        }

                        for (int i = 0; i < noOfControllers; i++) {

                            // Controller 0 uses keys with no prefix and every other controller
                            // uses "controller_N_", so a non-premium restore always writes the
                            // unprefixed keys.
                            int controllerNumber = !premium ? 0 : preferences.getInt("number_of_controllers", 1) + i;
                            String identifier = (controllerNumber == 0) ? "" : "controller_" + controllerNumber + "_";

                            // The layout is scaled from the screen it was saved on to this screen
                            int screenWidth = displayMetrics.widthPixels;
                            int screenHeight = displayMetrics.heightPixels;
                            // The saved screen size is the base of every ratio below. If it equals
                            // the target size, values are copied without scaling.
                            int originalScreenWidth = Integer.parseInt(uiElements[0]);
                            int originalScreenHeight = Integer.parseInt(uiElements[1]);

                            int noOfButtons = Integer.parseInt(uiElements[2]);
                            int noOfToggles = Integer.parseInt(uiElements[3]);
                            int noOfSliders = Integer.parseInt(uiElements[4]);
                            int noOfJoySticks = Integer.parseInt(uiElements[5]);
                            int noOfAmbilWarnas = version >= 3 ?
                                    Integer.parseInt(uiElements[6]) : 0;
                            int noOfGauges = version >= 4 ?
                                    Integer.parseInt(uiElements[7]) : 0;
                            int totalNoOfLevels = Integer.parseInt(uiElements[totalNoOfLevelsIndex]);
                            boolean serialInEnabled = uiElements[serialInIndex].equals("true");
                            boolean serialOutEnabled = uiElements[serialOutIndex].equals("true");
                            boolean sendButtonEnabled = uiElements[sendButtonIndex].equals("true");

                            // Start indices of each kind of element
                            int toggleStart = layoutLength + noOfButtons * buttonLength;
                            int sliderStart = toggleStart + toggleLength * noOfToggles;
                            int joystickStart = sliderStart + sliderLength * noOfSliders + totalNoOfLevels;
                            int ambilwarnaStart = joystickStart + joystickLength * noOfJoySticks;
                            int gaugeStart = ambilwarnaStart + ambilwarnaLength * noOfAmbilWarnas;
                            int serialInStart = gaugeStart + noOfGauges * gaugeLength;
                            int serialOutStart = serialInStart + (serialInEnabled ? 7 : 0);

                            String orientation = uiElements[orientationIndex];

                            // When the saved orientation differs from how the screen is currently
                            // held, width and height swap so scaling targets that orientation. A
                            // 2400 × 1080 display restoring a portrait layout scales to 1080 wide
                            // by 2400 tall.
                            if (orientation.equals("portrait") && screenWidth > screenHeight) {
                                screenWidth = displayMetrics.heightPixels;
                                screenHeight = displayMetrics.widthPixels;
                            } else if (orientation.equals("landscape") && screenHeight > screenWidth) {
                                screenWidth = displayMetrics.heightPixels;
                                screenHeight = displayMetrics.widthPixels;
                            }

                            if (version >= 4) {
                                // The name key always has the controller_N_ form, even for
                                // controller 0, unlike the other keys.
                                editor.putString("controller_" + controllerNumber + "_name", uiElements[13]);
                            }
                            // The stored layout size is the swapped target size, not the raw
                            // display metrics.
                            editor.putInt(identifier + "layout_width", screenWidth);
                            editor.putInt(identifier + "layout_height", screenHeight);
                            // Counts of zero are not written, so those keys keep whatever value
                            // they already had.
                            if (noOfButtons > 0) {
                                editor.putInt(identifier + "noOfButtons", noOfButtons);
                            }
                            if (noOfToggles > 0) {
                                editor.putInt(identifier + "noOfToggles", noOfToggles);
                            }
                            if (noOfSliders > 0) {
                                editor.putInt(identifier + "noOfSliders", noOfSliders);
                            }
                            if (noOfJoySticks > 0) {
                                editor.putInt(identifier + "noOfJoySticks", noOfJoySticks);
                            }
                            if (noOfAmbilWarnas > 0) {
                                editor.putInt(identifier + "noOfAmbilWarnas", noOfAmbilWarnas);
                            }
                            if (noOfGauges > 0) {
                                editor.putInt(identifier + "noOfGauges", noOfGauges);
                            }

                            editor.putString(identifier + "orientation", orientation);
                            editor.putInt(identifier + "totalNoOfSlidersLevels", totalNoOfLevels);

                            // Square elements stay square after scaling
                            int correction;

                            // A button has 13 fields: x, y, width, height, text size, text colour,
                            // button colour, shape, command type, on-button type, two commands and
                            // the on-button value. Positions and sizes are rescaled only when the
                            // saved screen size differs from the target.
                            for (int j = 0; j < noOfButtons; j++) {
                                int index = layoutLength + j * buttonLength;

                                if (!(originalScreenWidth == screenWidth && originalScreenHeight == screenHeight)) {
                                    editor.putFloat(identifier + "button_" + j + "_x",
                                            Float.parseFloat(uiElements[index]) / originalScreenWidth * screenWidth);
                                    editor.putFloat(identifier + "button_" + j + "_y",
                                            Float.parseFloat(uiElements[index + 1]) / originalScreenHeight * screenHeight);

                                    // x and width scale with the width ratio, y and height with
                                    // the height ratio. Equal saved width and height mark a
                                    // square, whose height is then taken from the scaled width:
                                    // 200 × 200 saved on 1080 × 2400 and restored on 1440 × 3040
                                    // gives 267 × 267 instead of 267 × 253.
                                    correction = Integer.parseInt(uiElements[index + 2]) == Integer.parseInt(uiElements[index + 3]) ? 1 : 0;
                                    editor.putInt(identifier + "button_" + j + "_width",
                                            Math.round(Integer.parseInt(uiElements[index + 2]) / (float) originalScreenWidth * screenWidth));
                                    editor.putInt(identifier + "button_" + j + "_height",
                                            correction == 0 ?
                                                    Math.round(Integer.parseInt(uiElements[index + 3]) / (float) originalScreenHeight * screenHeight) :
                                                    Math.round(Integer.parseInt(uiElements[index + 2]) / (float) originalScreenWidth * screenWidth));

                                    // Text size follows the width ratio only.
                                    editor.putFloat(identifier + "button_" + j + "_textSize",
                                            Float.parseFloat(uiElements[index + 4]) / originalScreenWidth * screenWidth);
                                } else {
                                    editor.putFloat(identifier + "button_" + j + "_x", Float.parseFloat(uiElements[index]));
                                    editor.putFloat(identifier + "button_" + j + "_y", Float.parseFloat(uiElements[index + 1]));
                                    editor.putInt(identifier + "button_" + j + "_width", Integer.parseInt(uiElements[index + 2]));
                                    editor.putInt(identifier + "button_" + j + "_height", Integer.parseInt(uiElements[index + 3]));
                                    editor.putFloat(identifier + "button_" + j + "_textSize", Float.parseFloat(uiElements[index + 4]));
                                }

                                editor.putInt(identifier + "button_" + j + "_textColor", Integer.parseInt(uiElements[index + 5]));
                                editor.putInt(identifier + "button_" + j + "_buttonColor", Integer.parseInt(uiElements[index + 6]));
                                editor.putString(identifier + "button_" + j + "_buttonShape", uiElements[index + 7]);
                                editor.putInt(identifier + "button_" + j + "_commandType", Integer.parseInt(uiElements[index + 8]));
                                editor.putInt(identifier + "button_" + j + "_onButtonType", Integer.parseInt(uiElements[index + 9]));
                                // Empty command strings are skipped, so those keys keep any
                                // earlier value or stay absent.
                                if (!uiElements[index + 10].isEmpty()) {
                                    editor.putString(identifier + "button_" + j + "_command1", uiElements[index + 10]);
                                }
                                if (!uiElements[index + 11].isEmpty()) {
                                    editor.putString(identifier + "button_" + j + "_command2", uiElements[index + 11]);
                                }
                                if (!uiElements[index + 12].isEmpty()) {
                                    editor.putString(identifier + "button_" + j + "_onButton", uiElements[index + 12]);
                                }

                            }

                            // A toggle's first five fields are laid out like a button's. After
                            // them come the colours, shape, default state, type, on and off
                            // commands and on and off texts. Only version 4 adds a 15th field, the
                            // command type, which is 0 for older backups.
                            for (int j = 0; j < noOfToggles; j++) {
                                int index = toggleStart + toggleLength * j;

                                if (!(originalScreenWidth == screenWidth && originalScreenHeight == screenHeight)) {
                                    editor.putFloat(identifier + "toggle_" + j + "_x",
                                            Float.parseFloat(uiElements[index]) / originalScreenWidth * screenWidth);
                                    editor.putFloat(identifier + "toggle_" + j + "_y",
                                            Float.parseFloat(uiElements[index + 1]) / originalScreenHeight * screenHeight);

                                    correction = Integer.parseInt(uiElements[index + 2]) == Integer.parseInt(uiElements[index + 3]) ? 1 : 0;
                                    editor.putInt(identifier + "toggle_" + j + "_width",
                                            Math.round(Integer.parseInt(uiElements[index + 2]) / (float) originalScreenWidth * screenWidth));
                                    editor.putInt(identifier + "toggle_" + j + "_height",
                                            correction == 0 ?
                                                    Math.round(Integer.parseInt(uiElements[index + 3]) / (float) originalScreenHeight * screenHeight) :
                                                    Math.round(Integer.parseInt(uiElements[index + 2]) / (float) originalScreenWidth * screenWidth));

                                    editor.putFloat(identifier + "toggle_" + j + "_textSize",
                                            Float.parseFloat(uiElements[index + 4]) / originalScreenWidth * screenWidth);
                                } else {
                                    editor.putFloat(identifier + "toggle_" + j + "_x", Float.parseFloat(uiElements[index]));
                                    editor.putFloat(identifier + "toggle_" + j + "_y", Float.parseFloat(uiElements[index + 1]));
                                    editor.putInt(identifier + "toggle_" + j + "_width", Integer.parseInt(uiElements[index + 2]));
                                    editor.putInt(identifier + "toggle_" + j + "_height", Integer.parseInt(uiElements[index + 3]));
                                    editor.putFloat(identifier + "toggle_" + j + "_textSize", Float.parseFloat(uiElements[index + 4]));
                                }

                                editor.putInt(identifier + "toggle_" + j + "_textColor", Integer.parseInt(uiElements[index + 5]));
                                editor.putInt(identifier + "toggle_" + j + "_buttonColor", Integer.parseInt(uiElements[index + 6]));
                                editor.putString(identifier + "toggle_" + j + "_toggleShape", uiElements[index + 7]);
                                editor.putString(identifier + "toggle_" + j + "_def", uiElements[index + 8]);
                                editor.putInt(identifier + "toggle_" + j + "_onToggleType", Integer.parseInt(uiElements[index + 9]));
                                if (!uiElements[index + 10].isEmpty()) {
                                    editor.putString(identifier + "toggle_" + j + "_onCommand", uiElements[index + 10]);
                                }
                                if (!uiElements[index + 11].isEmpty()) {
                                    editor.putString(identifier + "toggle_" + j + "_offCommand", uiElements[index + 11]);
                                }
                                if (!uiElements[index + 12].isEmpty()) {
                                    editor.putString(identifier + "toggle_" + j + "_onText", uiElements[index + 12]);
                                }
                                if (!uiElements[index + 13].isEmpty()) {
                                    editor.putString(identifier + "toggle_" + j + "_offText", uiElements[index + 13]);
                                }
                                editor.putInt(identifier + "toggle_" + j + "_commandType", version >= 4 ?
                                        Integer.parseInt(uiElements[index + 14]) :
                                        0);
                            }

                            // Each slider is followed by one command per level
                            int sliderIndex = sliderStart;
                            // sliderIndex moves forward by the slider's fixed fields plus its
                            // level count, because each slider's commands sit right after it. With
                            // sliderLength 11 and a first slider of 3 levels, the second slider
                            // starts 14 fields later. joystickStart relies on totalNoOfLevels
                            // equalling the sum of these level counts.
                            for (int j = 0; j < noOfSliders; j++) {

                                if (!(originalScreenWidth == screenWidth && originalScreenHeight == screenHeight)) {
                                    editor.putFloat(identifier + "slider_" + j + "_x",
                                            Float.parseFloat(uiElements[sliderIndex]) / originalScreenWidth * screenWidth);
                                    editor.putFloat(identifier + "slider_" + j + "_y",
                                            Float.parseFloat(uiElements[sliderIndex + 1]) / originalScreenHeight * screenHeight);
                                    editor.putInt(identifier + "slider_" + j + "_width",
                                            Math.round(Integer.parseInt(uiElements[sliderIndex + 2]) / (float) originalScreenWidth * screenWidth));
                                    editor.putInt(identifier + "slider_" + j + "_height",
                                            Math.round(Integer.parseInt(uiElements[sliderIndex + 3]) / (float) originalScreenHeight * screenHeight));
                                } else {
                                    editor.putFloat(identifier + "slider_" + j + "_x", Float.parseFloat(uiElements[sliderIndex]));
                                    editor.putFloat(identifier + "slider_" + j + "_y", Float.parseFloat(uiElements[sliderIndex + 1]));
                                    editor.putInt(identifier + "slider_" + j + "_width", Integer.parseInt(uiElements[sliderIndex + 2]));
                                    editor.putInt(identifier + "slider_" + j + "_height", Integer.parseInt(uiElements[sliderIndex + 3]));
                                }

                                editor.putInt(identifier + "slider_" + j + "_thumbColor", Integer.parseInt(uiElements[sliderIndex + 4]));
                                editor.putInt(identifier + "slider_" + j + "_trailColor", Integer.parseInt(uiElements[sliderIndex + 5]));

                                editor.putInt(identifier + "slider_" + j + "_noOfLevels", Integer.parseInt(uiElements[sliderIndex + 6]));
                                // Before version 2 the flag is false. From version 2 on, any value
                                // other than "false" counts as true.
                                editor.putBoolean(identifier + "slider_" + j + "_sendOnRelease",
                                        version >= 2 && !uiElements[sliderIndex + 7].equals("false"));
                                // Sliders from before version 3 get orientation 1. The value
                                // indicator fields exist only from version 4 and take the fixed
                                // defaults shown for older backups.
                                editor.putInt(identifier + "slider_" + j + "_orientation", version >= 3 ?
                                        Integer.parseInt(uiElements[sliderIndex + 8]) :
                                        1);
                                editor.putBoolean(identifier + "slider_" + j + "_valueIndicator",
                                        version >= 4 && uiElements[sliderIndex + 9].equals("true"));
                                editor.putInt(identifier + "slider_" + j + "_valueIndicatorColor", version >= 4 ?
                                        Integer.parseInt(uiElements[sliderIndex + 10]) :
                                        0xff888888);

                                // The level count is parsed again on each loop test. Commands are
                                // read from the fields that follow the slider's fixed ones.
                                for (int m = 0; m < Integer.parseInt(uiElements[sliderIndex + 6]); m++) {
                                    if (!uiElements[sliderIndex + sliderLength + m].isEmpty()) {
                                        editor.putString(identifier + "slider_" + j + "_command_" + m,
                                                uiElements[sliderIndex + sliderLength + m]);
                                    }
                                }

                                sliderIndex = sliderIndex + sliderLength + Integer.parseInt(uiElements[sliderIndex + 6]);

                            }

                            // Joysticks store a single size, which scales with the width ratio, so
                            // they stay square.
                            for (int j = 0; j < noOfJoySticks; j++) {
                                int index = joystickStart + joystickLength * j;

                                if (!(originalScreenWidth == screenWidth && originalScreenHeight == screenHeight)) {
                                    editor.putFloat(identifier + "joystick_" + j + "_x",
                                            Float.parseFloat(uiElements[index]) / originalScreenWidth * screenWidth);
                                    editor.putFloat(identifier + "joystick_" + j + "_y",
                                            Float.parseFloat(uiElements[index + 1]) / originalScreenHeight * screenHeight);
                                    editor.putInt(identifier + "joystick_" + j + "_size",
                                            Math.round(Integer.parseInt(uiElements[index + 2]) / (float) originalScreenWidth * screenWidth));
                                } else {
                                    editor.putFloat(identifier + "joystick_" + j + "_x", Float.parseFloat(uiElements[index]));
                                    editor.putFloat(identifier + "joystick_" + j + "_y", Float.parseFloat(uiElements[index + 1]));
                                    editor.putInt(identifier + "joystick_" + j + "_size", Integer.parseInt(uiElements[index + 2]));
                                }

                                editor.putInt(identifier + "joystick_" + j + "_buttonColor", Integer.parseInt(uiElements[index + 3]));
                                editor.putInt(identifier + "joystick_" + j + "_padColor", Integer.parseInt(uiElements[index + 4]));

                                editor.putBoolean(identifier + "joystick_" + j + "_sendOnRelease",
                                        version >= 4 && uiElements[index + 5].equals("true"));
                                editor.putBoolean(identifier + "joystick_" + j + "_valueIndicator",
                                        version >= 4 && uiElements[index + 6].equals("true"));
                                editor.putInt(identifier + "joystick_" + j + "_valueIndicatorColor", version >= 4 ?
                                        Integer.parseInt(uiElements[index + 7]) :
                                        0xff888888);

                                // 24 angle commands followed by 11 power commands
                                for (int m = 0; m < 24; m++) {
                                    // Commands start after the 8 settings fields in version 4 and
                                    // after 5 in older backups.
                                    int commandIndex = (version >= 4 ? 8 : 5) + index + m;
                                    if (!uiElements[commandIndex].isEmpty()) {
                                        editor.putString(identifier + "joystick_" + j + "_angleCommand_" + m + "_command",
                                                uiElements[commandIndex]);
                                    }
                                }

                                for (int m = 0; m < 11; m++) {
                                    int commandIndex = (version >= 4 ? 8 : 5) + index + 24 + m;
                                    if (!uiElements[commandIndex].isEmpty()) {
                                        editor.putString(identifier + "joystick_" + j + "_powerCommand_" + m + "_command",
                                                uiElements[commandIndex]);
                                    }
                                }
                            }

                            // Version 4 stores prefix and suffix strings in fields 7 and 8. Older
                            // versions have a single flag in field 7, and "true" there becomes a
                            // "#" prefix with an empty suffix.
                            for (int j = 0; j < noOfAmbilWarnas; j++) {
                                int index = ambilwarnaStart + j * ambilwarnaLength;

                                String prefix = "";
                                String suffix = "";
                                if (version >= 4) {
                                    prefix = uiElements[index + 7];
                                    suffix = uiElements[index + 8];
                                } else if (uiElements[index + 7].equals("true")) {
                                    prefix = "#";
                                }

                                if (!(originalScreenWidth == screenWidth && originalScreenHeight == screenHeight)) {
                                    editor.putFloat(identifier + "ambilwarna_" + j + "_x",
                                            Float.parseFloat(uiElements[index]) / originalScreenWidth * screenWidth);
                                    editor.putFloat(identifier + "ambilwarna_" + j + "_y",
                                            Float.parseFloat(uiElements[index + 1]) / originalScreenHeight * screenHeight);

                                    correction = Integer.parseInt(uiElements[index + 2]) == Integer.parseInt(uiElements[index + 3]) ? 1 : 0;
                                    editor.putInt(identifier + "ambilwarna_" + j + "_width",
                                            Math.round(Integer.parseInt(uiElements[index + 2]) / (float) originalScreenWidth * screenWidth));
                                    editor.putInt(identifier + "ambilwarna_" + j + "_height",
                                            correction == 0 ?
                                                    Math.round(Integer.parseInt(uiElements[index + 3]) / (float) originalScreenHeight * screenHeight) :
                                                    Math.round(Integer.parseInt(uiElements[index + 2]) / (float) originalScreenWidth * screenWidth)
                                    );
                                } else {
                                    editor.putFloat(identifier + "ambilwarna_" + j + "_x", Float.parseFloat(uiElements[index]));
                                    editor.putFloat(identifier + "ambilwarna_" + j + "_y", Float.parseFloat(uiElements[index + 1]));
                                    editor.putInt(identifier + "ambilwarna_" + j + "_width", Integer.parseInt(uiElements[index + 2]));
                                    editor.putInt(identifier + "ambilwarna_" + j + "_height", Integer.parseInt(uiElements[index + 3]));
                                }

                                // Any value other than "false", including an empty field, turns
                                // these options on.
                                editor.putBoolean(identifier + "ambilwarna_" + j + "_supportsAlpha", !uiElements[index + 4].equals("false"));
                                editor.putBoolean(identifier + "ambilwarna_" + j + "_colorIndicator", !uiElements[index + 5].equals("false"));
                                editor.putBoolean(identifier + "ambilwarna_" + j + "_sendOnRelease", !uiElements[index + 6].equals("false"));

                                editor.putString(identifier + "ambilwarna_" + j + "_prefix", prefix);
                                editor.putString(identifier + "ambilwarna_" + j + "_suffix", suffix);
                            }

                            // Gauges have 23 fields and exist only from version 4. Their size
                            // scales with the width ratio. The text size factor, value range,
                            // decimals, section percentages and colours are copied unchanged.
                            for (int j = 0; j < noOfGauges; j++) {
                                int index = gaugeStart + j * gaugeLength;

                                if (!(originalScreenWidth == screenWidth && originalScreenHeight == screenHeight)) {
                                    editor.putFloat(identifier + "gauge_" + j + "_x",
                                            Float.parseFloat(uiElements[index]) / originalScreenWidth * screenWidth);
                                    editor.putFloat(identifier + "gauge_" + j + "_y",
                                            Float.parseFloat(uiElements[index + 1]) / originalScreenHeight * screenHeight);
                                    editor.putInt(identifier + "gauge_" + j + "_size",
                                            Math.round(Integer.parseInt(uiElements[index + 2]) / (float) originalScreenWidth * screenWidth));
                                } else {
                                    editor.putFloat(identifier + "gauge_" + j + "_x", Float.parseFloat(uiElements[index]));
                                    editor.putFloat(identifier + "gauge_" + j + "_y", Float.parseFloat(uiElements[index + 1]));
                                    editor.putInt(identifier + "gauge_" + j + "_size", Integer.parseInt(uiElements[index + 2]));
                                }

                                editor.putFloat(identifier + "gauge_" + j + "_textSizeFactor", Float.parseFloat(uiElements[index + 3]));
                                editor.putString(identifier + "gauge_" + j + "_unit", uiElements[index + 4]);

                                editor.putFloat(identifier + "gauge_" + j + "_minValue", Float.parseFloat(uiElements[index + 5]));
                                editor.putFloat(identifier + "gauge_" + j + "_maxValue", Float.parseFloat(uiElements[index + 6]));
                                editor.putInt(identifier + "gauge_" + j + "_decimalPlaces", Integer.parseInt(uiElements[index + 7]));

                                editor.putInt(identifier + "gauge_" + j + "_ticks", Integer.parseInt(uiElements[index + 8]));
                                editor.putInt(identifier + "gauge_" + j + "_marks", Integer.parseInt(uiElements[index + 9]));
                                editor.putString(identifier + "gauge_" + j + "_prefix", uiElements[index + 10]);
                                editor.putString(identifier + "gauge_" + j + "_suffix", uiElements[index + 11]);

                                editor.putFloat(identifier + "gauge_" + j + "_section1Percent", Float.parseFloat(uiElements[index + 12]));
                                editor.putFloat(identifier + "gauge_" + j + "_section2Percent", Float.parseFloat(uiElements[index + 13]));
                                editor.putFloat(identifier + "gauge_" + j + "_section3Percent", Float.parseFloat(uiElements[index + 14]));
                                editor.putInt(identifier + "gauge_" + j + "_section1Color", Integer.parseInt(uiElements[index + 15]));
                                editor.putInt(identifier + "gauge_" + j + "_section2Color", Integer.parseInt(uiElements[index + 16]));
                                editor.putInt(identifier + "gauge_" + j + "_section3Color", Integer.parseInt(uiElements[index + 17]));

                                editor.putInt(identifier + "gauge_" + j + "_pinColor", Integer.parseInt(uiElements[index + 18]));
                                editor.putInt(identifier + "gauge_" + j + "_needleColor", Integer.parseInt(uiElements[index + 19]));
                                editor.putInt(identifier + "gauge_" + j + "_marksColor", Integer.parseInt(uiElements[index + 20]));
                                editor.putInt(identifier + "gauge_" + j + "_textColor", Integer.parseInt(uiElements[index + 21]));

                                // Only the exact string "true" enables animation. Any other value
                                // stores false.
                                editor.putBoolean(identifier + "gauge_" + j + "_animated", uiElements[index + 22].equals("true"));
                            }

                            // offSet is reused from here on as a cursor into the serial fields, so
                            // it no longer holds the header size. The method does not read it as
                            // the header size again.
                            if (serialInEnabled) {
                                editor.putBoolean(identifier + "serialIn", true);
                                offSet = serialInStart;
                                if (!(originalScreenWidth == screenWidth && originalScreenHeight == screenHeight)) {
                                    editor.putFloat(identifier + "serialIn_x", Float.parseFloat(uiElements[offSet]) / originalScreenWidth * screenWidth);
                                    editor.putFloat(identifier + "serialIn_y", Float.parseFloat(uiElements[offSet + 1]) / originalScreenHeight * screenHeight);

                                    // The same square rule as for buttons: equal saved width and
                                    // height give a height taken from the scaled width.
                                    correction = Integer.parseInt(uiElements[offSet + 2]) == Integer.parseInt(uiElements[offSet + 3]) ? 1 : 0;
                                    editor.putInt(identifier + "serialIn_width", Math.round(Integer.parseInt(uiElements[offSet + 2]) / (float) originalScreenWidth * screenWidth));
                                    editor.putInt(identifier + "serialIn_height",
                                            correction == 0 ?
                                                    Math.round(Integer.parseInt(uiElements[offSet + 3]) / (float) originalScreenHeight * screenHeight) :
                                                    Math.round(Integer.parseInt(uiElements[offSet + 2]) / (float) originalScreenWidth * screenWidth)
                                    );

                                    editor.putFloat(identifier + "serialIn_textSize", Float.parseFloat(uiElements[offSet + 4]) / originalScreenWidth * screenWidth);
                                } else {
                                    editor.putFloat(identifier + "serialIn_x", Float.parseFloat(uiElements[offSet]));
                                    editor.putFloat(identifier + "serialIn_y", Float.parseFloat(uiElements[offSet + 1]));
                                    editor.putInt(identifier + "serialIn_width", Integer.parseInt(uiElements[offSet + 2]));
                                    editor.putInt(identifier + "serialIn_height", Integer.parseInt(uiElements[offSet + 3]));
                                    editor.putFloat(identifier + "serialIn_textSize", Float.parseFloat(uiElements[offSet + 4]));
                                }

                                editor.putInt(identifier + "serialIn_textColor", Integer.parseInt(uiElements[offSet + 5]));
                                editor.putInt(identifier + "serialIn_backgroundColor", Integer.parseInt(uiElements[offSet + 6]));
                            }

                            // Serial output has 5 fields. When the send button is on, its x, y and
                            // size follow straight after them, at offSet + 5 to + 7.
                            if (serialOutEnabled) {
                                editor.putBoolean(identifier + "serialOut", true);
                                offSet = serialOutStart;

                                if (!(originalScreenWidth == screenWidth && originalScreenHeight == screenHeight)) {
                                    editor.putFloat(identifier + "serialOut_x", Float.parseFloat(uiElements[offSet]) / originalScreenWidth * screenWidth);
                                    editor.putFloat(identifier + "serialOut_y", Float.parseFloat(uiElements[offSet + 1]) / originalScreenHeight * screenHeight);

                                    correction = Integer.parseInt(uiElements[offSet + 2]) == Integer.parseInt(uiElements[offSet + 3]) ? 1 : 0;
                                    editor.putInt(identifier + "serialOut_width", Math.round(Integer.parseInt(uiElements[offSet + 2]) / (float) originalScreenWidth * screenWidth));
                                    editor.putInt(identifier + "serialOut_height",
                                            correction == 0 ?
                                                    Math.round(Integer.parseInt(uiElements[offSet + 3]) / (float) originalScreenHeight * screenHeight) :
                                                    Math.round(Integer.parseInt(uiElements[offSet + 2]) / (float) originalScreenWidth * screenWidth)
                                    );

                                    editor.putFloat(identifier + "serialOut_textSize", Float.parseFloat(uiElements[offSet + 4]) / originalScreenWidth * screenWidth);
                                } else {
                                    editor.putFloat(identifier + "serialOut_x", Float.parseFloat(uiElements[offSet]));
                                    editor.putFloat(identifier + "serialOut_y", Float.parseFloat(uiElements[offSet + 1]));
                                    editor.putInt(identifier + "serialOut_width", Integer.parseInt(uiElements[offSet + 2]));
                                    editor.putInt(identifier + "serialOut_height", Integer.parseInt(uiElements[offSet + 3]));
                                    editor.putFloat(identifier + "serialOut_textSize", Float.parseFloat(uiElements[offSet + 4]));
                                }

                                // The send button flag is written only when serial output is on.
                                editor.putBoolean(identifier + "serialOut_sendButton", sendButtonEnabled);

                                if (sendButtonEnabled) {

                                    if (!(originalScreenWidth == screenWidth && originalScreenHeight == screenHeight)) {
                                        editor.putFloat(identifier + "serialOutSend_x", Float.parseFloat(uiElements[offSet + 5]) / originalScreenWidth * screenWidth);
                                        editor.putFloat(identifier + "serialOutSend_y", Float.parseFloat(uiElements[offSet + 6]) / originalScreenHeight * screenHeight);
                                        editor.putInt(identifier + "serialOutSend_size",
                                                Math.round(Integer.parseInt(uiElements[offSet + 7]) / (float) originalScreenWidth * screenWidth));
                                    } else {
                                        editor.putFloat(identifier + "serialOutSend_x", Float.parseFloat(uiElements[offSet + 5]));
                                        editor.putFloat(identifier + "serialOutSend_y", Float.parseFloat(uiElements[offSet + 6]));
                                        editor.putInt(identifier + "serialOutSend_size", Integer.parseInt(uiElements[offSet + 7]));
                                    }
                                }
                            }
                            // Drops this controller's fields so the next pass reads its layout
                            // from index 0. The cut is at serialOutStart plus 5 for serial output
                            // and 3 for the send button, the same as in the validation count. In
                            // the 61-field example it falls at 61.
                            uiElements = Arrays.copyOfRange(uiElements,
                                    serialOutStart + (serialOutEnabled ? 5 : 0) + (sendButtonEnabled ? 3 : 0),
                                    uiElements.length);

                            // Without premium only the first controller is restored
                            if (!premium) {
                                break;
                            }
                        }

                        // All writes land together here, and only after every controller has been
                        // parsed without an exception.
                        editor.apply();

                        if (restoreDialog != null) {
                            restoreDialog.dismiss();
                        }

                        // The success toast appears only when every step above finished without an
                        // exception.
                        Toast.makeText(getActivity(), "Restored", Toast.LENGTH_SHORT).show();

                    } catch (StringIndexOutOfBoundsException | ArrayIndexOutOfBoundsException exception) {
                        Toast.makeText(getActivity(), "Error 2", Toast.LENGTH_SHORT).show();
                    }
                } catch (NumberFormatException exception) {
                    Toast.makeText(getActivity(), "Error 3", Toast.LENGTH_SHORT).show();
                }
            } catch (IllegalArgumentException exception) {
                Toast.makeText(getActivity(), "Error 4", Toast.LENGTH_SHORT).show();
            } finally {
                // No restored key is autoConnect, so a flag still set here would swallow the
                // user's next switch.
                ignoreNextChange = false;
            }
        }

        /**
         * Opens the device dialog with fresh lists and adapters each time, loads the bonded
         * devices and, below API 23, starts discovery at once. Choosing a device saves its
         * address, type and, when readable, its name as the auto-connect target, then closes the
         * dialog. Closing without a saved address turns autoConnect off.
         */
        @SuppressLint("MissingPermission")
        public void showDeviceDialog() {

            AlertDialog.Builder builder = createDialogBuilder(getActivity());

            // Spins the scan button around its centre once every 2 seconds, repeating until
            // onDiscoveryFinished clears the animation.
            Animation scanAnim = new RotateAnimation(0f, 360f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            scanAnim.setDuration(2000);
            //Indefinite repetition of the animation
            scanAnim.setRepeatCount(Animation.INFINITE);
            scanAnim.setInterpolator(new LinearInterpolator());

            // New lists every time, so entries from an earlier dialog never reach the new
            // adapters.
            bondedDevices = new ArrayList<>();
            discoveredDevices = new ArrayList<>();
            bondedAdapter = new DeviceListAdapter(requireActivity(), bondedDevices, theme);
            discoveredAdapter = new DeviceListAdapter(requireActivity(), discoveredDevices, theme);

            @SuppressLint("InflateParams") View dialogView = View.inflate(getActivity(), LayoutIds.deviceDialog, null);
            builder.setView(dialogView);

            TextView status = dialogView.findViewById(ViewIds.status);
            TextView discoveredLabel = dialogView.findViewById(ViewIds.discoveredLabel);
            Button pairButton = dialogView.findViewById(ViewIds.pairButton);
            ListView bondedListView = dialogView.findViewById(ViewIds.bondedList);
            ListView discoveredListView = dialogView.findViewById(ViewIds.discoveredList);
            bondedListView.setAdapter(bondedAdapter);
            discoveredListView.setAdapter(discoveredAdapter);
            // Kept in a field so onDiscoveryFinished can stop its animation from the broadcast.
            scanButton = dialogView.findViewById(ViewIds.scanButton);

            // Below API 23 new devices are discovered from this dialog; newer
            // versions pick a device through the companion device chooser or
            // the Bluetooth settings.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                scanButton.setBackgroundResource(
                        theme.equals("dark") ? DrawableIds.scanDark :
                                DrawableIds.scanLight);

                scanButton.setVisibility(View.VISIBLE);

                scanButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // If Bluetooth isn't enabled, prompt the user
                        // to enable it.
                        if (!bluetoothAdapter.isEnabled()) {
                            // The enable prompt's result comes back under 203. onActivityResult
                            // ignores it while this dialog is still showing.
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, 203);
                        } else {
                            if (!scanning) {
                                // Clicks during a scan are ignored. Otherwise both lists are
                                // emptied before reloading, because loadBondedDevices only
                                // appends.
                                bondedDevices.clear();
                                discoveredDevices.clear();
                                discoveredAdapter.notifyDataSetChanged();

                                loadBondedDevices(status);

                                // Start device discovery
                                bluetoothAdapter.startDiscovery();
                                scanning = true;
                                scanButton.setAnimation(scanAnim);

                            }
                        }
                    }
                });
            }

            // Runs on every dismissal, including those after a selection. Those paths wrote the
            // MAC first, so the switch stays on.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!preferences.contains("autoConnectDeviceMac")) {
                        preferences.edit().putBoolean("autoConnect", false).apply();
                        ((SwitchPreference) findPreference("autoConnect")).setChecked(false);
                    }

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        // Discovery started by this dialog is stopped when it closes, on the same
                        // API levels where it was started.
                        bluetoothAdapter.cancelDiscovery();
                    }
                }
            });

            // Fills the bonded list before the dialog is shown.
            loadBondedDevices(status);

            // Save the selected bonded device for auto-connect
            bondedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @SuppressLint("MissingPermission")
                @Override
                public void onItemClick(AdapterView parent, View v, int position, long id) {

                    // Taps do nothing while Bluetooth is off.
                    if (bluetoothAdapter.isEnabled()) {
                        preferences.edit().putBoolean("autoConnect", true).apply();

                        preferences.edit().putString("autoConnectDeviceMac",
                                bondedDevices.get(position).getAddress()).apply();

                        // The name is read only when BLUETOOTH_CONNECT is granted, or is not
                        // needed below API 31. Otherwise no name is saved.
                        if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                                ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
                            preferences.edit().putString("autoConnectDeviceName",
                                    bondedDevices.get(position).getName()).apply();
                        }

                        // DEVICE_TYPE_LE and DEVICE_TYPE_DUAL map to "ble" and "dual". Every other
                        // type, unknown included, is stored as "classic".
                        if (bondedDevices.get(position).getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                            preferences.edit().putString("autoConnectDeviceType", "ble").apply();
                        } else if (bondedDevices.get(position).getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
                            preferences.edit().putString("autoConnectDeviceType", "dual").apply();
                        } else {
                            preferences.edit().putString("autoConnectDeviceType", "classic").apply();
                        }

                        SwitchPreference autoConnectPreference = findPreference("autoConnect");
                        autoConnectPreference.setChecked(true);

                        // Falls back to the address when the device reports no name.
                        autoConnectPreference.setSummary(bondedDevices.get(position).getName() != null ? bondedDevices.get(position).getName() :
                                bondedDevices.get(position).getAddress());

                        // deviceDialog is assigned at the end of showDeviceDialog, before any item
                        // can be tapped. The MAC is already saved, so the dismiss listener leaves
                        // autoConnect on.
                        deviceDialog.dismiss();
                    }
                }
            });

            // Below API 23 discovered devices can be selected and discovery starts right away;
            // newer versions show a button that opens the device chooser instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                discoveredListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onItemClick(AdapterView parent, View v, int position, long id) {

                        if (bluetoothAdapter.isEnabled()) {

                            preferences.edit().putString("autoConnectDeviceMac",
                                    discoveredDevices.get(position).getAddress()).apply();

                            // putString with null works as a removal in SharedPreferences. A
                            // device without a name therefore leaves no name key, and
                            // onCreatePreferences turns autoConnect off the next time the screen
                            // opens.
                            preferences.edit().putString("autoConnectDeviceName",
                                    discoveredDevices.get(position).getName()).apply();

                            if (discoveredDevices.get(position).getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                                preferences.edit().putString("autoConnectDeviceType", "ble").apply();
                            } else if (discoveredDevices.get(position).getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
                                preferences.edit().putString("autoConnectDeviceType", "dual").apply();
                            } else {
                                preferences.edit().putString("autoConnectDeviceType", "classic").apply();
                            }

                            SwitchPreference autoConnectPreference = findPreference("autoConnect");
                            autoConnectPreference.setChecked(true);

                            autoConnectPreference.setSummary(discoveredDevices.get(position).getName() != null ? discoveredDevices.get(position).getName() :
                                    discoveredDevices.get(position).getAddress());

                            deviceDialog.dismiss();
                        }
                    }
                });

                // Discovery starts as soon as the dialog is built, so results arrive through the
                // activity's receiver while it is open.
                bluetoothAdapter.startDiscovery();
                scanning = true;
                scanButton.setAnimation(scanAnim);
            } else {

                // From API 23 only the bonded list is shown, sized to its content, with a pair
                // button in place of discovery.
                dialogView.findViewById(ViewIds.listContainer).getLayoutParams().height =
                        ViewGroup.LayoutParams.WRAP_CONTENT;
                discoveredListView.setVisibility(View.GONE);
                discoveredLabel.setVisibility(View.GONE);
                pairButton.setVisibility(View.VISIBLE);
                pairButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // From API 26 the companion device chooser is shown

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Build the device filter
                            BluetoothDeviceFilter simpleBluetoothDeviceFilter = new BluetoothDeviceFilter.Builder()
                                    .build();
                            // Create an AssociationRequest object to make the actual association
                            AssociationRequest pairingRequest = new AssociationRequest.Builder()
                                    .addDeviceFilter(simpleBluetoothDeviceFilter)
                                    .build();
                            // The filter has no criteria set. The device the user picks in the
                            // chooser comes back in onActivityResult under 204.
                            CompanionDeviceManager deviceManager = (CompanionDeviceManager) requireActivity()
                                    .getSystemService(Context.COMPANION_DEVICE_SERVICE);

                            Toast.makeText(getContext(), "Scanning...", Toast.LENGTH_SHORT).show();
                            deviceManager.associate(pairingRequest,
                                    new CompanionDeviceManager.Callback() {
                                        // Called when a device is found. Launch the IntentSender
                                        // so the user can select the device they want to pair
                                        // with.
                                        @Override
                                        public void onDeviceFound(IntentSender chooserLauncher) {

                                            // The chooser is launched only while the device dialog
                                            // is still open, so a callback that arrives after the
                                            // user closed the dialog starts nothing.
                                            if (deviceDialog != null && deviceDialog.isShowing()) {
                                                try {
                                                    startIntentSenderForResult(chooserLauncher, 204,
                                                            null, 0, 0, 0, null);
                                                } catch (IntentSender.SendIntentException e) {
                                                    Toast.makeText(getContext(), StringIds.chooserError, Toast.LENGTH_SHORT).show();
                                                }
                                            }

                                        }

                                        @Override
                                        public void onFailure(CharSequence error) {
                                        }
                                    }, null);
                        } else {
                            // Navigate directly to the Bluetooth settings

                            Intent intent = new Intent();
                            // Below API 26 the user pairs in the system Bluetooth settings. A
                            // device paired there appears in the bonded list the next time it is
                            // loaded.
                            intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                            startActivity(intent);
                        }
                    }
                });
            }

            deviceDialog = builder.create();
            deviceDialog.show();
        }

        /**
         * Picks the dialog style with the same theme test as the activity's onCreate, so dialogs
         * match the screen. Any value other than green or dark uses the light dialog style.
         */
        public AlertDialog.Builder createDialogBuilder(Context context){

            AlertDialog.Builder dialogBuilder;

            if (theme.equals("green")) {
                dialogBuilder = new AlertDialog.Builder(context, StyleIds.dialogGreen);
            } else if (theme.equals("dark")) {
                dialogBuilder = new AlertDialog.Builder(context, StyleIds.dialogDark);
            } else {
                dialogBuilder = new AlertDialog.Builder(context, StyleIds.dialogLight);
            }

            return dialogBuilder;
        }

        /**
         * Dispatches on request code: 203 is the Bluetooth enable prompt, 204 the companion device
         * chooser, 205 writing exportData to a chosen document, and 206 reading a backup file for
         * restoreSettings.
         */
        @SuppressLint("MissingPermission")
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            if (requestCode == 203) {
                // If we're coming back from the Bluetooth enable prompt,
                // only show the list if the dialog isn't already being shown on screen.
                if (deviceDialog == null || !deviceDialog.isShowing()) {
                    if (resultCode == Activity.RESULT_OK) {
                        showDeviceDialog();
                    } else {
                        // Declining the prompt turns autoConnect off, and through
                        // onSharedPreferenceChanged that also clears the saved device keys.
                        preferences.edit().putBoolean("autoConnect", false).apply();

                        ((SwitchPreference) findPreference("autoConnect")).setChecked(false);
                    }
                }
            } else if (requestCode == 204) {

                if (resultCode == Activity.RESULT_OK) {

                    BluetoothDevice deviceToPair = data.getParcelableExtra(CompanionDeviceManager.EXTRA_DEVICE);
                    // A result without the device extra leaves every setting unchanged.
                    if (deviceToPair == null) return;

                    preferences.edit().putBoolean("autoConnect", true).apply();

                    preferences.edit().putString("autoConnectDeviceMac",
                            deviceToPair.getAddress()).apply();

                    // The same rules as a bonded-list tap: the name is saved only when it can be
                    // read, and the type maps to ble, dual or classic.
                    if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
                        preferences.edit().putString("autoConnectDeviceName",
                                deviceToPair.getName()).apply();
                    }

                    if (deviceToPair.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                        preferences.edit().putString("autoConnectDeviceType", "ble").apply();
                    } else if (deviceToPair.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
                        preferences.edit().putString("autoConnectDeviceType", "dual").apply();
                    } else {
                        preferences.edit().putString("autoConnectDeviceType", "classic").apply();
                    }

                    SwitchPreference autoConnectPreference = findPreference("autoConnect");
                    autoConnectPreference.setChecked(true);

                    autoConnectPreference.setSummary(deviceToPair.getName() != null ? deviceToPair.getName() :
                            deviceToPair.getAddress());

                    // The dialog is closed after the MAC is saved, so its dismiss listener keeps
                    // autoConnect on.
                    deviceDialog.dismiss();
                }
            } else if (requestCode == 205) {
                if (resultCode == Activity.RESULT_OK) {
                    // The returned intent holds the URI of the document chosen by the user
                    Uri uri = data.getData();

                    try {
                        // Open the document for writing through the content resolver
                        @SuppressLint("Recycle")
                        ParcelFileDescriptor pfd = requireActivity().getContentResolver().
                                openFileDescriptor(Objects.requireNonNull(uri), "w");
                        FileDescriptor fd = Objects.requireNonNull(pfd).getFileDescriptor();
                        FileOutputStream fileOutputStream =
                                new FileOutputStream(fd);
                        // getBytes uses the platform default charset, which is UTF-8 on Android.
                        fileOutputStream.write(exportData.getBytes());
                        fileOutputStream.close();
                        pfd.close();

                        Toast.makeText(getActivity(), "Saved", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        // Any failure, from a null URI or descriptor to a write error, ends in
                        // this one toast.
                        Toast.makeText(getActivity(), "Error while saving", Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (requestCode == 206 && resultCode == Activity.RESULT_OK) {

                Uri uri = data.getData();
                // A result without a URI is reported the same way as a failed read.
                if (uri == null) {
                    Toast.makeText(getActivity(), "Error while reading file", Toast.LENGTH_SHORT).show();
                    return;
                }

                StringBuilder settingsString = new StringBuilder();

                // Read the file's contents line by line
                InputStream inputStream;
                try {
                    inputStream = requireActivity().getContentResolver().openInputStream(uri);
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                    String line;
                    while (true) {
                        line = bufferedReader.readLine();
                        if (line != null) {
                            // Lines are joined without separators, so a backup spread over several
                            // lines is read as one hex string.
                            settingsString.append(line);
                        } else {
                            break;
                        }
                    }
                    bufferedReader.close();

                    // restoreSettings reports its own errors as toasts. Only the file reading can
                    // reach the IOException handler.
                    restoreSettings(settingsString.toString());
                    if (restoreDialog != null && restoreDialog.isShowing()) {
                        restoreDialog.dismiss();
                    }

                } catch (IOException e) {
                    Toast.makeText(getActivity(), "Error while reading file", Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Acts only on autoConnect. Turning it on goes through the checks in order (no adapter,
         * missing permission, Bluetooth off) and opens the device dialog only when all pass. Each
         * failing check either turns the switch back off or starts a request whose result
         * continues the flow. Turning it off resets the summary and forgets the device.
         */
        @SuppressLint("MissingPermission")
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            if (key.equals("autoConnect")) {

                // Uses up a single pending skip set by restoreSettings.
                if (ignoreNextChange) {
                    ignoreNextChange = false;
                } else {
                    if (sharedPreferences.getBoolean("autoConnect", false)) {
                        // Pop up window to access list of paired devices

                        // If Bluetooth isn't supported...
                        if (bluetoothAdapter == null) {
                            // Without an adapter there is nothing to connect to, so the setting
                            // and the switch are both turned back off.
                            Toast.makeText(getActivity(), "Your device is not supported", Toast.LENGTH_SHORT).show();
                            sharedPreferences.edit().putBoolean("autoConnect", false).apply();

                            ((SwitchPreference) findPreference("autoConnect")).setChecked(false);
                        } else {
                            // If running Android 12 or above and the required permission has not yet been obtained,
                            // request it now.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                                    ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

                                // The activity receives this result and forwards it to
                                // handlePermissionResult under 202.
                                ActivityCompat.requestPermissions(requireActivity(),
                                        new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 202);
                            } else {
                                // If Bluetooth isn't enabled, prompt the user to enable it. Switch back 'autoConnect' to 'off'
                                // if the user declines.
                                if (!bluetoothAdapter.isEnabled()) {
                                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    startActivityForResult(enableBtIntent, 203);
                                } else {
                                    showDeviceDialog();
                                }
                            }
                        }
                    } else {

                        findPreference("autoConnect").setSummary("Connect to a specific device.");
                        // Removing the keys here means every path that writes autoConnect as
                        // false, while this listener is registered, also forgets the saved device.
                        sharedPreferences.edit().remove("autoConnectDeviceMac").apply();
                        sharedPreferences.edit().remove("autoConnectDeviceName").apply();
                        sharedPreferences.edit().remove("autoConnectDeviceType").apply();
                    }
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            // Registration here is paired with removal in onPause. The two must stay in step so the
            // fragment isn't left registered after onPause.
            if (getPreferenceScreen().getSharedPreferences() != null) {
                getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();

            if (getPreferenceScreen().getSharedPreferences() != null) {
                getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            }
        }
    }
}
