/*
 * Drives the launcher screen, which has two large square buttons for connecting and for setup,
 * sized from the real layout bounds. A tap on either uses the default controller. A long press, or
 * a premium user with no default, opens a chooser list where controllers can be added, renamed and
 * deleted. Connecting either reuses a stored auto-connect device or opens a device dialog: classic
 * discovery below Android M, and bonded devices plus system pairing from M on. Request codes tie
 * asynchronous steps back together: 100 to 103 for activity results, and 200 to 202 for Bluetooth
 * permission prompts. Billing restore and ad-consent handling run alongside and decide whether the
 * banner ad is shown.
 */
package com.norravel.custombluetoothcontroller;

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
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import resources.DrawableIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.StyleIds;
import resources.ViewIds;
import resources.XmlIds;

public class MainActivity extends Activity implements BillingClientStateListener {

	/**
	 * Static so dismissDialog can close it without an activity instance. Asynchronous callbacks
	 * check it is still showing before acting on it.
	 */
	static AlertDialog activeDialog;
	String theme;
	SharedPreferences prefs;
	RelativeLayout rootLayout;
	Button discoverButton;
	/**
	 * True from startDiscovery until ACTION_DISCOVERY_FINISHED arrives; while true the rescan
	 * button does nothing.
	 */
	boolean discovering = false;
	/**
	 * Alternates on every non-empty layout pass so the button sizes are applied on one pass and
	 * the pass caused by applying them is skipped.
	 */
	boolean relayoutNeeded = true;
	BluetoothAdapter bluetoothAdapter;
	/**
	 * Side length in pixels of both square main buttons.
	 */
	int buttonSize;
	/**
	 * These list fields and their adapters are recreated each time the device dialog opens, and
	 * the discovery receiver and permission callbacks work on whichever instances are current.
	 */
	ArrayList pairedDevices;
	ArrayList foundDevices;
	DeviceListAdapter pairedAdapter;
	DeviceListAdapter foundAdapter;
	ImageButton menuButton;
	private BillingClient billingClient;
	boolean privacyOptionsRequired = false;
	boolean premiumUnlocked;
	/**
	 * Product id matched against a purchase's product list to unlock premium.
	 */
	final private String premiumSku = "premium";
	private AdView adView;
	static ConsentInformation consentInformation;
	/**
	 * Static, so the ads SDK is initialised at most once per process even when the activity is
	 * recreated.
	 */
	static final AtomicBoolean adsInitialized = new AtomicBoolean(false);
	TextView statusText;
	/**
	 * Saved as "version_code" on each launch. Stored values below it trigger the one-time
	 * migrations in onCreate.
	 */
	int latestVersionCode = 15;
	/**
	 * Remembered so the permission result 202 and the pairing result 103 can continue with the
	 * controller the user picked.
	 */
	int chosenController;

	/**
	 * Swallows IllegalArgumentException so dismissing a dialog whose window is already gone does
	 * not crash the caller.
	 */
	public static void dismissDialog(){
		if(activeDialog != null){
			if(activeDialog.isShowing()){
				try{
					activeDialog.dismiss();
				} catch (IllegalArgumentException e){
				}
			}
		}
	}

	@Override
	public void onBillingServiceDisconnected(){
		// Starts a second connection attempt only once per activity instance; the flag is not
		// cleared anywhere in this class.
		if(!billingReconnectStarted){
			billingClient.startConnection(this);
			billingReconnectStarted = true;
		}
	}

