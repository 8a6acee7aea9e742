/*
 * Keeps a classic Bluetooth RFCOMM link to `device`: it connects, writes queued commands to the
 * socket and passes incoming bytes to `listener` in batches. `connect()` creates the socket on the
 * calling thread and connects on a new thread. `startReconnect()` loops on its own thread until a
 * connect succeeds or `reconnectActive[0]` is cleared. After a connect, the output stream is
 * opened, `stateReceiver` is registered for disconnect and adapter-state broadcasts, and, when
 * `openSerialIn` is set, `readLoop` runs on `readThread`. `sendNextCommand()` hands the head of
 * `commandQueue` to the single `sender` thread, drops it and schedules itself again after
 * `commandsDelay`. `serialUuid` is read from preferences in `onBind`.
 */
package com.norravel.custombluetoothcontroller;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import res.StringIds;

public class BluetoothServiceClassic extends BluetoothService {
    /**
     * Shared by the connect and reconnect threads, the sender thread and the read loop; each
     * reconnect attempt replaces it.
     */
    BluetoothSocket socket;
    /**
     * Set only when `openSerialIn` is on; if it is still null, the read loop fetches it from the
     * socket itself.
     */
    InputStream inputStream;
    OutputStream outputStream;
    /**
     * Static and loaded in `onBind`, so every socket made afterwards uses the UUID from the
     * `serial_uuid` preference.
     */
    private static UUID serialUuid;

