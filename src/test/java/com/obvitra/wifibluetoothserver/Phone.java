package com.obvitra.wifibluetoothserver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * The start: MainActivity on Robolectric as the phone, with the remote device on standard input
 * (each line one message to the app) and standard output (each line the app sends). The README
 * gives its java command. The tests share its host part.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    static final String CLIENT_MAC = "00:11:22:33:44:55";

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Phone.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** What the phone does by itself: Bluetooth on, an A2DP proxy, location granted. */
    static BluetoothA2dp setUp() {
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        return a2dp;
    }

    /** The remote device connects to the server socket that MainActivity's AcceptThread listens on. */
    static BluetoothSocket connect(MainActivity activity) {
        BluetoothServerSocket server = ReflectionHelpers.getField(
                ReflectionHelpers.getField(activity, "acceptThread"), "serverSocket");
        return shadowOf(server).deviceConnected(ShadowBluetoothDevice.newInstance(CLIENT_MAC));
    }

    @Test
    public void run() throws Exception {
        setUp();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        BluetoothSocket socket = connect(controller.get());
        OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
        InputStream fromApp = shadowOf(socket).getOutputStreamSink();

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
        while (input.isAlive() || System.currentTimeMillis() - quietSince < 5000) {
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            int available = fromApp.available();
            if (available > 0) {
                byte[] bytes = new byte[available];
                int read = fromApp.read(bytes);
                System.out.write(bytes, 0, read);
                System.out.flush();
                quietSince = now;
            } else if (input.isAlive()) {
                quietSince = now;
            }
        }
        controller.pause().stop().destroy();
    }
}
