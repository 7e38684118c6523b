package com.ixlador.crbtandroid.SpecificBT;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

public class BTClassic extends AbsBluetooth{

    public BTClassic(BluetoothAdapter adapter, Context context) {
        super(adapter, context);
    }

    @Override
    protected void scanDevices() {

    }

    @Override
    protected void turnOnBluetooth() {

    }

    @Override
    protected void turnOffBluetooth() {

    }

    @Override
    protected boolean connect(String udid) {
        return false;
    }

    @Override
    protected boolean disconnect(String udid) {
        return false;
    }

    @Override
    protected void read(String udid, String value, String characteristic) throws InterruptedException {
    }

    @Override
    protected void write(String udid, String value, String characteristic, String data) throws InterruptedException {

    }

    @Override
    protected void setCharacteristicNotification(String udid, String value, String characteristic, boolean enable) throws InterruptedException {

    }

    @Override
    protected byte[] getPacketList(String udid, String timestamp) {
        return new byte[0];
    }

    @Override
    protected int getDeviceState(String udid) {
        return -1;
    }
}