    @Override
    public void connect() {
        try {
            // From Android 12 (API S) on, opening the socket needs the runtime `BLUETOOTH_CONNECT`
            // grant; on older versions the check is skipped.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                socket = device.createRfcommSocketToServiceRecord(serialUuid);
            } else {
                listener.onMessage("BLUETOOTH_CONNECT permission is required");
            }
        } catch (IOException e) {
            // Creation failed, so `socket` keeps its previous value; if that value is null, the
            // connect thread below ends in its `NullPointerException` branch.
            listener.onMessage(null);
        }
        // `socket.connect()` blocks until the link is up or fails, so it runs off the calling
        // thread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(BluetoothServiceClassic.this,
                            Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                        socket.connect();
                    } else {
                        listener.onMessage("BLUETOOTH_CONNECT permission is required");
                        return;
                    }
                    // Set before the streams are fetched; `sendNextCommand` submits writes only
                    // while this is true.
                    connected = true;
                    try {
                        // If this fails, `outputStream` stays null and the sender tries
                        // `getOutputStream()` again before each write.
                        outputStream = socket.getOutputStream();
                    } catch (IOException ignored) {}
                    // One receiver is registered three times, once per action, so it hears link
                    // drops, disconnect requests and adapter on/off changes.
                    registerReceiver(stateReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
                    registerReceiver(stateReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
                    registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                    if (openSerialIn) {
                        try {
                            inputStream = socket.getInputStream();
                        } catch (IOException ignored) {}
                        // This starts the `Thread` built when the field was initialised; a
                        // `Thread` object can be started only once, which is why `startReconnect`
                        // builds a new one.
                        readThread.start();
                    }
                    // The first argument is false here and true after a reconnect; the second is 1
                    // on success and 0 on failure.
                    listener.onConnectState(false, 1);
                } catch (IOException e) {
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (IOException ignored) {}
                    listener.onConnectState(false, 0);
                } catch (NullPointerException e) {
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (IOException ignored) {}
                    listener.onConnectState(false, 0);
                }
            }
        };
        new Thread(runnable).start();
    }

    @Override
    public void startReconnect(boolean init) {
        // A one-element array flag that the loop below polls; it is cleared on success, and
        // clearing it from outside stops the retries.
        reconnectActive[0] = true;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // Each pass with the adapter on and a device set builds a fresh socket and tries
                // to connect; other passes do nothing and loop again.
                while(reconnectActive[0]) {
                    if (adapter.isEnabled() && device != null) {
                        try {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(BluetoothServiceClassic.this,
                                    Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                                socket = device.createRfcommSocketToServiceRecord(serialUuid);
                            } else {
                                listener.onMessage("BLUETOOTH_CONNECT permission is required");
                                // Without the permission the reconnect thread ends here, leaving
                                // `reconnectActive[0]` set.
                                return;
                            }
                        } catch (IOException e) {
                            listener.onMessage(null);
                        }
                        try {
                            socket.connect();
                            connected = true;
                            try {
                                outputStream = socket.getOutputStream();
                            } catch (IOException ignored) {}
                            // The receivers are registered only when `init` is true, so later
                            // reconnects do not register them again.
                            if (init) {
                                registerReceiver(stateReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
                                registerReceiver(stateReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
                                registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                            }
                            if (openSerialIn) {
                                try {
                                    inputStream = socket.getInputStream();
                                } catch (IOException ignored) {}
                            }
                            if (openSerialIn) {
                                // A new `Thread` wraps `readLoop` because the previous reader may
                                // already have been started.
                                readThread = new Thread(readLoop);
                                readThread.start();
                            }
                            listener.onConnectState(true, 1);
                            // Clearing both flags ends the `while` loop after this successful
                            // pass.
                            reconnectActive[0] = false;
                            reconnecting = false;
                        } catch (IOException e) {
                            try {
                                // A failed attempt closes its socket and the loop tries again; a
                                // null socket is caught as `NullPointerException`.
                                socket.close();
                            } catch (NullPointerException | IOException ignored) {
                            }
                        }
                    }
                }
            }
        };
        new Thread(runnable).start();
    }

    @Override
    public void togglePeriodicCommand(final String command, int interval, int id) {
        // A null command or an interval of 0 or less changes nothing. Otherwise each call toggles
        // slot `id`: the first call schedules the command at once and then every `interval` ms,
        // and the next call cancels it. For example, ("A", 500, 2) sends at 0, 500, 1000 ms… until
        // a second call with id 2.
        if (command != null && interval > 0) {
            if (timers.get(id) == null) {
                timers.set(id, new Timer());
                class PeriodicCommandTask extends TimerTask {
                    @Override
                    public void run() {
                        // The queue is the main thread's, so the timer hands the command over to it
                        handler.post(() -> enqueueCommand(command));
                    }
                }
                ((Timer) timers.get(id)).schedule(new PeriodicCommandTask(), 0L, interval);
            } else {
                ((Timer) timers.get(id)).cancel();
                // A cancelled `Timer` cannot be scheduled again, so the slot is cleared and the
                // next toggle builds a new one.
                timers.set(id, null);
            }
        }
    }

    /**
     * Runs on the reader thread and copies each read into a growing buffer; `flushSerial` later
     * runs through `handler` and delivers the buffer.
     */
    final Runnable readLoop = new Runnable() {
        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            // One-element arrays let the anonymous `flushSerial` change these values, because
            // captured locals must be effectively final.
            byte[][] serialBuffer = {new byte[1024]};
            int[] serialBufferLength = {0};
            boolean[] serialFlushPending = {false};
            final Object serialLock = new Object();
            final Runnable flushSerial;
            flushSerial = new Runnable() {
                @Override
                public void run() {
                    // Shares `serialLock` with the reader, so a flush never copies while bytes are
                    // being appended.
                    synchronized (serialLock) {
                        serialFlushPending[0] = false;
                        // Only the filled part is delivered, then the length is reset; the array
                        // keeps its grown capacity.
                        listener.onDataReceived(Arrays.copyOf(serialBuffer[0], serialBufferLength[0]));
                        serialBufferLength[0] = 0;
                    }
                }
            };
            int n;
            while (!Thread.interrupted()) {
                // With no stream and no socket, or if fetching the stream fails, the loop reports
                // `onStopped` and ends.
                if (inputStream == null) {
                    if (socket != null) {
                        try {
                            inputStream = socket.getInputStream();
                        } catch (IOException e) {
                            listener.onStopped();
                            return;
                        }
                    } else {
                        listener.onStopped();
                        return;
                    }
                }
                try {
                    n = inputStream.read(buffer);
                    // -1 means the remote end closed the stream, so reading stops.
                    if (n == -1) break;
                    synchronized (serialLock) {
                        // A read is at most 1024 bytes and the length never exceeds capacity, so
                        // one 1024-byte growth is always enough. Example: length 1000 with n = 100
                        // gives 1100 > 1024, so capacity becomes 2048 and the 100 bytes land at
                        // offsets 1000–1099.
                        if (serialBufferLength[0] + n > serialBuffer[0].length) {
                            byte[] temp = new byte[serialBuffer[0].length];
                            System.arraycopy(serialBuffer[0], 0, temp, 0, serialBufferLength[0]);
                            serialBuffer[0] = new byte[serialBuffer[0].length + 1024];
                            System.arraycopy(temp, 0, serialBuffer[0], 0, serialBufferLength[0]);
                        }
                        System.arraycopy(buffer, 0, serialBuffer[0], serialBufferLength[0], n);
                        serialBufferLength[0] = serialBufferLength[0] + n;
                    }
                    // Bytes are collected and handed to the listener in one batch after serialTimeout
                    if (!serialFlushPending[0]) {
                        // Only the first chunk after a flush posts a flush, so a burst is
                        // delivered once, `serialTimeout` after its first bytes arrived.
                        serialFlushPending[0] = true;
                        handler.postDelayed(flushSerial, serialTimeout);
                    }
                } catch (IOException e) {
                    break;
                } catch (NullPointerException e) {
                    // A `NullPointerException` while reading waits 10 ms and then retries the
                    // loop.
                    try {
                        Thread.sleep(10);   //10 мс
                    } catch (InterruptedException ex) {
                        break;
                    }
                }
                try {
                    // Pauses 100000 ns (0.1 ms) between reads; an interrupt, as sent by
                    // `resetConnection`, ends the loop here.
                    Thread.sleep(0, 100000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    };
    Thread readThread = new Thread(readLoop);
    /**
     * Has one worker thread; `onDestroy` shuts it down.
     */
    final ExecutorService sender = Executors.newSingleThreadExecutor();

    @Override
    public void sendNextCommand() {
        super.sendNextCommand();
        // Once onDestroy has shut the sender down, what is still queued is dropped, not written
        if (sender.isShutdown()) commandQueue.clear();
        if (commandQueue.isEmpty()) return;
        // The head stays in the queue until the write has been submitted; it is removed further
        // down.
        command = (String) commandQueue.get(0);
        // The sender reads its own copy, so the next command cannot replace it first.
        final String command = this.command;
        if (command != null && connected) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Fetched lazily in case connecting could not get the stream.
                    if (outputStream == null) {
                        try {
                            outputStream = socket.getOutputStream();
                        } catch (IOException ignored) {}
                    }
                    if (outputStream != null) {
                        try {
                            // A "0x"/"0X" command is converted by `Utils.hexToBytes`; when that
                            // returns null, the text itself is sent. Other commands go out as
                            // `getBytes()` in the platform default charset.
                            if (command.startsWith("0x") || command.startsWith("0X")) {
                                byte[] b = Utils.hexToBytes(command);
                                if (b != null) {
                                    outputStream.write(b);
                                } else {
                                    outputStream.write(command.getBytes());
                                }
                            } else {
                                outputStream.write(command.getBytes());
                            }
                        } catch (IOException e) {
                            listener.onInfo(getString(StringIds.write_error));
                        } catch (NullPointerException e) {
                            // A `NullPointerException` during the write ends this write without a
                            // message.
                            return;
                        }
                    } else {
                        listener.onInfo(getString(StringIds.write_error));
                    }
                }
            };
            if (socket != null) {
                // One sender thread writes the commands in the order they were queued
                sender.execute(runnable);
            } else {
                // Without a socket nothing is written, but the command is still removed below.
                listener.onMessage(null);
            }
        }
        // Each call sends one command and, if more are waiting, schedules the next; for example,
        // three queued commands with `commandsDelay` 100 go out at about 0, 100 and 200 ms.
        if (!commandQueue.isEmpty()) {
            commandQueue.remove(0);
            if (!commandQueue.isEmpty()) {
                handler.postDelayed(this::sendNextCommand, commandsDelay);
            }
        }
    }

    @Override
    public void resetConnection() {
        super.resetConnection();
        // Stops the reader at its next sleep or interrupt check.
        readThread.interrupt();
    }

    @Override
    public IBinder onBind(Intent intent) {
        super.onBind(intent);
        // The default is the standard Serial Port Profile UUID; `UUID.fromString` throws
        // `IllegalArgumentException` on a malformed stored value.
        serialUuid = UUID.fromString(preferences.getString("serial_uuid", "00001101-0000-1000-8000-00805F9B34FB"));
        return binder;
    }

    @Override
    public void onDestroy() {
        if (socket != null) {
            try {
                // Closing the socket makes a blocked read in `readLoop` fail with `IOException`,
                // which ends the loop.
                socket.close();
            } catch (IOException ignored) {}
        }
        // Writes already submitted may still finish, but no new ones are accepted;
        // `sendNextCommand` sees `isShutdown()` and clears the queue.
        sender.shutdown();
        super.onDestroy();
    }
}
