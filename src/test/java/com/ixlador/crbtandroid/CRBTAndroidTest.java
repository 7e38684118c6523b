/*
 * Robolectric tests drive the singleton CRBTAndroid plug-in through its public calls and check
 * what it reports back: messages logged under the UnityPlayer tag, its debug string, its numeric
 * state codes, its log file, and the bytes it hands to the shadowed Bluetooth stack. Before each
 * test, setUp builds a fresh activity, enables the shadow adapter and initializes the plug-in
 * again with a new temporary log file. Because getInstance returns one shared object, each test
 * starts from whatever initialize leaves behind. The connect helper sets up a peer and keeps its
 * characteristic in a field, so later steps can give it a value or detach it. Other tests cover
 * the forward-backward filter, the all-files permission prompt, APK download with progress
 * polling, and starting the package installer.
 */
package com.ixlador.crbtandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CRBTAndroidTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Both UUIDs are 16-bit values in the Bluetooth base UUID. Tests pass them in lowercase, and
     * getPacketList is also checked with the uppercase form.
     */
    static final String SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    static final String CHARACTERISTIC = "0000ffe1-0000-1000-8000-00805f9b34fb";

    private Activity activity;
    private BluetoothAdapter adapter;
    private CRBTAndroid plugin;
    private File logFile;
    /**
     * Set each time connect runs. Tests use it to give the peer a value to read or notify, and to
     * detach it from its service.
     */
    private BluetoothGattCharacteristic characteristic;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // A new temporary file per test, so checks on the file's content only see what this test's
        // plug-in wrote.
        logFile = File.createTempFile("crbt", ".log");
        plugin = CRBTAndroid.getInstance();
        plugin.initialize(activity, false, logFile.getPath());
    }

    /**
     * Messages the plug-in sent through UnitySendMessage, in send order, each shaped as
     * gameObject.methodName: message. Robolectric clears ShadowLog between tests, and the
     * exact-list assertions depend on that.
     */
    static List<String> unityMessages() {
        return ShadowLog.getLogsForTag("UnityPlayer").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    // The peer offers one service with one characteristic, which has the notification descriptor
    private BluetoothGatt connect(String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // This name follows the address, after a comma, in the success and notify messages.
        shadowOf(device).setName("O2Ring");
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(UUID.fromString(CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        // The service is added only when connectGatt runs, so discoverServices on that connection
        // finds exactly this one service.
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));

        assertTrue(plugin.connect(address));
        // connectGatt must already have run inside plugin.connect, so the device's first gatt is
        // the plug-in's.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Fires the connected state change on the callback the plug-in passed to connectGatt.
        shadowOf(gatt).notifyConnection(address);
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        // Also registers the device with the manager as connected to GATT, so a query to the
        // manager agrees with the callback.
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        return gatt;
    }

    @Test
    public void initializeTurnsBluetoothOnLogsAndForwardsStateBroadcasts() throws Exception {
        // Starts disabled, so the next assertion shows that initialize enabled the adapter.
        shadowOf(adapter).setEnabled(false);
        assertTrue(plugin.initialize(activity, false, logFile.getPath()));
        assertTrue(adapter.isEnabled());
        assertTrue(Files.readString(logFile.toPath()).contains("Module Init"));
        // With the adapter on, getBLEState reports 1. turnOffAndOnBluetooth expects 2 once the
        // adapter is off.
        assertEquals(1, plugin.getBLEState());

        // OFF is sent, then ON. The broadcasts are only delivered once the main looper idles.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // distinct() drops repeated forwards of a state, which can occur if more than one receiver
        // is registered, since initialize ran twice. First-appearance order is kept, so OFF must
        // come before ON.
        List<String> notified = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "activationBTCB".equals(i.getAction())).map(i -> i.getStringExtra("message")).distinct().collect(Collectors.toList());
        assertEquals(List.of("OFF", "ON"), notified);
        assertTrue(Files.readString(logFile.toPath()).contains("Now BT is ON!"));
    }

    @Test
    public void turnOffAndOnBluetooth() {
        plugin.turnOffBluetooth();
        assertFalse(adapter.isEnabled());
        assertEquals(2, plugin.getBLEState());
        // A second turnOff may only set the debug string. The exact list below allows one status
        // message per real change: 2 for off and 0 for on.
        plugin.turnOffBluetooth();
        assertEquals("Bluetooth already off", plugin.getDebugString());
        plugin.turnOnBluetooth();
        assertTrue(adapter.isEnabled());
        assertEquals(List.of("BluetoothManager.OnStatusChanged: 2", "BluetoothManager.OnStatusChanged: 0"), unityMessages());
    }

    @Test
    public void scanReportsEachDeviceFoundUntilStopped() {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("O2Ring");
        // Queued before scan, so the shadow scanner hands it to the callback as soon as scanning
        // starts.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        plugin.scan();
        // Exact order: status 2 when scanning begins, then one notify per result, formatted as
        // address,name.
        assertEquals(List.of("Scanner.SetStatus: 2", "Scanner.OnNotify: " + ADDRESS + ",O2Ring"), unityMessages());

        plugin.stopScan();
        // stopScan must unregister the plug-in's scan callback.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Status 3 is only required after ten simulated seconds on the main looper, so it may be
        // posted with a delay rather than sent by stopScan itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(unityMessages().contains("Scanner.SetStatus: 3"));
    }

    @Test
    public void connectDiscoversServicesAndDisconnect() {
        BluetoothGatt gatt = connect(ADDRESS);
        assertTrue(unityMessages().contains("DeviceManager.OnConnectionSuccess: " + ADDRESS + ",O2Ring"));
        // While connected, getDeviceState gives 1 and getBLEState gives 0. After disconnect,
        // getDeviceState gives 2.
        assertEquals(1, plugin.getDeviceState(ADDRESS));
        assertEquals(0, plugin.getBLEState());

        assertTrue(plugin.disconnect(ADDRESS));
        assertTrue(unityMessages().contains("DeviceManager.OnDisconnect: " + ADDRESS));
        // disconnect must also close the gatt and drop its services, so getServices then returns
        // null.
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(2, plugin.getDeviceState(ADDRESS));
        assertNull(plugin.getServices(ADDRESS));
    }

    @Test
    public void connectFailsWhenNoLinkAfterThreeSeconds() throws Exception {
        // No interceptor and no notifyConnection are set for this address, so the link never comes
        // up.
        String address = "00:11:22:33:44:66";
        assertTrue(plugin.connect(address));
        String failed = "BluetoothManager.OnConnectionFailed: " + address;
        // Real sleeps are used and the main looper is never idled. The failure must not appear
        // within 2.5 s, and then it has up to ten more seconds of polling to arrive.
        Thread.sleep(2500);
        assertFalse(unityMessages().contains(failed));
        for (int i = 0; i < 100 && !unityMessages().contains(failed); i++) {
            Thread.sleep(100);
        }
        assertTrue(unityMessages().contains(failed));
        // A null address is refused with false.
        assertFalse(plugin.connect(null));
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts().get(0);
        // A later disconnected callback with a nonzero status must still close the gatt.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void servicesAndCharacteristicsOfConnectedDevice() {
        connect(ADDRESS);
        assertArrayEquals(new String[] {SERVICE}, plugin.getServices(ADDRESS));
        assertArrayEquals(new String[] {CHARACTERISTIC}, plugin.getCharacteristics(ADDRESS, SERVICE));
        // An address that was never connected gives null, and the debug string names that address.
        assertNull(plugin.getCharacteristics("00:11:22:33:44:77", SERVICE));
        assertEquals("No device with address 00:11:22:33:44:77 connected", plugin.getDebugString());
    }

    @Test
    public void discoveryNotFinishedOrFailedLeavesTheDeviceUsable() {
        assertTrue(plugin.connect(ADDRESS));
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(ADDRESS);
        // Connected but with no services discovered, both lists are empty arrays rather than null.
        // Null is kept for unknown devices.
        assertArrayEquals(new String[0], plugin.getServices(ADDRESS));
        assertArrayEquals(new String[0], plugin.getCharacteristics(ADDRESS, SERVICE));
        // A failed discovery must leave device state 1 and getBLEState 0, the same as after a
        // normal connect.
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        assertEquals(1, plugin.getDeviceState(ADDRESS));
        assertEquals(0, plugin.getBLEState());
    }

    @Test
    public void failedOperationsReleaseTheDevice() throws Exception {
        connect(ADDRESS);
        String unknown = "0000aaaa-0000-1000-8000-00805f9b34fb";
        // After each failing lookup below, the device must be back at state 1, so a bad UUID never
        // leaves it in another state.
        plugin.read(CHARACTERISTIC, unknown, ADDRESS);
        assertEquals(1, plugin.getDeviceState(ADDRESS));
        plugin.read(unknown, SERVICE, ADDRESS);
        assertEquals(1, plugin.getDeviceState(ADDRESS));
        plugin.write("00", CHARACTERISTIC, unknown, ADDRESS);
        assertEquals(1, plugin.getDeviceState(ADDRESS));
        plugin.write("00", unknown, SERVICE, ADDRESS);
        assertEquals(1, plugin.getDeviceState(ADDRESS));
        plugin.setCharacteristicNotification(CHARACTERISTIC, unknown, ADDRESS, true);
        assertEquals(1, plugin.getDeviceState(ADDRESS));
        assertTrue(plugin.getDebugString().startsWith("Notification failed"));
        // The stack refuses the descriptor write
        ReflectionHelpers.setField(characteristic, "mService", null);
        // Runs on a daemon thread with a ten-second join because setCharacteristicNotification can
        // block. The test requires it to return after the refusal, and a hung daemon thread cannot
        // keep the JVM alive.
        Thread call = new Thread(() -> {
            try {
                plugin.setCharacteristicNotification(CHARACTERISTIC, SERVICE, ADDRESS, true);
            } catch (InterruptedException ignored) {
            }
        });
        call.setDaemon(true);
        call.start();
        call.join(10000);
        assertFalse(call.isAlive());
        assertEquals(1, plugin.getDeviceState(ADDRESS));
        // The refusal reason ends the debug string, and the device is back at state 1.
        assertTrue(plugin.getDebugString().endsWith("descriptor write refused"));
    }

    @Test
    public void readKeepsTheValueForGetPacketList() {
        connect(ADDRESS);
        // Set before read, so the shadow read returns these bytes.
        characteristic.setValue(new byte[] {1, 2, 3});
        plugin.read(CHARACTERISTIC, SERVICE, ADDRESS);
        // Looked up with the characteristic in uppercase while read used lowercase, so the stored
        // key must match either case.
        assertArrayEquals(new byte[] {1, 2, 3}, plugin.getPacketList(CHARACTERISTIC.toUpperCase(), ADDRESS));
        assertEquals(1, plugin.getDeviceState(ADDRESS));
    }

    @Test
    public void writeSendsTheHexStringAsBytes() throws Exception {
        BluetoothGatt gatt = connect(ADDRESS);
        // Two hex digits per byte: 0A, 0B and FF become 10, 11 and -1 as Java bytes.
        plugin.write("0A0BFF", CHARACTERISTIC, SERVICE, ADDRESS);
        assertArrayEquals(new byte[] {0x0A, 0x0B, (byte) 0xFF}, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void notificationsAreEnabledAndEachChangeIsForwarded() throws Exception {
        BluetoothGatt gatt = connect(ADDRESS);
        plugin.setCharacteristicNotification(CHARACTERISTIC, SERVICE, ADDRESS, true);
        // Enabling writes the standard enable value to the 2902 descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        byte[] value = {0x01, 0x02, (byte) 0xFE};
        characteristic.setValue(value);
        // Uses the three-argument callback, which carries the value directly.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
        // Forwarded as address,uuid,hex with uppercase digits, two per byte. Bytes 1, 2 and -2
        // give 0102FE.
        assertTrue(unityMessages().contains("DeviceManager.OnDataReceived: " + ADDRESS + "," + CHARACTERISTIC + ",0102FE"));
        assertArrayEquals(value, plugin.getPacketList(CHARACTERISTIC, ADDRESS));
        // State 4 after notified data, unlike the 1 kept after a read.
        assertEquals(4, plugin.getDeviceState(ADDRESS));

        plugin.setCharacteristicNotification(CHARACTERISTIC, SERVICE, ADDRESS, false);
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void stateQueriesAnswerForUnknownDevices() {
        // A device that was never connected gets -1 and null, and each call leaves its own debug
        // string.
        assertEquals(-1, plugin.getDeviceState(ADDRESS));
        assertEquals("There's no device with this address connected!", plugin.getDebugString());
        assertNull(plugin.getServices(ADDRESS));
        assertNull(plugin.getPacketList(CHARACTERISTIC, ADDRESS));
        assertEquals("No data for device " + ADDRESS, plugin.getDebugString());
    }

    @Test
    public void operationsRejectMissingInputsAndUnknownDevices() throws Exception {
        plugin.read(CHARACTERISTIC, SERVICE, ADDRESS);
        assertEquals("No device with this address connected!", plugin.getDebugString());
        // No device is connected yet, but the message is about missing inputs, so write checks its
        // inputs before it looks up the device.
        plugin.write("00", "", SERVICE, ADDRESS);
        assertEquals("Some input are missing", plugin.getDebugString());
        connect(ADDRESS);
        plugin.read("", SERVICE, ADDRESS);
        assertEquals("Some input are missing", plugin.getDebugString());
        plugin.setCharacteristicNotification(CHARACTERISTIC, "", ADDRESS, true);
        assertEquals("Some input are missing", plugin.getDebugString());
        // Connected, but with nothing read or notified, getPacketList still returns null.
        assertNull(plugin.getPacketList(CHARACTERISTIC, ADDRESS));
        assertEquals("No data for device " + ADDRESS, plugin.getDebugString());
    }

    @Test
    public void viatomRequestEndsWithItsCrc8() {
        BluetoothGatt gatt = connect(ADDRESS);
        plugin.RequestViatomDataStream(CHARACTERISTIC, SERVICE, ADDRESS);
        // The last byte is the CRC-8 that the test name refers to. The whole frame is what the
        // shadow records as the latest write.
        assertArrayEquals(new byte[] {(byte) 0xAA, 0x17, (byte) 0xE8, 0, 0, 0, 0, 0x1B}, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void filtFiltMatchesMatlab() {
        float[] x = {0, 1, 4, 9, 3, -2, -5, 0, 2, 6, 8, 3, 1, 0, -1, 2, 5, 7, 4, 1};
        float third = 1f / 3;
        // A three-tap moving average run forward and then back equals the kernel [1,2,3,2,1]/9
        // away from the ends. At index 5, samples 9, 3, -2, -5 and 0 give (9+6-6-10+0)/9 =
        // -0.1111.
        float[] fir = {0.0f, 2.1111f, 3.8889f, 4.4444f, 2.4444f, -0.1111f, -1.5556f, -0.2222f, 2.3333f, 4.5556f,
                5.0f, 3.6667f, 1.7778f, 0.5556f, 0.7778f, 2.3333f, 4.0f, 4.6667f, 3.4444f, 1.0f};
        assertArrayEquals(fir, plugin.UseFilt(x, new float[] {third, third, third}, new float[] {1}), 1e-3f);
        float[] iir = {0.0224f, 2.5592f, 4.3622f, 4.4216f, 2.4317f, -0.2304f, -1.463f, -0.3488f, 2.2387f, 4.5287f,
                5.1018f, 3.8187f, 1.8171f, 0.5284f, 0.7663f, 2.3554f, 4.1687f, 4.7963f, 3.5725f, 1.0357f};
        // A second-order IIR section whose output must match the expected values to within 1e-3 at
        // every sample, the ends included.
        assertArrayEquals(iir, plugin.UseFilt(x, new float[] {0.131106436252594f, 0.262212872505188f, 0.131106436252594f},
                new float[] {1.0f, -0.747789204120636f, 0.27221494913101196f}), 1e-3f);
        // Six samples with three-tap coefficients must be rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> plugin.UseFilt(new float[6], new float[] {third, third, third}, new float[] {1}));
    }

    @Test
    public void checkFilesPermissionOpensSettingsOnlyWhenNotGranted() {
        // Gives the shadow environment an external storage directory before the check runs.
        ShadowEnvironment.addExternalDir("emulated");
        ShadowAppOpsManager appOps = shadowOf(activity.getSystemService(AppOpsManager.class));
        // With the permission denied, the plug-in must open the all-files access settings page for
        // its package.
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        plugin.CheckFilesPermission();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.getAction());
        assertEquals("package:it.dorriza.home_rc", intent.getDataString());

        // With the permission allowed, no activity may be started.
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        plugin.CheckFilesPermission();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // Robolectric's download cursor answers getInt for the status alone; the service's own answers it for every column
    static class DownloadService extends DownloadManager {
        /**
         * The thread that last called query. The test watches this value change to find, and then
         * join, the polling thread of a new download.
         */
        volatile Thread poller;

        DownloadService(Context context) {
            super(context);
        }

        @Override
        public Cursor query(Query query) {
            // Read from the shadow first, so status and byte counts come from the request's
            // shadow.
            Cursor cursor = super.query(query);
            poller = Thread.currentThread();
            // An empty cursor, as after remove, is passed through unchanged, so the caller sees no
            // rows.
            if (!cursor.moveToFirst()) {
                return cursor;
            }
            String[] columns = {COLUMN_STATUS, COLUMN_BYTES_DOWNLOADED_SO_FAR, COLUMN_TOTAL_SIZE_BYTES};
            // Copies the three columns into a MatrixCursor, which answers getInt and getLong for
            // every column. It starts before its first row, so the caller must move to that row.
            MatrixCursor result = new MatrixCursor(columns);
            result.addRow(new Object[] {cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS)),
                    cursor.getLong(cursor.getColumnIndex(COLUMN_BYTES_DOWNLOADED_SO_FAR)),
                    cursor.getLong(cursor.getColumnIndex(COLUMN_TOTAL_SIZE_BYTES))});
            return result;
        }
    }

    @Test
    public void downloadUpdateReplacesOldApkAndReportsProgress() throws Exception {
        // Installed on the activity's base context, so a lookup of the download service returns
        // this subclass.
        DownloadService service = new DownloadService(activity);
        ((ShadowContextImpl) Shadow.extract(activity.getBaseContext())).setSystemService(Context.DOWNLOAD_SERVICE, service);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File old = new File(downloads, "Update.apk");
        // A file with the target name must exist first, so the next assertion shows that
        // DowloadUpdate deleted it.
        assertTrue(old.createNewFile());

        plugin.DowloadUpdate("https://example.com/update.apk", "Update");
        assertFalse(old.exists());
        ShadowDownloadManager manager = shadowOf(service);
        // The newest request is the one this call enqueued.
        DownloadManager.Request request = manager.getRequest(manager.getRequestCount() - 1);
        assertEquals("https://example.com/update.apk", shadowOf(request).getUri().toString());
        // The destination is the public downloads directory, with the given name plus .apk.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("Download/Update.apk"));

        // 50 of 200 bytes must read as 25 percent. The test polls for up to five seconds because
        // progress is read on the polling thread.
        shadowOf(request).setTotalSize(200);
        shadowOf(request).setBytesSoFar(50);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        for (int i = 0; i < 50 && plugin.GetDowloadProgress() != 25; i++) {
            Thread.sleep(100);
        }
        assertEquals(25, plugin.GetDowloadProgress());

        // A download removed while it is polled ends the polling quietly
        List<Throwable> errors = new ArrayList<>();
        // An exception on the polling thread would not fail the test by itself, so the default
        // handler collects such exceptions until the end.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> errors.add(e));
        Thread first = service.poller;
        plugin.DowloadUpdate("https://example.com/update.apk", "Update");
        // The download is removed right after it is enqueued, so the new poller finds no row for
        // its id.
        service.remove(shadowOf(manager.getRequest(manager.getRequestCount() - 1)).getId());
        // A different thread calling query marks the new poller.
        while (service.poller == first) {
            Thread.sleep(10);
        }
        service.poller.join(5000);
        Thread.setDefaultUncaughtExceptionHandler(previous);
        // The poller must end within five seconds without throwing.
        assertEquals(List.of(), errors);
    }

    @Test
    public void installNewApkStartsThePackageInstaller() {
        plugin.InstallNewApk("update.apk");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // A content URI under the app's file provider, in its downloads path, is used rather than
        // a file URI.
        assertEquals("content://it.dorriza.home_rc.provider/downloads/update.apk", intent.getDataString());
        // The read grant lets the installer open the content URI.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void updateLogsTheMessage() throws Exception {
        // A null first argument is accepted. The message is appended to the log file, followed by
        // a newline.
        plugin.update(null, "firmware updated");
        assertTrue(Files.readString(logFile.toPath()).contains("firmware updated\n"));
    }
}
