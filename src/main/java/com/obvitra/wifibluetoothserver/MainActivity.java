/*
 * Runs a Bluetooth RFCOMM server that accepts one client, reads newline-terminated JSON commands
 * from it and answers with newline-terminated JSON messages, so the client can drive this phone's
 * Wi-Fi and Bluetooth settings. onCreate sets up the views and the discovery filter, then
 * initBluetooth either starts the accept thread or first asks for Bluetooth to be enabled and
 * starts it from onActivityResult. Once a client connects, the accept thread puts the socket and
 * streams into shared fields. startReceiving's reader thread then splits the input into lines and
 * posts each one to handleMessage on the main thread. Replies are built by buildMessage and
 * written by sendMessage, while discovery results and paired-device lists arrive later through the
 * broadcast receiver and PairedDeviceManager.
 */
package com.obvitra.wifibluetoothserver;

import android.app.AlertDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView receiveText;
    private TextView sendText;
    private EditText testInput;
    private Button sendButton;
    private Button clearButton;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice remoteDevice;
    private BluetoothSocket socket = null;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    private AdView adView;
    private Thread readThread = null;
    /**
     * Ends every outgoing message and is the byte the reader splits incoming data on, so both
     * sides must use one JSON object per line.
     */
    private char newline = '\n';
    private String remoteKey;
    /**
     * Holds the bytes of the incoming line collected so far, with receiveLength counting them;
     * startReceiving resets both and only the reader thread touches them afterwards.
     */
    private byte[] receiveBuffer;
    private int receiveLength;
    /**
     * True from a reqBtPairingList request until ACTION_DISCOVERY_FINISHED; it stops a second
     * registration of the receiver and tells onDestroy whether the receiver still has to be
     * unregistered.
     */
    private boolean discovering;
    /**
     * The server socket is published under this UUID, and a client has to connect with the same
     * one to reach accept().
     */
    private UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private AcceptThread acceptThread;
    private AlertDialog dialog = null;
    private WifiConnector wifiConnector = new WifiConnector(this);
    private PairedDeviceManager btManager;
    /**
     * Filled in step with discoveredDevices: this holds the name/mac objects sent to the client,
     * and the other holds the device objects that pairDevice looks up by address.
     */
    private JSONArray pairingList = new JSONArray();
    private ArrayList<BluetoothDevice> discoveredDevices = new ArrayList<>();
    /**
     * Stays null until the A2DP proxy requested in initBluetooth connects.
     */
    private BluetoothA2dp a2dpProfile;
    private IntentFilter intentFilter = new IntentFilter();
    /**
     * Registered only while a discovery requested by the client is running, and unregistered by
     * itself when that discovery finishes.
     */
    private BroadcastReceiver discoveryReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {

            switch(intent.getAction()){
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    break;
                case BluetoothDevice.ACTION_FOUND:
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Log.e("@@@", "ACTION_FOUND " + device.getName());

                    // Devices without a name are never reported or kept for pairing.
                    if(device == null || device.getName() == null) break;

                    JSONObject deviceInfo = new JSONObject();
                    deviceInfo.put("name", device.getName());
                    deviceInfo.put("mac", device.getAddress());

                    // An empty list cannot hold a duplicate, so the first device is added straight
                    // away.
                    if(pairingList.size() == 0)
                    {
                        pairingList.add(deviceInfo);
                        discoveredDevices.add(device);
                        break;
                    }

                    // Add the device only if it is not already in the list
                    for(int i = 0; i < pairingList.size(); i++)
                    {
                        // JSONObject is a HashMap, so equals compares the name and mac entries. A
                        // match ends the scan without adding anything. With [A, B] and a new C,
                        // i=0 and i=1 both miss, and i=1 is the last index, so C is added.
                        if(pairingList.get(i).equals(deviceInfo)) break;

                        if(i == pairingList.size() - 1)
                        {
                            pairingList.add(deviceInfo);
                            discoveredDevices.add(device);
                        }
                    }

                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    // Each discovery starts from empty lists, so the reply and pairDevice only see
                    // devices from the latest scan.
                    pairingList.clear();
                    discoveredDevices.clear();
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    Log.e("@@@", "ACTION_DISCOVERY_FINISHED");
                    // Replies with everything collected, then stops listening and clears the flag
                    // so a later request can start a new scan.
                    sendMessage("btPairingList", null);
                    bluetoothAdapter.cancelDiscovery();
                    unregisterReceiver(discoveryReceiver);
                    discovering = false;
                    break;
            }
        }
    };

    /**
     * Builds the reply object for a message type; a type not listed gives an empty object. Only
     * "test" and "IncorrectPw" read key, and it must be non-null for them. "len" is the character
     * count of the value.
     */
    private JSONObject buildMessage(String type, String key)
    {
        JSONObject responseJson = new JSONObject();

        switch(type) {
            case "test":
                responseJson.put("type", "test");
                responseJson.put("len", key.length());
                responseJson.put("value", key);
                break;
            case "reqkey":
                responseJson.put("type", "reqkey");
                // Reports the address of the client device taken from the accepted socket.
                responseJson.put("len", remoteDevice.getAddress().length());
                responseJson.put("value", remoteDevice.getAddress());
                break;
            case "wifiList":
                responseJson.put("type", "wifiList");
                responseJson.put("num", wifiConnector.getResultCount());
                responseJson.put("list", wifiConnector.getWifiList());
                break;
            case "btList":
                responseJson.put("type", "btList");
                // Reads the count and list from the manager's most recent refreshDeviceList.
                responseJson.put("num", btManager.getCount());
                responseJson.put("list", btManager.getDeviceList());
                break;
            case "IncorrectPw":
                responseJson.put("type", "IncorrectPw");
                responseJson.put("len", key.length());
                responseJson.put("value", key);
                break;
            case "connComplete":
                responseJson.put("type", "connComplete");
                break;
            case "btConnFail":
                responseJson.put("type", "btConnFail");
                break;
            case "btPairingList":
                responseJson.put("type", "btPairingList");
                responseJson.put("num", pairingList.size());
                responseJson.put("list", pairingList);
                break;
            case "pairingSuccess":
                responseJson.put("type", "pairingSuccess");
                break;
            case "pairingFail":
                responseJson.put("type", "pairingFail");
                break;
        }

        return responseJson;
    }

    /**
     * Runs on the main thread, posted by the reader thread. Input that does not parse is dropped
     * before it is displayed; otherwise the raw line is shown and dispatched on "type". A missing
     * type becomes "", which matches no case.
     */
    private void handleMessage(String msg) {
        JSONObject json = null;
        String type;
        String value = null;
        String wifiSsid;
        String wifiMac;
        JSONParser parser = new JSONParser();

        try {
            json = (JSONObject)parser.parse(msg);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (json == null)
            return;

        type = json.get("type") != null ? (String)json.get("type") : "";
        value = json.get("value") != null ? (String)json.get("value") : null;

        receiveText.setText(msg);

        switch (type) {
            case "key":
                remoteKey = value;
                break;
            case "reqBtEnable":
                if (bluetoothAdapter != null)
                    bluetoothAdapter.enable();
                break;
            case "reqBtDisable":
                if (bluetoothAdapter != null)
                    bluetoothAdapter.disable();
                break;
            case "reqWifiEnable":
                WifiManager wifiManager = (WifiManager) getApplicationContext().
                        getSystemService(Context.WIFI_SERVICE);
                wifiManager.setWifiEnabled(true);
                break;
            case "reqWifiDisable":
                wifiManager = (WifiManager) getApplicationContext().
                        getSystemService(Context.WIFI_SERVICE);
                wifiManager.setWifiEnabled(false);
                break;
            case "reqWifiList":
                this.wifiConnector.start();
                break;
            case "reqWifiDisconn":
                wifiMac = (String)json.get("address");
                this.wifiConnector.disconnectFromBssid(wifiMac);
                break;
            case "reqWifiReconn":
                wifiMac = (String)json.get("address");
                this.wifiConnector.connectByBssid(wifiMac);
                break;
            case "reqWifiDel":
                wifiSsid = (String)json.get("name");
                this.wifiConnector.removeNetworkBySsid(wifiSsid);
                break;
            case "reqWifiConn":
                wifiSsid = (String)json.get("name");
                String wifiPw = (String)json.get("pw");
                this.wifiConnector.addNetworkAndConnect(wifiSsid, wifiPw);
                break;
            case "reqBtList":
                // A new manager is built on every request, bound to the current socket and A2DP
                // proxy, and its refresh sends the btList reply. The later reqBtConn, reqBtDisconn
                // and reqBtDelete are ignored until this has run once, because btManager stays
                // null.
                this.btManager = new PairedDeviceManager(this, this.socket, this.a2dpProfile);
                this.btManager.refreshDeviceList();
                break;
            case "reqBtConn":
                String btAddr = (String)json.get("mac");
                if (this.btManager != null)
                    this.btManager.connectDevice(btAddr);
                break;
            case "reqBtDisconn":
                btAddr = (String)json.get("mac");
                if (this.btManager != null)
                    this.btManager.disconnectDevice(btAddr);
                break;
            case "reqBtDelete":
                btAddr = (String)json.get("mac");
                if (this.btManager != null)
                    this.btManager.removeBond(btAddr);
                break;
            case "reqBtPairingList":
                // A discovery under way sends its list when it finishes
                if (discovering)
                    break;
                // Registering before startDiscovery lets ACTION_DISCOVERY_STARTED clear the old
                // lists. Any discovery already running is cancelled first so that a fresh one
                // begins.
                this.registerReceiver(discoveryReceiver, intentFilter);
                discovering = true;
                if(bluetoothAdapter.isDiscovering())
                    bluetoothAdapter.cancelDiscovery();
                bluetoothAdapter.startDiscovery();

                break;
            case "reqBtPairing":
                btAddr = (String)json.get("mac");
                // The address must come from the latest pairing list, since pairDevice only
                // searches discoveredDevices.
                pairDevice(btAddr);
                break;
        }
    }

    /**
     * Pairs with a device from the latest discovery whose address matches. A true result from
     * createBond answers pairingSuccess and false answers pairingFail. An unknown address or an
     * exception sends no reply.
     */
    public void pairDevice(String addr)
    {
        for(BluetoothDevice device : discoveredDevices)
        {
            if(device.getAddress().equals(addr))
            {
                try {
                    // createBond is a hidden API, so it is called by reflection
                    Method createBond = device.getClass().getMethod("createBond", (Class[]) null);
                    Object result = createBond.invoke(device, (Object[]) null);
                    if(result.equals(true)) {
                        sendMessage("pairingSuccess", null);
                    }
                    else {
                        sendMessage("pairingFail", null);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Called from the main thread, the accept thread and PairedDeviceManager. Any failure,
     * including a null outputStream before a client has connected, ends in the error toast instead
     * of a reply.
     */
    public void sendMessage(String type, String key) {
        try {
            final String message = buildMessage(type, key).toString() + newline;

            // The text view may only be changed on the UI thread, and callers such as the accept
            // thread are not on it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendText.setText(message);
                }
            });

            outputStream.write(message.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            // Accept and connect fail on the accept thread, which has no looper for a toast
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "데이터 전송중 오류 발생", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Listens for one client, hands its socket and streams to the activity, then closes the
     * listener, so a second client is never accepted.
     */
    private class AcceptThread extends Thread {
        private final BluetoothServerSocket serverSocket;

        public AcceptThread() {
            // Runs on the thread that constructs the object. If listening fails, serverSocket
            // stays null and run reports btConnFail.
            BluetoothServerSocket tmp = null;
            try {
                tmp = bluetoothAdapter.listenUsingRfcommWithServiceRecord("BlueToothPhone", sppUuid);
            } catch (IOException e) {
                e.printStackTrace();
            }
            serverSocket = tmp;
        }

        public void run() {
            BluetoothSocket btsocket;

            // Listening failed: shown as an accept failure
            if (serverSocket == null) {
                sendMessage("btConnFail", null);
                return;
            }

            // Keep listening until exception occurs or a socket is returned.
            while (true) {
                try {
                    // Blocks until a client connects or the server socket is closed.
                    btsocket = serverSocket.accept();
                } catch (IOException e) {
                    // onDestroy closes the server socket
                    if (!isDestroyed())
                        sendMessage("btConnFail", null);
                    e.printStackTrace();
                    break;
                }
                // If a connection was accepted
                if (btsocket != null) {
                    // The shared fields are set before startReceiving, because the reader thread
                    // reads inputStream from the field.
                    socket = btsocket;
                    remoteDevice = socket.getRemoteDevice();

                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();

                    try {
                        outputStream = btsocket.getOutputStream();
                        inputStream = btsocket.getInputStream();

                        // The reader is started and the send button enabled before connComplete
                        // goes out, so the client's first command after that reply is not missed.
                        startReceiving();
                        enableSendButton();
                        sendMessage("connComplete", null);
                    } catch (IOException e) {
                        sendMessage("btConnFail", null);
                        e.printStackTrace();
                    }

                    try {
                        // Closing the listener after the first client ends this thread and refuses
                        // further connections.
                        serverSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    break;
                }
            }
        }
    }

    /**
     * Requests the A2DP proxy asynchronously, so a2dpProfile stays null until onServiceConnected
     * runs. Listening starts now if Bluetooth is on, or after the user enables it.
     */
    void initBluetooth() {
        // 블루투스 활성화하기
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null)
            bluetoothAdapter.getProfileProxy(this,
                    new BluetoothProfile.ServiceListener() {

                        @Override
                        public void onServiceDisconnected(int profile) {
                            Log.e("@@@", "onServiceDisconnected");
                        }

                        @Override
                        public void onServiceConnected(int profile, BluetoothProfile proxy) {
                            Log.e("@@@", "onServiceConnected");
                            a2dpProfile = (BluetoothA2dp) proxy;
                        }
                    }, BluetoothProfile.A2DP);

        if (bluetoothAdapter == null) {
            // 스마트폰이 블루투스 디바이스를 지원하지 않아도 아무 것도 실행되지 않도록 한다

            Toast.makeText(this, "블루투스를 지원하지 않는 디바이스 입니다",
                    Toast.LENGTH_LONG).show();
        }
        else if (!bluetoothAdapter.isEnabled()) {
            Intent enableBTintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 1 is matched in onActivityResult, which starts listening on success.
            startActivityForResult(enableBTintent, 1);
        }
        else {
            acceptThread = new AcceptThread();
            acceptThread.start();
        }
    }

    // Reads newline-terminated messages from the socket and handles them on the main thread
    void startReceiving() {

        // Bound to the main looper so that handleMessage can update views.
        final Handler handler = new Handler(Looper.getMainLooper());

        receiveBuffer = new byte[1024];
        receiveLength = 0;
        readThread = new Thread(new Runnable() {
            public void run() {
                boolean lineTooLong = false;
                // Polls available() until onDestroy interrupts the thread or a read fails after
                // the socket closes.
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        int currentLength = inputStream.available();
                        if (currentLength > 0) {
                            byte[] readBuffer = new byte[currentLength];
                            inputStream.read(readBuffer);

                            for (int i = 0; i < currentLength; i++) {
                                byte data = readBuffer[i];
                                // A line is only dispatched on its newline. A 1030-byte line fills
                                // all 1024 bytes, the remaining 6 set lineTooLong, and at the
                                // newline the whole line is dropped and collection starts again.
                                if (data == newline) {
                                    if (lineTooLong) {
                                        // Drop a line that did not fit into the receive buffer
                                        lineTooLong = false;
                                        receiveLength = 0;
                                        continue;
                                    }
                                    final byte[] packet = new byte[receiveLength];
                                    System.arraycopy(receiveBuffer, 0, packet, 0, packet.length);
                                    // The line is decoded only once it is complete, so a
                                    // multi-byte UTF-8 character split across two reads stays
                                    // intact.
                                    final String line = new String(packet, "utf-8");
                                    receiveLength = 0;

                                    handler.post(new Runnable() {
                                        public void run() {
                                            handleMessage(line);
                                        }
                                    });
                                } else if (receiveLength < receiveBuffer.length) {
                                    receiveBuffer[receiveLength++] = data;
                                } else {
                                    lineTooLong = true;
                                }
                            }
                        }
                    } catch (IOException e) {
                        // The socket is closed: nothing more can be read
                        e.printStackTrace();
                        break;
                    }
                }
            }
        });
        readThread.start();
    }

    /**
     * Called from the accept thread, so the change is posted to the UI thread.
     */
    public void enableSendButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendButton.setEnabled(true);
            }
        });
    }

    void initViews() {
        receiveText = findViewById(R.id.tvMsgReceive);
        sendText = findViewById(R.id.tvMsgSend);
        testInput = findViewById(R.id.etMsgTest);
        clearButton = findViewById(R.id.btnClear);
        sendButton = findViewById(R.id.btnSend);
        clearButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Must run before any reqBtPairingList, because that request registers the discovery
        // receiver with this filter.
        intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // 블루투스를 활성화할지 결정하는 액티비티가 종료되었을 때
                if (resultCode == RESULT_OK) {
                    acceptThread = new AcceptThread();
                    acceptThread.start();
                } else if (resultCode == RESULT_CANCELED) {
                    finish();
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnClear:
                receiveText.setText("");
                sendText.setText("");
                testInput.setText("");
                break;
            case R.id.btnSend:
                sendMessage("test", testInput.getText().toString());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // initViews runs first because the accept thread and the replies write to views it looks
        // up.
        initViews();
        initBluetooth();
    }

    @Override
    protected void onDestroy() {
        // Everything is inside one try, so the first close that throws skips the remaining steps.
        // Interrupting the reader and closing its stream and socket ends its loop by interrupt or
        // by IOException.
        try {
            if(discovering)
                unregisterReceiver(discoveryReceiver);
            if (bluetoothAdapter != null)
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);

            if (wifiConnector != null)
                wifiConnector.stop();

            if (dialog != null && dialog.isShowing())
                dialog.dismiss();

            if (readThread != null)
                readThread.interrupt();

            if (inputStream != null)
                inputStream.close();

            if (outputStream != null)
                outputStream.close();

            if (socket != null)
                socket.close();

            // A server socket still listening ends its accept thread
            if (acceptThread != null && acceptThread.serverSocket != null)
                acceptThread.serverSocket.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }
}
