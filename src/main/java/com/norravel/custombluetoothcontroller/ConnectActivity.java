/*
 * Builds a controller screen from saved preferences and drives one Bluetooth device with it.
 * onCreate reads each control's settings under the controller's key prefix, adds the views in a
 * fixed order, then binds either the BLE or the classic service. Once the service is bound, the
 * connection allocates one timer per button and toggle, starts the toggles saved on with repeating
 * commands, and connects. Controls send text through sendCommand or togglePeriodicCommand, and
 * both do nothing until the service is bound. Incoming bytes update the text display and each
 * gauge, and the connection callbacks are posted to the UI thread.
 */
package com.norravel.custombluetoothcontroller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.erz.joysticklibrary.JoyStick;
import com.github.anastr.speedviewlib.SpeedView;
import com.github.anastr.speedviewlib.components.Section;
import java.util.ArrayList;
import commands.JoyStickCommand;

import yuku.ambilwarna.widget.AmbilWarnaControl;

/**
 * Screen that drives a device with a saved controller. The layout is rebuilt from the keys the
 * setup screen saves under the controller's prefix, the Bluetooth service for the device is bound,
 * each control sends its commands through it, and received data goes to the text display and the
 * gauges.
 */
@SuppressLint("ClickableViewAccessibility")
public class ConnectActivity extends Activity implements BluetoothService.SerialListener {
    // Read by BluetoothServiceBLE when the link comes up: a first connect or a reconnect.
    static boolean isConnecting;
    /**
     * Set while a reconnect is under way, and cleared on a successful connect or in onDestroy;
     * being static, it lasts beyond this instance until one of those runs.
     */
    static boolean isReconnecting;

    SharedPreferences prefs;
    String theme;
    /**
     * Empty for controller 0, so its keys carry no prefix; controller 3 reads keys such as
     * controller_3_noOfButtons.
     */
    String controllerPrefix = "";
    /**
     * Null until the binding completes and again if the service goes away; every use after
     * onServiceConnected is guarded by a null check.
     */
    BluetoothService service;
    RelativeLayout container;
    TextView statusText;
    /**
     * Null when the layout has no text display; onCreate and onDataReceived test for that.
     */
    TextView serialInView;
    EditText inputField;
    /**
     * Raw list of the SpeedView gauges in creation order, cast back to SpeedView when data
     * arrives.
     */
    ArrayList gauges = new ArrayList();
    // Toggles saved "on" with a repeated command, started once the service is bound.
    ArrayList startingTimers = new ArrayList();
    /**
     * Read once in onCreate; these counts size the service's timer table, and toggle i uses timer
     * id noOfButtons + i.
     */
    int noOfButtons;
    int noOfToggles;

    final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((BluetoothService.LocalBinder) binder).getService();
            // The listener is attached first, so connect callbacks and received data reach this
            // screen from the start.
            service.attachListener(ConnectActivity.this);
            // Timer ids: buttons 0..noOfButtons-1, then the toggles.
            service.allocateTimers(noOfButtons + noOfToggles);
            // These run after allocateTimers, so the ids the saved-on toggles use already exist;
            // each call is a first call for its id and starts the repeat.
            for (int i = 0; i < startingTimers.size(); i++)
                ((Runnable) startingTimers.get(i)).run();
            // Set before connect, so the service sees a first connect rather than a reconnect.
            isConnecting = true;
            service.connect();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later sends and reconnect requests are then dropped by their null checks.
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The main screen's device dialog, which would otherwise still show on the way back.
        MainActivity.dismissDialog();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        theme = prefs.getString("theme", "green");
        // The theme is set before setContentView so the layout inflates with it; any value other
        // than green or dark gives the light theme.
        setTheme(theme.equals("green") ? R.style.themeGreen : theme.equals("dark") ? R.style.themeDark : R.style.themeLight);
        setContentView(R.layout.activity_connect);
        container = findViewById(R.id.connectLayout);
        statusText = findViewById(R.id.connectStatus);

