/*
 * Drives MainActivity under Robolectric as a Bluetooth server and plays its remote client over a
 * shadowed RFCOMM socket. Each test writes newline-ended JSON lines into the socket's input feeder
 * and reads the app's replies from its output sink. Phone.setUp prepares the adapter, the A2DP
 * proxy and the location permission before every test, and startConnected builds the activity and
 * connects the client. The helpers request and receive pump the paused main looper so the app's
 * read thread and handlers make progress. request knows a line was handled because it waits until
 * the screen's received-text view shows that line, and only then do assertions run. The fields
 * hold the current activity, socket and streams for the helpers, and tearDown destroys any
 * activity a test left running.
 */
package com.obvitra.wifibluetoothserver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

/** One test a job of JOBS.md, each through MainActivity with a remote client on its socket. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    /**
     * The A2DP proxy returned by Phone.setUp; bonded registers a connected device on it so that
     * btList statuses can be checked.
     */
    private BluetoothA2dp a2dp;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BluetoothSocket socket;
    /**
     * toApp feeds the bytes the app reads from the socket, and fromApp collects the bytes the app
     * writes; both are set only by startConnected.
     */
    private OutputStream toApp;
    private InputStream fromApp;

    @Before
    public void setUp() {
        // Runs before every test, so each test starts with Bluetooth enabled, the A2DP proxy
        // registered and coarse location granted; a test that needs otherwise changes this state
        // afterwards.
        a2dp = Phone.setUp();
    }

    @After
    public void tearDown() {
        // The isDestroyed check is there so that a test which already destroyed the activity
        // itself does not drive the lifecycle a second time.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void start() {
        // setup runs the activity through create, start, resume and visible, so its accept thread
        // is already listening when this returns, as startShowsTheScreenAndListens checks.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Starts the app and connects the remote client, which gets connComplete. */
    private void startConnected() throws Exception {
        start();
        // Connects through the server socket that the activity's accept thread waits on; the two
        // streams below are the client's ends of that socket.
        socket = Phone.connect(activity);
        toApp = shadowOf(socket).getInputStreamFeeder();
        fromApp = shadowOf(socket).getOutputStreamSink();
        // The app announces each new connection with a connComplete line, so reading it here
        // leaves the sink empty for the replies each test checks.
        assertEquals("connComplete", receive().get("type"));
    }

    private TextView view(int id) {
        return activity.findViewById(id);
    }

    private void idle() {
        // Runs every task queued on the paused main looper; work that the app posts from its
        // background threads runs only when this is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a line and runs the main looper until the app has handled it. */
    private void request(String line) throws Exception {
        // The app reads line by line, so the trailing newline is what ends the message.
        toApp.write((line + "\n").getBytes(UTF_8));
        toApp.flush();
        // Polls for at most 500 rounds of 10 ms, about 5 seconds. The app's read thread picks up
        // the bytes on its own thread and posts them to the main looper, which only advances on
        // idle. The loop stops as soon as the received view echoes the line.
        for (int i = 0; i < 500 && !line.equals(view(R.id.tvMsgReceive).getText().toString()); i++) {
            Thread.sleep(10);
            idle();
        }
        // Fails the test if the line was never shown, for example when the app dropped it.
        assertEquals(line, view(R.id.tvMsgReceive).getText().toString());
        // One more idle runs anything queued behind the display update, so replies and effects are
        // done before the caller asserts.
        idle();
    }

    /** The next line the app sends. */
    private JSONObject receive() throws Exception {
        // Bytes are gathered until a newline and then parsed as one JSON object; the newline
        // itself is not kept.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Waits at most about 5 seconds (500 rounds of 10 ms), idling the looper each round so
        // that replies posted from background work get written.
        for (int i = 0; i < 500; i++) {
            idle();
            while (fromApp.available() > 0) {
                int c = fromApp.read();
                if (c == '\n') {
                    // The collected bytes are decoded as UTF-8 only once the line is complete, so
                    // multi-byte characters stay whole.
                    return (JSONObject) new JSONParser().parse(line.toString("UTF-8"));
                }
                line.write(c);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply");
    }

    private void assertNothingSent() throws Exception {
        // Idles first so that anything the last request queued has had its chance to be written;
        // zero available bytes then means there was no reply.
        idle();
        assertEquals(0, fromApp.available());
    }

    private static BluetoothDevice device(String mac, String name) {
        // Builds a shadow device with only a MAC and a name. Each call gives a new object, which
        // discover uses to report A twice with the same MAC.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        return device;
    }

    private void broadcast(String action, BluetoothDevice device) {
        // Sent through the application so that every receiver the activity registered gets it; the
        // idle then runs those receivers.
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    private static WifiConfiguration saved(String ssid, String bssid) {
        // Builds a saved WPA-PSK network. Callers pass the SSID already wrapped in quotes, the way
        // WifiConfiguration holds it. The BSSID may be null, the literal any, or a MAC.
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.BSSID = bssid;
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        config.status = WifiConfiguration.Status.ENABLED;
        return config;
    }

    private void connectedTo(String ssid, String bssid) {
        // Sets what WifiManager.getConnectionInfo returns. The SSID here is unquoted, unlike a
        // saved configuration's SSID.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    private void networkState(boolean connected) {
        // The detailed state and the isConnected flag both follow the argument, and the info
        // travels in a network-state-change broadcast that the looper idle then delivers.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        idle();
    }

    /** Scan results of three WPA networks with names, two open, one WPA with no SSID. */
    private void scanResults() {
        // Only Home, Office and Cafe have a WPA tag and a non-empty SSID. Free has no security
        // tag, Guest is marked OPEN and the last entry has an empty SSID, so
        // wifiListKeepsNamedWpaNetworksWithTheirStatus expects three entries from these.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Home", "aa:aa:aa:aa:aa:01", "[WPA2-PSK-CCMP][ESS]", -40, 2412),
                ShadowScanResult.newInstance("Office", "aa:aa:aa:aa:aa:02", "[WPA-PSK-TKIP][ESS]", -50, 2412),
                ShadowScanResult.newInstance("Cafe", "aa:aa:aa:aa:aa:03", "[WPA2-EAP-CCMP][ESS]", -60, 2412),
                ShadowScanResult.newInstance("Free", "aa:aa:aa:aa:aa:04", "[ESS]", -60, 2412),
                ShadowScanResult.newInstance("Guest", "aa:aa:aa:aa:aa:06", "[WPA2-PSK-CCMP][OPEN]", -60, 2412),
                ShadowScanResult.newInstance("", "aa:aa:aa:aa:aa:05", "[WPA2-PSK-CCMP]", -70, 2412)));
    }

    /** The status of the entry of a list message whose field (name or mac) has that value. */
    private static String status(JSONObject message, String field, String value) {
        // Returns the status of the first entry that matches, or null when none does;
        // pairedListLeavesOutTheClient relies on the null to show that an entry is absent.
        for (Object entry : (JSONArray) message.get("list")) {
            if (value.equals(((JSONObject) entry).get(field))) {
                return (String) ((JSONObject) entry).get("status");
            }
        }
        return null;
    }

    @Test
    public void startShowsTheScreenAndListens() {
        start();
        assertNotNull(view(R.id.tvMsgSend));
        assertNotNull(view(R.id.etMsgTest));
        assertNotNull(activity.findViewById(R.id.adView));
        // Send stays disabled until a client connects, while Clear is usable at once.
        assertFalse(view(R.id.btnSend).isEnabled());
        assertTrue(view(R.id.btnClear).isEnabled());
        // The accept thread is read from the activity's private field, and being alive shows that
        // it is waiting for a client.
        Thread acceptThread = ReflectionHelpers.getField(activity, "acceptThread");
        assertTrue(acceptThread.isAlive());

        // Closed before any client: the server socket is released
        BluetoothServerSocket server = ReflectionHelpers.getField(acceptThread, "serverSocket");
        controller.pause().stop().destroy();
        // The shadow server socket's private closed flag shows that destroy closed the socket even
        // though no client ever connected.
        assertTrue((boolean) ReflectionHelpers.getField(shadowOf(server), "closed"));
    }

    /** The phone's radio, which cannot listen. */
    @Implements(BluetoothAdapter.class)
    public static class RadioThatCannotListen extends ShadowBluetoothAdapter {
        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid)
                throws IOException {
            // Makes creating the server socket throw, so the accept thread takes its error path
            // and the activity shows its error toast.
            throw new IOException("no channel");
        }
    }

    @Test
    @Config(shadows = RadioThatCannotListen.class)
    public void startThatCannotListenShowsTheError() throws Exception {
        start();
        ((Thread) ReflectionHelpers.getField(activity, "acceptThread")).join(2000);
        // The join gives the failed accept thread up to 2 seconds to end, and this idle then runs
        // the toast it queued on the main looper.
        idle();
        assertEquals("데이터 전송중 오류 발생", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startWithBluetoothOffAsksToTurnItOn() {
        // With Bluetooth off, the activity first asks the user to turn it on, and no accept thread
        // exists until the result comes back.
        shadowOf(adapter).setEnabled(false);
        start();
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        assertNull(ReflectionHelpers.getField(activity, "acceptThread"));
        // A RESULT_OK starts listening. A later RESULT_CANCELED for the same request makes the
        // activity finish.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
        assertNotNull(ReflectionHelpers.getField(activity, "acceptThread"));
        assertFalse(activity.isFinishing());

        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startWithNoAdapterShowsAToast() {
        // Makes the shadow adapter report no Bluetooth support, so start ends with the toast
        // checked below.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        assertEquals("블루투스를 지원하지 않는 디바이스 입니다", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clientConnects() throws Exception {
        startConnected();
        idle();
        assertTrue(view(R.id.btnSend).isEnabled());
        // The send view shows the connComplete line exactly as it went out, newline included, so
        // the app echoes each outgoing line there.
        assertEquals("{\"type\":\"connComplete\"}\n", view(R.id.tvMsgSend).getText().toString());

        // The link drops: the socket's stream fails, as a closed Bluetooth socket's does, and the
        // read thread ends
        Thread readThread = ReflectionHelpers.getField(activity, "readThread");
        // Both read and available throw, so the read thread fails on whichever of the two it calls
        // next and has 2 seconds to end.
        ReflectionHelpers.setField(activity, "inputStream", new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("socket closed");
            }

            @Override
            public int available() throws IOException {
                throw new IOException("socket closed");
            }
        });
        readThread.join(2000);
        assertFalse(readThread.isAlive());
    }

    @Test
    public void screenButtonsSendAndClear() throws Exception {
        startConnected();
        idle();
        ((EditText) view(R.id.etMsgTest)).setText("hello");
        ((Button) view(R.id.btnSend)).performClick();
        // The Send button wraps the edit text in a test message. Its len is the character count, 5
        // for hello, and json-simple parses numbers as Long, hence 5L.
        JSONObject test = receive();
        assertEquals("test", test.get("type"));
        assertEquals(5L, test.get("len"));
        assertEquals("hello", test.get("value"));

        // A request first, so the received view is not empty and the clear assertions below show a
        // real change.
        request("{\"type\":\"key\",\"value\":\"k\"}");
        ((Button) view(R.id.btnClear)).performClick();
        assertEquals("", view(R.id.tvMsgReceive).getText().toString());
        assertEquals("", view(R.id.tvMsgSend).getText().toString());
        assertEquals("", view(R.id.etMsgTest).getText().toString());
    }

    @Test
    public void keyIsKept() throws Exception {
        startConnected();
        request("{\"type\":\"key\",\"value\":\"k1\"}");
        assertEquals("k1", ReflectionHelpers.getField(activity, "remoteKey"));
        // A key message with no value clears remoteKey to null. Neither key message gets a reply.
        request("{\"type\":\"key\"}");
        assertNull(ReflectionHelpers.getField(activity, "remoteKey"));
        assertNothingSent();
    }

    @Test
    public void lineOverTheBufferOrNoMessageIsDroppedAndTheNextHandled() throws Exception {
        startConnected();
        // The padding makes the line over 1100 bytes, longer than the app's line buffer. The whole
        // line must be dropped, so the reqBtDisable inside it never runs.
        char[] pad = new char[1100];
        Arrays.fill(pad, 'x');
        toApp.write(("{\"type\":\"reqBtDisable\",\"pad\":\"" + new String(pad) + "\"}\n").getBytes(UTF_8));
        // Next come a line that is not JSON, an empty line and an object with no type. None of
        // them may stop the reader, which the handled key request after them shows.
        toApp.write("no json\n\n{\"value\":\"no type\"}\n".getBytes(UTF_8));
        request("{\"type\":\"key\",\"value\":\"after\"}");
        assertEquals("after", ReflectionHelpers.getField(activity, "remoteKey"));
        // The adapter still being enabled proves that the oversized reqBtDisable was not acted on.
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void radiosSwitchOnAndOff() throws Exception {
        startConnected();
        request("{\"type\":\"reqBtDisable\"}");
        assertFalse(adapter.isEnabled());
        request("{\"type\":\"reqBtEnable\"}");
        assertTrue(adapter.isEnabled());
        request("{\"type\":\"reqWifiDisable\"}");
        assertFalse(wifi.isWifiEnabled());
        request("{\"type\":\"reqWifiEnable\"}");
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void wifiListKeepsNamedWpaNetworksWithTheirStatus() throws Exception {
        scanResults();
        // Home is saved and connected, Office is saved with BSSID any and Cafe is not saved,
        // giving conn, save and disconn. Free, Guest and the empty SSID are left out of the list.
        wifi.addNetwork(saved("\"Home\"", null));
        wifi.addNetwork(saved("\"Office\"", "any"));
        connectedTo("Home", "aa:aa:aa:aa:aa:01");
        startConnected();
        request("{\"type\":\"reqWifiList\"}");
        JSONObject list = receive();
        assertEquals("wifiList", list.get("type"));
        // num repeats the size of the list, and json-simple gives it as a Long.
        assertEquals(3L, list.get("num"));
        assertEquals(3, ((JSONArray) list.get("list")).size());
        assertEquals("conn", status(list, "name", "Home"));
        assertEquals("save", status(list, "name", "Office"));
        assertEquals("disconn", status(list, "name", "Cafe"));
    }

    @Test
    public void eachChangeOfNetworkStateRescansOnce() throws Exception {
        scanResults();
        startConnected();
        // The list is requested and read once first; the network-state broadcasts that follow are
        // expected to resend it without a request.
        request("{\"type\":\"reqWifiList\"}");
        receive();
        networkState(true);
        assertEquals("wifiList", receive().get("type"));
        // A second CONNECTED broadcast in a row sends nothing, so only a change between connected
        // and disconnected leads to a fresh list.
        networkState(true);
        assertNothingSent();
        networkState(false);
        assertEquals("wifiList", receive().get("type"));
    }

    @Test
    public void refusedLocationFinishesTheActivity() throws Exception {
        // With coarse location refused, a Wi-Fi list request is expected to finish the activity
        // rather than send a reply.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        startConnected();
        request("{\"type\":\"reqWifiList\"}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wifiConnectAddsAndEnablesTheNetwork() throws Exception {
        startConnected();
        request("{\"type\":\"reqWifiConn\",\"name\":\"Home\",\"pw\":\"secret\"}");
        // Before any reqWifiList the connect request adds no network; after a list request the
        // same request does.
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        request("{\"type\":\"reqWifiList\"}");
        request("{\"type\":\"reqWifiConn\",\"name\":\"Home\",\"pw\":\"secret\"}");
        WifiConfiguration config = wifi.getConfiguredNetworks().get(0);
        // The SSID and the key are stored quoted. The new network's id is the one enabled, and the
        // boolean passed to enableNetwork is true.
        assertEquals("\"Home\"", config.SSID);
        assertEquals("\"secret\"", config.preSharedKey);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals(config.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertTrue(shadowOf(wifi).getLastEnabledNetwork().second);
        assertNothingSent();

        // When addNetwork fails, the app replies IncorrectPw carrying the network name and its
        // length, 4 for Cafe.
        shadowOf(wifi).setAddNetworkFailure();
        request("{\"type\":\"reqWifiConn\",\"name\":\"Cafe\",\"pw\":\"bad\"}");
        JSONObject reply = receive();
        assertEquals("IncorrectPw", reply.get("type"));
        assertEquals(4L, reply.get("len"));
        assertEquals("Cafe", reply.get("value"));
    }

    @Test
    @Config(shadows = Phone.WifiRadio.class)
    public void wifiReconnectEnablesTheSavedNetworkOfThatBssid() throws Exception {
        scanResults();
        int other = wifi.addNetwork(saved("\"Office\"", null));
        // Office is saved without a BSSID and Home is tied to the first scan result's BSSID, so a
        // reconnect to aa:...:01 must pick Home's network id.
        int home = wifi.addNetwork(saved("\"Home\"", "aa:aa:aa:aa:aa:01"));
        startConnected();
        request("{\"type\":\"reqWifiReconn\",\"address\":\"aa:aa:aa:aa:aa:01\"}");
        request("{\"type\":\"reqWifiList\"}");
        receive();
        request("{\"type\":\"reqWifiReconn\",\"address\":\"aa:aa:aa:aa:aa:03\"}");
        // Neither the reconnect before any list nor the one for Cafe's BSSID, which has no saved
        // network, enabled anything.
        assertNull(shadowOf(wifi).getLastEnabledNetwork());
        request("{\"type\":\"reqWifiReconn\",\"address\":\"aa:aa:aa:aa:aa:01\"}");
        assertEquals(home, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertTrue(shadowOf(wifi).getLastEnabledNetwork().second);
        // The WifiRadio shadow counts calls to reassociate, and exactly one shows that only the
        // matching request reconnected.
        assertEquals(1, ((Phone.WifiRadio) shadowOf(wifi)).reassociates);
    }

    @Test
    @Config(shadows = Phone.WifiRadio.class)
    public void wifiDisconnectOnlyFromThatBssid() throws Exception {
        startConnected();
        // Disconnect is acted on only after a list has been requested and only when the address is
        // the current connection's BSSID. The two early requests and the one for another BSSID
        // leave the count at zero.
        request("{\"type\":\"reqWifiDisconn\",\"address\":\"aa:aa:aa:aa:aa:01\"}");
        request("{\"type\":\"reqWifiList\"}");
        request("{\"type\":\"reqWifiDisconn\",\"address\":\"aa:aa:aa:aa:aa:01\"}");
        connectedTo("Home", "aa:aa:aa:aa:aa:01");
        request("{\"type\":\"reqWifiDisconn\",\"address\":\"aa:aa:aa:aa:aa:02\"}");
        assertEquals(0, ((Phone.WifiRadio) shadowOf(wifi)).disconnects);
        request("{\"type\":\"reqWifiDisconn\",\"address\":\"aa:aa:aa:aa:aa:01\"}");
        assertEquals(1, ((Phone.WifiRadio) shadowOf(wifi)).disconnects);
    }

    @Test
    public void wifiForgetRemovesSavedNetworksOfThatSsidAndSendsTheList() throws Exception {
        scanResults();
        wifi.addNetwork(saved("\"Home\"", "aa:aa:aa:aa:aa:01"));
        wifi.addNetwork(saved("\"Office\"", null));
        startConnected();
        // Forgetting a network before any list changes nothing, so Home still shows as saved.
        request("{\"type\":\"reqWifiDel\",\"name\":\"Home\"}");
        request("{\"type\":\"reqWifiList\"}");
        assertEquals("save", status(receive(), "name", "Home"));
        // After a list, forgetting Home removes its saved network and sends the list again. Home
        // now shows disconn and Office stays saved.
        request("{\"type\":\"reqWifiDel\",\"name\":\"Home\"}");
        JSONObject list = receive();
        assertEquals("disconn", status(list, "name", "Home"));
        assertEquals("save", status(list, "name", "Office"));
        assertEquals(1, wifi.getConfiguredNetworks().size());
    }

    /** The client, A (connected over A2DP) and B are bonded. */
    private BluetoothDevice[] bonded() {
        // The client's own MAC is bonded too, so btList must leave it out. Only A is marked
        // connected on the A2DP proxy.
        BluetoothDevice[] devices = {device(Phone.CLIENT_MAC, "client"),
                device("00:00:00:00:00:0A", "A"), device("00:00:00:00:00:0B", "B")};
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
        shadowOf(a2dp).addDevice(devices[1], BluetoothProfile.STATE_CONNECTED);
        return devices;
    }

    @Test
    public void pairedListLeavesOutTheClient() throws Exception {
        bonded();
        startConnected();
        request("{\"type\":\"reqBtList\"}");
        JSONObject list = receive();
        assertEquals("btList", list.get("type"));
        assertEquals(2L, list.get("num"));
        // A null status means the client's MAC has no entry at all; num counts only A and B.
        assertNull(status(list, "mac", Phone.CLIENT_MAC));
        assertEquals("conn", status(list, "mac", "00:00:00:00:00:0A"));
        assertEquals("disconn", status(list, "mac", "00:00:00:00:00:0B"));
    }

    @Test
    @Config(shadows = Phone.A2dpService.class)
    public void a2dpConnectDisconnectAndUnpairResendTheList() throws Exception {
        BluetoothDevice a = bonded()[1];
        shadowOf(a).setCreatedBond(true);
        // A is bonded through createBond with the shadow set to succeed, so reqBtDelete can later
        // remove that bond.
        a.createBond();
        startConnected();
        request("{\"type\":\"reqBtConn\",\"mac\":\"00:00:00:00:00:0B\"}");
        request("{\"type\":\"reqBtList\"}");
        receive();

        request("{\"type\":\"reqBtConn\",\"mac\":\"00:00:00:00:00:0B\"}");
        // The reply is not immediate. Once the looper has run 3 seconds ahead, the list shows B
        // connected and A disconnected, so connecting B also dropped A.
        assertNothingSent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        JSONObject list = receive();
        assertEquals("disconn", status(list, "mac", "00:00:00:00:00:0A"));
        assertEquals("conn", status(list, "mac", "00:00:00:00:00:0B"));

        request("{\"type\":\"reqBtDisconn\",\"mac\":\"00:00:00:00:00:0B\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Disconnect also answers with a fresh list only after the same 3-second delay.
        assertEquals("disconn", status(receive(), "mac", "00:00:00:00:00:0B"));

        request("{\"type\":\"reqBtDelete\",\"mac\":\"00:00:00:00:00:0A\"}");
        // Unpairing removes A's bond at once, and the refreshed list follows only after the delay.
        assertEquals(BluetoothDevice.BOND_NONE, a.getBondState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("btList", receive().get("type"));
    }

    /** Discovery finds A twice, a device with no name, then B. */
    private BluetoothDevice[] discover() throws Exception {
        // found keeps the first A and B. The second A is another object with the same MAC, and 0C
        // has no name.
        BluetoothDevice[] found = {device("00:00:00:00:00:0A", "A"), device("00:00:00:00:00:0B", "B")};
        request("{\"type\":\"reqBtPairingList\"}");
        // The request starts discovery on the adapter. The discovery broadcasts are then sent one
        // by one, and each is delivered by broadcast's idle.
        assertTrue(adapter.isDiscovering());
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        broadcast(BluetoothDevice.ACTION_FOUND, found[0]);
        broadcast(BluetoothDevice.ACTION_FOUND, device("00:00:00:00:00:0A", "A"));
        broadcast(BluetoothDevice.ACTION_FOUND, ShadowBluetoothDevice.newInstance("00:00:00:00:00:0C"));
        broadcast(BluetoothDevice.ACTION_FOUND, found[1]);
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        return found;
    }

    @Test
    public void discoveryListsEachNamedDeviceOnce() throws Exception {
        startConnected();
        discover();
        JSONObject list = receive();
        assertEquals("btPairingList", list.get("type"));
        assertEquals(2L, list.get("num"));
        // Results keep discovery order, with A listed once and the unnamed 0C dropped.
        assertEquals("A", ((JSONObject) ((JSONArray) list.get("list")).get(0)).get("name"));
        assertEquals("00:00:00:00:00:0B", ((JSONObject) ((JSONArray) list.get("list")).get(1)).get("mac"));
        // Discovery has stopped by the time the list is sent.
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void pairingADiscoveredDevice() throws Exception {
        startConnected();
        BluetoothDevice[] found = discover();
        receive();
        // Only A's shadow is set to bond, so pairing B fails. 0C was left off the list for having
        // no name, and pairing it gets no reply at all.
        shadowOf(found[0]).setCreatedBond(true);
        request("{\"type\":\"reqBtPairing\",\"mac\":\"00:00:00:00:00:0A\"}");
        assertEquals("pairingSuccess", receive().get("type"));
        assertEquals(BluetoothDevice.BOND_BONDED, found[0].getBondState());
        request("{\"type\":\"reqBtPairing\",\"mac\":\"00:00:00:00:00:0B\"}");
        assertEquals("pairingFail", receive().get("type"));
        request("{\"type\":\"reqBtPairing\",\"mac\":\"00:00:00:00:00:0C\"}");
        assertNothingSent();
    }

    @Test
    public void closeReleasesReceiversProxyAndSocket() throws Exception {
        scanResults();
        startConnected();
        request("{\"type\":\"reqWifiList\"}");
        receive();
        request("{\"type\":\"reqBtPairingList\"}");
        Thread readThread = ReflectionHelpers.getField(activity, "readThread");
        // The Wi-Fi list and the running discovery leave receivers registered. Destroy must
        // unregister them all, close the A2DP proxy and the client socket, and let the read thread
        // end.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.A2DP));
        assertFalse(socket.isConnected());
        readThread.join(2000);
        assertFalse(readThread.isAlive());
    }
}
