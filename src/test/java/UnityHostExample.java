/*
 * Drives both plug-ins in one Robolectric test and prints each call with its answer to standard
 * output. It fakes an enabled adapter with one named device in the scan results, whose GATT
 * connection offers one service with one read/write characteristic. The test then calls the
 * Bluetooth plug-in from initialize through UseFilt, and afterwards opens a WebView, runs a
 * script, follows a custom-scheme link and closes it. show prints the new log entries tagged
 * UnityPlayer before each call, keeping its place in messagesShown.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.caltato.webview.GpmWebView;
import com.caltato.webview.GpmWebViewCallback;
import com.caltato.webview.GpmWebViewCallbackType;
import com.caltato.webview.GpmWebViewConfiguration;
import com.caltato.webview.GpmWebViewException;
import com.ixlador.crbtandroid.CRBTAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Plays the Unity game's part: it calls both plug-ins as the game does and prints each answer the
 * game gets. Robolectric stands in for the phone, its radio and one O2Ring in range.
 * Run it with: mvn test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * The fixed device address and UUID strings that build the fake device, service and
     * characteristic, and that the plug-in calls pass back.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTIC = "0000ffe1-0000-1000-8000-00805f9b34fb";
    /**
     * Counts the tagged log entries already printed, so each show prints only the new ones.
     */
    private int messagesShown;

    private void show(String call, Object answer) {
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("UnityPlayer");
        // Resumes where the previous show stopped, advancing the field as each line prints.
        for (; messagesShown < messages.size(); messagesShown++) {
            System.out.println("  UnitySendMessage " + messages.get(messagesShown).msg);
        }
        System.out.println(call + (answer == null ? "" : " -> " + answer));
    }

    /**
     * Depth-first search that returns the first WebView in the tree, or null.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // The instanceof check in the condition makes a leaf view end the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView webView = findWebView(((ViewGroup) view).getChildAt(i));
            if (webView != null) {
                return webView;
            }
        }
        return null;
    }

    @Test
    public void playTheGamesPart() throws Exception {
        // A fully set-up activity hosts the fragment.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("O2Ring");
        // One scan result, at RSSI -50, so the scan sees the named device.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Every GATT connection to the device gets the service attached, so discovery after
        // connecting finds it.
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));

        System.out.println("--- Bluetooth LE plug-in ---");
        CRBTAndroid plugin = CRBTAndroid.getInstance();
        // The log file goes in the activity's cache directory.
        show("initialize", plugin.initialize(activity, false, new File(activity.getCacheDir(), "crbt.log").getPath()));
        plugin.scan();
        show("scan", null);
        boolean connecting = plugin.connect(ADDRESS);
        // connect creates a GATT, whose connection is then reported through its shadow before show
        // prints connect's result.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(ADDRESS);
        show("connect", connecting);
        show("getServices", Arrays.toString(plugin.getServices(ADDRESS)));
        plugin.write("A1B2C3", CHARACTERISTIC, SERVICE, ADDRESS);
        show("write A1B2C3", null);
        plugin.read(CHARACTERISTIC, SERVICE, ADDRESS);
        show("read", null);
        show("getPacketList", Arrays.toString(plugin.getPacketList(CHARACTERISTIC, ADDRESS)));
        // Three equal taps of 1/3 and a denominator of 1, over eight samples.
        float third = 1f / 3;
        show("UseFilt", Arrays.toString(plugin.UseFilt(new float[] {0, 1, 4, 9, 3, -2, -5, 0},
                new float[] {third, third, third}, new float[] {1})));

        System.out.println("--- WebView plug-in ---");
        // Prints each WebView event with its data and any exception, indented under the current
        // call.
        GpmWebViewCallback callback = new GpmWebViewCallback() {
            @Override
            public void onEvent(GpmWebViewCallbackType eventType, String data, GpmWebViewException exception) {
                show("  callback " + eventType + (data == null ? "" : " " + data) + (exception == null ? "" : " " + exception), null);
            }
        };
        // Sets a title and a visible Close button; everything else keeps the defaults.
        GpmWebViewConfiguration configuration = new GpmWebViewConfiguration.Builder().title("Home RC").isCloseButtonVisible(true).build();
        GpmWebView.showUrl(activity, "https://example.com/", configuration, List.of("homerc://"), callback);
        // The fragment is added by a posted transaction, so the looper must idle before the
        // WebView exists.
        shadowOf(Looper.getMainLooper()).idle();
        show("showUrl https://example.com/", null);
        show("isActive", GpmWebView.isActive());
        GpmWebView.executeJavaScript(activity, "document.title");
        show("executeJavaScript document.title", null);
        // Searched for under the activity's content view, where the fragment was added.
        WebView webView = findWebView(activity.findViewById(android.R.id.content));
        // Calls the client directly, as a link click would; the result says whether the scheme
        // took the link.
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "homerc://start");
        show("link homerc://start handled by the scheme", handled);
        GpmWebView.close(activity);
        show("close", null);
    }
}