        // A value of 0 or a missing extra selects the unprefixed keys.
        int controller = getIntent().getIntExtra("controller", 0);
        if (controller > 0)
            controllerPrefix = "controller_" + controller + "_";
        noOfButtons = prefs.getInt(controllerPrefix + "noOfButtons", 0);
        noOfToggles = prefs.getInt(controllerPrefix + "noOfToggles", 0);

        // Same order as the setup screen, so later controls are drawn on top.
        if (prefs.getBoolean(controllerPrefix + "serialIn", false))
            addSerialIn(controllerPrefix + "serialIn_");
        // The count is read from preferences on each pass; the keys run gauge_0_, gauge_1_ and so
        // on.
        for (int i = 0; i < prefs.getInt(controllerPrefix + "noOfGauges", 0); i++)
            addGauge(controllerPrefix + "gauge_" + i + "_");
        for (int i = 0; i < noOfButtons; i++)
            addButton(controllerPrefix + "button_" + i + "_", i);
        for (int i = 0; i < noOfToggles; i++)
            addToggle(controllerPrefix + "toggle_" + i, noOfButtons + i);
        for (int i = 0; i < prefs.getInt(controllerPrefix + "noOfSliders", 0); i++)
            addSlider(controllerPrefix + "slider_" + i + "_");
        for (int i = 0; i < prefs.getInt(controllerPrefix + "noOfJoySticks", 0); i++)
            addJoyStick(controllerPrefix + "joystick_" + i + "_");
        for (int i = 0; i < prefs.getInt(controllerPrefix + "noOfAmbilWarnas", 0); i++)
            addColorPicker(controllerPrefix + "ambilwarna_" + i + "_");
        if (prefs.getBoolean(controllerPrefix + "serialOut", false))
            addSerialOut();

