/*
 * Bound service base that keeps the link settings, a paced command queue, periodic-command timers
 * and a receiver for link or adapter loss. onBind reads the preferences and the intent extras,
 * decides isBle from the device type, and creates a main-thread handler that the queue and
 * subclasses post to. connect, startReconnect, togglePeriodicCommand and resetConnection do
 * nothing here, and sendNextCommand only stamps the send time, so a subclass supplies the real
 * transport. The activity must be attached through attachListener before the receiver fires,
 * because listener is called without a null check.
 */
package com.norravel.custombluetoothcontroller;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Timer;

public class BluetoothService extends Service {
    final IBinder binder = new BluetoothService.LocalBinder();
    /**
     * One-element final array so that local timer tasks can read the flag while onDestroy clears
     * it to end a reconnect poll.
     */
    final boolean[] reconnectActive = {false};
    boolean autoReconnect;
    boolean openSerialIn;
    BluetoothDevice device;

    // Таймеры
    ArrayList timers = null;
    // Указатель на активный экран
    SerialListener listener;
    // Обработчик главного потока
    Handler handler;
    // Штатные настройки SharedPreferences
    SharedPreferences preferences;
    // Передаваемая строка
    String command;
    // Режим обмена
    boolean isBle = false;
    // Признак переподключения
    boolean reconnecting = false;
    // Статус подключения
    boolean connected;
    // Задержка между пакетами в милисекундах
    int commandsDelay;
    // Задержка обрыва входящего буфера
    int serialTimeout;
    // Очередь команд
    ArrayList commandQueue = new ArrayList();
    // Время последней отправки команды
    long lastSendTime = System.nanoTime() / 1000000;

    /**
     * Creates num empty slots; togglePeriodicCommand indexes them by id, so ids must lie in
     * 0..num-1.
     */
    public void allocateTimers(int num) {
        timers = new ArrayList(num);
        for (int i = 0; i < num; i++)
            timers.add(null);
    }

    // Остановка таймера
    public void cancelTimers() {
        // Cancels and clears each running timer, then drops the list, so allocateTimers must run
        // again before any further periodic command is toggled.
        if (timers != null) {
            for (int i = 0; i < timers.size(); i++) {
                if (timers.get(i) != null) {
                    ((Timer) timers.get(i)).cancel();
                    timers.set(i, null);
                }
            }
            timers = null;
        }
    }

    // Вызывается при старте
    @Override
    public IBinder onBind(Intent intent) {
        // Settings are read once per bind; later preference changes take effect only on the next
        // bind.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        autoReconnect = preferences.getBoolean("autoReconnect", false);
        openSerialIn = intent.getBooleanExtra("openSerialIn", false);
        device = intent.getParcelableExtra("bluetoothDevice");

        // Чтение задержки
        String delay = preferences.getString("commands_delay", "10");
        // A non-numeric stored value such as "abc" leaves commandsDelay at 0, so queued commands
        // go out with no pause between them.
        try {
            commandsDelay = Integer.parseInt(delay);
        } catch (NumberFormatException nfe) {
            commandsDelay = 0;
        }

        // Чтение задержки буфера
        String stimeout = preferences.getString("serial_timeout", "10");
        // A non-numeric value gives 0, so received data is flushed on the next main-loop pass
        // instead of after a wait.
        try {
            serialTimeout = Integer.parseInt(stimeout);
        } catch (NumberFormatException nfe) {
            serialTimeout = 0;
        }

        // Проверка на BLE
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) &&
           (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
          (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)) &&
           (device.getType() == BluetoothDevice.DEVICE_TYPE_LE || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL))
            isBle = true;

        // Обработчик главного потока
        handler = new Handler(getMainLooper());
        return binder;
    }

    // Соединяется с устройством
    public void connect() {
    }

    // Выполняет переподключение
    public void startReconnect(boolean init) {
    }

    // Получает ссылку на текущий экран
    public void attachListener(Activity activity) {
        // Throws ClassCastException if the activity does not implement SerialListener.
        this.listener = (SerialListener)activity;
    }

    // Закрывает соединение
    public void resetConnection() { }

    // Вызывается при прекращении работы
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    // Вызывается при уничтожении сервиса
    @Override
    public void onDestroy() {
        cancelTimers();
        // Stops a reconnect still polling for the adapter
        reconnectActive[0] = false;
        // unregisterReceiver throws IllegalArgumentException when the receiver was never
        // registered, for example if connect was never called; that case is ignored so destruction
        // still completes.
        try {
            unregisterReceiver(stateReceiver);
        } catch (IllegalArgumentException ex) { }

        super.onDestroy();
    }

    // Очередь команд
    public void enqueueCommand(String data) {
        // A send chain starts only when the queue goes from empty to one item; while items remain,
        // sendNextCommand reschedules itself, so a second chain is never started.
        commandQueue.add(data);
        if (commandQueue.size() == 1) {
            // Keeps at least commandsDelay ms between sends: with a delay of 10 and the last send
            // 4 ms ago, the send is posted 6 ms later.
            if ((System.nanoTime() / 1000000) - lastSendTime < commandsDelay)
                handler.postDelayed(() -> sendNextCommand(), commandsDelay - ((System.nanoTime() / 1000000) - lastSendTime));
            else
                sendNextCommand();
        }
    }

    // Отправляет команду по таймеру
    public void togglePeriodicCommand(String data, int interval, int id) {
    }

    // Обработка очереди команд
    public void sendNextCommand() {
        // Stamps the time of this send so enqueueCommand can measure the gap to the next one.
        lastSendTime = System.nanoTime() / 1000000;
    }

    // Интерфейс передачи сообщений связанной активности
    interface SerialListener {
        void onMessage(String message);
        void onDisconnected(boolean reconnect);
        void onInfo(String message);
        void onDataReceived(byte[] message);
        void onStopped();
        void onConnectState(boolean reconnect, int status);
    }

    /**
     * Lets a client bound in the same process reach the service instance directly.
     */
    class LocalBinder extends Binder {
        BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    // Обработчик отключения устройства и смены состояния адаптера
    final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null) {
                // Both disconnect actions are handled alike: the link is marked down and the
                // listener is told whether a reconnect is expected.
                if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED) || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)) {
                    connected = false;
                    resetConnection();
                    if (autoReconnect)
                        listener.onDisconnected(false);
                    else
                        listener.onMessage(null);
                } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    // Adapter shutdown sends TURNING_OFF and then OFF; the reconnecting check
                    // makes only the first of them act, and setting reconnecting is what allows
                    // startReconnect to run later.
                    if ((state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) && !reconnecting) {
                        connected = false;
                        reconnecting = true;
                        resetConnection();
                        if (autoReconnect)
                            listener.onDisconnected(false);
                        else
                            listener.onMessage(null);
                    }
                }
            }
        }
    };
}
