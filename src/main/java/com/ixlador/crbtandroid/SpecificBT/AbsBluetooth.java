package com.ixlador.crbtandroid.SpecificBT;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import com.ixlador.crbtandroid.LogMgr;
import com.ixlador.crbtandroid.SpecificBT.Utilities.Observer.Subject;

import java.util.HashMap;
import java.util.List;

public abstract class AbsBluetooth extends Subject {
    protected Context mContext;
    protected BluetoothAdapter mAdapter;
    protected HashMap<String, BluetoothGatt> connectedDeviceMap;
    protected HashMap<String, Integer> stateDeviceMap;
    protected HashMap<String, List<String>> servicesDeviceMap;
    protected HashMap<String, HashMap<String, byte[]>> devicePacketMap;
    protected int scannerState;
    protected int state;
    protected Handler mHandler;

    /*
    * Riporta il valore statico del BLE in off*/
    protected static final int OFF = 0;

    /*
   *    Riporta il valore statico del BLE in idle
   */
    protected static final int IDLE = 1;

    /*
     *    Riporta il valore statico lo scanner in un momento di SCANNING
     */
    protected static final int SCANNING = 2;

    /*
     *    Riporta il valore statico lo scanner completo il suo lavoro
     */
    protected static final int SCAN_COMPLETE = 3;

    /*
     *    Riporta il valore statico lo scanner fallito nel suo lavoro
     */
    protected static final int SCAN_FAILED = 4;

    /*
     *    Riporta il valore statico dei servizi del doppsitivo scoperti
     */
    protected static final int SERVICES_DISCOVERED = 5;

    /*
     *   Lo scanning principale avverrà per 10 secondi
     */
    protected static final long SCAN_PERIOD = 10000;

    protected String tag;
    protected BluetoothManager bluetoothManager;

    public AbsBluetooth(BluetoothAdapter adapter, Context context) {
        connectedDeviceMap = new HashMap<>();
        stateDeviceMap = new HashMap<>();
        servicesDeviceMap = new HashMap<>();
        devicePacketMap = new HashMap<>();
        mHandler = new Handler(context.getMainLooper());
        mAdapter = adapter;
        mContext = context;
        bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager.getAdapter() == null) {
            // log that device does not support bluetooth
            logSpecific("Device doesn't support bluetooth");
            state = OFF;
        } else {
            state = IDLE;
        }
    }

    protected abstract void scanDevices();

    protected abstract void turnOnBluetooth();

    protected abstract void turnOffBluetooth();

    protected abstract boolean connect(String udid);

    protected abstract boolean disconnect(String udid);

    protected abstract void read(String characteristic, String service, String udid) throws InterruptedException;

    protected abstract void write(String data, String characteristic, String service, String udid) throws InterruptedException;

    protected abstract void setCharacteristicNotification(String characteristic, String service, String udid, boolean enable) throws InterruptedException;

    protected abstract byte[] getPacketList(String characteristic, String udid);

    protected abstract int getDeviceState(String udid);

    //Method to help visibility in external classes
    public void logSpecific(String string) {
        LogMgr.logConsole(tag + " - " + string);
    }

    //Method to help visibility in external classes
    public void logSpecific(String string, int level) {
        LogMgr.logConsole(tag + " - " + string, level);
    }

    //Method to help visibility in external classes
    public void logSpecific(String string, int level, String addendum) {
        LogMgr.logConsole(tag + " - " + string, level, addendum);
    }
}
