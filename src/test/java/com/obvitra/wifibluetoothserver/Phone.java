/*
 * Hosts MainActivity under Robolectric so that a person or script can drive it over standard input
 * and output, and provides the host helpers that JobsTest shares. main runs only the run test
 * through JUnitCore and exits with its result. run applies the three shadows and calls setUp, then
 * builds the activity and connects the fixed client MAC through connect. After that, a separate
 * thread copies standard-input lines into the socket, while the main thread advances the looper in
 * real time and prints what the app sends. The shadows fill in A2DP connect and disconnect, Wi-Fi
 * disconnect, reassociate and scan completion, and the Bluetooth discovery broadcasts.
 */
package com.obvitra.wifibluetoothserver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The start: MainActivity on Robolectric as the phone, with the remote device on standard input
 * (each line one message to the app) and standard output (each line the app sends). The README
 * gives its java command. The tests share its host part.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    /**
     * The MAC the remote client connects with; JobsTest bonds it too and checks that btList leaves
     * it out.
     */
    static final String CLIENT_MAC = "00:11:22:33:44:55";

    /** The phone's A2DP service, which Robolectric leaves out: it connects and disconnects. */
    @Implements(BluetoothA2dp.class)
    public static class A2dpService extends ShadowBluetoothA2dp {
        @Implementation
        public boolean connect(BluetoothDevice device) {
            // Records the device on the shadow as connected, so later queries of connected A2DP
            // devices include it.
            addDevice(device, BluetoothProfile.STATE_CONNECTED);
            return true;
        }

        @Implementation
        public boolean disconnect(BluetoothDevice device) {
            // Removes the device from the shadow's records, so it no longer counts as connected.
            removeDevice(device);
            return true;
        }
    }

    /**
     * The phone's Wi-Fi radio, where Robolectric leaves out disconnect, reassociate and the end of
     * a scan that finds nothing.
     */
    @Implements(WifiManager.class)
    public static class WifiRadio extends ShadowWifiManager {
        /**
         * Call counts that JobsTest reads to check how often the app asked to disconnect or
         * reassociate.
         */
        int disconnects;
        int reassociates;

        {
            // With nothing in range, the scan results are an empty list.
            setScanResults(new ArrayList<>());
        }

        @Implementation
        protected boolean disconnect() {
            disconnects++;
            return true;
        }

        @Implementation
        protected boolean reassociate() {
            reassociates++;
            return true;
        }

        /** Every scan ends with SCAN_RESULTS_AVAILABLE, whatever it found. */
        @Implementation
        protected boolean startScan() {
            // The broadcast is posted rather than sent here, so the app's receivers get it after
            // startScan has returned, on the next looper run.
            broadcastLater(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            return true;
        }
    }

    /** The phone's Bluetooth radio: its discovery starts and finishes, with nothing in range. */
    @Implements(BluetoothAdapter.class)
    public static class BluetoothRadio extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean startDiscovery() {
            // Both broadcasts go in one posted task, so the app sees started and then finished
            // with no ACTION_FOUND between them.
            broadcastLater(BluetoothAdapter.ACTION_DISCOVERY_STARTED,
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            return super.startDiscovery();
        }
    }

    /** Sends the broadcasts, in order, when the main looper next runs. */
    static void broadcastLater(String... actions) {
        // Posting to a handler on the main looper holds delivery until something idles that
        // looper, as run's loop does.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (String action : actions) {
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
            }
        });
    }

    public static void main(String[] args) {
        // Request.method runs only the run test, so its Config shadows apply. Failures go to
        // standard error, and the exit code is 0 only on success.
        Result result = new JUnitCore().run(Request.method(Phone.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** What the phone does by itself: Bluetooth on, an A2DP proxy, location granted. */
    static BluetoothA2dp setUp() {
        // Shadow.newInstanceOf builds the proxy without a real service. Registering it as the
        // adapter's A2DP profile proxy is how the app obtains it.
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        return a2dp;
    }

    /** The remote device connects to the server socket that MainActivity's AcceptThread listens on. */
    static BluetoothSocket connect(MainActivity activity) {
        // Reads MainActivity's private acceptThread and that thread's serverSocket.
        // deviceConnected hands the app a socket for this MAC and returns it for the client's
        // side.
        BluetoothServerSocket server = ReflectionHelpers.getField(
                ReflectionHelpers.getField(activity, "acceptThread"), "serverSocket");
        return shadowOf(server).deviceConnected(ShadowBluetoothDevice.newInstance(CLIENT_MAC));
    }

    @Test
    @Config(shadows = {A2dpService.class, WifiRadio.class, BluetoothRadio.class})
    public void run() throws Exception {
        setUp();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        BluetoothSocket socket = connect(controller.get());
        OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
        InputStream fromApp = shadowOf(socket).getOutputStreamSink();

        // Standard input is read on its own thread because readLine blocks, and the main thread
        // must keep running the looper meanwhile.
        Thread input = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    toApp.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    toApp.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        input.start();

        // The app's replies are read as they come, on the main thread between looper runs; only
        // what available() reports, since the pipe's first writer has ended.
        long last = System.currentTimeMillis();
        long quietSince = last;
        // Keeps going while standard input is open, then until 5 seconds pass with no output, so
        // replies to the last lines still get printed.
        while (input.isAlive() || System.currentTimeMillis() - quietSince < 5000) {
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            // Advances the looper clock by the real time that has elapsed, so delayed tasks the
            // app posts fire on schedule.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            int available = fromApp.available();
            if (available > 0) {
                byte[] bytes = new byte[available];
                // read may return fewer bytes than available reported, so only the bytes actually
                // read are written out.
                int read = fromApp.read(bytes);
                System.out.write(bytes, 0, read);
                System.out.flush();
                quietSince = now;
            } else if (input.isAlive()) {
                quietSince = now;
            }
        }
        // Destroying the activity lets it close its socket and unregister its receivers before the
        // test ends.
        controller.pause().stop().destroy();
    }
}