        // Anything other than landscape, including a missing key, gives portrait; the sensor
        // variants still allow both ways up of the chosen orientation.
        if (prefs.getString(controllerPrefix + "orientation", "portrait").equals("landscape"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        BluetoothDevice device = getIntent().getParcelableExtra("selectedDevice");
        // The BLE service is used when the caller asks for it or the device reports LE or dual
        // mode; otherwise the classic service is used.
        boolean ble = getIntent().getBooleanExtra("autoConnectBLE", false)
                || device.getType() == BluetoothDevice.DEVICE_TYPE_LE || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL;
        Intent intent = new Intent(this, ble ? BluetoothServiceBLE.class : BluetoothServiceClassic.class);
        intent.putExtra("bluetoothDevice", device);
        // Incoming data is only read when something shows it.
        intent.putExtra("openSerialIn", serialInView != null || !gauges.isEmpty());
        // BIND_AUTO_CREATE starts the service if needed; the rest of the setup waits for
        // onServiceConnected.
        bindService(intent, connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // The static flags are cleared so that a later screen does not start out marked as
        // connecting or reconnecting.
        isConnecting = false;
        isReconnecting = false;
        if (service != null) {
            // Reconnecting is switched off and repeating commands are cancelled while the service
            // reference is still held, before unbinding.
            service.reconnectActive[0] = false;
            service.cancelTimers();
        }
        // Unbinds even if onServiceConnected never ran, because the binding was always requested
        // in onCreate.
        unbindService(connection);
        super.onDestroy();
    }

    void addSerialIn(String key) {
        serialInView = new TextView(this);
        serialInView.setX(prefs.getFloat(key + "x", 0));
        serialInView.setY(prefs.getFloat(key + "y", 0));
        // Sizes are stored in pixels, so the text size uses COMPLEX_UNIT_PX rather than sp.
        serialInView.setTextSize(TypedValue.COMPLEX_UNIT_PX, prefs.getFloat(key + "textSize", 42f));
        serialInView.setTextColor(prefs.getInt(key + "textColor", ContextCompat.getColor(this, R.color.textColor)));
        serialInView.setBackgroundColor(prefs.getInt(key + "backgroundColor", ContextCompat.getColor(this, theme.equals("green") ? R.color.textDisplayBackgroundGreen : R.color.textDisplayBackground)));
        container.addView(serialInView, prefs.getInt(key + "width", dpToPx(250)), prefs.getInt(key + "height", dpToPx(100)));
    }

    void addGauge(String key) {
        // The gauge is square, size pixels each way, and the band width below scales with it: 250
        // px gives 20 px bands.
        int size = prefs.getInt(key + "size", dpToPx(250));
        SpeedView gauge = new SpeedView(this);
        gauge.setWithTremble(false);
        gauge.setTickRotation(false);
        gauge.setX(prefs.getFloat(key + "x", 0));
        gauge.setY(prefs.getFloat(key + "y", 0));
        gauge.setTextSizeFactor(prefs.getFloat(key + "textSizeFactor", 1f));
        gauge.setUnit(prefs.getString(key + "unit", "km/h"));
        gauge.setMinMaxSpeed(prefs.getFloat(key + "minValue", 0), prefs.getFloat(key + "maxValue", 100));
        gauge.setDecimalPlaces(prefs.getInt(key + "decimalPlaces", 0));
        // With the defaults gpre and gsuf, received data must wrap the number in these markers for
        // the needle to move.
        gauge.setPrefix(prefs.getString(key + "prefix", "gpre"));
        gauge.setSuffix(prefs.getString(key + "suffix", "gsuf"));
        gauge.clearSections();
        // Each section starts where the previous one ends; the band is 8% of the gauge size.
        float section1 = prefs.getFloat(key + "section1Percent", 0.75f);
        float section2 = prefs.getFloat(key + "section2Percent", 0.9f);
        // Section bounds are fractions of the range: with the defaults, green covers 0 to 0.75,
        // yellow 0.75 to 0.9 and red 0.9 to 1.
        gauge.addSections(new Section(0f, section1, prefs.getInt(key + "section1Color", Color.GREEN), 0.08f * size),
                new Section(section1, section2, prefs.getInt(key + "section2Color", Color.YELLOW), 0.08f * size),
                new Section(section2, prefs.getFloat(key + "section3Percent", 1f), prefs.getInt(key + "section3Color", Color.RED), 0.08f * size));
        gauge.setTickNumber(prefs.getInt(key + "ticks", 11));
        gauge.setMarksNumber(prefs.getInt(key + "marks", 19));
        gauge.setCenterCircleColor(prefs.getInt(key + "pinColor", Color.GRAY));
        gauge.getIndicator().setColor(prefs.getInt(key + "needleColor", Color.BLUE));
        gauge.setMarkColor(prefs.getInt(key + "marksColor", Color.GRAY));
        gauge.setTextColor(prefs.getInt(key + "textColor", Color.GRAY));
        // One textColor key colours the tick text, the value text and the unit alike.
        gauge.setSpeedTextColor(prefs.getInt(key + "textColor", Color.GRAY));
        gauge.setUnitTextColor(prefs.getInt(key + "textColor", Color.GRAY));
        gauge.setShouldAnimate(prefs.getBoolean(key + "animated", true));
        // The needle starts at the minimum until the first value arrives.
        gauge.setSpeedAt(gauge.getMinSpeed());
        gauges.add(gauge);
        container.addView(gauge, size, size);
    }

    void addButton(String key, final int id) {
        Button button = new Button(this);
        button.setPadding(0, 0, 0, 0);
        button.setX(prefs.getFloat(key + "x", 0));
        button.setY(prefs.getFloat(key + "y", 0));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, prefs.getFloat(key + "textSize", 42f));
        button.setTextColor(prefs.getInt(key + "textColor", Color.BLACK));
        // In type 1, onButton names an image for the label; otherwise it is the button's text,
        // drawn on the saved shape and colour.
        if (prefs.getInt(key + "onButtonType", 0) == 1) {
            loadBackground(button, prefs.getString(key + "onButton", null));
        } else {
            button.setText(prefs.getString(key + "onButton", null));
            setShape(button, prefs.getString(key + "buttonShape", "square"), prefs.getInt(key + "buttonColor", Color.parseColor("#E0E0E0")));
        }
        container.addView(button, prefs.getInt(key + "width", dpToPx(100)), prefs.getInt(key + "height", dpToPx(100)));

        final int commandType = prefs.getInt(key + "commandType", 0);
        final String command1 = prefs.getString(key + "command1", null);
        final String command2 = prefs.getString(key + "command2", null);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                // Moves between press and release are ignored, so a touch sends at most once on
                // the way down and once on the way up; CANCEL counts as a release.
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // Type 1 repeats command1 every command2 ms from press to release.
                    if (commandType == 1)
                        togglePeriodicCommand(command1, command2, id);
                    else
                        sendCommand(action == MotionEvent.ACTION_DOWN ? command1 : command2);
                }
                // Returning false lets the Button handle the touch too, so its pressed look still
                // works.
                return false;
            }
        });
    }

    // key is the toggle's prefix without the trailing "_", for the older keys written without it
    void addToggle(String key, final int id) {
        ToggleButton toggle = new ToggleButton(this);
        toggle.setPadding(0, 0, 0, 0);
        toggle.setX(prefs.getFloat(key + "_x", 0));
        toggle.setY(prefs.getFloat(key + "_y", 0));
        toggle.setTextSize(TypedValue.COMPLEX_UNIT_PX, prefs.getFloat(key + "_textSize", 42f));
        toggle.setTextColor(prefs.getInt(key + "_textColor", ContextCompat.getColor(this, R.color.textColor)));

        final int toggleType = prefs.getInt(key + "_onToggleType", 0);
        final String onText = prefs.getString(key + "_onText", null);
        final String offText = prefs.getString(key + "_offText", null);
        final int commandType = prefs.getInt(key + "_commandType", 0);
        // The key with the underscore wins and the older form without it is the fallback; with
        // both missing the command is null and is never sent.
        final String onCommand = prefs.getString(key + "_onCommand", prefs.getString(key + "onCommand", null));
        final String offCommand = prefs.getString(key + "_offCommand", prefs.getString(key + "offCommand", null));
        // Type 1 shows an image for each state instead of text.
        toggle.setTextOn(toggleType == 1 || onText == null ? "" : onText);
        toggle.setTextOff(toggleType == 1 || offText == null ? "" : offText);
        // Only the exact value on checks the toggle; the change listener is attached later, so
        // setting this first state sends nothing.
        toggle.setChecked(prefs.getString(key + "_def", prefs.getString(key + "def", "off")).equals("on"));
        if (toggleType == 1)
            loadBackground(toggle, toggle.isChecked() ? onText : offText);
        else
            setShape(toggle, prefs.getString(key + "_toggleShape", "square"), prefs.getInt(key + "_buttonColor", Color.parseColor("#E0E0E0")));
        container.addView(toggle, prefs.getInt(key + "_width", dpToPx(100)), prefs.getInt(key + "_height", dpToPx(50)));

        // A toggle saved on with a repeating command has to run from the start, so its first call
        // is queued until the service and its timers exist.
        if (commandType == 1 && toggle.isChecked()) {
            startingTimers.add(new Runnable() {
                @Override
                public void run() {
                    togglePeriodicCommand(onCommand, offCommand, id);
                }
            });
        }
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                if (toggleType == 1)
                    loadBackground(view, isChecked ? onText : offText);
                // Type 1 repeats the on command every offCommand ms while the toggle is on.
                if (commandType == 1)
                    togglePeriodicCommand(onCommand, offCommand, id);
                else
                    sendCommand(isChecked ? onCommand : offCommand);
            }
        });
    }

    void addSlider(String key) {
        final SeekBar seekBar = new SeekBar(this);
        int height = prefs.getInt(key + "height", dpToPx(20));
        seekBar.setX(prefs.getFloat(key + "x", 0));
        seekBar.setY(prefs.getFloat(key + "y", 0));
        // A round thumb as wide as the slider is high, with half of it as padding at each end.
        ShapeDrawable thumb = new ShapeDrawable(new OvalShape());
        thumb.getPaint().setColor(prefs.getInt(key + "thumbColor", ContextCompat.getColor(this, R.color.accent)));
        thumb.setIntrinsicHeight(height);
        thumb.setIntrinsicWidth(height);
        // Half the thumb's width as padding lets the thumb centre reach both ends without
        // clipping: a 40 px slider gets 20 px on each side.
        seekBar.setPadding(height / 2, 0, height / 2, 0);
        seekBar.setThumb(thumb);
        // SRC_ATOP tints the progress drawable with the trail colour.
        seekBar.getProgressDrawable().setColorFilter(prefs.getInt(key + "trailColor", ContextCompat.getColor(this, R.color.accent)), PorterDuff.Mode.SRC_ATOP);

        // One command per level; the key without the underscore is the older form.
        final String[] commands = new String[prefs.getInt(key + "noOfLevels", 10)];
        for (int j = 0; j < commands.length; j++)
            commands[j] = prefs.getString(key + "command_" + j, prefs.getString(key + "command" + j, ""));
        // The maximum is the number of levels minus one, so every progress value indexes the
        // array.
        seekBar.setMax(commands.length - 1);
        container.addView(seekBar, prefs.getInt(key + "width", dpToPx(100)), height);
        // Orientation 0 stands the slider upright, turned about a point on its left end.
        if (prefs.getInt(key + "orientation", 1) == 0) {
            // After a 270 degree turn the bar points up, so higher levels sit higher on screen.
            seekBar.setPivotX(height / 2f);
            seekBar.setPivotY(height / 2f);
            seekBar.setRotation(270);
        }

        final TextView label = prefs.getBoolean(key + "valueIndicator", false) ? addLabel(seekBar, "0", prefs.getInt(key + "valueIndicatorColor", Color.GRAY)) : null;
        final boolean sendOnRelease = prefs.getBoolean(key + "sendOnRelease", false);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (label != null)
                    label.setText(String.valueOf(progress));
                // fromUser skips changes made in code; with send on release, dragging only updates
                // the label.
                if (fromUser && !sendOnRelease)
                    sendCommand(commands[progress]);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends the level where the finger lifted.
                if (sendOnRelease)
                    sendCommand(commands[seekBar.getProgress()]);
            }
        });
    }

    void addJoyStick(String key) {
        final JoyStick joyStick = new JoyStick(this);
        joyStick.setX(prefs.getFloat(key + "x", 0));
        joyStick.setY(prefs.getFloat(key + "y", 0));
        joyStick.setButtonColor(prefs.getInt(key + "buttonColor", Color.RED));
        joyStick.setPadColor(prefs.getInt(key + "padColor", Color.WHITE));
        // 24 angle commands 15 degrees apart and 11 power commands 10 apart.
        for (int j = 0; j < 24; j++)
            joyStick.getAngleCommands().add(new JoyStickCommand(j * 15, prefs.getString(key + "angleCommand_" + j + "_command", null)));
        for (int j = 0; j < 11; j++)
            joyStick.getPowerCommands().add(new JoyStickCommand(j * 10, prefs.getString(key + "powerCommand_" + j + "_command", null)));
        joyStick.sendOnRelease = prefs.getBoolean(key + "sendOnRelease", false);
        joyStick.valueIndicator = prefs.getBoolean(key + "valueIndicator", false);
        joyStick.valueIndicatorColor = prefs.getInt(key + "valueIndicatorColor", Color.GRAY);
        container.addView(joyStick, prefs.getInt(key + "size", dpToPx(100)), prefs.getInt(key + "size", dpToPx(100)));

        final TextView label = joyStick.valueIndicator ? addLabel(joyStick, "angle: 0\npower: 0", joyStick.valueIndicatorColor) : null;
        // The angle and power steps last reached; the stick starts at rest.
        final int[] steps = {0, 0};
        joyStick.setListener(new JoyStick.JoyStickListener() {
            @Override
            public void onMove(JoyStick joyStick, double angle, double power) {
                // Rounding to the nearest 15 degrees: 100 gives step 7, the 105 degree command;
                // from 352.5 up the result rounds to 24, and mod 24 folds it back to step 0.
                int angleStep = (int) Math.round(angle / 15) % 24;
                // Power 47 rounds to step 5; steps 0 to 10 index the 11 power commands, which
                // covers power from 0 to 100.
                int powerStep = (int) Math.round(power / 10);
                if (label != null)
                    label.setText("angle: " + angleStep * 15 + "\npower: " + powerStep * 10);
                // With send on release the steps are only noted here and sent when the finger lifts.
                if (!joyStick.sendOnRelease && angleStep != steps[0])
                    sendCommand(joyStick.getAngleCommands().get(angleStep).getCommand());
                if (!joyStick.sendOnRelease && powerStep != steps[1])
                    sendCommand(joyStick.getPowerCommands().get(powerStep).getCommand());
                // These are updated even with send on release, so the touch listener below sends
                // the last steps reached.
                steps[0] = angleStep;
                steps[1] = powerStep;
            }
        });
        joyStick.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Runs before the joystick re-centres, so the steps are still where the finger lifted.
                if (joyStick.sendOnRelease && (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
                    sendCommand(joyStick.getAngleCommands().get(steps[0]).getCommand());
                    sendCommand(joyStick.getPowerCommands().get(steps[1]).getCommand());
                }
                // Returning false passes the event on to the joystick's own handling.
                return false;
            }
        });
    }

    void addColorPicker(String key) {
        final boolean supportsAlpha = prefs.getBoolean(key + "supportsAlpha", false);
        // Older saves only stored whether a "#" comes before the colour.
        final String prefix = prefs.contains(key + "prefix") ? prefs.getString(key + "prefix", "") : prefs.getBoolean(key + "hash", true) ? "#" : "";
        final String suffix = prefs.getString(key + "suffix", "");
        AmbilWarnaControl picker = new AmbilWarnaControl(this, supportsAlpha, Color.WHITE, new AmbilWarnaControl.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                // RRGGBB, or AARRGGBB when the picker has an alpha bar
                sendCommand(prefix + (supportsAlpha ? String.format("%08X", color) : String.format("%06X", color & 0xffffff)) + suffix);
            }
        });
        picker.setX(prefs.getFloat(key + "x", 0));
        picker.setY(prefs.getFloat(key + "y", 0));
        picker.setColorIndicator(prefs.getBoolean(key + "colorIndicator", true));
        // The sendOnRelease setting is stored in clickToSelect and defaults to true here, unlike
        // the slider and joystick.
        picker.clickToSelect = prefs.getBoolean(key + "sendOnRelease", true);
        // The picker is added at its default layout size; the saved width and height are then
        // applied through its own setters.
        container.addView(picker);
        picker.setWidth(prefs.getInt(key + "width", dpToPx(280)));
        picker.setHeight(prefs.getInt(key + "height", dpToPx(245)));
    }

    void addSerialOut() {
        // Field keys are serialOut_x and so on, and the send button's are serialOutSend_x and so
        // on, all under the controller's prefix.
        String key = controllerPrefix + "serialOut";
        inputField = new EditText(this);
        inputField.setX(prefs.getFloat(key + "_x", 0));
        inputField.setY(prefs.getFloat(key + "_y", 0));
        inputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, prefs.getFloat(key + "_textSize", 42f));
        container.addView(inputField, prefs.getInt(key + "_width", dpToPx(125)), prefs.getInt(key + "_height", dpToPx(50)));
        if (prefs.getBoolean(key + "_sendButton", false)) {
            Button sendButton = new Button(this);
            sendButton.setX(prefs.getFloat(key + "Send_x", 0));
            sendButton.setY(prefs.getFloat(key + "Send_y", 0));
            sendButton.setBackgroundResource(theme.equals("dark") ? R.drawable.icon_dark31 : R.drawable.icon_light31);
            container.addView(sendButton, prefs.getInt(key + "Send_size", dpToPx(36)), prefs.getInt(key + "Send_size", dpToPx(36)));
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the text as it stands and leaves it in the field.
                    sendCommand(inputField.getText().toString());
                }
            });
        } else {
            // Without the button the keyboard's action sends. Enter comes as a press and a
            // release, and is sent once.
            inputField.setSingleLine(true);
            inputField.setImeOptions(EditorInfo.IME_ACTION_SEND);
            inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // A null event comes from the keyboard's send action.
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                        sendCommand(inputField.getText().toString());
                    // Returning true consumes the action, so the keyboard does not handle it
                    // further.
                    return true;
                }
            });
        }
    }

    // A readout below a slider or joystick, placed once the control has been laid out.
    TextView addLabel(final View control, String text, int color) {
        final TextView label = new TextView(this);
        label.setText(text);
        label.setTextColor(color);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // The control's height is 0 until it is laid out, which is why the position is read inside
        // the posted Runnable.
        control.post(new Runnable() {
            @Override
            public void run() {
                label.setX(control.getX());
                label.setY(control.getY() + control.getHeight());
            }
        });
        container.addView(label);
        return label;
    }

    // Any shape other than "square" is drawn as an oval.
    void setShape(View view, String shape, int color) {
        if (shape.equals("square")) {
            view.setBackgroundColor(color);
        } else {
            GradientDrawable oval = new GradientDrawable();
            oval.setShape(GradientDrawable.OVAL);
            oval.setColor(color);
            view.setBackground(oval);
        }
    }

    // A number picks one of the built-in icons, anything else is the address of the user's image.
    void loadBackground(View view, String background) {
        try {
            // For example, 3 with the dark theme loads the drawable icon_dark3; a name that does
            // not exist gives id 0, which clears the background. A null label fails both parses
            // and ends at the fallback image.
            view.setBackgroundResource(getResources().getIdentifier((theme.equals("dark") ? "icon_dark" : "icon_light") + Integer.parseInt(background), "drawable", getPackageName()));
        } catch (NumberFormatException e) {
            try {
                // The uri is opened through the content resolver; an exception while opening or
                // reading it falls back to the bundled image.
                view.setBackground(Drawable.createFromStream(getContentResolver().openInputStream(Uri.parse(background)), background));
            } catch (Exception ex) {
                view.setBackgroundResource(R.drawable.fallback_image);
            }
        }
    }

    public int dpToPx(float dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // This uses the horizontal physical dpi rather than the density bucket: 100 dp on a 320
        // xdpi screen is 200 px.
        return Math.round((dp * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT)));
    }

    // Commands that were never set are not sent.
    void sendCommand(String command) {
        // The command goes into the service's queue rather than being written here.
        if (service != null && command != null && !command.isEmpty())
            service.enqueueCommand(command);
    }

    // The first call for an id starts repeating the command, the next one stops it.
    void togglePeriodicCommand(String command, String interval, int id) {
        try {
            // A missing or non-numeric interval makes parseInt throw, the call is skipped, and
            // nothing repeats.
            if (service != null)
                service.togglePeriodicCommand(command, Integer.parseInt(interval), id);
        } catch (NumberFormatException e) { }
    }

    // A gauge marker starting with 0x stands for the bytes it spells, as does any suffix after a
    // 0x prefix: the gauge dialog then takes hex digits alone there, so "5D" is "]".
    static String decodeMarker(String marker, boolean hex) {
        // If hexToBytes returns null, the marker is used as written.
        byte[] bytes = hex || marker.startsWith("0x") || marker.startsWith("0X") ? Utils.hexToBytes(marker) : null;
        return bytes != null ? new String(bytes) : marker;
    }

    @Override
    public void onDataReceived(byte[] message) {
        // The text is decoded with the platform's default charset, and each gauge's markers are
        // matched against it.
        String text = new String(message);
        // The display shows only the latest message, replacing the previous one.
        if (serialInView != null)
            serialInView.setText(text);
        // A gauge shows the number between its prefix and suffix, kept within its range.
        for (int i = 0; i < gauges.size(); i++) {
            SpeedView gauge = (SpeedView) gauges.get(i);
            String prefix = decodeMarker(gauge.getPrefix(), false);
            // Only the first occurrence of the prefix counts: with prefix T= and suffix ;, the
            // text T=21.5; sets the gauge to 21.5.
            int start = text.indexOf(prefix);
            // A hex prefix makes the suffix read as hex digits too, even without its own 0x.
            boolean hex = gauge.getPrefix().startsWith("0x") || gauge.getPrefix().startsWith("0X");
            // The suffix is searched for only after the prefix, so it cannot match inside it.
            int end = start == -1 ? -1 : text.indexOf(decodeMarker(gauge.getSuffix(), hex), start + prefix.length());
            if (end != -1) {
                try {
                    float value = Float.parseFloat(text.substring(start + prefix.length(), end).trim());
                    // Clamped, so 150 on a 0 to 100 gauge shows 100; text that is not a number
                    // leaves the needle where it was.
                    gauge.setSpeedAt(Math.max(gauge.getMinSpeed(), Math.min(gauge.getMaxSpeed(), value)));
                } catch (NumberFormatException e) { }
            }
        }
    }

    // status 1: connected, a reconnect when reconnect is set; otherwise the connect failed
    @Override
    public void onConnectState(final boolean reconnect, final int status) {
        // Posted to the UI thread because it changes views and may finish the activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (status == 1) {
                    isConnecting = false;
                    isReconnecting = false;
                    // Hides the status text that reconnect shows.
                    statusText.setVisibility(View.GONE);
                } else if (prefs.getBoolean("autoReconnect", false)) {
                    // The link never came up, so the service also registers its link receivers.
                    reconnect(true);
                } else {
                    Toast.makeText(ConnectActivity.this, R.string.connect_failed, Toast.LENGTH_LONG).show();
                    // Finishing leads to onDestroy, which stops the service's timers and unbinds.
                    finish();
                }
            }
        });
    }

    // Only called with auto-reconnect on.
    @Override
    public void onDisconnected(boolean reconnect) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // False: the link came up before, so the service's link receivers are already
                // registered.
                reconnect(false);
            }
        });
    }

    // init: the link receivers are not registered yet
    void reconnect(boolean init) {
        // Set before the request, so the service treats the next link as a reconnect.
        isReconnecting = true;
        statusText.setText(R.string.connect_reconnecting);
        statusText.setVisibility(View.VISIBLE);
        if (service != null)
            service.startReconnect(init);
    }

    // null: the link is gone and is not re-established; anything else is an error to show.
    @Override
    public void onMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null message shows the lost-connection text and closes the screen; any other
                // message is shown and the screen stays.
                Toast.makeText(ConnectActivity.this, message != null ? message : getString(R.string.connect_lost), Toast.LENGTH_LONG).show();
                if (message == null)
                    finish();
            }
        });
    }

    @Override
    public void onInfo(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A short notice only; the screen and the link stay as they are.
                Toast.makeText(ConnectActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onStopped() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a short notice is shown; nothing here ends the screen or the link.
                Toast.makeText(ConnectActivity.this, R.string.connect_receive_stopped, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
