/*
 * Bluetooth LE transport that extends the base service with a GATT connection to the bound device.
 * After connect, onConnectionStateChange starts service discovery, onServicesDiscovered finds the
 * service and characteristic whose UUIDs onBind read from preferences and, if openSerialIn is set,
 * turns on notifications. Queued commands are written to that characteristic one at a time on the
 * main thread, spaced by commandsDelay. Notification chunks are appended to rxBuffer under lock on
 * the GATT callback thread, and flushTask hands them to the listener as one array on the main
 * thread after serialTimeout ms. startReconnect polls the adapter every 100 ms and reconnects once
 * it is enabled again.
 */
package com.norravel.custombluetoothcontroller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BluetoothServiceBLE extends BluetoothService {
    /**
     * Standard Client Characteristic Configuration descriptor UUID, written to enable
     * notifications.
     */
    private static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /**
     * Static, set on each bind and read in onServicesDiscovered, so discovery uses the UUIDs of
     * the latest bind.
     */
    private static UUID serviceUuid;
    private static UUID characteristicUuid;
    byte[] rxBuffer;
    int rxLength;
    byte[] lastChunk;
    /**
     * Guards rxBuffer and rxLength, which the GATT callback thread fills and the main-thread
     * flushTask empties.
     */
    final Object lock;
    boolean flushScheduled;
    Runnable flushTask;
    BluetoothGatt gatt;
    BluetoothGattCharacteristic characteristic;

    /**
     * flushTask delivers a copy of exactly rxLength bytes, then resets the length while still
     * holding the lock, so no chunk arriving in between is lost or delivered twice.
     */
    public BluetoothServiceBLE() {
        rxBuffer = new byte[1024];
        rxLength = 0;
        lock = new Object();
        flushTask = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    flushScheduled = false;
                    listener.onDataReceived(Arrays.copyOf(rxBuffer, rxLength));
                    rxLength = 0;
                }
            }
        };
    }

    // Соединяется с устройством
    @Override
    public void connect() {
        // Closing any earlier GATT first keeps a repeated connect from leaving an old connection
        // open.
        closeGatt();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)) {
            // autoReconnect is passed as connectGatt's autoConnect argument, so the stack itself
            // waits for the device when it is set.
            gatt = device.connectGatt(this, autoReconnect, gattCallback);
            // Only adapter state changes are registered here; device disconnects arrive through
            // onConnectionStateChange.
            registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        } else {
            listener.onMessage("BLUETOOTH_CONNECT permission is required");
            return;
        }
    }

    // Выполняет переподключение
    @Override
    public void startReconnect(boolean init) {
        // Runs only after the receiver has set reconnecting on adapter shutdown.
        if(reconnecting) {
            reconnectActive[0] = true;
            Timer timer = new Timer();
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

            class ReconnectTask extends TimerTask {
                @Override
                public void run() {
                    // onDestroy clears the flag, and the next tick stops the timer.
                    if (!reconnectActive[0]) {
                        timer.cancel();
                        return;
                    }
                    // While the adapter is off, the tick does nothing and retries 100 ms later.
                    if (btAdapter.isEnabled()) {
                        try {
                            if (device != null)
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                                        (ContextCompat.checkSelfPermission(BluetoothServiceBLE.this, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)) {
                                    // Reads the setting again instead of using the autoReconnect
                                    // field. The earlier connection object is closed first.
                                    closeGatt();
                                    gatt = device.connectGatt(BluetoothServiceBLE.this, preferences.getBoolean("autoReconnect", false), gattCallback);
                                    // Only with init is the receiver registered again. Otherwise
                                    // the earlier registration is kept.
                                    if (init)
                                        registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                                    // The timer stops only after a successful connectGatt; an
                                    // exception thrown before this point is swallowed, and the
                                    // next tick tries again.
                                    timer.cancel();
                                } else {
                                    listener.onMessage("BLUETOOTH_CONNECT permission is required");
                                    return;
                                }
                        } catch (Exception e) { }
                    }
                }
            }

            // First attempt at once, then every 100 ms.
            timer.schedule(new ReconnectTask(), 0, 100);
        }
    }

    // Отправляет команду по таймеру
    @Override
    public void togglePeriodicCommand(String data, int interval, int id) {
        // Null data or a non-positive interval changes nothing; otherwise the same id alternately
        // starts and stops a timer.
        if (data != null && interval > 0) {
            if (timers.get(id) == null) {
                timers.set(id, new Timer());

                class PeriodicTask extends TimerTask {
                    public void run() {
                        // The queue is the main thread's, so the timer hands the command over to it
                        handler.post(() -> enqueueCommand(data));
                    }
                }
                // Заполнение таймера
                ((Timer)timers.get(id)).schedule(new PeriodicTask(), 0, interval);
            } else {
                // Остановка таймера
                ((Timer)timers.get(id)).cancel();
                timers.set(id, null);
            }
        }
    }

    // Обработка очереди команд
    @Override
    public void sendNextCommand() {
        // The send time is stamped before the write, so the pacing counts from the start of this
        // send.
        super.sendNextCommand();
        if (commandQueue.isEmpty()) return;

        // The command stays at the head of the queue until after the write, so enqueueCommand sees
        // a non-empty queue and starts no second chain.
        command = (String)commandQueue.get(0);
        if (command != null) {
            // When not connected or not yet discovered, nothing is written, yet the command is
            // still removed below, so it is discarded.
            if (characteristic != null && gatt != null && connected == true) {
                // A "0x" or "0X" prefix asks for hex decoding; if Utils.hexToBytes returns null,
                // the text itself is sent.
                if (command.startsWith("0x") || command.startsWith("0X")) {
                    byte[] bytes = Utils.hexToBytes(command);
                    if (bytes != null)
                        characteristic.setValue(bytes);
                    else {
                        characteristic.setValue(command);
                    }
                } else {
                    characteristic.setValue(command);
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                        (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED))
                    gatt.writeCharacteristic(characteristic);
                else {
                    listener.onMessage("BLUETOOTH_CONNECT permission is required");
                }
            }
        }

        // Удаление отправленной команды
        if (!commandQueue.isEmpty()) {
            // With three commands queued and commandsDelay 10, they are written at t, t+10 and
            // t+20 ms.
            commandQueue.remove(0);
            if (!commandQueue.isEmpty()) handler.postDelayed(() -> sendNextCommand(), commandsDelay);
        }
    }

    /**
     * gatt is cleared even when the permission is missing, so the next connect starts fresh.
     */
    public void closeGatt() {
        if (gatt != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                    (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED))
                gatt.close();
            else {
                listener.onMessage("BLUETOOTH_CONNECT permission is required");
            }
            gatt = null;
        }
    }

    // Callback для Bluetooth LE
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Each notification brings one chunk, which is appended to the pending receive buffer.
            lastChunk = characteristic.getValue();

            synchronized (lock) {
                // The buffer grows by 1024 bytes: with rxLength 1000 and a 20-byte chunk, 1020
                // still fits in 1024, but a 30-byte chunk makes 1030 and moves the data into a
                // 2048-byte array.
                if (rxLength + lastChunk.length > rxBuffer.length) {
                    byte[] newBuffer = new byte[rxBuffer.length + 1024];
                    System.arraycopy(rxBuffer, 0, newBuffer, 0, rxLength);
                    rxBuffer = newBuffer;
                }

                System.arraycopy(lastChunk, 0, rxBuffer, rxLength, lastChunk.length);
                rxLength += lastChunk.length;
            }

            // Only the first chunk after a flush schedules one, so a batch is delivered
            // serialTimeout ms after its first chunk: with 10 ms, chunks at 0, 4 and 8 ms arrive
            // together at 10 ms, and a chunk at 12 ms starts a new batch.
            if (!flushScheduled) {
                flushScheduled = true;
                handler.postDelayed(flushTask, serialTimeout);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The ConnectActivity flags decide whether this is a reconnect or a first connect;
            // both paths report success to the listener and request service discovery.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                if (ConnectActivity.isReconnecting) {
                    listener.onConnectState(true, 1);
                    if (reconnecting) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                           (ContextCompat.checkSelfPermission(BluetoothServiceBLE.this, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED))
                            gatt.discoverServices();
                        else
                            listener.onMessage("BLUETOOTH_CONNECT permission is required");
                        // Clearing reconnecting lets the receiver react to the next adapter
                        // shutdown.
                        reconnecting = false;
                    }
                } else if (ConnectActivity.isConnecting) {
                    listener.onConnectState(false, 1);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                       (ContextCompat.checkSelfPermission(BluetoothServiceBLE.this, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED))
                        gatt.discoverServices();
                    else
                        listener.onMessage("BLUETOOTH_CONNECT permission is required");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The listener learns whether a reconnect is expected, as in the base receiver.
                connected = false;
                if (autoReconnect)
                    listener.onDisconnected(false);
                else
                    listener.onMessage(null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On a failed discovery nothing is reported and characteristic keeps its old value.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService gattService = gatt.getService(serviceUuid);
                if (gattService == null) {
                    listener.onMessage("BLE service not available");
                    return;
                }
                characteristic = gattService.getCharacteristic(characteristicUuid);
                if (characteristic == null) {
                    listener.onMessage("BLE characteristic not available");
                    return;
                }
                // Without openSerialIn the characteristic is still kept for writing, but incoming
                // notifications stay off.
                if (!openSerialIn) return;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                        (ContextCompat.checkSelfPermission(BluetoothServiceBLE.this, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)) {
                    // Notifications need both the local subscription and the descriptor write to
                    // the peripheral; if the descriptor is missing, only the local part is done.
                    gatt.setCharacteristicNotification(characteristic, true);
                    BluetoothGattDescriptor btDescriptor = characteristic.getDescriptor(clientConfigUuid);
                    if (btDescriptor != null) {
                        btDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(btDescriptor);
                    }
                } else
                    listener.onMessage("BLUETOOTH_CONNECT permission is required");
            }
        }

        @Override // (Characteristic Write)
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override // (Characteristic Read)
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }
    };

    // Вызывается при старте
    @Override
    public IBinder onBind(Intent intent) {
        // super.onBind runs first because it loads preferences; a malformed UUID string makes
        // UUID.fromString throw IllegalArgumentException.
        super.onBind(intent);
        // UUID сервиса
        serviceUuid = UUID.fromString(preferences.getString("service_uuid", "0000FFE0-0000-1000-8000-00805F9B34FB"));
        // UUID характеристики
        characteristicUuid = UUID.fromString(preferences.getString("characteristic_uuid", "0000FFE1-0000-1000-8000-00805F9B34FB"));
        return binder;
    }

    // Вызывается при уничтожении сервиса
    @Override
    public void onDestroy() {
        // The GATT is closed before the base class cancels timers and unregisters the receiver.
        closeGatt();
        super.onDestroy();
    }
}
