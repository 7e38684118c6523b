/*
 * Provides one shared entry point that sets up logging and Bluetooth, then forwards scanning,
 * connection and GATT read, write and notification calls to a BLE object, whose status messages
 * come back through update and go to LogMgr. A broadcast receiver registered during initialize
 * turns system Bluetooth on and off changes into "activationBTCB" messages through ExternalNotify.
 * It also runs an app update flow: DowloadUpdate deletes old matching APKs in Downloads, enqueues
 * a new download and polls it on a background thread into a shared progress counter that
 * GetDowloadProgress reads, and InstallNewApk then hands the file to ApkUtils. initialize must run
 * before the other instance methods, since it sets the context and creates the BLE object they
 * use.
 */
package com.ixlador.crbtandroid;

import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.ixlador.crbtandroid.SpecificBT.BLE;
import com.ixlador.crbtandroid.SpecificBT.FiltFilt;
import com.ixlador.crbtandroid.SpecificBT.Utilities.ExternalNotify;
import com.ixlador.crbtandroid.SpecificBT.Utilities.Observer.Observer;
import com.ixlador.crbtandroid.SpecificBT.Utilities.Observer.Subject;
import com.ixlador.crbtandroid.UpdateUtils.ApkUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class CRBTAndroid extends Observer {
    /*
    * This version is the singleton pattern version.
    * getInstance will return the isntance
    * if one already exists otherwise it will
    * create one.
    */
    public static CRBTAndroid _instance;
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private BLE mBLE;
    private FiltFilt filtFilt;
    /**
     * Created afresh by each DowloadUpdate call and written by its polling thread; AtomicInteger
     * lets GetDowloadProgress read it from another thread. It stays null until the first download
     * starts.
     */
    private AtomicInteger progress;

    /**
     * Creates the instance lazily on the first call; later calls return the same object, so the
     * state set by initialize is shared by every caller.
     */
    public static CRBTAndroid getInstance() {
        if (_instance == null) {
            _instance = new CRBTAndroid();
        }
        return _instance;
    }

    /**
     * Must run before any other instance method except UseFilt, since those rely on mContext and
     * mBLE set here. It always returns true.
     */
    public boolean initialize(Context context, boolean mockup, String logPath) {
        /*
        * This method is used for all the
        * framework initializations
        * */
        ExternalNotify.initialize(context);
        LogMgr.setLogPath(logPath);
        LogMgr.log("Module Init");
        mContext = context;

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // If the adapter is off, it asks to enable it and then blocks the calling thread for 2000
        // ms before BLE is built; an interrupt during the wait is swallowed.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
            LogMgr.logConsole("Bluethoot is " + bluetoothAdapter.isEnabled());
            try {
                Thread.sleep(2000);
            } catch (Exception e){}
        }

        LogMgr.logConsole("Bluethoot 2 is " + bluetoothAdapter.isEnabled());
        mBLE = new BLE(bluetoothAdapter, mContext);
        // Registering this object as observer routes each message the BLE object publishes into
        // update, which writes it to the log.
        mBLE.attach(this);

        final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // From here on, system Bluetooth state changes reach mBTStateListner, delivered on the
        // context's main thread.
        mContext.registerReceiver(mBTStateListner, filter);

        return true;
    }

    //This method logs the updates made by the app
    //Note that it HAS TO BE CALLED update.
    @Override
    public void update(Subject subject, String message) {
        LogMgr.log(message);
    }

    /**
     * This and the following device methods pass straight to the BLE object, naming the device by
     * its udid string and the GATT target by characteristic and service strings; results and
     * exceptions come back unchanged.
     */
    public void turnOnBluetooth() {
        mBLE.turnOnBluetooth();
        return;
    }

    public void turnOffBluetooth() {
        mBLE.turnOffBluetooth();
        return;
    }

    public void scan() {
        mBLE.scanDevices();
        return;
    }

    public void stopScan() {
        mBLE.stopScan();
        return;
    }

    public boolean connect(String udid) {
        return mBLE.connect(udid);
    }

    public boolean disconnect(String udid) {
        return mBLE.disconnect(udid);
    }

    public void read(String characteristic, String service, String udid) {
        mBLE.read(characteristic, service, udid);
        return;
    }

    public void write(String data, String characteristic, String service, String udid) throws InterruptedException {
        mBLE.write(data, characteristic, service, udid);
    }

    public void setCharacteristicNotification(String characteristic, String service, String udid, boolean enable) throws InterruptedException {
        mBLE.setCharacteristicNotification(characteristic, service, udid, enable);
    }

    public byte[] getPacketList(String characteristic, String udid) {
        return mBLE.getPacketList(characteristic, udid);
    }

    public int getDeviceState(String udid) {
        return mBLE.getDeviceState(udid);
    }

    public int getBLEState() {
        return mBLE.getBLEState();
    }

    /**
     * Reads the BLE object's public debugString field directly rather than calling a method.
     */
    public String getDebugString() {
        return mBLE.debugString;
    }

    public String[] getServices(String udid) {
        return mBLE.getServicesForDevice(udid);
    }

    public String[] getCharacteristics(String udid, String service) {
        return mBLE.getCharacteristicFromAServiceForDevice(udid, service);
    }

    public void RequestViatomDataStream(String characteristic,String service, String udid){
        mBLE.sendViatomDataRequest(characteristic,service,udid);
    }

    /**
     * Passes the three arrays unchanged to the static FiltFilt.doFiltfilt and returns its result;
     * no instance state is involved, so it works even before initialize.
     */
    public float[] UseFilt(float []DataSgl,float []num,float []den){
        Log.d("Filter","using filter");
        return FiltFilt.doFiltfilt(DataSgl,num,den);
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    private boolean hasAllFilesPermission() {
        return Environment.isExternalStorageManager();
    }

    /**
     * On API 30 and above, if the app is not yet an external storage manager, it opens the system
     * settings screen that grants all-files access for this package. The result is not awaited, so
     * callers must check again later. Below API 30 it does nothing.
     */
    public void CheckFilesPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            //Se non è permesso esegui la request
            if (!hasAllFilesPermission()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
                intent.setData(uri);
                mContext.startActivity(intent);
            }
        }
    }

    private final BroadcastReceiver mBTStateListner = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent) {
            // Only the final states ON and OFF are forwarded as activationBTCB messages.
            // Transitional states and ERROR, which is also the fallback when the extra is missing,
            // are ignored.
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:{
                        ExternalNotify.sendMessage("activationBTCB", "OFF");
                        LogMgr.log("Now BT is OFF!");
                        break;
                    }
                    case BluetoothAdapter.STATE_ON:
                        ExternalNotify.sendMessage("activationBTCB", "ON");
                        LogMgr.log("Now BT is ON!");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                    case BluetoothAdapter.ERROR:
                        break;
                }
            }
        }
    };
    /**
     * Runs on the caller's thread up to enqueue, then returns at once while a background thread
     * tracks the download. The file is saved as app_file_name plus .apk in the public Downloads
     * folder.
     */
    public void DowloadUpdate(String app_link, String app_file_name){

        File path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        LogMgr.logConsole("Files - Path: "+path);

        // Remove previously downloaded APKs with the same name
        File[] files = path.listFiles();
        if (files!=null){
        LogMgr.logConsole("Files - Size: "+ files.length);
       for (int i = 0; i < files.length; i++)
        {
            LogMgr.logConsole("Files - FileName:" + files[i].getName());
            // Matching is case-insensitive and by substring, so for app_file_name "app", both
            // "App.apk" and "myapp-old.apk" are removed, while "app.zip" is kept.
            if (files[i].getName().toLowerCase().contains(app_file_name.toLowerCase()) && files[i].getName().toLowerCase().endsWith(".apk")){
                boolean deleted=files[i].delete();
                LogMgr.logConsole("Files - FileName:" + files[i].getName()+" deleted: "+deleted);

            }
        }
        }else {
            LogMgr.logConsole("Files - Path doesn't contains files");
        }
        // A fresh counter at 0 means a reader sees 0 rather than a previous download's percentage.
        progress = new AtomicInteger(0);
        DownloadManager manager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(app_link);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, app_file_name + ".apk");
        // The id returned here is the only link the polling thread has to this download.
        final long reference = manager.enqueue(request);
        // Polls the download manager to keep the progress percentage up to date
        Thread downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean downloading = true;
                // Loops until the download reports successful or failed; pending, running or
                // paused states keep it querying, and each pass opens and closes a fresh cursor.
                while (downloading) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(reference);
                    Cursor cursor = manager.query(query);
                    // The download was cancelled or removed
                    if (!cursor.moveToFirst()) {
                        // An empty result means the row no longer exists, so the loop stops and
                        // progress keeps its last value.
                        cursor.close();
                        break;
                    }
                    int bytesDownloaded =cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            int bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // The loop flag is cleared before progress is updated, so the last pass still
                    // records the final percentage before the loop exits.
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        downloading = false;
                    }

                    if (bytesTotal > 0) {
                        // Multiplying as long before dividing avoids int overflow and truncation
                        // to 0: 512 of 2048 bytes gives 51200 / 2048 = 25. A total of 0 or -1,
                        // while the size is unknown, leaves progress unchanged.
                        progress.set((int)((bytesDownloaded * 100L) / bytesTotal));
                    }


                    cursor.close();
                }
            }
        });
        downloadThread.start();
    }

    /**
     * Returns the last percentage the polling thread stored, from 0 to 100. progress is only
     * created by DowloadUpdate, which must have been called first.
     */
    public int  GetDowloadProgress(){
        Log.d("AutoUpdater", "progress: " + progress.get());
        return progress.get();
    }

    public void InstallNewApk(String app_file_name){
        Log.d("AutoUpdater", "InstallNewApk" );
                // The file is resolved under the Downloads folder of the external storage root,
                // and the name is used as given, with no .apk added as DowloadUpdate does.
                File pathDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
                File fileName = new File(pathDir, app_file_name);
        ApkUtils apkUtils = new ApkUtils();
        apkUtils.installAPk(mContext, fileName );

    }
}