	@Override
	public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
		// Any result other than OK leaves premiumUnlocked as it was read from preferences.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
			restorePurchases();
		}
	}

	/**
	 * Fetches the adapter lazily. With no adapter the device has no Bluetooth and only a toast is
	 * shown. A disabled adapter triggers an enable request, whose OK result (code 100) reopens the
	 * connect chooser.
	 */
	public void startConnect() {
		if(bluetoothAdapter == null) bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(bluetoothAdapter == null){
			Toast.makeText(getApplicationContext(), StringIds.bluetoothUnavailable, Toast.LENGTH_SHORT).show();
		}else{
			if (!bluetoothAdapter.isEnabled()){
				requestEnableBluetooth();
			}else{
				showControllerChooser("connect", false);
			}
		}
	}

	/**
	 * Only registered below Android M. For each found device it first looks for the address among
	 * bonded devices and highlights that row. Otherwise it looks among already-found devices. Only
	 * a new address is appended. In both lists a stored entry without a name is replaced by a
	 * newer report that has one.
	 */
	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				boolean alreadyPaired = false;
				boolean alreadyFound = false;
				for(int i = 0; i < pairedDevices.size(); i++){
					if(device != null){
						if (((BluetoothDevice) pairedDevices.get(i)).getAddress().equals(device.getAddress())){
							if(((BluetoothDevice) pairedDevices.get(i)).getName() == null){
								if(device.getName() != null) pairedDevices.set(i, device);
							}
							pairedAdapter.highlighted[i] = true;
							pairedAdapter.notifyDataSetChanged();
							alreadyPaired = true;
							break;
						}
					}
				}
				if(!alreadyPaired){
					for(int i = 0; i < foundDevices.size(); i++){
						if(device != null){
							if(((BluetoothDevice) foundDevices.get(i)).getAddress().equals(device.getAddress())){
								if(((BluetoothDevice) foundDevices.get(i)).getName() == null){
									if(device.getName() != null){
										foundDevices.set(i, device);
										foundAdapter.notifyDataSetChanged();
									}
								}
								alreadyFound = true;
								break;
							}
						}
					}
				}
				if(!alreadyPaired && !alreadyFound){
					// Grows the highlight array by one before adding, so the adapter has a flag
					// for the new row. Filling with true keeps every found row highlighted.
					boolean[] highlighted = new boolean[foundAdapter.highlighted.length+1];
					Arrays.fill(highlighted, true);
					foundAdapter.highlighted = highlighted;
					foundDevices.add(device);
					foundAdapter.notifyDataSetChanged();
				}
			}else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// Stops the rotating animation and allows the rescan button to start a new
				// discovery.
				discovering = false;
				if(discoverButton != null) discoverButton.clearAnimation();
			}
		}
	};

	/**
	 * On Android 12 and later, missing BLUETOOTH_CONNECT is requested with code 202, and
	 * onRequestPermissionsResult calls back here with chosenController. With auto-connect on, the
	 * stored device is opened directly. Otherwise the device dialog is built.
	 */
	public void connectToController(int controller){
		chosenController = controller;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED){
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_CONNECT"}, 202);
		}else{
			if(prefs.getBoolean("autoConnect", false)){
				// Auto-connect without a stored address is switched off and the call repeats.
				// apply() updates the in-memory preferences at once, so the repeat takes the
				// dialog branch instead of looping.
				if(prefs.getString("autoConnectDeviceMac", null) == null){
					prefs.edit().putBoolean("autoConnect", false).apply();
					prefs.edit().remove("autoConnectDeviceName").apply();
					prefs.edit().remove("autoConnectDeviceType").apply();
					connectToController(controller);
				}else{
					Intent intent = new Intent(this, ConnectActivity.class);
					BluetoothDevice device = bluetoothAdapter.getRemoteDevice(prefs.getString("autoConnectDeviceMac", null));
					// "ble" and "dual" both ask ConnectActivity for a BLE connection. "classic"
					// and any unknown value add no extra.
					switch(prefs.getString("autoConnectDeviceType", "classic")){
						case "classic":
							break;
						case "ble":
							intent.putExtra("autoConnectBLE", true);
							break;
						case "dual":
							intent.putExtra("autoConnectBLE", true);
							break;
					}
					intent.putExtra("selectedDevice", device);
					intent.putExtra("controller", controller);
					startActivity(intent);
				}
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(this, (theme.equals("green")) ? StyleIds.dialogGreen : (theme.equals("dark")) ? StyleIds.dialogDark : StyleIds.dialogDefault);
				// One full turn every 2 seconds at constant speed, repeated until clearAnimation
				// when discovery finishes.
				Animation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				rotate.setDuration(2000);
				rotate.setRepeatCount(Animation.INFINITE);
				rotate.setInterpolator(new LinearInterpolator());
				pairedDevices = new ArrayList();
				foundDevices = new ArrayList();
				pairedAdapter = new DeviceListAdapter(this, pairedDevices, theme);
				foundAdapter = new DeviceListAdapter(this, foundDevices, theme);
				View view = View.inflate(this, LayoutIds.deviceDialog, null);
				builder.setView(view);
				statusText = view.findViewById(ViewIds.deviceStatusText);
				TextView foundTitle = view.findViewById(ViewIds.foundDevicesTitle);
				Button findDevice = view.findViewById(ViewIds.findDeviceButton);
				ListView paired = view.findViewById(ViewIds.pairedDevicesList);
				ListView found = view.findViewById(ViewIds.foundDevicesList);
				paired.setAdapter(pairedAdapter);
				found.setAdapter(foundAdapter);
				discoverButton = view.findViewById(ViewIds.discoverButton);
				// Below Android M the dialog shows both lists and a rescan button. From M on, the
				// found-devices list is hidden and a find-device button pairs through the system
				// instead.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
					discoverButton.setBackgroundResource((theme.equals("dark")) ? DrawableIds.discoverButtonDark : DrawableIds.discoverButtonLight);
					discoverButton.setVisibility(View.VISIBLE);
					discoverButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!bluetoothAdapter.isEnabled()) {
								requestEnableBluetooth();
							} else {
								if (!discovering) {
									// loadBondedDevices appends rather than replaces, so both
									// lists are cleared before a new scan.
									pairedDevices.clear();
									foundDevices.clear();
									foundAdapter.notifyDataSetChanged();
									loadBondedDevices();
									bluetoothAdapter.startDiscovery();
									discovering = true;
									discoverButton.setAnimation(rotate);
								}
							}
						}
					});
				}
				// Below Android M, closing the dialog also stops discovery and unregisters the
				// receiver. The IllegalArgumentException from unregistering a receiver that is not
				// registered is ignored.
				builder.setOnDismissListener(new DialogInterface.OnDismissListener(){public void onDismiss(DialogInterface m){if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){bluetoothAdapter.cancelDiscovery();try{unregisterReceiver(discoveryReceiver);}catch(IllegalArgumentException ex){}}}});
				// Fills the bonded list now, or asks for permission with code 201 and fills it in
				// the permission callback.
				loadBondedDevices();
				paired.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView adapter, View view, int position, long id) {
						if (!bluetoothAdapter.isEnabled()) {
							requestEnableBluetooth();
						} else {
							if (pairedDevices != null) {
								// Discovery is cancelled before handing the device to
								// ConnectActivity, and only where it was started.
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
									bluetoothAdapter.cancelDiscovery();
								}
								Intent intent = new Intent(MainActivity.this, ConnectActivity.class);
								intent.putExtra("selectedDevice", (Parcelable) pairedDevices.get(position));
								intent.putExtra("controller", controller);
								startActivity(intent);
							}
						}
					}
				});
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
					found.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView adapter, View view, int position, long id) {
							if (!bluetoothAdapter.isEnabled()) {
								requestEnableBluetooth();
							} else {
								bluetoothAdapter.cancelDiscovery();
								Intent intent = new Intent(MainActivity.this, ConnectActivity.class);
								intent.putExtra("selectedDevice", (Parcelable) foundDevices.get(position));
								intent.putExtra("controller", controller);
								startActivity(intent);
							}
						}
					});
					// One receiver is registered twice, once per action, so both device-found and
					// discovery-finished broadcasts reach it.
					registerReceiver(discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
					registerReceiver(discoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
					bluetoothAdapter.startDiscovery();
					discovering = true;
					discoverButton.setAnimation(rotate);
				}else{
					RelativeLayout listsLayout = view.findViewById(ViewIds.deviceListLayout);
					listsLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
					found.setVisibility(View.GONE);
					foundTitle.setVisibility(View.GONE);
					findDevice.setVisibility(View.VISIBLE);
					findDevice.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
								// Before Android O the system Bluetooth settings are opened. On
								// return, code 102 reloads the bonded list if its size changed.
								Intent intent = new Intent();
								intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
								startActivityForResult(intent, 102);
							}else{
								// An empty device filter lets the companion chooser list any
								// nearby Bluetooth device.
								BluetoothDeviceFilter deviceFilter = new BluetoothDeviceFilter.Builder().build();
								AssociationRequest pairingRequest = new AssociationRequest.Builder().addDeviceFilter(deviceFilter).build();
								CompanionDeviceManager deviceManager = (CompanionDeviceManager) getSystemService(Context.COMPANION_DEVICE_SERVICE);
								Toast.makeText(getApplicationContext(), getString(StringIds.companionSearchStarted), Toast.LENGTH_SHORT).show();
								deviceManager.associate(pairingRequest,
										new CompanionDeviceManager.Callback() {
											@Override
											public void onDeviceFound(IntentSender chooserLauncher) {
												// The chooser is launched only while the device
												// dialog is still open. Its pick arrives in
												// onActivityResult with code 103.
												if(activeDialog != null && activeDialog.isShowing()){
													try {
														startIntentSenderForResult(chooserLauncher, 103, null, 0, 0, 0);
													} catch (IntentSender.SendIntentException e) {
														Toast.makeText(getApplicationContext(), getString(StringIds.chooserLaunchFailed), Toast.LENGTH_SHORT).show();
													}
												}
											}
											@Override
											public void onFailure(CharSequence error) {
											}
										}, null);
							}
						}
					});
				}
				// Stored in the static field so permission callbacks and dismissDialog can reach
				// it.
				activeDialog = builder.create();
				activeDialog.show();
			}
		}
	}

	/**
	 * Scales by the screen's horizontal dpi over the baseline density of 160 and rounds. Example:
	 * xdpi 480 turns 50dp into 150px.
	 */
	public int dpToPx(int dp){
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		return Math.round(dp*(displayMetrics.xdpi/DisplayMetrics.DENSITY_DEFAULT));
	}

	/**
	 * Without BLUETOOTH_CONNECT on Android 12 and later, permission is asked first with code 200,
	 * and its grant launches this same enable request with code 100.
	 */
	void requestEnableBluetooth(){
		Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED){
			requestPermissions(new String[]{"android.permission.BLUETOOTH_CONNECT"}, 200);
		}else{
			startActivityForResult(intent, 100);
		}
	}

	/**
	 * Appends the bonded devices to pairedDevices without clearing it, so callers clear the list
	 * first. Without permission on Android 12 and later it requests it with code 201, whose
	 * callback repeats this body.
	 */
	public void loadBondedDevices() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED){
			requestPermissions(new String[]{"android.permission.BLUETOOTH_CONNECT"}, 201);
		}else{
			Set<BluetoothDevice> pairedDevicesSet = bluetoothAdapter.getBondedDevices();
			// A new array of false values: no bonded row is highlighted until discovery reports
			// that device.
			pairedAdapter.highlighted = new boolean[pairedDevicesSet.size()];
			if(!(pairedDevicesSet.isEmpty())) {
				if(statusText != null) statusText.setText(StringIds.pairedDevicesTitle);
				pairedDevices.addAll(pairedDevicesSet);
			}else{
				if(statusText != null) statusText.setText(StringIds.noPairedDevices);
			}
			pairedAdapter.notifyDataSetChanged();
		}
	}

	void initAds(){
		if (!premiumUnlocked){
			// Runs once per screen: a recreated screen has no ad view yet and loads its own ad
			if (adsInitialized.getAndSet(true) && adView != null) {
				return;
			}
			// Initializes the Mobile Ads SDK in the background, then loads the ad on the UI thread
			Thread initSDKThread = new Thread(new Runnable() {
				@Override
				public void run() {
					MobileAds.initialize(MainActivity.this, new OnInitializationCompleteListener(){
						@Override
						public void onInitializationComplete(@NonNull InitializationStatus initializationStatus){}
					});
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The ad view becomes visible only here, after SDK initialisation, and
							// is hidden again when premium is detected.
							adView = findViewById(ViewIds.adView);
							adView.setVisibility(View.VISIBLE);
							AdRequest adRequest = new AdRequest.Builder().build();
							adView.loadAd(adRequest);
						}
					});
				}
			});
			adView = findViewById(ViewIds.adView);
			initSDKThread.start();
		}
	}

	/**
	 * Does nothing until the billing client is ready; onBillingSetupFinished calls it again once
	 * the connection is up. Only the first purchased premium item is handled.
	 */
	void restorePurchases(){
		if (billingClient.isReady()) {
			billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), new PurchasesResponseListener(){
				@Override
				public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						for (Object o : list) {
							Purchase purchase = (Purchase) o;
							if (purchase.getProducts().contains(premiumSku) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
								// The unlock, the "Purchase restored" toast and hiding the ad
								// happen only when premium was still locked, so later resumes stay
								// silent.
								if (!premiumUnlocked){
									prefs.edit().putBoolean("premium", true).apply();
									premiumUnlocked = true;
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(getApplicationContext(), "Purchase restored", Toast.LENGTH_LONG).show();
											if (adView != null) {
												adView.setVisibility(View.GONE);
											}
										}
									});
								}
								// Unacknowledged purchases are acknowledged here; the result of
								// that call is not checked.
								if (!purchase.isAcknowledged()) {
									AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
									AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
										@Override
										public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
										}
									};
									billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
								}
								break;
							}
						}
					}
				}
			});
			// Set as soon as the query is issued, not when its response arrives.
			restoreQueried = true;
		}
	}

	public void openSetup(){
		showControllerChooser("setup", false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if(resultCode == RESULT_OK){
			if(requestCode == 100){
				// Reopens the connect chooser after Bluetooth is enabled, unless a dialog is
				// already on screen.
				if(activeDialog == null || !activeDialog.isShowing()) showControllerChooser("connect", false);
			}else if(requestCode == 101){
				// Settings may have changed premium or the theme. A changed theme restarts the
				// activity so setTheme in onCreate picks it up.
				premiumUnlocked = prefs.getBoolean("premium", false);
				String prevTheme = theme;
				theme = prefs.getString("theme", "green");
				if(!theme.equals(prevTheme)) Utils.restartActivity(this);
			}else if(requestCode == 103){
				BluetoothDevice deviceToPair = intent.getParcelableExtra(CompanionDeviceManager.EXTRA_DEVICE);
				if (!bluetoothAdapter.isEnabled()) {
					requestEnableBluetooth();
				}else{
					Intent intent2 = new Intent(this, ConnectActivity.class);
					intent2.putExtra("selectedDevice", deviceToPair);
					intent2.putExtra("controller", chosenController);
					startActivity(intent2);
				}
			}
		}
		if(requestCode == 102){
			if(bluetoothAdapter == null) bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if(pairedDevices == null) pairedDevices = new ArrayList();
			if(bluetoothAdapter != null){
				// Reloads only when the bonded count changed, clearing first because
				// loadBondedDevices appends.
				if(pairedDevices.size() != bluetoothAdapter.getBondedDevices().size()){
					pairedDevices.clear();
					loadBondedDevices();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Default values are written before prefs is read, so the getters below see the XML
		// defaults on first launch.
		PreferenceManager.setDefaultValues(this, XmlIds.preferences, false);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if(prefs.getBoolean("firstLaunch", true)){
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) getSplashScreen().setSplashScreenTheme(StyleIds.splashGreen);
			prefs.edit().putBoolean("firstLaunch", false).apply();
		}
		theme = prefs.getString("theme", "green");
		// The absence of controller 0's unprefixed "layout_width" marks a configuration never
		// saved, and the delay and timeout strings are then seeded with "100".
		if(!prefs.contains("layout_width")){
			prefs.edit().putString("commands_delay", "100").apply();
			prefs.edit().putString("serial_timeout", "100").apply();
		}
		// A missing stored version defaults to the latest, so a fresh install skips the migrations
		// below.
		int versionCode = prefs.getInt("version_code", latestVersionCode);
		// Moves stored user icon files into a "thumbnails" folder, named from the first five
		// characters of the MD5 hex of each icon URI plus ".jpg". If that folder cannot be created
		// it falls back to the files directory. Runs on a background thread.
		if(versionCode < 12){
			ArrayList userIcons = new ArrayList();
			for(int i = 0; i < prefs.getInt("user_icons", 0); i++) userIcons.add(prefs.getString("user_icon_" + i, ""));
			new Thread(new Runnable() {
				@Override
				public void run(){
					File dir = new File(getFilesDir(), "thumbnails");
					if(!dir.exists()) {
						try{
							if (!dir.mkdir()) {
								dir = new File(getFilesDir(), "");
							}
						}catch(SecurityException ex){
							dir = new File(getFilesDir(), "");
						}
					}
					for(int i = 0; i < userIcons.size(); i++){
						String hash = Utils.md5Hex((String) userIcons.get(i));
						if(hash != null){
							Uri uri = Uri.parse((String) userIcons.get(i));
							Cursor cursor = null;
							try{
								cursor = getContentResolver().query(uri, new String[] { android.provider.OpenableColumns.DISPLAY_NAME }, null, null, null);
							}catch(SecurityException ex){
							}
							// An icon whose provider query throws or returns no row is left where
							// it is.
							if (cursor != null && cursor.moveToFirst()) {
								int nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
								cursor.moveToFirst();
								String fileName = cursor.getString(nameIndex);
								File file = new File(getFilesDir(), fileName);
								file.renameTo(new File(dir, hash.substring(0, 5) + ".jpg"));
							}
							if (cursor != null) cursor.close();
						}
					}
				}
			}).start();
		}
		if(versionCode < 15 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
			getSplashScreen().setSplashScreenTheme((theme.equals("green")) ? StyleIds.splashGreen : (theme.equals("dark")) ? StyleIds.splashDark : StyleIds.splashDefault);
		}
		// Storing the latest code here makes each migration run at most once.
		prefs.edit().putInt("version_code", latestVersionCode).apply();
		premiumUnlocked = prefs.getBoolean("premium", false);
		// setTheme must run before setContentView for the chosen app theme to apply to the
		// inflated layout.
		setTheme((theme.equals("green")) ? StyleIds.appGreen : (theme.equals("dark")) ? StyleIds.appDark : StyleIds.appDefault);
		setContentView(LayoutIds.activityMain);
		// New purchases are delivered to purchaseListener. Pending one-time purchases are allowed.
		billingClient = BillingClient.newBuilder(this).setListener(purchaseListener).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
		// The connection is started unless this feature check reports FEATURE_NOT_SUPPORTED;
		// onBillingSetupFinished then restores purchases.
		if(billingClient.isFeatureSupported("fff").getResponseCode() != BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) billingClient.startConnection(this);
		rootLayout = findViewById(ViewIds.mainLayout);
		menuButton = findViewById((theme.equals("dark")) ? ViewIds.menuButtonDark : ViewIds.menuButtonLight);
		menuButton.setVisibility(View.VISIBLE);
		int orientation = getResources().getConfiguration().orientation;
		final Button connectButton = findViewById(ViewIds.connectButton);
		final Button setupButton = findViewById(ViewIds.setupButton);
		final RelativeLayout.LayoutParams[] connectLp = new RelativeLayout.LayoutParams[1];
		final RelativeLayout.LayoutParams[] setupLp = new RelativeLayout.LayoutParams[1];
		// First sizes from the display height before layout. Example: landscape, height 1080px,
		// 50dp = 150px gives (1080−300)/1.8 = 433. Portrait, height 1920px gives (1920−300)/3.5 =
		// 462.
		if(orientation == Configuration.ORIENTATION_LANDSCAPE){
			buttonSize = (int) (((getResources().getDisplayMetrics().heightPixels-dpToPx(50)*2)/1.8));
			connectLp[0] = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			setupLp[0] = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			connectLp[0].addRule(RelativeLayout.CENTER_VERTICAL);
			setupLp[0].addRule(RelativeLayout.CENTER_VERTICAL);
			setupLp[0].addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}else{
			buttonSize = (int) (((getResources().getDisplayMetrics().heightPixels-dpToPx(50)*2)/3.5));
			connectLp[0] = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			setupLp[0] = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			connectLp[0].addRule(RelativeLayout.CENTER_HORIZONTAL);
			setupLp[0].addRule(RelativeLayout.CENTER_HORIZONTAL);
			setupLp[0].addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		connectButton.setBackgroundResource((theme.equals("dark")) ? DrawableIds.mainButtonDark : DrawableIds.mainButtonLight);
		connectButton.setTextColor((theme.equals("dark")) ? Color.WHITE : Color.BLACK);
		setupButton.setBackgroundResource((theme.equals("dark")) ? DrawableIds.mainButtonDark : DrawableIds.mainButtonLight);
		setupButton.setTextColor((theme.equals("dark")) ? Color.WHITE : Color.BLACK);
		// Recomputes the sizes from the real root bounds, ignoring passes where all four bounds
		// are zero.
		rootLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if((left == 0 && top == 0 && right == 0 && bottom == 0) == false){
					if(relayoutNeeded){
						if(orientation == Configuration.ORIENTATION_LANDSCAPE){
							buttonSize = (int) (((bottom-top-dpToPx(50)*2)/1.8));
							// Landscape splits the leftover width into quarters for the outer
							// margins. Example: width 1920, size 433 gives (1920−866)/4 = 263px.
							connectLp[0].leftMargin = ((right-left)-buttonSize*2)/4;
							setupLp[0].rightMargin = ((right-left)-buttonSize*2)/4;
						}else{
							buttonSize = (int) (((bottom-top-dpToPx(50)*2)/3.5));
							// Portrait places each button 50dp plus 45% of its size from the top
							// and bottom edges.
							connectLp[0].topMargin = (int)(dpToPx(50)+buttonSize*0.45);
							setupLp[0].bottomMargin = (int)(dpToPx(50)+buttonSize*0.45);
						}
						connectLp[0].width = buttonSize;
						connectLp[0].height = buttonSize;
						setupLp[0].width = buttonSize;
						setupLp[0].height = buttonSize;
						connectButton.setLayoutParams(connectLp[0]);
						setupButton.setLayoutParams(setupLp[0]);
						// Text size is one seventh of the button side in pixels, e.g. 462px gives
						// 66px text.
						connectButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonSize/7f);
						setupButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonSize/7f);
						connectButton.setVisibility(View.VISIBLE);
						setupButton.setVisibility(View.VISIBLE);
						// Setting the layout params triggers another layout pass. That pass only
						// flips the flag back, so sizes are not reapplied in a loop.
						relayoutNeeded = false;
					}else{
						relayoutNeeded = true;
					}
				}
			}
		});
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Intent intent = getIntent();
		if(intent != null){
			String shortcut = intent.getStringExtra("shortcut");
			if(shortcut != null){
				if(shortcut.equals("connect")){
					startConnect();
				}else if(shortcut.equals("setup")){
					openSetup();
				}
				// The shortcut is removed after use so later reads of this intent do not repeat
				// the action.
				intent.removeExtra("shortcut");
			}
		}
		// Press scales the button to 97%, a tap opens setup for the default controller, and a long
		// press always opens the chooser in edit mode.
		final GestureDetectorCompat setupGesture = new GestureDetectorCompat(this, new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				Animation press = new ScaleAnimation(1.0f, 0.97f, 1.0f, 0.97f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				press.setDuration(50);
				press.setFillAfter(true);
				setupButton.startAnimation(press);
				return true;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				openSetup();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				showControllerChooser("setup", true);
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}
		});
		setupButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// ACTION_UP restores full size. The listener always returns true, so the button's
				// own click handling is bypassed and only the gesture detector decides.
				if(event.getAction() == MotionEvent.ACTION_UP){
					Animation press = new ScaleAnimation(0.97f, 1.0f, 0.97f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					press.setDuration(50);
					press.setFillAfter(true);
					setupButton.startAnimation(press);
				}
				setupGesture.onTouchEvent(event);
				return true;
			}
		});
		final GestureDetectorCompat connectGesture = new GestureDetectorCompat(this, new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				Animation press = new ScaleAnimation(1.0f, 0.97f, 1.0f, 0.97f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				press.setDuration(50);
				press.setFillAfter(true);
				connectButton.startAnimation(press);
				return true;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				startConnect();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				showControllerChooser("connect", true);
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}
		});
		connectButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){
					Animation press = new ScaleAnimation(0.97f, 1.0f, 0.97f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					press.setDuration(50);
					press.setFillAfter(true);
					connectButton.startAnimation(press);
				}
				connectGesture.onTouchEvent(event);
				return true;
			}
		});
		ConsentRequestParameters params = new ConsentRequestParameters.Builder()
				.build();
		consentInformation = UserMessagingPlatform.getConsentInformation(this);
		// On success the consent form is shown if required. After it closes, ads start if consent
		// allows, and the privacy-options requirement is stored for the settings screen.
		consentInformation.requestConsentInfoUpdate(
				this,
				params,
				new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
					@Override
					public void onConsentInfoUpdateSuccess() {
						UserMessagingPlatform.loadAndShowConsentFormIfRequired(
								MainActivity.this,
								new ConsentForm.OnConsentFormDismissedListener() {
									@Override
									public void onConsentFormDismissed(@Nullable FormError formError) {
										// Consent has been gathered.
										if (formError != null) {
											Log.d("errorDebug", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
										}
										if (consentInformation.canRequestAds()) {
											initAds();
										}
										privacyOptionsRequired = consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
									}
								});
					}
				},
				new ConsentInformation.OnConsentInfoUpdateFailureListener() {
					@Override
					public void onConsentInfoUpdateFailure(@NonNull FormError requestConsentError) {
						Log.d("errorDebug", String.format("%s: %s", requestConsentError.getErrorCode(), requestConsentError.getMessage()));
					}
				}
		);
		// Consent kept from an earlier session can allow ads right away. initAds' own guard keeps
		// a later call from the form callback from loading twice.
		if (consentInformation.canRequestAds()) {
			initAds();
		}
	}

	private final PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener(){
		@Override
		public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases){
			// Handles new purchases like restorePurchases but without a toast. Only the first
			// premium purchase in the list is processed.
			if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null){
				for (Purchase purchase : purchases) {
					if (purchase.getProducts().contains(premiumSku) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
						prefs.edit().putBoolean("premium", true).apply();
						premiumUnlocked = true;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (adView != null) {
									adView.setVisibility(View.GONE);
								}
							}
						});
						if (!purchase.isAcknowledged()) {
							AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
							AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
								@Override
								public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
								}
							};
							billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
						}
						break;
					}
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// Shortcuts that arrive while the activity already exists come through here instead of
		// onCreate.
		String shortcut = intent.getStringExtra("shortcut");
		if(shortcut != null){
			if(shortcut.equals("connect")){
				startConnect();
			}else if(shortcut.equals("setup")){
				openSetup();
			}
		}
	}

	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// 200 continues to the enable request, 201 fills the bonded list and 202 retries the
		// connection with chosenController.
		switch (requestCode) {
			case 200:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(intent, 100);
				}
				break;
			case 201:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					Set<BluetoothDevice> pairedDevicesSet = bluetoothAdapter.getBondedDevices();
					pairedAdapter.highlighted = new boolean[pairedDevicesSet.size()];
					if(!(pairedDevicesSet.isEmpty())) {
						if(statusText != null) statusText.setText(StringIds.pairedDevicesTitle);
						pairedDevices.addAll(pairedDevicesSet);
					}else{
						if(statusText != null) statusText.setText(StringIds.noPairedDevices);
					}
					pairedAdapter.notifyDataSetChanged();
				}else{
					// Refusing the permission needed to list bonded devices closes the device
					// dialog.
					if(activeDialog != null) activeDialog.dismiss();
				}
				break;
			case 202:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					connectToController(chosenController);
				}
				break;
		}
	}

	boolean restoreQueried = false;
	@Override
	public void onResume() {
		super.onResume();
		// Purchases are re-queried on every resume. Premium hides the ad, otherwise a paused ad is
		// resumed.
		restoreQueried = false;
		restorePurchases();
		if (premiumUnlocked && adView != null) {
			adView.setVisibility(View.GONE);
		}else if(adView != null){
			adView.resume();
		}
	}

	boolean billingReconnectStarted = false;
	/**
	 * The list dialog appears only for premium users who long-pressed or have no default.
	 * Otherwise controller 0 is used for free users and the stored default for premium users. The
	 * type "connect" connects and any other type opens setup.
	 */
	void showControllerChooser(String type, boolean edit){
		final ArrayList controllers;
		if(premiumUnlocked == true && (edit || prefs.getInt("default_controller", -1) == -1)){
			controllers = new ArrayList();
			controllers.add(prefs.getString("controller_0_name", "Controller 1"));
			// Names default to "Controller " + (index+1); the count defaults to 1, so a fresh
			// install lists only "Controller 1".
			for(int i = 1; i < prefs.getInt("number_of_controllers", 1); i++) controllers.add(prefs.getString("controller_" + i + "_name", "Controller " + (i+1)));
			final int defaultController = prefs.getInt("default_controller", -1);
			final AlertDialog[] dialog = new AlertDialog[1];
			AlertDialog.Builder builder = new AlertDialog.Builder(this, (theme.equals("green")) ? StyleIds.dialogGreen : (theme.equals("dark")) ? StyleIds.dialogDark : StyleIds.dialogDefault);
			final EditableListAdapter adapter = new EditableListAdapter(this, controllers);
			// The stored default is marked in the list. Selecting a row stores it as the new
			// default, and renaming stores the name under that index.
			adapter.selectedPosition = defaultController;
			adapter.setListener(new EditableListAdapter.EditListener(){
				public void onSelected(int position){
					prefs.edit().putInt("default_controller", position).apply();
				}
				public void onEdited(int position, String newText){
					prefs.edit().putString("controller_" + position + "_name", newText).apply();
					controllers.set(position, newText);
					adapter.notifyDataSetChanged();
				}
			});
			View view = View.inflate(this, LayoutIds.controllerDialog, null);
			ListView list = view.findViewById(ViewIds.controllersList);
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView adapter, View view, int position, long id) {
					if(type.equals("connect")){
						connectToController(position);
					}else{
						Intent intent = new Intent(MainActivity.this, SetupActivity.class);
						intent.putExtra("controller", position);
						startActivity(intent);
					}
					dialog[0].hide();
				}
			});
			// Long-press edit and delete work on this same controllers list and adapter, so their
			// changes appear in this open dialog.
			list.setOnItemLongClickListener(new ControllerItemLongClickListener(MainActivity.this, controllers, adapter, view));
			// The Add button gets its real listener in onShow. Replacing the button's click
			// listener there keeps the dialog open after each add.
			builder.setView(view).setNeutralButton("Add", null);
			dialog[0] = builder.create();
			dialog[0].setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					Button button = (dialog[0]).getButton(DialogInterface.BUTTON_NEUTRAL);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The new controller takes index size. Example: with 3 controllers the
							// count becomes 4 and "controller_3_name" becomes "Controller 4".
							prefs.edit().putInt("number_of_controllers", controllers.size()+1).apply();
							prefs.edit().putString("controller_" + ((controllers.size())) + "_name", "Controller " + (controllers.size()+1)).apply();
							controllers.add("Controller " + (controllers.size()+1));
							adapter.notifyDataSetChanged();
						}
					});
				}
			});
			dialog[0].show();
		}else{
			// This branch is reached for premium users only when a default exists, so the index
			// here is 0 or the stored default, never -1.
			int controller = (!premiumUnlocked) ? 0 : prefs.getInt("default_controller", -1);
			if(type.equals("connect")){
				connectToController(controller);
			}else{
				Intent intent = new Intent(MainActivity.this, SetupActivity.class);
				// Setup is told whether ads may be requested only when the SDK was initialised and
				// consent allows it.
				boolean canRequestAds = (adsInitialized.get() && consentInformation != null && consentInformation.canRequestAds());
				intent.putExtra("canRequestAds", canRequestAds);
				intent.putExtra("controller", controller);
				startActivity(intent);
			}
		}
	}

    /**
     * Takes a View so it can serve as a click handler. Returns with code 101, where the premium
     * flag and theme are re-read.
     */
    public void settings(View view) {
		Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
		intent.putExtra("isPrivacyOptionsRequired", privacyOptionsRequired);
		startActivityForResult(intent, 101);
	}

}
