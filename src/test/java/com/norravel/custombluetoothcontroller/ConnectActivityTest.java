package com.norravel.custombluetoothcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.preference.PreferenceManager;

import com.erz.joysticklibrary.JoyStick;
import com.github.anastr.speedviewlib.SpeedView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import yuku.ambilwarna.widget.AmbilWarnaControl;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
    private static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private Application app;
    private SharedPreferences.Editor prefs;
    private BluetoothDevice device;
    private ActivityController<ConnectActivity> controller;
    private int controllerNo = 0;

    @Before
    public void setUp() {
        // bindService creates the service and calls onBind with the activity's intent, as the system does
        System.setProperty("robolectric.bindRealServices", "true");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        prefs = PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("commands_delay", "10").putString("serial_timeout", "0");
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.destroy();
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Starts the screen as MainActivity does. */
    private ConnectActivity start() {
        prefs.commit();
        controller = Robolectric.buildActivity(ConnectActivity.class, new Intent(app, ConnectActivity.class)
                .putExtra("selectedDevice", device).putExtra("controller", controllerNo)).setup();
        return controller.get();
    }

    /** Starts the screen and waits for the classic link. */
    private ConnectActivity connect() {
        ConnectActivity activity = start();
        waitFor(() -> activity.findViewById(R.id.connectStatus).getVisibility() == View.GONE);
        return activity;
    }

    /** 10 ms pass, for the service's threads and the main looper alike. */
    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
            pause();
        assertTrue(condition.getAsBoolean());
    }

    /** After a stop, what was already on its way arrives and then nothing more. */
    private void assertStopped() throws Exception {
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        for (int i = 0; i < 10; i++)
            pause();
        sink.skip(sink.available());
        for (int i = 0; i < 10; i++)
            pause();
        assertEquals(0, sink.available());
    }

    /** Robolectric's one socket, which the classic service connects. */
    private BluetoothSocket socket() throws Exception {
        return device.createRfcommSocketToServiceRecord(SERIAL);
    }

    /** The next count bytes the app wrote to the socket. */
    private String sent(int count) throws Exception {
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        waitFor(() -> {
            try {
                return sink.available() >= count;
            } catch (Exception e) {
                return false;
            }
        });
        byte[] bytes = new byte[count];
        assertEquals(count, sink.read(bytes));
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /** The index-th child of exactly this class on the screen. */
    private static <T extends View> T control(ConnectActivity activity, Class<T> type, int index) {
        ViewGroup layout = activity.findViewById(R.id.connectLayout);
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i).getClass() == type && index-- == 0)
                return type.cast(layout.getChildAt(i));
        throw new AssertionError(type + " missing");
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void eachControlPutsItsCommandOnTheClassicSocket() throws Exception {
        prefs.putInt("noOfButtons", 1).putString("button_0_command1", "b1").putString("button_0_command2", "0x0A0B")
                .putInt("noOfToggles", 1).putString("toggle_0_onCommand", "on").putString("toggle_0_offCommand", "off")
                .putInt("noOfSliders", 1).putInt("slider_0_noOfLevels", 3).putInt("slider_0_width", 200)
                .putString("slider_0_command_1", "s1").putString("slider_0_command_2", "s2")
                .putInt("noOfJoySticks", 1).putInt("joystick_0_size", 200)
                .putString("joystick_0_angleCommand_0_command", "a0").putString("joystick_0_angleCommand_6_command", "a90")
                .putString("joystick_0_powerCommand_0_command", "p0").putString("joystick_0_powerCommand_10_command", "p100")
                .putInt("noOfAmbilWarnas", 1).putString("ambilwarna_0_prefix", "#").putString("ambilwarna_0_suffix", ";")
                .putBoolean("serialOut", true).putBoolean("serialOut_sendButton", true);
        ConnectActivity activity = connect();

        Button button = control(activity, Button.class, 0);
        touch(button, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals("b1", sent(2));
        touch(button, MotionEvent.ACTION_UP, 1, 1);
        assertEquals("\n\u000b", sent(2));

        ToggleButton toggle = control(activity, ToggleButton.class, 0);
        toggle.performClick();
        assertEquals("on", sent(2));
        toggle.performClick();
        assertEquals("off", sent(3));

        // the far right end is the last of the three levels
        SeekBar slider = control(activity, SeekBar.class, 0);
        touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth(), 1);
        touch(slider, MotionEvent.ACTION_UP, slider.getWidth(), 1);
        assertEquals("s2", sent(2));

        // straight up at full power, then the finger lifts and the stick re-centres
        JoyStick joyStick = control(activity, JoyStick.class, 0);
        touch(joyStick, MotionEvent.ACTION_DOWN, 100, 0);
        assertEquals("a90p100", sent(7));
        touch(joyStick, MotionEvent.ACTION_UP, 100, 0);
        assertEquals("a0p0", sent(4));

        // click to select: the top right corner of the square, sent once the finger lifts
        AmbilWarnaControl picker = control(activity, AmbilWarnaControl.class, 0);
        touch(picker.satValSquare, MotionEvent.ACTION_DOWN, picker.satValSquare.getWidth(), 0);
        touch(picker.satValSquare, MotionEvent.ACTION_UP, picker.satValSquare.getWidth(), 0);
        assertEquals("#FF0000;", sent(8));

        control(activity, EditText.class, 0).setText("hello");
        control(activity, Button.class, 1).performClick();
        assertEquals("hello", sent(5));
    }

    @Test
    public void leavingWithACommandStillQueuedClosesTheScreenQuietly() throws Exception {
        // a spacing long enough that the release's command is still waiting when the screen closes
        prefs.putString("commands_delay", "1000")
                .putInt("noOfButtons", 1).putString("button_0_command1", "FWD").putString("button_0_command2", "STOP");
        ConnectActivity activity = connect();
        Button button = control(activity, Button.class, 0);
        touch(button, MotionEvent.ACTION_DOWN, 1, 1);
        touch(button, MotionEvent.ACTION_UP, 1, 1);
        controller.destroy();
        controller = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    @Test
    public void anInputFieldWithoutItsSendButtonSendsOnTheKeyboardsActionAndEnter() throws Exception {
        prefs.putBoolean("serialOut", true);
        ConnectActivity activity = connect();
        EditText field = control(activity, EditText.class, 0);

        field.setText("ab");
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // Enter's press and release send the line once and add no new line to it
        field.setText("cd");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        field.setText("ef");
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("abcdef", sent(6));
    }

    @Test
    public void sendOnReleaseWaitsForTheFingerToLift() throws Exception {
        prefs.putInt("noOfSliders", 1).putInt("slider_0_noOfLevels", 2).putInt("slider_0_width", 200)
                .putBoolean("slider_0_sendOnRelease", true).putString("slider_0_command_1", "s1")
                .putInt("noOfJoySticks", 1).putInt("joystick_0_size", 200).putBoolean("joystick_0_sendOnRelease", true)
                .putString("joystick_0_angleCommand_12_command", "a180").putString("joystick_0_powerCommand_10_command", "p100")
                .putString("joystick_0_powerCommand_0_command", "p0");
        ConnectActivity activity = connect();

        SeekBar slider = control(activity, SeekBar.class, 0);
        touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth(), 1);
        JoyStick joyStick = control(activity, JoyStick.class, 0);
        touch(joyStick, MotionEvent.ACTION_DOWN, 0, 100);
        touch(joyStick, MotionEvent.ACTION_MOVE, 0, 100);
        // nothing went out while the fingers were down: the releases come first
        touch(slider, MotionEvent.ACTION_UP, slider.getWidth(), 1);
        assertEquals("s1", sent(2));
        touch(joyStick, MotionEvent.ACTION_UP, 0, 100);
        assertEquals("a180p100", sent(8));
    }

    @Test
    public void periodicCommandsRepeatAndStop() throws Exception {
        prefs.putInt("noOfButtons", 1).putInt("button_0_commandType", 1)
                .putString("button_0_command1", "b").putString("button_0_command2", "20")
                .putInt("noOfToggles", 1).putInt("toggle_0_commandType", 1).putString("toggle_0_def", "on")
                .putString("toggle_0_onCommand", "t").putString("toggle_0_offCommand", "20");
        ConnectActivity activity = connect();

        // a toggle saved "on" repeats from the start until it is switched off
        assertEquals("ttt", sent(3));
        control(activity, ToggleButton.class, 0).performClick();
        assertStopped();

        // a button repeats while it is held
        Button button = control(activity, Button.class, 0);
        touch(button, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals("bbb", sent(3));
        touch(button, MotionEvent.ACTION_UP, 1, 1);
        assertStopped();
    }

    @Test
    public void receivedDataShowsInTheTextDisplayAndMovesTheGauges() throws Exception {
        // the second gauge has hex markers as its dialog saves them: 0x3C is "<" and the suffix,
        // hex digits alone after a hex prefix, 3E is ">"; and a range of -10..10
        prefs.putBoolean("serialIn", true).putInt("noOfGauges", 2)
                .putString("gauge_1_prefix", "0x3C").putString("gauge_1_suffix", "3E")
                .putFloat("gauge_1_minValue", -10).putFloat("gauge_1_maxValue", 10);
        ConnectActivity activity = connect();
        OutputStream feeder = shadowOf(socket()).getInputStreamFeeder();

        feeder.write("gpre420gsuf <-7.5>".getBytes());
        TextView display = control(activity, TextView.class, 1);
        waitFor(() -> display.getText().toString().equals("gpre420gsuf <-7.5>"));
        // 420 is past the first gauge's range of 0..100, so it stops at the top
        assertEquals(100f, control(activity, SpeedView.class, 0).getSpeed(), 0f);
        assertEquals(-7.5f, control(activity, SpeedView.class, 1).getSpeed(), 0f);

        // the end of the stream ends the read thread quietly
        Thread reader = ((BluetoothServiceClassic) activity.service).readThread;
        AtomicReference<Throwable> crash = new AtomicReference<>();
        reader.setUncaughtExceptionHandler((thread, error) -> crash.set(error));
        feeder.close();
        reader.join(2000);
        assertFalse(reader.isAlive());
        assertNull(crash.get());
    }

    @Test
    public void aDroppedLinkClosesTheScreenWithoutAutoReconnect() {
        ConnectActivity activity = connect();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.connect_lost), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDroppedLinkReconnectsAndReadsAgainWithAutoReconnect() throws Exception {
        prefs.putBoolean("autoReconnect", true).putBoolean("serialIn", true);
        ConnectActivity activity = connect();
        TextView status = activity.findViewById(R.id.connectStatus);

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.connect_reconnecting), status.getText().toString());
        waitFor(() -> status.getVisibility() == View.GONE);
        assertFalse(activity.isFinishing());
        // the new read thread is waiting for data
        Thread reader = ((BluetoothServiceClassic) activity.service).readThread;
        waitFor(() -> reader.getState() == Thread.State.TIMED_WAITING);

        shadowOf(socket()).getInputStreamFeeder().write("back".getBytes());
        TextView display = control(activity, TextView.class, 1);
        waitFor(() -> display.getText().toString().equals("back"));
    }

    @Test
    public void aFailedConnectTellsTheUserAndClosesTheScreen() throws Exception {
        socket().close();
        ConnectActivity activity = start();
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.connect_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withAutoReconnectAFailedConnectKeepsTryingAndThenWatchesTheLink() throws Exception {
        prefs.putBoolean("autoReconnect", true);
        socket().close();
        ConnectActivity activity = start();
        TextView status = activity.findViewById(R.id.connectStatus);
        waitFor(() -> status.getText().toString().equals(activity.getString(R.string.connect_reconnecting)));
        assertFalse(activity.isFinishing());

        // the device comes into reach: a new socket connects
        ShadowBluetoothDevice.reset();
        waitFor(() -> status.getVisibility() == View.GONE);
        // the link receivers are registered, so a drop is noticed (out of reach again, it stays so)
        socket().close();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, status.getVisibility());
    }

    @Test
    public void theMainScreensDeviceDialogClosesWhenThisScreenOpens() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View connectButton = main.findViewById(R.id.connectButton);
        touch(connectButton, MotionEvent.ACTION_DOWN, 10, 10);
        touch(connectButton, MotionEvent.ACTION_UP, 10, 10);
        shadowOf(Looper.getMainLooper()).idle();
        ListView paired = ShadowDialog.getLatestDialog().findViewById(R.id.pairedDevicesList);
        shadowOf(Looper.getMainLooper()).idle();
        paired.performItemClick(paired.getChildAt(0), 0, 0);

        controller = Robolectric.buildActivity(ConnectActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertFalse(MainActivity.activeDialog.isShowing());
    }

    @Test
    public void overBleACommandIsWrittenToTheCharacteristic() {
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // controller 2 keeps its layout under its own prefix
        controllerNo = 2;
        prefs.putInt("noOfButtons", 1).putString("button_0_command1", "unused")
                .putInt("controller_2_noOfButtons", 1).putString("controller_2_button_0_command1", "0x01FF");
        ConnectActivity activity = start();
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);

        // the status shows until the device answers
        TextView status = activity.findViewById(R.id.connectStatus);
        assertEquals(activity.getString(R.string.connect_connecting), status.getText().toString());
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(View.GONE, status.getVisibility());
        touch(control(activity, Button.class, 0), MotionEvent.ACTION_DOWN, 1, 1);
        waitFor(() -> shadowOf(gatt).getLatestWrittenBytes() != null);
        assertArrayEquals(new byte[]{1, (byte) 0xFF}, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void overBleAReconnectWaitingForTheAdapterEndsWithTheScreen() throws Exception {
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        prefs.putBoolean("autoReconnect", true);
        ConnectActivity activity = start();
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = activity.findViewById(R.id.connectStatus);
        assertEquals(activity.getString(R.string.connect_reconnecting), status.getText().toString());

        // the screen closes before the adapter comes back: no new connection is made
        controller.destroy();
        controller = null;
        shadowOf(adapter).setEnabled(true);
        Thread.sleep(300);
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
    }
}
