package com.brilarix.csht.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Keeps one RFCOMM (serial port profile) link to a Bluetooth printer. Connecting runs on its own
 * thread; a connected thread reads the socket to notice a dropped link. Progress goes to the
 * handler with the message codes and bundle keys the print screens define.
 */
public class BluetoothService {

    private static final String TAG = "BluetoothService";

    // Serial port profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Same values as the screens' MESSAGE_* and key constants
    private static final int MESSAGE_STATE_CHANGE = 1;
    private static final int MESSAGE_DEVICE_NAME = 4;
    private static final int MESSAGE_TOAST = 5;
    private static final String DEVICE_NAME = "device_name";
    private static final String DEVICE_MAC = "device_mac";
    private static final String TOAST = "toast";

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final Handler mHandler;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState = STATE_NONE;

    public BluetoothService(Context context, Handler handler) {
        mHandler = handler;
    }

    /**
     * Reports the new state in arg1 of MESSAGE_STATE_CHANGE, only when it changes.
     */
    private synchronized void setState(int state) {
        if (mState == state) {
            return;
        }
        mState = state;
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Drops any current link and starts connecting to the device.
     */
    public synchronized void connect(BluetoothDevice device) {
        cancelThreads();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) throws IOException {
        ConnectedThread thread = new ConnectedThread(socket);
        mConnectThread = null;
        mConnectedThread = thread;
        thread.start();

        // The MAC goes out before the state, so the screen can mark the row when it sees state 3
        Message msg = mHandler.obtainMessage(MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(DEVICE_NAME, device.getName());
        bundle.putString(DEVICE_MAC, device.getAddress());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(STATE_CONNECTED);
    }

    /**
     * Closes the link and any connect attempt.
     */
    public synchronized void stop() {
        cancelThreads();
        setState(STATE_NONE);
    }

    /**
     * Sends the bytes to the printer; ignored when not connected.
     */
    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        r.write(out);
    }

    private void cancelThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    private void sendToast(String text) {
        Message msg = mHandler.obtainMessage(MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(TOAST, text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private synchronized void connectionFailed(ConnectThread thread) {
        // A cancelled attempt (stop or a newer connect) reports nothing
        if (thread != mConnectThread) return;
        mConnectThread = null;
        setState(STATE_NONE);
        sendToast("无法连接设备");
    }

    private synchronized void connectionLost(ConnectedThread thread) {
        if (thread != mConnectedThread) return;
        mConnectedThread = null;
        setState(STATE_NONE);
        sendToast("设备断开连接");
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private volatile BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device) {
            mmDevice = device;
            setDaemon(true);
        }

        @Override
        public void run() {
            // Discovery slows a connection down
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                adapter.cancelDiscovery();
            }
            try {
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                mmSocket.connect();
                synchronized (BluetoothService.this) {
                    if (this != mConnectThread) {
                        mmSocket.close();
                        return;
                    }
                    connected(mmSocket, mmDevice);
                }
            } catch (IOException e) {
                Log.e(TAG, "connect failed", e);
                cancel();
                connectionFailed(this);
            }
        }

        void cancel() {
            try {
                if (mmSocket != null) mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        ConnectedThread(BluetoothSocket socket) throws IOException {
            mmSocket = socket;
            mmInStream = socket.getInputStream();
            mmOutStream = socket.getOutputStream();
            setDaemon(true);
        }

        @Override
        public void run() {
            // The printer's replies are not used; the read only tells when the link is gone
            byte[] buffer = new byte[256];
            try {
                while (mmInStream.read(buffer) >= 0) {
                }
            } catch (IOException e) {
                Log.e(TAG, "read failed", e);
            }
            connectionLost(this);
        }

        void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
                mmOutStream.flush();
            } catch (IOException e) {
                Log.e(TAG, "write failed", e);
            }
        }

        void cancel() {
            interrupt();
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
    }
}
